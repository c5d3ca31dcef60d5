/*
 * Runs the subclass's load() in doInBackground and turns its outcome into exactly one listener
 * call in onPostExecute.
 */
package com.welrerel.Hi1Music;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: load() runs in the background on the first parameter, and the
 * listener hears the result, or the error, on the main thread unless the task was cancelled.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, String> {
    private final LoadListener listener;
    /**
     * Set on the background thread only when load threw, and read in onPostExecute; AsyncTask
     * orders the two.
     */
    private String error;
    /** What load() found; subclasses replace it when they have figures. */
    protected ListenerStats stats = ListenerStats.empty();

    protected LoadTask(LoadListener listener) {
        this.listener = listener;
    }

    /** Returns the result string; any exception becomes onLoadError. */
    protected abstract String load(Params param) throws Exception;

    @SafeVarargs
    @Override
    protected final String doInBackground(Params... params) {
        try {
            // Only the first parameter is used.
            return load(params[0]);
        } catch (Exception e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The error takes precedence over any result; a load that returns null without throwing
        // still reaches onLoadComplete with null.
        if (error != null) {
            listener.onLoadError(error);
        } else {
            listener.onLoadComplete(result, stats);
        }
    }
}
