/*
 * Turns each cached vitals file that no running logger still holds into a VitalsLog and appends it
 * to the list passed in. The file's text is parsed as JSON with a "vitals" object and a "log"
 * array.
 */
package com.inmobi.media

import java.io.File
import org.json.JSONObject

internal class VitalsFileLoader(
    private val reporter: VitalsReporter,
    private val list: MutableList<VitalsLog>
) : (CachedFileInfo) -> Unit {

    override fun invoke(dbData: CachedFileInfo) {
        val fileName = dbData.fileName
        var loggerFound = false

        // Files still owned by a running logger are skipped
        for (loadWeakRef in LogRegistry.runningLoggers) {
            // A cleared weak reference yields null here, so it never matches and never blocks
            // loading.
            if (loadWeakRef.get()?.fileName == fileName) {
                loggerFound = true
                break
            }
        }

        if (!loggerFound) {
            var vitals: String? = dbData.fileName
            val file = File(dbData.fileName)

            if (file.exists() && file.isFile) {
                vitals = try {
                    file.readText()
                } catch (e: Exception) {
                    "error while reading - $vitals"
                    // A failed read yields null, so that file adds nothing to the list.
                    null
                }
            } else {
                vitals = null
            }

            val vitalsLog = if (vitals != null) {
                // Malformed JSON or a missing "vitals" or "log" key throws from org.json, and
                // nothing here catches it.
                val jsonObject = JSONObject(vitals)
                val vitals2 = jsonObject.getJSONObject("vitals")
                val logs = jsonObject.getJSONArray("log")
                VitalsLog(vitals2, logs, dbData)
            } else {
                null as VitalsLog?
            }

            if (vitalsLog != null) {
                list.add(vitalsLog)
            }
        }
    }
}
