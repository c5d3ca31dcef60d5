/*
 * Exactly one of the two methods is called per completed task.
 */
package com.welrerel.Hi1Music;

/**
 * Receives the outcome of a LoadTask on the main thread.
 */
public interface LoadListener {
    void onLoadComplete(String result, ListenerStats stats);

    void onLoadError(String message);
}
