/*
 * Drives the clipboard watcher end to end under Robolectric. The service is created and started,
 * text is put on the system clipboard, and the test then reads what the notification manager, the
 * vibrator and the notification's pending intent recorded. copy() idles the main looper after each
 * clip so that any work the service posted there runs before the assertions. The single test
 * checks both that a link for another video raises nothing and that the known page link gives a
 * notification whose tap reopens the main screen with the link filled in.
 */
package com.velvenor.hsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: MyService watches the clipboard for video links. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardWatcherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiedVideoLinkNotifiesAndOpensTheMainScreen() {
        // startCommand(0, 1) passes flags 0 and start id 1, the same pair Host.start uses for the
        // downloader.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // This link has the same show path but a different trailing number, and the assertion
        // below expects it to raise no notification at all.
        copy("http://example.com/shows/my-show/12345");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        copy(Host.PAGE);
        // The notification is looked up by the id 101; its title is expected to be the show
        // segment of the link, my-show, and its text the trailing id.
        Notification notification = shadowOf(notifications).getNotification(101);
        assertEquals("my-show", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Host.ID, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The saved intent is what a tap would send, so building the activity from it checks that
        // the link travels into the main screen's URL field.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(JesnRecActivity.class.getName(), open.getComponent().getClassName());
        JesnRecActivity activity = Robolectric.buildActivity(JesnRecActivity.class, open).setup().get();
        assertEquals(Host.PAGE, ((EditText) activity.findViewById(R.id.url_text)).getText().toString());
    }
}
