/*
 * Drives AudioCacheService through its intents under Robolectric against a local HTTP server, and
 * runs every worker IntentService by hand on the test thread. setUp registers one receiver for the
 * broadcast actions of the cache, downloader, loader and updater, and every broadcast lands in
 * sent. The find and states helpers search sent after idling the main looper. Started services
 * never run by themselves: take pulls the next start request for a class from the application's
 * queue, and run builds that service and calls onHandleIntent directly. Services made through
 * create are remembered and destroyed in tearDown.
 */
package com.sollezo.laylay.joker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action and extra name used in these tests.
     */
    private static final String P = "com.sollezo.laylay.joker.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order. Tests clear it when only later events matter.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private StandInServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        server = new StandInServer(0);
        server.start();
        // Initialised before create, because create runs the service's onCreate.
        CachePreferences.init(app);
        cache = create(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Each group has the form Component:NAME,NAME and expands to actions such as P +
        // "FileDownloader.broadcast.PROGRESS".
        for (String a : ("AudioCache:DOWNLOADED,ERROR,ALREADY_IN_CACHE,DELETED,SAVED,LOADED,STATUS_CHANGE;"
                + "FileDownloader:DOWNLOADING,PROGRESS,DOWNLOADED,CANCELLED,ERROR;AudioCacheLoader:FILE_NOT_FOUND;"
                + "AudioCacheUpdater:SAVED").split(";")) {
            String[] parts = a.split(":");
            for (String name : parts[1].split(",")) {
                filter.addAction(P + parts[0] + ".broadcast." + name);
            }
        }
        // Adding CATEGORY_DEFAULT lets intents carrying that category match as well. Intents with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Services stay registered with the process-wide LocalBroadcastManager until destroyed. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        server.stop();
    }

    private <T extends Service> T create(Class<T> c) {
        // The controller runs onCreate and is kept, so tearDown can destroy the service.
        ServiceController<T> controller = Robolectric.buildService(c).create();
        services.add(controller);
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds in all. The main looper is idled
        // between polls so that broadcasts posted from worker threads get delivered. The final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first broadcast of that action ("FileDownloader.broadcast.X" etc.), or null. */
    private Intent find(String action) {
        // Idles first, so broadcasts still queued on the main looper reach the receiver before the
        // search.
        idle();
        for (Intent i : sent) {
            if (i.getAction().equals(P + action)) {
                return i;
            }
        }
        return null;
    }

    /** The states an item went through, without repeats. */
    private List<String> states(String url) {
        List<String> states = new ArrayList<>();
        for (Intent i : sent) {
            String state = i.getStringExtra(P + "extra.STATUS");
            // Only broadcasts whose extra.FILE equals the url count, and a state equal to the
            // previous one is dropped. So QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED yields
            // three entries.
            if (url.equals(i.getStringExtra(P + "extra.FILE")) && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                states.add(state);
            }
        }
        return states;
    }

    private void start(String action, String url) {
        // Calls onStartCommand directly with start id 1 and idles the looper, instead of going
        // through startService.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url), 0, 1);
        idle();
    }

    /** The next service started for that class; services started before it are passed over. */
    private Intent take(Class<?> c) {
        Intent i;
        // getNextStartedService removes each request it returns, so requests for other classes met
        // on the way are dropped from the queue.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(c.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Creates the IntentService for the next request of its class and handles the request. */
    private <T extends IntentService> T run(Class<T> c) {
        Intent i = take(c);
        assertNotNull(c.getSimpleName(), i);
        T service = Robolectric.buildIntentService(c, i).create().get();
        // onHandleIntent is protected in IntentService, so the call goes through each worker's own
        // type. Any class not matched is treated as AudioCacheUpdater.
        if (service instanceof FileDownloader) {
            ((FileDownloader) service).onHandleIntent(i);
        } else if (service instanceof AudioCacheLoader) {
            ((AudioCacheLoader) service).onHandleIntent(i);
        } else if (service instanceof AudioCacheSaver) {
            ((AudioCacheSaver) service).onHandleIntent(i);
        } else {
            ((AudioCacheUpdater) service).onHandleIntent(i);
        }
        // Idling delivers the worker's broadcasts before the caller checks them.
        idle();
        return service;
    }

    private String download(String path) {
        // Queues a download and runs the first pending FileDownloader request at once, then
        // returns the url.
        String url = server.url(path);
        start("DOWNLOAD", url);
        run(FileDownloader.class);
        return url;
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the download notification by its id; it returns null once the notification has
        // been cancelled.
        return shadowOf(nm).getNotification(R.id.audio_download_notification);
    }

    // With the foreground notification kept while a second download runs.
    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        String url = server.url("/audio/x.wav");
        start("DOWNLOAD", url);
        start("DOWNLOAD", server.url("/audio/y.wav"));
        // Nothing has been run yet, so the first request is still QUEUED while a second one waits
        // behind it.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
        run(FileDownloader.class);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        CacheItem item = cache.getItem(url);
        assertTrue(item.pinned);
        byte[] served;
        // Fetches the same url again so the served bytes can be compared with the cached file.
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(served.length, find("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        Intent done = find("FileDownloader.broadcast.DOWNLOADED");
        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(item.path, done.getStringExtra(P + "extra.TO_PATH"));
        // This test never calls setCurrentFilename, and the filename extra comes back empty.
        assertEquals("", done.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        assertEquals(url, find("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(new File(item.path).getName(), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The y.wav download is still pending, so the service stays in the foreground. Only
        // running it lets the service leave the foreground and removes the notification.
        assertFalse(shadowOf(cache).isForegroundStopped());
        run(FileDownloader.class);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(notification());
    }

    @Test
    public void downloadAndPlayStartsTheTrackOnceTheFileIsIn() {
        // Every source reports a 2000 ms duration with no preparation delay, so the player can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        String url = server.url("/audio/p.wav");
        AudioService audio = create(AudioService.class);
        audio.setPlaylist(new Playlist.PlaylistExpander(P + "Audio606968", "Test")
                .addTracks(new String[]{url}, new String[]{"P"}, new String[]{""}, new String[]{"file"}).build());
        Intent play = new Intent(audio.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0);
        // The PendingIntent wraps a PLAY of track 0. When the download ends it is sent, which
        // appears as a started AudioService request that is taken below.
        cache.downloadItem(url, false, true, PendingIntent.getService(app, NextId.next(), play, PendingIntent.FLAG_IMMUTABLE));
        run(FileDownloader.class);
        // That request is handed to AudioService by hand, like every other start in these tests.
        audio.onStartCommand(take(AudioService.class), 0, 1);
        idle();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("P", audio.getCurrentItem().title);
    }

    @Test
    public void readyItemIsNotFetchedAgain() {
        String url = download("/audio/x.wav");
        start("DOWNLOAD", url);
        // A READY item answers with ALREADY_IN_CACHE and starts no FileDownloader.
        assertEquals(url, find("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertNull(take(FileDownloader.class));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
    }

    @Test
    public void refusedAndFailedDownloadsLeaveNoFile() {
        for (String path : new String[]{"/page.html", "/nothing.wav"}) {
            // Cleared on each pass, so find sees only this path's broadcasts.
            sent.clear();
            String url = download(path);
            assertNotNull(path, find("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertNotNull(find("AudioCache.broadcast.ERROR"));
            CacheItem item = cache.getItem(url);
            assertEquals(CacheItem.CacheState.ERROR, item.state);
            // Whether the server refuses the page or fails the file, the item ends in ERROR with
            // neither the file nor its .part left behind.
            assertFalse(new File(item.path).exists() || new File(item.path + ".part").exists());
        }
    }

    // A queued download, then a running one, each cancelled.
    @Test
    public void cancelStopsQueuedAndRunningDownloads() throws Exception {
        String url = server.url("/stream");
        start("DOWNLOAD", url);
        // The request is taken but not handled, so the download is still only queued when it is
        // cancelled.
        Intent request = take(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        cache.cancelDownload(url);
        // cancelDownload reaches the downloader as another start request, which is delivered with
        // a new start id before the queued request is handled.
        downloader.onStartCommand(take(FileDownloader.class), 0, 2);
        downloader.onHandleIntent(request);
        idle();
        assertNotNull(find("FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);

        start("DOWNLOAD", url);
        Intent running = take(FileDownloader.class);
        // The second request runs on its own thread, so the test can cancel it while the transfer
        // is under way.
        Thread thread = new Thread(() -> downloader.onHandleIntent(running));
        thread.start();
        String path = running.getStringExtra(P + "extra.TO_PATH");
        // A non-empty .part file shows the transfer has started before the cancel is sent.
        await(() -> new File(path + ".part").length() > 0);
        cache.cancelDownload(url);
        downloader.onStartCommand(take(FileDownloader.class), 0, 3);
        // Waits up to 3 s for the worker to see the cancel and return, then checks that it did.
        thread.join(3000);
        assertFalse(thread.isAlive());
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        // The cancel ends the last download, so the service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = download("/audio/x.wav");
        File file = new File(cache.getCachePath(url));
        start("DELETE", url);
        // The DELETED broadcast can come after several looper turns, so it is polled for.
        await(() -> find("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).pinned);
        // Deleting unpins the item and drops its file, but the item keeps state READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
    }

    @Test
    public void mapIsSavedAndReadBackByAnotherInstance() {
        // Setting a map filename starts a loader request. The file does not exist yet, so the
        // loader reports FILE_NOT_FOUND.
        cache.setCurrentFilename("saved.dat");
        run(AudioCacheLoader.class);
        assertNotNull(find("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        String url = download("/audio/x.wav");
        // The finished download starts a saver, which is run before the progress update.
        run(AudioCacheSaver.class);
        cache.setItemProgress(url, 1234);
        // An explicit SAVE_CACHE after the update writes position 1234, and its saver runs in the
        // foreground.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        assertNotNull(shadowOf(run(AudioCacheSaver.class)).getLastForegroundNotification());
        assertNotNull(find("AudioCache.broadcast.SAVED"));
        String path = cache.getCachePath(url);
        // The instance created in setUp is index 0. It is removed here so tearDown does not
        // destroy it a second time.
        services.remove(0).destroy();
        AudioCacheService.registerCacheMap("saved.dat", null);

        AudioCacheService other = create(AudioCacheService.class);
        other.setCurrentFilename("saved.dat");
        run(AudioCacheLoader.class);
        assertNotNull(find("AudioCache.broadcast.LOADED"));
        CacheItem item = other.getItem(url);
        // The second instance gets state DOWNLOADED, pinned, path and position 1234 back from the
        // file alone.
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(path, item.path);
        assertEquals(1234, item.position);
    }

    @Test
    public void mergeJoinsAnotherInstanceOnce() throws Exception {
        String url = server.url("/audio/m.wav");
        cache.setItemStatus(url, CacheItem.CacheState.PAUSED);
        cache.setItemProgress(url, 500);
        // The FILENAME extra saves this PAUSED item at 500 ms into other.dat rather than into the
        // current map.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "other.dat"), 0, 1);
        run(AudioCacheSaver.class);
        services.remove(0).destroy();

        AudioCacheService current = create(AudioCacheService.class);
        current.setCurrentFilename("current.dat");
        run(AudioCacheLoader.class);
        // current holds its own QUEUED item, which must still be cached after the merge.
        current.setItemStatus(server.url("/audio/c.wav"), CacheItem.CacheState.QUEUED);
        current.mergeCache("other.dat");
        // mergeCache starts a loader request for other.dat, which is run here.
        run(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheState.PAUSED, current.getItem(url).state);
        assertEquals(500, current.getItem(url).position);
        assertTrue(current.isCached(server.url("/audio/c.wav")));
        // The merged file is deleted after loading. A second merge therefore finds no file and
        // starts no loader.
        await(() -> !app.getFileStreamPath("other.dat").exists());
        current.mergeCache("other.dat");
        assertNull(take(AudioCacheLoader.class));
    }

    @Test
    public void downloadOfAnotherInstanceIsRecordedInItsMap() throws Exception {
        // The autoplay target is a plain broadcast, so the test can count how often it is sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.setCurrentFilename("a.dat");
        String url = server.url("/audio/u.wav");
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        // The map filename changes to b.dat while the download is still pending. The finished
        // download is then recorded into a.dat by an AudioCacheUpdater running in the foreground.
        cache.setCurrentFilename("b.dat");
        run(FileDownloader.class);
        assertNotNull(shadowOf(run(AudioCacheUpdater.class)).getLastForegroundNotification());
        Intent saved = find("AudioCacheUpdater.broadcast.SAVED");
        String path = saved.getStringExtra(P + "extra.PATH");
        assertEquals(url, saved.getStringExtra(P + "extra.KEY"));
        assertTrue(saved.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals(play, saved.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        // The autoplay intent is sent exactly once.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
        // This instance, now on b.dat, does not list the url, while a.dat on disk holds it as
        // DOWNLOADED and pinned.
        assertFalse(cache.isCached(url));
        CacheItem item = AudioCacheMap.load(app, "a.dat").getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned && new File(path).exists() && path.equals(item.path));
    }

    // Rules: the counter falls back to zero however a download ends, and a request that starts no
    // downloader (already in cache) is not counted.
    @Test
    public void foregroundEndsWithTheLastDownloadHoweverItEnds() {
        String url = download("/audio/x.wav");
        start("DOWNLOAD", url);
        // x.wav is already in cache, so only /page.html starts a downloader. Its failed run must
        // bring the count back to zero.
        start("DOWNLOAD", server.url("/page.html"));
        assertFalse(shadowOf(cache).isForegroundStopped());
        run(FileDownloader.class);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(notification());
    }

    // Rules: entries gathered before the first instance are kept in it.
    @Test
    public void entriesGatheredBeforeTheFirstInstanceAreKeptInIt() {
        String url = server.url("/audio/k.wav");
        // PAUSED is set before any map file is chosen. The state must survive both
        // setCurrentFilename and the loader run that follows it.
        cache.setItemStatus(url, CacheItem.CacheState.PAUSED);
        cache.setCurrentFilename("kept.dat");
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem(url).state);
        run(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem(url).state);
    }

    // Rules: a pending URI is not requested twice until it ends; a ready item whose file is gone
    // is fetched again.
    @Test
    public void pendingAndMissingFilesDecideWhatIsFetched() {
        String page = server.url("/page.html");
        start("DOWNLOAD", page);
        start("DOWNLOAD", page);
        Intent request = take(FileDownloader.class);
        // Two DOWNLOAD requests for a pending page start only one downloader.
        assertNull(take(FileDownloader.class));
        Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        // Once that failed run has ended, the same page can be requested again.
        start("DOWNLOAD", page);
        assertNotNull(take(FileDownloader.class));

        String url = download("/audio/x.wav");
        // Removing the cached file makes the READY item download again instead of answering
        // ALREADY_IN_CACHE.
        assertTrue(new File(cache.getCachePath(url)).delete());
        start("DOWNLOAD", url);
        assertNull(find("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertNotNull(take(FileDownloader.class));
    }
}
