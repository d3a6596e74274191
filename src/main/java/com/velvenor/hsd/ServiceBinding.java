/*
 * Binds the activity to DownloaderService for as long as it lives. onCreate builds a
 * ServiceConnection that caches the service object taken from its LocalBinder, then binds with
 * auto-create, and onDestroy unbinds. The mIsBinding flag records that bindService was called, so
 * unbinding runs at most once. A button separately starts MyService.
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
import android.view.View;

import java.util.List;

public class ServiceBinding extends AppCompatActivity {


    /**
     * Set once bindService has been requested. It guards unbindService, which throws for a
     * connection that was never registered.
     */
    boolean mIsBinding = false;

    ServiceConnection mServiceConnection;

    /**
     * Stays null until onServiceConnected runs, which happens asynchronously after bindService
     * returns. It becomes null again on disconnect, so readers must check it.
     */
    DownloaderService downloaderService;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_binding);

        if (!isServiceRunning("com.velvenor.hsd.DownloaderService")) {
        }


        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startService(new Intent(ServiceBinding.this, MyService.class));
            }
        });


        // The connection must exist before doBindingService runs, because bindService registers
        // this object.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                downloaderService= ((DownloaderService.LocalBinder)service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                downloaderService= null;
            }
        };
        doBindingService();
    }




    private void doBindingService()
    {
        // BIND_AUTO_CREATE creates DownloaderService if it is not already running, so binding
        // works without the start button being pressed.
        bindService(new Intent(this,
                        DownloaderService.class),
                mServiceConnection,
                Context.BIND_AUTO_CREATE);

        mIsBinding =true;
    }

    private void doUnBindingService()
    {
        if(mIsBinding)
        {
            unbindService(mServiceConnection);
            mIsBinding=false;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnBindingService();
    }


    /**
     * Scans every running service that ActivityManager reports, where Integer.MAX_VALUE places no
     * cap on the count. It compares the fully qualified class name exactly, so a bare
     * "DownloaderService" would never match.
     */
    public boolean isServiceRunning(String serviceClassName){
        final ActivityManager activityManager = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager
                .getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())){
                return true;
            }
        }
        return false;
    }
}
