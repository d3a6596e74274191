/*
 * Fetches a master playlist off the main thread and turns each variant into a MasterData. Every
 * #EXT-X-STREAM-INF line adds a bandwidth and a label, and every non-tag line adds a resolved URL.
 * The three lists are then joined by index, so each tag must be followed by exactly one URI line.
 * The result is null on a non-200 status or an I/O failure, which callers treat as failure.
 */
package com.velvenor.hsd;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MasterParser extends AsyncTask<String, Integer, ArrayList<MasterData>>
{


    @Override
    protected ArrayList<MasterData> doInBackground(String... strings)
    {
        try
        {
            URL masterPlaylistUrl = new URL(strings[0]);
            HttpURLConnection httpConnection = (HttpURLConnection) masterPlaylistUrl.openConnection();
            // A non-200 status skips parsing, disconnects and returns null.
            if (httpConnection.getResponseCode() == 200)
            {
                BufferedReader mReader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                ArrayList<MasterData> masterDatas = new ArrayList<>();
                ArrayList<String> bandwidths = new ArrayList<>();
                ArrayList<String> urls = new ArrayList<>();
                ArrayList<String> videoSizes = new ArrayList<>();
                for (String line; (line = mReader.readLine()) != null; )
                {
                    if (line.startsWith("#EXT-X-STREAM-INF"))
                    {
                        String bandwidth = getBandwidth(line);
                        bandwidths.add(bandwidth);
                        // For example, RESOLUTION=1280x720 matches "1280x720", and the last split
                        // part gives the label "720p". Without a resolution the label is the
                        // bandwidth, or "" if that is missing too.
                        Pattern pattern = Pattern.compile("[0-9]{3,4}(x)[0-9]{3,4}");
                        Matcher matcher = pattern.matcher(line);
                        // One size per stream, so the lists stay in step: its RESOLUTION, else its bandwidth.
                        if (matcher.find())
                        {
                            String[] size = matcher.group().split("x");
                            videoSizes.add(size[size.length-1] + "p");
                        }
                        else
                        {
                            videoSizes.add(bandwidth);
                        }
                    }
                    // A stream's URI may be relative to the master playlist.
                    if (!line.startsWith("#") && !line.isEmpty())
                    {
                        urls.add(new URL(masterPlaylistUrl, line).toString());
                    }
                }
                mReader.close();
                // The loop runs over urls because each URL is what makes a variant; the other two
                // lists are read at the same index.
                for (int i = 0; i < urls.size(); i++)
                {
                    MasterData masterData = new MasterData();
                    masterData.setBandwidth(bandwidths.get(i));
                    masterData.setUrl(urls.get(i));
                    masterData.setVideoFormat(videoSizes.get(i));
                    masterDatas.add(masterData);
                }
                return masterDatas;

            }
            httpConnection.disconnect();

        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * "BANDWIDTH=1280000" gives "1280000". A value with fewer than four digits, or a line without
     * BANDWIDTH, gives "".
     */
    public String getBandwidth(String arg)
    {
        String bandwidth = "";
        String[] parts;
        Pattern pattern = Pattern.compile("BANDWIDTH=[0-9]{4,7}");
        Matcher matcher = pattern.matcher(arg);
        if (matcher.find())
        {
            parts = matcher.group().split("=");
            bandwidth = parts[parts.length-1];
        }
        return bandwidth;
    }
}
