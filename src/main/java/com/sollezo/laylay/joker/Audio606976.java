package com.sollezo.laylay.joker;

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

public class Audio606976 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheListener playbackSession;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate resolves the app title id.
     */
    int fallbackTitleId = -1;

    private Playlist playlist;
    private CacheSyncTask cacheTask;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 in both means no sound-setting request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;

    /**
     * These defaults apply until applyToolbarColors runs at the end of onCreate.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Asks the user to allow changing system settings before a sound can be set. The system screen
     * is opened with request code 50, which onActivityResult checks before continuing with the
     * storage step. The package URI names this app's package and has to match it.
     */
    private void requestSettingsPermissionAndSet(final int requestCode, final int clickedItemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = clickedItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.sollezo.laylay.joker"));
                                startActivityForResult(intent, 50);
                                break;
                            // Cancel, and any button other than OK, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Sets the track as ringtone (1), notification sound (2) or alarm (3) once external storage
     * may be written. The request code doubles as the permission request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to the same sound types. The track index
     * waits in pendingTrackIndex because the permission result does not carry it.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int clickedItemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = clickedItemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // On this path the user is asked first, and the system request then uses the stored
            // code. Cancel, back or dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio606976.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation is needed, so the system prompt is shown directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // The permission is already held, so the sound is set now and the pending pair is
            // cleared, since no callback will follow. Any other code sets nothing but still clears
            // the pair.
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(clickedItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(clickedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(clickedItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved file. maxAgeMillisecs is passed through
     * unchanged; callers use 86400000 (24 h × 60 min × 60 s × 1000 ms) or 0.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.sollezo.laylay.joker.Audio606976.PlaylistManager.action.LOAD", null, this, Audio606976_PlaylistManager.class);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml. onPrepareDialog uses it to
     * skip the stream info fetch for the URL stored there; showShoutcastInfo ignores the result.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Returns false without the cache service, or for a null or empty name; otherwise, whether the
     * cache's local path for the name exists on disk.
     */
    private boolean isCachedFileAvailable(String file) {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getCachePath(file)).exists();
    }

    /**
     * The content of the track-info dialog, carried across recreation through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Fills the track-info fields for a live stream and shows the dialog. The task references are
     * cleared first, and the UI work is posted through the handler. Artist, album and year are
     * emptied, so those sections stay hidden.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        dismissLoadingState();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_ID);

                    String lineBreak = System.getProperty("line.separator");
                    // The comparison with ShoutcastInfo.empty() is by reference. A non-empty
                    // stream title is appended to the item title after a blank line; status,
                    // listener counts and bitrate go into the stream section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + lineBreak + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    prepareTrackInfoView();

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Leaves the "getting track info" state: the task references are cleared, so a later cancel
     * does not touch a finished task, and no pending item is saved or fetched again.
     */
    void dismissLoadingState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A newly shown track-info dialog opens at the top; onPrepareDialog scrolls to
     * trackInfoScrollY.
     */
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the shuffle mode to the local playlist, to the playlist the service holds, to the
     * indicator and to the saved preference. A null or empty toastText shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist playing = audioService.getCurrentPlaylist();
            if (playing != null) {
                playing.shuffleMode = shuffleMode;
                // A service playlist with the same tracks as the local one is not shuffled again
                // here. It is reshuffled on its own only when there is no local playlist or its
                // tracks differ.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playing.matchesOrder(playlist))) {
                    playing.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode to the service, the local playlist, the indicator and the saved
     * preference. A null or empty toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The SHUFFLE case keeps the current image and only recolors it. The default branch sets its
     * own filter and returns, so the shared call at the end is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the single-track image. OFF and ALL_TRACKS share the plain repeat
     * image and differ in color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves OK and Cancel and tells them apart by its which argument. Dismissing
     * with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause; both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // 只有播放时才显示暂停
        showPause = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single Toast is reused, so repeated messages replace its text rather than queueing new
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio606976.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * 0xffffffff means no color was given. In that case the active color is derived from the
     * toolbar theme; if that theme attribute is missing, the previous activeColor is kept.
     * inactiveColor is the active color blended with the toolbar theme, or equal to it without
     * one. Transport buttons and times take the active color; the shuffle and repeat indicators
     * start with the inactive one.
     */
    private void applyToolbarColors(int activeColor) {
        if (activeColor == 0xffffffff) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainTheme(this, themeId));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, themeId), this.activeColor);
        }
        ImageView i = (ImageView) findViewById(R.id.play);
        if (i != null) {
            i.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView) findViewById(R.id.pause);
        if (i != null) {
            i.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.activeColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(this.activeColor);
        }
        i = (ImageView) findViewById(R.id.prev);
        if (i != null) {
            i.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView) findViewById(R.id.next);
        if (i != null) {
            i.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView) findViewById(R.id.indicator_shuffle);
        if (i != null) {
            i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView) findViewById(R.id.indicator_repeat);
        if (i != null) {
            i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(this.activeColor);
        }
    }

    /**
     * Only the three RingtoneManager types used here have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int setType) {
        String label = null;
        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return label;
    }

    /**
     * Hands the track to SetRingtoneService after these checks, in order: storage mounted,
     * playlist loaded, index valid, track not a live stream, and telephony present (for ringtones
     * only). Each failure shows a toast and sends nothing.
     */
    private void setRingtoneForItem(int itemIndex, int setType) {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(setType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            if (item.source.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(setType)), Toast.LENGTH_LONG).show();
                return;
            } else if (!isPhoneCapable() && setType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent msgIntent = new Intent(this, SetRingtoneService.class);
            msgIntent.putExtra("com.sollezo.laylay.joker.SetRingtoneService.AUDIO_ITEM", item);
            msgIntent.putExtra("com.sollezo.laylay.joker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            msgIntent.putExtra("com.sollezo.laylay.joker.SetRingtoneService.RINGTONE_TYPE", setType);
            startService(msgIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the list scroll position and, when there is a playlist, its playback state and current
     * index. These go to this activity's own preferences, apart from the modes kept under
     * PREFS_NAME. Nothing is saved before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example in an empty list; the list then
            // restores to the top.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save current playlist position
                    editor.putInt("listIndex", listIndex);

                    // Save player state and current track index
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static cache rather than the intent, and is
     * placed there before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sollezo.laylay.joker.Audio606976.PlaylistManager.action.SAVE", null, this, Audio606976_PlaylistManager.class);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio606976_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is known and its playlist matches the local one. Most controls
     * use this to decide whether to act on the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getCurrentPlaylist());
    }

    private void setTrackTitle(String text) {
        // statusText follows the title even before the view exists, and is compared with the
        // no-track text elsewhere.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts the given track in the service. The local playlist's current index is set first.
     * Nothing is sent when the adapter has no item at that index or the service is not yet known.
     * The queue position and the resume-on-ready flag are reset before the play intent goes out.
     */
    private void playTrack(int whichOne) {
        if (playlist != null) {
            playlist.setCurrentIndex(whichOne);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(whichOne) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlayOnReady(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio606976.this, audioService.getClass());
                intent.putExtra("com.sollezo.laylay.joker.extra.TRACK_INDEX", whichOne);
                startService(intent);

                trackTitleView = null;  // 设置为null ，以便可以再次设置该视图
                // When unbound, binding with the same intent leaves the control refresh to
                // onServiceConnected; when bound, the controls are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again on every call because onStop drops the cached reference. When this
     * activity's playlist is not the one playing, everything resets to 0:00, the no-track title,
     * and a redrawn list.
     */
    private void updateControls() {
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet, or it shows nothing
                    // or the no-track text, so an error message or broadcast title stays on
                    // screen.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String timeStr;
                    int currentPos = audioService.getPosition();
                    // -1 from the service means no known position, and the bar and label fall back
                    // to 0 and 0:00. The same rule applies to the duration below.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        timeStr = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    currentPos = audioService.getDuration();
                    if (currentPos != -1) {
                        timeStr = TimeFormatter.format(currentPos);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTime(timeStr);
                    // The progress updater is started only while playing. It reschedules itself
                    // every 1000 ms and stops once the service no longer plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls also reach this listener with fromUser
                        // false, so only user drags seek. The label follows the drag even when
                        // another playlist is playing, but the service seeks only for this one.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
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

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio606976));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore current position in list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a pending auto-play track
        if (playlist != null && audioService != null) {
            // An explicit auto-play track wins over autoPlayPending. Playback starts only if the
            // service is active (preparing or playing), or is paused on a different playlist. The
            // track request is consumed either way, so it is acted on at most once.
            if (autoPlayTrack >= 0) {
                boolean changed = !playlist.matches(audioService.getCurrentPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && changed)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing more to do, and autoPlayPending is
                // already false here.
                if (!autoPlayPending) {
                    return;
                }
                boolean changed = !playlist.matches(audioService.getCurrentPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && changed)) {
                    playTrack(0);
                }
            }
            // This is cleared only once both the playlist and the service exist, so a request made
            // before binding survives until onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Yields audio_event.
     */
    private static String getBroadcastEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager is treated as phone capable; only PHONE_TYPE_NONE rules telephony
     * out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A title Song with artist A and year 1999 but no album gives "Song (A, 1999)". The URL
     * follows after a space when hasLink allows it. Without a title, the URL alone is used.
     * The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                text = audioItem.title;
                boolean haveArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean haveAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean haveYear = audioItem.year != null && audioItem.year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += audioItem.artist;
                        if (haveAlbum) {
                            text += ", " + audioItem.album;
                        }
                        if (haveYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (haveAlbum) {
                        text += audioItem.album;
                        if (haveYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (haveYear) {
                        text += audioItem.year;
                    }
                    text += ")";
                }
                if (audioItem.hasLink()) {
                    text = (text.length() > 0 ? text + " " : text) + audioItem.url;
                }
            } else {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service and saves
     * it afterwards. An expander holding only the key, modes and listener class is cached first,
     * and the resource ids travel in the intent. The refresh progress shown here is hidden on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sollezo.laylay.joker.Audio606976.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio606976_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = PLAYLIST_KEY;

        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio606976_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606976_track_files);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606976_track_titles);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606976_track_descriptions);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606976_track_types);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Handles the transport and mode buttons. Play always hands the local playlist to the service
     * and starts from its current index, or from 0 without a playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemId = v.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio606976.this, audioService.getClass());
                    intent.putExtra("com.sollezo.laylay.joker.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sollezo.laylay.joker.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getBroadcastEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio606976.this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio606976.this, audioService.getClass());
                    startService(intent);

                }
            } else if (itemId == R.id.prev) {
                // When this list is not the one playing, prev and next only move the local
                // selection and redraw the list; playback does not start.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, Audio606976.this, audioService.getClass());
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
            } else if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio606976.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on and toggles back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getBroadcastEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Every entry stores the track index as its item id so onContextItemSelected can recover
        // it; the group id tells the actions apart. An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GET_TRACK_INFO_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; the notification and alarm entries do not.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog ids and context-menu group ids are matched in separate switches and must stay
     * distinct within their own set.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID = 3;
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_MENU_GET_TRACK_INFO_GROUP_ID = 6;
    private static final int CONTEXT_MENU_PLAY_AND_CACHE_GROUP_ID = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_MENU_ENQUEUE_GROUP_ID = 14;
    private static final int CONTEXT_MENU_PLAY_GROUP_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
    private static final int CONTEXT_MENU_PLAY_AT_START_GROUP_ID = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * The playlist key, file names and preference names are persisted, so changing them loses
     * saved state.
     */
    private static final String PLAYLIST_KEY = "Audio606976/playlist_1046630_245788_606976";
    private static final String PLAYLIST_FILENAME = "Audio606976_playlist.json";
    /**
     * App-wide preferences for the shuffle and repeat modes, kept apart from this activity's
     * getPreferences file.
     */
    private static final String PREFS_NAME = "com.sollezo.laylay.joker.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    protected SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static private boolean flagEnabled = true;

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Reads the saved repeat mode. Because the preference has an OFF default, the playlist and
     * service fallbacks are used only when no preferences object exists. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences appPrefs = getAppPreferences();
        Playlist.RepeatMode mode = null;
        if (appPrefs != null) {
            String value = appPrefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads the saved shuffle mode. Because the preference has a SEQUENTIAL default, the playlist
     * and service fallbacks are used only when no preferences object exists. valueOf throws
     * IllegalArgumentException for an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences appPrefs = getAppPreferences();
        Playlist.ShuffleMode mode = null;
        if (appPrefs != null) {
            String value = appPrefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private boolean blinkOn = false;

    /**
     * Toggles the current-time label on each tick while paused. stopBlinking stops it and leaves
     * the label visible. Ticks before the label has been looked up do nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. The duration and title are left
     * alone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String timeStr;
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        timeStr = TimeFormatter.format(currentPos);
                    } else {
                        // ProgressBar clamps a progress of -1 to 0.
                        seekBar.setProgress(currentPos);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int lastRotation = -1;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    MetadataFetchTask trackInfoTask;
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean cacheServiceBound;
    volatile String lastBadHtml;
    private boolean inConfigChange;
    private int toolbarColor;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Controls are refreshed before the playlists are reconciled; the adapter is updated
            // separately below.
            updateControls();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();

                // Prefer the playlist currently being used by the service,
                // but if there isn't one, use the original passed to us
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service's instance is adopted only when it matches ours, so the list and
                    // controls act on the very object being played. A service playlist that does
                    // not match is left untouched, and ours is not handed over.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayOnReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnReady(false);
                }

                // The same auto-play rule applies as in refreshList. A track index from the
                // launching intent takes priority over autoPlayPending, and both are cleared, so
                // whichever path first sees both playlist and service acts on the request once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    final String CACHE_FILENAME = "Audio606976_cache.dat";

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            // The current cache file is set before this activity's own cache file is merged in.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playbackSession = null;
        }
    };

    private final Handler handler = new Handler();

    // Keeps the service's playlist in step with a newly loaded copy of ours.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // If the service still holds exactly our old playlist, the new copy is taken as
                // is. Otherwise the new copy must match the service's playlist, and the track the
                // service is on is carried across to it.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A different playlist is playing, so the service keeps it and is not
                        // handed the new copy.
                        return;
                    }
                    // The service's own index is trusted only when it points at the item actually
                    // being played. Otherwise the item is looked up in the new copy, first as an
                    // item and then by URL; -1 means it was not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new copy, leaves the copy's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new copy takes over the service's playback state, so the list shows the same
                // state as the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is also reached when the service has no playlist yet. The new copy becomes the
            // service's playlist and its queue position restarts at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Mirrors service broadcasts into the controls. All of them are ignored while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.sollezo.laylay.joker.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.sollezo.laylay.joker.extra.STATE");
                intent.getIntExtra("com.sollezo.laylay.joker.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();
                        // A stopped player clears the title unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sollezo.laylay.joker.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.sollezo.laylay.joker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.sollezo.laylay.joker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.sollezo.laylay.joker.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. While stopped, any other text is blanked unless the
                // title already shows the no-track text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.sollezo.laylay.joker.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.sollezo.laylay.joker.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.sollezo.laylay.joker.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
            if ("com.sollezo.laylay.joker.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sollezo.laylay.joker.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the local playlist is replaced. The service gets the new
                // copy only if it has no playlist, or its playlist matched the old local one.
                boolean updateService = true;
                if (audioService == null || (audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().matches(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio606976_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    // The loaded copy takes the modes from preferences, not from the saved file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back at once, so the file holds the modes just applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || (audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().matches(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio606976_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden even when no expanded playlist was cached.
                hideRefreshAction();
            } else if ("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.sollezo.laylay.joker.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen. The result code is not used;
        // whether the user granted the right is read from canWriteSettings instead. The flow
        // continues with the storage permission step only if a request is still pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The track-info view is inflated each time this dialog is created and kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater layoutInflater = LayoutInflater.from(Audio606976.this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            dismissLoadingState();
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Before API 23 (M) there is no per-app write-settings switch, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void stopBlinking() {
        // Stop blinking and show the current time again
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606976_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio606976_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                // 如果存根失败
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton i = (ImageButton) findViewById(R.id.prev);
        if (i != null) {
            i.setOnClickListener(this);
        }
        i = (ImageButton) findViewById(R.id.next);
        if (i != null) {
            i.setOnClickListener(this);
        }
        i = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (i != null) {
            i.setOnClickListener(this);
        }
        i = (ImageButton) findViewById(R.id.indicator_repeat);
        if (i != null) {
            i.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleId == -1) {
            fallbackTitleId = AppInfo.getTitleId(this);
        }

        boolean gettingTrackInfo;
        // The keys read here have to match those written in onSaveInstanceState, including the
        // spelling of LastBad7Html.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. A track index given here is consumed by refreshList or
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is still busy, no new load starts. Expandability is recomputed only on
        // a fresh start, because a restored instance already has it from saved state.
        if (Audio606976_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio606976_track_types, R.array.Audio606976_track_files);
            }

            if (Audio606976_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable lists are loaded from the saved file, accepting a copy up to 24 hours
            // old, or 0 when a track-info dialog is being restored. Fixed lists are built directly
            // from the resource arrays without the manager.
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio606976_track_types, R.array.Audio606976_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = PLAYLIST_KEY;
                expander = expander.withResources(this,
                        R.array.Audio606976_track_files, R.array.Audio606976_track_titles, R.array.Audio606976_track_descriptions, R.array.Audio606976_track_types);

                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff asks applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(0xffffffff);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Before the menu existed, showRefreshAction could only set startProgressWhenReady; that
        // request is replayed here once the refresh item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes; repeat falls back to the off
        // entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    int trackInfoScrollY;
    private View trackInfoView;
    private MenuItem refreshMenuItem;

    /**
     * Fills the track-info dialog from the trackInfo fields: each optional section (artist, album,
     * year, stream, description) is shown with its heading and divider only when its text is
     * non-empty. Nothing happens unless the dialog is showing.
     */
    void formatTrackInfo() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView;
            View headingView;
            View lineView;
            TextView textTextView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(titleText);
            }

            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textTextView != null) {
                    textTextView.setText(trackInfoArtist);
                    textTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textTextView != null) {
                    textTextView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textTextView != null) {
                    textTextView.setText(trackInfoAlbum);
                    textTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textTextView != null) {
                    textTextView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textTextView != null) {
                    textTextView.setText(trackInfoYear);
                    textTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textTextView != null) {
                    textTextView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textTextView != null) {
                    textTextView.setText(trackInfoShoutcast);
                    textTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textTextView != null) {
                    textTextView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textTextView != null) {
                    textTextView.setText(trackInfoDescription);
                    textTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // This is posted so the saved scroll offset is applied after the
                        // text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textTextView != null) {
                    textTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs on every showDialog. The track-info dialog is filled by formatTrackInfo. For the
     * progress dialog, it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                formatTrackInfo();
                break;
            case DIALOG_PROGRESS_ID:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // For live streams, stream info is fetched unless the URL equals lastBadHtml;
                    // in that case the dialog opens at once with empty info.
                    if (item.source.isLiveStream()) {
                        if (isNewHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            ShoutcastDownloader shoutcastTask = new ShoutcastDownloader(new Audio606976DownloadListener(this, item));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.url);
                            break;
                        }
                        showShoutcastInfo(item, ShoutcastInfo.empty());
                        break;
                    }
                    pendingTrackInfoItem = item;
                    TrackInfoCallback metadataListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            // The references are cleared before posting, so a later cancel does
                            // not touch a finished task. The title falls back to the item's own
                            // when the metadata has none.
                            dismissLoadingState();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS_ID);
                                    trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0
                                            ? metadata.title : item.title;
                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    prepareTrackInfoView();

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                    };
                    // Bundled assets are opened at folder/url, so folder music and url a.mp3 give
                    // music/a.mp3; a null or empty folder uses url alone. If opening fails, the
                    // dialog shows only the title and description.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            dismissLoadingState();
                            if (handler != null) {
                                handler.post(new Audio606976ShowTrackInfoTask(this, item));
                            }
                        }
                        break;
                    }
                    StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(item.url);
                    break;
                }
                // With no item to fetch for, the progress dialog is removed in a posted task,
                // with a toast, after this preparation has returned.
                if (handler != null) {
                    handler.post(new Audio606976TrackInfoErrorTask(this));
                }
                break;
        }
    }

    /**
     * The scroll offset is read from the dialog only while it is showing; otherwise none is stored
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                int scrollY = v.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable lists re-sync here. Status EXPANDED re-expands from resources, SAVED reloads
     * the file with the 24-hour limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio606976_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio606976.this);

        // bindRequested prevents a second bind while the first connection is still pending; onStop
        // resets both flags.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.sollezo.laylay.joker.audio.action.START", null,
                        Audio606976.this, AudioService.class);
                intent.putExtra("com.sollezo.laylay.joker.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        // Receivers are registered through LocalBroadcastManager, so only broadcasts sent the same
        // way in this process arrive. A null field means not registered; onStop unregisters and
        // clears each one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sollezo.laylay.joker.broadcast.STATE_CHANGED");
            filter.addAction("com.sollezo.laylay.joker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sollezo.laylay.joker.broadcast.POSITION_CHANGED");
            filter.addAction("com.sollezo.laylay.joker.broadcast.TRACK_CHANGED");
            filter.addAction("com.sollezo.laylay.joker.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sollezo.laylay.joker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sollezo.laylay.joker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateControls();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                getBroadcastEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                // Share text prefers the service's current title and URL when it has media, then
                // the local playlist's current item, then the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    // The no-track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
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
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getTitle(this, fallbackTitleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act only once a playlist is loaded.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio606976.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action, as set up in
        // onCreateContextMenu. ContextMenu.NONE - 1 is -1, and such items go to the superclass
        // untouched.
        int itemIndex = item.getItemId();
        if (itemIndex == ContextMenu.NONE - 1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Only the item is recorded and the progress dialog opened; the fetch itself starts in
        // onPrepareDialog.
        if (groupId == CONTEXT_MENU_GET_TRACK_INFO_GROUP_ID) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS_ID);
                }
            }
            return true;
        }
        // Each case returns true even when it does nothing, so the event never reaches the
        // superclass. Only unknown group ids fall through to default.
        switch (groupId) {
            case CONTEXT_MENU_RINGTONE_GROUP_ID:
                // Without the right to change system settings, the user is first sent to the
                // settings screen; otherwise the flow goes straight to the storage permission
                // step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, itemIndex);
                        return true;
                    } else {
                        requestSettingsPermissionAndSet(1, itemIndex);
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemIndex);
                        return true;
                    } else {
                        requestSettingsPermissionAndSet(2, itemIndex);
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_ALARM_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemIndex);
                        return true;
                    } else {
                        requestSettingsPermissionAndSet(3, itemIndex);
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_SHARE_GROUP_ID:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getTitle(this, fallbackTitleId));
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
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_PLAY_AND_CACHE_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from NextId.next(). With
                        // flags 0, a matching PendingIntent under the same code would be reused
                        // with its old extras, so this keeps this track's index, title and
                        // playlist.
                        int requestCode = NextId.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.sollezo.laylay.joker.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.sollezo.laylay.joker.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.sollezo.laylay.joker.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.sollezo.laylay.joker.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.sollezo.laylay.joker.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio606976_PlaylistManager.getPreferenceKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.sollezo.laylay.joker.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio606976_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.sollezo.laylay.joker.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NextId.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the request goes straight to it. Otherwise
                        // the service is started with the same play PendingIntent passed as an
                        // extra.
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.url, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.sollezo.laylay.joker.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sollezo.laylay.joker.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.sollezo.laylay.joker.extra.AUTOPLAY", true);
                            intent.putExtra("com.sollezo.laylay.joker.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }

                        getBroadcastEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.sollezo.laylay.joker.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.sollezo.laylay.joker.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.sollezo.laylay.joker.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_ENQUEUE_GROUP_ID:
            case CONTEXT_MENU_PLAY_GROUP_ID:
                playTrack(itemIndex);

                getBroadcastEventName();
                getActivityTitleForAnalytics();

                return true;

            case CONTEXT_MENU_PAUSE_GROUP_ID:
                if (audioService != null && playlist != null && playlist.matches(audioService.getCurrentPlaylist()) && playlist.isPlayable(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnReady(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio606976.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case CONTEXT_MENU_STOP_GROUP_ID:
                if (audioService != null && playlist != null && playlist.matches(audioService.getCurrentPlaylist()) && playlist.isPlayable(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnReady(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio606976.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case CONTEXT_MENU_PLAY_AT_START_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean updatePosition = false;
                    // Restarting at 0 seeks the player only when this playlist is the one playing.
                    // When the cache service is bound, the stored resume position for the track's
                    // URL is also reset, in either case.
                    if (playlist.matches(audioService.getCurrentPlaylist()) && playlist.isPlayable(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(itemIndex), 0);
                        }
                        updatePosition = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(itemIndex), 0);
                        updatePosition = true;
                    }

                    if (updatePosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Deletion goes through the bound service when there is one; otherwise the
                        // cache service is started with a delete action for the track URL.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.sollezo.laylay.joker.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.sollezo.laylay.joker.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types passed to requestStoragePermissionAndSet. An empty
        // grantResults counts as denied. The pending pair is cleared after every result, including
        // codes handled by the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause.
        savePreferences();

        inConfigChange = false;
    }

    @Override
    protected void onStop() {
        // Mirrors onStart. The playlist is saved unless the manager is already saving it. Cached
        // views are dropped so the next start looks them up again.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio606976_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending, or a service that disconnected, is unbound too.
        if (bindRequested) {
            unbindService(audioConnection);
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
    protected void onDestroy() {
        // Cancels any pending metadata fetch and drops the pending item and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // An opaque white swatch is treated as no color and leaves the controls background
        // unchanged. titleColor is passed on, and white there again means derive from the
        // theme.
        if (swatchColor != 0xffffffff) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Without a menu item, the request is kept in startProgressWhenReady, which
     * onCreateOptionsMenu and saved state carry forward.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's fields off the main
         * thread.
         */
        Audio606976 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReady = CachePreferences.isSyncEnabled();
                boolean downloadAllowed = CachePreferences.isPrefetchEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getCurrentPlaylist());
                    // isCurrent is only used together with samePlaylist, so the empty item here
                    // just fills the slot.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked for each item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // An entry marked available loses that mark when storage is
                                    // not ready or its file is gone.
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded once downloads are allowed,
                                // skipping tracks that are not cacheable or are live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the player: STREAMING or PLAYING while it
                            // plays, PAUSED when paused, and unchanged in any other state.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only file availability is reconciled and playback
                    // states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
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

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
