package com.ixlelix.lagumansyursoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
	/**
	 * Told whether the file was deleted.
	 */
	interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. delete() returns false, without throwing, when the file is
		// missing or cannot be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		this.callback.onResult(success);
	}
}
