/*
 * A MetadataFetchTask that does the network work in doInBackground and reports in onPostExecute.
 * The stream url and the error code are stored in fields, so the result step can report them to
 * the listener.
 */
package com.sollezo.laylay.joker;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html status page from the host and port of the stream url given to execute and
 * hands a ShoutcastInfo to the listener. Error codes: -1 the server has no such page, -3 the page
 * is not a 7.html status line, -2 any other failure.
 */
public class ShoutcastDownloader extends MetadataFetchTask {
    /** A status page is one short line; more than this is not one. */
    private static final int MAX_PAGE_CHARS = 4096;
    private static final int TIMEOUT_MILLIS = 15000;

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public ShoutcastDownloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // The scheme, host and port of the stream are kept and the path is replaced. A url
            // without a port gives -1, so the protocol's default port is used.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Some servers answer other clients with the audio stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200 is reported as -1 without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return null;
            }
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int n;
            // The limit is checked before each read, so the text can go over it by up to 1023
            // characters, for example 4000 + 1024 = 5024.
            while (text.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) > 0) {
                text.append(buffer, 0, n);
            }
            reader.close();
            ShoutcastInfo info = ShoutcastInfo.parse(text.toString());
            if (info == null) {
                errorCode = -3;
            }
            return info;
        } catch (Exception e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** On the main thread; not called for a cancelled task. */
    @Override
    protected void onPostExecute(Object result) {
        ShoutcastInfo info = (ShoutcastInfo) result;
        if (info == null) {
            // After an error the listener still gets onInfoDownloaded, with the shared empty
            // instance.
            listener.onDownloadError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onInfoDownloaded(info);
    }
}
