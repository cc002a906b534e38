/*
 * Shows the home list of chat threads, banners and phone contacts, and a search mode that filters
 * all three. onAttach takes the managers and the listener from the hosting HomeActivity, and
 * onCreateView builds the list, its header and its footer. onResume registers with the listener
 * hubs; if the application data is not ready it shows a spinner until addNewContact reports
 * readiness. refreshData then shows either the sorted thread list with banners in front, or a
 * SearchTask that runs searchItems in the background and publishes to the adapter and the "chat
 * more" header. Popup, context menu and confirm dialog choices come back through onItemClick2 as
 * numeric menu ids, which reach the host's ThreadListListener or background tasks that leave or
 * delete groups.
 */
package com.jalrolix.mocha.threaddetail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.Phonenumber;
import com.jalrolix.mocha.adapter.ContentAdapter;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.BannerMocha;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.AppLauncherHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.SortComparators;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.ContactRequestHelper;
import com.jalrolix.mocha.helper.api.InviteHelper;
import com.jalrolix.mocha.helper.api.StarRoomHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.listener.MediaItemListener;
import com.jalrolix.mocha.listener.MediaPlayerListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.listener.PlaybackListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.ConfigManager;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.ErrorMessageMapper;
import com.jalrolix.mocha.manager.MediaManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.network.connection.RequestInfo;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.ReengSearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

/**
 * Hub callbacks reach this fragment through the implemented interfaces; onResume registers it and
 * onPause removes it, so callbacks are expected only while it is resumed.
 */
