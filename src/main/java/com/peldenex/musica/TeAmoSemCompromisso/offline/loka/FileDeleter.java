package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread. The callback runs on the main thread, because it changes
 * the cache map and broadcasts.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    /** The service passes one path per task. */
    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
