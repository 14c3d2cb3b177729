package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches media that forms and records point to by URL.
 */
public class ExternalMedia {

    /**
     * Thrown when a media file cannot be fetched; the message names the URL and the reason.
     */
    public static class MediaDownloadException extends Exception {
        public MediaDownloadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Opens the body of url for reading; the caller closes it. Any answer other than 2xx, and any
     * I/O failure, is a MediaDownloadException.
     */
    public static InputStream downloadFile(Context context, String url) throws MediaDownloadException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                connection.disconnect();
                throw new MediaDownloadException("Download of " + url + " failed: HTTP " + status, null);
            }
            return connection.getInputStream();
        } catch (IOException | ClassCastException e) {
            throw new MediaDownloadException("Download of " + url + " failed: " + e.getMessage(), e);
        }
    }
}
