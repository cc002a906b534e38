/*
 * Decodes emoticon text on one background daemon thread so results are ready before a view needs
 * them. add and preloadImage append texts to a queue guarded by its own monitor and wake the
 * thread, which takes them in arrival order. Each text is formatted through ClipboardHelper and
 * turned into emoticon HTML by HtmlEmoticonParser. A Spanned is then built with the shared image
 * getter and stored in the ImageGetterProvider cache under the original text, where
 * SpannedTextTask finds it. The constructor starts the thread at once.
 */
package com.jalrolix.mocha.helper.emoticon;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.ui.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.log.AppLogger;

import java.util.LinkedList;

public class EmoticonDecoder {
    private final String TAG = EmoticonDecoder.class.getSimpleName();
    /**
     * Set only by the worker thread: true while its loop runs, false after the loop ends.
     */
    private boolean running = false;
    private final LinkedList<Object> queue = new LinkedList<>();
    private ImageGetterProvider cache;
    private Thread thread;
    private Html.ImageGetter imageGetter;

    private Context context;

    public EmoticonDecoder(Context mContext) {
        context = mContext.getApplicationContext();
        cache = ImageGetterProvider.getInstance(mContext);
        imageGetter = ImageGetterProvider.getInstance(mContext).getImageGetter();
        start();
    }

    /**
     * Items must be Strings, since the cast assumes it. Null, which takeNext can return after a
     * wake-up with nothing queued, and empty text are skipped.
     */
    private void decodeItem(Object vh) {
        if (vh == null) return;
        String text = (String) vh;
        if (TextUtils.isEmpty(text)) return;
        //process decode emoticon
        String html = HtmlEmoticonParser.toHtml(ClipboardHelper.getInstance().formatText(text));
        Spanned spanned = Html.fromHtml(html, imageGetter, null);
        cache.putSpanned(text, spanned);
    }

    /**
     * Waits on the queue monitor while it is empty, and add's notify wakes it. An interrupt clears
     * the pending queue and the thread reference through reset.
     */
    private Object takeNext() {
        synchronized (queue) {
            if (queue.isEmpty()) {
                notifyTaskEmpty();
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    AppLogger.error(TAG, "InterruptedException", e);
                    reset();
                }
            }
            return queue.pollFirst();
        }
    }

    private void processQueue() {
        while (running) decodeItem(takeNext());
    }

    private void notifyTaskEmpty() {
        AppLogger.warn(TAG, "notifyTaskEmpty: ");
    }

    public void start() {
        if (thread == null) {
            thread = new Thread() {
                @Override
                public void run() {
                    EmoticonDecoder.this.running = true;
                    processQueue();
                    EmoticonDecoder.this.running = false;
                }
            };
            thread.setName("thread decode emoticon");
            // As a daemon, the thread does not keep the process alive while it waits for work.
            thread.setDaemon(true);
        }
        if (!running) thread.start();
    }

    public void add(Object vh) {
        if (vh == null) return;
        synchronized (queue) {
            queue.addLast(vh);
            // Wakes the worker if it is blocked in takeNext.
            queue.notify();
        }
    }

    public void reset() {
        thread = null;
        queue.clear();
    }

    /** Queues a text (a status, a message) so its emoticons are decoded before it is shown. */
    public void preloadImage(String text) {
        add(text);
    }

    /** Shows the picture at url in view through the image loader. */
    public void loadImage(ImageView view, String url) {
        ImageLoader.getInstance().displayImage(url, view);
    }

    /** The account's avatar, as the avatar loader shows it. */
    public void displayAvatar(CircleImageView avatar, TextView avatarText, TextView defaultText,
                              ReengAccount account, String size) {
        ((ApplicationController) context).getAvatarManager().displayAvatar(avatar, avatarText,
                defaultText, account, size);
    }
}
