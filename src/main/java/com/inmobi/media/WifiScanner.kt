/*
 * Keeps the latest filtered Wi-Fi scan in shared state. While its receiver is registered, one
 * scan-results broadcast is turned into scanResults: entries whose SSID the configured filter
 * rejects are dropped, and the rest keep only a hashed BSSID. unregisterReceiver tears down
 * appContext, handler and isRegistered under a lock, and scanRunnable lets a posted timeout do the
 * same through stop.
 */
package com.inmobi.media

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Handler

@SuppressLint("StaticFieldLeak")
internal object WifiScanner {
    @SuppressLint("StaticFieldLeak")
    private var appContext: Context? = null
    private var handler: Handler? = null
    var scanResults: List<WifiScanResult>? = null
    private var isRegistered = false
    private val scanResultsFilter = IntentFilter("android.net.wifi.SCAN_RESULTS")
    private val scanRunnable = Runnable { stop() }

    fun stop() {
        unregisterReceiver()
    }

    fun unregisterReceiver() {
        synchronized(this) {
            // Cleanup runs only while a handler is set, so calls after the first do nothing.
            handler?.let {
                it.removeCallbacks(scanRunnable)
                if (isRegistered) {
                    isRegistered = false
                    // Android throws IllegalArgumentException when the receiver is not registered
                    // with that context; it is ignored here.
                    try {
                        appContext?.unregisterReceiver(scanReceiver)
                    } catch (e: IllegalArgumentException) {
                    }

                }
                handler = null
                appContext = null
            }
        }
    }

    @SuppressLint("WifiManagerPotentialLeak", "MissingPermission")
    private val scanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // appContext is read before unregisterReceiver runs, because that call clears it.
            val manager = appContext?.getSystemService(Context.WIFI_SERVICE)
                    as WifiManager
            unregisterReceiver()
            val deviceWifiScanList: List<ScanResult>? = manager.scanResults
            val wifiFilterFlag = WifiScanFilter.
            getFilterFlag(LocationSignalsManager.iceConfig.wifiFlag)
            val wifiScanResults: MutableList<WifiScanResult> =
                ArrayList()
            deviceWifiScanList?.let {
                it.forEach {
                    if(!WifiScanFilter.shouldDiscard(wifiFilterFlag, it.SSID)) {
                        val wifiScanResult = WifiScanResult()
                        wifiScanResult.bssid = WifiScanFilter.getHashedValue(it.BSSID)
                        wifiScanResults.add(wifiScanResult)
                    }
                }
            }
            // scanResults is replaced whole; it is an empty list when the manager returns null or
            // the filter discards every entry.
            scanResults = wifiScanResults
        }
    }
}
