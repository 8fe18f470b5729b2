package com.sellerex.adzanmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells the callback on the main thread whether
 * all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onFinished(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// With no paths the result stays true.
		boolean deleted = true;
		for (String path : paths) {
			// &= rather than && keeps deleting the remaining paths after one fails; a path that
			// does not exist also counts as a failure.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onFinished(result);
	}
}
