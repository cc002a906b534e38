/*
 * Shows one sticker collection, found by the server id in the fragment arguments, with its name,
 * sticker count, icon and an optional preview image, and lets the user download, update or delete
 * it. onAttach caches the activity, resources and StickerManager. onCreate resolves the collection
 * and decides whether it needs an update. onCreateView builds the views and wires the download
 * button. A StickerDownloadTask reports back through the listener methods, which drive a progress
 * dialog and the button state, while handler acts as a resumed flag: set in onResume, cleared in
 * onPause.
 */
package com.jalrolix.mocha.sticker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalrolix.mocha.activity.StickerActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.StickerManager;
import com.jalrolix.mocha.task.StickerDownloadTask;

/**
 * Two callback roles meet here: ClickCallback receives the confirm result of the delete dialog
 * through onItemClick2, and StickerDownloadListener receives start, progress and completion events
 * from the download task.
 */
public class StickerPreviewFragment extends Fragment implements ClickHandler.ClickCallback, StickerDownloadTask.StickerDownloadListener {
    private static final String TAG = "a";

    private TextView nameText;
    private TextView amountText;
    private LinearLayout retryLayout;
    private RelativeLayout collectionInfoLayout;
    private ImageView avatarImage;
    private TextView messageText;
    private ImageView previewImage;
    private Button downloadButton;
    private Button retryButton;
    private ProgressBar loadingProgress;

    /**
     * Null when findCollectionByServerId finds nothing; then initViews skips the info setup and
     * setListeners wires no download click.
     */
    private StickerCollection collection;
    private StickerManager stickerBusiness;

    private ApplicationController application;
    private StickerActivity activity;
    private Resources resources;

    private long collectionId;
    /**
     * True when the arguments ask for an update or the local copy is older than the server copy.
     * It turns the button into an update button and sends a click to the download path even for a
     * downloaded collection. It is cleared after a successful download.
     */
    private boolean updateSticker;

    private Handler handler;
    /**
     * Set to this fragment in onResume and handed to the confirm dialog, so the dialog's answer
     * comes back to onItemClick2.
     */
    private ClickHandler.ClickCallback listener;
    private ProgressDialog progressDialog;
    private StickerDownloadTask downloadTask;
    /**
     * Set by the dialog's cancel button and by any dismissal, and reset only in
     * showProgressDialog. Because onDownloadComplete itself dismisses the dialog, a result is
     * accepted at most once per shown dialog.
     */
    private boolean cancelled = false;
    /**
     * Boxed so null can mean that no result is waiting; it holds a completion that arrived while
     * paused.
     */
    private Boolean pendingResult;

