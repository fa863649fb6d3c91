/*
 * Runs as an IntentService that downloads one URL per queued intent, streaming the body into
 * TO_PATH plus ".part" and renaming it to TO_PATH when complete. Progress and outcome go out as
 * local broadcasts named BROADCAST plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 * Cancel intents are caught in onStartCommand on the main thread and stored in a map. The worker
 * thread checks that map before it connects and between reads, comparing the cancel's TIMESTAMP
 * with the request's.
 */
package com.sollezo.laylay.joker;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches a URL into a local file, one request at a time. Every broadcast carries the request's
 * extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). The file is written
 * beside its path and renamed when complete, so a file at TO_PATH is always whole.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.sollezo.laylay.joker.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.sollezo.laylay.joker.FileDownloader.broadcast.";
    private static final String EXTRA = "com.sollezo.laylay.joker.extra.";

    /**
     * Cancel time by URI. A request made at or before that time is cancelled, whether it is
     * running or still queued.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is recorded here, on arrival, so it reaches the running download instead of waiting
     * behind it in the queue. It is still queued, as a no-op, so the service stops in order.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel's TIMESTAMP becomes the cutoff for its URI; a second cancel for the same
            // URI replaces the first cutoff.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelled = cancels.get(fromUri);
        // For example, a cancel stamped 200 stops requests stamped 150 or 200 but not one stamped
        // 250, so a download requested again after a cancel goes ahead.
        return cancelled != null && cancelled >= timestamp;
    }

    private void send(String name, Intent request, Intent extras) {
        Intent intent = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        send("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // Checked before any network work, so a request cancelled while it waited in the queue is
        // reported as CANCELLED without opening a connection.
        if (isCancelled(fromUri, timestamp)) {
            send("CANCELLED", intent, null);
            return;
        }
        send("DOWNLOADING", intent, null);
        File file = new File(toPath);
        // Writing to the .part file keeps a half-written download away from TO_PATH;
        // FileOutputStream truncates any .part file left from an earlier run.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200, 206 included, ends as an ERROR broadcast carrying the
            // code and reason phrase, and no file is written.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // Only the response type is lowercased, so the listed types match only when
                    // given in lower case; a prefix match lets "text/html" also reject "text/html;
                    // charset=utf-8".
                    if (type.toLowerCase(Locale.US).startsWith(mimeType)) {
                        sendError(intent, "Unacceptable content type " + type);
                        return;
                    }
                }
            }
            // The length is -1 when the server sends none; then done never equals total, and
            // progress goes out only on the time rule.
            long total = connection.getContentLengthLong();
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastSent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Polled after each read and before that chunk is written, so a cancel takes
                    // effect within one buffer of at most 8192 bytes, or one read timeout if the
                    // stream stalls.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // A few updates a second at most: the notification is rate limited.
                    long now = SystemClock.elapsedRealtime();
                    // The first chunk always sends an update, then at most one per 250 ms, plus
                    // one when a known total is reached; reads at 0, 100 and 300 ms send at 0 and
                    // 300.
                    if (lastSent < 0 || now - lastSent >= 250 || done == total) {
                        lastSent = now;
                        send("PROGRESS", intent, new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send("CANCELLED", intent, null);
            } else if (part.renameTo(file)) {
                send("DOWNLOADED", intent, null);
            } else {
                part.delete();
                sendError(intent, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Connection, HTTP and write failures all land here; the partial file is removed and
            // the exception text becomes the error message.
            part.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or content
                // type.
                connection.disconnect();
            }
        }
    }
}
