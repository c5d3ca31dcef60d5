/*
 * Runs File.delete on AsyncTask's background thread and hands the boolean it returns to the
 * listener.
 */
package com.welrerel.Hi1Music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false also covers a file that does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }

    public interface DeleteResultListener {
        void onResult(boolean success);
    }
}
