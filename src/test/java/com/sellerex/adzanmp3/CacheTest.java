/*
 * Drives the cache service through startService intents that AppHost delivers, against an
 * HttpServer on a free loopback port, and checks the files, item states, notifications and local
 * broadcasts that result. setUp builds the server, registers null for the cache file's name,
 * creates the service through a fresh AppHost and registers a receiver that records each
 * broadcast's action without the prefix P, plus a "bytes n/total" line for every progress
 * broadcast. Two latches let a test hold the slow and late answers part way, so it can act while a
 * download is still running; tearDown releases them before stopping the server.
 */
package com.sellerex.adzanmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The cache service's jobs, each started with its own intents, against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix of every action and extra name used here; onReceive strips it, so broadcasts holds
	 * entries such as "AudioCache.broadcast.DOWNLOADED".
	 */
	private static final String P = "com.sellerex.adzanmp3.";
	private static final String CACHE_FILE = "audio_cache.dat";
	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] body = new byte[100000];
	private final List<String> broadcasts = new ArrayList<>();
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private AppHost host;
	private AudioCacheService cache;
	private BroadcastReceiver receiver;

	@Before
	public void setUp() throws IOException {
		// The fixed seed 7 gives the same 100000 bytes on each run; the cached file is compared
		// with them byte for byte.
		new Random(7).nextBytes(body);
		// Port 0 lets the system pick a free port, which url() reads back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.mp3", exchange -> answer(exchange, "audio/mpeg", body, false));
		server.createContext("/page.mp3", exchange -> answer(exchange, "text/html", "<html></html>".getBytes(), false));
		server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", body, true));
		// Answers only after slowRelease, and then with an HTML page, so its download stays in
		// DOWNLOADING until the test lets it fail.
		server.createContext("/late.mp3", exchange -> {
			await(slowRelease);
			answer(exchange, "text/html", "<html></html>".getBytes(), false);
		});
		// A thread per exchange, so a handler blocked on a latch does not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Registering null for this name means the service built next finds no map left over from
		// an earlier test.
		AudioCacheService.registerCacheMap(CACHE_FILE, null);
		host = new AppHost();
		cache = host.service(AudioCacheService.class);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring(P.length()));
				// Only progress broadcasts carry the byte counts, logged as e.g. "bytes
				// 8192/100000".
				if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
					broadcasts.add("bytes " + intent.getLongExtra(P + "extra.PROGRESS_BYTES", 0) + "/" + intent.getLongExtra(P + "extra.TOTAL_BYTES", 0));
				}
			}
		};
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Five cache actions plus the progress action, which share the one receiver.
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// The local broadcast manager outlives the test; the next test must not hear this one's.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// AppHost creates services but never destroys them, so the test does it here.
		cache.onDestroy();
		// Frees a handler still waiting on the latch, so server.stop does not leave a blocked
		// thread behind.
		slowRelease.countDown();
		server.stop(0);
	}

	/** The slow answer sends its first part, then waits for the test before sending the rest. */
	private void answer(HttpExchange exchange, String type, byte[] data, boolean slow) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The header promises the full length even for the slow answer, so the client cannot take
		// the first 1000 bytes as the whole file.
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data, 0, slow ? 1000 : data.length);
			if (slow) {
				// Flushed so the first 1000 bytes reach the client before the handler blocks.
				out.flush();
				slowStarted.countDown();
				// Waits at most 10 s; if the test never releases it, the rest is sent anyway.
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(data, 1000, data.length - 1000);
			}
		} catch (InterruptedException e) {
			// The handler may only throw IOException, so the interrupt is wrapped.
			throw new IOException(e);
		}
	}

	private static void await(CountDownLatch latch) throws IOException {
		try {
			// The result is ignored: after 10 s the handler goes on as if released.
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void start(String action, String extra, String value) {
		// Only queues the intent; it reaches the service when host.deliver, await or settle runs.
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
	}

	private void awaitBroadcast(String action) {
		// The recorded list is the failure message, so a timeout shows which broadcasts did
		// arrive.
		assertTrue(broadcasts.toString(), host.await(() -> broadcasts.contains(action), 10000));
	}

	private String download(String path) {
		start("DOWNLOAD", "FROM_URI", url(path));
		awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
		return url(path);
	}

	@Test
	public void downloadStoresTheFileInTheCacheFolder() throws IOException {
		String uri = download("/tone.mp3");
		File file = new File(cache.getItemPath(uri));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).state);
		assertTrue(cache.getCacheItem(uri).isCached);
		// At least one progress broadcast with a non-zero count and the full 100000-byte total.
		assertTrue(broadcasts.toString(), broadcasts.stream().anyMatch(s -> s.matches("bytes [1-9][0-9]*/" + body.length)));
		// The progress notification is gone with the foreground state.
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void downloadOfACachedUriAnswersAlreadyInCache() {
		String uri = download("/tone.mp3");
		start("DOWNLOAD", "FROM_URI", uri);
		awaitBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE");
		// Lets any remaining intents finish, so the single DOWNLOADED entry shows that the second
		// request did not download again.
		host.settle();
		assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).state);
		assertEquals(1, Collections.frequency(broadcasts, "AudioCache.broadcast.DOWNLOADED"));
		// No download was started, so the notification shown for it is gone again.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void anHtmlAnswerEndsInErrorAndNoFile() {
		start("DOWNLOAD", "FROM_URI", url("/page.mp3"));
		awaitBroadcast("AudioCache.broadcast.ERROR");
		host.settle();
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url("/page.mp3")).state);
		// The folder is empty: not even a partial file of the HTML answer is kept.
		assertEquals(0, new File(cache.getCacheDirectory()).list().length);
	}

	@Test
	public void cancellingARunningDownloadLeavesNoFile() throws InterruptedException {
		String uri = url("/slow.mp3");
		start("DOWNLOAD", "FROM_URI", uri);
		// Both waits are needed: the item is DOWNLOADING and the server has already sent its first
		// 1000 bytes, so the cancel hits a transfer in progress.
		assertTrue(host.await(() -> cache.getCacheItem(uri).state == CacheItem.Status.DOWNLOADING, 10000));
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		cache.cancelDownload(uri);
		// Delivers any intent the cancel started before the server is let go on.
		host.deliver();
		// Releases the server so the blocked read returns and the download can notice the cancel.
		slowRelease.countDown();
		assertTrue(host.await(() -> cache.getCacheItem(uri).state == CacheItem.Status.CANCELLED, 10000));
		assertFalse(cache.getCacheItem(uri).isCached);
		assertEquals(0, new File(cache.getCacheDirectory()).list().length);
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		String uri = download("/tone.mp3");
		File file = new File(cache.getItemPath(uri));
		start("DELETE", "FROM_URI", uri);
		awaitBroadcast("AudioCache.broadcast.DELETED");
		assertFalse(file.exists());
		assertFalse(cache.getCacheItem(uri).isCached);
		// After a delete the item stays known, in state READY, only without its file.
		assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).state);
	}

	@Test
	public void savedItemsComeBackInANewService() {
		cache.setCacheFile(CACHE_FILE);
		// Lets the load of the map for the new file name finish before items are changed.
		host.settle();
		cache.setItemStatus("http://example/a.mp3", CacheItem.Status.QUEUED);
		start("SAVE_CACHE", "FILENAME", CACHE_FILE);
		awaitBroadcast("AudioCache.broadcast.SAVED");
		// A new process: the old service and the registry of loaded maps are gone.
		cache.onDestroy();
		AudioCacheService.registerCacheMap(CACHE_FILE, null);
		AppHost next = new AppHost();
		cache = next.service(AudioCacheService.class);
		start("LOAD_CACHE", "FILENAME", CACHE_FILE);
		// The map only appears in the registry once the LOAD_CACHE intent has been handled.
		assertTrue(next.await(() -> AudioCacheService.getCacheMap(CACHE_FILE) != null, 10000));
		cache.setCacheFile(CACHE_FILE);
		assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem("http://example/a.mp3").state);
	}

	@Test
	public void anOlderCacheFileIsMergedAndDeleted() throws IOException {
		// Writes a map in the older file's name, with one STOPPED item, for the merge to pick up.
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setStatus("http://example/old.mp3", CacheItem.Status.STOPPED);
		old.save(app, "Audio114846_cache.dat");
		cache.setCacheFile(CACHE_FILE);
		host.settle();
		cache.setItemStatus("http://example/new.mp3", CacheItem.Status.QUEUED);
		cache.mergeAndDeleteCache("Audio114846_cache.dat");
		// The older file's deletion marks the end of the merge.
		assertTrue(host.await(() -> !app.getFileStreamPath("Audio114846_cache.dat").exists(), 10000));
		assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem("http://example/old.mp3").state);
		assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem("http://example/new.mp3").state);
		// Merged once: the file's name is never merged again.
		cache.mergeAndDeleteCache("Audio114846_cache.dat");
		// No intent was started the second time.
		assertEquals(0, host.deliver());
	}

	@Test
	public void aDownloadEndingUnderAnotherCacheFileIsRecordedInThatFile() throws Exception {
		cache.setCacheFile("first.dat");
		host.settle();
		String uri = url("/slow.mp3");
		start("DOWNLOAD", "FROM_URI", uri);
		// Waiting through host.await keeps delivering intents while the server sends its first
		// part.
		assertTrue(host.await(() -> slowStarted.getCount() == 0, 10000));
		cache.setCacheFile(CACHE_FILE);
		slowRelease.countDown();
		awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
		// The finished item does not land in the map the service uses now.
		assertFalse(cache.containsItem(uri));
		// A fresh map loaded from first.dat shows that the download was recorded there, with its
		// file on disk.
		AudioCacheMap first = new AudioCacheMap(10, null);
		first.load(app, "first.dat");
		assertTrue(first.isCached(uri));
		assertTrue(new File(first.getItemPath(uri)).exists());
	}

	@Test
	public void aDownloadFailingUnderAnotherCacheFileEndsItsNotification() {
		cache.setCacheFile("first.dat");
		host.settle();
		String uri = url("/late.mp3");
		start("DOWNLOAD", "FROM_URI", uri);
		assertTrue(host.await(() -> cache.getCacheItem(uri).state == CacheItem.Status.DOWNLOADING, 10000));
		cache.setCacheFile(CACHE_FILE);
		slowRelease.countDown();
		// Waits until the failed download is no longer pending, then checks that the foreground
		// notification was stopped anyway.
		assertTrue(host.await(() -> !cache.isPendingDownload(uri), 10000));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aChangeMadeWhileASaveRunsIsSavedByTheNext() throws Exception {
		cache.setCacheFile(CACHE_FILE);
		host.settle();
		start("SAVE_CACHE", "FILENAME", CACHE_FILE);
		host.deliver();
		// The saver's reply waits for the main thread, which makes the change first.
		Thread.sleep(10);
		cache.setItemStatus("http://example/b.mp3", CacheItem.Status.QUEUED);
		awaitBroadcast("AudioCache.broadcast.SAVED");
		broadcasts.clear();
		// With ONLY_IF_CHANGED the save still runs and writes b, so the change made during the
		// first save still counts as unsaved.
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.ONLY_IF_CHANGED", true));
		awaitBroadcast("AudioCache.broadcast.SAVED");
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.load(app, CACHE_FILE);
		assertEquals(CacheItem.Status.QUEUED, saved.getCacheItem("http://example/b.mp3").state);
	}

	@Test
	public void offlineNoDownloadStarts() {
		host.settle();
		// No active network stands for being offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The call refuses at once and queues no intent, as the next check shows.
		assertFalse(cache.download(url("/tone.mp3")));
		assertEquals(0, host.deliver());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void theMapTellsStatusChangesAndDeletesTheFileOfTheItemItDrops() throws IOException {
		List<String> told = new ArrayList<>();
		// A map of size 2 whose delete listener records each dropped key and whether its file was
		// deleted.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> told.add("deleted " + key + " " + success));
		map.statusListener = (key, status) -> told.add(key + " " + status);
		map.setStatus("a", CacheItem.Status.NONE);
		// Set twice with the same status, yet only one "a NONE" is told.
		map.setStatus("a", CacheItem.Status.NONE);
		File file = new File(map.createTempPath("http://example/a.mp3"));
		file.getParentFile().mkdirs();
		file.createNewFile();
		map.setPath("a", file.getPath());
		map.setFlag("b", true);
		// Reading a just before c arrives is part of what is checked: c's arrival tells nothing,
		// and only d's arrival drops a, deleting its file with success true.
		map.getCacheItem("a");
		map.setFlag("c", true);
		assertEquals("[a NONE]", told.toString());
		map.setFlag("d", true);
		assertEquals("[a NONE, deleted a true]", told.toString());
		assertFalse(file.exists());
	}
}
