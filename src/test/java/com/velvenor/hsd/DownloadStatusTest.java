/*
 * Exercises the download status screen against a DownloaderService instance bound through
 * Robolectric, a local CdnServer and the app's database. setUp writes a four-segment video,
 * creates the service and registers its binder so the activity's bindService call reaches this
 * very instance. A running download is imitated by starting the service with a progress callback
 * that signals atPartOne and then blocks on goOn, so the test can act while the worker is parked
 * inside its first progress report. tearDown releases goOn before stopping the server so no worker
 * thread stays blocked after a test.
 */
package com.velvenor.hsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import cdn.CdnServer;

/** Job 6: the status screen of a download, bound to DownloaderService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadStatusTest {
    @Rule
    public TemporaryFolder videos = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the application context, so it reads and writes the same database the activity
     * uses; each test adds its own row through row().
     */
    private final DatabaseHolder db = new DatabaseHolder(app);
    /**
     * atPartOne opens when the first progress report arrives and goOn lets that report return;
     * together they hold the download after its first part.
     */
    private final CountDownLatch atPartOne = new CountDownLatch(1);
    private final CountDownLatch goOn = new CountDownLatch(1);
    private CdnServer cdn;
    private byte[] video;
    private String playlist;
    private DownloaderService service;

    @Before
    public void setUp() throws Exception {
        cdn = Host.cdn(videos.getRoot());
        // Four full 1024-byte segments, 4096 bytes, matching the 4 total parts that every row()
        // records.
        video = Host.video(videos.getRoot(), Host.ID, "640x360.mp4", 4 * CdnServer.SEGMENT_SIZE);
        playlist = cdn.mediaPlaylistUrl(Host.ID, "640x360.mp4");
        service = Host.createDownloader();
        // Without this mapping Robolectric gives bindService no binder; with it the activity is
        // connected to the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloaderService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Releases any worker still parked in startHeld's callback, for example when an assertion
        // failed before the test let it go; counting down an open latch does nothing.
        goOn.countDown();
        cdn.stop();
    }

    /** The row's data, as the saved downloads list hands it to the status screen. */
    private String[] row(double done) {
        // The row stores 4 total parts; done is a double, so row(0) sends "0.0" and row(2) sends
        // "2.0" in the array, the same text a saved row produces.
        db.addVideoData("my-show", Host.ID, playlist, 4, done, "360p");
        return new String[]{"my-show", "360p", Host.ID, String.valueOf(done), playlist};
    }

    private DownloadStatus open(String[] data) {
        DownloadStatus status = Robolectric.buildActivity(DownloadStatus.class,
                new Intent(app, DownloadStatus.class).putExtra("data", data)).setup().get();
        // Robolectric delivers onServiceConnected through the main looper, so idling here is what
        // connects the screen to the service before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return status;
    }

    /** Opens the screen on a row whose download runs. */
    private DownloadStatus openWhileRunning() throws InterruptedException {
        String[] data = row(0);
        // The service is started before the screen opens, so the screen finds a download already
        // in progress.
        startHeld(new Intent(app, DownloaderService.class).putExtra("data", data));
        return open(data);
    }

    /** Starts the download, held at its first progress report, and tells the activity manager
     * that the service runs. */
    private void startHeld(Intent start) throws InterruptedException {
        // The callback must run off the test thread: if onStartCommand called it inline, it would
        // block on goOn and startHeld would never reach its own await.
        Host.start(service, start, Host.onProgress(part -> {
            atPartOne.countDown();
            try {
                goOn.await();
            } catch (InterruptedException e) {
                // IntConsumer cannot throw InterruptedException, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }));
        atPartOne.await();
        // Robolectric's activity manager lists no running services by default; listing
        // DownloaderService makes any running-services query the app makes see the download as
        // active.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloaderService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
    }

    private static String text(DownloadStatus status, int id) {
        return ((TextView) status.findViewById(id)).getText().toString();
    }

    @Test
    public void pauseStopsTheRunningDownload() throws Exception {
        DownloadStatus status = openWhileRunning();
        assertEquals(Arrays.asList("my-show", "360p", "Pause"),
                Arrays.asList(text(status, R.id.t_video_name), text(status, R.id.t_video_size), text(status, R.id.b_p_p)));

        status.findViewById(R.id.b_p_p).performClick();
        // The click lands while the worker is still parked; releasing goOn afterwards lets it
        // carry on and, as the assertions expect, stop itself paused.
        goOn.countDown();
        Host.awaitStop(service);

        assertEquals("Resume", text(status, R.id.b_p_p));
        List<String> texts = Host.notificationTexts();
        assertTrue(texts.contains("Download Pause!"));
        assertFalse(texts.contains("Download Complete"));
        // Only the one part reported before the hold is expected to be saved as done.
        assertEquals(1.0, db.getVideoData().get(0).getVdp(), 0);
    }

    @Test
    public void pauseRightAfterResumeWaitsForTheBinding() throws Exception {
        DownloadStatus status = open(row(0));
        status.findViewById(R.id.b_p_p).performClick();
        // Resume makes the app start the service, which Robolectric only records; the recorded
        // intent is handed to the service here and held at its first part.
        startHeld(shadowOf(app).getNextStartedService());

        // The pause click comes right after resume, before idling delivers the pending connection;
        // the test expects the pause to take effect once the idle below completes the binding.
        status.findViewById(R.id.b_p_p).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        goOn.countDown();
        Host.awaitStop(service);
        assertEquals("Resume", text(status, R.id.b_p_p));
        assertTrue(Host.notificationTexts().contains("Download Pause!"));
    }

    @Test
    public void resumeFetchesTheRemainingSegments() throws Exception {
        File out = new File(Environment.getExternalStorageDirectory(), "my-show_360p.mp4");
        // Two segments on disk at the output path plus a row saying 2 done make a half-finished
        // download.
        Files.write(out.toPath(), Arrays.copyOf(video, 2 * CdnServer.SEGMENT_SIZE));
        String[] data = row(2);
        DownloadStatus status = open(data);
        assertEquals("Resume", text(status, R.id.b_p_p));

        status.findViewById(R.id.b_p_p).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        // The start intent must carry the row's array unchanged, including done "2.0".
        assertArrayEquals(data, start.getStringArrayExtra("data"));
        assertEquals("Pause", text(status, R.id.b_p_p));
        // No callback is set and the download runs to its end; appending all four parts to the two
        // on disk would make a six-segment file and fail the comparison below.
        Host.awaitStop(Host.start(service, start, null));

        assertArrayEquals(video, Files.readAllBytes(out.toPath()));
        shadowOf(Looper.getMainLooper()).idle();
        // 50 is 2 of the row's 4 parts as a percentage.
        assertEquals(50, ((NumberProgressBar) status.findViewById(R.id.progress)).getProgress());
    }

    @Test
    public void deleteRemovesTheRowAndStopsARunningDownload() throws Exception {
        DownloadStatus status = open(row(0));
        // With no download running, delete must drop the row and finish the screen.
        status.findViewById(R.id.b_delete).performClick();
        assertTrue(db.getVideoData().isEmpty());
        assertTrue(status.isFinishing());

        status = openWhileRunning();
        status.findViewById(R.id.b_delete).performClick();
        assertTrue(db.getVideoData().isEmpty());
        assertTrue(status.isFinishing());
        // With the download running, delete is also expected to stop the service and unbind the
        // screen's connection.
        assertEquals(DownloaderService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(status.mServiceConnection));
        // awaitStop waits for the service's own stopSelf, not the activity's stopService, so the
        // parked worker is released first.
        goOn.countDown();
        Host.awaitStop(service);
    }
}
