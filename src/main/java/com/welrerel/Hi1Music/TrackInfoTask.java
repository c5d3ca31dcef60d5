/*
 * Builds the page URL from the stream URL's protocol, host and port with a fixed path, and opens
 * it with five-second connect and read timeouts. Any answer other than 200 becomes an IOException.
 * On success, the inherited stats field is filled before the page text is returned. The connection
 * is released in the finally block whether the fetch succeeds or throws.
 */
package com.welrerel.Hi1Music;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the SHOUTcast v1 listener page /7.html from the server of a live stream URI and parses
 * it into ListenerStats; the result string is the page itself.
 */
public class TrackInfoTask extends LoadTask<String> {
    public TrackInfoTask(LoadListener listener) {
        super(listener);
    }

    @Override
    protected String load(String uri) throws Exception {
        URL stream = new URL(uri);
        // When the stream URL names no port, getPort returns -1, and passing -1 here makes the
        // page URL use the protocol's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // SHOUTcast v1 sends the page, not the stream, only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Hi1Music");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + page);
            }
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token. An empty body makes next() throw NoSuchElementException.
            String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            stats = ListenerStats.parse(body);
            return body;
        } finally {
            connection.disconnect();
        }
    }
}
