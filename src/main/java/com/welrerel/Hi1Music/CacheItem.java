/*
 * Plain holder whose fields its users set directly; nothing here ties status to downloaded or
 * fileName.
 */
package com.welrerel.Hi1Music;

/**
 * One entry of the audio cache: its status, whether it is downloaded, the downloaded file's path
 * and the stored playback position.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;
    /** Absolute path of the downloaded file, null until a download is assigned one. */
    public String fileName;
    public int progress;

    /**
     * Returns a new object on every call: status NONE, not downloaded, no file and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
