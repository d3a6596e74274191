package com.velvenor.hsd;

/**
 * Download listener; onProgress receives a whole percentage, not a fraction.
 */
public interface StatusCallback {
    public void onDownloadPause(); //when download pause

    public void onProgress(int progress); //progress of downloading in %

    public void onComplete(); // if download complete

    public void err(); // if error occurs while downloading
}
