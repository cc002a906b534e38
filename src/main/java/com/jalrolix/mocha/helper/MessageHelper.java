/*
 * Helpers behind chat message handling: bitmap sampling and resizing, file naming and opening, and
 * building long-press menus. The two resize paths, saveProfileImage and resizeImageFile, share one
 * sequence: a bounds-only decode, fitting into a max box, calculateInSampleSize for a coarse
 * decode, a filtered redraw to the exact size, an EXIF rotation, then JPEG output at quality 70;
 * one writes a new file, the other overwrites its input. getMessageMenuItems builds menu entries
 * from direction, status, type and call mode, with private predicates deciding forward, SMS and
 * restore.
 */
package com.jalrolix.mocha.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries.MessageDirection;
import com.jalrolix.mocha.database.enums.MessageQueries.MessageType;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MessageHelper {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * Reads the raw size from options, so a bounds-only decode must already have filled outWidth
     * and outHeight. Returns 1 unless both requested sides are positive and the image exceeds one
     * of them; the divisor is not rounded to a power of two.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if ((reqWidth > 0 && reqHeight > 0) && (height > reqHeight || width > reqWidth)) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into the memory of the device.
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Example: an 8000x1000 panorama with 800x800 requested gives ratios 10 and 1, so
            // sampling starts at 1; 8,000,000 pixels against the 1,280,000 cap steps to 2
            // (2,000,000) and then 3 (about 888,889), which is returned.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        // Example: 3000x4000 against 720x960 rounds both ratios of 4.17 to 4; 12,000,000 / 16 =
        // 750,000 is under the 1,382,400 cap, so 4 is returned.
        return inSampleSize;
    }

    /**
     * Decodes a stream bounded to a reqSize square using a bounds pass and then a sampled decode
     * from the same stream. A stream without mark support is wrapped in a buffer so it can be
     * rewound, and marking with Integer.MAX_VALUE keeps the mark valid however much the bounds
     * pass reads.
     */
    public static Bitmap decodeSampledStream(InputStream stream, int reqSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }
        stream.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(stream, null, options);
        // RGB_565 stores two bytes per pixel with no alpha instead of four, halving the decoded
        // memory.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            // The bounds pass reads the stream, so it has to be rewound before the real decode.
            // The stream was marked before the bounds pass, so reset returns to that point.
            stream.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int height = reqSize;
        int width = reqSize;
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(stream, null, options);
    }

    /**
     * Collects characters from the end back to the last dot and lowercases them: "Photo.JPG" gives
     * "jpg", a name with no dot gives the whole name lowercased, and a trailing dot gives an empty
     * string. A null name throws inside the try, is logged, and the finally block returns an empty
     * string.
     */
    public static String getFileExtension(String fullName) {
        final String TAG = "getFileType";
        String ext = "";
        try {
            for (int i = fullName.length() - 1; i >= 0; i--) {
                if (fullName.charAt(i) == '.') {
                    break;
                }
                ext = fullName.charAt(i) + ext;
            }
        } catch (Exception e) {
            AppLogger.error("MessageHelper", TAG, e);
        } finally {
            return ext.toLowerCase();
        }
    }

    /**
     * Returns the name unchanged unless a file of that name already exists in the folder for the
     * message type; then the current millisecond time is inserted before the extension, so
     * "photo.jpg" becomes "photo_<millis>.jpg". Image and file types get their own subfolders, and
     * any other type is checked against the external directory itself.
     */
    public static String makeUniqueFileName(String fullName, String msgType, ApplicationController application) {
        String fileNameWithoutExtn;
        String directories;

        // Splitting at the last dot means "a.tar.gz" keeps ".gz" as its extension and a name
        // without a dot gets an empty one.
        int i = fullName.lastIndexOf(".");
        String extension = "";
        if (i != -1) {
            extension = fullName.substring(i); // get extension
            fileNameWithoutExtn = fullName.substring(0, i);
        } else {
            fileNameWithoutExtn = fullName;
        }
        directories = AppConstants.StoragePaths.externalDir;
        if (msgType.equals(org.jivesoftware.smack.c.ChatMessagePacket.MediaType.image.toString())) {
            directories += "/Mocha Images";
        } else if (msgType.equals(org.jivesoftware.smack.c.ChatMessagePacket.MediaType.file.toString())) {
            directories += "/Documents";
        }
        String filePath = directories + "/" + fullName;
        File f = new File(filePath);
        if (f.exists()) {
            fullName = fileNameWithoutExtn + "_" + System.currentTimeMillis() + extension;
        }
        return fullName;
    }

    /**
     * Builds a downscaled, upright JPEG copy of the image at filePath and returns its new path. It
     * returns null when the bounds are unusable, decoding runs out of memory, EXIF reading fails
     * or writing fails. The box is 720x1280, or 1536x2048 when isImageHD is set.
     */
    public static String saveProfileImage(String filePath, String msgType, boolean isImageHD) {
        float maxHeight = 1280.0f;
        float maxWidth = 720.0f;
        int actualHeight;
        int actualWidth;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // by setting this field as true, the actual bitmap pixels are not
        // loaded in the memory. Just the bounds are loaded.
        options.inJustDecodeBounds = true;
        Bitmap bm = BitmapFactory.decodeFile(filePath, options);
        actualHeight = options.outHeight;
        actualWidth = options.outWidth;

        AppLogger.warn("MessageHelper", "actualHeight = " + actualHeight + " , actualWidth = " + actualWidth);

        if (isImageHD) {
            maxHeight = 2048.0f;
            maxWidth = 1536.0f;
        }

        // Example: a 3000x4000 photo has ratio 0.75 against the box's 0.5625, so it is wider than
        // the box shape; the width is pinned to 720 and the height scaled to 4000 * 720 / 3000 =
        // 960.
        float imgRatio = actualWidth / (float) actualHeight;
        float maxRatio = maxWidth / maxHeight;

        // Images already inside the box keep their size, and sampling then stays at 1. A failed
        // bounds decode leaves non-positive sizes, which reach the else branch and return null.
        // Equal ratios pin both sides to the box.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        } else if (actualWidth <= 0 || actualHeight <= 0) {
            return null;
        }

        AppLogger.warn("MessageHelper", " resize actualHeight = " + actualHeight
                + " , actualWidth = " + actualWidth + " maxRatio: " + maxRatio);

        // The divisor is chosen against the target size computed above; in the running example it
        // is 4, which decodes a 750x1000 bitmap.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

        // inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

        // this options allow android to claim the bitmap memory if it runs low on memory
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try {
            // load the bitmap from its path
            bm = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            AppLogger.error("MessageHelper", "OutOfMemoryError: " + exception.toString());
            return null;
        }
        Bitmap scaledBitmap = null;

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, MiscConstants.ImageConfig.pixelFormat);
        } catch (OutOfMemoryError exception) {
            AppLogger.error("MessageHelper", "" + exception.toString());
        }

        // The ratios map the sampled decode onto the target, here 720/750 and 960/1000, both 0.96.
        // Scaling about the centre and drawing the bitmap centred on that same point makes it span
        // the canvas exactly, from 0 to 720 across.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bm, middleX - bm.getWidth() / 2, middleY - bm.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        Bitmap scaled = null;
        try {
            ExifInterface exif = new ExifInterface(filePath);

            // EXIF orientation values 6, 3 and 8 become clockwise rotations of 90, 180 and 270
            // degrees. Any other value, including the default 0 for a missing tag, leaves the
            // matrix as identity, so the copy below is only a filtered duplicate.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            AppLogger.warn("EXIF", "Exif: " + orientation);

            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
                AppLogger.warn("EXIF", "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                AppLogger.warn("EXIF", "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                AppLogger.warn("EXIF", "Exif: " + orientation);
            }
            scaled = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            AppLogger.error("MessageHelper", "" + e.toString());
            return null;
        }
        Long tsLong = System.currentTimeMillis();
        String ts = tsLong.toString();

        // The name carries the current millisecond time, and msgType is appended straight after
        // the external directory string with no separator added here.
        String filePathResult = AppConstants.StoragePaths.externalDir + msgType + "/image_profile" + ts + ".jpg";

        try {
            FileOutputStream out = new FileOutputStream(filePathResult);

            // Output is always JPEG at quality 70 whatever the source format; the compress result
            // is only logged, so a false result still returns the path.
            boolean resultCompress = scaled.compress(Bitmap.CompressFormat.JPEG, 70, out);
            AppLogger.warn("MessageHelper", "scaled = " + resultCompress + " height = " + scaled.getHeight() + " width = " + scaled.getWidth());
            out.close();
        } catch (Exception e) {
            AppLogger.error("MessageHelper", "ExceptionEnd: " + e.toString());
            return null;
        }
        return filePathResult;
    }

    /**
     * Returns the three report choices in a fixed order: spam, bad words, cheating. Each is tied
     * to the message with its own action number, 210 to 212.
     */
    public static ArrayList<MenuItem> getReportMenuItems(Context context,
                                                         ChatMessage msg) {
        ArrayList<MenuItem> listItemMenu = new ArrayList<>();
        Resources res = context.getResources();

        MenuItem spamMessage = new MenuItem(context, res.getString(R.string.report_spam), -1, msg, 210);

        MenuItem badMessage = new MenuItem(context, res.getString(R.string.report_badword), -1, msg, 211);

        MenuItem cheatmesage = new MenuItem(context, res.getString(R.string.report_cheat), -1, msg, 212);

        listItemMenu.add(spamMessage);
        listItemMenu.add(badMessage);
        listItemMenu.add(cheatmesage);

        return listItemMenu;

    }

    /**
     * Builds the long-press menu in a fixed order: delivery details, delete, copy, forward, send
     * by SMS, restore, save image. Delete is added unconditionally, so the list is never empty.
     */
    public static ArrayList<MenuItem> getMessageMenuItems(Context context,
                                                          ChatMessage message, int mCallMode) {
        Resources res = context.getResources();
        MessageDirection direction = message.getDirection();
        ArrayList<MenuItem> listItemMenu = new ArrayList<>();

        // message is sent
        if (direction == MessageDirection.send
                && (mCallMode == 1
                || mCallMode == 4 || mCallMode == 0)
                && (message.getStatus() == 3
                || message.getStatus() == 1
                || message.getStatus() == 8)
                && message.getMessageType() != MessageType.restore) {
            // Delivery details appear only for sent messages in call modes 0, 1 or 4 with status
            // 1, 3 or 8, and never for restore-type messages.
            MenuItem viewDetails = new MenuItem(context,
                    res.getString(R.string.view_detail_deliver), -1, message,
                    117);
            listItemMenu.add(viewDetails);
        }

        MenuItem deleteMessage = new MenuItem(context, res.getString(R.string.delete),
                -1, message, 115);
        listItemMenu.add(deleteMessage);

        // Copy is offered for plain text messages only.
        if (message.getMessageType() == MessageType.text) {
            MenuItem copyMessage = new MenuItem(context,
                    res.getString(R.string.copy), -1, message,
                    114);
            listItemMenu.add(copyMessage);
        }

        if (isForwardable(message, mCallMode)) {
            MenuItem forwardMessage = new MenuItem(context,
                    res.getString(R.string.forward), -1, message,
                    140);
            listItemMenu.add(forwardMessage);
        }

        if (isSmsActionAvailable(message, mCallMode)) {
            MenuItem sendBySms = new MenuItem(context,
                    res.getString(R.string.mocha_2_sms), -1, message,
                    1021);
            listItemMenu.add(sendBySms);
        }

        if (isRestorable(message, mCallMode)) {
            MenuItem restoreMessage = new MenuItem(context,
                    res.getString(R.string.restore_msg), -1, message,
                    170);
            listItemMenu.add(restoreMessage);
        }

        // Saving is offered only for received images with status 4, and only while the preference
        // manager's isEnabled flag is off.
        if (!PreferenceManager.getInstance(context).isEnabled() && message.getMessageType() == MessageType.image && direction == MessageDirection.received && message.getStatus() == 4) {

            MenuItem saveImage = new MenuItem(context, res.getString(R.string.save), -1, message, 226);
            listItemMenu.add(saveImage);

        }

        return listItemMenu;
    }

    public static void openFile(Context context, String path, boolean isImageFile) {
        try {
            if (path != null && path.length() >= 3) {
                Intent intent = null;

                if (isImageFile) {
                    intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    AppLogger.info("MessageHelper", "" + "file://" + path);
                    intent.setDataAndType(Uri.parse("file://" + path), "image/*");
                } else {
                    intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + path), "text/plain");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            AppLogger.error("MessageHelper", "ActivityNotFoundException", e);
        } catch (NullPointerException nEx) {
            AppLogger.error("MessageHelper", "NullPointerException", nEx);
        }
    }

    /**
     * Runs the same fit, sample, redraw and rotate steps as saveProfileImage but writes the JPEG
     * back over filePath. Every failure only logs and returns, so callers cannot tell whether the
     * file changed.
     */
    public static void resizeImageFile(String filePath, boolean isImageHD) {
        int actualHeight;
        int actualWidth;
        float maxHeight = 1280.0f;
        float maxWidth = 720.0f;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // by setting this field as true, the actual bitmap pixels are not
        // loaded in the memory. Just the bounds are loaded.
        options.inJustDecodeBounds = true;
        Bitmap bm = BitmapFactory.decodeFile(filePath, options);
        actualHeight = options.outHeight;
        actualWidth = options.outWidth;

        AppLogger.warn("MessageHelper", "actualHeight = " + actualHeight + " , actualWidth = " + actualWidth);
        if (isImageHD) {
            maxHeight = 2048.0f;
            maxWidth = 1536.0f;
        }

        float imgRatio = actualWidth / (float) actualHeight;
        float maxRatio = maxWidth / maxHeight;
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        } else if (actualWidth <= 0 || actualHeight <= 0) {
            return;
        }
        AppLogger.warn("MessageHelper", " resize actualHeight = " + actualHeight
                + " , actualWidth = " + actualWidth + " maxRatio: " + maxRatio);
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        // inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

        // this options allow android to claim the bitmap memory if it runs low on memory
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try {
            // load the bitmap from its path
            bm = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            AppLogger.error("MessageHelper", "OutOfMemoryError: " + exception.toString());
            return;
        }
        Bitmap scaledBitmap = null;

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, MiscConstants.ImageConfig.pixelFormat);
        } catch (OutOfMemoryError exception) {
            AppLogger.error("MessageHelper", "" + exception.toString());
        }

        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;


        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);


        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bm, middleX - bm.getWidth() / 2, middleY - bm.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        Bitmap scaled = null;
        try {
            ExifInterface exif = new ExifInterface(filePath);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            AppLogger.warn("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
                AppLogger.warn("EXIF", "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                AppLogger.warn("EXIF", "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                AppLogger.warn("EXIF", "Exif: " + orientation);
            }
            scaled = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            AppLogger.error("MessageHelper", "" + e.toString());
            return;
        }
        try {
            // Opening the output truncates the source file; the image was already fully decoded
            // into memory before this point.
            FileOutputStream out = new FileOutputStream(filePath);

            boolean resultCompress = scaled.compress(Bitmap.CompressFormat.JPEG, 70, out);
            AppLogger.warn("MessageHelper", "scaled = " + resultCompress + " height = " + scaled.getHeight() + " width = " + scaled.getWidth());
            out.close();
        } catch (Exception e) {
            AppLogger.error("MessageHelper", "ExceptionEnd: " + e.toString());
        }
    }

    /**
     * Call mode 3 and restore-type messages are never forwardable. File, image, voicemail and
     * shared video need a status other than 2 or 6, while text, contact, voice sticker and
     * location are always allowed; any other type is refused.
     */
    private static boolean isForwardable(ChatMessage message, int callMode) {
        if (callMode == 3) {
            return false;
        }
        MessageType type = message.getMessageType();
        if (type == MessageType.restore) {
            return false;
        }
        if (type == MessageType.file || type == MessageType.image ||
                type == MessageType.voicemail || type == MessageType.shareVideo) {
            return message.getStatus() != 6
                    && message.getStatus() != 2;
        } else if (type == MessageType.text || type == MessageType.shareContact || type == MessageType.voiceSticker || type == MessageType.shareLocation) {
            return true;
        }
        return false;
    }

    /**
     * True only for text messages in call mode 0, outside chat mode 2, with status 1 or 2; every
     * other combination returns false.
     */
    private static boolean isSmsActionAvailable(ChatMessage message, int callMode) {
        MessageType type = message.getMessageType();
        if (type == MessageType.restore) {
            return false;
        }
        if (callMode == 0 && message.getChatMode() != 2) {
            if (type == MessageType.text) {
                return message.getStatus() == 1 ||
                        message.getStatus() == 2;
            }
        }
        return false;
    }

    /**
     * The check is case-insensitive through getFileExtension: "IMG.JPEG" matches, while "archive"
     * yields the extension "archive" and fails.
     */
    public static boolean isImageFile(String fileName) {
        String fileExtension = getFileExtension(fileName);
        if (TextUtils.isEmpty(fileExtension)) {
            return false;
        }
        return fileExtension.equals("jpg") || fileExtension.equals("png") ||
                fileExtension.equals("gif") || fileExtension.equals("jpeg");
    }

    /**
     * Restore needs a sent message outside chat mode 2 and outside call modes 2, 3 and 4. It must
     * be one of the eight listed content types with status 1, 2, 3 or 8; restore-type messages
     * never qualify.
     */
    private static boolean isRestorable(ChatMessage message, int callMode) {
        MessageType type = message.getMessageType();
        if (type == MessageType.restore) {
            return false;
        }
        if (callMode == 2 ||
                callMode == 3 ||
                callMode == 4) {
            return false;
        }
        if (message.getChatMode() == 2
                || message.getDirection() != MessageDirection.send) {
            return false;
        }
        if (type == MessageType.text || type == MessageType.shareContact ||
                type == MessageType.voiceSticker || type == MessageType.shareLocation
                || type == MessageType.image || type == MessageType.shareVideo
                || type == MessageType.voicemail || type == MessageType.file) {
            return message.getStatus() == 1
                    || message.getStatus() == 3
                    || message.getStatus() == 8
                    || message.getStatus() == 2;
        }
        return false;
    }
}
