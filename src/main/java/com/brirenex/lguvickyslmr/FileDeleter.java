/*
 * Runs the deletion in AsyncTask's background step and passes the result to onPostExecute, which
 * AsyncTask runs on the main thread.
 */
package com.brirenex.lguvickyslmr;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onDeleted(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleter(final DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        // Only the first path is used; File.delete returns false when nothing was deleted,
        // including when there was no file.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted)
    {
        if (listener != null) {
            listener.onDeleted(deleted);
        }
    }
}
