/*
 * Reads an asset's embedded title for LoadTask, opening the asset's descriptor with
 * MediaMetadataRetriever and always releasing both afterwards.
 */
package com.welrerel.Hi1Music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's metadata; the result string is its title ("" when it has none).
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor> {
    public AssetInfoTask(LoadListener listener) {
        super(listener);
    }

    @Override
    protected String load(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine reading to the asset's region of the descriptor's file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return title != null ? title : "";
        } finally {
            // Released and closed even when reading throws, so the task owns and always frees the
            // descriptor.
            retriever.release();
            afd.close();
        }
    }
}
