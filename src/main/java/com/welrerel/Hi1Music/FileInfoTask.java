/*
 * Fetches a track's title in the background. Its stats stay ListenerStats.empty() because this
 * task sets none.
 */
package com.welrerel.Hi1Music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a local file or a remote http(s) track; the result string is its title
 * ("" when it has none).
 */
public class FileInfoTask extends LoadTask<String> {
    public FileInfoTask(LoadListener listener) {
        super(listener);
    }

    @Override
    protected String load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network URLs go through the overload with a header map, which takes a remote URL;
            // any other string is treated as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return title != null ? title : "";
        } finally {
            // Released in every case, including a failed setDataSource, whose exception then
            // reaches onLoadError.
            retriever.release();
        }
    }
}
