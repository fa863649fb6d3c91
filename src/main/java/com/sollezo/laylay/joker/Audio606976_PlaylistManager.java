package com.sollezo.laylay.joker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service για τη διαχείριση της playlist. Εκτελεί τις εντολές
 * για τη φόρτωση, την επέκταση ή την αποθήκευση της playlist
 * μέσω των βοηθητικών κλάσεων της {@link Playlist}.
 * <p/>
 * Οι λειτουργίες εκτελούνται στο thread του intent service,
 * παράλληλα με το κυρίως thread της εφαρμογής, και τα αποτελέσματά
 * τους αποστέλλονται ως τοπικά broadcasts.
 *
 * @see IntentService
 */
public class Audio606976_PlaylistManager extends IntentService {

    /**
     * Η τρέχουσα playlist που μπορεί να είναι σε προετοιμασία ή να
     * έχει πλήρως φορτωθεί στη μνήμη του μηχανήματος.
     */
    private static Playlist currentPlaylist;

    /**
     * Το αντικείμενο που φορτώνει ή αποθηκεύει την playlist.
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * The variable {@code status} is volatile in order to guarantee
     * visibility of changes among different threads, i.e. between the
     * callbacks of the activity and the service thread. All changes
     * to the value of {@code status} are made by the service itself.
     *
     * @see #setStatus(PlaylistStatus)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The broadcaster is used for sending local broadcasts from the
     * service thread to the rest of the application.
     *
     * @see android.support.v4.content.LocalBroadcastManager
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Το αντικείμενο που εκτελεί την επέκταση της τρέχουσας playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Σημαία ακύρωσης. Λειτουργεί με τον ίδιο τρόπο όπως και η
     * {@code status}: ορίζεται όταν ζητηθεί ακύρωση και ελέγχεται
     * κατά την εκτέλεση των ενεργειών του service.
     *
     * @see #onHandleIntent(Intent)
     * @see #onStartCommand(Intent, int, int)
     */
    private volatile boolean cancelled;

