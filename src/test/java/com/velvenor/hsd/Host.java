/*
 * Shared helpers for the network and the Android plumbing the tests need beyond Robolectric's
 * defaults. cdn() starts a CdnServer and points the JVM's HTTP proxy at it, so the app's fixed
 * lookup host is answered locally; tests stop the server in tearDown. The two waits share poll():
 * waitFor idles the main looper each round so posted UI work and callbacks run, while awaitStop
 * leaves it alone so only the service's own threads make progress. createDownloader() and start()
 * take the system's part in the service lifecycle, which Robolectric records but does not drive.
 */
package com.velvenor.hsd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import cdn.CdnServer;

/**
 * The host's part in the tests: the CDN stand-in behind the JVM's proxy settings, the main looper
 * run while the app's threads work, the system's start of a service, and what it shows.
 */
final class Host {
    /**
     * Used both as the page link's last path segment and as the folder name under which videos are
     * written, so a lookup for PAGE finds them.
     */
    static final String ID = "9000012345";
    static final String PAGE = "http://example.com/shows/my-show/" + ID;

    private Host() {
    }

    static CdnServer cdn(File folder) throws IOException {
        CdnServer server = new CdnServer(folder);
        // Each call overwrites the port, so the latest server gets proxied requests; loopback URLs
        // such as the playlists' bypass the proxy, as http.nonProxyHosts defaults to localhost and
        // 127.*.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Writes a video file of random bytes, one quality of the video id, and returns its bytes. */
    static byte[] video(File folder, String id, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes repeatable, so two files of equal size get
        // identical contents.
        new Random(size).nextBytes(bytes);
        File file = new File(folder, id + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** Waits for the condition, running the main looper meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        poll(condition, true);
    }

    /** Waits for the service to stop itself, leaving the main looper alone as a busy UI would. */
    static void awaitStop(DownloaderService service) throws InterruptedException {
        poll(() -> shadowOf(service).isStoppedBySelf(), false);
    }

    private static void poll(BooleanSupplier condition, boolean runMainLooper) throws InterruptedException {
        // A 20-second deadline; the assertion fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (runMainLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The 10 ms sleep keeps the loop from spinning while other threads work.
            Thread.sleep(10);
        }
    }

    /** Creates DownloaderService as the system does, ready to be bound. */
    static DownloaderService createDownloader() {
        // create() runs onCreate only; onStartCommand is left to start() so the test chooses the
        // intent and callback.
        return Robolectric.buildService(DownloaderService.class).create().get();
    }

    /** Hands the service its start command, as the system does, with a callback set first. */
    static DownloaderService start(DownloaderService service, Intent intent, StatusCallback callback) {
        // Registered before onStartCommand so no report from the started work is missed; a null
        // callback is passed through as given.
        service.addCallback(callback);
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    static List<String> notificationTexts() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null" rather than throwing.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** A StatusCallback that hands each progress report to the test. */
    static StatusCallback onProgress(IntConsumer progress) {
        // Pause, complete and error reports are ignored; the tests read those outcomes from
        // notifications.
        return new StatusCallback() {
            @Override
            public void onDownloadPause() {
            }

            @Override
            public void onProgress(int part) {
                progress.accept(part);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void err() {
            }
        };
    }
}
