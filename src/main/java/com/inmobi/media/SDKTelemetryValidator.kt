/*
 * Bundles telemetry config metadata with a sampling rate and a list of sampled event names.
 */
package com.inmobi.media

class SDKTelemetryValidator internal constructor(
        val telemetryConfig: TelemetryConfigMetaData,
        val samplingRate: Double,
        val samplingEvents: List<String>
) {
    private val TAG: String = SDKTelemetryValidator::class.java.simpleName
}
