package com.sellerex.adzanmp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It is a Parcelable so that a screen can keep the item whose track info
 * it is fetching across a restart, and hand an item to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, named by the words of the *_track_types arrays: "audio", "live" and
	 * "playlist" (an M3U file that the playlist manager expands into its tracks).
	 */
	public enum Type {
		AUDIO, LIVE, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/**
		 * A word other than audio, live or playlist throws IllegalArgumentException.
		 */
		static Type of(String word) {
			// Locale.ROOT, so that "live" does not become "LİVE" under a Turkish locale.
			return valueOf(word.toUpperCase(Locale.ROOT));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", null, null, null, null, null, Type.AUDIO);

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Read in the order writeToParcel writes.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/** An asset name (under the playlist's folder) or a web URL. */
	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final Type type;

	AudioItem(String uri, String title, String description, String artist, String album, String year, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.type = type;
	}

	/**
	 * The item that matches no track: it stands for the current item when the player plays
	 * another playlist.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Two missing items are the same too. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// a == b also covers both being null; one null and one not are never the same.
		return (a == b) || ((a != null) && a.sameAs(b));
	}

	/**
	 * Only uri, title and type are compared; two null strings count as equal.
	 */
	public boolean sameAs(AudioItem other) {
		return (other != null) && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
				&& (type == other.type);
	}

	public boolean hasWebUri() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/** Every track that is not on the web ships in the app's assets. */
	public boolean isAsset() {
		return !hasWebUri();
	}

	/** Only a file on the web can be downloaded into the cache; a live stream never ends. */
	public boolean isCacheable() {
		return hasWebUri() && !type.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}
}
