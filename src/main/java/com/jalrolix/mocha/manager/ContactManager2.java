/*
 * Reloads the app's contact data when the phone contacts provider reports a change.
 * registerObserver attaches one shared ContactObserver to the phone-number content URI. Each
 * change reads the action field, set from outside through setAction, and picks one of four paths:
 * load only the newest contact, rebuild the favorite list, do nothing, or run a full sync. Each
 * path runs on an AsyncTask, and starting a task first cancels the previous task of the same kind.
 * The reset path sets action to -1 when it finishes, so later changes fall through to a full sync.
 */
package com.jalrolix.mocha.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ContactEntry;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.log.AppLogger;

/**
 * Watches the phone contacts provider and reloads contact data when it changes.
 */
public class ContactManager2 {
    /**
     * Single instance handed out by getInstance; it keeps whichever context was passed on the
     * first call, and contexts passed later are ignored.
     */
    private static ContactManager2 instance;
    /**
     * Static, so one observer is shared across register and unregister calls; as an inner class it
     * reads the action field and starts the tasks of the ContactManager2 that created it.
     */
    private static ContactObserver contactObserver;
    private final String tag = ContactManager2.class.getSimpleName();
    private ApplicationController app;
    private ContactManager contactData;
    // last contact action set by the app; decides how a provider change is handled
    private int action = 0;
    /**
     * The last task started of each kind is kept so the next start can cancel it; cancel(true) may
     * interrupt a doInBackground that is already running.
     */
    private SyncContactTask syncTask;
    private InsertLastIdTask insertTask;
    private ResetContactTask resetTask;
    private Context context;

    public ContactManager2(Context context) {
        this.context = context;
        app = ((ApplicationController) context.getApplicationContext());
        contactData = app.getContactManager();
    }

    public static ContactManager2 getInstance(Context context) {
        if (instance == null)
            instance = new ContactManager2(context);
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startInsertTask() {
        // Skipped while a sync is running, so an insert never overlaps it; a change that arrives
        // then is dropped, not queued.
        if (!contactData.isSyncing()) {
            /* tim id contact moi them vao*/
            if (insertTask != null) {
                insertTask.cancel(true);
                insertTask = null;
            }
            insertTask = new InsertLastIdTask();
            // From Honeycomb on, plain execute() runs tasks one at a time on a shared serial
            // executor; the thread pool lets this insert start without waiting behind other queued
            // tasks.
            if (DeviceUtils.isHoneycombOrLater())
                insertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                insertTask.execute();
        }
    }

    private void startSyncTask() {
        // Runs only once contacts have been loaded and while contact info loading is not running;
        // otherwise the change is ignored. Unlike the insert path this uses execute(), so on newer
        // versions it queues on the serial executor.
        if (contactData.isContactLoaded() && !contactData.isInfoRunning()) {
            if (syncTask != null) {
                syncTask.cancel(true);
                syncTask = null;
            }
            syncTask = new SyncContactTask();
            syncTask.execute();
        }
    }

    /**
     * Unlike the other two starters, this one has no precondition, so a reset always runs.
     */
    private void startResetTask() {
        if (resetTask != null) {
            resetTask.cancel(true);
            resetTask = null;
        }
        resetTask = new ResetContactTask();
        resetTask.execute();
    }

    public void setAction(int action) {
        this.action = action;
    }

    public class ContactObserver extends ContentObserver {
        private final String tag = ContactObserver.class.getSimpleName();

        public ContactObserver(Handler handler) {
            super(handler);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The base method calls the one-argument onChange below, so both callback forms go
            // through the same action switch.
            super.onChange(selfChange, uri);
        }

        @Override
        public void onChange(boolean selfChange) {
            AppLogger.warn(tag, " onChange selfChange: -> " + selfChange
                    + " mAction = " + action);
            // Value 1002 loads only the newest contact, 1003 and 1004 leave contact data alone,
            // and 1008 rebuilds the favorite list. Any other value, including 0 at start and -1
            // after a reset, runs a full sync.
            switch (action) {
                case 1002:
                    startInsertTask();
                    break;
                case 1003:
                case 1004:
                    break;
                case 1008:
                    startResetTask();
                    break;
                default:
                    startSyncTask();
                    break;
            }
            super.onChange(selfChange);
        }
    }

    public void registerObserver() {
        if (contactObserver == null) {
            // new Handler() binds to the Looper of the thread making the first call, so that
            // thread must have one, and change callbacks are delivered on it.
            contactObserver = new ContactObserver(new Handler());
            AppLogger.info(tag, "registerContactProvider---contactProvider == null");
        }
        // Registers even when the observer already existed; the true flag also reports changes to
        // URIs below the phone-number URI.
        context.getContentResolver().registerContentObserver(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contactObserver);
    }

    public void unregisterObserver() {
        // The field is not cleared here, so a later registerObserver reuses the same observer
        // object.
        if (contactObserver != null) {
            AppLogger.info(tag, "unRegisterContactProvider---contactProvider != null");
            context.getApplicationContext()
                    .getContentResolver()
                    .unregisterContentObserver(contactObserver);
        }
    }

    /**
     * khi có 1 danh bạ thay đổi --> resetlist
     */
    private class ResetContactTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return resetContacts(params);
        }

        /**
         * Rebuilds only the favorite list, not the whole contact set.
         */
        protected Void resetContacts(Void... params) {
            contactData.buildFavoriteList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onResetFinished(aVoid);
        }

        /**
         * Runs on the main thread after the rebuild: listeners are told first, then action becomes
         * -1, so the next provider change takes the default full-sync branch instead of another
         * reset.
         */
        protected void onResetFinished(Void aVoid) {
            ListenerManager.getInstance().notifyContactsChanged();
            action = -1;
            super.onPostExecute(aVoid);
        }
    }

    /**
     * khi thêm 1 danh bạ mới -> load contact đó và add vào list cũ --> kohong reset lại toàn bộ
     */
    private class InsertLastIdTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return insertLastContactId(params);
        }

        /**
         * Loads only the newest contact. When one is found, messages are refreshed and that
         * contact's numbers are saved, so the existing list is extended and not rebuilt; a null
         * result does nothing.
         */
        protected Void insertLastContactId(Void... params) {
            AppLogger.warn(tag, "insertNewContactLastId->: ");
            ContactEntry contactEntry = contactData.loadLastAddedContact();
            if (contactEntry != null) {
                app.getMessageManager().refreshAll();
                contactData.saveContactNumbers(contactEntry, contactEntry.getPhoneNumbers());
            }
            return null;
        }
    }

    private class SyncContactTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return syncContacts(params);
        }

        /**
         * Order matters: provider data is synced first, then the lists are built from it, and only
         * then are messages refreshed.
         */
        protected Void syncContacts(Void... params) {
            AppLogger.warn(tag, " SyncContact sync: -> ");
            contactData.syncContacts();
            contactData.buildLists();
            app.getMessageManager().refreshAll();
            return null;
        }
    }
}
