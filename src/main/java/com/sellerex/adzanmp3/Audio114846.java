/*
 * Shows a list of audio tracks with a player bar (play, pause, previous, next, shuffle, repeat,
 * seek bar and time labels) and a per-track context menu for track info, ringtone, notification or
 * alarm sound, sharing and caching. Playback is delegated to a bound AudioService through action
 * intents, and UI state is driven by local broadcasts that the service and
 * Audio114846_PlaylistManager send back. The playlist is either built inline from resource arrays
 * or loaded, expanded and saved by the playlist manager service, which hands it over through a
 * static setter and getter. onStart binds the service and registers the three receivers; onStop
 * saves the playlist, unbinds and unregisters them, so each start is paired with a stop. Dialog
 * state, track info text and menu flags survive recreation through the instance-state bundle,
 * while shuffle, repeat and list position are kept in shared preferences.
 */
package com.sellerex.adzanmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellerex.adzanmp3.AudioService.PlaybackState;
import com.sellerex.adzanmp3.Playlist.AdvanceMode;
import com.sellerex.adzanmp3.Playlist.ExpandMode;
import com.sellerex.adzanmp3.Playlist.RepeatMode;
import com.sellerex.adzanmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio114846 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
	/**
	 * Playlist id given to every playlist this activity builds with Playlist.PlaylistExpander,
	 * both the inline one in onCreate and the shell passed to the manager in expandPlaylist, so
	 * the two paths produce playlists with the same id.
	 */
	private static final String PLAYLIST_ID = "Audio114846/playlist_0";
	private static         boolean            initialized         = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static         ParentChecker      parentChecker       = new ParentChecker();
	/**
	 * Last toolbar color received in onToolbarSwatchReady; it also becomes the background of the
	 * music controls bar.
	 */
	private                int                toolbarColor;
	/**
	 * Text last put into the track title view, kept even while the view is missing. It is saved
	 * under "StatusText", and several paths compare it with the no_track string to decide whether
	 * to overwrite the title.
	 */
	private                String             statusText;
	/**
	 * Set when serviceConnection connects and cleared in onDestroy; almost every use checks it for
	 * null because broadcasts, clicks and menu actions can arrive before binding completes.
	 */
	private                AudioService       audioService;
	private                AudioServiceReceiver audioServiceReceiver;
	private                boolean              cacheBound;
	/**
	 * Filled only by cacheConnection. When it is null, the download and delete actions fall back
	 * to sending intents to AudioCacheService instead of calling it directly.
	 */
	private                AudioCacheService  audioCacheService;
	private                SetRingtoneReceiver       setRingtoneReceiver;
	private                PlaylistManagerReceiver playlistManagerReceiver;
	private                LocalBroadcastManager    localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so the background loop over the playlist does not keep
	 * touching the cache service after the activity stops.
	 */
	private                CacheSyncTask      cacheSyncTask;
	/**
	 * Root view of the track info dialog; onSaveInstanceState reads its scroll position and
	 * refreshTrackInfoView fills it.
	 */
	private                View               trackInfoView;
	/**
	 * If the track info dialog is shown, its scroll position. If the activity is destroyed,
	 * it will be saved here so that the dialog can be restored later.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The AudioItem whose track information is being shown in the dialog.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Task that is fetching info for pendingAudioItem. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared by showTrackInfo or the error paths.
	 */
	TrackInfoTask infoTask;
	/**
	 * The last stream URL whose stats page could not be read.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the resource arrays hold tracks that Playlist.isExpandable says need expanding;
	 * such playlists go through the manager service (load, expand, save), otherwise the playlist
	 * is built inline in onCreate.
	 */
	private                boolean            playlistExpandable;
	/**
	 * Request to start the first track once both the playlist and the service are ready; consumed,
	 * and reset, by onServiceConnected or refreshPlaylistView.
	 */
	private                boolean            autoPlayPending;
	/**
	 * Set true when the activity is retained across a configuration change and back to false in
	 * onPause.
	 */
	private                boolean            configChanging;
	protected              RecyclerView       recyclerView;
	protected              LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null until onCreateOptionsMenu runs with needRefreshAction set;
	 * showRefreshAction defers its work while this is null.
	 */
	private                MenuItem           refreshMenuItem;
	/**
	 * Records that the refresh progress spinner was requested before the menu item existed;
	 * onCreateOptionsMenu replays it and showRefreshAction clears it once applied.
	 */
	private                boolean            startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; only expandable playlists need it.
	 */
	private                boolean            needRefreshAction;
	/**
	 * Is the track info dialog being shown?
	 */
	boolean showingTrackInfo;
	private                Playlist           playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private                AudioCacheManager  pendingLoader;
	private                SeekBar            seekBar;
	private                TextView currentTimeView;
	private                TextView totalTimeView;
	private                TextView trackTitleView;
	private                ImageButton playButton;
	private                ImageButton pauseButton;
	/**
	 * -1 means the app label resource has not been looked up yet; onCreate resolves it once
	 * through AppInfo.getLabelResId.
	 */
	int labelResId = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) that is waiting for a permission answer;
	 * -1 means nothing is pending. Every outcome of the permission flow resets it together with
	 * pendingTrackIndex.
	 */
	private                int                pendingRequestCode  = -1;
	/**
	 * Track index that goes with pendingRequestCode; -1 when nothing is pending.
	 */
	private                int                pendingTrackIndex   = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private                PlayerType         playerType          = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the visible one rather
	 * than queuing another toast behind it.
	 */
	private                Toast              toast               = null;
	/**
	 * Color.WHITE is 0xFFFFFFFF; clearing bit 29 leaves 0xDFFFFFFF, white with alpha 223. Used for
	 * controls until applyThemeColors picks a theme color.
	 */
	private                int lightColor = Color.WHITE & ~0x20000000;
	private                int accentColor = Color.WHITE & ~0x20000000;
	private                boolean            serviceBound        = false;
	/**
	 * Set when bindService has been called and not yet undone; onStop only unbinds when it is set,
	 * and onStart and playTrack use it to avoid binding twice.
	 */
	private                boolean            bindRequested       = false;
	private                boolean            ringtoneAllowed     = true;
	private                boolean            notificationAllowed = true;
	private                boolean            alarmAllowed        = true;
	private                boolean            shareAllowed        = true;
	private                boolean            shareMenuShown      = true;
	/**
	 * Visibility that the next blinker tick applies to the current time label; each tick flips it.
	 */
	private                boolean            blinkVisible        = false;
	/**
	 * Created with the activity on the main thread; task callbacks post their dialog and UI work
	 * through it.
	 */
	private final          Handler            handler             = new Handler();
	private                int                rotation            = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is played
	 * once after the service and playlist are both available, then reset to -1.
	 */
	private                int                autoPlayTrack = -1;
	/**
	 * Receives the AudioService binding started in onStart or playTrack and reconciles the
	 * activity's playlist with the one the service already holds.
	 */
	private                ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to AudioService, cast the IBinder and get AudioService instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Update the user interface now that we've got a reference to the AudioService.
			updateSeekBar();
			// Blink current time text indicator if paused.
			if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == PlaybackState.Paused)) {
				startBlinking();
			}
			// If playlist is already created.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// If the service already holds an equivalent playlist, the activity adopts the
					// service's instance so that its current index and state drive the list; a
					// different non-empty service playlist is left untouched.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setPlaylistDirty(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it takes this activity's
					// playlist without starting playback.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setPlaylistDirty(false);
				}
				// If we were called from an autoplay notification, autoplay now.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Refreshed after binding because getShuffleMode and getRepeatMode can fall back to
			// the service when no preferences are available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; the audioService reference itself stays until onDestroy.
			serviceBound = false;
		}
	};
	private                ServiceConnection  cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is set first, then the per-activity cache file is merged into
			// it and deleted.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio114846_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};
	/**
	 * Toggles the current time label on each tick to signal a paused track; stopBlinking stops it
	 * and forces the label back to visible.
	 */
	private                AnimationBlinker   blinker             = new AnimationBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Executes at certain time intervals to update the play time.
	 */
	private                Runnable           progressUpdater     = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int millisecs = audioService.getCurrentPosition();
					if (millisecs != -1) {
						seekBar.setProgress(millisecs);
						setCurrentTime(TimeUtils.formatTime(millisecs));
					} else {
						seekBar.setProgress(millisecs);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Recursively call this Runnable at specified interval.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the sharing and status text for one track. Example: title "Song", artist "A", no
	 * album, year "1999" gives "Song (A, 1999)"; a track with a web URI appends a space and the
	 * URI; a track with no title falls back to its URI alone. The result is always passed through
	 * the listening_to format string, even when the inner text is empty.
	 */
	private String buildStatusText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Details are added in artist, album, year order with ", " between them, and only
				// the parts that are non-empty appear.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Request codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		// Stored before any check so that the rationale dialog and onRequestPermissionsResult know
		// which type and track are being set.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Setting a sound needs WRITE_EXTERNAL_STORAGE; when it is already granted the code falls
		// through and sets it at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, the request is made only after
			// the user accepts the explanation dialog; declining or cancelling clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Audio114846.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								} else {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// The request code is the ringtone type 1 to 3, so onRequestPermissionsResult can tell
			// which sound to set from it.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		switch (requestCode) {
			case 1: {
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
		}
		// The direct path finishes here, so nothing is left pending.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Sends the user to the system screen for modifying system settings. The outcome arrives in
	 * onActivityResult under request code 50, which then continues with requestRingtonePermission
	 * using the stored type and track.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// A package URI opens the settings screen for this app directly rather
							// than for the whole device.
							intent.setData(Uri.parse("package:com.sellerex.adzanmp3"));
							startActivityForResult(intent, 50);
						} else {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; a back
		// press or outside tap goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneRadio()) {
				menu.add(1,
						index,
						Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2,
						index,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3,
						index,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4,
						index,
						Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio114846_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. If the permission is now
		// granted and a request is pending, the flow continues with the storage permission step;
		// otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int componentId = view.getId();
		if (componentId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.sellerex.adzanmp3.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.sellerex.adzanmp3.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (componentId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (componentId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (componentId == R.id.prev) {
			// When the service holds this playlist, previous and next are delegated to the
			// service; otherwise only the local cursor moves and the list redraws to show the new
			// current row.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (componentId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (componentId == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
			// the new state.
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (componentId == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) { // Track info menu item.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingAudioItem = audioItem;
					// Dialog 3 is the progress dialog; onPrepareDialog starts fetching info for
					// pendingAudioItem when it is shown.
					showDialog(3);
				}
			}
			handled = true;
		} else if (groupId == 1) {
			if (ringtoneAllowed) {
				// The write-settings permission is checked first; only once it is held does the
				// storage permission step run.
				if (canWriteSettings()) {
					requestRingtonePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			handled = true;
		} else if (groupId == 2) {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			handled = true;
		}
		else if (groupId == 3) {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			handled = true;
		} else if (groupId == 4) {
			if (shareAllowed) {
				String shareText = "";
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						shareText = buildStatusText(audioItem);
						if (shareText.length() == 0) {
							// Falls back to "listening to" plus the app label.
							shareText = getString(R.string.listening_to, AppInfo.getLabel(this, labelResId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			handled = true;
		} else if (groupId == 11) {
			// Download, then play.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isCacheable()) {
					if (!audioItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent from being matched with
						// and overwriting another download's PendingIntent, since the platform
						// treats equal intents with the same request code as one.
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.sellerex.adzanmp3.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.sellerex.adzanmp3.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.sellerex.adzanmp3.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.sellerex.adzanmp3.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.sellerex.adzanmp3.extra.PLAYLIST_MANAGER_PREFIX",
								Audio114846_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.sellerex.adzanmp3.extra.TITLE", title);
						}
						// The playlist load request travels inside the play intent as its own
						// PendingIntent with another fresh request code.
						Intent loadPlaylistIntent = Audio114846_PlaylistManager.buildLoadIntent(this, "Audio114846_playlist.json");
						playIntent.putExtra("com.sellerex.adzanmp3.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));
						// The play intent becomes the PendingIntent handed to the cache service
						// together with the download.
						PendingIntent onDoneIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (onDoneIntent != null) {
							// With the cache service bound it is called directly; otherwise a
							// DOWNLOAD intent with the autoplay flag and PendingIntent reaches it
							// through startService.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, onDoneIntent);
							} else {
								Intent intent = new Intent("com.sellerex.adzanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sellerex.adzanmp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.sellerex.adzanmp3.extra.AUTOPLAY", true);
								intent.putExtra("com.sellerex.adzanmp3.extra.AUTOPLAY_INTENT", onDoneIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			handled = true;
		} else if (groupId == 12) {
			// Download only.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isCacheable()) {
					if (!audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.sellerex.adzanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sellerex.adzanmp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.sellerex.adzanmp3.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			handled = true;
		} else if (groupId == 13) {
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			handled = true;
		} else if (groupId == 14) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (groupId == 15) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (groupId == 16) {
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds; other rows do nothing.
			if ((audioService != null) && (playlist != null) &&
					(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
				audioService.resumePosition = 0;
				audioService.setPlaylistDirty(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (groupId == 17) {
			if ((audioService != null) && (playlist != null) &&
					(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
				audioService.resumePosition = 0;
				audioService.setPlaylistDirty(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (groupId == 18) {
			// Rewind to the beginning of the track.
			if ((audioService != null) && (playlist != null)) {
				// Rewind resets the saved position to 0 in the cache. For the current track it
				// also seeks the player; either way the list redraws so the row shows the reset
				// position.
				boolean refresh = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setPlaylistDirty(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.savePosition(playlist.getUri(position), 0);
					}
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.savePosition(playlist.getUri(position), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			handled = true;
		} else if (groupId == 19) {
			// Delete Cached Audio
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.sellerex.adzanmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.sellerex.adzanmp3.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			handled = true;
		}
		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio114846_activity_title);
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// Inflate the stub into a subview
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id of its own root, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		// The list size does not depend on adapter content, so RecyclerView can skip re-measuring
		// itself on item changes.
		recyclerView.setHasFixedSize(true);
		// Set the LayoutManager that this RecyclerView will use.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (labelResId == -1) {
			labelResId = AppInfo.getLabelResId(this);
		}
		// True when the restored state had the track info dialog open or a fetch in progress; it
		// makes loadPlaylist use a max age of 0 instead of one day (86,400,000 ms).
		boolean readCache = false;
		if (savedInstanceState != null) {
			readCache = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = readCache;
			// The stream URL whose stats page previously failed is kept so the failed fetch is not
			// repeated after recreation.
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				readCache = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Only when the manager is not already loading does the activity choose a path. An
		// expandable playlist is requested asynchronously; a plain one is built here from the four
		// resource arrays and shown at once.
		if (!Audio114846_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio114846_track_types, R.array.Audio114846_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo && !readCache) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = PLAYLIST_ID;
				expander.setTracks(this,
						R.array.Audio114846_track_files,
						R.array.Audio114846_track_titles,
						R.array.Audio114846_track_descriptions,
						R.array.Audio114846_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on a fresh start, because a
			// restored bundle already holds them; an expansion in progress restarts the refresh
			// spinner.
			if (savedInstanceState == null) { // If application state was not restored.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio114846_track_types, R.array.Audio114846_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio114846_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The display rotation is captured once at creation.
			rotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both closing paths clear showingTrackInfo so a later recreation
								// does not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			// Share text comes from the service's now-playing text when a track is loaded and the
			// text is not the no_track placeholder, plus the item's web URI; else from the local
			// current item; else from the app label.
			String text = "";
			if ((audioService != null) && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.hasWebUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				text = buildStatusText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getLabel(this, labelResId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
		} else if (id == R.id.refresh) {
			// The list position is saved before expansion so the rebuilt list can scroll back to
			// it.
			saveListIndex();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the list position even if the process is later killed without onStop.
		saveListIndex();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			refreshTrackInfoView(this);
		} else if (id == 3) {
			final AudioItem audioItem = pendingAudioItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A stream URL equal to lastBad7Html failed before, so empty info is shown
					// straight away instead of fetching again.
					if (isNewHtml(audioItem.uri)) {
						pendingAudioItem = audioItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfoReceived(StreamInfo streamInfo) {
								showTrackInfo(audioItem, streamInfo);
							}

							@Override
							public void onError(String errorMessage) {
								// A live stream failure is remembered and still opens the info
								// dialog with empty stats rather than an error toast.
								lastBad7Html = audioItem.uri;
								showTrackInfo(audioItem, StreamInfo.empty());
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						infoTask = shoutcastTask;
						shoutcastTask.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					pendingAudioItem = audioItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfoReceived(StreamInfo streamInfo) {
							showTrackInfo(audioItem, streamInfo);
						}

						@Override
						public void onError(final String errorMessage) {
							// A non-live failure clears the task state and, on the main thread,
							// closes the progress dialog and shows the track URI as a toast.
							infoTask = null;
							pendingAudioItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showToast(audioItem.uri);
									}
								});
							}
						}
					};
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						infoTask = assetTask;
						try {
							String filename = audioItem.uri;
							String folderName = playlist.folder;
							// Example: folder "audio" and uri "a.mp3" open the asset
							// "audio/a.mp3"; an empty or null folder opens "a.mp3".
							if ((folderName != null) && !"".equals(folderName)) {
								filename = folderName + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							assetTask.execute(fd);
						} catch (IOException e) {
							// If the asset cannot be opened, the same cleanup as the task's error
							// path runs, posted to the main thread.
							e.printStackTrace();
							infoTask = null;
							pendingAudioItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showToast(audioItem.uri);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask webTask = new RemoteTrackInfoTask(listener);
						infoTask = webTask;
						webTask.execute(audioItem.uri);
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed once preparation has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the six track info fields and the saved scroll position of the info dialog.
	 */
	static void resetTrackInfo(final Audio114846 activity) {
		activity.trackInfoTitle = null;
		activity.trackInfoAlbum = null;
		activity.trackInfoArtist = null;
		activity.trackInfoYear = null;
		activity.trackInfoShoutcast = null;
		activity.trackInfoDescription = null;
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Inflates the track info view if the activity does not have one yet.
	 */
	static void prepareTrackInfoView(final Audio114846 activity) {
		if (activity.trackInfoView == null) {
			activity.trackInfoView = LayoutInflater.from(activity).inflate(R.layout.audio_track_info, null);
		}
	}

	/**
	 * Fills the track info view from the track info fields; onPrepareDialog calls it for dialog 2.
	 */
	static void refreshTrackInfoView(final Audio114846 activity) {
		final View trackInfoView = activity.trackInfoView;
		// Nothing is filled unless the dialog is flagged as showing and its view exists.
		if ((activity.showingTrackInfo) && (trackInfoView != null)) {
			TextView titleText = trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText((activity.trackInfoTitle == null) || (activity.trackInfoTitle.length() <= 0) ? activity.getString(R.string.track_has_no_title) : activity.trackInfoTitle);
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			// Each of the five optional sections follows one rule: a null or empty value hides its
			// heading, divider and text; otherwise all three become visible with the text set.
			if ((activity.trackInfoArtist == null) || (activity.trackInfoArtist.length() <= 0)) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(activity.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			if ((activity.trackInfoAlbum == null) || (activity.trackInfoAlbum.length() <= 0)) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(activity.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if ((activity.trackInfoYear == null) || (activity.trackInfoYear.length() <= 0)) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(activity.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if ((activity.trackInfoShoutcast == null) || (activity.trackInfoShoutcast.length() <= 0)) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(activity.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if ((activity.trackInfoDescription == null) || (activity.trackInfoDescription.length() <= 0)) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(activity.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout, when the description's
						// height is known and the restored offset can be reached.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, activity.trackInfoScrollY);
							}
						});
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				int shuffleId = 0;
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleId = R.id.shuffle_mode_off;
				} else {
					shuffleId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleMenuItem = submenu.findItem(shuffleId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				int repeatId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						repeatId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						repeatId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem repeatMenuItem = submenu.findItem(repeatId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio114846_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.sellerex.adzanmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sellerex.adzanmp3.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected
			// finishes the setup.
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sellerex.adzanmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.sellerex.adzanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sellerex.adzanmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.sellerex.adzanmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.sellerex.adzanmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sellerex.adzanmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sellerex.adzanmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only save the playlist if it is expandable and not already being saved.
		if (playlistExpandable && !Audio114846_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		// -1 means no toolbar color was found, so only the text-derived colors are applied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getEventName() {
		// Lower-casing "Audio" gives the event name "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager service to read the saved playlist file, passing maxAge as its age limit.
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * triggers expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadPlaylistIntent = new Intent("com.sellerex.adzanmp3.Audio114846.PlaylistManager.action.LOAD", null, this, Audio114846_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME", "Audio114846_playlist.json");
		loadPlaylistIntent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}

	/**
	 * The playlist goes to the manager through its static setter, not inside the intent, and must
	 * be set before the service starts.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.sellerex.adzanmp3.Audio114846.PlaylistManager.action.SAVE", null, this, Audio114846_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME", "Audio114846_playlist.json");
		Audio114846_PlaylistManager.setPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Passes a playlist shell with ids and modes through the static setter; unlike onCreate there
	 * is no setTracks call, because the track array resource ids travel as extras. The manager
	 * saves after expanding, and PLAYLIST_EXPANDED later hides the spinner started here.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.sellerex.adzanmp3.Audio114846.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114846_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = PLAYLIST_ID;
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio114846_PlaylistManager.setPlaylist(expander.build());
		expandPlaylistIntent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114846_track_files);
		expandPlaylistIntent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114846_track_titles);
		expandPlaylistIntent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114846_track_descriptions);
		expandPlaylistIntent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114846_track_types);
		expandPlaylistIntent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME", "Audio114846_playlist.json");
		expandPlaylistIntent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		showRefreshAction();
	}

	/**
	 * With titleColor -1 the text color of the toolbar theme becomes lightColor; if no toolbar
	 * theme attribute exists the previous lightColor stays. accentColor comes from the theme, with
	 * lightColor as fallback. Transport controls and time labels use lightColor, the shuffle and
	 * repeat indicators use accentColor.
	 */
	private void applyThemeColors(int titleColor) {
		if (titleColor == -1) {
			int toolbarTheme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				lightColor = titleColor;
			}
		} else {
			lightColor = titleColor;
		}
		accentColor = lightColor;
		int toolbarTheme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), lightColor);
		}
		ImageView playImageView = findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(lightColor);
		}
		TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(lightColor);
		}
		ImageView imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(lightColor);
		}
	}

	/**
	 * Shuffle on is shown by switching the indicator to lightColor; the off and default cases use
	 * accentColor and reset the drawable.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color = 0;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				}
				case SHUFFLE: {
					color = lightColor;
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the local playlist and the service's playlist, persists the mode under PLAYLIST_MODE
	 * and optionally toasts. The service playlist is reshuffled only when its order is not already
	 * the same as the local one, or when there is no local playlist.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameShuffle(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the saved mode is readable by getShuffleMode
				// immediately.
				editor.commit();
			}
		}
		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * OFF and the default case use the plain repeat drawable with accentColor; ONE_TRACK uses the
	 * repeat-one drawable and ALL_TRACKS the plain one, both with lightColor, which marks repeat
	 * as active.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color = 0;
			switch (repeatMode) {
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = lightColor;
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					color = lightColor;
					break;
				}
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				}
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first, then the local playlist; the mode is persisted under REPEAT_MODE
	 * so getRepeatMode returns it afterwards.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Despite the name this only checks that the service holds the same playlist; it is also true
	 * while that playlist is paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The play state is forced to false unless the service holds this playlist, and then exactly
	 * one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * file at the cache service's path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Before API 23 (M) apps do not need the system write-settings permission, so this returns
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing telephony service counts as having a radio; only an explicit PHONE_TYPE_NONE
	 * reports none.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * StreamInfo.empty() is compared by identity as the "no data" value. Example: item title
	 * "Radio" and stream title "Song" give "Radio", two line separators, then "Song". The stats
	 * block lists online state, listeners, peak, maximum and bitrate; artist, album and year are
	 * set to empty so their sections are hidden.
	 */
	private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
		String stats;
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getTitle().length() > 0 ? (audioItem.title + eol + eol + streamInfo.getTitle()) : audioItem.title;
			stats = getString(streamInfo.sourceConnected != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline);
			stats += eol + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
			stats += eol + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
			stats += eol + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
			stats += eol + getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			stats = "";
		}
		trackInfoShoutcast = stats;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * May be called from a task callback, so all UI work is posted to the handler.
	 * showingTrackInfo must be true before showDialog(2), because onPrepareDialog fills the view
	 * only when it is set.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		infoTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * One preferences file shared by any code using this name; it holds the shuffle and repeat
	 * modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.sellerex.adzanmp3.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved value wins and defaults to SEQUENTIAL when unset; the playlist, then the service,
	 * are consulted only when no preferences object is returned. ShuffleMode.valueOf throws if the
	 * stored string names no constant.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the saved default.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return null;
	}

	/**
	 * Uses the activity's own preferences, a separate file from getPrefs.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first completely visible row, with NO_POSITION (-1) stored as 0, plus the
	 * playlist's player state and current track.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks are ordered: mounted external storage, then a playlist, a valid index, a non-live
	 * track, and a phone radio for the ringtone type only; the first failed check toasts and
	 * returns, and the actual work goes to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (!hasExternalStorage()) {
			Toast.makeText(Audio114846.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(Audio114846.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// Only a ringtone needs a phone radio, while notification and alarm sounds do not.
				if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(Audio114846.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent setRingtoneIntent = new Intent(Audio114846.this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.sellerex.adzanmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
				setRingtoneIntent.putExtra("com.sellerex.adzanmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.sellerex.adzanmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(Audio114846.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio114846.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * False for a null URL, so a live stream with no URI goes straight to empty info.
	 */
	private boolean isNewHtml(String html) {
		return ((html != null) && !html.equals(lastBad7Html));
	}

	/**
	 * Only the ringtone, notification and alarm types are valid, and any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}
		return getString(resId);
	}

	/**
	 * If the menu item exists the spinner replaces its icon now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Cleared in both cases so a deferred request cannot restart the spinner later.
		startProgressWhenReady = false;
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the service's current track.
	 */
	private void setCurrentPlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service's playlist differs from the activity's previous one, it is left
				// alone unless it is the same playlist as the new one.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The new playlist's index is taken from the service's own index when that row
					// is still the playing item; otherwise the playing item is looked up in the
					// new list, first as an item and then by URI. Example: if the service plays
					// the item at index 4 and the reloaded list has it at 2, index becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so rows render the right
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * The adapter is created on first use and reused afterwards, then the saved scroll position is
	 * restored. Autoplay starts only if the service is stopped, or paused on a different playlist,
	 * so a track already playing is not interrupted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio114846));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistPlaying)) {
					playTrack(0);
				}
			} else {
				// No autoplay request: the flags stay untouched.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Sets the current index, uses the adapter's item as a check that the index exists, then sends
	 * the play action. trackTitleView is cleared so updateSeekBar rewrites the title; if the
	 * service is not bound yet, the play intent is also used to bind so the UI can connect.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setPlaylistDirty(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.sellerex.adzanmp3.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Looks the seek bar up again each time because onStop drops it. When the service holds this
	 * playlist it sets the range to the track duration, the position, time labels, title and
	 * play/pause buttons, and restarts progressUpdater if playing; otherwise the bar is disabled
	 * and the player UI is reset to "0:00" and the no_track title.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					// Set the maximum value of the SeekBar based on track length.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no text was ever
					// set, or it still shows the no_track placeholder, so error text set by
					// broadcasts is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int millisecs = audioService.getCurrentPosition();
					if (millisecs != -1) {
						seekBar.setProgress(millisecs);
						setCurrentTime(TimeUtils.formatTime(millisecs));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					millisecs = audioService.getDuration();
					if (millisecs != -1) {
						setTotalTime(TimeUtils.formatTime(millisecs));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Post a Runnable to update the seek bar every second.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Use a listener to update our media player if the user changes the progress on the SeekBar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and the service seeks only when it holds this
						// playlist; the time label follows the thumb either way.
						if (fromUser && (audioService != null)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeUtils.formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Local broadcast receiver which is notified when a ringtone has been set.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.sellerex.adzanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.sellerex.adzanmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Local broadcast receiver which is notified when the PlaylistManagerService is done loading the playlist, etc.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it compares the service's playlist
				// with the old local one.
				boolean resetService = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio114846_PlaylistManager.getPlaylist();
				if (newPlaylist == null) {
					// Without a playlist from the manager the broadcast changes nothing.
					return;
				}
				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				setCurrentPlaylist(playlist);
				refreshPlaylistView();
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
				savePlaylist();
				if (resetService) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
				}
				updateSeekBar();
				// Blink current time text indicator if paused.
				if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == PlaybackState.Paused)) {
					startBlinking();
				}
			} else if ("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean resetService = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio114846_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (resetService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringStatus = intent.getStringExtra("com.sellerex.adzanmp3.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					// PlaylistStatus.valueOf throws if the extra names no constant; only
					// ERROR_EXPANDING has an effect, which is hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Local broadcast receiver for the audio caching service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}


		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Local broadcast receiver which is notified when the audio service changes state, etc.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.sellerex.adzanmp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.sellerex.adzanmp3.extra.STATE");
				intent.getIntExtra("com.sellerex.adzanmp3.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState constant, otherwise
				// valueOf throws.
				PlaybackState newState = PlaybackState.valueOf(state);
				switch (newState) {
					// Preparing shows the pause button and resets the position so the bar does not
					// show the previous track's time.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}
				// Every state change redraws the list so row indicators match the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.sellerex.adzanmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.sellerex.adzanmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeUtils.formatTime(position));
				}
			} else if ("com.sellerex.adzanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.sellerex.adzanmp3.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder; a non-empty text while the
				// service is stopped is blanked instead, unless the title already shows the
				// placeholder.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.sellerex.adzanmp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.sellerex.adzanmp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.sellerex.adzanmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Task for synchronizing the cache state of the playlist items with the contents of the cache folder.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the playlist and services
		 * through it.
		 */
		Audio114846 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Check files for existence.
				boolean autoCacheAllowed = CacheSettings.isAutoCacheAllowed();
				boolean downloadQueuedItems = CacheSettings.isDownloadQueuedAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in for the current item when the service holds
					// another playlist, so no row matches.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int position = 0; (position < count) && !isCancelled(); ++position) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.sameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.isCached) {
									// A flagged entry is unflagged when auto caching is not
									// allowed or its file is gone.
									if (!(autoCacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									// A DOWNLOADED but unflagged entry is flagged if its file
									// exists and auto caching is allowed, otherwise reset to NONE;
									// both count as a change.
									if (autoCacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status cacheState = cacheItem.state;
								// Queued entries are downloaded here only when the cache settings
								// allow it, and only for cacheable tracks that are not live
								// streams.
								if (downloadQueuedItems && (cacheState == CacheItem.Status.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (((cacheState == CacheItem.Status.PLAYING) || (cacheState == CacheItem.Status.STREAMING))
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service only the file checks run; play statuses are left as they
					// are.
					int count = activity.playlist.size();
					for (int position = 0; (position < count) && !isCancelled(); ++position) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.isCached) {
									if (!(autoCacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									if (autoCacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object param) {
			Boolean changed = (Boolean)param;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
