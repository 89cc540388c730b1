/*
 * Runs File.delete on the first path in doInBackground and passes its boolean to the callback in
 * onPostExecute, on the main thread. Paths after the first are ignored.
 */
package com.torvinix.daddy;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one path off the main thread and reports whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback)
	{
		this.callback=callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onResult(result);
	}
}
