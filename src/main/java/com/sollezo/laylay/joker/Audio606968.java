package com.sollezo.laylay.joker;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Registers itself as click listener for the control bar and as the item-click and context-menu
 * listener of the PlaylistAdapter it creates in refreshAdapter, so row taps and long presses
 * arrive back here as onItemClick and onCreateContextMenu.
 */
public class Audio606968 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Keys in the activity's getPreferences() file, written by saveListPosition.
     */
    private static final String EXTRA_CURRENT_LIST_POSITION = "listIndex";
    private static final String EXTRA_PLAYBACK_STATE = "playerState";
    private static final String EXTRA_CURRENT_PLAYLIST_TRACK = "currentTrack";

    private static boolean enableTrackInfo = true;

    /**
     * Ids for the managed-dialog calls: showDialog builds each dialog once through onCreateDialog
     * and runs onPrepareDialog before every showing, while removeDialog discards it so the next
     * showDialog builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    /**
     * onCreateContextMenu adds only the four sound and share groups and TRACK_INFO; the other
     * groups are still handled by onContextItemSelected. Each menu entry uses the row position as
     * its item id, so the group id picks the action and the item id picks the track.
     */
    private static final int TRACK_INFO = 6;
    private static final int CACHE_DOWNLOAD = 11;
    private static final int CACHE_QUEUE_DOWNLOAD = 12;
    private static final int CACHE_MARK_UNPLAYED = 13;
    private static final int MENU_LONG_CLICK = 14;
    private static final int MENU_CLICK = 15;
    private static final int PLAYBACK_PAUSE = 16;
    private static final int PLAYBACK_STOP = 17;
    private static final int PLAYBACK_RESTART = 18;
    private static final int CACHE_DELETE = 19;

    /**
     * One checker shared by all instances; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Latest swatch colour from onToolbarSwatchReady, painted as the background of the control
     * bar; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Maximum age in milliseconds passed to loadPlaylist from onCreate and onRestart; onCreate
     * passes 0 instead while a track-info dialog is showing or being fetched.
     */
    private static final long playlistMaxAge = 1000 * 60 * 60 * 24; //1 day
    /**
     * Text last given to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a new title may
     * overwrite what is shown.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Mirrors the cache connection callbacks. Code that needs the cache checks cacheService for
     * null and otherwise sends an intent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the visible activity.
     */
    private CacheStateSyncTask syncTask;
    /**
     * Root of the track-info dialog, inflated in onCreateDialog; updateTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, reset to 0 for each new dialog by
     * prepareTrackInfoView, captured in onSaveInstanceState and reapplied after layout by
     * updateTrackInfoViews.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched; non-null means the "getting track info" state is active.
     * It is saved as a parcelable so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataFetchTask trackInfoTask;
    /**
     * isNewHtml treats a live stream whose url equals this value as not worth fetching. volatile
     * makes a write from another thread visible here; the value is carried through instance state
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources contain expandable tracks. It decides whether onCreate loads
     * through the playlist manager or builds the list directly, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    /**
     * Resource id of the app title, looked up once in onCreate and used as share text when a track
     * gives none.
     */
    int fallbackTitleId = -1;
    /**
     * -1 means no pending sound request. Otherwise these two carry the chosen type code (1
     * ringtone, 2 notification, 3 alarm) and the row index across the settings screen, the
     * rationale dialog and the permission callback; every exit path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so each new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null before the menu exists and when needRefreshAction
     * removed it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh requested before the menu existed; onCreateOptionsMenu starts the
     * animation when it sees this flag. It survives recreation through instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheListener pendingLoader;
    /**
     * Views found lazily and cached. onStop and playTrack clear some of them, so the next access
     * looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Defaults used until applyThemeColors runs in onCreate. themeColor tints the transport
     * buttons, times and title, and the shuffle or repeat icon when active; controlTint tints
     * those two icons when inactive.
     */
    private int themeColor = 0xDFFFFFFF;
    private int controlTint = 0xDFFFFFFF;

    /**
     * serviceBound follows the connection callbacks; bindRequested becomes true as soon as
     * bindService is called and stays true until onStop unbinds, which stops onStart and playTrack
     * from binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean ringtoneMenuEnabled = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean notificationMenuEnabled = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean alarmMenuEnabled = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean shareMenuEnabled = true;
    /**
     * When true, the options menu pins the share action to the toolbar with its icon; when false
     * the share entry is removed.
     */
    private boolean showShareAction = true;
    /**
     * Toggled on every blinker tick; it holds the visibility the next tick applies.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 for none. It is consumed once, by
     * onServiceConnected or refreshAdapter, whichever gets there with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the bound AudioService, syncs the controls with it and reconciles the service's
     * playlist with this activity's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // Refreshes the controls first so the seek bar, times and title reflect the service
            // before the playlist is exchanged.
            refreshPlayerUi();
            // A paused track from this playlist makes the current time blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio606968.this.blinker != null) {
                    Audio606968.this.blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getCurrentPlaylist();
                // A service without tracks takes this playlist, reset to the start and told not to
                // play once it is ready.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnReady(false);
                } else {
                    // If the service already holds a matching playlist, the activity adopts the
                    // service's instance, so current index and playback state are shared and the
                    // adapter shows the same object. A non-matching playlist is left in the
                    // service untouched.
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayOnReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // The intent's track wins over pendingAutoPlay, which plays track 0. Both are
                // cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons follow the stored modes rather than the playlist fields.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Keeps the AudioCacheService instance; it points the service at the shared "audio_cache.dat"
     * file and then calls mergeCache with this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.mergeCache("Audio606968_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the pending loader along with the binding.
            pendingLoader = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. The blinker is started
     * for a paused track and stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms only while the service is playing, so the loop ends by itself on pause or stop.
     * refreshPlayerUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 is treated as an unknown position and shown as "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for a track. The title comes first, then the non-empty album, artist and
     * year in parentheses, comma-separated; a link url is appended after a space, and the whole
     * string goes through the listening_to format. Example: title "Intro", album "Live", artist
     * "Band" and an empty year give "Intro (Live, Band)". With no title, the url alone is used.
     */
    private String describeTrack(AudioItem item) {

        String str = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts present go inside the parentheses; the branches below keep the
                // commas between them, so no leading or doubled separator appears.
                if (hasAlbum || hasArtist || hasYear) {
                    str = title + " (";
                    if (hasAlbum) {
                        str += album;
                        if (hasArtist) {
                            str += ", " + artist;
                        }
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasArtist) {
                        str += artist;
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else {
                        str += year;
                    }
                    str += ")";
                } else {
                    str = title;
                }
                if (item.hasLink()) {
                    if (str.length() > 0) {
                        str += " ";
                    }
                    str += item.url;
                }
            } else  {
                // A track without a title falls back to its url; if that is empty too, an empty
                // string goes to the format.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    str = item.url;
                }
            }
        }
        str = getString(R.string.listening_to, str);
        return str;
    }

    /**
     * Second step of setting a sound; the first is WRITE_SETTINGS. Request codes 1, 2 and 3 map to
     * the ringtone, notification and alarm types, the ones getTypeLabel accepts, and
     * onRequestPermissionsResult uses
     * the same mapping. The pending fields are stored first because the rationale dialog and the
     * permission callback read them later.
     */
    private void requestStorageAndSet(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // With storage permission already granted, the sound is set at once and the pending
        // request is cleared, because no callback will follow.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // The rationale dialog requests the permission with the stored code when OK is
            // pressed; the cancel button or backing out clears the pending request.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio606968
                                            .this ,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                public void onCancel( DialogInterface dialog ) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }});
        } else {
            // The result arrives in onRequestPermissionsResult with the same code, which selects
            // the ringtone type there.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Maps codes 1 to 3 back to the ringtone, notification and alarm types using the index saved
     * before the request. A denied or empty result sets nothing. Other codes go to the superclass,
     * but the pending fields are cleared after every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear pending request code and item index.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.sollezo.laylay.joker.Audio606968.PlaylistManager.action.LOAD", null, this, Audio606968_PlaylistManager.class);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", "Audio606968_playlist.json");
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when a metadata fetch finishes, or at once when none is needed. It clears the loading
     * state right away and does the dialog work in a handler post, so it can be called off the
     * main thread.
     */
    void showTrackInfo(
            final AudioItem item,
            final ShoutcastInfo info)
    {
        dismissLoadingState();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackInfo;
                    // info is compared with ShoutcastInfo.empty() by reference. With station data,
                    // the title is the track title, a blank line, then the stream title. The
                    // status lines are joined with the platform line separator. Artist, album and
                    // year are blanked so values from an earlier dialog do not come back.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if(info.getTitle().length() > 0)
                            trackTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
                        else
                            trackTitle = item.title;
                        trackInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackInfo = "";
                    }
                    trackShoutcast = trackInfo;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // Resets the saved scroll so the new dialog opens at the top; onPrepareDialog
                    // then fills the views.
                    prepareTrackInfoView();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Leaves the "getting track info" state: no running task, and no pending item to save or
     * fetch again.
     */
    void dismissLoadingState() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * The scroll offset is overwritten from the real view in onSaveInstanceState while the dialog
     * is showing.
     */
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Only SHUFFLE keeps the current drawable and takes themeColor; every other mode sets the
     * plain shuffle drawable in controlTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's current playlist, repaints
     * the icon, stores the mode name under PLAYLIST_MODE, and shows the message unless it is null
     * or empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String announce) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist =  audioService != null ? audioService.getCurrentPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when matchesOrder says its order differs
            // from the one just set here, or when there is no activity playlist; a playlist shared
            // with the service after onServiceConnected can thus skip a second shuffle.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
                    !currentPlaylist.matchesOrder(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit() writes synchronously, so loadShuffleMode sees the new value straight away.
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (announce != null && announce.length() > 0) {
            showToast(announce);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain one; both are tinted
     * themeColor, while OFF and any other mode use controlTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service, the playlist and the REPEAT_MODE preference all receive the same mode;
     * loadRepeatMode reads the preference back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announce) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (announce != null && announce.length() > 0) {
            showToast(announce);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * with back or outside touch calls only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cl) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cl)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports activity and
     * the service is on this playlist, play otherwise, so another screen's playback shows the play
     * button here.
     */
    private void updatePlayPauseButtons(boolean enableControls) {
        enableControls &= isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enableControls) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enableControls) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null url, and otherwise true unless the url equals lastBadHtml; with
     * lastBadHtml null, any non-null url counts as new.
     */
    private boolean isNewHtml(String newHtml) {
        boolean isNew = false;
        if(newHtml != null)
            isNew = !newHtml.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of setting a sound on devices that gate system settings. It stores the pending
     * request and, on OK, opens the system screen for this package with request code 50, which
     * onActivityResult checks.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.sollezo.laylay.joker"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel( DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }});
    }

    /**
     * Coming back from the settings screen, the stored request goes on to the storage step only if
     * writing is now allowed and a request is still pending; otherwise it is cleared. Every result
     * still reaches the superclass.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks the view up only once per activity and does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * -1 means no explicit colour: themeColor then comes from the title text colour of the toolbar
     * theme, if the theme attribute resolves. controlTint starts as themeColor and is replaced by
     * the theme's control colour when the theme exists. onCreate passes -1, and
     * onToolbarSwatchReady passes the swatch title colour.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        } else {
            themeColor = toolbarColor;
        }
        controlTint = themeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlTint = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, themeResId), themeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode icons are reset to the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon recolour them for the active mode.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    /**
     * Background pass that reconciles cache records for every track with the files on disk and
     * with the service's playback, then refreshes the rows if anything changed. The loop stops
     * early once the task is cancelled.
     */
    final class CacheStateSyncTask extends AsyncTask {
        Audio606968 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;

            if (activityPlaylist != null && activity.cacheService != null) {
                boolean syncEnabled = CachePreferences.isSyncEnabled();
                boolean prefetchEnabled = CachePreferences.isPrefetchEnabled();
                if (activity.audioService != null) {
                    // The service's current item counts only when the service is on this playlist;
                    // otherwise tracks are compared against AudioItem.empty().
                    boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getCurrentPlaylist());
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A pinned record keeps its pin only while sync is enabled and its
                                // file exists under the cache path; when sync is disabled, every
                                // pin is cleared.
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists = syncEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.path)).exists();

                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = syncEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.path)).exists();

                                    if (cacheFileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;

                                // With prefetch on, a queued track starts downloading if it is
                                // cacheable and not a live stream. Otherwise a record still marked
                                // playing or streaming is set to STOPPED unless it is the track
                                // the service is on.
                                if (prefetchEnabled && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else {
                                    if (currentState == CacheItem.CacheState.PLAYING ||
                                            currentState == CacheItem.CacheState.STREAMING) {
                                        if (!playlistIsCurrent || !isCurrentItem) {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The track the service is on gets STREAMING, PLAYING or PAUSED from
                            // the service, whether or not it had a record before.
                            if (playlistIsCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; no playback states are written.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    boolean cacheFileExists = syncEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.path)).exists();

                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = syncEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.path)).exists();

                                    if (cacheFileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {
        }

        /**
         * The background result is a Boolean; the adapter is refreshed only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The checks run in this order: mounted external storage, a playlist, a valid index, not a
     * live stream, and telephony for a ringtone. getTypeLabel throws for any other type than the
     * ringtone, notification and alarm types, so callers must pass only those.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams cannot be saved as sounds; the toast names the requested type
                    // through getTypeLabel.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the track, the playlist folder and the
                        // RingtoneManager type; its result comes back through SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sollezo.laylay.joker.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sollezo.laylay.joker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sollezo.laylay.joker.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor to the index, hands the playlist to the service and sends the play
     * action with TRACK_INDEX. The item is read from the adapter, so nothing plays without an
     * adapter, a row at that index or a service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = plAdapter != null ? plAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnReady(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sollezo.laylay.joker.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // Binds with the play intent if no binding exists yet; onServiceConnected then
            // refreshes the controls. When already bound, the controls refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        final String activityType = "Audio";
        String prefix = activityType.toLowerCase();
        return prefix + "_" + "event";
    }

    /**
     * Turns a RingtoneManager type into its label; any other type throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist shell with the cache key, the stored modes and the class name as
     * id, publishes it through the manager's static setCurrentPlaylist, then starts the EXPAND
     * action with the track resource arrays. The manager saves after expanding and answers with
     * PLAYLIST_EXPANDED or ERROR, both of which stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sollezo.laylay.joker.Audio606968.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606968_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio606968/playlist_1046630_245788_606968";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.playlistId = getClass().getName();

        Audio606968_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606968_track_files);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606968_track_titles);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606968_track_descriptions);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606968_track_types);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", "Audio606968_playlist.json");
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. It restores the scroll
     * position that saveListPosition stored, then consumes any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio606968));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the activity's own preferences file, written by saveListPosition in onPause and
        // before a refresh.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt(EXTRA_CURRENT_LIST_POSITION, 0);
            // Scroll to the view that was visible at the previous Activity.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
        // Auto-play needs both a playlist and a service; otherwise the request is left for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // The requested track plays only when the service reports isActive or is paused on another
        // playlist; the request is cleared either way, so it is tried at most once here.
        if (autoPlayTrack >= 0) {
            boolean playlistIsCurrent = playlist.matches(audioService.getCurrentPlaylist());
            if (audioService.isActive() ||
                    (audioService.isPaused() && !playlistIsCurrent))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
            boolean playlistIsCurrent = playlist.matches(audioService.getCurrentPlaylist());
            if (audioService.isActive() ||
                    (audioService.isPaused() && !playlistIsCurrent))
            {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A fixed file name rather than the activity's own file, so any activity opening the same name
     * shares the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.sollezo.laylay.joker.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. valueOf throws IllegalArgumentException for a stored
     * name that is not a constant. The playlist, service and OFF fallbacks run only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences audioPrefs = getAudioPreferences();

        // Read saved repeat mode
        if (audioPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(audioPrefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern as loadRepeatMode with PLAYLIST_MODE and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences audioPrefs = getAudioPreferences();

        // Read saved shuffle mode
        if (audioPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(audioPrefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, for example a single row taller than the list; the
        // first row is stored instead.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            // if not set for some reason, save first item in list
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(EXTRA_CURRENT_LIST_POSITION, index);
                // Playback state name and current track index are stored beside the scroll
                // position when a playlist exists.
                if (playlist != null) {
                    editor.putString(EXTRA_PLAYBACK_STATE, playlist.playbackState.name());
                    editor.putInt(EXTRA_CURRENT_PLAYLIST_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service's current playlist matches this one, whether or not audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getCurrentPlaylist());
    }

    /**
     * Below API 23 no permission screen exists and writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony; only a reported phone type of none disables
     * ringtone entries.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view; without a menu item yet it records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Clears the deferred request too, so a later onCreateOptionsMenu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads every control from the service. When the service is on this playlist it enables
     * seeking, sets the range and times and starts the progress loop while playing; otherwise it
     * resets the controls to "no track" and redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is taken only when nothing meaningful is shown, so a
                    // now-playing text or error message from the receiver stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    String durationString = duration != -1 ?
                            TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags update the label at once but seek the service only if it is still on
                // this playlist; programmatic progress changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so playing-state markers disappear when the service moved
                // to another playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static holder, so it must be set before the SAVE
     * intent starts; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sollezo.laylay.joker.Audio606968.PlaylistManager.action.SAVE", null, this, Audio606968_PlaylistManager.class);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", "Audio606968_playlist.json");

        Audio606968_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track if it is the same playlist
    private void updateServicePlaylist(Playlist plist) {
        if (audioService != null && plist != null) {
            // Ensure loaded playlist has currently playing track
            Playlist currentPlaylist = audioService.getCurrentPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureLoaded();
                // When the service holds another instance that does not match, the method returns
                // before setPlaylist, so the service keeps its playlist.
                if (!currentPlaylist.isSame(playlist)) {
                    if (!currentPlaylist.matches(plist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it points at the item the
                    // service is on. Otherwise the new list is searched by item, then by url; for
                    // example, if the playing track moved from index 3 to 5 in the reloaded list,
                    // indexOf finds 5. A result of -1 leaves the new list's index as it was.
                    int idx = currentPlaylist.getCurrentIndex();
                    if (idx == -1 ||
                            !AudioItem.isSameItem(
                                    currentPlaylist.getItem(idx),
                                    audioService.getCurrentItem())) {
                        // the track indices do not match
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            idx = plist.indexOf(currentItem);
                            if (idx == -1) {
                                idx = plist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    if (plist.isValidIndex(idx)) {
                        plist.setCurrentIndex(idx);
                    }
                }
                // Copying the service state lets the rows show the right playing or paused marker.
                plist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(plist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stops the blinker only when the time view exists and forces it visible, since a tick may
     * have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id for onContextItemSelected. The ringtone
     * entry needs telephony, and a row without an item gets the generic header and no track-info
     * entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606968_activity_title);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play hands this playlist to the service and plays its
     * current index, or 0 without a playlist. Pause and stop go to the service only when one is
     * bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.sollezo.laylay.joker.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.sollezo.laylay.joker.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the row position; -1 goes straight to the superclass. Entries whose
     * enabled flag is off fall out of the switch and are still reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int id = item.getGroupId();
            Intent intent = null;
            switch (id) {
                case RINGTONE_MENU:
                    if (ringtoneMenuEnabled) {
                        // Sound entries pass write-settings first and storage second; codes 1, 2
                        // and 3 travel through both steps and select the type in the end.
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;

                case NOTIFICATION_MENU:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;

                case ALARM_MENU:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;

                case SHARE_MENU:
                    if (shareMenuEnabled) {
                        int msgResId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String str = describeTrack(audioItem);
                                // Falls back to the app title when the description is empty.
                                if (str.length() == 0) {
                                    str = getString(R.string.listening_to, AppInfo.getTitle(this, fallbackTitleId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, str);
                            } else {
                                msgResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            msgResId = R.string.error_no_playlist;
                        }
                        if (msgResId != 0) {
                            Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                    break;

                // Only records the track and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;

                // Downloads the track and plays it afterwards: a PendingIntent to AudioService
                // carries the play action, index, playlist id, manager prefix, title and a second
                // PendingIntent that reloads the playlist file. A bound cache service takes it
                // directly; otherwise a DOWNLOAD intent with AUTOPLAY true is sent.
                case CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLiveStream()) {
                            // Request codes come from NextId.next(); PendingIntents that differ
                            // only in extras are treated as the same one unless their request
                            // codes differ.
                            final int streamIntentId = NextId.next();
                            Intent serviceIntent = null;

                            (intent = new Intent(
                                    "com.sollezo.laylay.joker.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class))
                                    .putExtra("com.sollezo.laylay.joker.extra.TRACK_INDEX", index);
                            intent.putExtra("com.sollezo.laylay.joker.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("com.sollezo.laylay.joker.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.sollezo.laylay.joker.extra.PLAYLIST_MANAGER_PREFIX", Audio606968_PlaylistManager.getPreferencesName());

                            String title = downloadItem.title;
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.sollezo.laylay.joker.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio606968_PlaylistManager.createLoadIntent(this, "Audio606968_playlist.json");
                            intent.putExtra("com.sollezo.laylay.joker.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NextId.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, streamIntentId, intent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(
                                            downloadItem.url,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    serviceIntent = new Intent(
                                            "com.sollezo.laylay.joker.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.sollezo.laylay.joker.extra.FROM_URI", downloadItem.url);
                                    serviceIntent.putExtra("com.sollezo.laylay.joker.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.sollezo.laylay.joker.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                // Queues a download without playback, through the bound cache service or a
                // DOWNLOAD intent with AUTOPLAY false.
                case CACHE_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(index);
                        if (queueItem != null && queueItem.isCacheable() && !queueItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(queueItem.url);
                            } else {
                                intent = new Intent(
                                        "com.sollezo.laylay.joker.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.sollezo.laylay.joker.extra.FROM_URI", queueItem.url);
                                intent.putExtra("com.sollezo.laylay.joker.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Needs a bound cache service; without one the entry does nothing.
                case CACHE_MARK_UNPLAYED:
                    if (playlist != null && cacheService != null) {
                        AudioItem markItem = playlist.getItem(index);
                        if (markItem != null) {
                            cacheService.cancelDownload(markItem.url);
                        }
                    }
                    return true;
                // Pause and stop act only when the service is on this playlist and the row is
                // playable; the service is first told to start from 0 without autoplay.
                case PLAYBACK_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getCurrentPlaylist()) &&
                            playlist.isPlayable(index)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnReady(false);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case PLAYBACK_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getCurrentPlaylist()) &&
                            playlist.isPlayable(index)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnReady(false);
                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // On the service's playlist the track seeks to 0 and its cached progress is
                // cleared; on any other playlist only the cached progress is cleared, which needs
                // a bound cache service. Rows redraw only if something changed.
                case PLAYBACK_RESTART: {
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getCurrentPlaylist()) &&
                                playlist.isPlayable(index)) {
                            audioService.startPosition = 0;
                            audioService.setPlayOnReady(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached file through the bound service or, failing that, a DELETE
                // intent.
                case CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(deleteItem.url);
                            } else {
                                intent = new Intent(
                                        "com.sollezo.laylay.joker.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.sollezo.laylay.joker.extra.FROM_URI", deleteItem.url);
                                startService(intent);
                            }
                        }
                    }
                    return true;

                // Both click groups simply play the row.
                case MENU_LONG_CLICK:
                case MENU_CLICK:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls from the ViewStub, wires the buttons and list, restores dialog and title
     * state, and starts getting a playlist. If the manager is idle, an expandable playlist is
     * loaded through it and a plain one is built here; if it is busy, its later broadcast delivers
     * the playlist once onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio606968_activity_title);
        // The controls layout replaces the stub; if inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflate the ViewStub
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the first creation looks the title up; the field is not saved in instance state.
        if (fallbackTitleId == -1) {
            fallbackTitleId = AppInfo.getTitleId(this);
        }
        boolean gettingTrackInfo = false;
        long maxAge = playlistMaxAge;
        // Keys match onSaveInstanceState; a restored pendingItem means the info fetch was still in
        // progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The auto-play track is read on every creation; pendingAutoPlay is always reset below.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        if (!Audio606968_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(
                    this,
                    R.array.Audio606968_track_types,
                    R.array.Audio606968_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || gettingTrackInfo) {
                    // While a track-info dialog is showing or being fetched, the load gets a
                    // maximum age of 0 instead of playlistMaxAge.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Without expandable tracks the playlist is built straight from the resource
                // arrays with the stored modes, and the adapter is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio606968/playlist_1046630_245788_606968";
                Playlist.PlaylistExpander resourceExpander = expander
                        .withResources(
                                this,
                                R.array.Audio606968_track_files,
                                R.array.Audio606968_track_titles,
                                R.array.Audio606968_track_descriptions,
                                R.array.Audio606968_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the refresh action follows the resources; after recreation the
            // restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(
                        this,
                        R.array.Audio606968_track_types,
                        R.array.Audio606968_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the refresh animation for an expansion still running in the manager.
            if (Audio606968_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Starts with theme colours; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    /**
     * Builds the indeterminate "getting track info" progress dialog and the track-info dialog.
     * onPrepareDialog fills them, not this method.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task runs: the task is cancelled, the
                        // loading state is cleared and the dialog is discarded so it is rebuilt
                        // next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            dismissLoadingState();
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not restored after recreation.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share and refresh entries depend on showShareAction and needRefreshAction; the removed
     * refresh entry leaves refreshItem null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Starts an animation requested before the menu existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels the metadata task and stops the blinker.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu; items marked handled return true, all others go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Shares the service's title and link when it has a prepared track, otherwise the
            // description of this playlist's current item, and the app title if both give nothing.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getTitle(this, fallbackTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the scroll position, playback state and current index each time the activity leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (layoutManager != null) {
            // save current playlist position
            saveListPosition();
        }
        retainingInstance = false;
    }

    /**
     * Fills the track-info dialog from the track fields. Each optional field hides its heading,
     * rule and value when it is empty. The scroll position is restored in a post so it runs after
     * the text is laid out. Nothing happens unless the dialog is showing.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                text.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                        getString(R.string.track_has_no_title));
            }
            // Artist, album, year, station data and description each follow the same pattern of
            // heading, rule and value, all shown or all hidden together.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (value != null) {
                    value.setText(trackArtist);
                    value.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (value != null) {
                    value.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            value = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (value != null) {
                    value.setText(trackAlbum);
                    value.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (value != null) {
                    value.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            value = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (value != null) {
                    value.setText(trackYear);
                    value.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (value != null) {
                    value.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (value != null) {
                    value.setText(trackShoutcast);
                    value.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (value != null) {
                    value.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            value = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (value != null) {
                    value.setText(trackDescription);
                    value.setVisibility(View.VISIBLE);
                    // The saved offset is applied only when a description exists.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (value != null) {
                    value.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showing, so the dialog always reflects the latest track fields.
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A live stream fetches Shoutcast data unless isNewHtml is false for its url; in that
            // case empty info is shown at once. An asset is opened relative to the playlist
            // folder: folder "music" and url "a.mp3" give "music/a.mp3". If opening fails, the
            // dialog still appears, without metadata. All other items use StreamMetadataTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (!isNewHtml(item.url)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        pendingItem = item;
                        trackInfoTask = new ShoutcastDownloader(new Audio606968DownloadListener(this, item));
                        trackInfoTask.execute(item.url);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback taskListener = new Audio606968TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        trackInfoTask = new AssetMetadataTask(taskListener);
                        try {
                            String uriString = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uriString = folder + "/" + uriString;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uriString);
                            trackInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            dismissLoadingState();
                            if (handler != null) {
                                handler.post(new Audio606968ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new StreamMetadataTask(taskListener);
                        trackInfoTask.execute(item.url);
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed in a post, with a toast,
                // instead of during prepare.
                if (handler != null) {
                    handler.post(new Audio606968TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();

                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();

                // Defaults to the off entry if the mode matches no case.
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed on return; EXPANDED triggers a new expansion and
     * SAVED a load with the usual age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio606968_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(playlistMaxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that the activity is being retained across a configuration change; onPause resets
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back, including the pending item only when a fetch is
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the track-info dialog is showing; otherwise the
        // previous value stays in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save track info settings
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless a bind is already outstanding,
     * registers the three receivers once, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.sollezo.laylay.joker.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sollezo.laylay.joker.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Create Service Receivers and register with LocalBroadcastManager
        IntentFilter filter;
        // Each receiver is created only when its field is null; onStop nulls it after
        // unregistering, so the next start registers it again.
        if (audioReceiver == null) {
            (filter = new IntentFilter("com.sollezo.laylay.joker.broadcast.STATE_CHANGED"))
                    .addAction("com.sollezo.laylay.joker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sollezo.laylay.joker.broadcast.POSITION_CHANGED");
            filter.addAction("com.sollezo.laylay.joker.broadcast.TRACK_CHANGED");
            filter.addAction("com.sollezo.laylay.joker.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            (filter = new IntentFilter("com.sollezo.laylay.joker.SetRingtoneService.RINGTONE_SET")).
                    addAction("com.sollezo.laylay.joker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            (filter = new IntentFilter("com.sollezo.laylay.joker.Audio606968.PlaylistManager.broadcast.PLAYLIST_LOADED")).
                    addAction("com.sollezo.laylay.joker.Audio606968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sollezo.laylay.joker.Audio606968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sollezo.laylay.joker.Audio606968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sollezo.laylay.joker.Audio606968.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Controls are refreshed here too, since the service may already be bound from an earlier
        // start.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds, unregisters the receivers, drops cached views and stops the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio606968_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A bind still pending, or a service that disconnected, is unbound too.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A -1 swatch leaves the control bar background alone; the title colour goes to
     * applyThemeColors, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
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

    // Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Keeps the controls in step with service broadcasts and ignores them all while the
         * service is on another playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.sollezo.laylay.joker.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.sollezo.laylay.joker.extra.STATE");
                intent.getIntExtra("com.sollezo.laylay.joker.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets progress and buttons and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button before playback starts, with the service's
                    // title and zero progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing reruns the full refresh, which also restarts the progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused swaps the buttons and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Rows redraw after every state change so their markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sollezo.laylay.joker.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int msec = intent.getIntExtra("com.sollezo.laylay.joker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.sollezo.laylay.joker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.sollezo.laylay.joker.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, other text is replaced by an empty
                // title unless no_track is showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.sollezo.laylay.joker.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.sollezo.laylay.joker.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title.
                String message = intent.getStringExtra("com.sollezo.laylay.joker.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio606968.this.setTrackTitle(message);
                }
            }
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
            if (!"com.sollezo.laylay.joker.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.sollezo.laylay.joker.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's,
     * gets the stored modes and is handed to the service; a failed load falls back to expansion;
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sollezo.laylay.joker.Audio606968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needStart is decided before the playlist is replaced: it is false without a
                // service, or when the service holds a playlist that does not match the old one.
                boolean needStart = true;
                if (audioService == null || audioService.getCurrentPlaylist() != null
                        && !audioService.getCurrentPlaylist().matches(playlist)) {
                    needStart = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Retrieve playlist from the PlaylistManager
                Playlist plist = Audio606968_PlaylistManager.getCurrentPlaylist();
                // The manager keeps the result in its static holder; a null there leaves the
                // activity unchanged.
                if (plist != null) {
                    // Update current playlist
                    playlist = plist;
                    // Apply persisted order state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles with the service first so the adapter and controls see the
                    // current track.
                    updateServicePlaylist(playlist);
                    // Update UI adapter
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();
                    // The service is given the new playlist again only if it had none or was on
                    // the old one.
                    if (needStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.sollezo.laylay.joker.Audio606968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.sollezo.laylay.joker.Audio606968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, since the expansion intent asked the
                // manager to save; the animation stops even if no playlist came back.
                boolean needStart = true;
                if (audioService == null || audioService.getCurrentPlaylist() != null
                        && !audioService.getCurrentPlaylist().matches(playlist)) {
                    needStart = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Retrieve playlist from the PlaylistManager
                Playlist plist = Audio606968_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    // Update current playlist
                    playlist = plist;
                    // Apply persisted order state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    // Update UI adapter
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (needStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.sollezo.laylay.joker.Audio606968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.sollezo.laylay.joker.Audio606968.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status name; of the error statuses, only
                // ERROR_EXPANDING changes the screen, by stopping the animation.
                String statusName = intent.getStringExtra("com.sollezo.laylay.joker.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Turn off refresh animation
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
