/*
 * Covers the main screen's lookup flow against a local CdnServer: a page link is typed and
 * requested, the master playlist's qualities are offered in a list dialog, and picking one saves a
 * database row and starts DownloaderService. setUp publishes two qualities of Host.ID, a 360p file
 * just under three segments and a 720p file of exactly two, so the dialog must list them in pixel
 * order. Robolectric records service starts without running them, so each test takes the recorded
 * intent and hands it to a fresh DownloaderService through Host.start, then checks the written
 * file, the database row and the notifications.
 */
package com.velvenor.hsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import cdn.CdnServer;

/** Jobs 2 to 5: look up a video, pick a quality, download it, and the saved downloads list. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder videos = new TemporaryFolder();
    private CdnServer cdn;
    private byte[] video360;
    private JesnRecActivity activity;

    @Before
    public void setUp() throws Exception {
        cdn = Host.cdn(videos.getRoot());
        // 3 * 1024 - 100 = 2972 bytes: two full parts plus a short last one of 924 bytes, yet the
        // row is still expected to count 3 parts.
        video360 = Host.video(videos.getRoot(), Host.ID, "640x360.mp4", 3 * CdnServer.SEGMENT_SIZE - 100);
        Host.video(videos.getRoot(), Host.ID, "1280x720.mp4", 2 * CdnServer.SEGMENT_SIZE);
        activity = Robolectric.buildActivity(JesnRecActivity.class).setup().get();
        // The main screen starts the clipboard watcher on creation; clearing here leaves the
        // download start as the next one getNextStartedService returns.
        shadowOf(activity).clearStartedServices();
    }

    @After
    public void tearDown() {
        cdn.stop();
    }

    private void request(String text) {
        ((EditText) activity.findViewById(R.id.url_text)).setText(text);
        activity.findViewById(R.id.req_button).performClick();
    }

    /** The quality dialog: the shown dialog with a list (the progress dialog is an AlertDialog too). */
    private static AlertDialog qualityDialog() {
        // The first matching dialog wins; null means none is shown yet, which waitFor polls on.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Looks the page up, checks the qualities offered and picks the 360p one. */
    private Intent lookUpAndPick360() throws Exception {
        request(Host.PAGE);
        return pick360();
    }

    private Intent pick360() throws Exception {
        Host.waitFor(() -> qualityDialog() != null);
        AlertDialog dialog = qualityDialog();
        // Items are expected in pixel order, 640x360 before 1280x720, the order CdnServer sorts
        // them in.
        assertArrayEquals(new CharSequence[]{"360p", "720p"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(0);
        // Picking an item is expected to start the download service; the recorded intent is
        // returned for the test to deliver.
        return shadowOf(activity).getNextStartedService();
    }

    @Test
    public void lookUpPickAndDownload() throws Exception {
        // The master playlist is read while the main thread goes on: the parse waits for the test.
        CountDownLatch parse = new CountDownLatch(1);
        AtomicBoolean parsing = new AtomicBoolean();
        // Every AsyncTask goes to a new thread that waits up to 5 seconds on the parse latch, so
        // the test can look at the screen while the task is pending.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            parsing.set(true);
            new Thread(() -> {
                try {
                    parse.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                task.run();
            }).start();
        });
        request(Host.PAGE);
        Host.waitFor(parsing::get);
        // The task is queued but held, so a null here shows the dialog does not open before the
        // task runs.
        assertNull(qualityDialog());
        parse.countDown();
        Intent start = pick360();

        String[] data = start.getStringArrayExtra("data");
        assertEquals(DownloaderService.class.getName(), start.getComponent().getClassName());
        // data holds name, quality, id, done and the media playlist URL; done is "0" here, unlike
        // the "1.0" a saved row produces.
        assertEquals(Arrays.asList("my-show", "360p", Host.ID, "0"), Arrays.asList(data).subList(0, 4));
        assertEquals(cdn.mediaPlaylistUrl(Host.ID, "640x360.mp4"), data[4]);
        // A second helper on the activity reads the same database the app wrote.
        DatabaseHolder db = new DatabaseHolder(activity);
        List<VideoDataList> rows = db.getVideoData();
        assertEquals(1, rows.size());
        assertEquals(Arrays.asList("my-show", Host.ID, data[4], "360p"),
                Arrays.asList(rows.get(0).getName(), rows.get(0).getvId(), rows.get(0).getvUrl(), rows.get(0).getVq()));

        // A fresh service gets the recorded intent with no callback; awaitStop returns once it
        // calls stopSelf.
        Host.awaitStop(Host.start(Host.createDownloader(), start, null));
        File out = new File(Environment.getExternalStorageDirectory(), "my-show_360p.mp4");
        assertArrayEquals(video360, Files.readAllBytes(out.toPath()));
        VideoDataList row = db.getVideoData().get(0);
        // Total and done parts both become 3, the segment count of the 2972-byte file.
        assertEquals(3.0, row.getVtp(), 0);
        assertEquals(3.0, row.getVdp(), 0);
        assertTrue(Host.notificationTexts().contains("Download Complete"));
    }

    @Test
    public void lookupErrors() throws Exception {
        request("http://example.com/shows/my-show");
        // Without a trailing id no request is expected, so no progress or quality dialog appears.
        assertNull("no id, no request", ShadowDialog.getLatestDialog());

        // No folder exists for this id, so the lookup answers 404 and the app is expected to toast
        // its network error.
        request("http://example.com/shows/my-show/1000000000");
        Host.waitFor(() -> ShadowToast.showedToast("Volly error!"));

        // The folder exists but holds no video, so the lookup answers while the master playlist is
        // 404; the app is expected to report Access Denied.
        new File(videos.getRoot(), "1000000001").mkdir();
        request("http://example.com/shows/my-show/1000000001");
        Host.waitFor(() -> ShadowToast.showedToast("Access Denied"));
        assertNull(qualityDialog());
    }

    @Test
    public void failedFetchesEndInConnectionError() throws Exception {
        DownloaderService restarted = Host.createDownloader();
        // A null intent is what a sticky service receives when the system restarts it.
        restarted.onStartCommand(null, 0, 1);
        assertTrue("a sticky restart without data stops", shadowOf(restarted).isStoppedBySelf());

        // No 1920x1080 file exists, so the media playlist request gets 404.
        String[] gone = {"my-show", "1080p", Host.ID, "0", cdn.mediaPlaylistUrl(Host.ID, "1920x1080.mp4")};
        Host.awaitStop(Host.start(Host.createDownloader(), new Intent().putExtra("data", gone), null));
        assertTrue(Host.notificationTexts().contains("Connection error!"));

        Intent start = lookUpAndPick360();
        File source = new File(videos.getRoot(), Host.ID + "/640x360.mp4");
        // Deleting the source at the first progress report makes quality() miss it, so later
        // segment requests get 404 and the run must end in a connection error.
        Host.awaitStop(Host.start(Host.createDownloader(), start, Host.onProgress(part -> source.delete())));
        List<String> texts = Host.notificationTexts();
        assertTrue(texts.contains("Connection error!"));
        assertFalse(texts.contains("Download Complete"));
    }

    @Test
    public void clearStreamCountsItsParts() throws Exception {
        cdn.stop();
        // Replaces the encrypted server from setUp with one that sends segments in the clear, so
        // its media playlist has no key line.
        cdn = new CdnServer(videos.getRoot(), false);
        String playlist = cdn.mediaPlaylistUrl(Host.ID, "640x360.mp4");
        DatabaseHolder db = new DatabaseHolder(activity);
        // The row starts with 0 total parts; the run is expected to fill in 3.
        db.addVideoData("my-show", Host.ID, playlist, 0, 0, "360p");
        List<Integer> parts = new CopyOnWriteArrayList<>();

        String[] data = {"my-show", "360p", Host.ID, "0", playlist};
        Host.awaitStop(Host.start(Host.createDownloader(), new Intent().putExtra("data", data), Host.onProgress(parts::add)));
        File out = new File(Environment.getExternalStorageDirectory(), "my-show_360p.mp4");
        assertArrayEquals(video360, Files.readAllBytes(out.toPath()));
        // One progress report per segment, numbered from 1.
        assertEquals(Arrays.asList(1, 2, 3), parts);
        VideoDataList row = db.getVideoData().get(0);
        assertEquals(3.0, row.getVtp(), 0);
        assertEquals(3.0, row.getVdp(), 0);
    }

    @Test
    public void savedRowShowsPercentAndOpensStatus() {
        // 4 total parts and 1 done give the 25.0% shown below.
        new DatabaseHolder(activity).addVideoData("my-show", Host.ID, "http://127.0.0.1/list", 4, 1, "360p");
        // The activity is built again so its list reads the row just added.
        activity = Robolectric.buildActivity(JesnRecActivity.class).setup().get();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.r_view);
        // Measuring and laying out the list makes it create its first child, so getChildAt(0) is
        // not null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        TextView name = (TextView) list.getChildAt(0).findViewById(R.id.m_text);
        TextView percent = (TextView) list.getChildAt(0).findViewById(R.id.percent_view);
        assertEquals("my-show", name.getText().toString());
        assertEquals("25.0%", percent.getText().toString());

        list.getChildAt(0).performClick();
        Intent status = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadStatus.class.getName(), status.getComponent().getClassName());
        // Done travels as "1.0", the stored count read back as a double.
        assertArrayEquals(new String[]{"my-show", "360p", Host.ID, "1.0", "http://127.0.0.1/list"},
                status.getStringArrayExtra("data"));
    }
}
