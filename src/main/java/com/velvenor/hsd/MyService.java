/*
 * Background service that watches the clipboard for copied video links and posts a notification
 * for each one. The first onStartCommand registers a single primary-clip listener, and later
 * starts return early because clipBoard is already set. Copied text is matched with the same
 * name/id pattern JesnRecActivity uses. A match posts a notification showing the name and id,
 * which reopens the activity with the text in its "url" extra, and vibrates briefly.
 */
package com.velvenor.hsd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyService extends Service
{
    ClipboardManager clipBoard;
    Notification mNotification;
    NotificationManager manager;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is only ever started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (clipBoard != null)
        {
            // Already watching: another start adds no second listener.
            return super.onStartCommand(intent, flags, startId);
        }
        clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipBoard.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener()
        {
            @Override
            public void onPrimaryClipChanged()
            {
                Log.d("manob", "Clip Changed");
                ClipData clipData = clipBoard.getPrimaryClip();
                // Empty clips and clips whose first item has no text are ignored.
                if (clipData == null || clipData.getItemCount() == 0)
                {
                    return;
                }
                ClipData.Item item = clipData.getItemAt(0);
                if (item.getText() == null)
                {
                    return;
                }
                String text = item.getText().toString();
                Pattern mPattern = Pattern.compile("([a-z0-9-])*\\/([0-9]{10})");
                Matcher mMatcher = mPattern.matcher(text);
                if (mMatcher.find())
                {
                    // For example, copying "abc-def/1234567890" gives the title "abc-def" and the
                    // text "1234567890".
                    String[] name_id = mMatcher.group(0).split("/");

                    manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    Intent open_intent = new Intent(MyService.this, JesnRecActivity.class);
                    // Brings an existing instance of the activity forward instead of stacking a
                    // new one.
                    open_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    open_intent.putExtra("url", text);
                    // With the fixed request code 404 and FLAG_UPDATE_CURRENT, each match replaces
                    // the extras of the earlier pending intent, so tapping always opens the latest
                    // copied text.
                    PendingIntent p_intent = PendingIntent.getActivity(MyService.this, 404, open_intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    mNotification = new Notification.Builder(MyService.this)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setTicker("Notification!")
                            .setContentTitle(name_id[0])
                            .setContentText(name_id[1])
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(p_intent).setAutoCancel(true)
                            .build();


                    // The fixed id 101 means a new match replaces the earlier notification instead
                    // of adding another.
                    manager.notify(101, mNotification);
                    // Vibrates for 500 ms.
                    mVibrator.vibrate(500);
                }
                else
                {
                    Log.d("manob", "No Match");
                }

            }
        });
        // The default return asks the system to restart the service if it is killed.
        return super.onStartCommand(intent, flags, startId);
    }
}
