/*
 * Keeps one CacheItem per remote URI and serializes that table two ways: to a DataOutputStream for
 * the cache file and to a Parcel for intents. Setters create the entry on demand through
 * obtainItem. Getters never add one and fall back to CacheItem.empty() for an unknown URI. Table
 * access is synchronized on the map, so several threads can share one instance. Only setItemStatus
 * calls the listener.
 */
package com.mivorio.dev137436.app253349;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries by the remote URI they come from. It travels in intents between
 * AudioCacheService, AudioCacheLoader and AudioCacheSaver; the listener stays behind.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so write and writeToParcel emit entries in the order they were
     * first touched, and a reload rebuilds that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * Null until setListener is called; setItemStatus checks for null before calling it.
     */
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the stored entry, or creates and stores a new one for the URI, so every setter works
     * on an unknown URI. A second call with the same URI returns the same object.
     */
    private synchronized CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized int getItemPriority(String fromUri) {
        return getItem(fromUri).priority;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized CacheItem.CacheState getItemStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public synchronized String getItemFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    /**
     * The same URI always gives the same file: a name made from the URI, with its extension.
     */
    @Override
    public String generateFilePath(String fromUri) {
        // nameUUIDFromBytes gives a name-based UUID from the URI's bytes, so a.mp3 at some URL
        // becomes <uuid>.mp3 under getCachePath(). With no recognizable extension the name stays a
        // bare UUID.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        String fileName = UUID.nameUUIDFromBytes(fromUri.getBytes()).toString();
        if (extension.length() > 0) {
            fileName += "." + extension;
        }
        return new File(getCachePath(), fileName).getPath();
    }

    @Override
    public String getCachePath() {
        // Built on each call rather than stored; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app253349/files/AudioCache").getPath();
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemPriority(String fromUri, int priority) {
        obtainItem(fromUri).priority = priority;
    }

    @Override
    public synchronized void setItemPriorityStatus(String fromUri, int priority, CacheItem.CacheState state) {
        // Priority is set first, then status, so a listener told of the new state already sees the
        // new priority.
        setItemPriority(fromUri, priority);
        setItemStatus(fromUri, state);
    }

    /**
     * Tells the listener when the state differs from the one held.
     */
    @Override
    public synchronized void setItemStatus(String fromUri, CacheItem.CacheState state) {
        CacheItem item = obtainItem(fromUri);
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    }

    @Override
    public synchronized void setItemPath(String fromUri, String toPath) {
        CacheItem item = obtainItem(fromUri);
        item.filePath = toPath;
        // fileName is kept in step with filePath: for /x/AudioCache/abc.mp3 it becomes abc.mp3.
        item.fileName = new File(toPath).getName();
    }

    @Override
    public synchronized void setItemDownloaded(String fromUri, boolean isDownloaded) {
        obtainItem(fromUri).downloaded = isDownloaded;
    }

    /**
     * The cache file's form, read back by read(DataInputStream).
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // Writes the count first, then for each entry three UTF strings, the state's enum name, a
        // boolean and an int. read must consume the fields in exactly this order. writeUTF throws
        // on a null string, so every entry needs filePath and fileName set before it is saved.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.fromUri);
            out.writeUTF(item.filePath);
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.priority);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // Counts down from the stored size, so a count of zero or less yields an empty map.
        // Entries go through obtainItem, so a repeated URI overwrites the earlier entry.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.obtainItem(in.readUTF());
            item.filePath = in.readUTF();
            item.fileName = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.priority = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Uses the same field order as write, with the boolean stored as an int; createFromParcel
        // reads in this order.
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.fromUri);
            dest.writeString(item.filePath);
            dest.writeString(item.fileName);
            dest.writeString(item.state.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.priority);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = map.obtainItem(source.readString());
                item.filePath = source.readString();
                item.fileName = source.readString();
                item.state = CacheItem.CacheState.valueOf(source.readString());
                // Any nonzero int reads back as true, which matches the 1 or 0 written above.
                item.downloaded = source.readInt() != 0;
                item.priority = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
