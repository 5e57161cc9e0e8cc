/*
 * Receives Firebase cloud messages and turns those with a title and body into a notification that
 * opens MainActivity. onMessageReceived merges the message's notification part into a copy of its
 * data, checks for both fields and hands the map to showNotification, which passes every entry on
 * as an intent extra. Title and body text come from resolveString: a string resource named by the
 * _id key, else the plain value, else a default resource.
 */
package com.brinodex.client.cloudmessaging

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.annotation.StringRes
import app.ads.request.Logger2
import app.ads.request.Taggable
import app.util2.buildNotification
import app.util2.notificationManager
import com.brinodex.app.main.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.brinodex.app.R

/**
 * Firebase cloud messaging service.
*/
internal class GMSMessagingService : FirebaseMessagingService(), Taggable {

    /**
     * New tokens are ignored.
     */
    override fun onNewToken(token: String) = Unit

    override fun tag(): String = Logger2.tagOf(this)

    /**
     * Shows a notification only for a message that names a title and a body, as data or as its
     * notification part; anything else is ignored.
     */
    override fun onMessageReceived(msg: RemoteMessage) {
        // A copy, so putIfAbsent leaves the message untouched; data entries win over the
        // notification part when both carry a key.
        val data = HashMap(msg.data)
        msg.notification?.also { n ->
            n.title?.also { data.putIfAbsent("title", it) }
            n.body?.also { data.putIfAbsent("body", it) }
        }
        val hasTitle = data.containsKey("title") || data.containsKey("title_id")
        val hasBody = data.containsKey("body") || data.containsKey("body_id")
        if (hasTitle && hasBody) {
            showNotification(data)
        }
    }

    private fun showNotification(data: Map<String, String>) {
        notificationManager?.also {
            // A fixed id, so each new message replaces the notification still shown from the
            // previous one.
            it.notify(30, buildNotification {
                val notificationIntent = Intent(this@GMSMessagingService, MainActivity::class.java).apply {
                    for ((key, value) in data) {
                        putExtra(key, value)
                    }
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }

                setContentTitle(titleFor(this@GMSMessagingService, data))
                setContentText(bodyFor(this@GMSMessagingService, data))
                setAutoCancel(true)
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

                // Request code 30 with FLAG_UPDATE_CURRENT makes the pending intent already
                // outstanding take this message's extras instead of keeping older ones.
                setContentIntent(PendingIntent.getActivity(this@GMSMessagingService, 30, notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            })
        }
    }
}

private fun titleFor(ctx: Context, data: Map<String, String>): String {
    return resolveString(
        ctx, data,
        "title_id", "title", R.string.fcm_default_generic_title
    )
}

private fun bodyFor(ctx: Context, data: Map<String, String>): String {
    return resolveString(
        ctx, data,

        "body_id", "body", R.string.fcm_default_body
    )
}

private fun resolveString(
    ctx: Context,
    data: Map<String, String>,
    contentKeyId: String,
    contentKey: String,
    @StringRes
    defaultStringId: Int
): String {
    val contentId = data[contentKeyId]
    if (contentId != null) {
        try {
            // getIdentifier returns 0 for an unknown name, so getString throws and the code falls
            // back to the plain key.
            return ctx.getString(ctx.resources.getIdentifier(contentId, "string", ctx.packageName))
        } catch (e: Exception) {
            logWarning("Unable to fetch string resource by $contentKeyId")
        }
    }

    var resultStr: String? = data[contentKey]
    if (resultStr == null) {
        // The default is used only when neither key yields a string.
        resultStr = ctx.getString(defaultStringId)
    }
    return resultStr
}

// Warnings are not reported by this service.
private fun logWarning(s: String) {
}
