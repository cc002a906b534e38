/*
 * Runs the chat screen of one thread. It reads the thread id and type from its arguments, looks
 * the thread up in MessageManager, and shows that thread's own message list through
 * MessageAdapter2, so messages added to the thread appear after a notify. Everything the user
 * sends goes through sendMessage, which stores the message and then either starts an upload or
 * sends it over XMPP: typed text, stickers, voice, pictures, video, contacts, locations and
 * forwarded copies. While resumed, the fragment is registered as message and thread listener and
 * refreshes the list on the main thread when their events arrive. Row taps and the long-press menu
 * come back through adapter callbacks and are passed on to the activity, the host's
 * FragmentListener or MessageManager.
 */
package com.jalrolix.mocha.threaddetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.activity.PreviewImageActivity;
import com.jalrolix.mocha.activity.VideoMochaActivity;
import com.jalrolix.mocha.adapter.EmoticonAdapter;
import com.jalrolix.mocha.adapter.MessageAdapter2;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.MessageArray;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.database.model.message.ImageMessage;
import com.jalrolix.mocha.database.model.message.ShareContactMessage;
import com.jalrolix.mocha.database.model.message.ShareLocationMessage;
import com.jalrolix.mocha.database.model.message.ShareVideoMessage;
import com.jalrolix.mocha.database.model.message.TextMessage;
import com.jalrolix.mocha.database.model.message.VoiceStickerMessage;
import com.jalrolix.mocha.database.model.message.VoicemailMessage;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.MessageHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.model.TrackInfo;
import com.jalrolix.mocha.helper.view.CryptoHelper;
import com.jalrolix.mocha.helper.voicemail.VoicemailPlayer;
import com.jalrolix.mocha.listener.ChatListener;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.DialogListeners;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.listener.MediaItemListener;
import com.jalrolix.mocha.listener.MediaPlayerListener;
import com.jalrolix.mocha.listener.ValueListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.manager.MessageRequestHelper;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.network.connection.RequestInfo;
import com.jalrolix.mocha.ui.CusKeyboardController;
import com.jalrolix.mocha.ui.CusKeyboardWidget;
import com.jalrolix.mocha.ui.CusRelativeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat screen of one thread, shown by ChatActivity in fragment_container: the thread's
 * messages (MessageAdapter2 and the message holders), an input field with a send button, the
 * long-press menu of a message, and the items the activity's pickers hand back (ChatListener).
 * Sending goes through MessageManager.insertNewMessage and sendXmppMessage, files through the
 * transfer manager.
 */
