package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.S3Object;
import com.dalledor.apps.iform.core.EMApplication;
import com.evnevia.iformdomainsdk.data.media.amazons3.AmazonS3Media;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URLDecoder;

import kotlin.Pair;

/**
 * An element attachment kept in a private S3 bucket: the link is the object's S3 URL and the
 * reference id the JSON {"AWS_KEY": ..., "AWS_SECRET": ...} that grants read access.
 */
public class MediaS3 {
    private final String mLink;
    private final String mReferenceId;

    public MediaS3(Context context, String link, String referenceId) {
        mLink = link;
        mReferenceId = referenceId;
    }

    /**
     * Stores the object in the attachment folder under fileName, or under the last part of its
     * key when fileName is null, and returns its local path. A copy already there is kept unless
     * overwrite is set. Returns null when the credentials are unreadable or the download fails.
     */
    public String downloadMedia(boolean overwrite, String fileName) {
        Pair<String, String> credentials = AmazonS3Media.Companion.parseAwsCredentials(mReferenceId);
        if (credentials == null) {
            return null;
        }
        try {
            AmazonS3URI uri = new AmazonS3URI(mLink);
            String key = URLDecoder.decode(uri.getKey(), "UTF-8");
            if (fileName == null) {
                fileName = key.substring(key.lastIndexOf('/') + 1);
            }
            File file = new File(EMApplication.getAttachmentFolder(), fileName);
            if (file.exists() && !overwrite) {
                return file.getAbsolutePath();
            }
            String region = uri.getRegion() != null ? uri.getRegion() : "us-east-1";
            AmazonS3Client client = new AmazonS3Client(
                    new BasicAWSCredentials(credentials.getFirst(), credentials.getSecond()), Region.getRegion(region));
            S3Object object = client.getObject(uri.getBucket(), key);
            FileUtils.copyInputStreamToFile(object.getObjectContent(), file);   // closes the stream
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
