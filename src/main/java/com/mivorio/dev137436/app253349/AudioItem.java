/*
 * Holds one track's metadata and moves it between components as a Parcelable, field by field in a
 * fixed order. Comparisons come in two strengths: isSameAs needs type, uri and title to match,
 * matchesFile only the uri. The type decides how a track is sourced. ASSET and FILE count as
 * playable offline, and an http(s) uri counts as remote.
 */
package com.mivorio.dev137436.app253349;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The strings are never null; duration is in seconds.
 */
public class AudioItem implements Parcelable {

    /**
     * The names are the values of the track-type arrays. A STREAM is live; a PODCAST entry is a
     * feed that a playlist builder expands into REMOTE episodes.
     */
    public enum Type {
        ASSET, FILE, REMOTE, STREAM, PODCAST, UNKNOWN;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Returned by every empty() call, so changing its public fields would change it for all
     * callers.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String fileUri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    /** The feed's pubDate for an episode, or the year a file's tags give. */
    public String pubDate = "";
    public Type type = Type.UNKNOWN;
    public int duration;

    public AudioItem() {
    }

    /**
     * Reads in the order writeToParcel writes. The type travels as its enum name, so a constant
     * missing on the reading side makes valueOf throw.
     */
    protected AudioItem(Parcel in) {
        fileUri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        pubDate = in.readString();
        type = Type.valueOf(in.readString());
        duration = in.readInt();
    }

    /** The one shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against a non-null never does.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so a field set to null still compares
        // without throwing.
        return other != null && type == other.type && TextUtils.equals(fileUri, other.fileUri)
                && TextUtils.equals(title, other.title);
    }

    /** The same file or stream, whatever the titles. */
    public boolean matchesFile(AudioItem other) {
        return other != null && TextUtils.equals(fileUri, other.fileUri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.FILE;
    }

    /** Fetched over http(s): it can be streamed, downloaded and shared by its uri. */
    public boolean hasRemoteSource() {
        return fileUri.startsWith("http://") || fileUri.startsWith("https://");
    }

    /** Playable without a network. */
    public boolean isOfflineReady() {
        return isAsset() || isLocalFile();
    }

    /** No track type here is download-only: every remote track may be streamed. */
    public boolean isStreamBlocked() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileUri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(pubDate);
        dest.writeString(type.name());
        dest.writeInt(duration);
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
