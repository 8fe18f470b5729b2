package com.sellerex.adzanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download that finished after its cache file (AUDIO_CACHE_FILENAME)
 * stopped being the active one: in that file's registered map if it is loaded, else in a map read
 * from the file, and then writes the file. The reply, SAVED or ERROR, carries the request's extras
 * back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.sellerex.adzanmp3.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.sellerex.adzanmp3.extra.KEY");
		// Changing the registered map keeps the change in the copy that later saves write out.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		try {
			if (map == null) {
				// No delete listener: items dropped past capacity while loading have their files
				// deleted unreported.
				map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				try {
					map.load(this, filename);
				} catch (FileNotFoundException e) {
					// a file not written yet starts empty
				}
			}
			// Path and flag are set before the status, so a status listener of a registered map
			// sees the item complete.
			map.setPath(key, intent.getStringExtra("com.sellerex.adzanmp3.extra.PATH"));
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// Any IOException, from loading or saving, gives ERROR; a file that failed to load is
			// not written.
			map.save(this, filename);
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sellerex.adzanmp3.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
