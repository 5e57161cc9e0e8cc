/*
 * Builds an email share intent for feedback, picking address and app name by the pro flag, with a
 * device-info body and, on request, a logcat dump attached through a FileProvider URI.
 */
@file:JvmName("FeedbackEmailHelper")

package app.util2

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.brinodex.app.R
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun buildDeviceInfo(metrics: DisplayMetrics): String {
    // trimIndent drops the leading and trailing blank lines and the common indent; height is
    // printed before width.
    return "\n        Device Model: ${Build.MANUFACTURER} :${Build.MODEL}\n        Android OS: ${Build.VERSION.RELEASE}\n        Screen Size: ${metrics.heightPixels} x ${metrics.widthPixels}\n        Screen Density: ${metrics.densityDpi}\n        ====================\n\n\n    ".trimIndent()
}

// Dumps the current logcat buffer into a timestamped file under files/log.
private fun createLogFile(context: Context): File? {
    val logDir = File(context.filesDir, "log")
    return try {
        logDir.mkdirs()
        val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(Date())
        // createTempFile appends a random part to the timestamp prefix, so two dumps in the same
        // minute get distinct names.
        val logFile = File.createTempFile(timestamp, ".log", logDir)
        // logcat -d dumps the buffer and exits; waitFor blocks the caller until the file is
        // written.
        Runtime.getRuntime().exec("logcat -df ${logFile.absolutePath}").waitFor()
        logFile
    } catch (e: IOException) {
        null
    }
}

fun AppCompatActivity.sendFeedbackEmail(
    isPro: Boolean,
    includeLog: Boolean
) {
    val intent = ShareCompat.IntentBuilder(this)
    intent.setType("message/rfc822")
    intent.setChooserTitle(R.string.feedback_chooser_title)
    intent.addEmailTo(
        getString(if (isPro) R.string.feedback_email_pro else R.string.feedback_email)
    )
    val baseSubject = getString(if (isPro) R.string.app_display_name_pro else R.string.app_display_name)
    intent.setSubject(getString(R.string.feedback_subject, "$baseSubject ${AppInfoHolder.getDeviceId()}"))
    val metrics = resources.displayMetrics
    intent.setText(buildDeviceInfo(metrics))

    if (includeLog) {
        val logFile = createLogFile(this)
        if (logFile != null) {
            // The authority must match a FileProvider declared for the app, and logFile must lie
            // in its configured paths, or getUriForFile throws.
            intent.setStream(
                FileProvider.getUriForFile(
                    this,
                    "${AppInfoHolder.getToken()}.provider",
                    logFile
                )
            )
        }
    }

    intent.startChooser()
}
