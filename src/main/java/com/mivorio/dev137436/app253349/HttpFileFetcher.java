/*
 * Static helpers for downloads. openConnection returns a connected HttpURLConnection after
 * following up to five redirects by hand. matchesContentType checks the type of its reply.
 * saveToFile streams the body to a file and reports the length and progress to a TransferListener,
 * which can cancel. Once called, saveToFile always disconnects the connection, and a partial file
 * never survives an early stop or an exception.
 */
package com.mivorio.dev137436.app253349;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP for FileDownloader.
 */
public final class HttpFileFetcher {

    public interface TransferListener {
        /**
         * The bytes saved so far; returning true stops the transfer.
         */
        boolean onProgress(long progressBytes);

        /**
         * The length the server announced, once before the transfer.
         */
        void onContentLength(long contentLength);
    }

    private static final int MAX_REDIRECTS = 5;

    private HttpFileFetcher() {
    }

    /**
     * Follows redirects itself, so that one between http and https is followed too. Null when the
     * URL is not an HTTP one; an IOException when the server answers with an error.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        URL location = new URL(url);
        // redirects runs from 0 to 5 inclusive, so up to six requests are made. A sixth redirect
        // ends the loop and reaches the ProtocolException.
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            URLConnection opened = location.openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                return null;
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            // With automatic following off, every hop comes back to this loop and is resolved
            // here.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // getResponseCode sends the request and reads the status, so the timeouts and headers
            // must be set before it.
            int code = connection.getResponseCode();
            String target = connection.getHeaderField("Location");
            // A 3xx reply with no Location header, such as 304, is returned to the caller as if it
            // were a success.
            if (code >= 300 && code < 400 && target != null) {
                connection.disconnect();
                // A relative Location such as "/file.mp3" is resolved against the current URL, so
                // it keeps the host.
                location = new URL(location, target);
            } else if (code >= 400) {
                // The error body is not read; only the status code and reason phrase go into the
                // message.
                String message = "HTTP " + code + " " + connection.getResponseMessage();
                connection.disconnect();
                throw new IOException(message);
            } else {
                return connection;
            }
        }
        throw new ProtocolException("Too many redirects: " + url);
    }

    /**
     * Whether the reply's content type starts with one of the given types.
     */
    public static boolean matchesContentType(HttpURLConnection connection, Collection<String> mimePrefixes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Both sides are lowercased, so "Audio/MPEG; charset=x" matches the prefix "audio/".
        contentType = contentType.toLowerCase(Locale.US);
        for (String prefix : mimePrefixes) {
            if (contentType.startsWith(prefix.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the reply's body to the file. A transfer stopped by the listener or broken by an
     * error leaves no file behind, since a later download without overwrite would take it as whole.
     */
    public static void saveToFile(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
        // complete turns true only after the read loop reaches end of stream. Every other exit,
        // including an exception, deletes the file.
        boolean complete = false;
        try {
            int contentLength = connection.getContentLength();
            // getContentLength answers -1 when the length is unknown or too large for an int, and
            // the listener then hears nothing.
            if (contentLength >= 0) {
                listener.onContentLength(contentLength);
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long progressBytes = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        if (listener.onProgress(progressBytes)) {
                            // An early return leaves complete false, so the finally blocks close
                            // both streams, disconnect, and delete the partial file.
                            return;
                        }
                    }
                    complete = true;
                } finally {
                    // Output is closed before input, and the file deletion in the outer finally
                    // runs only after both streams are closed.
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
