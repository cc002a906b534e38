/*
 * Builds group-chat avatars on one background thread. Callers hand ImageHolder requests to
 * requestGroupAvatar, which queues them and then starts or wakes the worker. For each request, run
 * asks the avatar manager whether the room's signature needs a new image. If it does, run picks up
 * to four members, loads their avatars synchronously, composes them with AvatarBitmapUtil and
 * saves one PNG per room. The saved file is evicted from the image loader caches, and the bitmap
 * is posted to the request's view on the main thread only while the view's tag still names that
 * room.
 */
package com.jalrolix.mocha.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.Room;
import com.jalrolix.mocha.helper.AppConstants.ServiceCommand;
import com.jalrolix.mocha.helper.image.BitmapCache;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.helper.crypto.Md5Hasher;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.ui.AvatarBitmapUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * process generate group avatar in worker thread
 * if need regenerate, we will download member avatar,
 * generate group and save avatar to cache
 * then notify to UI
 */
public class GroupAvatarGenerator implements Runnable {
    public static final String TAG = "j";

    /**
     * Created lazily by getInstance. The first ApplicationController passed in is kept for the
     * life of the process.
     */
    private static GroupAvatarGenerator instance;
    /**
     * Filled by any caller thread and drained only by the worker. The same object is also the
     * monitor for wait and notifyAll.
     */
    private final Queue<ImageHolder> requestQueue;
    private HashMap<String, String> avatarUrlCache = new HashMap<>();
    /**
     * Set on the first request and kept afterwards, so later requests only notify the running
     * thread.
     */
    private Thread workerThread = null;
    private ApplicationController app;
    /**
     * The worker loops while this is false. It is cleared before the thread starts.
     */
    private boolean stopped;
    private SharedPreferences preferences;
    /**
     * Decoded once here and returned for every member whose avatar cannot be loaded, so each drawn
     * slot has a bitmap.
     */
    private Bitmap defaultAvatar;
    /**
     * Pixel size from the avatar_small_size dimension, truncated to int. It is used both as the
     * requested download size and as the decode target.
     */
    private int avatarSize;
    private ImageLoader imageLoader;

    /**
     * constructor
     */
    private GroupAvatarGenerator(ApplicationController applicationController) {
        this.app = applicationController;
        imageLoader = applicationController.getImageLoader();
        requestQueue = new LinkedBlockingQueue<>();
        defaultAvatar = BitmapFactory.decodeResource(applicationController.getResources(),
                R.drawable.ic_avatar_default);
        preferences = applicationController.
                getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        avatarSize = (int) app.getResources().getDimension(R.dimen.avatar_small_size);
    }

    /**
     * get instance
     */
    public synchronized static GroupAvatarGenerator getInstance(ApplicationController app) {
        // Synchronized so two threads cannot create two generators, each with its own queue and
        // worker.
        if (instance == null) {
            instance = new GroupAvatarGenerator(app);
        }
        return instance;
    }

