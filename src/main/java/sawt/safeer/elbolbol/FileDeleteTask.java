/*
 * Runs File.delete inside an AsyncTask and passes the outcome to the callback in onPostExecute.
 */
package sawt.safeer.elbolbol;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result back on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback=callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is deleted. The result is also false when the file is missing or
        // cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleted(deleted);
    }
}
