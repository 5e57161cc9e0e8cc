/*
 * Builds and posts the app's notifications from the application context of a service. Tapping any
 * of them opens the given activity. Started, stopped and error notices share one notification id,
 * so each replaces the last. Download completions share another id and carry a running count of
 * completions not yet dismissed. Swiping away a dismissible notification sends an intent with
 * NOTIFICATION_DISMISSED_ACTION to the same service class, which should pass it to onDismissed to
 * reset that count. Methods that post return null when no notification manager is available.
 */
package app.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import app.base.AppPluralIds
import app.base.AppResourceIds
import app.util2.buildNotification
import app.util2.createDefaultChannel
import app.util2.notificationManager

class NotificationHelper(service: Service, notificationActivityClass: Class<*>) {
    private val appContext: Context
    private val activityClass: Class<*>
    private val serviceClass: Class<*>
    private val canVibrate: Boolean
    /**
     * Counts completion notices posted since the last dismissal; read and bumped by
     * showDownloadComplete.
     */
    private var unreadCount = 0

    fun onDismissed(intent: Intent) {
        // Intents with any other action are ignored, so the service can forward every intent it
        // receives.
        if (intent.getAction() == NOTIFICATION_DISMISSED_ACTION) {
            unreadCount = 0
        }
    }

    fun showStartedNotice(): Unit? {
        return showTitled(AppResourceIds.started_notice)
    }

    fun showStoppedNotice(): Unit? {
        return showTitled(AppResourceIds.stopped_notice)
    }

    fun showErrorNotice(): Unit? {
        return showTitled(AppResourceIds.error_notice)
    }

    /**
     * Builds an ongoing notice without posting it; it gets no delete intent and is not
     * auto-cancelled.
     */
    fun createNotice(@StringRes id: Int): Notification {
        return createNotification(id, true)
    }

    /**
     * With c = 3 and t = 10 the text is the progress label, then 3, then the separator string,
     * then 10, joined by single spaces.
     */
    fun showProgressNotice(c: Int, t: Int) {
        postNotification(
            PROGRESS_NOTIFICATION_ID, buildNotification(
                titleForSdk(),
                appContext.getString(AppResourceIds.progress_label) + " " + c + " " + appContext.getString(
                    AppResourceIds.progress_separator
                ) + " " + t,
                false, canVibrate
            )
        )
    }

    fun showDownloadComplete(name: String) {
        val title = appContext.getString(AppResourceIds.download_complete, name)
        var subtitle: String? = null
        // The first completion has no subtitle; on the third call unreadCount is 2, so the plural
        // reads for 2 and the count then becomes 3.
        if (0 != unreadCount) subtitle = appContext.resources.getQuantityString(
            AppPluralIds.downloads_complete,
            unreadCount,
            unreadCount
        )
        ++unreadCount
        postNotification(
            COMPLETION_NOTIFICATION_ID, buildNotification(
                title, subtitle,
                false, canVibrate
            )
        )
    }

    fun cancelAll(): Unit? {
        val notificationManager = appContext.notificationManager
        if (null != notificationManager) {
            notificationManager.cancelAll()
            return Unit
        }
        return null
    }

    private fun postNotification(id: Int, notification: Notification): Unit? {
        val notificationManager = appContext.notificationManager
        if (null != notificationManager) {
            notificationManager.notify(id, notification)
            return Unit
        }
        return null
    }

    private fun showTitled(@StringRes id: Int): Unit? {
        return postNotification(
            TITLED_NOTIFICATION_ID,
            createNotification(id, false)
        )
    }

    /**
     * Only before Android N is an explicit title set; from N on the title is left null.
     */
    private fun titleForSdk(): String? {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) appContext.getString(AppResourceIds.notification_title) else null
    }

    private fun createNotification(@StringRes id: Int, ongoing: Boolean): Notification {
        return buildNotification(titleForSdk(), appContext.getString(id), ongoing, false)
    }

    private fun buildNotification(
        title: String?, subtitle: String?,
        ongoing: Boolean, vibrate: Boolean
    ): Notification {
        return appContext.buildNotification {
            val builder: NotificationCompat.Builder = this
            builder.setContentTitle(title)
            builder.setContentText(subtitle)
            // From Android S on, a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // given there and no flags below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setContentIntent(
                    PendingIntent.getActivity(
                        appContext,
                        NOTIFICATION_PENDING_INTENT_ID, Intent(appContext, activityClass),
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
            } else {
                builder.setContentIntent(
                    PendingIntent.getActivity(
                        appContext, NOTIFICATION_PENDING_INTENT_ID,
                        Intent(appContext, activityClass), 0
                    )
                )
            }
            builder.setOngoing(ongoing)
            // Only dismissible notices report their dismissal, which is how unreadCount gets
            // reset.
            if (!ongoing) {
                builder.setDeleteIntent(
                    PendingIntent.getService(
                        appContext, 0,
                        Intent(NOTIFICATION_DISMISSED_ACTION).setClass(appContext, serviceClass),
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
                builder.setAutoCancel(true)
            }
            // Only progress and completion notices pass canVibrate; titled notices and
            // createNotice always pass false.
            if (vibrate) builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        }
    }

    init {
        appContext = service.getApplicationContext()
        this.activityClass = notificationActivityClass
        serviceClass = service.javaClass
        // The channel is created before any notification can be built.
        appContext.createDefaultChannel()
        canVibrate =
            PackageManager.PERMISSION_GRANTED == appContext.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE)
    }

    private companion object {
        private const val NOTIFICATION_DISMISSED_ACTION = "BT_NOTIFICATION_DISMISSED"
        private const val NOTIFICATION_PENDING_INTENT_ID = 10
        private const val PROGRESS_NOTIFICATION_ID = 10
        private const val COMPLETION_NOTIFICATION_ID = 11
        private const val TITLED_NOTIFICATION_ID = 12
    }
}