    /**
     * get request in queue
     */
    private ImageHolder takeNextRequest() {
        // Blocks the worker until a request exists. A non-blocking poll is tried first, and only
        // an empty queue leads to waiting.
        while (true) {
            ImageHolder req = requestQueue.poll();

            if (req != null) {
                return req;
            } else {
                synchronized (requestQueue) {
                    try {
                        // Woken by notifyAll in requestGroupAvatar after a new request has been
                        // offered. One offered since the poll above is taken without waiting.
                        if (requestQueue.isEmpty())
                            requestQueue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * encrypt url
     */
    private String encryptUrlPart(String urlPart) {
        // Decodes first so that an encoded form and a plain form of the same path hash alike. If
        // decoding throws, the error is logged and the undecoded text is hashed instead.
        try {
            urlPart = URLDecoder.decode(urlPart, "UTF-8");
        } catch (Exception e) {
            AppLogger.error(TAG, "URLDecoder.decode", e);
        }
        // The token is the MD5 hex of a fixed prefix joined to the decoded path.
        return Md5Hasher.md5Hex("PICTURE_KEY_PLACEHOLDER" + urlPart);
    }

    /**
     * get member's phone number of group
     */
    private List<ContactModel> getGroupMembers(ArrayList<String> memberJids) {
        // Returns members in drawing order. Contacts with a custom avatar and titled type-1 rooms
        // come first, in the order they are met, and everyone else follows.
        List<ContactModel> phoneNumbers = new ArrayList<>();
        ContactManager contactManager = app.getContactManager();

        // Counts the prioritized entries. Each one is inserted at this index, so it lands just
        // after the previous prioritized one.
        int number = 0;
        for (String member : memberJids) {
            // Stops once four prioritized members are placed. Plain members appended before that
            // do not count, so the list can hold more than four; run draws only the first four.
            if (number > 3) break;
            ContactModel phoneNumber = contactManager.getPhoneNumberByKey(member);

            if (phoneNumber != null) {
                if (phoneNumber.isCustomAvatar() && !TextUtils.isEmpty(phoneNumber.getCustomAvatar())) {
                    // add custom avatar first
                    phoneNumbers.add(number, phoneNumber);
                    number++;
                } else {
                    phoneNumbers.add(phoneNumber);
                }
            } else {
                // When the member is not a known contact, a room record with type 1 and a title is
                // converted to a contact and prioritized. Otherwise a bare contact holding only
                // the jid as its number is appended.
                Room thread = contactManager.findContactInfo(member);
                if (thread != null && thread.getType() == 1 && !TextUtils.isEmpty(thread.getTitle())) {
                    phoneNumbers.add(number, contactManager.toPhoneNumber(thread));
                    number++;
                } else {
                    ContactModel temp = new ContactModel();
                    temp.setPhoneNumber(member);
                    phoneNumbers.add(temp);
                }
            }
        }
        // them phan tu member cuoi cung la my account
        if (phoneNumbers.size() < 4) {
            ReengAccount account = app.getAccountManager().getCurrentUser();
            ContactModel me = new ContactModel();
            me.setPhoneNumber(account.getPhoneNumber());
            me.setContactType(1);
            me.setLastChangeAvatar(account.getLastChangeAvatar());
            phoneNumbers.add(me);
        }

        return phoneNumbers;
    }

    /**
     * fill default if image list is empty
     */
    private void fillDefaultAvatar(ImageHolder request, ArrayList<Bitmap> imageList) {
        // With a single image, that image is replaced by the default avatar before drawing.
        if (imageList.size() <= 1) {
            imageList.set(0, defaultAvatar);
        }
    }

    /**
     * generate and save
     */
    private void generateAndSaveAvatar(ArrayList<Bitmap> imageList, ImageHolder request, int roomId) {
        //draw avatar groups
        final Bitmap bitmap = AvatarBitmapUtil.drawAvatarGroup(null,
                request.getPosition(),
                imageList,
                request.getResId(), 0.15f);

        // drawAvatarGroup may return null. In that case nothing is saved and the view is left
        // untouched.
        if (bitmap != null) {
            AppLogger.warn(TAG, "G-" + roomId + " " + "gen" + " AndSaveAvatar: success ");
            //save bitmap to cache
            final BitmapCache bitmapCache = BitmapCache.getInstance(app);
            String savePath = BitmapCache.getAvatarPath(roomId);
            bitmapCache.saveBitmapToPath(bitmap, savePath, Bitmap.CompressFormat.PNG);

            //clear cache avatar group
            AppLogger.warn(TAG, "G-" + roomId + " " + "gen" + " AndSaveAvatar: clear cache: " + savePath);
            // The saved file is addressed as a file URI. Its old disk and memory cache entries are
            // removed so the next load of this path reads the new PNG.
            String url = "file://" + savePath;
            clearImageCache(url);
            // Views are recycled in lists, so the tag is compared to the room id string. A view
            // now bound to another room keeps its current image.
            final ImageView targetImageView = request.getImageView();
            // update only if view have not reuse
            if ((targetImageView.getTag() != null && targetImageView.getTag().equals(String
                    .valueOf(roomId)))) {
                targetImageView.postInvalidate();
                // setImageBitmap must run on the main thread, so the worker posts it there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        targetImageView.setImageBitmap(bitmap);
                    }
                });
            }
        }
    }

    /**
     * load member avatar, default if not available
     */
    private Bitmap loadMemberAvatar(String memberJid, String customAvatar, int roomId) {
        // Returns a remote avatar only when the jid and custom avatar are both non-null, the
        // avatar is non-empty and the download succeeds. Every other path, including an exception,
        // yields defaultAvatar.
        Bitmap bitmap = null;
        if (memberJid != null && customAvatar != null) {
            try {
                if (customAvatar.length() > 0) {
                    String avatarUrl = buildAvatarUrl(customAvatar, memberJid, avatarSize);
                    // loadImageSync blocks the worker until the image is fetched or fails, so
                    // requests are served one at a time.
                    if (avatarUrl != null)
                        bitmap = imageLoader.loadImageSync(avatarUrl, new ImageSize(avatarSize, avatarSize));
                }
            } catch (Exception e) {
                AppLogger.error(TAG, "setAvatar", e);
            }
        }
        return bitmap == null ? defaultAvatar : bitmap;
    }

    /**
     * clear cache with configs
     */
    private void clearImageCache(String uri) {
        // Deletes the cached file on disk if present, then drops the in-memory entries for the
        // URI.
        File file = imageLoader.getDiskCache().get(uri);
        if (file != null && file.exists()) {
            file.delete();
        }
        MemoryCacheUtils.removeFromCache(uri, imageLoader.getMemoryCache());
    }

    /**
     * get group avatar from sharePreference
     */
    public String getSavedGroupAvatar(int roomId) {
        // The key is avatar_group_ followed by the room id, the same key saveGroupAvatar writes.
        String avaUrl = "avatar_group_" + roomId;
        try {
            return preferences.getString(avaUrl, "");
        } catch (ClassCastException e) {
            // A value of another type under this key is removed and treated as no saved avatar.
            preferences.edit().remove(avaUrl).apply();
            return "";
        }
    }

    public String buildAvatarUrl(String avatar, String memberJid, int size) {
        // Returns an empty string, not null, when either input is empty.
        if (TextUtils.isEmpty(avatar) || TextUtils.isEmpty(memberJid)) {
            return "";
        }
        String filePath = ServiceUrls.encodeUrl(avatar);
        String token = encryptUrlPart(filePath);
        // The template's placeholders are filled in this order: width, height, token, encoded
        // path, jid.
        return String.format(DomainManager.getInstance(app).getApiPath(ServiceCommand.AVATAR_DOWNLOAD_URL),
                size,
                size,
                token,
                filePath,
                memberJid);
    }

    /**
     * save group avatar name to sharePreference
     */
    public void saveGroupAvatar(int roomId, String avaUrl) {
        String key = "avatar_group_" + roomId;
        // commit writes synchronously, so the value is on disk when this returns.
        preferences.edit().putString(key, avaUrl).commit();
    }

    /**
     * push request process in queue
     */
    public void requestGroupAvatar(ImageHolder request) {
        AppLogger.info(TAG, "requestGenGroupAvatar");
        // Queued before the worker check, so a newly started or woken worker finds it.
        this.requestQueue.offer(request);
        if (workerThread == null) {
            stopped = false;
            workerThread = new Thread(this);
            workerThread.start();
        } else {
            synchronized (requestQueue) {
                // Wakes the worker if it is waiting in takeNextRequest. notifyAll requires holding
                // the queue's lock.
                requestQueue.notifyAll();
            }
        }
    }

    @Override
    public synchronized void run() {
        while (!stopped) {
            try {
                AppLogger.info(TAG, "run requestGenGroupAvatar");
                ImageHolder request = takeNextRequest();
                ChatThread item = request.getItem();
                // The avatar manager compares this signature to decide whether the saved image is
                // stale.
                String token = item.buildSignature(app);
                int roomId = item.getId();
                AppLogger.warn(TAG, "G-" + roomId + " " + "Runnable" + " ");
                boolean needRegenerate = app.getAvatarManager().needRegenerate(this, token, item,
                        avatarSize);
                // A selected request is redrawn even when the signature is unchanged.
                if (needRegenerate || request.isSelected()) {
                    AppLogger.warn(TAG, "G-" + roomId + " " + "token" + " changed ");
                    ArrayList<Bitmap> imageList = new ArrayList<>();
                    List<ContactModel> members = getGroupMembers(item.getMembers());
                    for (int i = 0; i < members.size(); i++) {
                        // Draws at most four member avatars, in the order getGroupMembers returned
                        // them.
                        if (i > 3) break;
                        ContactModel member = members.get(i);
                        // set member's avatar, default if avatar is null
                        String customAvatar = null;
                        // Members without the custom-avatar flag pass null, so they get the
                        // default avatar.
                        if (member.isCustomAvatar()) {
                            customAvatar = member.getCustomAvatar();
                        }
                        //load avatar from server
                        imageList.add(loadMemberAvatar(member.getPhoneNumber(), customAvatar, roomId));
                    }
                    // fill default: if list image is empty
                    fillDefaultAvatar(request, imageList);
                    // generate group avatar then save
                    generateAndSaveAvatar(imageList, request, roomId);
                }
                // Runs after every request, whether or not it was redrawn.
                request.clearImageView();
            } catch (Exception e) {
                // A failing request is printed and skipped, and the loop moves on to the next one.
                e.printStackTrace();
            }
        }
    }
}
