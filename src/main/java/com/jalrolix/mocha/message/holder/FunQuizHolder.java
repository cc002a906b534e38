/*
 * Renders a fun-quiz message as question text, an optional marker image and four answer buttons
 * built from the message's quiz options. The options come from the message and are parsed from its
 * content when missing. Any count other than exactly four hides the buttons. An option without a
 * label gets one built from a letter resource and its text, and that label is written back into
 * the option. On a sent message the buttons mirror each option's enabled flag. On a received
 * message all four are enabled, and a tap reports the chosen option to the action listener.
 */
package com.jalrolix.mocha.message.holder;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.listener.FeedActionListener;

import java.util.ArrayList;

public class FunQuizHolder extends BaseMessageHolder {
    private static final String TAG = "g";

    /**
     * Filled by setContext, which the constructor calls, so it is ready before any label is built.
     */
    private Resources resources;

    private TextView questionText;

    private ImageView gsmImage;

    private LinearLayout optionLayout;
    private Button optionAButton;
    private Button optionBButton;
    private Button optionCButton;
    private Button optionDButton;

    /**
     * Options of the message bound last. The received-side click handlers read this field at tap
     * time, not at bind time.
     */
    private ArrayList<org.jivesoftware.smack.c.QuizOption> options;

    private ChatMessage message;

    public FunQuizHolder(Context context) {
        setContext(context);
    }

    /**
     * Needs createView to have run and a message to be bound, since it uses the button fields and
     * the message field.
     */
    private void showNewMessageLabel() {
        /** set content */

        int state = message.getDirection() == com.jalrolix.mocha.database.enums.MessageQueries.MessageDirection.send ? 0 : 1;

        options = message.getQuizOptions();
        // Parsing happens only when the list is null or empty. The result is read back from the
        // message, so later binds reuse it.
        if(options == null || options.isEmpty()){
            message.parseQuizOptions(message.getContent());
            options = message.getQuizOptions();
        }

        // Any count other than four hides the option buttons and returns early.
        if(options == null || options.size() != 4){
            optionAButton.setVisibility(View.GONE);
            optionBButton.setVisibility(View.GONE);
            optionCButton.setVisibility(View.GONE);
            optionDButton.setVisibility(View.GONE);
            return;
        }
        optionAButton.setVisibility(View.VISIBLE);
        optionBButton.setVisibility(View.VISIBLE);
        optionCButton.setVisibility(View.VISIBLE);
        optionDButton.setVisibility(View.VISIBLE);

        // List positions 0 to 3 map to buttons A to D in that order.
        final org.jivesoftware.smack.c.QuizOption optionA = options.get(0);
        final org.jivesoftware.smack.c.QuizOption optionB = options.get(1);
        final org.jivesoftware.smack.c.QuizOption optionC = options.get(2);
        final org.jivesoftware.smack.c.QuizOption optionD = options.get(3);

        // A label built here stays on the option, so later binds keep it. For example, text
        // "Paris" with no label becomes the option_fun_quiz_A string followed by ". Paris".
        if(TextUtils.isEmpty(optionA.getLabel())){
            optionA.setLabel(resources.getString(R.string.option_fun_quiz_A) + ". " + optionA.getText());
        }

        if(TextUtils.isEmpty(optionB.getLabel())){
            optionB.setLabel(resources.getString(R.string.option_fun_quiz_B) + ". " + optionB.getText());
        }

        if(TextUtils.isEmpty(optionC.getLabel())){
            optionC.setLabel(resources.getString(R.string.option_fun_quiz_C) + ". " + optionC.getText());
        }

        if(TextUtils.isEmpty(optionD.getLabel())){
            optionD.setLabel(resources.getString(R.string.option_fun_quiz_D) + ". " + optionD.getText());
        }

        optionAButton.setText(optionA.getLabel());
        optionBButton.setText(optionB.getLabel());
        optionCButton.setText(optionC.getLabel());
        optionDButton.setText(optionD.getLabel());

        // Sent side: each button's enabled state is taken from its option's flag.
        if(state == 0){
            optionAButton.setEnabled(optionA.isEnabled());
            optionBButton.setEnabled(optionB.isEnabled());
            optionCButton.setEnabled(optionC.isEnabled());
            optionDButton.setEnabled(optionD.isEnabled());

            optionAButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {}
            });

            optionBButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {}
            });

            optionCButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {}
            });

            optionDButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {}
            });
        } else {
            // Received side: all four buttons are enabled, whatever the options' own flags say.
            optionAButton.setEnabled(true);
            optionBButton.setEnabled(true);
            optionCButton.setEnabled(true);
            optionDButton.setEnabled(true);

            // The listener is captured once at bind time. The message and option list are read
            // from the fields when a button is tapped, so a tap reports the message bound last at
            // that index.
            final FeedActionListener listener = getActionListener();
            optionAButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPacketReceived(message, options.get(0));
                }
            });

            optionBButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPacketReceived(message, options.get(1));
                }
            });

            optionCButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPacketReceived(message, options.get(2));
                }
            });

            optionDButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPacketReceived(message, options.get(3));
                }
            });
        }
    }

    @Override
    public void setContext(Context application) {
        // Also caches this context's resources, which the option labels are built from.
        this.context = application;
        resources = context.getResources();
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int viewType, LayoutInflater mInflater) {
        View v = mInflater.inflate(R.layout.holder_fun_quiz_received, parent, false);
        findViews(v);
        questionText = (TextView) v.findViewById(R.id.message_text_content);
        gsmImage = (ImageView) v.findViewById(R.id.message_gsm);
        optionLayout = (LinearLayout) v.findViewById(R.id.message_option_fun_quiz_layout);
        optionAButton = (Button) v.findViewById(R.id.message_option_fun_quiz_btn_A);
        optionBButton = (Button) v.findViewById(R.id.message_option_fun_quiz_btn_B);
        optionCButton = (Button) v.findViewById(R.id.message_option_fun_quiz_btn_C);
        optionDButton = (Button) v.findViewById(R.id.message_option_fun_quiz_btn_D);

        v.setTag(this);
        setView(v);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        bind2(item);
        questionText.setText(message.getDisplayText());
        // The marker image shows only for inbox type 2.
        if (message.getInboxType() == 2) {
            gsmImage.setVisibility(View.VISIBLE);
        } else {
            gsmImage.setVisibility(View.GONE);
        }
        showNewMessageLabel();
    }
}
