/*
 * Callback that reports progress as a value out of a maximum.
 */
package com.velvenor.hsd;

public interface OnProgressBarListener
{
    void onProgressChange(int progress, int maxSize);
}
