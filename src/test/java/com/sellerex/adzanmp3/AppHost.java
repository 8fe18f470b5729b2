package com.sellerex.adzanmp3;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android system that Robolectric leaves out: it creates the app's real
 * services, hands bindService their binders and delivers each started intent to the real service.
 * Used by the tests and by StartScreen.
 */
public class AppHost {
	/**
	 * This map is static because the media info provider is static too, so it sees lengths from
	 * every AppHost. Its keys are file paths or "fd:" keys.
	 */
	private static final Map<String, Integer> mediaLengths = new ConcurrentHashMap<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * The id counts up across every delivery, so each onStartCommand gets a new start id, as the
	 * system would give.
	 */
	private int startId;

	public AppHost() {
		// The support library keeps one LocalBroadcastManager for the JVM; a new one for each test
		// keeps earlier tests' screens from hearing its broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		useMediaLengths();
		// The screens bind the player as they start.
		service(AudioService.class);
	}

	@SuppressWarnings("unchecked")
	public <S extends Service> S service(Class<S> serviceClass) {
		Service service = services.get(serviceClass.getName());
		if (service == null) {
			// Each class gets one instance and keeps it, so later intents reach the same service,
			// as on a device.
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass.getName(), service);
			// Robolectric hands every bindService the binder registered last: a service
			// without one, like an IntentService, must not replace the player's.
			IBinder binder = service.onBind(new Intent(app, serviceClass));
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
			}
		}
		return (S) service;
	}

	public int deliver() {
		int count = 0;
		Intent intent;
		// This loops until the queue is empty, so intents started while one is handled go out in
		// the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				service(serviceClass).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			count++;
		}
		// A result of 0 means nothing was pending; the tests use this to prove no intent was
		// started.
		return count;
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public boolean await(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			deliver();
			idle();
			// The condition is checked before the deadline test, so it runs at least once even
			// with a timeout of 0.
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// The short sleep lets worker threads, such as downloads and saves, move on between
			// polls.
			pause(10);
		}
	}

	public void settle() {
		// Returns only after 200 ms in a row with no started intent and an idle main looper. Any
		// activity restarts the quiet period.
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 200) {
			// busy is read before idle() runs the queue, so work that is already posted counts.
			boolean busy = deliver() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
			idle();
			if (busy) {
				quietSince = System.currentTimeMillis();
			}
			pause(10);
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Puts the interrupt flag back so that the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Stands in for the device's decoder: each data source gets the length of its WAV data when it
	 * can be read, else one second.
	 */
	public static void useMediaLengths() {
		// Only a readable length is stored; the returned key still stands for the source, so an
		// unreadable one falls back to one second.
		DataSource.setFileDescriptorTransform((fd, offset) -> remember("fd:" + fd.hashCode() + ":" + offset, wavLength(fd, offset)));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			for (Map.Entry<String, Integer> entry : mediaLengths.entrySet()) {
				// Each key is turned back into a DataSource, so a path key matches a player that
				// was given that path.
				if (DataSource.toDataSource(entry.getKey()).equals(source)) {
					return new ShadowMediaPlayer.MediaInfo(entry.getValue(), 0);
				}
			}
			// An unknown source, such as a stream URL, plays for one second.
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
	}

	/** Registers a file's length under its path, for a player that opens it by path. */
	public static void rememberFile(File file) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			remember(file.getAbsolutePath(), wavLength(in.getChannel(), 0));
		}
	}

	private static String remember(String key, int length) {
		// A failed read (-1) or an empty data chunk (0) stores nothing.
		if (length > 0) {
			mediaLengths.put(key, length);
		}
		return key;
	}

	private static int wavLength(FileDescriptor fd, long offset) {
		try {
			// The stream is left open: closing it would close fd itself, which the data source
			// still uses.
			return wavLength(new FileInputStream(fd).getChannel(), offset);
		} catch (IOException e) {
			return -1;
		}
	}

	private static int wavLength(FileChannel channel, long offset) throws IOException {
		// This is the canonical 44-byte WAV header: the byte rate is at offset 28 and the data
		// size at 40. For example, 88200 bytes at 44100 bytes/s give 2000 ms.
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The read is positional, so the channel's own position stays put. A file shorter than 44
		// bytes leaves zeros, which makes byteRate 0 and the result -1.
		channel.read(header, offset);
		int byteRate = header.getInt(28);
		// The long product keeps data sizes above about 2 MB from overflowing int before the
		// division.
		return (byteRate > 0) ? (int) (header.getInt(40) * 1000L / byteRate) : -1;
	}

	/**
	 * The device's MediaStore as this app (target API 28) sees it: a row keeps the DATA path it is
	 * given. Robolectric's own media provider follows the later scoped-storage rules, which refuse it.
	 */
	static class MediaStoreRows extends ContentProvider {
		private final List<ContentValues> rows = new ArrayList<>();

		ContentValues row(Uri uri) {
			// Ids are 1-based row positions as insert hands them out; rows are never removed, so
			// an id stays valid.
			return rows.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The new id is the row count after the add, so the first row is 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
