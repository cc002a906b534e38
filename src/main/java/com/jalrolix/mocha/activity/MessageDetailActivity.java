/*
 * Shows one message in a StatusMessageFragment. It reads the thread id, message id and status from
 * intent extras, or else from saved state, and saves them again so they survive re-creation. It
 * also sets up a toolbar with a custom message-detail view.
 */
package com.jalrolix.mocha.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.threaddetail.StatusMessageFragment;

public class MessageDetailActivity extends BaseSlidingFragmentActivity {
    /**
     * Zero until readArguments fills it from the intent or saved state; saved under "thread_id".
     */
    private int threadId;
    private int messageId;
    private String abStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);
        initToolbar();
        readArguments(savedInstanceState);

    }

    private void initToolbar() {
        LayoutInflater inflate = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setToolBar(findViewById(R.id.tool_bar));
        // The custom view is inflated without a parent and handed to the base activity's toolbar.
        setCustomViewToolBar(inflate.inflate(R.layout.ab_message_detail, null));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys readArguments reads, so a restore without intent extras gets back the
        // same ids and status.
        outState.putInt("thread_id", threadId);
        outState.putInt("id", messageId);
        outState.putString("ab_status", abStatus);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Intent extras take precedence and the saved state is read only when there are none. With
     * neither, both ids stay 0 and the status is null. The fragment is shown in every case,
     * including on re-creation.
     */
    private void readArguments(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            threadId = bundle.getInt("thread_id");
            messageId = bundle.getInt("id");
            abStatus = bundle.getString("ab_status");
        } else {
            if (savedInstanceState != null) {
                threadId = savedInstanceState
                        .getInt("thread_id");
                messageId = savedInstanceState.getInt("id");
                abStatus = savedInstanceState.getString(
                        "ab_status");
            }
        }
        showMessageDetail(threadId, messageId, abStatus);
    }

    /**
     * Each call replaces the container's content with a new fragment built from the three values.
     */
    private void showMessageDetail(int threadId, int messageId, String abStatus) {
        StatusMessageFragment statusMessageFragment = StatusMessageFragment.newInstance(threadId, messageId, abStatus);
        replaceFragment(statusMessageFragment, R.id.fragment_container, false, false);
    }
}
