/*
 * Events a downloader reports: error, completion, pause and parts-done count.
 */
package com.velvenor.hsd;

public interface DownloaderCallback {
    void onErr();

    void onComplete();

    void onPause();

    void onProgress(int a);
}
