package com.sellerex.adzanmp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sellerex.adzanmp3.Playlist.AdvanceMode;
import com.sellerex.adzanmp3.Playlist.RepeatMode;
import com.sellerex.adzanmp3.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * The player shared by both screens. They bind it to read its state and hand it their playlist,
 * and start it with PLAY, PAUSE, STOP, PREV and NEXT intents. Every change is told back to them
 * as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.sellerex.adzanmp3.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.sellerex.adzanmp3.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.sellerex.adzanmp3.audio.action.STOP";
	private static final String ACTION_PREV = "com.sellerex.adzanmp3.audio.action.PREV";
	private static final String ACTION_NEXT = "com.sellerex.adzanmp3.audio.action.NEXT";

	/**
	 * The running service, so the playlist managers' static calls reach it. Set and cleared on the
	 * main thread only.
	 */
	private static volatile AudioService running;

	/**
	 * Where the next prepared track starts, in milliseconds. The screens set it to 0 before each
	 * request; it is used once and then cleared.
	 */
	public int resumePosition;
	/**
	 * Built on the main thread with the service, so runnables posted from the managers' workers
	 * run there.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;
	/**
	 * While set, the tracks of the playlist this service holds are out of date, and a PLAY that
	 * names it loads it again first. The screens clear it as they hand over their playlist.
	 */
	private boolean playlistDirty;
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	/**
	 * Called on the manager's worker thread. The track a PLAY intent asked for while its playlist
	 * was loading is played now, on the main thread.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// running is read once, so a service ending meanwhile is not seen as null half-way.
		final AudioService service = running;
		if ((service != null) && (loaded != null)) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Only the latest request is served: a second PLAY replaces the pending id,
					// and a loaded playlist with another id is ignored.
					if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(loaded.id)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(loaded);
						service.playlistDirty = false;
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * Called on the manager's worker thread with the expanded playlist. It takes the place of the
	 * copy this service holds of the same playlist, with the track it plays still current.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		final AudioService service = running;
		if ((service != null) && (expanded != null)) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Ignored when this service now holds a different playlist.
					if (expanded.isSamePlaylist(service.playlist)) {
						int index = expanded.indexOf(service.currentItem);
						// When the playing track is not in the expanded list, the list keeps its
						// own current index.
						if (expanded.isValidIndex(index)) {
							expanded.setCurrentIndex(index);
						}
						// The expanded copy takes over the player state, since setState only
						// writes to the playlist held.
						expanded.playerState = service.state;
						service.setPlaylist(expanded);
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Cleared only while it still points here, so a newer instance's reference is kept.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START, which the screens bind with, needs nothing more than the service running.
		String action = (intent != null) ? intent.getAction() : null;
		if (intent != null) {
			// A PLAY, or any intent without PLAYER_TYPE, keeps the type set before.
			playerType = intent.getIntExtra("com.sellerex.adzanmp3.extra.PLAYER_TYPE", playerType);
		}
		if (ACTION_PLAY.equals(action)) {
			// -1 means the playlist's current track.
			int index = intent.getIntExtra("com.sellerex.adzanmp3.extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra("com.sellerex.adzanmp3.extra.PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra("com.sellerex.adzanmp3.extra.PLAYLIST_LOAD_INTENT");
			// An intent sent without a screen, like the one the cache service fires after a
			// download, may name a playlist this service does not hold: it is loaded first, and
			// onPlaylistLoaded plays the track.
			if ((playlistId != null) && (loadIntent != null)
					&& (playlistDirty || (playlist == null) || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// The track's own title comes with the intent, since its playlist is not here.
					pendingPlaylistId = null;
					String title = intent.getStringExtra("com.sellerex.adzanmp3.extra.TITLE");
					broadcastError(getString(R.string.unable_to_play, (title != null) ? title : ""));
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				// A PAUSE while preparing or stopped is ignored.
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.advance(AdvanceMode.MANUAL);
				play(playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY: after the process is killed the service is not restarted and intents
		// are not delivered again.
		return START_NOT_STICKY;
	}

	/**
	 * Plays the playlist's track at index, or its current track when index is -1. A paused track
	 * asked for again goes on from where it paused.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// Resumes the paused player without preparing again. The same track while playing or
		// preparing starts over.
		if ((state == PlaybackState.Paused) && AudioItem.areSame(item, currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// Released first, so at most one MediaPlayer exists.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// The state is Preparing before the track broadcasts, so a screen reading it on
		// TRACK_CHANGED sees the new track preparing.
		setState(PlaybackState.Preparing);
		broadcast(new Intent("com.sellerex.adzanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.sellerex.adzanmp3.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		broadcast(new Intent("com.sellerex.adzanmp3.broadcast.TRACK_CHANGED"));
		try {
			if (item.isAsset()) {
				// Asset tracks sit in the playlist's folder when it has one.
				String name = item.uri;
				// With folder "a" and uri "b.mp3" the asset opened is "a/b.mp3".
				if ((playlist.folder != null) && !"".equals(playlist.folder)) {
					name = playlist.folder + "/" + name;
				}
				AssetFileDescriptor fd = getAssets().openFd(name);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player keeps its own reference, so the descriptor can be closed once
				// setDataSource returns.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// onPrepared or onError follows later; until then the state stays Preparing.
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The service stops only once no screen is bound to it.
		stopSelf();
	}

	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// currentItem is already the failed track, so the message names it.
		broadcastError(getString(R.string.unable_to_play, getNowPlayingText()));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Used once: a later track starts at 0 unless a screen sets it again.
		if (resumePosition > 0) {
			mediaPlayer.seekTo(resumePosition);
			resumePosition = 0;
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The playlist picks the next track by its repeat and shuffle modes: the same one again, the
	 * first after the last, or none after the last, which stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// advance returns false after the last track when nothing repeats.
		if ((playlist != null) && playlist.advance(AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true keeps MediaPlayer from calling onCompletion after the error.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		broadcast(new Intent("com.sellerex.adzanmp3.broadcast.STATE_CHANGED")
				.putExtra("com.sellerex.adzanmp3.extra.STATE", newState.name())
				.putExtra("com.sellerex.adzanmp3.extra.PLAYER_TYPE", playerType));
	}

	private void broadcastError(String message) {
		broadcast(new Intent("com.sellerex.adzanmp3.broadcast.ERROR")
				.putExtra("com.sellerex.adzanmp3.extra.ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	public void seekTo(int millisecs) {
		// Ignored while preparing or stopped, when there is no prepared player.
		if (isTrackLoaded()) {
			player.seekTo(millisecs);
			broadcast(new Intent("com.sellerex.adzanmp3.broadcast.POSITION_CHANGED")
					.putExtra("com.sellerex.adzanmp3.extra.SEEK_POSITION", millisecs));
		}
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		// Only a playing live track counts; currentItem is set whenever the state is Playing.
		return isPlaying() && currentItem.type.isLiveStream();
	}

	/**
	 * True once the track is prepared and until it stops: only then has it a position and a
	 * duration.
	 */
	public boolean isTrackLoaded() {
		return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return (currentItem != null) ? currentItem.title : "";
	}

	public int getCurrentPosition() {
		// -1 when no track is loaded, and likewise for the duration.
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	/**
	 * Playback and the current item are left as they are.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylistDirty(boolean dirty) {
		playlistDirty = dirty;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
	}

	public ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
