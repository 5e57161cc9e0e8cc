/*
 * Checks that GMSMessagingService posts a notification for an FCM data message only when it
 * carries both a title and a body. Both messages go to one service instance built by Robolectric.
 * After each message, the shadow of the NotificationManager is read under id 30, the id this test
 * expects the service to use.
 */
package com.brinodex.client.cloudmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GMSMessagingServiceTest {
    @Test
    public void aPushWithTitleAndBodyPostsANotificationAndOneWithoutIsIgnored() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        GMSMessagingService service = Robolectric.buildService(GMSMessagingService.class).get();

        // A title alone must not post anything, so the lookup under id 30 stays null.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("title", "News").build());
        assertNull(shadowOf(manager).getNotification(30));

        // With a body added, the notification under the same id carries the two values as its
        // title and text extras.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("title", "News").addData("body", "A new version").build());
        Notification posted = shadowOf(manager).getNotification(30);
        assertEquals("News", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new version", posted.extras.getString(Notification.EXTRA_TEXT));
    }
}
