/*
 * Downloads one file per queued intent on IntentService's worker thread. It writes to TO_PATH plus
 * ".part" and renames that file to TO_PATH only after the whole body has arrived. Cancellation
 * bypasses the queue: onStartCommand records a cancel time in the static map on the main thread,
 * and the copy loop polls that map before each read. Every outcome is a local broadcast carrying
 * all of the request's extras, so receivers tell downloads apart by those extras.
 */
package com.welrerel.Hi1Music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, through a temporary file renamed
 * on success. It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the
 * request's extras; CANCEL stops a running or queued download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancel times by URI, put by CANCEL on the main thread and read by the download loop. A cancel
     * stops the requests of its URI made (TIMESTAMP) before it. Static, so it reaches the running
     * instance.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because IntentService runs its queue one intent at a time, so a CANCEL
        // reaching onHandleIntent would only run after the download it targets had finished.
        if (intent != null && "com.example.Hi1Music.FileDownloader.action.CANCEL".equals(intent.getAction())
                && intent.hasExtra("com.example.Hi1Music.extra.FROM_URI")) {
            // Without TIMESTAMP the cancel time is now, which stops every request for that URI
            // made up to this moment.
            cancelTimes.put(intent.getStringExtra("com.example.Hi1Music.extra.FROM_URI"),
                    intent.getLongExtra("com.example.Hi1Music.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // super.onStartCommand still queues the CANCEL, and it ends here without effect.
        if ("com.example.Hi1Music.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.example.Hi1Music.extra.FROM_URI");
        // A request without TIMESTAMP counts as made at 0, so any recorded cancel of its URI stops
        // it.
        long requested = intent.getLongExtra("com.example.Hi1Music.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.example.Hi1Music.extra.TO_PATH");
        // The body goes to a sibling file so a partial download never appears under TO_PATH.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            send(reply("com.example.Hi1Music.FileDownloader.broadcast.DOWNLOADING", intent));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.Hi1Music.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 is an error, including the other 2xx codes.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(
                    "com.example.Hi1Music.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the case is folded before the lookup, so "Text/HTML;
            // charset=UTF-8" is checked as "text/html"; refused entries must therefore be
            // lowercase and carry no parameters.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            boolean cancelled;
            // The cancel check runs before every read, so a cancel takes effect after at most one
            // more buffer; when the stream ends normally, cancelled is false.
            for (int n; !(cancelled = isCancelled(fromUri, requested)) && (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                bytes += n;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first buffer always reports, and later ones at
                // most every 500 ms.
                if (now - lastProgress >= 500) {
                    lastProgress = now;
                    send(reply("com.example.Hi1Music.FileDownloader.broadcast.PROGRESS", intent)
                            .putExtra("com.example.Hi1Music.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.example.Hi1Music.extra.TOTAL_BYTES", total));
                }
            }
            // Closed before the delete or rename so that the file is complete and no longer held
            // open.
            out.close();
            if (cancelled) {
                // The cancel entry is dropped once it has stopped a download.
                cancelTimes.remove(fromUri);
                part.delete();
                send(reply("com.example.Hi1Music.FileDownloader.broadcast.CANCELLED", intent));
                return;
            }
            File target = new File(toPath);
            // Any earlier target is removed first, since renameTo may fail onto an existing file.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part + " to " + target);
            }
            send(reply("com.example.Hi1Music.FileDownloader.broadcast.DOWNLOADED", intent));
        } catch (IOException | RuntimeException e) {
            // Closed before the part file is deleted; the finally block closes it again, which
            // close tolerates.
            close(out);
            part.delete();
            send(reply("com.example.Hi1Music.FileDownloader.broadcast.ERROR", intent)
                    .putExtra("com.example.Hi1Music.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Example: a request made at 1000 is stopped by a cancel time of 1000 or 1500, but a request
     * made at 2000 is not.
     */
    private static boolean isCancelled(String fromUri, long requested) {
        Long cancelled = cancelTimes.get(fromUri);
        return cancelled != null && cancelled >= requested;
    }

    private static Intent reply(String action, Intent request) {
        // putExtras copies every request extra into the reply, and CATEGORY_DEFAULT lets filters
        // that list it match.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Accepts null so the catch and finally blocks can call it on streams that were never opened.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed or unusable: nothing left to release
        }
    }
}
