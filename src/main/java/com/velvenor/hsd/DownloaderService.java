/*
 * Runs one download as a foreground service and mirrors its state in notifications and, when
 * bound, in a StatusCallback listener. onStartCommand takes the video details from the intent,
 * creates an HlsDownloader handed this service, starts it on the playlist URL and goes foreground.
 * The downloader's progress, pause, error and completion events come back through the
 * DownloaderCallback methods. Pause, error and completion each post a final notification and stop
 * the service. Bound clients reach the instance through LocalBinder to pause it or read its data
 * and totals.
 */
package com.velvenor.hsd;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.net.URL;

public class DownloaderService extends Service implements DownloaderCallback {
    private static final int FOREGROUND_NOTIFICATION_ID = 10110;
    /**
     * A second notification id, separate from the foreground one, so the final status notice stays
     * visible after stopForeground(true) removes the foreground notification.
     */
    private static final int CANCELABLE_NOTIFICATION_ID = 10111;
    String playListUrl, video_name, video_type, all_data[];
    int downloaded_part;
    long video_id;
    /**
     * The last computed percent, kept so onPause can show where the download stopped.
     */
    double percent;
    StatusCallback callback;
    HlsDownloader mDownloader;
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;
    final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentText("Downloading...");
        mBuilder.setSmallIcon(R.drawable.ic_stat_name);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_stat_name));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expected order is name, type, id, downloaded parts, playlist URL. Index 3 is parsed as a
        // double and truncated to whole parts. A restart of the sticky service brings no intent.
        String[] datas = intent == null ? null : intent.getStringArrayExtra("data");
        if (datas!= null) {
            all_data = datas;
            video_name = datas[0];
            video_type = datas[1];
            // The id at index 2 must be numeric, or Long.valueOf throws. Downloaded parts such as
            // "12.0" become 12.
            double a = Double.valueOf(datas[3]);
            video_id = Long.valueOf(datas[2]);
            downloaded_part = (int) a;
            playListUrl = datas[4];

        } else {
            stopSelf();
        }
        // A new downloader is built on every start command, so a repeated start replaces the
        // reference to the earlier one.
        mDownloader = new HlsDownloader(this, this, video_name, video_type, video_id, downloaded_part);
        try {
            mDownloader.start(new URL(playListUrl));
            mBuilder.setContentTitle(video_name + " " + video_type);
            // The bar stays indeterminate until the first progress event sets a real value.
            mBuilder.setProgress(0, 0, true);
            startForeground(FOREGROUND_NOTIFICATION_ID, mBuilder.build());
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("downloader", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    void pause() {
        // Requires onStartCommand to have run, since mDownloader is created there.
        mDownloader.pause();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public DownloaderService getService() {
            return DownloaderService.this;
        }
    }

    public String[] getAllData() {
        return all_data;
    }

    @Override
    public void onErr() {
        if (callback != null) {
            callback.err();
        }
        mBuilder.setContentText("Connection error!");
        mBuilder.setProgress(0, 0, true);
        mNotificationManager.notify(CANCELABLE_NOTIFICATION_ID, mBuilder.build());
        // Removing the foreground notification and stopping the service ends the run, while the
        // status notice under the other id remains.
        stopForeground(true);
        stopSelf();
        Log.d("downloader", "Error happen!");
    }


    @Override
    public void onComplete() {
        if (callback != null) {
            callback.onComplete();
        }
        Log.d("downloader", "Download complete");
        mBuilder.setContentText("Download Complete");
        mBuilder.setProgress(0, 0, false);
        mNotificationManager.notify(CANCELABLE_NOTIFICATION_ID, mBuilder.build());
        stopForeground(true);
        stopSelf();
    }

    public int getTotal() {
        return mDownloader.getTotal_part();
    }

    @Override
    public void onPause() {
        if (callback != null) {
            callback.onDownloadPause();
        }
        mBuilder.setContentText("Download Pause!");
        // Shows the percent from the last progress event: for example, 25 if 45 of 180 parts were
        // done.
        mBuilder.setProgress(100, (int) percent, false);
        mNotificationManager.notify(CANCELABLE_NOTIFICATION_ID, mBuilder.build());
        stopForeground(true);
        stopSelf();
        Log.d("downloader", "Download pause");
    }

    @Override
    public void onProgress(int a) {
        if (callback != null) {
            callback.onProgress(a);
        }
        Log.d("downloader", "Progress update!");
        int b = mDownloader.getTotal_part();
        // Parts done as a share of the total: 45 of 180 gives 25.0, which the bar below shows as
        // 25 of 100.
        percent = (((double) (a) / b) * 100);
        Log.d("downloader", "a is " + String.valueOf(a));
        Log.d("downloader", "Total is " + String.valueOf(b));
        Log.d("downloader", String.valueOf(percent) + "% A is");
        Intent i = new Intent(this, DownloadStatus.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Tapping the notification brings DownloadStatus forward, reusing an instance already in
        // the task rather than stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setContentText("Downloading...");
        mBuilder.setProgress(100, (int) percent, false);
        startForeground(FOREGROUND_NOTIFICATION_ID, mBuilder.build());
    }

    public void addCallback(StatusCallback h) {
        // There is one listener slot, so a later call replaces the earlier listener.
        callback = h;
    }
}
