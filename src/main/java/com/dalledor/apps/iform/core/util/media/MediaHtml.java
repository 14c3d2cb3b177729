package com.dalledor.apps.iform.core.util.media;

import com.dalledor.apps.iform.core.EMApplication;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URL;

/**
 * An HTML page (an element attachment or the company FAQ) kept in the attachment folder so it can
 * be shown offline.
 */
public class MediaHtml {
    private final String mUrl;

    public MediaHtml(String url) {
        mUrl = url;
    }

    /**
     * Stores the page under fileName, or under the last part of the URL when fileName is null,
     * and returns its local path; null when it cannot be fetched or stored.
     */
    public String downloadHtml(String fileName) {
        try {
            if (fileName == null) {
                String path = new URL(mUrl).getPath();
                fileName = path.substring(path.lastIndexOf('/') + 1);
            }
            File file = new File(EMApplication.getAttachmentFolder(), fileName);
            FileUtils.copyInputStreamToFile(ExternalMedia.downloadFile(EMApplication.getInstance(), mUrl), file);   // closes the stream
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
