/*
 * Holds one variant from a master playlist (bandwidth text, the label shown for choosing it and
 * its absolute URL), filled in by MasterParser.
 */
package com.velvenor.hsd;

public class MasterData
{

    String bandwidth;
    String videoFormat;
    String url;

    public String getVideoFormat()
    {
        return videoFormat;
    }

    public void setVideoFormat(String videoFormat)
    {
        this.videoFormat = videoFormat;
    }

    public String getBandwidth()
    {
        return bandwidth;
    }

    public void setBandwidth(String bandwidth)
    {
        this.bandwidth = bandwidth;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}
