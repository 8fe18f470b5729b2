package com.sellerex.adzanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and answers with local broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each reply carries all the request's
 * extras back (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...), so the cache service can
 * route it.
 */
public class FileDownloader extends IntentService {

	private static final String CANCEL = "com.sellerex.adzanmp3.FileDownloader.action.CANCEL";
	/**
	 * Uris whose download is to stop. A CANCEL is marked here as it arrives, on the main thread,
	 * since the worker is busy with the download; the worker reaches the CANCEL request itself
	 * after every download queued before it and then clears the mark.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while the worker is still busy, so a running download
			// of this uri sees the mark at its next read.
			cancelled.add(intent.getStringExtra("com.sellerex.adzanmp3.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra("com.sellerex.adzanmp3.extra.FROM_URI");
		if (CANCEL.equals(intent.getAction())) {
			// Every download queued before this CANCEL has stopped by now, so a later request for
			// the same uri downloads again.
			cancelled.remove(uri);
			return;
		}
		File file = new File(intent.getStringExtra("com.sellerex.adzanmp3.extra.TO_PATH"));
		// An existing file counts as downloaded unless OVERWRITE is set, and then no DOWNLOADING
		// is sent.
		if (file.exists() && !intent.getBooleanExtra("com.sellerex.adzanmp3.extra.OVERWRITE", false)) {
			reply("DOWNLOADED", intent);
			return;
		}
		// The body goes to a temp file that is renamed only when complete, so a failed or
		// cancelled download leaves no file at TO_PATH.
		File temp = new File(file.getPath() + AudioCacheMap.TEMP_SUFFIX);
		reply("DOWNLOADING", intent);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			// The header must be set before getContentType, which opens the connection.
			connection.setRequestProperty("Accept", intent.getStringExtra("com.sellerex.adzanmp3.extra.ACCEPT_HEADER"));
			// String.valueOf turns a missing type into "null", so startsWith cannot throw.
			String type = String.valueOf(connection.getContentType());
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.sellerex.adzanmp3.extra.UNACCEPTABLE_MIME_TYPES");
			for (int i = 0; unacceptable != null && i < unacceptable.size(); i++) {
				if (type.startsWith(unacceptable.get(i))) {
					connection.disconnect();
					reply("ERROR", intent.putExtra("com.sellerex.adzanmp3.extra.ERROR_MESSAGE", "Unacceptable content type " + type + ": " + uri));
					return;
				}
			}
			// -1 when the server sends no length; it goes out as TOTAL_BYTES unchanged.
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[16384];
				// The cancel mark is checked after each read of up to 16384 bytes.
				for (int count; (count = in.read(buffer)) > 0 && !cancelled.contains(uri); ) {
					out.write(buffer, 0, count);
					done += count;
					// At most two progress replies a second: each one redraws the notification.
					if (System.currentTimeMillis() - lastProgress >= 500) {
						lastProgress = System.currentTimeMillis();
						// A copy, so the progress extras stay out of the request that the final
						// reply carries.
						reply("PROGRESS", new Intent(intent)
								.putExtra("com.sellerex.adzanmp3.extra.PROGRESS_BYTES", done)
								.putExtra("com.sellerex.adzanmp3.extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
				connection.disconnect();
			}
			// Checked again here, so a cancel that arrives after the last read still discards the
			// temp file.
			if (cancelled.contains(uri)) {
				temp.delete();
				reply("CANCELLED", intent);
			} else if (temp.renameTo(file)) {
				reply("DOWNLOADED", intent);
			} else {
				throw new IOException("Unable to rename " + temp);
			}
		} catch (IOException e) {
			// Also reached when the rename fails, since that path throws IOException.
			temp.delete();
			reply("ERROR", intent.putExtra("com.sellerex.adzanmp3.extra.ERROR_MESSAGE", e.toString()));
		}
	}

	private void reply(String what, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sellerex.adzanmp3.FileDownloader.broadcast." + what)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(request));
	}
}
