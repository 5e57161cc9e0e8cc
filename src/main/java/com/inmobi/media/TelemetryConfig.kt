package com.inmobi.media

/**
 * Holds the telemetry config metadata and its sampling rate.
 * */
class TelemetryConfig internal constructor(
    val telemetryConfig: TelemetryConfigMetaData,
    val samplingRate: Double)
