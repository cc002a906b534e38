/*
 * Hosts one fragment container and fills it with a chooser picked by an integer action type from
 * the intent extras. The choices are a contact or thread chooser, a number chooser, or a forward
 * list for one message, a message array or a media item. The fragments report back through the
 * three listener interfaces. Most callbacks pack the picked contact, number or thread into a
 * result Intent and leave, while onThreadOpened and onThreadChosen open ChatActivity instead. The
 * fields hold the launch arguments and are written to the saved state, so a recreated activity
 * keeps its mode and payload.
 */
package com.jalrolix.mocha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.choosenumber.ChooseNumberFragment;
import com.jalrolix.mocha.choosenumber.ChooseThreadFragment;
import com.jalrolix.mocha.choosenumber.ForwardThreadListFragment;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.MessageArray;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

/**
 * Lets the user choose a contact, number or thread to search for or to share content with.
 */
public class ChooseContactActivity extends BaseSlidingFragmentActivity implements ForwardThreadListFragment.ThreadActionListener, ChooseNumberFragment.OnChooseNumberListener, ChooseThreadFragment.ThreadSelectListener {
    /**
     * Used both as the log tag and as the screen name passed to trackScreenName.
     */
    private final String TAG = ChooseContactActivity.class.getSimpleName();
    private ApplicationController app;
    /**
     * Selects the fragment in readArguments; onInviteClicked2 changes it to 25, so a later save
     * records the switched mode.
     */
    private int actionType;
    private int threadId;
    /**
     * Starts at -1, but readArguments overwrites it with Bundle.getInt, which yields 0 when the
     * key is absent, so a launch without thread_type leaves 0 here.
     */
    private int threadType = -1;
    private ArrayList<String> listMember;
    /**
     * Message being forwarded; it goes back to the caller with a selected thread or number and is
     * kept across recreation.
     */
    private ChatMessage reengMessage;
    private MessageArray arrayMessage;
    private MediaModel mediaModel;
    private ProgressBar progressBar;

    /**
     * open screen choose a contact to send
     */
    private void showContactFragment(int actionType, int theadType) {
        ChooseThreadFragment fragment = ChooseThreadFragment.newInstance(actionType, theadType);
        replaceFragment(fragment, R.id.fragment_container, false, false);
    }

    /**
     * Forward list for a single message; only action 26 uses it.
     */
    private void showReengMessageFragment(int actionType, int threadType, ChatMessage reengMessage) {
        ForwardThreadListFragment fragment = ForwardThreadListFragment.newInstanceWithMessage(actionType, threadType, reengMessage);
        replaceFragment(fragment, R.id.fragment_container, false, false);
    }

    /**
     * Forward list for a batch of messages; the flag comes from the data_show_share_onmedia extra
     * and is read only for action 29.
     */
    private void showArrayMessageFragment(int actionType, int threadType, MessageArray messageArray, boolean DataShareOnmedia) {
        ForwardThreadListFragment fragment = ForwardThreadListFragment.newInstanceWithArray(actionType, threadType, messageArray, DataShareOnmedia);
        replaceFragment(fragment, R.id.fragment_container, false, false);
    }

    /**
     * Share list for a media item; used for action 28, which passes no thread type.
     */
    private void showMediaFragment(int actionType, MediaModel mediaModel) {
        ForwardThreadListFragment fragment = ForwardThreadListFragment.newInstanceForMusic(actionType, mediaModel);
        replaceFragment(fragment, R.id.fragment_container, false, false);
    }

    /**
     * open screen to choose numbers
     */
    private void showListFragment(int actionType, ArrayList<String> listMember,
                                  int mThreadId, boolean isResumeAction) {
        // mThreadId is -1 when the choice is not tied to an existing thread (actions 21, 25, 30,
        // 31) and is the intent's thread_id for 22 and 32.
        ChooseNumberFragment fragment = ChooseNumberFragment.newInstance(listMember, actionType, mThreadId);
        replaceFragment(fragment, R.id.fragment_container, false, isResumeAction);
    }

