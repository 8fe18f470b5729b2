package com.sellerex.adzanmp3;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Common base of the track info tasks. The reading runs on a background thread and its result
 * reaches the listener on the main thread. A task cancelled from the progress dialog never calls
 * its listener, because AsyncTask then runs onCancelled instead of onPostExecute.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
	private final TrackInfoListener listener;
	// Why the reading failed; a null result stands for a failure.
	private String error;

	TrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads the info of one source, or throws with the reason it could not.
	 */
	abstract StreamInfo read(P source) throws Exception;

	@Override
	protected final StreamInfo doInBackground(P... sources) {
		try {
			// Only the first source is read; any further arguments to execute are ignored.
			return read(sources[0]);
		} catch (Exception e) {
			// The field is set on the worker thread and read in onPostExecute; AsyncTask orders
			// the two, so it needs no lock.
			error = e.toString();
			return null;
		}
	}

	@Override
	protected final void onPostExecute(StreamInfo info) {
		if (info != null) {
			listener.onTrackInfoReceived(info);
		} else {
			listener.onError(error);
		}
	}

	/**
	 * Reads the stream to its end and closes it. A cancel stops the reading at the next block,
	 * since an interrupt alone does not end a blocking read.
	 */
	final void readFully(InputStream in) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// A cancel ends the loop without an exception, so a caller must check isCancelled
			// before taking the read as complete.
			while (!isCancelled() && (in.read(buffer) != -1)) {
				// Only whether the whole file can be read matters here.
			}
		} finally {
			in.close();
		}
	}
}
