/*
 * Maps sticker collections to local folders under external storage and to server URLs, and unpacks
 * a downloaded collection archive. getStickerDir is the base for getCollectionDir and
 * getCollectionZipPath, so a collection's zip lives in its own folder. buildDownloadUrl signs a
 * request with the current account's token. unzipCollection writes the entries, marks the
 * collection downloaded in the data manager and deletes the zip. Methods that touch storage return
 * null or do nothing when external storage is not mounted.
 */
package com.jalrolix.mocha.helper.sticker;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility for sticker file paths, URL building, and zip unpacking.
 */
public class StickerFiles {
    private static final String TAG = "a";

    /**
     * Get the local directory for a sticker collection id, creating it if needed.
     * Returns null when external storage is not mounted.
     */
    public static File getStickerDir(int collectionId) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        // Example: collection 42 gives <externalDir>/.Sticker/42/, created together with any
        // missing parent folders.
        String path = AppConstants.StoragePaths.externalDir + "/.Sticker/" + String.valueOf(collectionId) + "/";
        File dirs = new File(path);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
        return dirs;
    }

    /**
     * Get the local directory for a sticker collection.
     */
    public static File getCollectionDir(StickerCollection collection) {
        return getStickerDir(collection.getServerId());
    }

    /**
     * Get the image URL for a specific sticker.
     */
    public static String getStickerImagePath(Context context, int collectionId, int stickerId) {
        String domain = DomainManager.getInstance(context).getFileDomain();
        // Built from the server file domain rather than local storage, e.g.
        // <domain>/sticker/42/7.png.
        return domain + "/sticker/" + collectionId + "/" + stickerId + ".png";
    }

    /**
     * Build the download URL for a sticker collection.
     */
    public static String buildDownloadUrl(StickerCollection stickerCollection, ApplicationController applicationController) {
        ReengAccount mAccount = applicationController.getAccountManager().getCurrentAccount();
        // Only an active account with a non-empty token can sign the request; otherwise null is
        // returned and callers must handle it.
        if (mAccount != null && mAccount.isActive() && !TextUtils.isEmpty(mAccount.getToken())) {
            long timeStamp = TimeHelper.getCurrentTime();
            long collectionId = stickerCollection.getServerId();
            String msisdn = ServiceUrls.encodeUrl(mAccount.getJidNumber());
            String token = mAccount.getToken();
            // The signed value covers the jid number, collection id, token and timestamp,
            // concatenated in that order, so the timestamp placed in the URL must be this same
            // one.
            String token_value = ServiceUrls.sendTokenAndMd5(applicationController, mAccount.getJidNumber() + collectionId + token + timeStamp, token);
            String encodedToken = ServiceUrls.encodeUrl(token_value);
            // The file API template receives four arguments in order: the URL-encoded msisdn, the
            // collection id, the timestamp and the URL-encoded signed token.
            return String.format(DomainManager.getInstance(applicationController).getFileApiUrl(AppConstants.ServiceCommand.DOWNLOAD_STICKER_COLLECTION), msisdn, String.valueOf(collectionId), String.valueOf(timeStamp), encodedToken);
        }
        return null;
    }

    /**
     * Unzip a downloaded sticker collection zip into the destination dir,
     * update the collection state and delete the zip.
     */
    public static void unzipCollection(ApplicationController applicationController,
                                        int serverId, String zipPath, String destinationPath) {
        // Empty paths or unmounted storage return before anything is opened or deleted, so in
        // those cases the zip is kept.
        if (TextUtils.isEmpty(zipPath) || TextUtils.isEmpty(destinationPath)) {
            return;
        }

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }

        File zipfile = new File(zipPath);
        File destinationfile = new File(destinationPath);
        final int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        ZipInputStream zipinputstream = null;
        InputStream in = null;

        try {
            if (!destinationfile.isDirectory()) {
                destinationfile.mkdirs();
            }
            String path = destinationfile.getPath();
            // If the zip does not exist, nothing is unpacked and the collection is not marked
            // downloaded.
            if (zipfile.exists()) {
                in = new FileInputStream(zipfile);
                zipinputstream = new ZipInputStream(new BufferedInputStream(in));
                ZipEntry entry;
                // Entries are written one at a time; an exception on one entry is logged by the
                // inner catch and the loop moves on to the next entry.
                while ((entry = zipinputstream.getNextEntry()) != null) {
                    FileOutputStream out = null;
                    BufferedOutputStream buffered_out = null;
                    try {
                        // The entry name is joined to the destination and both paths are made
                        // canonical. Anything not strictly inside, such as a name with ../ or one
                        // resolving to the destination itself, is skipped.
                        File file = new File(path + "/" + entry.getName());
                        // Skip entries that would land outside the destination dir
                        if (!file.getCanonicalPath().startsWith(destinationfile.getCanonicalPath() + File.separator)) {
                            continue;
                        }
                        if (entry.isDirectory()) {
                            file.mkdirs();
                        } else {
                            out = new FileOutputStream(file);
                            buffered_out = new BufferedOutputStream(out, buffer.length);
                            int size;
                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // of the whole archive, so this loop copies exactly one file.
                            while ((size = zipinputstream.read(buffer, 0, buffer.length)) != -1) {
                                buffered_out.write(buffer, 0, size);
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.error(TAG, "Exception", e);
                    } finally {
                        if (buffered_out != null) {
                            buffered_out.flush();
                            buffered_out.close();
                        }
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    }
                }
                // Update sticker state when unzip done
                applicationController.getDataManager().markCollectionDownloaded(serverId);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        } finally {
            try {
                if (zipinputstream != null) {
                    zipinputstream.close();
                }
                if (in != null) {
                    in.close();
                }
                // The zip is deleted whether unpacking succeeded or failed, so after a failure the
                // archive has to be fetched again.
                zipfile.delete();
            } catch (Exception e) {
                AppLogger.error(TAG, "Exception", e);
            }
        }
    }

    /**
     * Get the path of the downloaded zip file for a collection.
     */
    public static String getCollectionZipPath(StickerCollection collection) {
        File collectionDir = getCollectionDir(collection);
        if (collectionDir == null) return null;
        // Example: collection 42 gives <externalDir>/.Sticker/42/42.zip, inside the collection's
        // own folder.
        return collectionDir.getPath() + "/" + collection.getServerId() + ".zip";
    }
}
