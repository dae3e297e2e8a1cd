/*
 * Adds up transferred byte counts under a lock, so several threads may call advance. It reports
 * through onProgress only at the end or after more than a tenth of the total is pending.
 */
package com.elnorel.android.commands;

/**
 * SynchronizedProgressListener
 */
public abstract class SynchronizedProgressListener {

    public long transferred = 0;
    public long pendingBytes = 0;
    public long total = 0;

    /**
     * advance
     */
    public synchronized void advance(long bytes) {
        transferred += bytes;
        pendingBytes += bytes;

        // With total 1000, a report fires once pending bytes exceed 100 or transferred reaches
        // 1000.
        if (transferred >= total || total > 0 && (float) pendingBytes / total > 0.1F) {
            pendingBytes = 0;
            onProgress(transferred, total);
        }
    }

    /**
     * Start
     */
    public synchronized void start(long total) {
        transferred = 0;
        this.total = total;
        onProgress(transferred, this.total);
    }

    /**
     * onProgress
     */
    public abstract void onProgress(long transferred, long total);
}