    /**
     * Απαιτείται η δήλωση ενός προεπιλεγμένου κατασκευαστή σύμφωνα με
     * τη σύμβαση για IntentService.
     */
    public Audio606976_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audio606976_PlaylistManager");
    }

    /**
     * Φτιάχνει ένα intent κατάλληλο για εκκίνηση του service ώστε να
     * φορτώσει σε ασύγχρονη μορφή τα στοιχεία της playlist από το καθορισμένο
     * αρχείο.
     *
     * @param context  Το context από το οποίο ζητείται η φόρτωση της
     *                 playlist.
     * @param filename Το όνομα του αρχείου που περιέχει την playlist.
     * @return Το {@link Intent} που φτιάχτηκε και μπορεί να αποσταλεί
     * στο service με τη μέθοδο
     * {@link android.content.ContextWrapper#startService(Intent)}.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent("com.sollezo.laylay.joker.Audio606976.PlaylistManager.action.LOAD", null, context,
                Audio606976_PlaylistManager.class);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check, so loads started with this intent never
        // end as STALE.
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Φορτώνει την playlist από το αρχείο με όνομα {@code filename}.
     * Αν ορίζεται θετικό όριο ηλικίας {@code maxAge} και το αρχείο
     * είναι παλαιότερο, η κατάσταση γίνεται {@link PlaylistStatus#STALE}.
     *
     * @param filename Το όνομα του αρχείου που αντιστοιχεί στην
     * playlist η οποία ζητήθηκε.
     * @param maxAge Η μέγιστη επιτρεπόμενη ηλικία των αποθηκευμένων
     * δεδομένων σε χιλιοστά του δευτερολέπτου.
     * @return η playlist που διαβάστηκε ή {@code null}.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // A new loader is made for each load. It is kept in the field so that onStartCommand and
        // onDestroy can cancel it from the main thread.
        store = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        try {
            long currentTime = System.currentTimeMillis();
            store.load(this, filename);

            // On cancel or failure the status is left as the caller set it. The caller decides
            // what to report from the loader's state.
            if (store.isCancelled()) {
                return null;
            }
            if (store.hasFailed()) {
                return null;
            }

            // Age is measured from the time taken before the load, so time spent loading does not
            // count. Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before that
            // time, the age of 90,000,000 exceeds maxAge and the playlist is reported STALE.
            long age = currentTime - store.savedAtMillis;

            // A maxAge of zero or less turns the age check off. A negative age, meaning a
            // timestamp later than the current time, counts as stale whenever the check is on.
            if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = store.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.notifyPlaylistLoaded(playlist);

        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Ανακτά από τα {@code SharedPreferences} του service την
     * τρέχουσα κατάσταση του service.
     *
     * @param context Το {@link android.content.ContextWrapper} για το
     * οποίο ζητείται η κατάσταση.
     * @return Η τρέχουσα κατάσταση ή {@link PlaylistStatus#UNKNOWN}
     * αν δεν έχει αποθηκευτεί.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.sollezo.laylay.joker.Audio606976.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a constant, so
            // renaming or removing a PlaylistStatus constant breaks reading a value stored
            // earlier.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }

        return status;
    }

    /**
     * @return Το πρόθεμα των ονομάτων του service.
     */
    public static String getPreferenceKeyPrefix() {
        // This is the preference file name followed by a dot.
        return "com.sollezo.laylay.joker.Audio606976.PlaylistManager.";
    }

    /**
     * @param currentPlaylist Η τρέχουσα playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // The field is static, so the playlist is shared by all instances and outlives the service
        // within the process.
        Audio606976_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Αποθηκεύει την playlist στο αρχείο με το δοσμένο όνομα και
     * ειδοποιεί για το αποτέλεσμα μέσω broadcast.
     *
     * @param playlist Η playlist που πρέπει να αποθηκευτεί.
     * @param filename Το όνομα του αρχείου.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // This replaces any loader from an earlier load. onDestroy leaves it alone while the
            // status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);

            boolean saved;
            try {
                store.save(this, filename);
                // SAVED is set only when save returns without throwing. An IOException leads to
                // ERROR_SAVING below.
                setStatus(PlaylistStatus.SAVED);
                saved = true;

            } catch (IOException ioe) {
                ioe.printStackTrace();
                saved = false;
            }

            if (saved) {
                Intent intent = new Intent();
                intent.setAction("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", filename);

                // LocalBroadcastManager delivers to receivers on the main thread, not on this
                // worker thread.
                broadcaster.sendBroadcast(intent);
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Ορίζει την τρέχουσα κατάσταση {@code status} του service και
     * την αποθηκεύει στα {@link SharedPreferences} του service.
     *
     * @param status Η νέα κατάσταση.
     */

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preference file name and the "STATUS" key must match those in readStatus. The stored
        // value lets the static queries see the state without an instance of the service, and it
        // outlives the service.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.sollezo.laylay.joker.Audio606976.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() blocks until written. It is called only from the worker thread, so the
                // main thread is not blocked.
                editor.commit();
            }
        }
    }

    /**
     * Αποστέλλει broadcast σφάλματος με την τρέχουσα κατάσταση.
     *
     * @param filename   Το όνομα του αρχείου ή {@code null}.
     * @param playlistId Το αναγνωριστικό της playlist ή {@code null}.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is read when this runs, so callers set the error status before calling.
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * @return Το αντικείμενο που αντιστοιχεί στην τρέχουσα playlist
     */
    static Playlist getCurrentPlaylist() {
        return Audio606976_PlaylistManager.currentPlaylist;
    }

    /**
     * Ελέγχει εάν η τρέχουσα ενέργεια που εκτελεί το service
     * έχει σαν αντικείμενο την επέκταση της τρέχουσας playlist.
     *
     * @param context Το {@link android.content.ContextWrapper} για το
     * οποίο ζητείται η κατάσταση.
     * @return true αν το service βρίσκεται στην κατάσταση επέκτασης.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Ελέγχει εάν το service είναι απασχολημένο εκτελώντας μία
     * από τις ενέργειες φόρτωσης ή επέκτασης της playlist.
     *
     * @param context Το {@link android.content.ContextWrapper} για το
     * οποίο ζητείται η κατάσταση.
     * @return true εφόσον το service εκτελεί φόρτωση ή επέκταση
     * της playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // These checks read the persisted value, which may have been written by an earlier service
        // instance or process.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Ελέγχει εάν η διαχείριση της playlist βρίσκεται είτε στη διαδικασία
     * επέκτασης είτε σε εκείνη της αποθήκευσής της.
     *
     * @param context Το {@link android.content.ContextWrapper} για το
     * οποίο ζητείται η κατάσταση.
     * @return true εφόσον η διαχείριση της playlist βρίσκεται είτε στη
     * διαδικασία επέκτασης είτε σε εκείνη της αποθήκευσής της.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Κατά τη δημιουργία του service αρχικοποιεί τον
     * {@link LocalBroadcastManager} του.
     *
     * @see android.support.v4.content.LocalBroadcastManager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcaster is set whenever the
        // worker thread uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Ακυρώνει τη φόρτωση ή την επέκταση που βρίσκεται σε εξέλιξη
     * πριν τον τερματισμό του service.
     */
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled on destroy. Only a loader that is started or
        // running is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (store != null) &&
                (store.isStarted() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Διεκπεραιώνει τις εργασίες του service σύμφωνα με την ενέργεια
     * του intent: φόρτωση, επέκταση ή αποθήκευση της playlist.
     *
     * @param intent Το intent με το οποίο αποστέλλεται η ζήτηση.
     * @see android.app.IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        Playlist playlist;
        String action = intent.getAction();

        if ("com.sollezo.laylay.joker.Audio606976.PlaylistManager.action.LOAD".equals(action)) {

            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
            // true from this point.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME");
            // The one-day default of 24 × 60 × 60 × 1000 = 86,400,000 ms applies only when the
            // extra is absent, not to intents made by createLoadIntent.
            long maxAge = intent.getLongExtra("com.sollezo.laylay.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAge);

            // Any of the three signals, the flag set by onStartCommand, a cancelled loader or a
            // cancelled expander, turns the result into CANCELLED_LOADING even if a playlist was
            // read.
            if (cancelled ||
                    ((store != null) && store.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the new one.
                Audio606976_PlaylistManager.currentPlaylist = playlist;
                broadcast.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(broadcast);
                return;
            }

            Intent broadcast = new Intent();
            broadcast.setAction("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcast);
            return;
        }

        if ("com.sollezo.laylay.joker.Audio606976.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Ζητείται η επέκταση της playlist η οποία επιχειρείται
            // πάντοτε μόνο για την τρέχουσα playlist. Εάν ωστόσο η
            // playlist αυτή δεν είναι διαθέσιμη τότε η ενέργεια
            // αποτυγχάνει.

            Playlist currentPlaylist = Audio606976_PlaylistManager.currentPlaylist;
            // playlistId is null only when there is no current playlist, and then the error
            // broadcast carries no playlist id extra.
            String playlistId = (currentPlaylist != null) ?
                    currentPlaylist.id : null;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Ανάκτηση όλων των παραμέτρων από το intent που αφορούν την
            // επέκταση της playlist.

            int filesResId = intent.getIntExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.sollezo.laylay.joker.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.sollezo.laylay.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.sollezo.laylay.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            // An empty filename disables the save, but a missing one does not. In that case
            // savePlaylist ends in ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(intent.getStringExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME")) &&
                    intent.getBooleanExtra("com.sollezo.laylay.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            String filename = intent.getStringExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME");

            // Εάν επιχειρήθηκε η ακύρωση της ενέργειας επέκτασης της playlist
            // αποστέλλεται ένα αρμόδιο σήμα.

            if (cancelled) {
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);

                // Εάν δεν επιχειρήθηκε η ακύρωση της ενέργειας επέκτασης
                // της playlist προωθείται η εκτέλεσή της. Αν δεν υπάρχει
                // πρόσβαση στους πόρους της εφαρμογής η επέκταση
                // αποτυγχάνει.

            } else {
                Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {

                    // Δημιουργείται ένα κατάλληλο αντικείμενο επέκτασης της
                    // playlist.

                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                    // Ο expander παίρνει τις ρυθμίσεις της τρέχουσας playlist
                    // και τα δεδομένα από τους πόρους της εφαρμογής και
                    // παράγει την επεκταμένη playlist.

                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    expander.description = currentPlaylist.description;
                    expander.imageUrl = currentPlaylist.imageUrl;
                    expander.author = currentPlaylist.author;
                    expander.category = currentPlaylist.category;

                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }

            // Εάν ο expander ακυρώθηκε κατά την εκτέλεση του παρόντος
            // intent ακυρώνεται η εκτέλεσή του.

            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Εάν η επέκταση της playlist πραγματοποιήθηκε, η επεκταμένη
            // playlist γίνεται η τρέχουσα.

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion. The local
                // variable still holds it, and the static is replaced only below.
                AudioService.notifyPlaylistExpanded(currentPlaylist);

                Intent broadcast = new Intent();
                broadcast.setAction("com.sollezo.laylay.joker.Audio606976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // As with loading, the static is replaced before the broadcast is sent.
                Audio606976_PlaylistManager.currentPlaylist = playlist;
                broadcast.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                broadcaster.sendBroadcast(broadcast);

                // Αποθήκευση της επεκταμένης playlist, εφόσον ζητήθηκε.

                if (saveAfterExpanding) {
                    // This runs after PLAYLIST_EXPANDED is sent. The status then moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }

            } else if (!cancelled) {
                // A cancel already reported CANCELLED_EXPANDING above.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        // Αποθήκευση της τρέχουσας playlist.

        if ("com.sollezo.laylay.joker.Audio606976.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio606976_PlaylistManager.currentPlaylist, intent.getStringExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME"));
            return;
        }

        if ("com.sollezo.laylay.joker.Audio606976.PlaylistManager.action.CANCEL".equals(action)) {
            // Η ακύρωση εκτελείται στο onStartCommand.
            return;
        }
    }

    /**
     * Χειρίζεται την ακύρωση αμέσως, πριν το intent μπει στην ουρά
     * του service.
     *
     * @see android.app.IntentService#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel reaches the loader and expander
        // while the worker thread is still busy with an earlier intent.
        if ((intent != null) &&
                "com.sollezo.laylay.joker.Audio606976.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
