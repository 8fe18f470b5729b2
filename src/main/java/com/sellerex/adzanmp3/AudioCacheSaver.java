package com.sellerex.adzanmp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file and replies SAVED, or ERROR when no
 * map is registered or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started with startForegroundService, so each has to show a
	 * notification as it starts. It goes away with the service. Its id differs from the download
	 * notification, which the cache service still holds.
	 */
	static void startForeground(Service service) {
		service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Done in onCreate, so the notification is up as the service starts and not when a queued
		// intent is finally handled.
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.sellerex.adzanmp3.extra.FILENAME");
		// With no map registered under this name, the reply is ERROR and the file is not touched.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		try {
			if (map != null) {
				map.save(this, filename);
				result = "SAVED";
			}
		} catch (IOException e) {
			// the reply stays ERROR
		}
		// The request's extras go back, so the receiver knows which file was saved.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sellerex.adzanmp3.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