    private void showListWithMessageFragment(int actionType, ArrayList<String> mListMems,
                                             int mThreadId, boolean isResumeAction, ChatMessage mReengMsg) {
        // Number chooser that also carries the message to forward; only action 27 uses it, always
        // with thread -1.
        ChooseNumberFragment fragment = ChooseNumberFragment.newInstanceWithMessage(mListMems, actionType, mThreadId, mReengMsg);
        replaceFragment(fragment, R.id.fragment_container, false, isResumeAction);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationController) getApplicationContext();
        Intent intent = getIntent();
        int flag = intent.getFlags();
        // A launch from the recent-apps history, or one made before the application data is ready,
        // goes to the home screen instead, and no layout or fragment is set up.
        if ((flag & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 || !app.isDataReady()) {
            goToHome();
        } else {
            setContentView(R.layout.activity_detail);
            // initProgressBar and setToolBar look up views, so the layout must be set first.
            initProgressBar();
            setToolBar(findViewById(R.id.tool_bar));
            readArguments(savedInstanceState);
            trackScreenName(TAG);
        }
    }

    private void readArguments(Bundle savedInstanceState) {
        // Saved state takes priority over the intent. On recreation only the fields are restored;
        // no show method runs on this branch.
        if (savedInstanceState != null) {
            actionType = savedInstanceState.getInt("action_type");
            threadId = savedInstanceState.getInt("thread_id");
            threadType = savedInstanceState.getInt("thread_type");
            listMember = savedInstanceState.getStringArrayList("list_member");
            reengMessage = (ChatMessage) savedInstanceState.getSerializable("reeng_message");
            arrayMessage = (MessageArray) savedInstanceState.getSerializable("array_message");
            mediaModel = (MediaModel) savedInstanceState.getSerializable("data_together_music");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                actionType = bundle.getInt("action_type");
                threadId = bundle.getInt("thread_id");
                threadType = bundle.getInt("thread_type");
                listMember = bundle.getStringArrayList("list_member");
                reengMessage = (ChatMessage) bundle.getSerializable("reeng_message");
                arrayMessage = (MessageArray) bundle.getSerializable("array_message");
                mediaModel = (MediaModel) bundle.getSerializable("data_together_music");
                // Read only from the intent and used only for action 29.
                boolean ShowShareOnMedia = bundle.getBoolean("data_show_share_onmedia");
                // Routes each known action to its fragment. For example, action_type 22 with
                // thread_id 7 opens the number chooser bound to thread 7, while 21 opens it with
                // -1. Any unlisted value falls to default and leaves the container empty.
                switch (actionType) {
                    case 20:
                        AppLogger.warn(TAG, actionType + "," + threadType);
                        showContactFragment(actionType, threadType);
                        break;
                    case 21:
                    case 25:
                    case 30:
                    case 31:
                        showListFragment(actionType, listMember, -1, false);
                        break;
                    case 22:
                    case 32:
                        showListFragment(actionType, listMember, threadId, false);
                        break;
                    case 23:
                        // Thread chooser scoped to the thread id and type from the intent.
                        showThreadFragment(actionType, threadType, threadId);
                        break;
                    case 24:
                        // Same chooser as action 20, but the intent's thread type is ignored and
                        // -1 is passed.
                        showContactFragment(actionType, -1);
                        break;
                    case 26:
                        showReengMessageFragment(actionType, threadType, reengMessage);
                        break;
                    case 27:
                        showListWithMessageFragment(actionType, listMember, -1, false, reengMessage);
                        break;
                    case 28:
                        showMediaFragment(actionType, mediaModel);
                        break;
                    case 29:
                        showArrayMessageFragment(actionType, threadType, arrayMessage, ShowShareOnMedia);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * open screen list thread to send
     */
    private void showThreadFragment(int actionType, int theadType, int threadId) {
        ChooseThreadFragment fragment = ChooseThreadFragment.newInstance(actionType, theadType, threadId);
        replaceFragment(fragment, R.id.fragment_container, false, false);
    }

    private void initProgressBar() {
        progressBar = (ProgressBar) findViewById(R.id.progress_loading);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        AppLogger.warn(TAG, "onDestroy: ");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys that readArguments reads back on recreation.
        outState.putInt("action_type", actionType);
        outState.putInt("thread_id", threadId);
        outState.putInt("thread_type", threadType);
        outState.putStringArrayList("list_member", listMember);
        outState.putSerializable("data_together_music", mediaModel);
        outState.putSerializable("reeng_message", reengMessage);
        outState.putSerializable("array_message", arrayMessage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onContactSelected(ContactModel contactModel) {
        // A null contact sets no result, so the caller gets whatever result was set earlier, or
        // the platform's default cancel. Either way the screen is left through back handling
        // rather than finish.
        if (contactModel != null) {
            Intent data = new Intent();
            data.putExtra("contact_name", contactModel.getName());
            data.putExtra("contact_number", contactModel.getNumber());
            setResult(RESULT_OK, data);
        }
        onBackPressed();
    }

    @Override
    public void onContactAdded(ContactModel contactModel) {
        // Returns only the number id of the added contact, not its name or number.
        if (contactModel != null) {
            Intent data = new Intent();
            data.putExtra("phone_id", contactModel.getNumberId());
            setResult(RESULT_OK, data);
        }
        onBackPressed();
    }

    /**
     * choose others contact
     */
    @Override
    public void onInviteClicked2() {
        ViewHelper.hideKeyboard(this);
        // Changing actionType here makes onSaveInstanceState store 25, so after recreation the
        // saved mode matches the number chooser now shown. The list starts empty, the thread id is
        // -1 and the resume flag is true.
        actionType = 25;
        showListFragment(actionType, new ArrayList<String>(), -1, true);
    }

    // The invite button of the thread list: the same contact choice as onInviteClicked2.
    @Override
    public void onInviteClicked() {
        onInviteClicked2();
    }

    @Override
    public void onThreadSelected(ChatThread threadChat) {
        // Returns the picked thread together with the forwarded message, which is null unless one
        // came in the extras, and closes with finish instead of back handling.
        Intent data = new Intent();
        data.putExtra("thread_message", threadChat);
        data.putExtra("reeng_message", reengMessage);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onGroupCreated(ChatThread threadChat) {
        // Only the id and type go back, not the thread object; onBroadcastCreated and
        // onInviteFinished return the same two extras.
        Intent data = new Intent();
        data.putExtra("thread_id", threadChat.getId());
        data.putExtra("thread_type", threadChat.getThreadType());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBroadcastCreated(ChatThread threadChat) {
        Intent data = new Intent();
        data.putExtra("thread_type", threadChat.getThreadType());
        data.putExtra("thread_id", threadChat.getId());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onInviteFinished(ChatThread threadChat) {
        Intent data = new Intent();
        data.putExtra("thread_id", threadChat.getId());
        data.putExtra("thread_type", threadChat.getThreadType());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onThreadOpened(ChatThread threadChat) {
        // Opens the chat directly instead of returning a result; this activity is not finished, so
        // it stays beneath the chat.
        Intent ircv = new Intent(getApplicationContext(), ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", threadChat.getId());
        bundle.putInt("THREAD_IS_GROUP", threadChat.getThreadType());
        ircv.putExtras(bundle);
        startActivityAnimated(ircv, true);
    }

    @Override
    public void onThreadChosen(ChatThread threadChat) {
        // Unlike onThreadOpened, the chat also receives the thread object and the message array
        // kept from the extras.
        Intent ircv = new Intent(getApplicationContext(), ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", threadChat.getId());
        bundle.putInt("THREAD_IS_GROUP", threadChat.getThreadType());
        bundle.putSerializable("thread_message", threadChat);
        bundle.putSerializable("array_message", arrayMessage);
        ircv.putExtras(bundle);
        startActivityAnimated(ircv, true);
    }

    @Override
    public void onNumberSelected(String numberPicked) {
        // Leaves through back handling like onContactSelected, but always sets a result because
        // the number is passed straight through.
        Intent data = new Intent();
        data.putExtra("contact_number", numberPicked);
        setResult(RESULT_OK, data);
        onBackPressed();
    }

    @Override
    public void sendToContact(String number) {
        Intent data = new Intent();
        data.putExtra("contact_number", number);
        // Like onThreadSelected, but it returns a number instead of a thread.
        data.putExtra("reeng_message", reengMessage);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
