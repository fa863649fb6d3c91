/*
 * Robolectric tests that drive each MetadataFetchTask subclass against a local StandInServer,
 * which is started fresh in setUp and stopped in tearDown. Every callback lands in the shared got
 * list. ShoutcastDownloader reports through listener, which appends ShoutcastInfo objects or "url
 * code" strings. AssetMetadataTask and StreamMetadataTask report a TrackInfo or null through
 * callback. Tags come from ShadowMediaMetadataRetriever and are registered per DataSource before a
 * task runs. Tasks go through run, so nothing reaches got until the main looper is idled.
 */
package com.sollezo.laylay.joker;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Port 0 makes the server take any free loopback port, and getPort gives 0 until start, so url
     * must only be called after setUp.
     */
    private final StandInServer server = new StandInServer(0);
    /** What the listeners got, in order: ShoutcastInfo / TrackInfo objects and "url code" errors. */
    private final List<Object> got = new ArrayList<>();

    private final MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
        @Override
        public void onInfoDownloaded(ShoutcastInfo info) {
            got.add(info);
        }

        @Override
        public void onDownloadError(String url, int code) {
            got.add(url + " " + code);
        }
    };

    /**
     * A null result is appended too, so a failed read shows up as a null entry rather than a
     * missing one.
     */
    private final TrackInfoCallback callback = got::add;

    @Before
    public void setUp() {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the task's background work, then what it posts to the main thread. */
    private void run(MetadataFetchTask task, Object param) throws Exception {
        task.execute(param);
        // Waiting on get only covers the background work; the result is posted to the main looper,
        // and without idling it on the next line got would stay empty.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusComesFrom7Html() throws Exception {
        // Opening /stream and reading one byte ensures the server has counted this listener before
        // 7.html is fetched, giving current 1, peak 1 and one unique address. The try block keeps
        // that connection open through run.
        HttpURLConnection listening = (HttpURLConnection) new URL(server.url("/stream")).openConnection();
        try (InputStream in = listening.getInputStream()) {
            in.read();
            run(new ShoutcastDownloader(listener), server.url("/stream"));
        }
        assertEquals(1, got.size());
        ShoutcastInfo info = (ShoutcastInfo) got.get(0);
        assertEquals(Arrays.asList(1, 1, 1, 32, 1, 128), Arrays.asList(info.currentListeners, info.online,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Silence, Take 1", info.getTitle());
    }

    @Test
    public void noStatusReportsErrorThenEmptyInfo() throws Exception {
        String stream = server.url("/stream");
        // With /7.html answering 404, the downloader reports the stream URL with -1 and then still
        // delivers the empty info, in that order.
        server.setStatusPage(false);
        run(new ShoutcastDownloader(listener), stream);
        assertEquals(Arrays.asList(stream + " -1", ShoutcastInfo.empty()), got);

        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path here returns the same HTML page, so the status request succeeds but the page
        // holds no status line.
        web.createContext("/", exchange -> {
            byte[] page = "<html><body><p>A web page.</p></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        String other = "http://localhost:" + web.getAddress().getPort() + "/;stream.mp3";
        got.clear();
        run(new ShoutcastDownloader(listener), other);
        web.stop(0);
        // -3 rather than -1 shows that the request, even from a ;stream.mp3 URL, reached this
        // server's page instead of failing.
        assertEquals(Arrays.asList(other + " -3", ShoutcastInfo.empty()), got);

        // Nothing listens there any more: another code, which the activities do not remember.
        got.clear();
        run(new ShoutcastDownloader(listener), other);
        assertEquals(2, got.size());
        assertFalse(got.get(0).equals(other + " -1") || got.get(0).equals(other + " -3"));
        // assertSame shows that empty() hands out one shared instance on every error path.
        assertSame(ShoutcastInfo.empty(), got.get(1));
    }

    @Test
    public void statusLineRules() {
        // Six fields and no title do not parse.
        assertNull(ShoutcastInfo.parse("<html><body>1,1,2,32,1,128</body></html>"));
        // One non-number among the numeric fields makes the whole line unparseable.
        assertNull(ShoutcastInfo.parse("<html><body>1,1,2,many,1,128,Title</body></html>"));
        // Upper-case tags and head markup before the line are tolerated, and everything after the
        // sixth comma is kept as the title.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,0,5,10,4,64,Song, with, commas</body></html>");
        assertEquals(0, info.online);
        assertEquals(4, info.uniqueListeners);
        assertEquals("Song, with, commas", info.getTitle());
        assertEquals("", ShoutcastInfo.empty().getTitle());
    }

    @Test
    public void assetTagsAreReadAndDescriptorClosed() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/606968_1.wav");
        // The shadow retriever matches metadata by data source, so this source is built from the
        // same descriptor, offset and length that the task must set for the tags to be found.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        tag(source, "Asset song");
        run(new AssetMetadataTask(callback), fd);
        assertTags((TrackInfo) got.get(0), "Asset song");
        // An invalid descriptor afterwards shows that the task closed the asset file itself.
        assertFalse(fd.getFileDescriptor().valid());
    }

    @Test
    public void remoteOrPathTagsAndUnreadableSource() throws Exception {
        String url = server.url("/audio/song.wav");
        tag(DataSource.toDataSource(url), "Remote song");
        // Registering an exception for this path makes the shadow retriever throw when the task
        // sets it as its source; the task must then deliver null instead of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.mp3"),
                new IllegalArgumentException());
        run(new StreamMetadataTask(callback), url);
        run(new StreamMetadataTask(callback), "/no/such.mp3");
        // One entry per task, in execution order, because run waits for each task before the next
        // starts.
        assertEquals(2, got.size());
        assertTags((TrackInfo) got.get(0), "Remote song");
        assertNull(got.get(1));
    }

    @Test
    public void cancelledTasksDeliverNothing() throws Exception {
        String url = server.url("/audio/song.wav");
        MetadataFetchTask[] tasks = {new ShoutcastDownloader(listener), new StreamMetadataTask(callback)};
        for (MetadataFetchTask task : tasks) {
            task.execute(url);
            // The work is done and its result waits on the main thread, as when the dialog is cancelled.
            task.get(20, TimeUnit.SECONDS);
            // Cancelling after get has returned means the work is already done and only the
            // delivery waiting on the main looper is left; the assertion below requires that this
            // delivery be dropped.
            task.cancel(true);
        }
        shadowOf(getMainLooper()).idle();
        assertEquals(0, got.size());
    }

    private static void assertTags(TrackInfo info, String title) {
        // Comparing the four tags as one list makes a mismatch show all of them at once.
        assertEquals(Arrays.asList(title, "Artist", "Album", "1999"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
    }

    /** Sets the tags the shadow retriever gives for a source. */
    private static void tag(DataSource source, String title) {
        // All four keys are set for each source, because assertTags checks every one of them.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
    }
}
