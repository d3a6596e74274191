/*
 * Single-method callback, so a lambda can implement it; pos arrives exactly as the caller passes
 * it.
 */
package com.velvenor.hsd;

/**
 * Receives the index of the item picked in a DownloadDialog.
 */
public interface DialogItemListener {
    void onDialogItemClicked(int pos);
}
