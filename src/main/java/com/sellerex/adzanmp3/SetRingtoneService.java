package com.sellerex.adzanmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. The screens have already checked the
 * permissions, the storage and the item, so any failure here is reported back as ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.sellerex.adzanmp3.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
		try {
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
			// The type is RingtoneManager's: 1 ringtone, 2 notification, 4 alarm.
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			// Any type other than 1 or 2 goes to the Alarms folder.
			String directory = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES
					: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// When the folder cannot be made, opening the output file below fails and ERROR is
			// sent.
			dir.mkdirs();
			// The file keeps the name of the asset or of the last part of the web address.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			// Assets sit under the playlist's folder when it has one, as the player opens them.
			InputStream in = item.isAsset()
					? getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			// An existing file of the same name is overwritten.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Null when MimeTypeMap does not know the extension.
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
			// For types 1, 2 and 4 exactly one flag is true; any other type sets none.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// insert returns null when the MediaStore does not take the row.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IllegalStateException("The MediaStore did not take " + file.getName());
			}
			// A SecurityException here is reported as ERROR too.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			result = new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
		}
		// Exactly one broadcast per request: RINGTONE_SET or ERROR.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