public class ThreadListFragment extends Fragment implements ConfigManager.BannerListener,
        PlaybackListener,
        ClickHandler.ClickCallback, MediaItemListener, ContactListener, PauseListener, MediaPlayerListener {
    private final static String TAG = "e";
    /**
     * Used as both the total time and the tick interval of the typing CountDownTimer, so onFinish
     * fires once, 10000 ms after the timer starts.
     */
    private static int TYPING_DELAY = 10000;
    private View rootView;
    private HomeActivity activity;
    private ThreadListListener listener;
    private View headerView;
    private View footerView;
    private Resources resources;
    /**
     * Set by onTabVisible and cleared in onPause and onStop; trackBannerView reports nothing while
     * it is false, so banner views are counted only while this tab is shown.
     */
    private boolean isVisibleToUser = false;
    /**
     * Created lazily in onResume, addNewContact and onBannersLoaded, and set to null in
     * onDestroyView; callbacks that check it for null then drop their UI update instead of
     * posting.
     */
    private Handler handler;
    /**
     * Restores typingThread after TYPING_DELAY; it is cancelled early by a new message in that
     * thread, by a new typing event or by onPause.
     */
    private CountDownTimer typingTimer;
    /**
     * The one thread currently marked hidden while a typing event is shown; each new typing event
     * unhides the previous one first, so at most one thread is hidden at a time.
     */
    private ChatThread typingThread = null;
    private MessageManager threadManager;
    private ContactManager contactManager;
    private ConfigManager bannerManager;
    private AccountManager accountManager;
    private ApplicationController application;
    private ReengAccount currentUserAccount;
    private ListView listView;
    private TextView emptyNoteView;
    private ProgressBar progressBar;
    private RelativeLayout chatMoreLayout;
    private EllipsisTextView chatMoreContent;
    private ContentAdapter adapter;
    private SearchTask searchTask;
    private DeleteGroupTask deleteGroupTask;
    private View noMessageLayout;
    private TextView contactCountView;
    private TextView noteThereAreView;
    private TextView noteContactsView;
    private ImageView guideIcon;
    /**
     * -1 means the count is not known yet; updateContactCount keeps the no-message layout hidden
     * while it is negative, and the count text is written only once it is zero or more.
     */
    private int contactSupportCount = -1;
    /**
     * Threads that have messages, sorted by getThreadsSorted; replaced by refreshData and by every
     * search call.
     */
    private ArrayList<ChatThread> threads;
    /**
     * Reused list handed to the adapter by updateThreadList; it is cleared and refilled with
     * banners first, then threads.
     */
    private ArrayList<Object> mergedItems;
    private ArrayList<BannerMocha> banners;
    private String searchText;
    private boolean dataReady = false;
    /**
     * When false, text changes in the search view do not start a search; setSearchMode sets it
     * before clearing the text so the resulting text change sees the new value.
     */
    private boolean searchFocused = true;
    private ArrayList<MenuItem> menuItems;
    long lastResumeTime;
    /**
     * Returns true to consume the long press, so the item click listener does not also fire for
     * the same touch.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Object mItem = parent.getItemAtPosition(position);
            showItemMenu(mItem);
            return true;
        }
    };


    /**
     * Arguments are an empty Bundle; the fragment reads nothing from them.
     */
    public static ThreadListFragment newInstance() {
        ThreadListFragment fragment = new ThreadListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        AppLogger.info("ThreadListFragment", "newInstance");
        return fragment;
    }

    /**
     * Reports a view only for the first banner, and only while the tab is visible and there are
     * threads, matching updateThreadList, which shows banners only when the thread list is not
     * empty.
     */
    private void trackBannerView() {
        if (!isVisibleToUser) {
            return;
        }
        if (threads != null && !threads.isEmpty() && banners != null && !banners.isEmpty()) {
            BannerMocha banner = banners.get(0);
            if (banner.getTitle() != null) {
                activity.trackEventWithCategory(resources.getString(R.string.ga_category_banner),
                        banner.getTitle(), resources.getString(R.string.ga_label_banner_view));
            }
        }
    }

    /**
     * Runs inside SearchTask.doInBackground. The text is normalized and split on whitespace, and
     * each key narrows the previous results, so every key must match. For "an 09" a thread must
     * contain both "an" and "09" in its name or members. The result lists banners first, then
     * threads, then contacts, with a header item before the contacts when something is listed
     * above them.
     */
    private ArrayList<Object> searchItems(String mSearchText, ArrayList<ChatThread> threads) {
        // Thread names go through the same normalizeText call at 167, so keys and names are
        // compared in one form.
        String searchItem = ClipboardHelper.getInstance().normalizeText(mSearchText.trim());
        ArrayList<Object> itemsFounded = new ArrayList<>();
        if (searchItem != null && searchItem.length() > 0) {
            String[] searchKeyArray = searchItem.split("\\s+");
            ArrayList<ChatThread> threadsFounded;
            if (threads != null) {
                // Works on a copy so the threads list passed in, which is also the fragment's
                // field, is never narrowed.
                threadsFounded = new ArrayList<>(threads);
                // 1. tìm trong thread
                for (String key : searchKeyArray) {
                    if (key.trim().length() > 0) {
                        ArrayList<ChatThread> searchBuffer = new ArrayList<>();
                        for (ChatThread threadItem : threadsFounded) {
                            String name = ClipboardHelper.getInstance().normalizeText(threadManager.getThreadDisplayName(threadItem));
                            String joinedMembers = threadItem.getJoinedMembers();
                            boolean match;
                            // Type 0 silent threads match on the display name only; all other
                            // threads also match when their joined-members string contains the
                            // key.
                            if (threadItem.getThreadType() == 0 && threadItem.isSilent()) {
                                match = (name != null && name.contains(key));
                            } else {
                                match = (name != null && name.contains(key)) || (joinedMembers.contains(key));
                            }

                            //match nếu search phone hoặc tên trong group
                            if (match) {
                                searchBuffer.add(threadItem);
                            }
                        }
                        // The survivors become the input for the next key; keys that are blank
                        // after trimming are skipped and filter nothing.
                        threadsFounded = searchBuffer;
                    }
                }
            } else {
                threadsFounded = new ArrayList<>();
            }
            //2. tìm trong list banner
            ArrayList<BannerMocha> bannersFounded = searchBanners(searchKeyArray, threads);
            if (bannersFounded != null && !bannersFounded.isEmpty())
                itemsFounded.addAll(bannersFounded);

            // 3. tìm trong phone contact
            ArrayList<ContactModel> contactFounded = searchContacts(searchKeyArray, threadsFounded);
            // header only when threads or banners are listed above the contacts
            if ((!threadsFounded.isEmpty() || (bannersFounded != null && !bannersFounded.isEmpty()))
                    && contactFounded != null && !contactFounded.isEmpty()) {
                // The header is a ContactModel with a null contact id; searchContacts,
                // filterContactsWithoutThread and the item click listener skip entries with a null
                // id, so it only labels the section.
                ContactModel header = new ContactModel();
                header.setName(resources.getString(R.string.contact));
                header.setContactId(null);
                contactFounded.add(0, header);
            }
            itemsFounded.addAll(threadsFounded);
            itemsFounded.addAll(contactFounded);
        } else {// empty search text
            //1. tìm trong thread
            if (threads != null && !threads.isEmpty()) {
                itemsFounded.addAll(threads);
                //2. tìm trong list banner
                if (banners != null && !banners.isEmpty()) {
                    itemsFounded.addAll(0, banners);
                }
            }
            //3. tìm trong phone contact
            if (activity.getSearchLayout().getVisibility() == View.VISIBLE) {
                ArrayList<ContactModel> contactFounded = filterContactsWithoutThread(threads);
                // The header is inserted only when threads are listed above the contacts; with no
                // threads the contact list stands alone.
                if (threads != null && !threads.isEmpty() && contactFounded != null && !contactFounded.isEmpty()) {//co tim thay trong thread
                    ContactModel header = new ContactModel();
                    header.setName(resources.getString(R.string.contact));
                    header.setContactId(null);
                    contactFounded.add(0, header);
                }
                itemsFounded.addAll(contactFounded);
            }
        }
        return itemsFounded;
    }

    /**
     * Filters the contact display list with the same every-key rule as searchItems and matches on
     * unsigned name, raw number or an alternate number form. Entries with a null contact id are
     * dropped, and an empty or null display list gives an empty result.
     */
    private ArrayList<ContactModel> searchContacts(String[] searchKeyArray, ArrayList<ChatThread> threadsFound) {
        ArrayList<ContactModel> contacts = contactManager.getDisplayList();
        if (contacts != null && !contacts.isEmpty()) {
            // Display names of the type 0 threads already found; a contact whose raw number is in
            // this set never matches.
            HashSet<String> threadNumbers = new HashSet<>();
            for (ChatThread threadItem : threadsFound) {
                if (threadItem.getThreadType() == 0) {
                    threadNumbers.add(threadItem.getDisplayName());
                }
            }

            ArrayList<ContactModel> contactsFounded = new ArrayList<>(contacts);
            for (String key : searchKeyArray) {
                if (key.trim().length() > 0) {
                    ArrayList<ContactModel> searchBuffer = new ArrayList<>();
                    for (ContactModel contactItem : contactsFounded) {
                        if (contactItem.getContactId() != null) {
                            String name = contactItem.getNameUnsigned();
                            String phone = contactItem.getNumber();
                            String phoneCode = null;
                            // A number starting with "0" is also tried with that 0 replaced by the
                            // fixed prefix, so "0912" is compared both as typed and in that
                            // prefixed form; other numbers use the contact's formatted number,
                            // which may be null.
                            if (phone.startsWith("0")) {
                                phoneCode = "+84" + phone.substring(1, phone.length());
                            } else {
                                phoneCode = contactItem.getFormattedNumber();
                            }
                            boolean match;
                            if (threadNumbers.contains(phone)) {
                                match = false;
                            } else {
                                match = (name.contains(key) || phone.contains(key)) || (phoneCode != null && phoneCode.contains(key));
                            }

                            //match nếu search phone hoặc tên trong group
                            if (match) {
                                searchBuffer.add(contactItem);
                            }
                        }
                    }
                    // As in searchItems, the working list shrinks key by key, so a contact must
                    // match every key.
                    contactsFounded = searchBuffer;
                }
            }
            return contactsFounded;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Looks up the list views, then inflates the "chat more" header and adds it before initAdapter
     * sets the adapter, the order older ListView versions require for header views.
     */
    private void initViews(View rootView, LayoutInflater inflater) {
        listView = (ListView) rootView.findViewById(R.id.message_list_list_view);
        emptyNoteView = (TextView) rootView.findViewById(R.id.message_list_note_empty);
        progressBar = (ProgressBar) rootView.findViewById(R.id.message_list_loading_progressbar);
        noMessageLayout = rootView.findViewById(R.id.no_message_layout);
        contactCountView = (TextView) rootView.findViewById(R.id.number_contact);
        noteThereAreView = (TextView) rootView.findViewById(R.id.note_there_are);
        noteContactsView = (TextView) rootView.findViewById(R.id.note_contacts);
        guideIcon = (ImageView) rootView.findViewById(R.id.message_list_guide_ic);

        ViewHelper.setupHideKeyboardOnTouch(rootView, activity);

        //header chat_new_more
        headerView = inflater.inflate(R.layout.header_chat_more, null, true);
        chatMoreLayout = (RelativeLayout) headerView.findViewById(R.id.chat_more_layout);
        chatMoreContent = (EllipsisTextView) headerView.findViewById(R.id.chat_more_number_content);
        listView.addHeaderView(headerView);
        // The header stays hidden until updateChatMoreView finds a query that reads as a phone
        // number.
        setHeaderVisibility(View.GONE);
        // The footer is inflated here but attached only through setFooterVisible, which adds it
        // when threads exist.
        footerView = inflater.inflate(R.layout.footer_hold_more_option, null);
        progressBar.setEnabled(true);
        // Brings the layouts in line with whether the activity's search bar is already shown, for
        // example after the view is recreated.
        setSearchMode(activity.isSearchShown(), true);
    }

    /**
     * Ignores banners with an empty link before anything is tracked. Otherwise the banner is
     * removed from the list and the list is saved, so a clicked banner does not come back, and the
     * link is then opened according to type 1, 2 or 3; other types are only removed.
     */
    private void onBannerClick(BannerMocha banner) {
        int type = banner.getType();
        String command = banner.getLink();
        if (TextUtils.isEmpty(command)) {
            return;
        }
        activity.trackEventWithCategory(resources.getString(R.string.ga_category_banner),
                banner.getTitle(), resources.getString(R.string.ga_label_banner_click));
        banners.remove(banner);
        // Redraws at once so the clicked banner leaves the list before the link opens.
        updateThreadList();
        // save lai list banners
        bannerManager.saveBanners(banners);

        if (type == 1) {
            //mo web trong trinh duyet
            DomainManager.getInstance(application).openLink(activity, command);
        } else if (type == 2) {
            //mo web trong app
            DomainManager.getInstance(application).openLinkInApp(activity, command);
        } else if (type == 3) {
            //open or install app
            AppLauncherHelper.launchOrInstallApp(activity, command);
        }
    }

    /**
     * Builds a context menu for a long-pressed item; each MenuItem carries the item and a numeric
     * id that onItemClick2 switches on. Threads always get delete first; type 0 threads add
     * contact info, or add-contact when the number is neither a contact nor a known stranger; type
     * 1 threads with members add leave and delete group. Contacts get info only, and other items
     * such as banners build an empty menu, so nothing is shown.
     */
    private void showItemMenu(Object item) {
        ArrayList<MenuItem> menuList = new ArrayList<>();
        String menuTitle = null;
        if (item instanceof ChatThread) {
            ChatThread thread = (ChatThread) item;
            //delete thread
            MenuItem deleteMenu = new MenuItem(activity, resources.getString(R.string.delete),
                    -1, thread, 100);
            menuList.add(deleteMenu);
            if (thread.getThreadType() == 0) {
                menuTitle = thread.getDisplayName();
                ContactModel contact = contactManager.getPhoneNumberByKey(menuTitle);
                if (contact != null) {
                    menuTitle = contact.getName();
                    MenuItem addContactMenu = new MenuItem(activity,
                            resources.getString(R.string.info),
                            -1, contact, 128);
                    menuList.add(addContactMenu);
                } else {
                    // For a number that is not in the contacts, a stranger record supplies the
                    // menu title from its room jid and no add-contact entry is offered.
                    StrangerInfo mStrangerPhoneNumber = application.getVoiceManager().getStranger(menuTitle);
                    if (mStrangerPhoneNumber != null) {
                        menuTitle = mStrangerPhoneNumber.getRoomJid();
                    } else {//add more menu option add number to contact
                        MenuItem addContactMenu = new MenuItem(activity,
                                resources.getString(R.string.add_contact),
                                -1, menuTitle, 107);
                        menuList.add(addContactMenu);
                    }
                }
            } else {
                if (thread.getThreadType() == 1) {
                    menuTitle = thread.getName();
                    if (thread.getMembers().size() > 0) {
                        MenuItem leaveGroup = new MenuItem(activity,
                                resources.getString(R.string.leave_group),
                                -1, (ChatThread) item, 191);
                        menuList.add(leaveGroup);
                        MenuItem deleteGroupItem = new MenuItem(activity,
                                resources.getString(R.string.title_delete_groupchat),
                                -1, (ChatThread) item, 190);
                        menuList.add(deleteGroupItem);
                    }
                } else {
                    //PublicThread
                    menuTitle = thread.getName();
                }
            }
        } else if (item instanceof ContactModel) {
            ContactModel contact = (ContactModel) item;
            menuTitle = contact.getName();
            MenuItem addContactMenu = new MenuItem(activity,
                    resources.getString(R.string.info),
                    -1, contact, 128);
            menuList.add(addContactMenu);
        }
        if (!menuList.isEmpty()) {
            DialogHelper.getInstance(activity).showContextMenu(getFragmentManager(), menuTitle, menuList, this);
        }
    }

    /**
     * Cancels any running search so only the latest query publishes, reloads the sorted threads
     * and banners on the calling thread, and hands the threads to the task. From Honeycomb on it
     * uses the thread pool executor, so a search does not wait behind other AsyncTasks on the
     * default serial executor.
     */
    @TargetApi(11)
    private void search(String key) {
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        searchTask = new SearchTask();
        // Replaces the threads field too, so after a search it holds the full sorted list rather
        // than the filtered results.
        threads = getThreadsSorted(); // lay tat ca thread roi xu ly
        banners = bannerManager.getBanners();
        searchTask.setThreads(threads);
        if (DeviceUtils.hasHoneycomb()) {
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key);
        } else {
            searchTask.execute(key);
        }
    }

    /**
     * Switches between the search layout and the main layout and clears the search text. That
     * clearing fires the text watcher, so with isSearching true an empty-text search runs, and
     * with false it does not. The footer is hidden while searching and, on return, shown only when
     * threads exist.
     */
    private void setSearchMode(boolean enableSearch, boolean isSearching) {
        activity.setSearchEnabled(enableSearch);
        searchFocused = isSearching;
        activity.getSearchView().setText("");
        if (enableSearch) {
            noMessageLayout.setVisibility(View.GONE);
            activity.getSearchLayout().setVisibility(View.VISIBLE);
            activity.getMainLayout().setVisibility(View.GONE);
            setFooterVisible(false);
        } else {
            activity.getSearchLayout().setVisibility(View.GONE);
            activity.getMainLayout().setVisibility(View.VISIBLE);
            emptyNoteView.setVisibility(View.GONE);
            updateContactCount();
            if (threads == null || threads.isEmpty()) {
                setFooterVisible(false);
            } else {
                setFooterVisible(true);
            }
        }
    }

    /**
     * Returns the banners field unchanged when it is null or empty, null when no thread was found,
     * and otherwise the banners whose title or description contains every key.
     */
    private ArrayList<BannerMocha> searchBanners(String[] searchKeyArray, ArrayList<ChatThread> threadsFounded) {
        if (banners == null || banners.isEmpty())
            return banners;
        if (threadsFounded == null || threadsFounded.isEmpty())
            return null;//neu thread khong co ket qua thi banner khong co
        //2. tìm trong list banner
        ArrayList<BannerMocha> bannersFounded = new ArrayList<>(banners);
        for (String key : searchKeyArray) {
            if (key.trim().length() > 0) {
                ArrayList<BannerMocha> searchBuffer = new ArrayList<>();
                for (BannerMocha banner : bannersFounded) {
                    boolean match;
                    match = (banner.getTitle() != null && banner.getTitle().contains(key))
                            || (banner.getDesc() != null && banner.getDesc().contains(key));
                    if (match) {
                        searchBuffer.add(banner);
                    }
                }
                bannersFounded = searchBuffer;
            }
        }
        return bannersFounded;
    }

    /**
     * Hides or shows both the header view and its inner layout; both are set so the header row
     * takes no space when gone.
     */
    private void setHeaderVisibility(int visibility) {
        headerView.setVisibility(visibility);
        chatMoreLayout.setVisibility(visibility);
    }

    /**
     * Shows the "chat more" header, which offers to chat with the typed number, when the input
     * type is 0, the text reads as a phone number and no result is a contact or a type 0 thread.
     * For "0912345678" with no results the header shows the number; with a matching contact it is
     * hidden. For other text the header is hidden and the empty note shows only when there is text
     * but no result.
     */
    private void updateChatMoreView(String searchNumber, ArrayList<Object> lists) {
        if (ClipboardHelper.getInputType(searchNumber) == 0 && PhoneNumberHelper.getInstance().isPhoneNumberText(searchNumber)) {
            emptyNoteView.setVisibility(View.GONE);
            if (lists == null || lists.isEmpty()) {
                chatMoreContent.setText(String.format(resources.getString(R.string.chat_more), searchNumber));
            } else {
                if (hasSearchResults(searchNumber, lists)) {
                    setHeaderVisibility(View.GONE);
                    return;
                } else {
                    chatMoreContent.setText(String.format(resources.getString(R.string.chat_more), searchNumber));
                }
            }
            setHeaderVisibility(View.VISIBLE);
        } else {//ko hop le
            setHeaderVisibility(View.GONE);
            if (!TextUtils.isEmpty(searchNumber) && (lists == null || lists.isEmpty())) {//co search number, mo khong hop le ma khong co static
                emptyNoteView.setVisibility(View.VISIBLE);
            } else {
                emptyNoteView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the empty note for an empty result only while the no-message layout is hidden, so the
     * two empty-state views are never both shown; the adapter is created if missing, then given
     * the new items.
     */
    private void updateAdapter(ArrayList<Object> mergeItems) {
        if (noMessageLayout.getVisibility() != View.VISIBLE) {
            if (mergeItems == null || mergeItems.isEmpty()) {
                emptyNoteView.setVisibility(View.VISIBLE);
            } else {
                emptyNoteView.setVisibility(View.GONE);
            }
        }
        if (adapter == null) {
            initAdapter();
        }
        adapter.setItems(mergeItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks the footer count first, so the footer is never added twice and removeFooterView is
     * never called when none is attached.
     */
    private void setFooterVisible(boolean visible) {
        if (visible) {
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView);
            }
        } else {
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }
    }

    /**
     * Used for empty-text search: lists every contact with a non-null id whose number is not the
     * display name of a type 0 thread; null threads count as none, so every such contact is
     * listed.
     */
    private ArrayList<ContactModel> filterContactsWithoutThread(ArrayList<ChatThread> mThreads) {
        if (mThreads == null)
            mThreads = new ArrayList<>();
        ArrayList<ContactModel> contacts = contactManager.getDisplayList();
        if (contacts != null && !contacts.isEmpty()) {
            HashSet<String> threadNumbers = new HashSet<>();
            for (ChatThread threadItem : mThreads) {
                if (threadItem.getThreadType() == 0) {
                    threadNumbers.add(threadItem.getDisplayName());
                }
            }
            ArrayList<ContactModel> mContacts = new ArrayList<>(contacts);
            ArrayList<ContactModel> contactFound = new ArrayList<>();
            for (ContactModel contactItem : mContacts) {
                if (contactItem.getContactId() != null) {
                    String phone = contactItem.getNumber();
                    if (!threadNumbers.contains(phone)) {//khong co trong thread
                        contactFound.add(contactItem);
                    }
                }
            }
            return contactFound;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Asks for confirmation with id 129; onItemClick2 handles that id by starting DeleteGroupTask
     * for the same thread.
     */
    private void showDeleteGroupDialog(ChatThread item) {
        String labelOK = resources.getString(R.string.ok);
        String labelCancel = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.title_delete_groupchat);
        String content = resources.getString(R.string.msg_delete_group);
        DialogHelper.getInstance(activity).showConfirmDialog(getFragmentManager(), title,
                content, labelOK, labelCancel, this, item, 129);
    }

    /**
     * Asks the server about the number under a loading dialog. No answer: if both the account and
     * the number are allowed, a local contact with state 0 is saved and an inactive thread opens;
     * otherwise the invite dialog shows. An answer saves the first contact; state 1 opens the
     * thread, an allowed account and number also open it, and anything else shows the invite
     * dialog. Errors give a server-error toast.
     */
    private void openChatWithNumber(final String number) {
        final ArrayList<String> numbers = new ArrayList<>();
        numbers.add(number);
        final String name = PhoneNumberHelper.getInstance().getContactName(application, number);
        activity.showLoadingDialog(null, resources.getString(R.string.waiting));
        ContactRequestHelper.getInstance(application).requestContactInfo(numbers, new ContactRequestHelper.ContactInfoCallback() {
            @Override
            public void onResponse(ArrayList<ContactModel> responses) {
                activity.hideLoadingDialog();
                // listener is null after onDestroyView, so a late response after the view is gone
                // does nothing beyond hiding the loading dialog.
                if (listener == null)
                    return;
                if (responses == null || responses.isEmpty()) {
                    if (PhoneNumberHelper.getInstance().isAccountAllowed(currentUserAccount)) {
                        if (PhoneNumberHelper.getInstance().isAllowedNumber(number)) {
                            ContactModel contactModel = new ContactModel();
                            contactModel.setNumber(number);
                            contactModel.setState(0);
                            contactManager.saveContactInfo(contactModel, true);
                            ChatThread newThread = threadManager.getOrCreateThreadByNumber(number);
                            newThread.setActive(false);
                            listener.onOpenThread(newThread);
                            return;
                        }
                    }
                    InviteHelper.getInstance().showInviteDialog(application, activity, getFragmentManager(), name, number, false);
                } else {
                    ContactModel contactModel = responses.get(0);
                    contactManager.saveContactInfo(contactModel, true);
                    if (contactModel != null && contactModel.getState() == 1) {
                        ChatThread newThread = threadManager.getOrCreateThreadByNumber(number);
                        listener.onOpenThread(newThread);
                    } else if (PhoneNumberHelper.getInstance().isAccountAllowed(currentUserAccount)) {
                        if (PhoneNumberHelper.getInstance().isAllowedNumber(number)) {
                            //open chat thread
                            ChatThread newThread = threadManager.getOrCreateThreadByNumber(number);
                            listener.onOpenThread(newThread);
                        } else {
                            InviteHelper.getInstance().showInviteDialog(application, activity, getFragmentManager(), name, number, false);
                        }
                    } else {
                        InviteHelper.getInstance().showInviteDialog(application, activity, getFragmentManager(), name, number, false);
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
                activity.hideLoadingDialog();
                activity.showToast(resources.getString(R.string.e500_internal_server_error), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Returns true at the first ContactModel or type 0 thread in the results; banners and other
     * thread types alone give false, as do empty text or an empty list.
     */
    private boolean hasSearchResults(String searchNumber, ArrayList<Object> searchResults) {
        if (!TextUtils.isEmpty(searchNumber) && searchResults != null && !searchResults.isEmpty()) {
            for (Object object : searchResults) {
                if (object instanceof ContactModel) {
                    return true;
                } else if (object instanceof ChatThread) {
                    if (((ChatThread) object).getThreadType() == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Linear scan of the threads field for a type 0 thread whose display name equals the number;
     * returns null for an empty number, no threads or no match.
     */
    private ChatThread findThreadByNumber(String number) {
        ChatThread mThread = null;
        if (number != null && number.length() > 0) {
            if (threads != null && !threads.isEmpty()) {
                for (ChatThread thread : threads) {
                    if (thread.getThreadType() == 0) {
                        if (thread.getDisplayName().equals(number)) {
                            mThread = thread;
                            break;
                        }
                    }
                }
            }
        }
        return mThread;
    }

    /**
     * Uses the thread icon as the key into the media manager; when no official account is found
     * there, nothing happens. Otherwise it asks the server to delete the room under a loading
     * dialog, and on success removes the room and deletes the local thread.
     */
    private void handleStrangerThread(final ChatThread thread) {
        String idInMediaManager = thread.getThreadIcon();
        OfficialAccount account = application.getMediaManager().getItem(idInMediaManager);
        if (account != null) {
            MediaManager.CancelCallback cancelListener = new MediaManager.CancelCallback() {
                @Override
                public void onError2(int errorCode, String message) {
                    activity.hideLoadingDialog();
                    activity.showErrorToast(R.string.e601_error_but_undefined);
                }

                @Override
                public void onCancel2() {
                    activity.hideLoadingDialog();
                    threadManager.removeRoom(thread);
                    threadManager.deleteThread(thread);
                }
            };
            activity.showLoadingDialog(resources.getString(R.string.loading), "");
            StarRoomHelper.getInstance(application).deleteRoom(account.getServerId(), cancelListener);
        }
    }

    /**
     * Builds the overflow popup entries in the order broadcast, group, search; their ids 194, 119
     * and 120 are handled in onItemClick2.
     */
    public void buildMenuItems() {
        menuItems = new ArrayList<>();
        MenuItem searchItem = new MenuItem(activity, resources.getString(R.string.search), -1, null, 120);
        MenuItem createGroupItem = new MenuItem(activity, resources.getString(R.string.create_group), -1, null, 119);
        MenuItem createBroadcastItem = new MenuItem(activity,
                resources.getString(R.string.create_broadcast), -1, null, 194);
        menuItems.add(createBroadcastItem);
        menuItems.add(createGroupItem);
        menuItems.add(searchItem);
    }

    /**
     * Casts the host to HomeActivity and ThreadListListener, so a host that is not both fails here
     * with ClassCastException. The managers, the current account and resources are cached for the
     * fragment's lifetime, and the menu is built here because it needs resources.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        AppLogger.info(TAG, "onAttach");
        activity = (HomeActivity) context;
        application = (ApplicationController) activity.getApplicationContext();
        threadManager = application.getMessageManager();
        contactManager = application.getContactManager();
        accountManager = application.getAccountManager();
        bannerManager = application.getBannerManager();
        currentUserAccount = accountManager.getCurrentUser();
        resources = activity.getResources();
        try {
            listener = (ThreadListListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        buildMenuItems();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dismisses open dialogs when the configuration changes.
        DialogHelper.getInstance(application).dismissDialogs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info(TAG, "onCreate");
        // Created here rather than in onCreateView so updateThreadList can clear and refill the
        // same list across view recreations.
        this.mergedItems = new ArrayList<>();
    }

    /**
     * Order matters: initViews sets listView and the header that initListeners attaches to, and
     * the adapter is set after the header is added.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.info(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_thread_list, container, false);
        initViews(rootView, inflater);
        initListeners();
        initAdapter();
        setFooterVisible(false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.info(TAG, "onDestroy");
    }

    /**
     * Clearing handler and listener makes the callbacks that check them stop posting UI work and
     * stop opening screens once the views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler = null;
        listener = null;
    }

    @Override
    public void onDetach() {
        AppLogger.info(TAG, "onDetach");
        super.onDetach();
    }

    /**
     * Unregisters from every hub and the playback source, cancels the typing timer and unhides the
     * typing thread, so no thread stays hidden while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppLogger.info(TAG, "onPause");
        activity.getSearchView().clearFocus();
        ViewHelper.hideSoftKeyboard2((EditText) activity.getSearchView(), activity);
        ListenerManager.getInstance().removeBannerListener(this);
        ListenerManager.getInstance().removeDataLoadListener(this);
        MessageManager.removeMessageListener(this);
        MessageManager.removeThreadListener(this);
        ListenerManager.getInstance().removeContactListener(this);
        activity.setPlaybackListener(null);
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        if (typingThread != null) {
            typingThread.setHidden(false);
        }
        isVisibleToUser = false;
    }

    /**
     * Registers for data-load and banner events first. If application data is not ready, it shows
     * the spinner and waits for addNewContact; otherwise it registers the message, thread and
     * contact listeners, loads banners, refreshes the list and shows the contact count.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLogger.info(TAG, "[] onResume");
        lastResumeTime = System.currentTimeMillis();
        if (handler == null) {
            handler = new Handler();
        }
        ListenerManager.getInstance().addDataLoadListener(this);
        ListenerManager.getInstance().addBannerListener(this);
        activity.setPlaybackListener(this);
        if (!application.isDataReady()) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            AppLogger.info(TAG, "[] onResume data ready");
            dataReady = true;
            MessageManager.addMessageListener(this);
            MessageManager.addThreadListener(this);
            ListenerManager.getInstance().addContactListener(this);
            progressBar.setVisibility(View.GONE);
            // Falls back to an empty banner list when no banner manager was obtained in onAttach.
            banners = (bannerManager != null) ? bannerManager.getBanners() : new ArrayList<BannerMocha>();
            refreshData();
            contactSupportCount = contactManager.getMochaCount();
            if (contactSupportCount >= 0) {
                contactCountView.setText("" + contactSupportCount);
                updateContactCount();
            }
            trackBannerView();
        }
        AppLogger.info(TAG, "[] onResume take " + (System.currentTimeMillis() - lastResumeTime) + " ms");
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Cancels pending tasks; a cancelled AsyncTask calls onCancelled instead of onPostExecute, so
     * no result is published to the stopped fragment.
     */
    @Override
    public void onStop() {
        AppLogger.info(TAG, "onStop");
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        if (deleteGroupTask != null) {
            deleteGroupTask.cancel(true);
            deleteGroupTask = null;
        }
        isVisibleToUser = false;
        DialogHelper.getInstance(activity).dismissDialogs();
        super.onStop();
    }

    /**
     * Runs when data loading finishes: marks data ready, registers the message and contact
     * listeners and reads the contact count, then posts the UI update (hide spinner, show count,
     * reload banners, refresh and track) through the handler.
     */
    @Override
    public void addNewContact() {
        AppLogger.warn(TAG, "[] onDataReady begin");
        dataReady = true;
        if (handler == null) {
            handler = new Handler();
        }
        MessageManager.addMessageListener(this);
        ListenerManager.getInstance().addContactListener(this);
        contactSupportCount = contactManager.getMochaCount();
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                AppLogger.info(TAG, "onDataReady update UI contactSupport = " + contactSupportCount);
                if (contactSupportCount >= 0) {
                    contactCountView.setText("" + contactSupportCount);
                    updateContactCount();
                }
                banners = bannerManager.getBanners();
                refreshData();
                trackBannerView();
            }
        });
    }

    /***********************************************************************************************
     * Listener Ui
     **********************************************************************************************/

    private void initListeners() {
        setSearchListeners();
        setListItemListeners();
        setNewMessageClickListener();
        setHeaderClickListener();
    }

    /**
     * Parses the header text in the current user's region, normalizes its E.164 form and compares
     * it with the user's own number. Your own number gives a toast, a valid number opens a chat
     * through openChatWithNumber while a listener exists, and anything else gives the not-a-number
     * toast.
     */
    private void setHeaderClickListener() {
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = chatMoreContent.getText().toString();
                Phonenumber.PhoneNumber phoneNumber = PhoneNumberHelper.getInstance().parsePhoneNumber(application.getCloudMessaging()
                        , number, currentUserAccount.getRegion());
                if (phoneNumber != null) {//so hop le
                    String phone = PhoneNumberHelper.getInstance().normalizeNumber(application.getCloudMessaging()
                            .format(phoneNumber, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164));
                    String myNumber = application.getAccountManager().getUserNumber();
                    if (phone != null && myNumber.equals(phone)) {
                        activity.showToast(resources.getString(R.string.msg_not_send_me), Toast.LENGTH_SHORT);
                    } else if (PhoneNumberHelper.getInstance().isValidPhoneNumber(application.getCloudMessaging(), phoneNumber)) {
                        if (listener != null) {
                            openChatWithNumber(phone);
                        }
                    } else {
                        activity.showToast(resources.getString(R.string.msg_not_phone_number), Toast.LENGTH_SHORT);
                    }
                } else {//so khong hop le
                    activity.showToast(resources.getString(R.string.msg_not_phone_number), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Enters search mode and focuses the search view; 60 ms later, on the handler, it puts the
     * cursor at the start, shows the keyboard and searches the current text.
     */
    private void setNewMessageClickListener() {
        guideIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(true, true);
                activity.getSearchView().requestFocus();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.getSearchView().setSelection(0);
                        ViewHelper.showKeyboard(activity, activity.getSearchView());
                        search(activity.getSearchView().getText().toString());
                    }
                }, 60);
            }
        });
    }

    /**
     * Returns early when the fragment has no activity; otherwise hides the keyboard, leaves search
     * mode with searching enabled and unlocks the home pager.
     */
    private void hideSearch() {
        if (activity == null) return;
        ViewHelper.hideSoftKeyboard2((EditText) activity.getSearchView(), activity);
        setSearchMode(false, true);
        activity.unlockHomePager();
    }

    /**
     * Every text change toggles the clear icon flag by whether the text is empty, and, while
     * searchFocused is true, starts a search that cancels the previous one through search().
     */
    private void setSearchListeners() {
        activity.getSearchView().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String key = editable.toString();
                if (key != null && key.length() > 0) {
                    ViewHelper.setClearIconVisible(activity, activity.getSearchView(), false);
                } else {
                    ViewHelper.setClearIconVisible(activity, activity.getSearchView(), true);
                }
                if (searchFocused) {
                    search(key);
                }
            }
        });
        activity.getSearchView().setDrawableClickListener(new ReengSearchView.DrawableClickListener() {
            @Override
            public void onDrawableClick(ReengSearchView.DrawableClickListener.DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        // Clearing the text fires afterTextChanged, which starts an empty-text
                        // search when searchFocused is true.
                        activity.getSearchView().setText("");
                        ViewHelper.setClearIconVisible(activity, activity.getSearchView(), true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDrawableClick(int command) {

            }
        });
        activity.getSearchView().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ViewHelper.hideSoftKeyboard2((EditText) activity.getSearchView(), activity);
                }
                // Returning false leaves the default editor action handling in place after the
                // keyboard is hidden.
                return false;
            }
        });
        activity.getSearchView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewHelper.showKeyboard(activity, activity.getSearchView());
                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });
    }

    /**
     * Dispatches a tapped row by item class. Threads leave search mode with searching disabled so
     * clearing the text starts no search; type 3 threads open as official accounts and return.
     * Contacts skip the header item, refuse your own number and open a thread for app users or
     * when both sides are in network; other contacts get the invite dialog. Banners go to
     * onBannerClick, and anything else is ignored.
     */
    private void setListItemListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getItemAtPosition(position);
                ChatThread threadItem;
                if (object instanceof ChatThread) {
                    threadItem = (ChatThread) object;
                    setSearchMode(false, false);
                    activity.unlockHomePager();
                    // go to threadChat detail
                    if (threadItem.getThreadType() == 3) {
                        String serverId = threadItem.getThreadIcon();
                        String publicName = threadItem.getName();
                        String avatarUrl = null;
                        OfficialAccount publicThread = application.getMediaManager().getItem(serverId);
                        if (publicThread != null) {
                            avatarUrl = publicThread.getAvatarUrl();
                        }
                        listener.onOpenOfficialAccount(serverId, publicName, avatarUrl);
                        return; //return here because public thread not handle from here
                    }
                } else if (object instanceof ContactModel) {
                    ContactModel contact = (ContactModel) object;
                    if (contact == null)
                        return;
                    if (contact.getContactId() == null)
                        return;
                    String myNumber = accountManager.getUserNumber();
                    String contactNumber = contact.getNumber();
                    // A null own number also shows the "not send to me" toast and stops here, so
                    // no thread opens.
                    if (myNumber == null || contactNumber.equals(myNumber)) {
                        activity.showToast(resources.getString(R.string.msg_not_send_me), Toast.LENGTH_LONG);
                        return;
                    }

                    if (contact.isAppUser() || (currentUserAccount.isInNetwork() && contact.isInNetwork())) {// number already in contact
                        threadItem = threadManager.getOrCreateThreadByNumber(contact.getNumber());
                        setSearchMode(false, false);
                        activity.unlockHomePager();
                    } else {// contact unknown
                        InviteHelper.getInstance().showInviteDialog(application, activity, getFragmentManager(),
                                contact.getName(), contact.getNumber(), false);
                        return;
                    }
                } else if (object instanceof BannerMocha) {
                    BannerMocha banner = (BannerMocha) object;
                    onBannerClick(banner);
                    return;
                } else
                    return;

                listener.onOpenThread(threadItem);
            }
        });
        listView.setOnItemLongClickListener(itemLongClickListener);
        // The scroll listener comes from the application; null is passed as the wrapped listener.
        listView.setOnScrollListener(application.getScrollListener((AbsListView.OnScrollListener) null));
    }

    /**
     * Same steps as the guide icon tap, plus locking the home pager while composing and tracking
     * the new-message event.
     */
    private void openNewMessage() {
        setSearchMode(true, true);
        activity.getSearchView().requestFocus();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.getSearchView().setSelection(0);
                ViewHelper.showKeyboard(activity, activity.getSearchView());
                search(activity.getSearchView().getText().toString());
            }
        }, 60);
        activity.lockHomePager();

        activity.trackEventByIds(R.string.ga_category_home, R.string.ga_action_click_new_message,
                R.string.ga_action_click_new_message);
    }

    /***********************************************************************************************
     * implement listener
     **********************************************************************************************/

    private void updateThreadList() {
        progressBar.setVisibility(View.GONE);
        updateContactCount();
        if (threads == null || threads.isEmpty()) {
            setFooterVisible(false);
        } else {
            setFooterVisible(true);
        }
        if (threads != null) {
            mergedItems.clear();
            mergedItems.addAll(threads);
            if (!threads.isEmpty() && banners != null && !banners.isEmpty()) {
                mergedItems.addAll(0, banners);
            }
        }
        if (adapter == null)
            initAdapter();
        adapter.setItems(mergedItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Chooses the singular wording for counts of 1 or less, including 0 and -1. The no-message
     * layout shows only when the search layout is hidden, there are no threads, the spinner is
     * hidden, the count is known and data is ready; the empty note is always hidden here.
     */
    private void updateContactCount() {
        if (contactSupportCount <= 1) {
            noteThereAreView.setText(R.string.there_is);
            noteContactsView.setText(R.string.one_contact);
        } else {
            noteThereAreView.setText(R.string.has);
            noteContactsView.setText(R.string.friends_in_contacts);
        }
        if (((activity.getSearchLayout() != null && activity.getSearchLayout().getVisibility() == View.VISIBLE)
                || (threads != null && !threads.isEmpty())
                || progressBar.getVisibility() == View.VISIBLE)
                || contactSupportCount < 0
                || !dataReady) {
            noMessageLayout.setVisibility(View.GONE);
        } else {
            noMessageLayout.setVisibility(View.VISIBLE);
        }
        emptyNoteView.setVisibility(View.GONE);
    }

    /**
     * Stores the count at once but updates the views only when a handler exists and the count is
     * zero or more.
     */
    @Override
    public void onCount2(final int sizeSupport) {
        AppLogger.warn(TAG, "initListContactComplate  sizeSupport: " + sizeSupport);
        contactSupportCount = sizeSupport;
        if (handler != null && contactSupportCount >= 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    contactCountView.setText("" + contactSupportCount);
                    updateContactCount();
                }
            });
        }
    }

    @Override
    public void onFinish2() {

    }

    @Override
    public void onEmpty() {

    }

    /**
     * Shows a toast only for a failed send that carries a non-empty error message.
     */
    @Override
    public void onMessageSendResult(final int threadId, ChatMessage chatMessage2, final boolean success, final String errorMessage) {
        if (errorMessage != null && errorMessage.length() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!success) {
                        activity.showToast(errorMessage, Toast.LENGTH_LONG);
                    }
                }
            });
        }

    }

    /**
     * Central handler for popup, context-menu and confirm-dialog choices; with no listener every
     * id is ignored. Id 100 deletes a thread, asking first with the room dialog for type 3
     * threads. Id 191 leaves a group, 129 runs the confirmed group deletion and 186 the confirmed
     * room deletion. Id 128 opens your own profile when the contact number is yours, and the
     * contact view otherwise.
     */
    @Override
    @TargetApi(11)
    public void onItemClick2(View view, Object item, int menuId) {
        if (listener == null)
            return;
        String number;
        switch (menuId) {
            case 119:
                listener.onCreateGroup();
                break;
            case 118:
                listener.onNewBroadcast();
                break;
            case 122:
                listener.onOpenUserSticker();
                break;
            case 121:
                listener.onShowAll();
                break;
            case 120:
                setSearchMode(true, true);
                activity.getSearchView().requestFocus();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.getSearchView().setSelection(0);
                        ViewHelper.showKeyboard(activity, activity.getSearchView());
                        search(activity.getSearchView().getText().toString());
                    }
                }, 60);
                activity.lockHomePager();
                break;
            case 107:
                number = (String) item;
                listener.onAddContact(number, number);
                break;
            case 190:
                showDeleteGroupDialog((ChatThread) item);
                break;
            case 100:
                ChatThread thread = (ChatThread) item;
                if (thread == null)
                    return;
                if (thread.getThreadType() == 3) {
                    showDeleteRoomDialog(thread);
                } else {
                    threadManager.deleteThread(thread);
                }
                break;
            case 191:
                if (DeviceUtils.hasHoneycomb())
                    new LeaveGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (ChatThread) item);
                else
                    new LeaveGroupTask().execute((ChatThread) item);
                break;
            case 129:
                // A previous delete task is cancelled so only one DeleteGroupTask is tracked in
                // the field at a time.
                if (deleteGroupTask != null) {
                    deleteGroupTask.cancel(true);
                    deleteGroupTask = null;
                }
                deleteGroupTask = new DeleteGroupTask();
                deleteGroupTask.execute((ChatThread) item);
                break;
            case 128:
                ContactModel contact = (ContactModel) item;
                String contactNumber = contact.getNumber();
                String myNumber = application.getAccountManager().getUserNumber();
                if (myNumber != null && myNumber.equals(contactNumber)) {
                    listener.onViewMyProfile();
                } else {
                    listener.onViewContact(contact);
                }
                break;
            case 1013:
                listener.onCallNumber(((ContactModel) item).getNumber());
                break;
            case 194:
                listener.onCreateBroadcast();
                break;
            case 186:
                handleStrangerThread((ChatThread) item);
                break;
        }
    }

    @Override
    public void onMediaIndex(MediaModel mediaModel, int mediaBookIndex) {
        AppLogger.warn(TAG, "onUpdateMediaDetail from sv: " + mediaBookIndex);
    }

    /**
     * Presence changes only redraw the rows; the item list itself is not rebuilt.
     */
    @Override
    public void onPresenceChanged(ContactModel contact) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * A message arriving in the thread shown as typing ends the typing display at once. The
     * message is added to its thread before the refresh is posted, so the re-sort by timestamp
     * sees it.
     */
    @Override
    public void onNewMessage(ChatMessage message, ChatThread thread) {
        if (typingThread != null && typingThread.getId() == thread.getId()) {
            if (typingTimer != null) {
                typingTimer.cancel();
                typingTimer = null;
            }
            typingThread.setHidden(false);
        }
        threadManager.addMessageToThread(thread, message);
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshData();
            }
        });
    }

    @Override
    public void onSendMessageResult(ChatMessage reengMessage, RequestInfo requestInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onThreadRefresh(ChatThread deletedThread) {

    }

    @Override
    public void onThreadStateChanged(ChatThread updatedThread, int direction) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Unhides the previous typing thread first. With no thread the number is looked up among type
     * 0 threads; for a type 1 thread the number becomes its status text. Other thread types show
     * nothing. The chosen thread is marked hidden, and the posted block redraws and restarts the
     * typing timer.
     */
    @Override
    public void onTyping(String phoneNumber, ChatThread thread) {
        ChatThread threadMsg = null;
        if (typingThread != null) {
            typingThread.setHidden(false);
        }
        if (thread == null) {
            threadMsg = findThreadByNumber(phoneNumber);
        } else if (thread.getThreadType() == 1) {
            //typing message
            thread.setStatusText(phoneNumber);
            threadMsg = thread;
        }
        if (threadMsg != null) {
            typingThread = threadMsg;
            typingThread.setHidden(true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLogger.warn(TAG, "phoneNumber: notifyDataSetChanged");
                    adapter.notifyDataSetChanged();
                    if (typingTimer != null) {
                        typingTimer.cancel();
                        typingTimer = null;
                    }
                    // Started inside the posted block, so the CountDownTimer is created on the
                    // handler's thread and its callbacks arrive there.
                    startTypingTimer();
                }
            });
        }
    }

    /**
     * Acts only when application data is ready; before that, onResume or addNewContact read the
     * banners themselves when data becomes ready.
     */
    @Override
    public void onBannersLoaded(ArrayList<BannerMocha> newBanners) {
        AppLogger.warn(TAG, "onConfigBannerChanged: ");
        if (handler == null)
            handler = new Handler();
        if (application.isDataReady()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    banners = bannerManager.getBanners();
                    refreshData();
                    trackBannerView();
                }
            });
        }
    }

    @Override
    public void onTextB(String text) {

    }

    @Override
    public void onTabVisible(boolean isVisibleToUser) {
        // Stores the visibility first so trackBannerView sees the new value.
        this.isVisibleToUser = isVisibleToUser;
        trackBannerView();
    }

    @Override
    public void onIndexC(int index) {
        // Posts a full refresh, which re-sorts threads or reruns the current search.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshData();
            }
        });
    }

    @Override
    public void onIndexD(int index) {
        // In search mode with non-empty text the search reruns; otherwise rows are redrawn and the
        // contact note is updated without rebuilding the list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.getSearchLayout().getVisibility() == View.VISIBLE) {
                    String key = getSearchText();
                    if (key != null && key.length() > 0) {
                        search(key);
                    } else {
                        adapter.notifyDataSetChanged();
                        updateContactCount();
                    }
                } else {
                    adapter.notifyDataSetChanged();
                    updateContactCount();
                }
            }
        });
    }

    @Override
    public void onCreateSoloClick() {// new message
        openNewMessage();
    }

    @Override
    public void onSearchBackClick() {// cancel search
        hideSearch();
    }

    @Override
    public void onMoreClick() {//header more
        // Shows the menu built in buildMenuItems, anchored to the fragment's root view.
        DialogHelper.getInstance(activity)
                .showPopupMenu(rootView, this, menuItems);
    }

    @Override
    public void onTabReselected() {
        // Scrolls back to the first row, the header, when the tab is selected again.
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    /**
     * Posts a refresh only while a handler exists, so it does nothing after onDestroyView.
     */
    @Override
    public void onReady() {
        AppLogger.warn(TAG, "onContactChange");
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        }
    }

    /***********************************************************************************************
     * common method
     **********************************************************************************************/

    private void initAdapter() {
        // Each call builds a new adapter and sets it on the list, so items must be set again
        // afterwards, as updateAdapter and updateThreadList do.
        adapter = new ContentAdapter(activity, 5, this);
        listView.setAdapter(adapter);
    }

    /**
     * With empty search text and the search bar hidden, the sorted thread list is shown directly;
     * in every other case search() runs. For example, an open search bar with empty text lists
     * threads, banners and contacts that have no thread.
     */
    private void refreshData() {
        searchText = getSearchText();
        if (TextUtils.isEmpty(searchText) && !activity.isSearchShown()) {
            threads = getThreadsSorted();
            //refresh list
            updateThreadList();
        } else {
            search(searchText);
        }
    }


    /**
     * Keeps only threads for which hasMessage is true and sorts them with the timestamp
     * comparator. Any exception is logged and yields an empty list, so the screen falls back to
     * its empty state instead of crashing.
     */
    private ArrayList<ChatThread> getThreadsSorted() {
        long start = System.currentTimeMillis();
        try {
            ArrayList<ChatThread> finalThreads = new ArrayList<>();
            if (threadManager.getThreads() != null && !threadManager.getThreads().isEmpty()) {
                //lay ra cac thread co tin nhan
                for (ChatThread threadItem : threadManager.getThreads()) {
                    if (threadItem.hasMessage(threadManager)) {
                        finalThreads.add(threadItem);
                    }
                }
                if (!finalThreads.isEmpty()) {
                    Collections.sort(finalThreads, SortComparators.timestampComparator());
                }
                AppLogger.info(TAG, "[] getAndSortThreadMessages take "
                        + (System.currentTimeMillis() - start) + " ms");
            }
            return finalThreads;
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns the trimmed text, or null when the search view or its text is missing; callers treat
     * null like empty text.
     */
    private String getSearchText() {
        if (activity.getSearchView() == null)
            return null;
        if (activity.getSearchView().getText() == null)
            return null;
        return activity.getSearchView().getText().toString().trim();
    }


    /**
     * The timer fires onTick at most once before onFinish; onFinish unhides typingThread and posts
     * a redraw while a handler exists.
     */
    private void startTypingTimer() {
        AppLogger.warn(TAG, "startCountdownTimerReceiveTyping");
        typingTimer = new CountDownTimer(TYPING_DELAY, TYPING_DELAY) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                AppLogger.warn(TAG, "onFinish");
                if (typingThread != null) {
                    AppLogger.warn(TAG, "onFinish---mThreadTyping != null");
                    typingThread.setHidden(false);
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppLogger.warn(TAG, "onFinish---mThreadTyping != notifyDataSetChanged");
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Threads are handed in through setThreads before execute, so the background search reads a
     * snapshot taken on the calling thread. doInBackground runs searchItems, and onPostExecute
     * publishes on the main thread unless the task was cancelled.
     */
    private class SearchTask extends AsyncTask<String, Object, ArrayList<Object>> {
        private String searchText;
        private ArrayList<ChatThread> threads;

        public void setThreads(ArrayList<ChatThread> threads) {
            this.threads = threads;
        }

        @Override
        protected ArrayList<Object> doInBackground(String... params) {
            searchText = params[0];
            return searchInBackground(searchText);
        }

        protected ArrayList<Object> searchInBackground(String searchText) {
            return searchItems(searchText, threads);
        }

        /**
         * updateAdapter runs before updateChatMoreView, so the header logic has the last word on
         * the empty-note visibility.
         */
        protected void publishResults(ArrayList<Object> lists) {
            updateAdapter(lists);
            updateChatMoreView(searchText, lists);
            super.onPostExecute(lists);
        }

        protected void onPostExecute(ArrayList<Object> lists) {
            publishResults(lists);
        }
    }

    /**
     * Shows a loading dialog, calls leaveGroupAndDelete in the background, then hides the dialog.
     * Result codes 200, 404, 415 and 416 show nothing; any other code shows the mapped error
     * message in a dialog.
     */
    private class DeleteGroupTask extends AsyncTask<ChatThread, Object, RequestInfo> {
        private String title, message;
        private ChatThread thread;

        DeleteGroupTask() {
            this.title = resources.getString(R.string.title_delete_groupchat);
            this.message = resources.getString(R.string.msg_waiting);
        }

        protected RequestInfo deleteGroupInBackground(ChatThread... param) {
            thread = param[0];
            return application.getMessageManager().leaveGroupAndDelete(thread);
        }

        protected void onDeleteResult(RequestInfo result) {
            activity.hideLoadingDialog();
            int errorCode = result.getProgress();
            if (!(errorCode == 200 || errorCode == 404
                    || errorCode == 415 || errorCode == 416)) {
                String status = resources.getString(ErrorMessageMapper.getErrorMessageRes(errorCode));
                DialogHelper.getInstance(activity).showMessageDialog(getFragmentManager(), title, status);
            }
            super.onPostExecute(result);
        }

        @Override
        protected RequestInfo doInBackground(ChatThread... param) {
            return deleteGroupInBackground(param);
        }

        @Override
        protected void onPostExecute(RequestInfo result) {
            onDeleteResult(result);
        }

        @Override
        protected void onPreExecute() {
            activity.showLoadingDialog(title, message);
            super.onPreExecute();
        }
    }

    /**
     * Same flow as DeleteGroupTask but calls leaveGroup. On codes 200, 404, 415 or 416 it adds a
     * local leave notification to the thread, stamped with the current time and your own number,
     * and clears the call manager's busy flag; other codes show the mapped error message.
     */
    private class LeaveGroupTask extends AsyncTask<ChatThread, Object, RequestInfo> {
        private String title, message;
        private ChatThread thread;

        LeaveGroupTask() {
            this.title = resources.getString(R.string.title_leave_groupchat);
            this.message = resources.getString(R.string.msg_waiting);
        }

        protected RequestInfo leaveGroupInBackground(ChatThread... param) {
            thread = param[0];
            activity.trackEventByIds(R.string.ga_category_message_setting, R.string.leave_group, R.string.leave_group);
            return application.getMessageManager().leaveGroup(thread);
        }

        protected void onLeaveResult(RequestInfo result) {
            activity.hideLoadingDialog();
            int errorCode = result.getProgress();
            if (!(errorCode == 200 || errorCode == 404
                    || errorCode == 415 || errorCode == 416)) {
                String status = resources.getString(ErrorMessageMapper.getErrorMessageRes(errorCode));
                DialogHelper.getInstance(activity).showMessageDialog(getFragmentManager(), title, status);
            } else {//success
                String myUserName = application.getAccountManager().getUserNumber();
                String notes = resources.getString(R.string.msg_noti_leave);
                Date d = new Date();
                long timestamp = d.getTime();
                // send notify leave group
                application.getMessageManager().processNotificationMessage(application, thread,
                        "packetId-leave-111", thread.getThreadIcon(), myUserName, notes,
                        org.jivesoftware.smack.c.ChatMessagePacket.SubType.leave, timestamp, null);
                application.getCallManager().setBusy(false);
            }
            super.onPostExecute(result);
        }

        @Override
        protected RequestInfo doInBackground(ChatThread... param) {
            return leaveGroupInBackground(param);
        }

        @Override
        protected void onPostExecute(RequestInfo result) {
            onLeaveResult(result);
        }

        @Override
        protected void onPreExecute() {
            activity.showLoadingDialog(title, message);
            super.onPreExecute();
        }
    }

    /**
     * The host activity must implement this; onAttach casts it and throws ClassCastException
     * otherwise.
     */
    public interface ThreadListListener {

        void onCreateGroup();

        void onNewBroadcast();

        void onOpenUserSticker();

        void onViewMyProfile();

        void onShowAll();

        void onCreateBroadcast();

        void onOpenThread(ChatThread thread);

        void onAddContact(String number, String name);

        void onOpenOfficialAccount(String serverId, String pulicName, String avatarUrl);

        void onCallNumber(String msisdn);

        void onViewContact(ContactModel contact);
    }

    /**
     * Asks for confirmation with id 186; onItemClick2 handles that id through handleStrangerThread
     * for the same thread.
     */
    public void showDeleteRoomDialog(ChatThread item) {
        String labelOK = resources.getString(R.string.ok);
        String labelCancel = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.title_delete_room);
        String content = resources.getString(R.string.msg_delete_room);
        DialogHelper.getInstance(activity).showConfirmDialog(getFragmentManager(), title,
                content, labelOK, labelCancel, this, item, 186);
    }

    /**
     * Returns true after closing the search layout so the host stops handling the back press;
     * returns false when search is not shown.
     */
    public boolean handleBackPressed() {
        boolean handled = false;
        if (activity.getSearchLayout().getVisibility() == View.VISIBLE) {
            handled = true;
            ViewHelper.hideSoftKeyboard2((EditText) activity.getSearchView(), activity);
            setSearchMode(false, true);
        }
        return handled;
    }
}
