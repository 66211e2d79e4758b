package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file under the playlist folder, a remote file or a live
 * stream. Parcelable so it can travel in saved state and in the ringtone service's intent.
 */
public class AudioItem implements Parcelable {
    /** The kind of track, from the playlist's track_types strings. */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        /** Reads a track_types entry by constant name, in any case; anything else is an asset. */
        public static TrackType fromString(String text) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(text)) {
                    return type;
                }
            }
            return ASSET;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String album, artist, year;
    public String genre;
    public TrackType source = TrackType.ASSET;

    public AudioItem() {
    }

    /** The one item that stands for "no track"; no real item is the same track as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** Only remote files are downloaded to the offline cache. */
    public boolean isCacheable() {
        return source == TrackType.REMOTE_FILE;
    }

    /** Remote files and streams have a URI worth sharing; an asset's name is not. */
    public boolean hasShareableUri() {
        return source != TrackType.ASSET;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        genre = in.readString();
        source = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(source.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
