package com.sellerex.adzanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a new map. The map is registered under that name
 * before LOADED goes out, because the cache service fetches it from the registry. Every reply
 * carries the request's FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.sellerex.adzanmp3.extra.FILENAME");
		// No delete listener: a file holding more items than the default capacity loses its oldest
		// items while loading, and their files are deleted unreported.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		String result = "LOADED";
		try {
			map.load(this, filename);
			// Registered only after a complete load; FILE_NOT_FOUND and ERROR leave the registry
			// as it was.
			AudioCacheService.registerCacheMap(filename, map);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		// The action ends in the result word, so receivers filter on LOADED, FILE_NOT_FOUND or
		// ERROR.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sellerex.adzanmp3.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