    /**
     * The id is stored as an int and the flag as a boolean, under the keys that onCreate reads
     * back.
     */
    public static StickerPreviewFragment newInstance(int collectionId, boolean update) {
        StickerPreviewFragment fragment = new StickerPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sticker_collection_id", collectionId);
        bundle.putBoolean("update_sticker", update);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initViews(View view) {
        nameText = (TextView) view.findViewById(R.id.more_sticker_name);
        amountText = (TextView) view.findViewById(R.id.more_sticker_amount);
        avatarImage = (ImageView) view.findViewById(R.id.more_sticker_avatar);
        previewImage = (ImageView) view.findViewById(R.id.img_preview);
        downloadButton = (Button) view.findViewById(R.id.more_sticker_download_button);

        collectionInfoLayout = (RelativeLayout) view.findViewById(R.id.layout_collection_info);
        loadingProgress = (ProgressBar) view.findViewById(R.id.progress_loading);
        retryLayout = (LinearLayout) view.findViewById(R.id.layout_retry);
        retryLayout.setVisibility(View.GONE);
        messageText = (TextView) view.findViewById(R.id.text_message);
        retryButton = (Button) view.findViewById(R.id.btn_retry);

        // Hide preview
        previewImage.setVisibility(View.GONE);

        // With a collection, the spinner is hidden and the info shown; the spinner returns only
        // while a preview image loads.
        if (collection != null) {
            loadingProgress.setVisibility(View.GONE);
            collectionInfoLayout.setVisibility(View.VISIBLE);

            updateDownloadButton(collection);

            // An empty path and the literal text "null" are both treated as having no preview.
            if (!TextUtils.isEmpty(collection.getCollectionPreviewPath()) &&
                    !collection.getCollectionPreviewPath().equals("null")) {
                loadingProgress.setVisibility(View.VISIBLE);
                // Success reveals the preview; failure only hides the spinner, so the preview
                // stays gone.
                SimpleImageLoadingListener imageListener = new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        loadingProgress.setVisibility(View.GONE);
                        previewImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        loadingProgress.setVisibility(View.GONE);
                    }
                };

                // The URL is the file domain joined directly to the stored relative path, with no
                // separator added between them.
                String previewImageUrl = DomainManager.getInstance(activity).getFileDomain() + collection.getCollectionPreviewPath();
                AppLogger.info(TAG, "preview " + previewImageUrl);
                ImageDisplayManager.getInstance(activity).displayImageWithListener(previewImageUrl, previewImage, imageListener);
            }
        }
    }

    /**
     * The count picks the plural string only above one. For example, 12 gives "12 " plus
     * stickers_text, while 1 or 0 gives the single form.
     */
    private void bindCollection(StickerCollection collection) {
        nameText.setText(collection.getCollectionName());
        String amount = collection.getNumberSticker() > 1 ? collection.getNumberSticker() + " "
                + resources.getString(R.string.stickers_text) :
                collection.getNumberSticker() + " " + resources.getString(R.string.stickers_text_single);
        amountText.setText(amount);
        String fullAvatarLink = DomainManager.getInstance(application).getFileDomain()
                + collection.getCollectionIconPath();
        AppLogger.info(TAG, "fullAvatarLink " + fullAvatarLink);
        ImageDisplayManager.getInstance(application).displayStickerUrl(avatarImage, fullAvatarLink);

        // This runs after initViews has called updateDownloadButton, so for a downloaded
        // collection it replaces the red delete look with the purple update look.
        if (updateSticker) {
            downloadButton.setText(resources.getString(R.string.update));
            downloadButton.setBackgroundResource(R.drawable.selector_rec_w_border_purple);
            downloadButton.setTextColor(ContextCompat.getColor(activity, R.color.bg_mocha));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setListeners() {
        if (collection != null) {
            bindCollection(collection);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.info(TAG, "mSticker: " + collection);
                    // A downloaded collection with no pending update offers deletion. The confirm
                    // dialog carries the collection and type 150 back to onItemClick2.
                    if (collection.isDownloaded() && !updateSticker) {
                        // has downloaded
                        String content = String.format(resources.getString(R.string.confirm_delete_sticker_collection),
                                collection.getCollectionName());
                        DialogHelper.with(activity).confirm(getFragmentManager(), "", content,
                                resources.getString(R.string.ok), resources.getString(R.string.cancel),
                                listener, collection, 150);
                    } else {
                        // download collection
                        if (downloadTask != null) {
                            // Any earlier task is cancelled and dropped first, so only the newest
                            // task is held by the fragment.
                            downloadTask.cancel(true);
                            downloadTask = null;
                        }
                        downloadTask = new StickerDownloadTask(application, collection, updateSticker, StickerPreviewFragment.this);
                        // The thread pool executor lets the task run alongside other AsyncTasks
                        // instead of waiting on the default serial executor.
                        if (DeviceUtils.isAtLeastHoneycomb()) {
                            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        } else {
                            downloadTask.execute(new Void[0]);
                        }
                    }
                }
            });
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Two states: a red delete button when downloaded, and a purple free download button
     * otherwise.
     */
    private void updateDownloadButton(StickerCollection collection) {
        if (collection.isDownloaded()) {
            downloadButton.setBackgroundResource(R.drawable.selector_rec_w_border_red);
            downloadButton.setText(activity.getString(R.string.delete));
            downloadButton.setTextColor(ContextCompat.getColor(activity, R.color.bg_button_red));
        } else {
            downloadButton.setBackgroundResource(R.drawable.selector_rec_w_border_purple);
            downloadButton.setText(activity.getString(R.string.free_download));
            downloadButton.setTextColor(ContextCompat.getColor(activity, R.color.bg_mocha));
        }
    }

    @Override
    public void onItemClick2(View v, Object item, int type) {
        // 150: delete confirmed in the dialog
        if (type == 150) {
            // After redownloadCollection, a non-zero collection state closes this screen through
            // the activity. State 0 keeps the screen and refreshes the button.
            stickerBusiness.redownloadCollection(collection);
            if (collection.getCollectionState() != 0) {
                activity.onBackPressed();
            } else {
                updateDownloadButton(collection);
            }
        }
    }

    @Override
    public void onDownloadStart(StickerCollection collection) {
        // The dialog title uses the field's collection name, not the argument passed by the task.
        showProgressDialog(this.collection.getCollectionName());
    }

    @Override
    public void onProgress(int progress) {
        // Events arriving while paused are skipped. A negative value switches the bar to
        // indeterminate; other values are set against the maximum of 100 from showProgressDialog.
        if (handler != null) {
            if (progress < 0) {
                progressDialog.setIndeterminate(true);
            } else {
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(progress);
            }
        }
    }

    @Override
    public void onDownloadComplete(Boolean result, StickerCollection collection) {
        // A result after the user cancelled or dismissed the dialog is ignored entirely.
        if (cancelled) {
            return;
        }
        // A result arriving while paused is kept and applied when the fragment resumes.
        if (handler == null) {
            pendingResult = result;
            return;
        }
        if (handler != null) {
            // On success, updateSticker is cleared so the next click offers deletion, and the
            // button returns to the delete state.
            if (result == true) {
                progressDialog.dismiss();
                this.collection.setDownloaded(true);
                updateSticker = false;
                activity.showToastWithDuration(resources.getString(R.string.sticker_download_done), 1);
                updateDownloadButton(this.collection);
            } else {
                progressDialog.dismiss();
                this.collection.setDownloaded(false);
                updateDownloadButton(this.collection);
                // On failure, an unmounted external storage gets its own message; otherwise the
                // generic download failure is shown.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    activity.showToastWithDuration(resources.getString(R.string.prepare_photo_fail), 1);
                } else {
                    activity.showToastWithDuration(resources.getString(R.string.sticker_download_fail), 1);
                }
            }
        }
    }

    /**
     * The dialog is cancelable but not by touching outside it. Both of its listeners cancel the
     * task and set cancelled.
     */
    public void showProgressDialog(String collectionName) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(resources.getString(R.string.loading));
        progressDialog.setMessage(collectionName);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.bg_voice_send_progress_bar);
        progressDialog.setProgressDrawable(drawable);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                resources.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        progressDialog.dismiss();
                        if (downloadTask != null) {
                            downloadTask.cancel(true);
                            downloadTask = null;
                        }
                        cancelled = true;
                    }
                });

        // Fires on every dismissal: the cancel button, back press, and the dismiss in
        // onDownloadComplete.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                    downloadTask = null;
                }
                cancelled = true;
            }
        });
        // Reset just before showing, so the new download's completion is accepted.
        cancelled = false;
        progressDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a StickerActivity, or the cast throws. The cached fields are ready
        // before onCreate, which needs stickerBusiness.
        this.activity = (StickerActivity) activity;
        resources = this.activity.getResources();
        application = (ApplicationController) this.activity.getApplication();
        stickerBusiness = application.getStickerBusiness();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            updateSticker = getArguments().getBoolean("update_sticker", false);
            collectionId = getArguments().getInt("sticker_collection_id");
            collection = stickerBusiness.findCollectionByServerId(collectionId);
            // A new collection is marked as seen and saved back through the manager when first
            // previewed.
            if (collection != null && collection.isNew()) {
                collection.setIsNew(false);
                stickerBusiness.saveServerCollection(collection);
            }
            // A downloaded collection whose last local update is earlier than the server's is
            // switched to update mode even if the argument said otherwise.
            if (collection != null && collection.isDownloaded()
                    && collection.getLastLocalUpdate() < collection.getLastServerUpdate()) {
                // sticker collection has downloaded but, has new update
                updateSticker = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before setListeners, because bindCollection in setListeners overrides
        // the button look that initViews set.
        View view = inflater.inflate(R.layout.fragment_preview_sticker, container, false);
        initViews(view);
        setListeners();
        return view;
    }

    @Override
    public void onPause() {
        // A null handler tells the download callbacks that the fragment is paused.
        handler = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        handler = new Handler();
        listener = this;
        super.onResume();
        // The pending value is cleared before replaying. Since handler is already set, the replay
        // applies it once and does not store it again.
        if (pendingResult != null) {
            Boolean result = pendingResult;
            pendingResult = null;
            onDownloadComplete(result, collection);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the collection id as a long under the same key the arguments use.
        outState.putLong("sticker_collection_id", collectionId);
        super.onSaveInstanceState(outState);
    }
}
