package com.velvenor.hsd;

public class MasterData
{

    String bandwidth;
    String videoFormat;
    String ur;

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

    public String getUr()
    {
        return ur;
    }

    public void setUr(String ur)
    {
        this.ur = ur;
    }
}
