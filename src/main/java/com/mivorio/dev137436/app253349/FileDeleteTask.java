/*
 * Runs File.delete on a background thread for the first path given to execute, then calls the
 * callback on the main thread with whether the file was removed. false covers a missing file as
 * well as a failed delete.
 */
package com.mivorio.dev137436.app253349;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleteResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used, so execute needs at least one path.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
