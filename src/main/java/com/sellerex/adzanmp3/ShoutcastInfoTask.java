package com.sellerex.adzanmp3;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page /7.html of the SHOUTcast server a live stream plays from, on the stream's
 * own host and port. The page body is one line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {
	/**
	 * DOTALL lets the body span lines and CASE_INSENSITIVE also matches BODY; the match is greedy,
	 * up to the last closing tag.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The older form of the callback, kept for Audio1148xxTrackLoadListener: on failure it gets
	 * the page that was read and an error code.
	 */
	interface Listener {
		void onTrackInfo(StreamInfo info);

		void onFailure(String html, int error);
	}

	ShoutcastInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	StreamInfo read(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		// getPort is -1 when the stream URL names no port, and the new URL then uses the
		// protocol's default port.
		URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
		// A SHOUTcast server sends the page only to browsers; any other client gets the stream.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
			// \A matches only at the start, so next returns the whole page as one token; an empty
			// page throws NoSuchElementException.
			return parse(scanner.useDelimiter("\\A").next());
		}
	}

	/**
	 * The song title is the last field and may itself hold commas, so the line is split into
	 * seven parts at most.
	 */
	static StreamInfo parse(String html) {
		Matcher body = BODY.matcher(html);
		if (!body.find()) {
			throw new IllegalArgumentException("No body in " + html);
		}
		// Example: "3,1,10,100,5,128,A, B" gives seven fields, the last one "A, B".
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7) {
			throw new IllegalArgumentException("Not a SHOUTcast status line: " + body.group(1));
		}
		// A field that is not a number throws NumberFormatException, an IllegalArgumentException
		// like the two above.
		return new StreamInfo(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
				Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
	}
}
