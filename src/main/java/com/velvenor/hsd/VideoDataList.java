/*
 * Holds one list row's data: a name, vId, vUrl, vq and two doubles, vtp and vdp. ViewAdapter
 * divides vdp by vtp to show a percentage, so vtp is expected to be non-zero. Rows are built
 * either all at once through the full constructor or empty and then filled through the setters.
 */
package com.velvenor.hsd;

public class VideoDataList {
    String name;
    String vId;
    String vUrl;
    double vtp;
    double vdp;
    String vq;

    /**
     * Leaves the strings null and both doubles 0.0 until the setters run.
     */
    public VideoDataList() {

    }

    public VideoDataList(String name, String vId, String vUrl, double vtp, double vdp, String vq) {
        this.name = name;
        this.vId = vId;
        this.vUrl = vUrl;
        this.vtp = vtp;
        this.vdp = vdp;
        this.vq = vq;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setvId(String vId) {
        this.vId = vId;
    }

    public void setvUrl(String vUrl) {
        this.vUrl = vUrl;
    }

    public void setVtp(double vtp) {
        this.vtp = vtp;
    }

    public void setVdp(double vdp) {
        this.vdp = vdp;
    }

    public void setVq(String vq) {
        this.vq = vq;
    }

    public String getName() {
        return name;
    }

    public String getvId() {
        return vId;
    }

    public String getvUrl() {
        return vUrl;
    }

    public double getVtp() {
        return vtp;
    }

    public double getVdp() {
        return vdp;
    }

    public String getVq() {
        return vq;
    }
}
