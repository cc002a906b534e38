/*
 * Groups file and media helpers. Most members are static: MediaStore lookups that turn a content
 * URI or file path into a path, video id or ImageInfo, plus file-name numbering, recursive
 * copying, saving a received image into the pictures folder, and adding or removing .nomedia
 * markers. Each file change is followed by a media-scan broadcast. The instance side uploads logs:
 * uploadLogs stores the preferences and starts a background task, zipAndUploadLogs packs the two
 * log files into a dated archive, and uploadZipFile sends it through the sticker manager. The
 * uploading flag, set and cleared by the upload listener, makes uploadLogs return early while an
 * upload is in progress.
 */
package com.jalrolix.mocha.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.helper.AppConstants.StoragePaths;
import com.jalrolix.mocha.helper.image.ImageInfo;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.transfer.UploadListener;
import com.jalrolix.mocha.network.transfer.UploadRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MediaFileUtils {
    public static final String TAG = "i";
    /**
     * Path of one of the two log files packed by zipAndUploadLogs. Both paths are set in the
     * static block from logDir.
     */
    public static String logFile00;
    public static String logFile10;
    /**
     * Chunk size for reading log files into the zip. It is also the length of the buffer
     * zipAndUploadLogs passes to addFileToZip.
     */
    public static int BUFFER_SIZE = 2048;
    /**
     * Hidden .logs folder on external storage. It holds the log files and the archives built from
     * them.
     */
    private static String logDir = Environment.getExternalStorageDirectory() + File.separator + "Mocha_Timor" + File.separator + ".logs";
    private static MediaFileUtils instance;
    private SharedPreferences preferences;
    /**
     * True from the upload's onStart until its onSuccess or onError.
     */
    private boolean uploading = false;
    private int retryCount = 0;

    static {
        logFile00 = logDir + File.separator + "Log00.log";
        logFile10 = logDir + File.separator + "Log10.log";
    }

    /**
     * Divides by 1048576 as a double before narrowing to float. For example, 5242880 bytes gives
     * 5.0.
     */
    public static float bytesToMegabytes(long bytes) {
        return (float) (bytes / (1024 * 1024d));
    }

    public static MediaFileUtils getInstance() {
        if (instance == null) {
            instance = new MediaFileUtils();
        }
        return instance;
    }

    /**
     * get path data from uri
     */
    public static String getDataPath(Context context, Uri contentUri) {
        // Reads the DATA column of the first row. Returns null when the query gives no cursor, no
        // row, or no such column.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(idx);
            } catch (Exception e) {
                return null;
            } finally {
                cursor.close();
            }
        } else {
            return null;
        }
    }

    public static String getVideoContentUri(Context context, String filePath) {
        AppLogger.info(TAG, "filePath: " + filePath);
        // Finds the video whose DATA column equals the given path.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            AppLogger.info(TAG, "id: " + id);
            Uri baseUri = Uri.parse("content://media/external/video/media");
            cursor.close();
            return baseUri + "/" + id;
        } else {
            return null;
        }
    }

    public static String getFileName(String fullPath) {
        // Returns everything after the last slash. A path without a slash is returned whole, since
        // lastIndexOf gives -1.
        return fullPath.substring(fullPath.lastIndexOf('/') + 1);
    }

    public static String addNumberToFileName(String filePath, int number) {
        // Splits at the last dot. photo.jpg with 2 gives photo(2).jpg, and photo(1).jpg with 3
        // replaces the old number to give photo(3).jpg. A name with no dot, or only a leading dot,
        // gets the suffix at the end, so README with 2 gives README(2).
        int idx = filePath.lastIndexOf(".");
        if (idx > 0) {
            String fileName = filePath.substring(0, idx);
            String extension = filePath.substring(idx, filePath.length());
            AppLogger.info(TAG, "filePath: " + fileName + " extension: " + extension);
            // Only a parenthesised suffix directly before the extension is treated as an earlier
            // number.
            if (filePath.charAt(idx - 1) == ')') {
                int idxNumberFile = filePath.lastIndexOf("(");
                int indexNumberFile = idxNumberFile + 1;
                String numberFile = filePath.substring(indexNumberFile, idx - 1);
                AppLogger.info(TAG, "numberFile: " + numberFile);
                try {
                    int numFile = Integer.parseInt(numberFile);
                    AppLogger.info(TAG, "number to file name: " + numFile);

                    // The old number is parsed only to check that it is numeric. Its value is
                    // discarded and the new number is used.
                    fileName = filePath.substring(0, idxNumberFile) + "(" + String.valueOf(number) + ")";
                    AppLogger.info(TAG, "fileName new: " + fileName);
                    return fileName + extension;
                } catch (NumberFormatException e) {
                    System.out.println("Wrong number");
                }
            }
            // Also reached when the bracketed text is not a number, so photo(x).jpg with 3 becomes
            // photo(x)(3).jpg.
            fileName = fileName + "(" + String.valueOf(number) + ")" + extension;
            return fileName;
        } else {
            filePath += "(" + String.valueOf(number) + ")";
            return filePath;
        }
    }

    public static void createNoMediaFiles(Context context) {
        // A .nomedia file tells the media scanner to skip a folder. This one and the Mocha Images
        // one are created only when absent, each holding one zero byte.
        String path = StoragePaths.externalDir + "/";
        File folder = new File(path, ".nomedia");
        if (!folder.exists()) {
            try {
                FileOutputStream out = new FileOutputStream(folder);
                out.write(0);
                out.close();
            } catch (IOException eSimpleName) {
                eSimpleName.printStackTrace();
            }
            // Scanned even if writing failed, so MediaStore re-reads the folder.
            scanFile(context, folder);
        }

        path = StoragePaths.externalDir + "/Mocha Images/";
        folder = new File(path, ".nomedia");
        if (!folder.exists()) {
            try {
                FileOutputStream out = new FileOutputStream(folder);
                out.write(0);
                out.close();
            } catch (IOException eSimpleName) {
                eSimpleName.printStackTrace();
            }
            scanFile(context, folder);
        }
    }

    /**
     * Broadcasts a scan request for the file so MediaStore adds, updates or drops its entry.
     */
    public static void scanFile(Context context, File file) {
        Uri contentUri = Uri.fromFile(file);
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static void saveReceivedImage(final BaseSlidingFragmentActivity activity, final ApplicationController application, ChatMessage message) {
        // A missing source file shows an error toast and nothing else happens.
        File sourceFile = new File(message.getFilePath());
        if (!sourceFile.exists()) {
            activity.showToast(R.string.e601_error_but_undefined);
        } else {
            File exportDirectory = new File(StoragePaths.pictureDir);
            // Creates the pictures folder and any missing parents on first use.
            if (!exportDirectory.exists()) {
                exportDirectory.mkdirs();
            }
            // The name comes from the packet id, so each message is saved once. A second attempt
            // shows file_exist and copies nothing.
            String strFileName = "received_" + message.getPacketId() + ".jpg";
            File exportFile = new File(exportDirectory, strFileName);

            if (exportFile.exists()) {
                activity.showToast(R.string.file_exist);
            } else {

                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(sourceFile);
                    out = new FileOutputStream(exportFile);
                    // Copies in 1 KB chunks. A copy error is only printed; both streams are still
                    // closed and the scan still runs.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (in != null)
                            in.close();
                        if (out != null)
                            out.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                scanFile(application, exportFile);
            }
        }
    }

    private void uploadZipFile(final ApplicationController application, final String path) {
        // The upload outcome drives the shared state. onStart sets uploading and both onSuccess
        // and onError clear it, but only success deletes the archive and records the upload time.
        UploadListener uploadListener = new UploadListener() {
            @Override
            public void onStart(UploadRequest request) {
                uploading = true;
            }

            @Override
            public void onSuccess(UploadRequest request, String response) {
                uploading = false;
                File fileZip = new File(path);
                if (fileZip.exists()) {
                    if (fileZip.delete()) {
                        AppLogger.info(TAG, "file Deleted :" + path);
                    } else {
                        AppLogger.info(TAG, "file not Deleted :" + path);
                    }
                }
                // Uses the preferences set by uploadLogs, so uploadLogs must have run before this
                // callback fires.
                preferences.edit().putLong("PREF_TIME_UPLOAD_FILE_LOG", System.currentTimeMillis()).apply();
            }

            @Override
            public void onError(UploadRequest request, int errorCode, String errorDesc) {
                uploading = false;
            }

            @Override
            public void onProgress(UploadRequest request, long totalUploaded, long total, int speedKPbs) {
            }
        };
        // The sticker manager performs the upload and calls back into the listener.
        application.getStickerManager().uploadLog(path, uploadListener);
    }

    private void addFileToZip(String srcPath, ZipOutputStream zipOutputStream, byte[] buffer) {
        AppLogger.info(TAG, "Adding: " + srcPath);
        try {
            int end;
            FileInputStream fileInputStream = new FileInputStream(srcPath);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, BUFFER_SIZE);
            // The entry gets only the file name, so both logs sit at the root of the archive.
            ZipEntry zipEntry = new ZipEntry(srcPath.substring(srcPath.lastIndexOf("/") + 1));
            // putNextEntry closes any entry still open, so no explicit close is needed between
            // files.
            zipOutputStream.putNextEntry(zipEntry);
            while ((end = bufferedInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                zipOutputStream.write(buffer, 0, end);
            }
            // Only the input stream is closed here. The zip stream stays open for further entries
            // and is closed by the caller.
            bufferedInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies recursively. A directory becomes a matching directory with each child copied into it,
     * and a file is copied after its parent folders are made.
     */
    public static boolean copyFileOrDirectory(File sourceDir, File exportDir) {
        InputStream in = null;
        OutputStream out = null;
        boolean ret = false;
        try {
            if (sourceDir.isDirectory()) {
                if (!exportDir.exists() && !exportDir.mkdirs()) {
                    throw (new IOException("Cannot create dir " + exportDir.getAbsolutePath()));
                }
                String[] children = sourceDir.list();
                // Children's results are not checked, so the returned value reflects this level
                // only.
                for (int i = 0; i < children.length; i++) {
                    copyFileOrDirectory(new File(sourceDir, children[i]),
                            new File(exportDir, children[i]));
                }
            } else {
                File e = exportDir.getParentFile();
                // A missing parent that cannot be created throws; the exception is caught below
                // and the method returns false.
                if (e != null && (!e.exists() && !e.mkdirs())) {
                    throw (new IOException("Cannot create dir " + e.getAbsolutePath()));
                } else {
                    in = new FileInputStream(sourceDir);
                    out = new FileOutputStream(exportDir);

                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }
            // Reached only if nothing above threw.
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception ex) {
            }
        }
        return ret;
    }

    public static ImageInfo getVideoInfo(Context context, String filePath) {
        String picturePath = "";
        // Looks up the row whose DATA equals the path and reads its path, size, duration, date
        // added, resolution and id.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED,
                        MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[] {filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                int columnDataIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                int columnDateIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
                int columnSizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                int columnDurationIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                int columnIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                int columnResolutionIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION);
                picturePath = cursor.getString(columnDataIndex);
                long fileDate = cursor.getLong(columnDateIndex);
                long size = cursor.getLong(columnSizeIndex);
                // Duration is stored in milliseconds and rounded to whole seconds, so 90500 ms
                // gives 91.
                int duration = Math.round(cursor.getLong(columnDurationIndex) / 1000f);
                Uri videoUri = Uri.parse("content://media/external/video/media");
                int videoId = cursor.getInt(columnIdIndex);
                // The content URI is built the same way as in getVideoContentUri.
                String videoContentUri = videoUri + "/" + videoId;
                String resolution = cursor.getString(columnResolutionIndex);
                return new ImageInfo(picturePath, size, duration, videoContentUri, fileDate, resolution);
            } catch (Exception e) {
                // Any missing column yields null rather than partial info.
                return null;
            } finally {
                cursor.close();
            }
        } else {
            return null;
        }
    }

    public static File createVideoTempFile() throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "VID_" + timeStamp + "_";
        String storageDir = StoragePaths.externalDir + "/" + ".Cache";
        // Created in the .Cache folder under the external dir. createTempFile throws IOException
        // if that folder does not exist.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".mp4",         /* suffix */
                new File(storageDir)      /* directory */
        );
        return image;
    }

    public static String getDataPathFromUri(Context context, Uri contentUri) {
        // Same lookup as getDataPath, using the video DATA column.
        String[] proj = {MediaStore.Video.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                int idx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                return cursor.getString(idx);
            } catch (Exception e) {
                return null;
            } finally {
                cursor.close();
            }
        } else {
            return null;
        }
    }

    public static void deleteNoMediaFiles(Context context) {
        // Reverses createNoMediaFiles for the same two folders, scanning each so the gallery can
        // list the media again.
        String path = StoragePaths.externalDir + "/";
        File folder = new File(path, ".nomedia");
        if (folder.exists()) {
            folder.delete();
            scanFile(context, folder);
        }

        path = StoragePaths.externalDir + "/Mocha Images/";
        folder = new File(path, ".nomedia");
        if (folder.exists()) {
            folder.delete();
            scanFile(context, folder);
        }
    }

    private void zipAndUploadLogs(ApplicationController app) {
        try {
            // The archive is named log_, then the account phone number, the date as yyyyMMdd and
            // .gz, giving one archive per account per day. Its content is in ZIP format.
            String account = app.getAccountManager().getPhoneNumber();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String date = sdf.format(System.currentTimeMillis());
            String fileoutput = logDir + File.separator + "log_" + account + "_" + date + ".gz";
            AppLogger.info(TAG, "fileoutput: " + fileoutput);

            File f = new File(fileoutput);
            // An archive already built today, for example one whose upload failed, is uploaded
            // again without repacking.
            if (f.exists()) {
                uploadZipFile(app, fileoutput);
                return;
            }

            FileOutputStream fileOutputStream = new FileOutputStream(fileoutput);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(
                    fileOutputStream));
            byte data[] = new byte[BUFFER_SIZE];

            File f00 = new File(logFile00);
            File f10 = new File(logFile10);

            // A missing log file is logged and skipped, so the archive may hold one entry or none.
            if (f00.exists()) {
                addFileToZip(logFile00, zipOutputStream, data);
            } else {
                AppLogger.error(TAG, "not found file " + logFile00);
            }
            if (f10.exists()) {
                addFileToZip(logFile10, zipOutputStream, data);
            } else {
                AppLogger.error(TAG, "not found file " + logFile10);
            }

            // Closing writes the zip's central directory, which must happen before the upload
            // starts.
            zipOutputStream.close();
            AppLogger.info(TAG, "zip done");
            uploadZipFile(app, fileoutput);

        } catch (FileNotFoundException e) {
            // On an I/O error nothing is uploaded.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteFile(Context mContext, String filePath) {
        try {
            // Null or empty paths are ignored. A failed delete is not reported, but the scan still
            // runs so MediaStore drops the entry.
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                file.delete();
                scanFile(mContext, file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void uploadLogs(final ApplicationController application) {
        // Ignored while an earlier upload is between onStart and its result.
        if (uploading) {
            return;
        }
        AppLogger.info(TAG, "start zip file");

        // Must be set before the upload listener runs, since onSuccess writes the upload time
        // here.
        preferences = application.getSharedPreferences("com.jalrolix.reeng.app",
                Context.MODE_PRIVATE);
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                zipAndUploadLogs(application);
                return null;
            }
        };


        // On Wi-Fi the task may run in parallel on the thread pool. Otherwise execute puts it on
        // the serial executor behind other AsyncTasks.
        if (DeviceUtils.isWifiConnected()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }


    }

    public static boolean copyFolder(File sourceDir, File exportDir) {
        // Same as copyFileOrDirectory, including its return value.
        return copyFileOrDirectory(sourceDir, exportDir);
    }

    /** Puts .nomedia files in the app's media folders, so the gallery skips them. */
    public static void hideMediaFolders(Context context) {
        createNoMediaFiles(context);
    }

    /** Removes the .nomedia files, so the gallery shows the app's media again. */
    public static void showMediaFolders(Context context) {
        deleteNoMediaFiles(context);
    }
}
