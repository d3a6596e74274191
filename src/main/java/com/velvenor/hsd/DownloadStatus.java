/*
 * Shows the progress of one download and lets the user pause, resume or delete it, while a
 * DownloaderService does the work. The screen starts from an intent string array; when the service
 * is running, it binds to the service and registers itself as the status listener. On binding it
 * also replaces that array with the service's own copy. Service events arrive through the
 * StatusCallback methods and are posted to the UI thread as toasts or progress-bar updates. The
 * activity finishes whenever it stops, unbinding first.
 */
package com.velvenor.hsd;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.Iterator;
import java.util.List;

public class DownloadStatus extends AppCompatActivity implements StatusCallback {

    TextView video_title, video_type;
    Button play_pause,delete;
    NativeExpressAdView nAds;
    NumberProgressBar mProgressbar;
    DownloaderService mDownloaderService;
    ServiceConnection mServiceConnection;
    /**
     * Positions follow the order the service expects: 0 name, 1 type, 2 the id used as the
     * database key for deletion, 3 downloaded parts, 4 the playlist URL the service needs when
     * started from here.
     */
    String[] all_data;
    double max;
    /**
     * Compared against the class names of running services, so it must match DownloaderService's
     * fully qualified name.
     */
    String service_name = "com.velvenor.hsd.DownloaderService";
    DatabaseHolder DB_Holder;
    /**
     * True between bindService and unbindService. It keeps unbindService from being called on a
     * connection that is not bound, which would throw.
     */
    private boolean mIsBinding = false;
    private boolean mPauseOnConnect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_status);
        video_title = (TextView) findViewById(R.id.t_video_name);
        video_type = (TextView) findViewById(R.id.t_video_size);
        play_pause = (Button) findViewById(R.id.b_p_p);
        delete=(Button) findViewById(R.id.b_delete);
        mProgressbar = (NumberProgressBar) findViewById(R.id.progress);
        Intent extraIntent = getIntent();
        all_data = extraIntent.getStringArrayExtra("data");
        if (all_data != null) {
            video_title.setText(all_data[0]);
            video_type.setText(all_data[1]);
        }
        mProgressbar.setProgress(0);
        // The label reflects whether the service is running right now; a stopped service means a
        // tap will start it.
        if (!isServiceRunning(service_name))
            play_pause.setText("Resume");
        else
            play_pause.setText("Pause");
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, final IBinder iBinder) {
                DownloaderService.LocalBinder b = (DownloaderService.LocalBinder) iBinder;
                mDownloaderService = b.getService();
                // Registers this screen as the service's single listener, replacing any earlier
                // one.
                mDownloaderService.addCallback(DownloadStatus.this);
                if (mPauseOnConnect) {
                    // Cleared as soon as it is acted on, so a later rebinding does not pause the
                    // download again.
                    mPauseOnConnect = false;
                    mDownloaderService.pause();
                }
                all_data = mDownloaderService.getAllData();
                max=mDownloaderService.getTotal();
                // Percent of parts done: for example, 30 downloaded out of a total of 120 gives
                // 25. Index 3 must parse as a number, or valueOf throws.
                final double dp=Double.valueOf(all_data[3]);
                final double p=(dp / max)*100;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        video_title.setText(all_data[0]);
                        video_type.setText(all_data[1]);
                        mProgressbar.setProgress((int)p);
                    }
                });
                Log.d("downloader","Binding with service!");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                if (mDownloaderService != null) {
                    mDownloaderService = null;
                }
            }
        };
        DB_Holder=new DatabaseHolder(this);
        play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent a = new Intent(DownloadStatus.this, DownloaderService.class);
                // With no running service, a tap starts the service with all_data and binds so
                // that progress can flow back; otherwise it pauses the running download.
                if (!isServiceRunning(service_name)) {
                    a.putExtra("data", all_data);
                    startService(a);
                    doBindingService();
                    play_pause.setText("Pause");
                    log("Service not running and pause");
                } else {
                    if(mDownloaderService!=null) {
                        mDownloaderService.pause();
                        play_pause.setText("Resume");
                        log("downloader service not null and resume");
                    }else{
                        // The binding arrives later; onServiceConnected pauses then.
                        doBindingService();
                        mPauseOnConnect = true;
                        play_pause.setText("Resume");
                        log("downloader service null and bind service and resume");
                    }
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In both branches the row is removed by the id at index 2. When the service is
                // running, it is unbound and stopped first.
                if(isServiceRunning(service_name)) {
                    doUnBindingService();
                    stopService(new Intent(DownloadStatus.this,DownloaderService.class));
                    DB_Holder.deleteVideoData(all_data[2]);
                    finish();
                }else{
                    DB_Holder.deleteVideoData(all_data[2]);
                    finish();}
            }
        });
        // When the screen opens with a download already under way, it binds at once so the bar
        // shows current progress.
        if (!mIsBinding && isServiceRunning(service_name)) {
            Log.d("downloader", "Service doBinding");
            doBindingService();
            }
        nAds = (NativeExpressAdView) findViewById(R.id.nadView);
        AdRequest adRequest = new AdRequest.Builder().build();

        nAds.loadAd(adRequest);
    }

    public void doBindingService() {
        Intent a = new Intent(DownloadStatus.this, DownloaderService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives later,
        // so mDownloaderService stays null until onServiceConnected runs.
        bindService(a, mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBinding = true;
    }

    public void doUnBindingService() {
        if (mIsBinding) {
            unbindService(mServiceConnection);
            mIsBinding = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnBindingService();
        if (nAds!=null) {
            nAds.destroy();
        }
    }

    public boolean isServiceRunning(String serviceName) {
        boolean serviceRunning = false;
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Asks for up to Integer.MAX_VALUE entries, which in effect lists every running service,
        // and sets the flag if any has the given class name.
        List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningServiceInfo runningServiceInfo = i.next();
            if (serviceName.equals(runningServiceInfo.service.getClassName())) {
                serviceRunning = true;

            }
        }
        return serviceRunning;
    }

    @Override
    public void err() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DownloadStatus.this, "Download Err!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DownloadStatus.this, "Download Complete!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onProgress(final int progress) {

        Log.d("downloader","Progress update from status");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The total is read from the bound service when the runnable executes, and
                // progress is a count of parts done: for example, 45 of 180 gives 25 percent.
                double p=((double)progress /mDownloaderService.getTotal())*100;
                log(String.valueOf(p)+"///////"+String.valueOf(mDownloaderService.getTotal())+"/////"+String.valueOf(progress));
                mProgressbar.setProgress((int)p);
            }
        });
    }

    @Override
    public void onDownloadPause() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DownloadStatus.this, "Download Pause!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding and finishing here means the screen never survives being hidden; it can be
        // reopened from the service's notification.
        if (mIsBinding)
            doUnBindingService();
        finish();
    }
    void log(String a){
        Log.d("downloader",a);
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (nAds != null) {
            nAds.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nAds != null) {
            nAds.pause();
        }
    }
}