public class ThreadDetailFragment extends Fragment implements FeedActionListener, ChatListener,
        MediaPlayerListener, MediaItemListener, ValueListener, ClickHandler.ClickCallback {
    private static final String TAG = "ThreadDetailFragment";
    /**
     * Text to strangers is cut to this many characters, as in the quick reply.
     */
    private static final int MAX_STRANGER_TEXT = 960;

    /**
     * Callbacks to the host activity (ChatActivity).
     */
    public interface FragmentListener {
        /**
         * A sender in a stranger thread was tapped. stranger is null outside silent threads.
         */
        void onStrangerClick(StrangerInfo stranger, String phoneNumber, String name);

        /**
         * A shared location was tapped.
         */
        void onMessageClick(ChatMessage message);

        /**
         * Opens (or creates) the chat with this number.
         */
        void onRoomNameClick(String name);

        /**
         * Opens the contact detail of a number.
         */
        void onNumberClick(String number);

        /**
         * Opens the money transfer to this number.
         */
        void onGroupClick(String roomId);

        /**
         * Dials a number.
         */
        void onSettingsClick(String number);

        /**
         * Opens a link.
         */
        void onAddFriend(String roomId);

        /**
         * Writes an email to this address.
         */
        void onFriendClick(String contact);

        /**
         * Opens the delivery details of a message, with a status title.
         */
        void onStickerSend(int threadId, int stickerId, String imagePath);
    }

    /**
     * Set in onAttach through a cast, so this fragment works only inside ChatActivity, which must
     * also implement FragmentListener.
     */
    private ChatActivity activity;
    private FragmentListener listener;
    private ApplicationController app;
    private MessageManager messageManager;
    /**
     * Created in onAttach on the main thread, so the runnables posted to it run there; manager
     * callbacks use it to touch the list and the views.
     */
    private Handler handler;

    /**
     * Comes from the arguments or the saved state; it picks the thread in onCreate and filters the
     * events of other threads.
     */
    private int threadId;
    /**
     * Type 0 addresses the other person's number and enables calling and music leave; type 1 makes
     * the title open group management; other types address the server id.
     */
    private int threadType;
    /**
     * Sent once in onCreateView on a fresh start and then cleared; it is not written by
     * onSaveInstanceState, so a restore never resends it.
     */
    private ChatMessage forwardMessage;
    private MessageArray messageArray;
    /**
     * Null when no thread has threadId; most senders and handlers then return early, and the
     * screen has no title.
     */
    private ChatThread thread;
    private String myNumber;
    /**
     * The same list object as thread.getMessages(), shared with the adapter, so adding to or
     * removing from the thread's list changes the screen after notifyDataSetChanged.
     */
    private CopyOnWriteArrayList<ChatMessage> messages;

    private View rootView;
    private ImageView backgroundImage;
    private ListView listView;
    private TextView titleView;
    private EditText inputText;
    private View sendButton;
    private MessageAdapter2 adapter;
    private VoicemailPlayer voicemailPlayer;
    private CusKeyboardController keyboardController;

    /**
     * Set only by setGsmMode; of the two flags, only contactStranger is read here, to cut stranger
     * text.
     */
    private boolean contactSendable;
    private boolean contactStranger;
    /**
     * True once a resume has scrolled to the bottom; setHasLoadLast(false) makes the next resume
     * scroll again.
     */
    private boolean hasLoadLast = false;
    private boolean stickerPreviewShown = false;

    /**
     * Builds the fragment for opening a thread, with one forwarded message or null; onCreate reads
     * the same keys back.
     */
    public static ThreadDetailFragment newInstance(int threadId, int threadType, ChatMessage message) {
        ThreadDetailFragment fragment = new ThreadDetailFragment();
        Bundle args = new Bundle();
        args.putInt("thread_id", threadId);
        args.putInt("thread_type", threadType);
        args.putSerializable("reeng_message", message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Variant for forwarding several messages at once, stored under "array_message".
     */
    public static ThreadDetailFragment newInstance(int threadId, int threadType, MessageArray messageArray) {
        ThreadDetailFragment fragment = new ThreadDetailFragment();
        Bundle args = new Bundle();
        args.putInt("thread_id", threadId);
        args.putInt("thread_type", threadType);
        args.putSerializable("array_message", messageArray);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a ChatActivity fails here with the platform's ClassCastException,
        // before the FragmentListener check below runs.
        this.activity = (ChatActivity) activity;
        try {
            listener = (FragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentListener");
        }
        app = (ApplicationController) activity.getApplication();
        // The manager and handler are set here because onCreate already calls findThreadById and
        // sending can start in onCreateView.
        messageManager = app.getMessageManager();
        handler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments; it holds the id, type and message array but never
        // the single forward message, so forwardMessage is null after a restore.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            threadId = args.getInt("thread_id");
            threadType = args.getInt("thread_type");
            forwardMessage = (ChatMessage) args.getSerializable("reeng_message");
            messageArray = (MessageArray) args.getSerializable("array_message");
        }
        // Returns the thread object whose message list the screen will show and whose draft and
        // background it uses.
        thread = messageManager.findThreadById(threadId);
        myNumber = app.getAccountManager().getJidNumber();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_thread_detail_message, container, false);
        backgroundImage = (ImageView) rootView.findViewById(R.id.thread_detail_background);
        listView = (ListView) rootView.findViewById(R.id.thread_detail_list_view);
        inputText = (EditText) rootView.findViewById(R.id.person_chat_detail_input_text);
        sendButton = rootView.findViewById(R.id.person_chat_detail_send_reeng_text);
        initFooter();

        adapter = new MessageAdapter2(app, threadType, this, this);
        // The thread's own list (loaded at start): messages sent or received later join it.
        messages = thread != null ? thread.getMessages() : new CopyOnWriteArrayList<ChatMessage>();
        adapter.setItems(messages);
        listView.setAdapter(adapter);

        if (thread != null) {
            // A stored draft is put back into the input; saveDraft writes it when the user leaves.
            if (!TextUtils.isEmpty(thread.getDraftMessage())) {
                inputText.setText(thread.getDraftMessage());
            }
            displayBackgroundAsync(thread.getBackground());
            bindTitle(inflater);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTypedText();
            }
        });
        // A message forwarded from another chat (ChatActivity result 26) is sent here once.
        if (forwardMessage != null && savedInstanceState == null) {
            sendForwardedMessage(forwardMessage);
            // Clearing it stops a later onCreateView on the same instance, such as a view rebuilt
            // from the back stack, from sending it again.
            forwardMessage = null;
        }
        // Several messages forwarded at once arrive as a MessageArray, sent here in their order.
        if (messageArray != null && savedInstanceState == null) {
            for (ChatMessage message : messageArray.getMessages()) {
                sendForwardedMessage(message);
            }
            // Cleared so a rebuilt view does not resend the batch and onSaveInstanceState then
            // stores null.
            messageArray = null;
        }
        return rootView;
    }

    /**
     * The thread's name in the screen's tool bar; in a group chat a tap on it opens the group's
     * management (members, name, avatar, leave) in the right drawer.
     */
    private void bindTitle(LayoutInflater inflater) {
        // Inflated without a parent because the activity places it as the tool bar's custom view.
        View titleBar = inflater.inflate(R.layout.ab_title_center, null);
        titleView = (TextView) titleBar.findViewById(R.id.ab_title);
        titleView.setText(thread.getName());
        titleBar.findViewById(R.id.ab_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        // Only thread type 1 makes the title tappable; other types show the name alone.
        if (threadType == 1) {
            titleBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showGroupManage();
                }
            });
        }
        activity.setCustomViewToolBar(titleBar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listeners added here are removed in onPause, so manager events reach this screen
        // only while it is resumed; the refresh below catches up on changes made meanwhile.
        MessageManager.addMessageListener(this);
        MessageManager.addThreadListener(this);
        ChatActivity.setFilePickerListener(this);
        // The player is kept across pauses and only rebound to the current adapter and activity.
        if (voicemailPlayer == null) {
            voicemailPlayer = new VoicemailPlayer();
        }
        voicemailPlayer.bindChat(adapter, activity);
        refreshMessages();
        // Scrolls to the end on the first resume, and again only after setHasLoadLast(false), so
        // coming back from another screen keeps the user's position.
        if (!hasLoadLast) {
            scrollToLast();
            hasLoadLast = true;
        }
        if (thread != null) {
            // Every return to the screen marks all of the thread's messages read.
            messageManager.markAllMessagesAsRead(thread, thread.getMessages());
        }
    }

    @Override
    public void onPause() {
        MessageManager.removeMessageListener(this);
        MessageManager.removeThreadListener(this);
        // Recording is stopped before the draft is saved. keyboardController is built in
        // onCreateView, so a pause requires that the view was created.
        keyboardController.stopVoiceRecord();
        saveDraft();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("thread_id", threadId);
        outState.putInt("thread_type", threadType);
        // Only messageArray is stored; it is null once onCreateView has sent the batch, so a
        // restore forwards nothing.
        outState.putSerializable("array_message", messageArray);
    }

    // ---- the footer: CusKeyboardController builds ChatFooter, the panels and the voice recorder ----

    private void initFooter() {
        keyboardController = new CusKeyboardController(app);
        keyboardController.setThread(thread);
        keyboardController.setActionListener(new DialogListeners.DialogActionListener() {
            @Override
            public void onFirst() {
                // "send as SMS" and the voice or emoticon tap: a chat between app users sends no SMS
            }

            @Override
            public void onSecond() {
                sendTypedText();
            }

            @Override
            public void onThird() {
                activity.openMultiImagePicker();
            }

            @Override
            public void onText(String imagePath) {
                onText2(imagePath);
            }

            @Override
            public void onTextAt(String filePath, int duration, String fileName) {
                // The recorded file, its length and name become a VoicemailMessage sent with
                // upload true, so it goes through the transfer manager and not straight to XMPP.
                if (thread == null) return;
                sendMessage(new VoicemailMessage(thread, myNumber, getReceiver(), filePath, duration, fileName), true);
            }
        });
        EmoticonAdapter.EmoticonListener stickerListener = new EmoticonAdapter.EmoticonListener() {
            @Override
            public void onEmoticonSelected(String text, String filePath, int index) {
                // getSelectionStart is -1 when the field has no cursor; max(0, …) then inserts at
                // the start instead of passing -1 to insert.
                inputText.getText().insert(Math.max(0, inputText.getSelectionStart()), text);
            }

            @Override
            public void onEmoticonPreview(StickerItem item) {
                // Tapping a sticker preview sends the sticker at once.
                sendSticker(item);
            }
        };
        DialogListeners.DialogCountListener listHeight = new DialogListeners.DialogCountListener() {
            @Override
            public void onCount(int height) {
                // Only a positive height that differs from the current one triggers a layout pass,
                // so repeated reports of the same size cost nothing.
                if (height > 0 && listView.getLayoutParams().height != height) {
                    listView.getLayoutParams().height = height;
                    listView.requestLayout();
                }
            }
        };
        keyboardController.init(activity, (CusRelativeLayout) rootView,
                (CusKeyboardWidget) rootView.findViewById(R.id.person_chat_detail_keyboard), listHeight,
                stickerListener, false, this, null, this, threadType);
        // the cell (button and its word) of the one that ChatFooter hides: contact or money transfer
        for (int id : new int[]{R.id.footer_send_contact, R.id.footer_transfer_money}) {
            ((View) rootView.findViewById(id).getParent()).setVisibility(rootView.findViewById(id).getVisibility());
        }
        rootView.findViewById(R.id.layout_send_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.requestPermission(1015);
            }
        });
        rootView.findViewById(R.id.layout_send_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openSearchSong(1033, threadId);
            }
        });
    }

    private void sendSticker(StickerItem item) {
        // Nothing is sent without a thread or an item.
        if (thread == null || item == null) return;
        // the bubble (StickerSendHolder) reads the collection from the file name, the sticker from the extra id
        VoiceStickerMessage message = new VoiceStickerMessage(thread, myNumber, getReceiver(), item.getCollectionId(), 0);
        message.setExtraId(String.valueOf(item.getStickerId()));
        message.setStickerItem(item);
        // The recent stickers are updated only when the insert succeeded, and the footer then
        // receives the new recent list.
        if (sendMessage(message, false)) {
            app.getStickerBusiness().addRecentSticker(item.getStickerId(), item.getCollectionId());
            keyboardController.setStickers(app.getStickerBusiness().getRecentStickers());
        }
    }

    // ---- called by ChatActivity ----

    /**
     * sendable: a known contact that is not a stranger; stranger: the contact is a stranger, whose
     * text is cut to 960 characters.
     */
    public void setGsmMode(boolean sendable, boolean stranger) {
        this.contactSendable = sendable;
        this.contactStranger = stranger;
    }

    /** Back from the sticker store: the footer's panels are rebuilt (new collections get their tabs). */
    public void refreshPanels() {
        keyboardController.refreshPanels();
    }

    public void hideKeyboardAndPopup() {
        stickerPreviewShown = false;
        // The footer panels are closed first, then the soft keyboard; keyboardController is used
        // without a check, so this needs the view to have been created.
        keyboardController.hideKeyboardController();
        if (activity != null) {
            ViewHelper.hideKeyboard(activity);
        }
    }

    public boolean isStickerPreviewShown() {
        return stickerPreviewShown;
    }

    /**
     * Saves the typed text as the thread's draft before leaving. Returns true when the back press
     * was used here, which never happens: the chat has no state to close first.
     */
    public boolean checkBeforeLeave() {
        saveDraft();
        return false;
    }

    /**
     * Shows a chat background: a file path, or an "assets:" path from the bundled backgrounds.
     */
    public void displayBackgroundAsync(String path) {
        // Called from onCreateView and by the activity; before the view exists backgroundImage is
        // null and nothing happens, as for an empty path.
        if (backgroundImage == null || TextUtils.isEmpty(path)) {
            return;
        }
        String uri;
        if (path.startsWith("assets:")) {
            uri = "assets://" + path.substring("assets:".length());
        } else if (path.contains("://")) {
            uri = path;
        } else {
            uri = "file://" + path;
        }
        // Universal Image Loader loads in the background and sets the image when it is ready.
        ImageLoader.getInstance().displayImage(uri, backgroundImage);
    }

    /**
     * false makes the next resume scroll to the last message again.
     */
    public void setHasLoadLast(boolean hasLoadLast) {
        this.hasLoadLast = hasLoadLast;
    }

    // ---- sending ----

    private String getReceiver() {
        if (thread == null) return null;
        // Solo threads (type 0) address the other person's number, all other types the thread's
        // server id; the result is null without a thread.
        if (threadType == 0) {
            return thread.getSoloNumber();
        }
        return thread.getServerId();
    }

    private void sendTypedText() {
        String content = inputText.getText().toString();
        // Whitespace-only input is ignored and stays in the field.
        if (TextUtils.isEmpty(content.trim())) {
            return;
        }
        // The field is cleared only when the send went through, so the text survives a failed
        // insert.
        if (sendText(content)) {
            inputText.setText("");
        }
    }

    private boolean sendText(String content) {
        if (thread == null) return false;
        TextMessage textMessage = new TextMessage(thread, myNumber, getReceiver(), content);
        // For strangers the text is trimmed and then cut: 1000 characters with spaces around them
        // become the first 960 of the trimmed text. Everyone else gets the text exactly as typed,
        // spaces included.
        if (contactStranger) {
            String tmpContent = content.trim();
            if (tmpContent.length() > MAX_STRANGER_TEXT) {
                tmpContent = tmpContent.substring(0, MAX_STRANGER_TEXT);
            }
            textMessage.setContent(tmpContent);
        }
        return sendMessage(textMessage, false);
    }

    /**
     * Puts the message in the thread (and the DB) and sends it: text-like messages over XMPP at
     * once, files after their upload.
     */
    private boolean sendMessage(ChatMessage message, boolean upload) {
        // The receiver is set again here, so a forwarded copy built for another chat addresses
        // this thread's receiver.
        message.setReceiver(getReceiver());
        // A failed insert stops everything: no upload, no XMPP send, no refresh, and the caller
        // gets false.
        if (!messageManager.insertNewMessage(thread, threadType, message)) {
            return false;
        }
        // With upload true the transfer manager takes the message; text-like messages go to XMPP
        // right away.
        if (upload) {
            app.getTransferFileManager().startTransfer(message);
        } else {
            messageManager.sendXmppMessage(message, thread);
        }
        // Both steps are posted, so they run after the current callback and see the inserted
        // message.
        refreshMessages();
        scrollToLast();
        return true;
    }

    /**
     * The forwarded message arrives as a copy (serialized through the intent). It becomes a new
     * outgoing message of this thread; media reuse the file id already on the server.
     */
    private void sendForwardedMessage(ChatMessage message) {
        if (thread == null) return;
        // Overwrites what the copy brought from the original so that it becomes this user's
        // message in this thread: id cleared, this thread, own number as sender, send direction,
        // current time and a fresh packet id.
        message.setId(0);
        message.setThreadId(threadId);
        message.setSender(myNumber);
        message.setDirection(MessageQueries.MessageDirection.send);
        message.setTime(System.currentTimeMillis());
        // Status 6 is also what onRetrySendClick sets before it sends again.
        message.setStatus(6);
        message.setPacketId(CryptoHelper.getInstance().generatePacketId());
        message.setShowDetail(false);
        // Always sent with upload false, so media go over XMPP with the file id the copy already
        // carries; a failed insert is ignored here.
        sendMessage(message, false);
    }

    private void saveDraft() {
        if (thread == null || inputText == null) return;
        String draft = inputText.getText().toString();
        // Writes only when the text changed, so leaving an unchanged chat causes no save; emptying
        // the field also replaces a stored draft.
        if (!TextUtils.equals(draft, thread.getDraftMessage())) {
            thread.setDraftMessage(draft);
            messageManager.saveThreadAsync(thread);
        }
    }

    private void refreshMessages() {
        // Before onAttach the handler is null, and before onCreateView the adapter is; either
        // makes this a no-op.
        if (handler == null || adapter == null) return;
        // Posting lets callers on other threads, such as manager callbacks, refresh the list on
        // the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void scrollToLast() {
        if (listView == null) return;
        // Posted to the list so it runs after the pending notify and layout, and the last index
        // already counts the new message.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (adapter.getCount() > 0) {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }
        });
    }

    // ---- ChatListener: items picked in ChatActivity ----

    @Override
    public void onText2(String imagePath) {
        // The single-picture path: onList calls it once per picked path, so each picture becomes
        // its own message and upload.
        if (thread == null || TextUtils.isEmpty(imagePath)) return;
        sendMessage(new ImageMessage(thread, myNumber, getReceiver(), imagePath), true);
    }

    @Override
    public void onVideo(String filePath, String fileName, int duration, int payType, TrackInfo trackInfo) {
        if (thread == null || TextUtils.isEmpty(filePath)) return;
        ShareVideoMessage message = new ShareVideoMessage(thread, myNumber, getReceiver(), filePath,
                duration, fileName, payType, filePath, "");
        message.setTrackInfo(trackInfo);
        sendMessage(message, true);
    }

    @Override
    public void onTextPair(String contactName, String contactNumber) {
        if (thread == null || TextUtils.isEmpty(contactNumber)) return;
        ShareContactMessage message = new ShareContactMessage(thread, myNumber, getReceiver(), contactName, contactNumber);
        // the packet carries the number as the file id (XmppConnectionManager, contact)
        message.setFileId(contactNumber);
        sendMessage(message, false);
    }

    @Override
    public void onTripleText(String address, String latitude, String longitude) {
        if (thread == null) return;
        ShareLocationMessage message = new ShareLocationMessage(thread, myNumber, getReceiver(), address, latitude, longitude);
        // the packet carries the latitude as the sub info (XmppConnectionManager, location; getLatitude)
        message.setSubInfo(latitude);
        sendMessage(message, false);
    }

    @Override
    public void onList(ArrayList<String> imagePaths) {
        // imagePaths must not be null; an empty list sends nothing.
        for (String path : imagePaths) {
            onText2(path);
        }
    }

    // ---- MediaPlayerListener: MessageManager events ----

    @Override
    public void onFinish2() {
        refreshMessages();
    }

    @Override
    public void onIndexD(int threadId) {
        // Events of other threads are ignored; events that carry no thread id refresh in any case.
        if (threadId == this.threadId) refreshMessages();
    }

    @Override
    public void onIndexC(int threadId) {
        if (threadId == this.threadId) refreshMessages();
    }

    @Override
    public void onTextB(String number) {
        refreshMessages();
    }

    @Override
    public void onMediaIndex(MediaModel mediaModel, int threadId) {
        if (threadId == this.threadId) refreshMessages();
    }

    @Override
    public void onTyping(String number, ChatThread chatThread) {
        // Typing only goes to the log; nothing on screen changes.
        AppLogger.info(TAG, "typing " + number);
    }

    @Override
    public void onMessageSendResult(int threadId, ChatMessage message, boolean showDialog, String content) {
        if (threadId != this.threadId) return;
        refreshMessages();
        // A toast appears only when the manager asks for one and supplies text; otherwise the
        // row's new state is the only sign.
        if (showDialog && !TextUtils.isEmpty(content) && activity != null) {
            activity.showToast(content, android.widget.Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onNewMessage(final ChatMessage message, final ChatThread chatThread) {
        // With a listener registered, MessageManager leaves joining the message to its thread to
        // the listener. The list shows the thread's messages, so they change on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs for messages of every thread, before the thread check, so other threads
                // still get their messages while this screen is the registered listener.
                messageManager.addMessageToThread(chatThread, message);
                if (message.getThreadId() != threadId) return;
                adapter.notifyDataSetChanged();
                scrollToLast();
                // Messages that arrive while the screen is visible are marked read at once.
                if (isResumed() && thread != null) {
                    messageManager.markAllMessagesAsRead(thread, thread.getMessages());
                }
            }
        });
    }

    @Override
    public void onSendMessageResult(ChatMessage message, RequestInfo requestInfo) {
        if (message != null && message.getThreadId() == threadId) refreshMessages();
    }

    // ---- MediaItemListener: thread events; 200 (updated) carries a new name, a group's rename ----

    @Override
    public void onThreadRefresh(ChatThread chatThread) {
    }

    @Override
    public void onThreadStateChanged(final ChatThread chatThread, int event) {
        // Only event 200 for this thread changes the title; the change is made on the main thread
        // through the handler.
        if (event != 200 || chatThread.getId() != threadId) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                titleView.setText(chatThread.getName());
            }
        });
    }

    // ---- ValueListener (text holders) ----

    @Override
    public void onValue(String data, int index) {
        // Any value a text holder reports is opened as a link with no extra info; index is not
        // read.
        activity.openUrl(data, null);
    }

    // ---- the long-press menu ----

    private void showMessageMenu(ChatMessage message) {
        // A message with no menu items shows no dialog; the chosen item comes back to
        // onItemClick2, since this fragment is the callback.
        ArrayList<MenuItem> items = MessageHelper.getMessageMenuItems(activity, message, threadType);
        if (!items.isEmpty()) {
            DialogHelper.getInstance(activity).showContextMenu(getFragmentManager(), null, items, this);
        }
    }

    @Override
    public void onItemClick2(View view, Object data, int action) {
        // Only menu choices made for a ChatMessage are handled.
        if (!(data instanceof ChatMessage)) return;
        final ChatMessage message = (ChatMessage) data;
        switch (action) {
            case 117:
                // delivery details
                listener.onStickerSend(threadId, (int) message.getId(), getString(R.string.view_detail_deliver));
                break;
            case 115:
                // By identity: ChatMessage.equals matches any message of the same sender and status.
                CopyOnWriteArrayList<ChatMessage> shown = thread.getMessages();
                for (int i = 0; i < shown.size(); i++) {
                    if (shown.get(i) == message) {
                        // Removing from the thread's list changes the screen at once, since the
                        // adapter shows the same list; the manager then deletes the stored
                        // message.
                        shown.remove(i);
                        break;
                    }
                }
                messageManager.deleteMessage(thread, message);
                refreshMessages();
                break;
            case 114:
                ClipboardHelper.copyToClipboard(activity, message.getContent());
                break;
            case 140:
                // Forwarding starts in the activity with the chosen message.
                activity.openForwardContact(message);
                break;
            case 1021:
                messageManager.getSyncHandler().sendSmsMessage(message, activity, getFragmentManager());
                break;
            case 170: {
                // The member count is 0 when there is no thread or no member list; it goes to
                // restoreMessage with the thread type.
                int size = thread != null && thread.getMembers() != null ? thread.getMembers().size() : 0;
                // Completion and a result both refresh the list; an error shows its text as a
                // short toast instead.
                messageManager.getSyncHandler().restoreMessage(message, threadType, size,
                        new MessageRequestHelper.ResultCallback() {
                            @Override
                            public void onError(String msg) {
                                activity.showToast(msg, android.widget.Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onComplete() {
                                refreshMessages();
                            }

                            @Override
                            public void onResult(String stringContent) {
                                refreshMessages();
                            }
                        });
            }
            break;
            case 226:
                // save: the downloaded picture is handed to the media scanner, so the gallery
                // shows it
                if (!TextUtils.isEmpty(message.getFilePath())) {
                    app.scanFile(message.getFilePath());
                }
                break;
            default:
                break;
        }
    }

    // ---- FeedActionListener: taps on the message rows ----

    @Override
    public void onContentClick(ChatMessage message, View view) {
        // long press
        hideKeyboardAndPopup();
        // The keyboard and panels close first so the menu is not covered.
        showMessageMenu(message);
    }

    @Override
    public void onMessageClick(ChatMessage message, View view) {
        hideKeyboardAndPopup();
    }

    @Override
    public void onRetrySendClick(ChatMessage message) {
        MessageQueries.MessageType type = message.getMessageType();
        // Media need an upload only when they have no server file id yet: a picture whose upload
        // failed has an empty id and is uploaded again, while one that got its id is resent over
        // XMPP.
        boolean upload = (type == MessageQueries.MessageType.image
                || type == MessageQueries.MessageType.file
                || type == MessageQueries.MessageType.voicemail
                || type == MessageQueries.MessageType.shareVideo)
                && TextUtils.isEmpty(message.getFileId());
        // a received file whose download failed is downloaded again (startTransfer), never sent
        boolean received = message.getDirection() == MessageQueries.MessageDirection.received;
        // The status is reset and stored before either retry path starts, so the row shows it when
        // the list refreshes.
        message.setStatus(6);
        messageManager.updateMessage(message);
        if (upload || received) {
            app.getTransferFileManager().startTransfer(message);
        } else {
            messageManager.sendXmppMessage(message, thread);
        }
        refreshMessages();
    }

    @Override
    public void onImageClick(ChatMessage message) {
        if (TextUtils.isEmpty(message.getFilePath())) return;
        // The preview receives a one-item list, so only this picture can be shown there.
        ArrayList<String> images = new ArrayList<>();
        images.add(message.getFilePath());
        Intent intent = new Intent(activity, PreviewImageActivity.class);
        intent.putStringArrayListExtra("list_image", images);
        intent.putExtra("current_image", message.getFilePath());
        // An empty title is passed when there is no thread.
        intent.putExtra("thread_name", thread != null ? thread.getName() : "");
        startActivity(intent);
    }

    @Override
    public void onFileClick(ChatMessage message) {
        MessageHelper.openFile(activity, message.getFilePath(), false);
    }

    @Override
    public void onVoicemailClick(ChatMessage message) {
        if (voicemailPlayer == null) {
            // The player is created here too, so a tap before the first resume still plays.
            voicemailPlayer = new VoicemailPlayer();
        }
        voicemailPlayer.playVoicemail(message, adapter, activity);
    }

    @Override
    public void onVideoClick(ChatMessage message) {
        Intent intent = new Intent(activity, VideoMochaActivity.class);
        // The video screen gets the thread id and the message id narrowed to int.
        intent.putExtra("thread_id", threadId);
        intent.putExtra("message_id", (int) message.getId());
        startActivity(intent);
    }

    @Override
    public void onWatchVideoClick(ChatMessage message) {
        onVideoClick(message);
    }

    @Override
    public void onShareLocationClick(ChatMessage message) {
        listener.onMessageClick(message);
    }

    @Override
    public void onShareContactClick(ChatMessage message, String sharedMsisdn) {
        // A shared contact without a number does nothing.
        if (!TextUtils.isEmpty(sharedMsisdn)) {
            listener.onNumberClick(sharedMsisdn);
        }
    }

    @Override
    public void onContactClick(ChatMessage message) {
        // The message's file name is passed as the shared number, reusing the shared-contact path.
        onShareContactClick(message, message.getFileName());
    }

    /**
     * A sender avatar was tapped.
     */
    @Override
    public void onReceiveText(String number, String displayName) {
        ContactModel contact = app.getContactManager().getPhoneNumberByKey(number);
        // A number found in the contact list opens its detail; any other sender goes to the
        // stranger path, which carries the thread's stranger info only in silent threads.
        if (contact != null) {
            listener.onNumberClick(number);
        } else {
            StrangerInfo stranger = thread != null && thread.isSilent() ? thread.getStrangerInfo() : null;
            listener.onStrangerClick(stranger, number, displayName);
        }
    }

    /**
     * The user's own avatar was tapped.
     */
    @Override
    public void onContactsChanged() {
        hideKeyboardAndPopup();
    }

    @Override
    public void onCheckChanged(ChatMessage message) {
        refreshMessages();
    }

    @Override
    public void onDeepLinkClick(ChatMessage message, String link) {
        activity.openUrl(link, message.getSubInfo());
    }

    @Override
    public void onLinkClick(ChatMessage message) {
        activity.openUrl(message.getDirectLinkMedia(), message.getSubInfo());
    }

    @Override
    public void onGiftClick(ChatMessage message) {
        hideKeyboardAndPopup();
    }

    @Override
    public void onGreetingClick(ChatMessage message) {
        hideKeyboardAndPopup();
    }

    @Override
    public void onGifClick(ChatMessage message) {
        // voice sticker: played once more on tap
        message.setPlayState(0);
        message.setGifPlayed(false);
        refreshMessages();
    }

    @Override
    public void onStickerClick(StickerItem stickerItem) {
        hideKeyboardAndPopup();
    }

    @Override
    public void onPollClick(ChatMessage message) {
        hideKeyboardAndPopup();
    }

    @Override
    public void onCallClick(ChatMessage message) {
        // Only solo threads pass a number to the host; a tap in a group does nothing.
        if (thread != null && threadType == 0) {
            listener.onSettingsClick(thread.getSoloNumber());
        }
    }

    @Override
    public void onTranslateClick(ChatMessage message) {
        refreshMessages();
    }

    @Override
    public void onPacketReceived(ChatMessage message, org.jivesoftware.smack.c.QuizOption option) {
        AppLogger.info(TAG, "quiz option " + option);
    }

    @Override
    public void onReport(ChatMessage message) {
        AppLogger.info(TAG, "report " + message.getSender());
    }

    @Override
    public void onAcceptFakeMo(ChatMessage message) {
        AppLogger.info(TAG, "accept fake mo " + message.getPacketId());
    }

    @Override
    public void onAcceptInvite(ChatMessage message) {
        AppLogger.info(TAG, "accept invite " + message.getPacketId());
    }

    @Override
    public void onFollowRoomClick(ChatMessage message) {
        // A message without a room id does nothing.
        if (!TextUtils.isEmpty(message.getRoomId())) {
            listener.onRoomNameClick(message.getRoomId());
        }
    }

    @Override
    public void onInviteClick(ChatMessage message) {
        AppLogger.info(TAG, "invite " + message.getPacketId());
    }

    @Override
    public void onShareFacebookClick(ChatMessage message) {
        activity.openUrl(message.getDirectLinkMedia(), message.getSubInfo());
    }

    // music invites: the friend's is accepted as in the quick reply (the room dialog, then the
    // message marked accepted and the song played) or declined; mine is cancelled. The friend is told.

    @Override
    public void onDeclineMusicClick(ChatMessage message) {
        if (threadType == 0) {
            // In solo threads a decline sends a leave with the invite's session id, while
            // onCancelMusicClick sends the same leave with the message's extra info; group threads
            // only refresh.
            app.getNetworkManager().sendMusicLeave(thread.getSoloNumber(), message.getSessionId(), thread);
        }
        refreshMessages();
    }

    @Override
    public void onAcceptInviteMusicClick(final ChatMessage message) {
        if (threadType != 0) {
            return;
        }
        final String number = thread.getSoloNumber();
        // A dialog opens first; the invite is accepted only from its callback, which then
        // refreshes the list.
        app.getCallManager().onStrangerRoomClick(activity, 0, number, messageManager.getStrangerDisplayName(number),
                new StrangerMusicManager.InviteCallback() {
                    @Override
                    public void onPositive() {
                        app.getCallManager().acceptInviteMessage(thread, message, number);
                        refreshMessages();
                    }

                    @Override
                    public void onNegative() { // the dialog's other choice accepts too
                        onPositive();
                    }
                });
    }

    @Override
    public void onCancelMusicClick(ChatMessage message) {
        if (threadType == 0) {
            app.getNetworkManager().sendMusicLeave(thread.getSoloNumber(), message.getExtraInfo(), thread);
        }
        refreshMessages();
    }

    @Override
    public void onAcceptMusicGroupClick(ChatMessage message) {
        // This and the music actions below only refresh the list.
        refreshMessages();
    }

    @Override
    public void onTryPlayMusicClick(ChatMessage message) {
        refreshMessages();
    }

    @Override
    public void onReinviteShareMusicClick(ChatMessage message) {
        refreshMessages();
    }

    @Override
    public void onReinviteFacebook(ChatMessage message) {
        refreshMessages();
    }

    @Override
    public void onPlayMusicClick(ChatMessage message, MediaModel mediaModel) {
        refreshMessages();
    }

    @Override
    public void onSongClick(ChatMessage message, MediaModel mediaModel) {
        refreshMessages();
    }

    @Override
    public void onAcceptSuggestMusicClick(ChatMessage message, MediaModel mediaModel) {
        refreshMessages();
    }

    @Override
    public void onCrbtClick(ChatMessage message, MediaModel mediaModel) {
        refreshMessages();
    }

    @Override
    public void onGiftCrbt(ChatMessage message, MediaModel mediaModel) {
        refreshMessages();
    }

    /**
     * The status of a message that did not fail was tapped.
     */
    @Override
    public void onOpenChatClick() {
        hideKeyboardAndPopup();
    }
}
