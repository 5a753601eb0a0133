/*
 * Downloads one URL at a time to a file on the IntentService worker thread and reports each stage
 * as default-category broadcasts keyed by the source URI. onHandleIntent reads the extras and
 * calls download, which resolves the target file, holds a Wi-Fi lock, sends DOWNLOADING, opens the
 * connection through HttpFileFetcher and saves the body while a BroadcastProgressListener sends
 * PROGRESS. Afterwards onHandleIntent sends CANCELLED or DOWNLOADED, while I/O failures send ERROR
 * from inside download. Cancel intents are handled on the main thread in onStartCommand, which
 * sets the volatile flags shared with the worker and with the active listener.
 */
package com.mivorio.dev137436.app253349;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app253349.FileDownloader.action.CANCEL";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app253349.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app253349.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app253349.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after download returns to
     * choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app253349.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app253349.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app253349.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app253349.extra.ERROR_MESSAGE";
    /**
     * URI of the intent being handled, written on the worker thread and compared on the main
     * thread by cancel intents, hence volatile.
     */
    private volatile String sourceUri;
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev137436.app253349.extra.";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app253349.FileDownloader.broadcast.DOWNLOADED";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app253349.extra.AUTOPLAY";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app253349.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app253349.extra.PROGRESS_BYTES";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    /**
     * Replaced at the start of each transfer so cancel and onDestroy can flag the listener that is
     * currently reporting progress; null before the first transfer.
     */
    BroadcastProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false, or null for null
     * arguments or an I/O failure; throws IllegalArgumentException when no file name can be
     * guessed.
     */
    private File download(String fromUri,
                          String toPath,
                          String acceptHeader,
                          Collection<String> unacceptableMimeTypes,
                          boolean overwrite) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URL appended to it, so one
        // directory can receive many downloads.
        if(toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }

        // With overwrite false an existing file is returned without any network access, and
        // onHandleIntent still reports it as DOWNLOADED.
        if(!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many acquires ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            try {
                final String normalizedToPath = toFile.getAbsolutePath();

                // Sent before connecting and with the absolute path, so receivers learn the final
                // file name chosen for a directory target.
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, normalizedToPath);
                sendBroadcast(downloadingIntent);

                progressListener = new BroadcastProgressListener(fromUri);
                BroadcastProgressListener listener = progressListener;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpFileFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A response whose content type is in the excluded set is dropped before any
                    // bytes are saved, and the IOException handler reports it as an ERROR
                    // broadcast.
                    if (unacceptableMimeTypes != null && HttpFileFetcher.matchesContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpFileFetcher.saveToFile(connection, toFile, listener);
                }

            } catch (IOException ioe) {
                ioe.printStackTrace();
                broadcastError(fromUri, ioe.getMessage());
                return null;
            }

        } finally {
            // Released in finally, so the lock is dropped on success, on the null return and on a
            // thrown IllegalArgumentException alike.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; queued here, it downloads nothing.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing source or target gives an ERROR broadcast whose URI may itself be null.
        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File result = download(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // Cancel wins over success: a file that finished while cancelled is still reported as
        // CANCELLED, a broadcast onStartCommand may already have sent once.
        if (cancelled) {
            broadcastCancelled(sourceUri);
        } else if(result != null) {
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadedIntent.putExtra(EXTRA_FROM_URI, sourceUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, result.getAbsolutePath());
            downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Turns each progress callback into a PROGRESS broadcast and returns its cancel flag, which
     * onStartCommand and onDestroy set from the main thread.
     */
    private final class BroadcastProgressListener implements HttpFileFetcher.TransferListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String sourceUri;

        BroadcastProgressListener(String sourceUri) {
            this.sourceUri = sourceUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                progressIntent.putExtra(EXTRA_FROM_URI, sourceUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                // TOTAL_BYTES carries the running sum from onContentLength.
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.sendBroadcast(progressIntent);
            }
            // True once cancelled, so the caller of onProgress learns of the cancel on its next
            // report.
            return cancelled;
        }

        @Override
        public final void onContentLength(long contentLength) {
            // Lengths add up: reports of 500 and then 300 give a total of 800.
            totalBytes += contentLength;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                String cancelSourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancel without a URI stops whatever is downloading; a cancel with a URI stops
                // only a matching current download, and an empty or different URI is ignored.
                if(cancelSourceUri == null || (cancelSourceUri.length() > 0 && cancelSourceUri.equals(sourceUri))) {
                    cancelled = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // Cancel intents also go to super, so IntentService queues them; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }
}
