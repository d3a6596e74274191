/*
 * Checks that the ServiceBinding screen binds DownloaderService, starts the clipboard watcher from
 * its button and unbinds on destroy. The downloader's binder is registered with Robolectric before
 * the activity is built, so the bind made during setup connects to this instance; idling the main
 * looper then delivers onServiceConnected, after which the activity's field must hold that same
 * object. clearStartedServices drops any start made during setup, so the next recorded start
 * belongs to the button, and destroying the controller must leave the activity's connection among
 * the unbound ones.
 */
package com.velvenor.hsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 10: the ServiceBinding screen. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBindingTest {

    @Test
    public void bindsTheDownloaderUntilDestroyedAndItsButtonStartsTheWatcher() {
        Application app = RuntimeEnvironment.getApplication();
        DownloaderService downloader = Host.createDownloader();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloaderService.class), downloader.onBind(null));

        ActivityController<ServiceBinding> controller = Robolectric.buildActivity(ServiceBinding.class).setup();
        ServiceBinding activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(downloader, activity.downloaderService);

        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.start_button).performClick();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        controller.destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.mServiceConnection));
    }
}
