/*
 * Lists the sticker store's collections from StickerManager in a ListView and handles row taps,
 * delete confirmations and downloads for them. onCreateView loads the new-collection ids and the
 * store collections. An empty list triggers a sticker list request; otherwise a
 * StickerCollectionAdapter built with this fragment is shown. Row taps re-save the collection and
 * ask the activity to show it. Download callbacks drive a progress dialog and are acted on only
 * while handler is set, between onResume and onPause.
 */
package com.jalrolix.mocha.sticker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.StickerCollectionAdapter;
import com.jalrolix.mocha.activity.StickerActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.StickerManager;
import com.jalrolix.mocha.task.StickerDownloadTask;

import java.util.ArrayList;
import java.util.List;

public class StickerStoreFragment extends Fragment implements ClickHandler.ClickCallback, StickerDownloadTask.StickerDownloadListener {
    private static final String TAG = "b";

    private ListView stickerListView;
    private LinearLayout retryLayout;
    private ProgressBar loadingProgress;
    private TextView messageText;
    private Button retryButton;

    private StickerCollectionAdapter adapter;
    private StickerManager stickerBusiness;
    private List<StickerCollection> collections;
    /**
     * Server ids of collections the manager reports as new. They are handed to the adapter with
     * the list and reloaded after a deletion.
     */
    ArrayList<Integer> stickerIds;

    private ApplicationController application;
    private StickerActivity activity;

    private Handler handler;
    private ProgressDialog progressDialog;
    private StickerDownloadTask downloadTask;
    private ClickHandler.ClickCallback listener;
    private boolean cancelled = false;

    private void initViews(View view) {
        loadingProgress = (ProgressBar) view.findViewById(R.id.sticker_loading_progressbar);
        loadingProgress.setVisibility(View.GONE);
        stickerListView = (ListView) view.findViewById(R.id.all_sticker_store);
        stickerListView.setVisibility(View.GONE);
        // Only a placeholder; onCreateView replaces it with the manager's store list right after
        // this call.
        collections = new ArrayList<StickerCollection>();

        retryLayout = (LinearLayout) view.findViewById(R.id.layout_retry);
        retryLayout.setVisibility(View.GONE);
        messageText = (TextView) view.findViewById(R.id.text_message);
        retryButton = (Button) view.findViewById(R.id.btn_retry);
    }

    private void setListeners() {
        stickerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                AppLogger.info(TAG, " mList.setOnItemClickListener");
                itemView.setSelected(true);
                // The collection is looked up again by server id and saved before the activity is
                // asked to show that id.
                StickerCollection type = stickerBusiness.findCollectionByServerId((long) collections.get(position).getServerId());
                stickerBusiness.saveServerCollection(type);
                activity.showCollection(collections.get(position).getServerId(), false, true);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onItemClick2(View v, Object item, int type) {
        // 150: delete confirmed in the dialog
        if (type == 150) {
            // After the delete is confirmed, both the new-id list and the store list are reloaded
            // from the manager and pushed into the adapter. This keeps the rows in step with the
            // manager's state.
            StickerCollection stickerCollection = (StickerCollection) item;
            stickerBusiness.redownloadCollection(stickerCollection);
            stickerIds = stickerBusiness.getNewCollectionIds();
            collections = stickerBusiness.getStoreCollections();
            adapter.setCollections(collections);
            adapter.setServerIds(stickerIds);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The dialog carries the collection and type 150, so a confirm reaches onItemClick2 with that
     * collection as the item.
     */
    public void confirmDelete(StickerCollection collection) {
        String content = String.format(activity.getString(R.string.confirm_delete_sticker_collection),
                collection.getCollectionName());
        DialogHelper.with(activity).confirm(getFragmentManager(), "", content,
                activity.getString(R.string.ok), activity.getString(R.string.cancel),
                listener, collection, 150);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void downloadSticker(StickerCollection collection, boolean updateSticker) {
        // Any running task is cancelled first, so one download at a time is held by this fragment.
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        downloadTask = new StickerDownloadTask(application, collection, updateSticker, StickerStoreFragment.this);
        // On newer devices the task runs on the thread pool rather than the default serial
        // executor.
        if (DeviceUtils.isAtLeastHoneycomb()) {
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            downloadTask.execute(new Void[0]);
        }
    }

    @Override
    public void onDownloadComplete(Boolean result, StickerCollection collection) {
        // Unlike a held-over result, a completion arriving while paused is not kept and is never
        // applied. The downloaded flag is set on the collection object the task returns.
        if (handler != null) {
            if (result == true) {
                progressDialog.dismiss();
                collection.setDownloaded(true);
                activity.showToastWithDuration(activity.getString(R.string.sticker_download_done), 1);
                // The adapter is notified so the downloaded row can redraw with its new state.
                adapter.notifyDataSetChanged();
            } else {
                progressDialog.dismiss();
                collection.setDownloaded(false);
                // A failure with external storage unmounted shows the storage message; otherwise
                // the generic failure.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    activity.showToastWithDuration(activity.getString(R.string.prepare_photo_fail), 1);
                } else {
                    activity.showToastWithDuration(activity.getString(R.string.sticker_download_fail), 1);
                }
            }
        }
    }

    /**
     * Builds a horizontal dialog with a 0 to 100 range. Its cancel button and any dismissal both
     * cancel and drop the running task.
     */
    public void showProgressDialog(String collectionName) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.loading));
        progressDialog.setMessage(collectionName);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.bg_voice_send_progress_bar);
        progressDialog.setProgressDrawable(drawable);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.cancel),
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
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                    downloadTask = null;
                }
                cancelled = true;
            }
        });
        cancelled = false;
        progressDialog.show();
    }

    @Override
    public void onProgress(int progress) {
        AppLogger.warn(TAG, "onPregressUpdate: " + progress);
        // Skipped while paused. A negative value means the total is unknown, so the bar turns
        // indeterminate.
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
    public void onDownloadStart(StickerCollection collection) {
        // The dialog title comes from the collection the task reports.
        showProgressDialog(collection.getCollectionName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a StickerActivity; the manager is cached here for onCreateView and the
        // click handlers.
        this.activity = (StickerActivity) activity;
        application = (ApplicationController) this.activity.getApplication();
        stickerBusiness = application.getStickerBusiness();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        AppLogger.info(TAG, "oncreateView");
        View view = inflater.inflate(R.layout.fragment_sticker_store, container, false);
        initViews(view);
        setListeners();
        stickerIds = stickerBusiness.getNewCollectionIds();
        collections = stickerBusiness.getStoreCollections();
        // With a null or empty list, the manager is asked to request the store list. The ListView
        // stays hidden and no adapter is created in this call.
        if (collections == null || collections.isEmpty()) {
            stickerBusiness.requestStickerList(true);
        } else {
            // INVISIBLE keeps the spinner's layout space while the list is shown.
            loadingProgress.setVisibility(View.INVISIBLE);
            adapter = new StickerCollectionAdapter(activity, collections, this, stickerIds);
            stickerListView.setAdapter(adapter);
            stickerListView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing handler makes the download callbacks ignore events until the next resume.
        handler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler = new Handler();
        // listener is set here, so delete confirmations route back to onItemClick2 only after the
        // first resume.
        listener = this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
