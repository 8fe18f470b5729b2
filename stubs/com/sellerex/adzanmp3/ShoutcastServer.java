package com.sellerex.adzanmp3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SHOUTcast (v1) server that Audio114846's live-stream item plays from,
 * http://127.0.0.1:8765/stream, running on this machine. /stream sends an endless WAV tone
 * (8 kHz, 8-bit mono: 64 kbps) at its real pace, and /7.html reports the server's own state in
 * SHOUTcast's line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE: the listeners are the clients connected to /stream now, the unique ones
 * their distinct addresses, the peak the most connected at once since the start. The server is
 * its own source, so STREAMSTATUS is 1.
 */
public final class ShoutcastServer {
	static final int PORT = 8765;
	static final int MAX_LISTENERS = 32;
	static final String SONG_TITLE = "Adzan Subuh (live)";
	// Bytes a second of the tone, which is also its bitrate in kbps times 125.
	private static final int RATE = 8000;

	// The address of each connected listener, once per connection.
	private final List<InetAddress> listeners = new ArrayList<>();
	private int peakListeners;
	private HttpServer server;
	private ExecutorService executor;

	public static void main(String[] args) throws IOException {
		start(PORT);
		System.out.println("SHOUTcast stand-in: http://127.0.0.1:" + PORT + "/stream, status at /7.html");
	}

	static ShoutcastServer start(int port) throws IOException {
		ShoutcastServer shoutcast = new ShoutcastServer();
		shoutcast.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Each listener keeps a thread for as long as it listens.
		shoutcast.executor = Executors.newCachedThreadPool();
		shoutcast.server.setExecutor(shoutcast.executor);
		shoutcast.server.createContext("/stream", shoutcast::stream);
		shoutcast.server.createContext("/7.html", shoutcast::status);
		shoutcast.server.start();
		return shoutcast;
	}

	void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void stream(HttpExchange exchange) throws IOException {
		InetAddress address = exchange.getRemoteAddress().getAddress();
		synchronized (this) {
			// More than MAX_LISTENERS clients are still served; a real SHOUTcast server turns them
			// away.
			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		// Length 0: chunked, as the stream has no end.
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			// A WAV header with unknown (all ones) lengths, then a tenth of a second of a 440 Hz
			// tone, which holds whole periods and so loops without a click.
			out.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
					.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
					.putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8)
					.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1).array());
			byte[] tone = new byte[RATE / 10];
			for (int i = 0; i < tone.length; i++) {
				tone[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / RATE));
			}
			while (true) {
				out.write(tone);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away, or stop() ended the stream.
		} finally {
			synchronized (this) {
				listeners.remove(address);
			}
		}
	}

	private void status(HttpExchange exchange) throws IOException {
		String line;
		synchronized (this) {
			// The status is always 1 here; a real SHOUTcast server reports 0 while no source feeds
			// it.
			line = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + new HashSet<>(listeners).size()
					+ "," + (RATE * 8 / 1000) + "," + SONG_TITLE;
		}
		byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, page.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(page);
		}
	}
}
