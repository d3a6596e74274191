/*
 * Downloads one HLS media playlist on its own thread and appends every segment, in order, to a
 * single .mp4 file in external storage. start stores the playlist URL and launches run, which
 * reads the playlist into list (the key URL first when an AES-128 key tag is present, then segment
 * URLs), records the part count in the database and hands the list to downloadSegments. Each
 * segment is written to a numbered temp file in app storage and appended to the output only once
 * fully read. Progress, pause, error and completion go out through DownloaderCallback, and pause()
 * sets a volatile flag that the read loop polls after every buffer.
 */
package com.velvenor.hsd;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class HlsDownloader implements Runnable
{
    /**
     * Set by start before the thread runs; run resolves relative playlist lines against it.
     */
    private URL playListUrl;
    /**
     * Ordered URLs to fetch; when isEncrypted is true, index 0 holds the key URL and segments
     * begin at index 1.
     */
    private ArrayList<String> list = new ArrayList<>();
    private boolean isEncrypted = false;
    private String outFileName;
    private String sdCardPath;
    private String tempPath;
    /**
     * List index to resume from; 0 means a fresh download, which deletes any existing output file
     * first.
     */
    private int downloaded_part = 0;
    private DownloaderCallback mDownloaderCallback;
    private String video_type;
    private long video_id;
    private DatabaseHolder DB_HOLDER;
    /**
     * Volatile so that a write from pause() on another thread is seen by the download thread's
     * read loop.
     */
    private volatile Boolean pause=false;
    /**
     * Segment count stored by run, not counting the key slot; stays 0 until the playlist has been
     * read.
     */
    private int total_part=0;
    /**
     * Set on a non-200 response or any exception in the segment loop, and it suppresses
     * onComplete.
     */
    private boolean error = false;


    /**
     * The output name and type both become part of the output file name, the id is the database
     * key, and downloaded is the resume index. The keep-alive system property is set for the whole
     * process, so each segment request opens its own connection.
     */
    public HlsDownloader(Context mContext, DownloaderCallback mDownloaderCallback, String fileName, String type, long id, int downloaded)
    {
        this.mDownloaderCallback = mDownloaderCallback;
        sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        tempPath = mContext.getFilesDir().getAbsolutePath();
        outFileName = fileName;
        video_type = type;
        video_id = id;
        DB_HOLDER = new DatabaseHolder(mContext);
        downloaded_part = downloaded;
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Reads a whole file into a byte array sized by its length, which moves a finished segment
     * from its temp file into the output.
     */
    private static byte[] fileToByte(File temp) throws IOException
    {
        byte[] bytes = new byte[(int)temp.length()];
        FileInputStream fis = new FileInputStream(temp);
        fis.read(bytes);
        fis.close();
        return bytes;
    }
    /**
     * Returns at once, because the playlist and segments are fetched on a new thread; callers
     * learn the outcome only through DownloaderCallback.
     */
    public void start(URL url_p) throws IOException
    {   playListUrl = url_p;
        Thread mThread = new Thread(this);
        mThread.start();
    }
    private void log(Object arg)
    {
        System.out.println(arg);
    }

    /**
     * Fetches segments in list order from the resume index and appends each one to the same output
     * file. It stops early on pause or error.
     */
    private void downloadSegments(ArrayList<String> list)
    {
        // For example, name "show" and type "720p" give <external storage>/show_720p.mp4.
        String outFilePath = sdCardPath + "/" + outFileName + "_" + video_type + ".mp4";
        Decrypt decrypt = null;
        // Only a fresh start removes an earlier file; a resume keeps it and appends to it.
        if (downloaded_part == 0)
        {
            File old_out_file = new File(outFilePath);
            if (old_out_file.exists())
            {
                old_out_file.delete();
            }
        }

        // The key slot is consumed once into Decrypt and the start index moves past it, so the
        // loop below sees only segments.
        if (isEncrypted)
        {
            try
            {
                decrypt = new Decrypt(list.get(0));
                downloaded_part++;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        for (int i = downloaded_part; i < list.size(); i++)
        {
            try
            {
                byte[] buffer = new byte[4096];
                int read;
                File file = new File(outFilePath);
                URL url = new URL(list.get(i));
                // The string passed to decrypt.init is the list index in hex; for example, index
                // 26 gives "1a".
                String iv = Integer.toHexString(i);
                if (isEncrypted)
                {
                    decrypt.init(iv);
                }
                Boolean connection_error=false;
                HttpURLConnection mConnection = (HttpURLConnection) url.openConnection();
                // Any status other than 200 ends the whole download through the else branch as an
                // error.
                if (mConnection.getResponseCode() == 200)
                {
                    InputStream is;
                    if (isEncrypted)
                    {
                        is = decrypt.wrapInputStream(new BufferedInputStream(mConnection.getInputStream()));
                    }
                    else
                    {
                        is = new BufferedInputStream(mConnection.getInputStream());
                    }
                    // Opens in append mode when the file already exists, so parts build up in list
                    // order across resumes.
                    FileOutputStream fos = new FileOutputStream(file, file.exists());

                    // The temp file is named by the index, for example <files dir>/7 for index 7,
                    // and a retry of that index overwrites it.
                    File temp_file = new File(tempPath+"/"+String.valueOf(i));
                    FileOutputStream temp = new FileOutputStream(temp_file);
                    try
                    {
                        // The pause check comes after each buffer, so a pause stops partway
                        // through a segment; that segment's temp file is dropped below and the
                        // segment starts over from scratch.
                        while ((read = is.read(buffer)) >= 0)
                        {
                            if(pause)
                            {
                                mDownloaderCallback.onPause();
                                break;
                            }
                            temp.write(buffer, 0, read);
                        }
                    }
                    catch (Exception e)
                    {   Log.d("manob","Error on reading...");
                        // step back so the same segment is fetched again
                        i--;
                        // connection_error makes the code below discard the temp file instead of
                        // appending it. With i already stepped back, the loop's i++ fetches the
                        // same index again, as long as reads keep failing.
                        connection_error=true;
                        e.printStackTrace();
                    }
                    mConnection.disconnect();
                    temp.close();
                    if(!pause)
                    {
                        if(!connection_error)
                        {
                            fos.write(fileToByte(temp_file));
                            temp_file.delete();
                        }
                        else
                        {
                            temp_file.delete();
                        }
                        is.close();
                        fos.close();
                        System.out.println("Downloaded part: " + String.valueOf(i));
                        // Parts done: without a key in slot 0, index i is part i + 1.
                        int done = isEncrypted ? i : i + 1;
                        mDownloaderCallback.onProgress(done);
                        // The same count goes to the database under the video id. Passed back as
                        // downloaded, it starts at the next index: encrypted with done 4 becomes 5
                        // after the key skip, and unencrypted index 4 gives done 5 and restarts at
                        // index 5.
                        DB_HOLDER.updateDownSize(String.valueOf(video_id), done);
                    }
                    else
                    {
                        // When paused, the partial segment is thrown away and the loop ends;
                        // onPause has already fired inside the read loop.
                        is.close();
                        fos.close();
                        temp_file.delete();
                        break;
                    }
                }
                else
                {
                    mConnection.disconnect();
                    error = true;
                    mDownloaderCallback.onErr();
                    break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("ERR.........");
                error = true;
                mDownloaderCallback.onErr();
                break;
            }
        }
        // onComplete fires only when the loop finished without pause or error; an empty list also
        // reaches it.
        if(!pause && !error)
        {
            mDownloaderCallback.onComplete();
        }
    }

    /**
     * Can be called from any thread and takes effect at the next buffer. Nothing here clears the
     * flag, so once it is set, any later read loop in this instance stops at its first buffer.
     */
    public void pause()
    {
        pause = true;
    }
    @Override
    public void run()
    {
        String[] keyUrlSplit;
        try
        {
            // The playlist is read through openStream with no status check. An IOException here,
            // or from a malformed key URI, reports onErr and nothing is downloaded.
            BufferedReader reader = new BufferedReader(new InputStreamReader(playListUrl.openStream()));
            for (String line; (line = reader.readLine()) != null; )
            {
                // A segment's or the key's URI may be relative to the playlist.
                if (!line.startsWith("#") && !line.isEmpty())
                {
                    line = new URL(playListUrl, line).toString();
                }
                // Only resolved URIs and the AES-128 key tag are kept; all other tags are dropped.
                if (line.contains("http") || line.startsWith("#EXT-X-KEY:METHOD=AES-128"))
                {
                    list.add(line);
                    if (line.contains("#EXT-X-KEY"))
                    {
                        isEncrypted = true;
                        // the key URL takes the first slot of the list
                        keyUrlSplit = line.split("\"");
                        // The key URI is the first double-quoted value in the tag: URI="k.key"
                        // splits so that index 1 is k.key, which is then resolved against the
                        // playlist.
                        list.set(0, new URL(playListUrl, keyUrlSplit[1]).toString());
                    }
                    if (line.contains("IV=0x"))
                    {
                        log("IV Found!");
                    }
                }
            }
            reader.close();
            log("Size of list: " + list.size());
            for (String x : list)
            {
                log(x);
            }
            // The total excludes the key slot, so 11 entries with a key give 10 parts.
            if (isEncrypted)
            {
                DB_HOLDER.updateTotalSize(String.valueOf(video_id), list.size()-1);
                total_part = list.size()-1;
            }
            else
            {
                DB_HOLDER.updateTotalSize(String.valueOf(video_id), list.size());
                total_part = list.size();
            }
            downloadSegments(list);
        }
        catch (IOException e)
        {
            mDownloaderCallback.onErr();
        }
    }

    /**
     * Stays 0 until run has finished reading the playlist.
     */
    public int getTotal_part()
    {
        return total_part;
    }
}
