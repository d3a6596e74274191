package com.velvenor.hsd;

/**
 * Receives the index of the item picked in a DownloadDialog.
 */
public interface DI {
    void onDialogItemClicked(int pos);
}
