/*
 * Value type for a playlist entry: a URI with display text and a TrackType. Predicates classify
 * the URI as shareable, downloadable or asset-relative. equals and hashCode use only URI, title,
 * description and type. The Parcel form writes all seven fields in a fixed order that
 * createFromParcel reads back.
 */
package com.welrerel.Hi1Music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: where the audio is (an asset name, a file path or a URL), what to
 * show for it, and its kind. Parcelable, so it fits in a Bundle or an Intent.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public TrackType trackType;

    /**
     * The kind of entry, read from the track-types array ("track", "live", "playlist").
     */
    public enum TrackType {
        TRACK,
        LIVE_STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public static TrackType fromName(String s) {
            // A null or unknown name, "track" included, falls through to TRACK.
            if ("live".equalsIgnoreCase(s)) {
                return LIVE_STREAM;
            }
            if ("playlist".equalsIgnoreCase(s)) {
                return PLAYLIST;
            }
            return TRACK;
        }
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes TRACK, so a constructed item always has a type; hashCode and
        // writeToParcel use it directly.
        this.trackType = (trackType != null ? trackType : TrackType.TRACK);
    }

    /**
     * An item with no audio, standing in for "no current item".
     */
    public static AudioItem empty() {
        // Its null URI makes hasShareableUri and isAsset false.
        return new AudioItem(null, "", null, TrackType.TRACK);
    }

    public boolean hasShareableUri() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isDownloadable() {
        return hasShareableUri() && !trackType.isLiveStream();
    }

    /**
     * A plain relative name (no scheme, not starting with '/') names a file in the playlist's
     * asset folder.
     */
    public boolean isAsset() {
        return uri != null && !uri.isEmpty() && !uri.startsWith("/")
                && !uri.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
    }

    /**
     * True when both are items and equal; no item is never the same as another.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // isSame(null, null) is false.
        return a != null && a.equals(b);
    }

    public static String normalizeUri(String uri) {
        return (uri == null ? "" : uri.trim());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Album, artist and year are left out, so items differing only in those are equal.
        return ObjectUtils.areEqual(uri, other.uri)
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, keeping equal items' hashes equal.
        int h = (uri != null ? uri.hashCode() : 0);
        h = 31 * h + (title != null ? title.hashCode() : 0);
        h = 31 * h + (description != null ? description.hashCode() : 0);
        return 31 * h + trackType.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the read order in createFromParcel: uri, title, description, type
        // name, album, artist, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take uri, title,
            // description and type in written order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
