/*
 * Main screen that takes a pasted or shared video link, looks up its stream source, lets the user
 * pick a quality and starts a download. A click on the request button takes a name and a ten-digit
 * id out of the text and asks a CDN lookup endpoint, through Volley, for a master playlist URL. It
 * then runs MasterParser on that URL, and the variants fill a DownloadDialog; the chosen one is
 * saved with DatabaseHolder and handed to DownloaderService. onCreate also asks for storage
 * permission, starts the clipboard-watching MyService when it is not running, lists saved videos
 * in a RecyclerView and loads a banner ad.
 */
package com.velvenor.hsd;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JesnRecActivity extends AppCompatActivity
{
    EditText url_text;
    ProgressDialog progressDialog;
    /**
     * video_name and video_id are overwritten on every matching click and read later in the dialog
     * callback, so a second click before the first lookup finishes changes what the first one
     * saves.
     */
    String video_id, video_name, url_text_;
    RecyclerView mRecyclerView;
    ViewAdapter mViewAdapter;
    AdRequest myRequest;
    AdView myADS;
    DrawerLayout mDrawerLayout;
    NavigationView mNavigationView;
    Toolbar mToolbar;
    ActionBarDrawerToggle mDrawerToggle;
    /**
     * One Volley queue for the activity, created in onCreate and stopped in onDestroy.
     */
    RequestQueue mRequestQueue;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // Request code 257 ties the answer to the case in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(JesnRecActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 257);
        }

        url_text = (EditText) findViewById(R.id.url_text);
        // Read before any intent text is set, so this value is replaced at the first click.
        url_text_ = url_text.getText().toString();

        // The name must equal MyService's full class name for the scan to find it; if the service
        // is started again anyway, its onStartCommand skips adding a second clipboard listener.
        if (!isServiceRunning("com.velvenor.hsd.MyService"))
        {
            startService(new Intent(this, MyService.class));
        }

        // The "url" extra comes from MyService's notification and carries the copied text, which
        // prefills the field.
        String url_from_intent = getIntent().getStringExtra("url");
        if (url_from_intent != null)
        {
            url_text.setText(url_from_intent);
        }


        mRequestQueue = Volley.newRequestQueue(this);
        // sdCardPath and tempPath are only logged.
        final String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String tempPath = Environment.getDownloadCacheDirectory().getAbsolutePath();
        // Final so that the dialog callback can save the chosen video. The same instance also
        // supplies the saved list for the adapter below.
        final DatabaseHolder DB_HOLDER = new DatabaseHolder(this);
        Log.d("manob", sdCardPath + "\n" + tempPath);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Wait...");
        progressDialog.setMessage("Collecting video data.");
        progressDialog.setCancelable(true);

        findViewById(R.id.req_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                url_text_ = url_text.getText().toString();
                // matches "<video-name>/<10-digit id>"
                Pattern mPattern = Pattern.compile("([a-z0-9-])*\\/([0-9]{10})");
                Matcher mMatcher = mPattern.matcher(url_text_);
                if (mMatcher.find())
                {
                    String[] name_id = mMatcher.group(0).split("/");
                    video_name = name_id[0];
                    video_id = name_id[1];

                    progressDialog.show();

                    // The JSON reply's resultObj.src is taken as the master playlist URL; a
                    // missing field lands in the JSONException branch.
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "http://getcdn.hotstar.com/AVS/besc?action=GetCDN&appVersion=5.0.40&asJson=Y&channel=TABLET&type=VOD&id=" + video_id, null, new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            try
                            {
                                String url = response.getJSONObject("resultObj").getString("src");
                                // A src that does not start with "http" is only logged.
                                if (url.startsWith("http"))
                                {
                                    // Read once the parse is done, so the main thread does not wait for it.
                                    MasterParser masterParser = new MasterParser()
                                    {
                                        @Override
                                        protected void onPostExecute(ArrayList<MasterData> result)
                                        {
                                            try
                                            {
                                                ArrayList<MasterData> datas = get();
                                                // Null means MasterParser got a non-200 status or an
                                                // I/O failure, and the user sees "Access Denied".
                                                if (datas != null)
                                                {
                                                    // The two arrays stay in the parser's order, so the
                                                    // index the dialog returns selects both the label
                                                    // and its playlist URL.
                                                    final String[] data_v = new String[datas.size()];
                                                    final String[] data_u = new String[datas.size()];
                                                    int d_i = 0;
                                                    for (Iterator<MasterData> masterDataIterator = datas.iterator(); masterDataIterator.hasNext(); ++d_i)
                                                    {
                                                        MasterData d = masterDataIterator.next();
                                                        data_v[d_i] = d.getVideoFormat();
                                                        data_u[d_i] = d.getUrl();
                                                        Log.d("manob", "From master parser: " + d.getUrl());
                                                    }

                                                    DownloadDialog d_dialog = new DownloadDialog();
                                                    d_dialog.setArgument(data_v, new DialogItemListener()
                                                    {
                                                        @Override
                                                        public void onDialogItemClicked(int which)
                                                        {
                                                            progressDialog.dismiss();
                                                            // Order: name, label, id, "0", playlist URL. The
                                                            // service receives this array under "data", so
                                                            // changing the positions changes what it reads.
                                                            String[] all_data = {video_name, data_v[which], video_id, "0", data_u[which]};
                                                            try
                                                            {
                                                                // A failed save is only logged, and the download
                                                                // service still starts.
                                                                DB_HOLDER.addVideoData(all_data[0], all_data[2], all_data[4], 0.0, 0.0, all_data[1]);
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                e.printStackTrace();
                                                            }
                                                            Intent downloadServiceIntent = new Intent(JesnRecActivity.this, DownloaderService.class);
                                                            downloadServiceIntent.putExtra("data", all_data);
                                                            startService(downloadServiceIntent);
                                                            Log.d("manob", "clicked:" + data_v[which] + " : " + data_u[which]);

                                                        }
                                                    });
                                                    d_dialog.show(getSupportFragmentManager(), "m");
                                                    // Only cancel dismisses the progress dialog; dismiss
                                                    // does nothing.
                                                    d_dialog.onCancel(new DialogInterface()
                                                    {
                                                        @Override
                                                        public void cancel()
                                                        {
                                                            progressDialog.dismiss();
                                                        }

                                                        @Override
                                                        public void dismiss()
                                                        {

                                                        }
                                                    });
                                                }
                                                else
                                                {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(JesnRecActivity.this, "Access Denied", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }

                                            }
                                            catch (InterruptedException e)
                                            {
                                                progressDialog.dismiss();
                                                e.printStackTrace();
                                            }
                                            catch (ExecutionException e)
                                            {
                                                progressDialog.dismiss();
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    masterParser.execute(url);
                                }
                                Log.d("manob", url);
                            }
                            catch (JSONException e)
                            {
                                progressDialog.dismiss();
                                e.printStackTrace();
                            }
                            Log.d("manob", response.toString());
                        }
                    }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            progressDialog.dismiss();
                            Toast.makeText(JesnRecActivity.this, "Volly error!", Toast.LENGTH_SHORT).show();
                        }
                    });

                    mRequestQueue.add(jsonObjectRequest);
                    mRequestQueue.start();
                }
            }
        });

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.open, R.string.closed);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState is posted so that it runs after layout, once the drawer's open or closed state
        // is settled.
        mDrawerLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                mDrawerToggle.syncState();
            }
        });
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item)
            {
                int id = item.getItemId();
                if (id == R.id.h_star)
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getString(R.string.bioscopelive)));
                    startActivity(i);
                }

                if (id == R.id.support)
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getString(R.string.support)));
                    startActivity(i);
                }

                return false;
            }
        });
        // The adapter is filled from the database once, when the activity is created.
        mViewAdapter = new ViewAdapter(this, DB_HOLDER.getVideoData());
        mRecyclerView = (RecyclerView) findViewById(R.id.r_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mViewAdapter);
        MobileAds.initialize(this, getString(R.string.app_id));
        myADS = (AdView) findViewById(R.id.first_s_baner);
        myRequest = new AdRequest.Builder().build();
        myADS.loadAd(myRequest);

    }

    /**
     * Scans the running services for an exact class-name match and stops at the first hit. On
     * newer Android versions getRunningServices lists only the caller's own services, which covers
     * MyService.
     */
    public boolean isServiceRunning(String service_name)
    {
        boolean running = false;
        ActivityManager mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceInfoList = mActivityManager.getRunningServices(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningServiceInfo> serviceInfoIterator = serviceInfoList.iterator();
        while (serviceInfoIterator.hasNext())
        {
            ActivityManager.RunningServiceInfo serviceInfo = serviceInfoIterator.next();
            if (service_name.equals(serviceInfo.service.getClassName()))
            {
                running = true;
                break;
            }
        }
        return running;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 257:
                // Only the first result is checked, which is the write permission by request
                // order; a denial shows a dialog that has only a title.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    Dialog mDialog = new Dialog(this);
                    mDialog.setTitle("Permission Denied!");
                    mDialog.show();

                }
        }
    }

    /**
     * Ending the activity whenever it leaves the screen means the notification's intent creates it
     * fresh, so the "url" extra is read again in onCreate.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (myADS != null)
        {
            myADS.resume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (myADS != null)
        {
            myADS.pause();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels pending Volley work, so no lookup callback runs after the activity is gone.
        mRequestQueue.stop();
        if (myADS != null)
        {
            myADS.destroy();
        }
    }
}
