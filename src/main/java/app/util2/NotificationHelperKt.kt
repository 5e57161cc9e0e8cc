/*
 * Builds notifications carrying the app's small icon and accent color, and creates the
 * low-importance channel they post to. By default, buildNotification and createChannel both use
 * the channel id "default". Notifications built with the defaults therefore land on the channel
 * that createDefaultChannel creates.
 */
package app.util2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.base.AppResourceIds
import app.base.ColorIds
import app.base.ResourceIds

inline fun Context.buildNotification(channelId: String = "default",
        config: NotificationCompat.Builder.() -> Unit = {}): Notification {
    val builder = NotificationCompat.Builder(this, channelId)
    builder.setSmallIcon(ResourceIds.notificationIcon)
    builder.color = ContextCompat.getColor(this, ColorIds.notificationColor)
    // The caller's config runs after the defaults are set, so it can override the icon and color.
    config(builder)
    return builder.build()
}

/**
 * Null when the service is missing or is not a NotificationManager, which is why callers use safe
 * calls on it.
 */
val Context.notificationManager: NotificationManager?
    get() = (this.getSystemService(Context.NOTIFICATION_SERVICE)) as? NotificationManager

fun Context.createDefaultChannel() {
    createChannel(AppResourceIds.notificationChannelName, AppResourceIds.notificationChannelDescription)
}

fun Context.createChannel(@StringRes nameRes: Int = AppResourceIds.notificationChannelName,
        @StringRes descRes: Int = AppResourceIds.notificationChannelDescription, channelId: String = "default") {
    // In Android 8+ must create a channel
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // Creating a channel whose id already exists only updates its name and description, so
    // repeated calls are harmless.
    val channel = NotificationChannel(channelId, getString(nameRes), NotificationManager.IMPORTANCE_LOW)
    channel.description = getString(descRes)
    this.notificationManager?.createNotificationChannel(channel)
}
