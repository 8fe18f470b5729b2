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

import java.io.File;
import java.io.IOException;

public class Audio114852 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the parent
     * screen, passing the key "material".
     */
    private static ParentChecker reachability = new ParentChecker();
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Action code (1 ringtone, 2 notification sound, 3 alarm sound) and track position waiting on
     * a permission answer, with -1 meaning none. They carry the request across the rationale
     * dialog, the system write-settings screen and the permission prompt, and the handled and
     * cancelled paths reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Audio114852.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Stays -1 until onCreate fetches the app label resource through AppInfo; the share fallback
     * text is built from that label.
     */
    int labelResId = -1;
    private Playlist playlist;
    private Audio114852.CacheSyncTask cacheSyncTask;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * toast on screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both colors start from the same fixed value; applyThemeColors overwrites them in onCreate
     * and again when the toolbar swatch arrives, and the shuffle and repeat indicator methods tint
     * with them.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private AudioService audioService;
    private Audio114852.AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop; serviceBinding
     * is true from the bindService call until onStop, so onStart does not bind a second time while
     * a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * These flags decide which context menu entries are offered and whether the share action
     * appears in the toolbar; all of them start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private View trackInfoView;
    /**
     * Flipped on each blinker tick; a tick shows the time label when it is true and hides it when
     * it is false.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed time once a second. Each run reads the service position
     * and reposts itself only while the service reports playing, so the loop ends by itself on
     * pause or stop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio114852.this.audioService != null) {
                if (Audio114852.this.seekBar != null) {
                    int position = Audio114852.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has no position for the track; the label
                    // then shows 0:00.
                    if (position != -1) {
                        Audio114852.this.seekBar.setProgress(position);
                        Audio114852.this.setCurrentTimeText(TimeUtils.formatTime(position));
                    } else {
                        Audio114852.this.seekBar.setProgress(position);
                        Audio114852.this.setCurrentTimeText("0:00");
                    }

                    // Posting on the seek bar ties the loop to that view; the delay of 1000 ms
                    // gives one update per second.
                    if (Audio114852.this.audioService.isPlaying()) {
                        Audio114852.this.seekBar.postDelayed(Audio114852.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    // Blinks the elapsed time while playback is paused.
    private AnimationBlinker blinker = new AnimationBlinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio114852.this.currentTimeView != null) {
                // INVISIBLE keeps the layout from shifting while the text blinks.
                Audio114852.this.currentTimeView.setVisibility(Audio114852.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio114852.this.blinkVisible = !Audio114852.this.blinkVisible;
            }
        }
    });
    /**
     * Rotation of the default display at creation time, -1 until onCreate reads it.
     */
    private int displayRotation = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the options menu has created refreshMenuItem;
     * onCreateOptionsMenu starts the spinner then. Kept across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes through the playlist manager rather than straight from the
     * resource arrays; onStop saves and onRestart reloads only when it is set.
     */
    private boolean playlistExpandable;
    private Audio114852.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager pendingLoader;
    /**
     * autoPlayTrack holds the launching intent's AutoPlayTrack extra; the first of
     * onServiceConnected or refreshAdapter that has both a playlist and a service plays it and
     * resets it to -1, and pendingAutoPlay asks the same two places to play track 0.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder carries a reference to the running service instance; the steps below
            // check it for null before using it.
            Audio114852.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio114852.this.serviceBound = true;
            // Drawn at once because, until this callback, the player bar shows the disabled
            // no-track state.
            Audio114852.this.refreshPlaybackUi();
            // A paused track of this playlist restarts the blinking time label, as the Paused
            // broadcast would.
            if (Audio114852.this.audioService != null && Audio114852.this.isPlayingCurrentPlaylist()
                    && Audio114852.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio114852.this.startBlinking();
            }

            // Reconciles the two playlists. If the service already holds a non-empty playlist that
            // isSamePlaylist accepts, the activity switches to the service's instance so both
            // share one current index and mode set; if the service holds none or an empty one, it
            // receives the local playlist. A different non-empty service playlist is left alone
            // here, apart from the auto-play below.
            if (Audio114852.this.playlist != null && Audio114852.this.audioService != null) {
                Playlist servicePlaylist = Audio114852.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio114852.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio114852.this.playlist = servicePlaylist;
                        Audio114852.this.audioService.resumePosition = 0;
                        Audio114852.this.audioService.setPlaylistDirty(false);
                        // The adapter is pointed at the adopted instance as well, so the list and
                        // the player read the same object.
                        AudioListAdapter adapter = (AudioListAdapter) Audio114852.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio114852.this.audioService.setPlaylist(Audio114852.this.playlist);
                    Audio114852.this.audioService.resumePosition = 0;
                    Audio114852.this.audioService.setPlaylistDirty(false);
                }

                // A track from the launching intent takes precedence over a pending play of track
                // 0; both requests are consumed here so refreshAdapter does not repeat them.
                if (Audio114852.this.autoPlayTrack >= 0) {
                    Audio114852.this.playTrack(Audio114852.this.autoPlayTrack);
                    Audio114852.this.autoPlayTrack = -1;
                    Audio114852.this.pendingAutoPlay = false;
                } else if (Audio114852.this.pendingAutoPlay) {
                    Audio114852.this.playTrack(0);
                    Audio114852.this.pendingAutoPlay = false;
                }
            }

            // Redrawn now that the service is bound, since getShuffleMode and getRepeatMode
            // consult the service when preferences are unavailable.
            Audio114852.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio114852.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // Same binder pattern as the audio service connection.
            Audio114852.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio114852.this.cacheBound = true;
            // The shared cache file name is set first, then the activity-specific file name is
            // passed to mergeAndDeleteCache.
            Audio114852.this.audioCacheService.setCacheFile("audio_cache.dat");
            Audio114852.this.audioCacheService.mergeAndDeleteCache("Audio114852_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // A disconnected cache service also drops any loader that was waiting on it.
            Audio114852.this.cacheBound = false;
            Audio114852.this.pendingLoader = null;
        }
    };

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses
     * with only the non-empty parts joined by ", ", then the web uri after a space when hasWebUri
     * is true; with no title, the uri alone. For title "T", album "B", year "Y" and no artist the
     * inner text is "T (B, Y)". The result is always wrapped in the listening_to string, even when
     * the inner text is empty.
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean append = artist != null && artist.length() > 0;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is non-empty;
                // otherwise the title stands alone.
                if (append || includeAlbum || includeYear) {
                    trackText = trackText + title + " (";
                    if (append) {
                        trackText = trackText + artist;
                        if (includeAlbum) {
                            trackText = trackText + ", " + album;
                        }

                        if (includeYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (includeAlbum) {
                        trackText = trackText + album;
                        if (includeYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (includeYear) {
                        trackText = trackText + year;
                    }

                    trackText = trackText + ")";
                } else {
                    trackText = trackText + title;
                }

                if (item.hasWebUri()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }

                    trackText = trackText + item.uri;
                }
            } else {
                // Without a title the uri is the whole text, and the text is empty when the uri is
                // too.
                trackText = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }

        return this.getString(R.string.listening_to, trackText);
    }

    /**
     * Lower-cases the type name and adds a suffix, giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio114852_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Play, pause and stop go to the service as start intents built from the action strings the
     * service supplies, and do nothing until the service is bound. Prev and next move the service
     * when it plays this playlist and otherwise only the local selection. The two indicators cycle
     * the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The local playlist is handed over first, with resumePosition zeroed, so the
                    // service plays this list starting at its current index, or at 0 when there is
                    // no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent svc = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentTrack = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    svc.putExtra("com.sellerex.adzanmp3.extra.TRACK_INDEX", currentTrack);
                    svc.putExtra("com.sellerex.adzanmp3.extra.PLAYER_TYPE", 0);
                    this.startService(svc);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            } else {
                Intent svc;
                if (id == R.id.pause) {
                    if (this.audioService != null) {
                        svc = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(svc);
                    }
                } else if (id == R.id.stop) {
                    if (this.audioService != null) {
                        svc = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(svc);
                    }
                } else if (id == R.id.prev) {
                    // When the service is not on this playlist, only the local current index moves
                    // and the list is redrawn, so the next play starts from the new selection.
                    if (this.isPlayingCurrentPlaylist()) {
                        svc = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        this.startService(svc);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (this.isPlayingCurrentPlaylist()) {
                        svc = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(svc);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
                    // between the two modes.
                    Playlist.ShuffleMode sm = this.getShuffleMode();
                    if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
                    // new mode each time.
                    Playlist.RepeatMode rm = this.getRepeatMode();
                    switch (rm) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * SHUFFLE tints the icon with textColor and keeps the current drawable; SEQUENTIAL and any
     * other mode set the shuffle icon tinted with accentColor, so the text color marks shuffle as
     * on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the service's
     * playlist, redraws the indicator, stores the mode and toasts the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when there is no local playlist or
                // hasSameShuffle reports that its order differs from the local one, so a playlist
                // whose order already matches keeps it.
                if (this.playlist != null ? !servicePlaylist.hasSameShuffle(this.playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value as soon as
                // this returns; the stored preference takes precedence over the playlist and
                // service modes.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null to skip the toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF shows the repeat icon in accentColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in textColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The colorPrimary filter is replaced by the SRC_IN filter on the next line,
                    // so the icon ends in textColor.
                    indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The service is told first and the local playlist second; the indicator, the REPEAT_MODE
     * preference and the optional toast then follow as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers a dismissal without pressing either button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoHandler).setNegativeButton(android.R.string.cancel, yesNoHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings permission, so the check
     * passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void requestStorageAndSet(int requestCode, final int trackIndex) {
        // Stored before any prompt so the dialog and onRequestPermissionsResult can tell which
        // action and track to run when the answer comes back.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the rationale is shown first; its OK button requests the
            // permission with pendingRequestCode as the request code, which
            // onRequestPermissionsResult maps back to a ringtone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio114852.this.pendingRequestCode = -1;
                                        Audio114852.this.pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio114852.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio114852.this.pendingRequestCode);
                                        break;
                                    default:
                                        Audio114852.this.pendingRequestCode = -1;
                                        Audio114852.this.pendingTrackIndex = -1;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio114852.this.pendingRequestCode = -1;
                        Audio114852.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the action code itself, so onRequestPermissionsResult can
                // dispatch on it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the action runs at once.
            switch (requestCode) {
                case 1:
                    this.setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared here because on this path no later callback consumes the pending values.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Opens the system screen where the user allows this package to modify system settings, under
     * request code 50; onActivityResult then checks the permission again and continues with
     * requestStorageAndSet. Both pending values are stored first so that step knows the action and
     * track.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio114852.this.pendingRequestCode = -1;
                        Audio114852.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry for this app rather than the
                        // list of all apps.
                        intent.setData(Uri.parse("package:com.sellerex.adzanmp3"));
                        Audio114852.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio114852.this.pendingRequestCode = -1;
                        Audio114852.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio114852.this.pendingRequestCode = -1;
                Audio114852.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks everything before handing work to SetRingtoneService: external storage must be
     * mounted, a playlist must exist with a valid position, the item must not be a live stream,
     * and a ringtone needs telephony. The service receives the item, the playlist folder and the
     * RingtoneManager type, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setTrackAs(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeLabel names the type in the message, such as the alarm
                        // sound label for TYPE_ALARM.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sellerex.adzanmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sellerex.adzanmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.sellerex.adzanmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps a RingtoneManager type to its label resource; 3 and any value other than TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM throw IllegalArgumentException. Every call of setTrackAs in
     * this class passes one of those three types.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A color of -1 means none was given: textColor then comes from the toolbar theme and keeps
     * its previous value if that theme attribute is missing. accentColor is taken from
     * getAccentColor on the themed context, with textColor passed along, and equals textColor when
     * the attribute is missing. Player controls and time labels are tinted with textColor, the
     * shuffle and repeat indicators with accentColor.
     */
    private void applyThemeColors(int color) {
        int theme;
        if (color == -1) {
            theme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.textColor = color;
        }

        this.accentColor = this.textColor;
        theme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
        }

        ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }

        TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }

        ImageView prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.textColor);
        }

    }

    /**
     * 50 is the request code used by requestWriteSettingsPermission. The result code is not
     * consulted; canWriteSettings is queried again, and when it passes the stored action continues
     * into the storage permission step, otherwise the stored action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Looks the view up once and keeps it, and does nothing when the layout lacks the id.
     */
    private void setTotalTimeText(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; progressUpdater and the receivers call it on every
     * position update.
     */
    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    /**
     * statusText keeps the text even when the view is missing, so onSaveInstanceState can store it
     * and refreshPlaybackUi can tell whether the no_track text is showing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * True only when the service is bound, a local playlist exists and isSamePlaylist accepts the
     * service's playlist; the controls, receivers and seek handling use it to ignore playback of
     * other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Finds the seek bar again on each call because onStop clears the reference. When the service
     * plays this playlist it enables seeking, sets the maximum to the duration, fills in title and
     * times and starts the progress loop while playing; otherwise it shows a disabled, zeroed bar
     * with the no_track title and stops the blink.
     */
    private void refreshPlaybackUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when no title view is cached, no text is stored,
                    // or the no_track text is showing; playTrack and onStop clear titleView to
                    // force the rewrite.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentTime = this.audioService.getCurrentPosition();
                    String currentTimeText;
                    // A position of -1 from the service resets both the bar and the label to zero.
                    if (currentTime != -1) {
                        this.seekBar.setProgress(currentTime);
                        currentTimeText = TimeUtils.formatTime(currentTime);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    this.setCurrentTimeText(currentTimeText);
                    int totalTime = this.audioService.getDuration();
                    // A duration of -1 shows 0:00, as for the position.
                    String totalTimeText = totalTime != -1 ? TimeUtils.formatTime(totalTime) : "0:00";
                    this.setTotalTimeText(totalTimeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is set again on each refresh. Only changes from the user's drag are
                // acted on; they seek the service only while it plays this playlist, and the time
                // label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio114852.this.audioService != null) {
                            if (Audio114852.this.isPlayingCurrentPlaylist()) {
                                Audio114852.this.audioService.seekTo(progress);
                            }

                            Audio114852.this.setCurrentTimeText(TimeUtils.formatTime(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // The list is redrawn to match the idle state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Used when playback stops: zeroes the bar and the elapsed time without touching the total.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Also restores VISIBLE, since a blink tick may have left the label INVISIBLE; nothing happens
     * before the label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service holds this playlist, so playback of another playlist still leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position is kept
     * separately through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.sellerex.adzanmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    // Starts the refresh progress now, or remembers to start it once the menu item exists.
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later onCreateOptionsMenu does not restart a finished
     * spinner.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The playlist object reaches the manager through its static setter, and the intent only names
     * the action and the file Audio114852_playlist.json; PlaylistManagerReceiver listens for the
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sellerex.adzanmp3.Audio114852.PlaylistManager.action.SAVE", null, this, Audio114852_PlaylistManager.class);
        intent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME", "Audio114852_playlist.json");
        Audio114852_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The scroll position is saved on each pause so refreshAdapter can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets up views first, then restores saved state, then obtains the playlist by starting a
     * load, by building it from the resource arrays, or by leaving a busy manager to finish.
     * Service binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio114852_activity_title);
        // The player controls live in a stub layout and must be inflated before the button lookups
        // below can find them.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler gets its layout manager before refreshAdapter sets an adapter and restores
        // the scroll position through that manager.
        recyclerView = this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.labelResId == -1) {
            this.labelResId = AppInfo.getLabelResId(this);
        }

        boolean readCache = false;
        // The state restored here lets the track info dialog come back after recreation; the key
        // for lastBadHtml is the same one onSaveInstanceState writes.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track info dialog that was open or loading sets readCache, so that the next
            // playlist load accepts a saved playlist of any age (maxAge 0).
            readCache = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                readCache = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // These three restore the spinner and the options menu items as they were before
            // recreation.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // With no manager running, an expandable playlist is loaded from the saved file if it is
        // younger than a day. A fixed playlist is built directly from the resource
        // arrays.
        if (!Audio114852_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio114852_track_types, R.array.Audio114852_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || readCache) {
                    maxAge = 0L;
                }

                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
                // starts an expansion.
                this.startPlaylistLoad(maxAge);
            } else {
                // Built synchronously, so the list shows at once; when the service is not bound
                // yet, autoPlayTrack waits for onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio114852/playlist_1";
                expander.setTracks(this, R.array.Audio114852_track_files, R.array.Audio114852_track_titles, R.array.Audio114852_track_descriptions, R.array.Audio114852_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are worked out from
            // the resource arrays while the busy manager finishes.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio114852_track_types, R.array.Audio114852_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Only an expansion in progress shows the spinner; a plain load does not.
            if (Audio114852_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
        this.applyThemeColors(-1);
    }

    /**
     * Stores the track info state and status text so onCreate can restore them; the scroll offset
     * is read from the live view only while the dialog is showing, otherwise the last stored value
     * is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A primaryColor of -1 means no swatch color and leaves the controls background as it is;
     * secondaryColor goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            // After inflation the controls root keeps its own layout id, music_controls, so it can
            // be found here.
            LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(secondaryColor);
    }

    /**
     * Binds the service with a START action and player type 0, BIND_AUTO_CREATE creating it when
     * needed, and registers three local receivers. Each receiver is created only while its field
     * is null, so a second onStart without onStop does not register twice. The final refresh draws
     * from whatever service reference is held, and onServiceConnected draws again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.sellerex.adzanmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sellerex.adzanmp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.sellerex.adzanmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.sellerex.adzanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sellerex.adzanmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.sellerex.adzanmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.sellerex.adzanmp3.broadcast.ERROR");
            // LocalBroadcastManager delivers only broadcasts sent inside this process, so these
            // receivers see nothing from other apps.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio114852.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.sellerex.adzanmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sellerex.adzanmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio114852.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio114852.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters all receivers, and drops cached views so the next refresh
     * looks them up again and rewrites the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio114852_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            // serviceBound is cleared here because onServiceDisconnected is not called for a
            // normal unbindService.
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished track info loader and drops the loading item and the service
        // reference.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expanded-but-unsaved playlist triggers a new expansion, and a saved one is
        // reloaded with the 24 h age limit. The ad is refreshed only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expanderStatus = Audio114852_PlaylistManager.readStatus(this);
            // An EXPANDED status starts a fresh expansion, which also saves its result; SAVED
            // reloads with the one-day limit; other statuses do nothing.
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
                return;
            }
            if (expanderStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Sets the local current index first, takes the item through the adapter, and only with both
     * an item and a service hands over the playlist and sends a play intent for that index.
     * titleView is cleared so the next refreshPlaybackUi rewrites the title with the now-playing
     * text.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // With no adapter yet, item stays null and nothing is sent to the service.
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setPlaylistDirty(false);
            Intent svc = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            svc.putExtra("com.sellerex.adzanmp3.extra.TRACK_INDEX", index);
            this.startService(svc);
            this.titleView = null;
            // An unbound service is bound with the same play intent; otherwise the bar is redrawn
            // right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(svc, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * Encodes the action in the group id and the track position in the item id, and
     * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 are the ringtone types and
     * 4 is share, each offered only when its flag is set.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without telephony get no ringtone entry.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only storage is refused as well.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Hands the manager a playlist carrying id, expand mode, shuffle and repeat modes and activity
     * class, then sends EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING so the
     * result is written to Audio114852_playlist.json. The spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status stops it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.sellerex.adzanmp3.Audio114852.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio114852_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio114852/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio114852_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114852_track_files);
        intent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114852_track_titles);
        intent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114852_track_descriptions);
        intent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114852_track_types);
        intent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME", "Audio114852_playlist.json");
        intent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context menu
     * listener, and later only swaps its playlist; then restores the scroll position and consumes
     * a pending auto-play request.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio114852));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            boolean currentPlaylistPlaying = false;
            if (this.autoPlayTrack >= 0) {
                currentPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist; a playing
                // service or a paused track of this playlist is left alone, and the request is
                // dropped either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !currentPlaylistPlaying) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
                this.pendingAutoPlay = false;
            } else if (this.pendingAutoPlay) {
                currentPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !currentPlaylistPlaying) {
                    this.playTrack(0);
                }

                this.pendingAutoPlay = false;
            }
        }

    }

    /**
     * maxAgeMillis is passed on to the manager; 0 accepts a saved file of any age, and
     * DateUtils.DAY_IN_MILLIS one up to a day old.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Audio114852_playlist.json is the same file that savePlaylist and startPlaylistExpand
        // write.
        Intent intent = new Intent("com.sellerex.adzanmp3.Audio114852.PlaylistManager.action.LOAD", null, this, Audio114852_PlaylistManager.class);
        intent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME", "Audio114852_playlist.json");
        intent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service
     * holds a playlist that isSamePlaylist rejects, nothing changes. If it holds a version of this
     * playlist that matches rejects, the track is located in newPlaylist by the service's index
     * when that index still holds the service's current item, else by item equality, else by uri;
     * index 4 holding the current item becomes index 4 of newPlaylist if valid.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // matches is compared with this.playlist, which both callers have just set to
                // newPlaylist.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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

                // The service's playback state is copied into newPlaylist, and saveListPosition
                // later stores it.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached when the service has no playlist or one of the same identity; resumePosition
            // is zeroed either way.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * The saved preference wins; because readSavedShuffleMode supplies SEQUENTIAL as its default,
     * the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.readSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the preference default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.readSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Same as readSavedRepeatMode, for ShuffleMode under the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences rather than getPrefs; listIndex defaults to 0, the
        // top of the list.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * player state and current track.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, such as for an empty list.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // itemId is the track position set by onCreateItemContextMenu; -1 belongs to items of
        // other menus and goes to super.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info remembers the item and shows the progress dialog, whose onPrepareDialog
        // starts the loader.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.gettingTrackInfo = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // For the three sound types the write-settings permission is checked first; only then
            // does requestStorageAndSet deal with storage and run setTrackAs.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = this.buildTrackText(audioItem);
                            // An empty text falls back to the app label in the listening_to
                            // string.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.labelResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live item and plays it afterwards: a play
            // PendingIntent carrying the track index, playlist id, manager action prefix, optional
            // title and a PendingIntent that loads the saved playlist file is handed to the cache
            // service with the download.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two codes from RequestCodeGenerator keep the two PendingIntents apart,
                        // since PendingIntents with equal intents and request codes are treated as
                        // the same one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist pl = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.sellerex.adzanmp3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.sellerex.adzanmp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.sellerex.adzanmp3.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.sellerex.adzanmp3.extra.PLAYLIST_ID", pl.id);
                        }

                        playIntent.putExtra("com.sellerex.adzanmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio114852_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.sellerex.adzanmp3.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Audio114852_PlaylistManager.createLoadIntent(this, "Audio114852_playlist.json");
                        playIntent.putExtra("com.sellerex.adzanmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent starts the service with the autoplay extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.sellerex.adzanmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.sellerex.adzanmp3.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.sellerex.adzanmp3.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.sellerex.adzanmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(serviceIntent);
                            }

                            getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads a cacheable, non-live item without playing it afterwards.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.sellerex.adzanmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.sellerex.adzanmp3.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.sellerex.adzanmp3.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        } else {
                            this.audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                this.playTrack(itemId);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop, acting only when the item is the service's current
            // track of this playlist.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setPlaylistDirty(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setPlaylistDirty(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            // Group 18 restarts a track: for the current track the service seeks to 0 and the
            // saved position becomes 0; for other tracks only the saved position is reset, which
            // needs the cache service. The list is redrawn when anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setPlaylistDirty(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.savePosition(this.playlist.getUri(itemId), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.savePosition(this.playlist.getUri(itemId), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.sellerex.adzanmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.sellerex.adzanmp3.extra.FROM_URI", audioItem.uri);
                            this.startService(serviceIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Pins the share action with its icon or removes it, and keeps or removes the refresh item as
     * needRefreshAction says.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (this.showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action only exists for expandable playlists. refreshMenuItem is kept so the
        // spinner can be started later, including a start deferred by startRefreshProgress.
        if (this.needRefreshAction) {
            // existing deferred start happens here because refreshMenuItem has only just become
            // available.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Menu items that change playback reach the same setters as the buttons but pass null
     * messages, so no toast appears.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // goto_current_track only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist.
                this.saveListPosition();
                this.startPlaylistExpand();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text and the current item's web uri; without a
            // loaded track it uses the local current item, and then the app label.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.labelResId));
                }

                Intent startIntent = new Intent(Intent.ACTION_SEND);
                startIntent.setType("text/plain");
                startIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(startIntent);
                handled = true;
                break;
            }
            // handled stays false for the shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio items that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Codes 1 to 3 are the action codes from requestStorageAndSet; a grant runs setTrackAs on the
     * stored track and a denial does nothing. The pending values are cleared for every code,
     * including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 2 is the track info view and is refilled from the fields; dialog 3 is the progress
     * dialog, and preparing it starts the loader for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            refreshTrackInfoView(this);
        } else if (id == 3) {
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri failed last time is shown with empty info without
                    // starting another lookup.
                    if (this.isNewHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfoReceived(StreamInfo info) {
                                Audio114852.this.showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String errorMessage) {
                                // Recording the uri makes the next request for it skip the loader.
                                Audio114852.this.lastBadHtml = item.uri;
                                Audio114852.this.showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.gettingTrackInfo = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfoReceived(StreamInfo info) {
                            Audio114852.this.showTrackInfo(item, info);
                        }

                        // The loading state is cleared at once; the progress dialog is removed and
                        // the toast shown on the main thread.
                        @Override
                        public final void onError(String errorMessage) {
                            Audio114852.this.trackInfoTask = null;
                            Audio114852.this.gettingTrackInfo = null;
                            if (Audio114852.this.handler != null) {
                                Audio114852.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio114852.this.removeDialog(3);
                                        Audio114852.this.showToast(item.uri);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the playlist folder, so uri "a.mp3" in folder "audio"
                    // opens "audio/a.mp3"; a null or empty folder leaves the uri as it is.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetLoader = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetLoader;

                        try {
                            String path = item.uri;
                            String folder = this.playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetLoader.execute(this.getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio114852.this.showToast(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets are read from their uri by
                        // RemoteTrackInfoTask.
                        RemoteTrackInfoTask urlLoader = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = urlLoader;
                        urlLoader.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio114852.this.showToast(Audio114852.this.getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }

    }

    /**
     * Clears the six track info fields and the saved scroll position of the info dialog.
     */
    static void resetTrackInfo(final Audio114852 activity) {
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
    static void prepareTrackInfoView(final Audio114852 activity) {
        if (activity.trackInfoView == null) {
            activity.trackInfoView = LayoutInflater.from(activity).inflate(R.layout.audio_track_info, null);
        }
    }

    /**
     * Fills the track info view from the track info fields; onPrepareDialog calls it for dialog 2.
     */
    static void refreshTrackInfoView(final Audio114852 activity) {
        // Runs only while the dialog is meant to show; each optional section below hides its
        // heading, divider line and text together when its field is empty.
        if (activity.showingTrackInfo && activity.trackInfoView != null) {
            TextView textView = activity.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the track_has_no_title text instead.
                textView.setText(activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0 ? activity.trackInfoTitle : activity.getString(R.string.track_has_no_title));
            }

            View artistHeading = activity.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = activity.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = activity.trackInfoView.findViewById(R.id.artist_text);
            if (activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null) {
                    artistTextView.setText(activity.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = activity.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = activity.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = activity.trackInfoView.findViewById(R.id.album_text);
            if (activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null) {
                    albumTextView.setText(activity.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = activity.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = activity.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = activity.trackInfoView.findViewById(R.id.year_text);
            if (activity.trackInfoYear != null && activity.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null) {
                    yearTextView.setText(activity.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = activity.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = activity.trackInfoView.findViewById(R.id.shoutcast_text);
            if (activity.trackInfoShoutcast != null && activity.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(activity.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = activity.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = activity.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = activity.trackInfoView.findViewById(R.id.description_text);
            if (activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setText(activity.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out; only
                    // the description section restores the saved offset.
                    final ScrollView scrollView = activity.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, activity.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Dialog 2 wraps a freshly inflated trackInfoView, replacing any view made by
     * prepareTrackInfoView, and its OK button or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops a running loader and removes the dialog, so
     * the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio114852.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio114852.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio114852.this.trackInfoTask != null) {
                            Audio114852.this.trackInfoTask.cancel(true);
                            Audio114852.this.trackInfoTask = null;
                            Audio114852.this.gettingTrackInfo = null;
                            Audio114852.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * False for null and for the uri of the last failed stream lookup.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Item whose info is being loaded; onCreate treats a saved one as a reason to accept a saved
     * playlist of any age.
     */
    AudioItem gettingTrackInfo;
    /**
     * True while the info dialog should show; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the info dialog, kept across recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, 0 for a fresh dialog.
     */
    int trackInfoScrollY;
    /**
     * volatile so a write from a loader callback is visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The running loader, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * With stream info, the title becomes the item title, a blank line and the stream title, and
     * the stream section lists status, listeners, peak, maximum and bitrate on five lines; without
     * it, only the item title and an empty stream section. Artist, album and year are set empty,
     * so refreshTrackInfoView hides them, and the description comes from the item. For titles "A"
     * and "B" the title reads "A", a blank line, then "B".
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // An empty stream title leaves the item title alone.
            this.trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.sourceConnected != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the loading state at once and posts the dialog work to the handler, so it runs on the
     * main thread whichever thread the callback uses: the progress dialog is removed, the fields
     * filled, the scroll reset and dialog 2 shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio114852.this.removeDialog(3);
                    Audio114852.this.fillTrackInfo(item, trackInfo);
                    Audio114852.this.trackInfoScrollY = 0;
                    Audio114852.this.showingTrackInfo = true;
                    Audio114852.this.showDialog(2);
                    Audio114852.this.isNewHtml(item.uri);
                }
            });
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellerex.adzanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sellerex.adzanmp3.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * LOADED and EXPANDED replace the local playlist with the manager's, reapply the stored modes,
     * sync with the service and refresh the list; LOADED also saves it and redraws the player, and
     * EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an ERROR whose status is
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            boolean resetService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                resetService = true;
                // resetService stays true only when the service is bound and has no playlist, or
                // one matching the current local list; only then is the new list pushed to the
                // service directly.
                if (Audio114852.this.audioService == null || Audio114852.this.audioService.getPlaylist() != null && !Audio114852.this.audioService.getPlaylist().isSamePlaylist(Audio114852.this.playlist)) {
                    resetService = false;
                }

                // Modes are read before the playlist is replaced, so the stored preferences end up
                // on the new playlist.
                repeatMode = Audio114852.this.getRepeatMode();
                shuffleMode = Audio114852.this.getShuffleMode();
                newPlaylist = Audio114852_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio114852.this.playlist = newPlaylist;
                    Audio114852.this.playlist.repeatMode = repeatMode;
                    Audio114852.this.playlist.shuffleMode = shuffleMode;
                    Audio114852.this.syncWithServicePlaylist(Audio114852.this.playlist);
                    Audio114852.this.refreshAdapter();
                    Audio114852.this.updateModeIndicators();
                    // The adopted playlist, now carrying the stored modes, is written back to the
                    // file.
                    Audio114852.this.savePlaylist();
                    if (resetService) {
                        Audio114852.this.audioService.setPlaylist(Audio114852.this.playlist);
                        Audio114852.this.audioService.resumePosition = 0;
                    }

                    Audio114852.this.refreshPlaybackUi();
                    // A paused track of this playlist restarts the blinking time label.
                    if (Audio114852.this.audioService != null && Audio114852.this.isPlayingCurrentPlaylist() && Audio114852.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio114852.this.startBlinking();
                    }
                }
            } else if ("com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so it is built again from the resource arrays.
                Audio114852.this.startPlaylistExpand();
            } else if ("com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED but without a save, since the expansion was
                // started with SAVE_AFTER_EXPANDING.
                resetService = true;
                if (Audio114852.this.audioService == null || Audio114852.this.audioService.getPlaylist() != null && !Audio114852.this.audioService.getPlaylist().isSamePlaylist(Audio114852.this.playlist)) {
                    resetService = false;
                }

                repeatMode = Audio114852.this.getRepeatMode();
                shuffleMode = Audio114852.this.getShuffleMode();
                newPlaylist = Audio114852_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio114852.this.playlist = newPlaylist;
                    Audio114852.this.playlist.repeatMode = repeatMode;
                    Audio114852.this.playlist.shuffleMode = shuffleMode;
                    Audio114852.this.syncWithServicePlaylist(Audio114852.this.playlist);
                    Audio114852.this.refreshAdapter();
                    Audio114852.this.updateModeIndicators();
                    if (resetService) {
                        Audio114852.this.audioService.setPlaylist(Audio114852.this.playlist);
                        Audio114852.this.audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                Audio114852.this.stopRefreshProgress();
            } else if ("com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.sellerex.adzanmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant.
                    PlaylistStatus expanderStatus = PlaylistStatus.valueOf(status);
                    switch (expanderStatus) {
                        case ERROR_EXPANDING:
                            Audio114852.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Acts only while the service plays this activity's playlist; broadcasts about other playlists
     * are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio114852.this.isPlayingCurrentPlaylist()) {
                if ("com.sellerex.adzanmp3.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.sellerex.adzanmp3.extra.STATE");
                    intent.getIntExtra("com.sellerex.adzanmp3.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button and a zero time ahead of playback, so
                        // the bar reacts at once.
                        case Preparing:
                            if (Audio114852.this.audioService != null) {
                                Audio114852.this.setTrackTitle(Audio114852.this.audioService.getNowPlayingText());
                            }

                            Audio114852.this.updatePlayPauseButtons(true);
                            Audio114852.this.stopBlinking();
                            if (Audio114852.this.seekBar != null) {
                                Audio114852.this.seekBar.setProgress(0);
                            }

                            Audio114852.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped clears the title unless it already shows no_track.
                        case Stopped:
                            Audio114852.this.resetSeekBar();
                            Audio114852.this.updatePlayPauseButtons(false);
                            Audio114852.this.stopBlinking();
                            if (Audio114852.this.statusText != null && !Audio114852.this.statusText.equals(Audio114852.this.getString(R.string.no_track))) {
                                Audio114852.this.setTrackTitle("");
                            }
                            break;
                        // Playing runs the full refresh, which also restarts the progress loop.
                        case Playing:
                            Audio114852.this.refreshPlaybackUi();
                            Audio114852.this.updatePlayPauseButtons(true);
                            Audio114852.this.stopBlinking();
                            break;
                        case Paused:
                            Audio114852.this.updatePlayPauseButtons(false);
                            Audio114852.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change.
                    RecyclerView.Adapter adapter = Audio114852.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sellerex.adzanmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio114852.this.seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.sellerex.adzanmp3.extra.SEEK_POSITION", 0);
                        Audio114852.this.seekBar.setProgress(position);
                        Audio114852.this.setCurrentTimeText(TimeUtils.formatTime(position));
                    }
                } else if ("com.sellerex.adzanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String currentText = intent.getStringExtra("com.sellerex.adzanmp3.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; when the service is stopped and a title other
                    // than no_track is showing, the title is blanked instead of showing the new
                    // text.
                    if (currentText == null || currentText.length() == 0) {
                        currentText = Audio114852.this.getString(R.string.no_track);
                    } else if (Audio114852.this.audioService != null && Audio114852.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio114852.this.statusText != null && !Audio114852.this.statusText.equals(Audio114852.this.getString(R.string.no_track))) {
                        currentText = "";
                    }

                    Audio114852.this.setTrackTitle(currentText);
                } else if ("com.sellerex.adzanmp3.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.sellerex.adzanmp3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.sellerex.adzanmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio114852.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Audio114852 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a bound audio service, each item's cache entry is checked against the file on
            // disk, queued downloads are started when allowed, stray PLAYING or STREAMING marks
            // become STOPPED, and the service's current item gets PLAYING, STREAMING or PAUSED.
            // Without the service only the file checks run. The return value tells onPostExecute
            // whether to redraw.
            boolean updated = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean autoCacheAllowed = CacheSettings.isAutoCacheAllowed();
                boolean downloadQueuedItems = CacheSettings.isDownloadQueuedAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // AudioItem.empty() is the comparison item when the service plays another
                    // playlist; isCurrentItem is only used together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();

                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop between items.
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String pathOrUrl = item.uri;
                            boolean isCurrentItem = item.sameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(pathOrUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(pathOrUrl);
                                if (cacheItem.isCached) {
                                    // A cached flag holds only while auto-caching is allowed and
                                    // the file still exists; otherwise it is cleared.
                                    if (!(autoCacheAllowed && this.isCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(pathOrUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (autoCacheAllowed && this.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(pathOrUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(pathOrUrl, CacheItem.Status.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.Status cacheItemState = cacheItem.state;
                                // Queued items are only started while that is allowed, and
                                // never for live streams or uncacheable items.
                                if (downloadQueuedItems && cacheItemState == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.Status.PLAYING || cacheItemState == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(pathOrUrl, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }

                            // Service states other than playing or paused leave the current item's
                            // status as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(pathOrUrl, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(pathOrUrl, CacheItem.Status.PLAYING);
                                    }

                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(pathOrUrl, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and DOWNLOADED checks run; the continue
                    // statements skip items that are already consistent, so updated is set only
                    // for changed ones.
                    int itemCount = this.activity.playlist.size();
                    updated = false;

                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String pathOrUrl = item.uri;
                            if (this.activity.audioCacheService.containsItem(pathOrUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(pathOrUrl);
                                if (cacheItem.isCached) {
                                    if (autoCacheAllowed && this.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(pathOrUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (autoCacheAllowed && this.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(pathOrUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(pathOrUrl, CacheItem.Status.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        /**
         * False without a cache service or without a file name; otherwise whether a file exists at
         * the path the cache service gives for the name.
         */
        private boolean isCachedFile(String name) {
            return this.activity.audioCacheService == null ? false : (name != null && name.length() > 0 ? (new File(this.activity.audioCacheService.getFilePath(name))).exists() : false);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so the unboxing below has a value to read.
            Boolean updated = (Boolean) result;
            // Redraws only for an uncancelled run that changed something, and only while the
            // recycler still exists.
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
