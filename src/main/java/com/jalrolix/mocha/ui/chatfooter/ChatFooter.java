/*
 * Drives the chat input footer. It finds the footer's buttons and text field inside a given root
 * view, sends their clicks to a FooterListener, and changes which send-side button (voice mail,
 * keyboard, reeng send or SMS send) is visible as text is typed. The tool buttons held in
 * toolButtons form a single-selection group through selectButton, and each tool click reports a
 * plain integer to the listener through onModeChanged. The gsmMode flag, set through setGsmMode,
 * decides whether non-empty text shows the SMS or the reeng send button, and it also helps pick
 * the input length limit. The constructor must run first: it reads the activity's AccountManager,
 * installs every listener and fills the tool group, and a mode of 3 changes several of the button
 * swaps.
 */
package com.jalrolix.mocha.ui.chatfooter;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.ui.MultiLineEditText;

import java.util.ArrayList;

public class ChatFooter implements TextWatcher {

    private static final String TAG;
    private BaseSlidingFragmentActivity activity;
    private ApplicationController controller;
    private AccountManager settings;

    private View rootView;
    private View toolLayout;
    private View footerLayout;

    private ImageButton emoticonButton;

    private MultiLineEditText inputText;

    private TextView introText;

    private ImageButton sendSmsButton;

    private ImageButton sendReengButton;

    private ImageButton keyboardButton;

    private ImageButton keyboardToggleButton;

    private ImageButton cameraButton;
    private ImageButton imageButton;
    private ImageButton transferMoneyButton;
    private ImageButton moreOptionButton;
    private ImageButton emotionButton;
    private ImageButton voiceMailButton;
    private ImageButton sendContactButton;
    private ImageButton roomchatKeyboardButton;

    /**
     * Single-selection group handled by selectButton and filled in initToolList with six tool
     * buttons; the emoticon, keyboard and send buttons are not part of it.
     */
    private ArrayList<View> toolButtons;
    /**
     * Set only by setGsmMode and read by refreshSendState and onSystemKeyboardShown to choose
     * between the SMS and reeng send buttons.
     */
    private boolean gsmMode = false; //nhan tin bang sms hay tin nhan
    /**
     * Fixed at construction. When it is 3, the voice mail button is disabled, and the emoticon and
     * room chat keyboard buttons swap places instead of toggling the tool and footer layouts.
     */
    private int mode;
    private int inputType;
    /**
     * Must be non-null, because every handler below calls it without a check.
     */
    private FooterListener footerListener;

    static {
        TAG = "a";
    }

    private ChatFooter() {
    }

    public ChatFooter(
            BaseSlidingFragmentActivity activity,
            View rootView,
            FooterListener footerListener,
            int mode) {
        this.rootView = rootView;
        this.activity = activity;
        this.mode = mode;
        // The cast requires the activity's Application to be an ApplicationController; the account
        // manager read here later decides whether the contact or the money-transfer tool is shown.
        controller = (ApplicationController) this.activity.getApplication();
        settings = controller.getAccountManager();
        toolButtons = new ArrayList<>();
        toolLayout = rootView.findViewById(R.id.person_chat_detail_footer_tool);
        footerLayout = rootView.findViewById(R.id.bottom_footer);

        emoticonButton = (ImageButton) rootView.findViewById(R.id.person_chat_emoticons_btn);

        inputText = (MultiLineEditText) rootView.findViewById(R.id.person_chat_detail_input_text);
        introText = (TextView) rootView.findViewById(R.id.person_chat_detail_intro_text);
        sendSmsButton = (ImageButton) rootView.findViewById(R.id.person_chat_detail_send_sms_text);
        sendReengButton = (ImageButton) rootView.findViewById(R.id.person_chat_detail_send_reeng_text);
        keyboardButton = (ImageButton) rootView.findViewById(R.id.person_chat_keyboard);

        keyboardToggleButton = (ImageButton) rootView.findViewById(R.id.person_chat_keyboard_btn);
        cameraButton = (ImageButton) rootView.findViewById(R.id.footer_camera);
        imageButton = (ImageButton) rootView.findViewById(R.id.footer_image);
        transferMoneyButton = (ImageButton) rootView.findViewById(R.id.footer_transfer_money);
        moreOptionButton = (ImageButton) rootView.findViewById(R.id.footer_more_option);
        emotionButton = (ImageButton) rootView.findViewById(R.id.footer_emotion);

        voiceMailButton = (ImageButton) rootView.findViewById(R.id.person_chat_voice_mail);
        sendContactButton = (ImageButton) rootView.findViewById(R.id.footer_send_contact);
        roomchatKeyboardButton = (ImageButton) rootView.findViewById(R.id.person_chat_keyboard_roomchat);

        this.footerListener = footerListener;
        inputType = inputText.getInputType();
        // Order matters: all views must be looked up above before the visibility, listener and
        // tool-group setup use them.
        updateTransferVisibility();
        initListeners();
        initToolList();

        // A disabled view receives no clicks, so in mode 3 the voice mail listener never fires and
        // the button only shows the replacement icon.
        if (mode == 3) {
            voiceMailButton.setEnabled(false);
            voiceMailButton.setImageResource(R.drawable.ic_sentreeng);
        }
    }

    /**
     * Exactly one of the contact and money-transfer tool buttons is shown, chosen by
     * settings.isVietnam().
     */
    private void updateTransferVisibility() {
        if (settings.isVietnam()) {
            sendContactButton.setVisibility(View.GONE);
            transferMoneyButton.setVisibility(View.VISIBLE);
        } else {
            sendContactButton.setVisibility(View.VISIBLE);
            transferMoneyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the send-side button from the trimmed text. Whitespace only, such as "  ", counts as
     * empty and shows the voice mail button; "hi" with gsmMode true shows an enabled SMS button,
     * and with gsmMode false an enabled reeng button.
     */
    private void refreshSendState() {
        String contentString = inputText.getText().toString().trim();
        boolean shouldEnableButton = contentString != null && contentString.length() > 0;
        if (shouldEnableButton) {
            if (gsmMode) {
                showSendSms(shouldEnableButton);
            } else {
                showSendReeng(shouldEnableButton);
            }
        } else {
            showVoiceMail();
        }
    }

    /**
     * Clears the selection on every tool in the group and then selects the given button, so at
     * most one tool is selected; click handlers test isSelected to skip a second report when the
     * same tool is tapped again.
     */
    private void selectButton(View buttonSelected) {
        for (View v : toolButtons) {
            v.setSelected(false);
        }
        buttonSelected.setSelected(true);
    }

    /**
     * Listeners are installed before this list is filled, which works because the list is only
     * read when a click arrives.
     */
    private void initToolList() {
        toolButtons.add(emotionButton);
        toolButtons.add(cameraButton);
        toolButtons.add(imageButton);
        toolButtons.add(transferMoneyButton);
        toolButtons.add(moreOptionButton);
        toolButtons.add(sendContactButton);
    }

    private void initListeners() {
        setEmoticonListener();
        setEmotionListener();
        setSendSmsListener();
        setSendReengListener();
        setKeyboardListener();

        setCameraListener();
        setImageListener();
        setTransferListener();
        setVoiceMailListener();
        setContactListener();
        setMoreListener();
        setKeyboardButtonListener();

        setInputListeners();
        setRoomchatListener();
    }

    /**
     * Reverses the swap made by the emoticon button in mode 3: it opens the keyboard, reports 8,
     * and shows the emoticon button again in place of this one.
     */
    private void setRoomchatListener() {
        roomchatKeyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showKeyboard();
                footerListener.onModeChanged(8);
                roomchatKeyboardButton.setVisibility(View.GONE);
                emoticonButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Registers this object as the TextWatcher so every edit reaches onTextChanged; a tap on the
     * field and gaining focus both report 8, while losing focus reports nothing.
     */
    private void setInputListeners() {
        inputText.addTextChangedListener(this);
        inputText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                footerListener.onModeChanged(8);
                if (mode == 3) {
                    roomchatKeyboardButton.setVisibility(View.GONE);
                    emoticonButton.setVisibility(View.VISIBLE);
                }
            }
        });
        inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    footerListener.onModeChanged(8);
                }
            }
        });
    }

    /**
     * Reports 1 only when the emotion tool was not already selected, then makes it the single
     * selected tool.
     */
    private void setEmotionListener() {
        //menu sticker, emoji , doodle
        emotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!emotionButton.isSelected()) {
                    selectButton(emotionButton);
                    footerListener.onModeChanged(1);
                }
            }
        });
    }

    /**
     * Reverses the voice mail click: it opens the keyboard, reports 2, and puts the voice mail
     * button back in place of this one.
     */
    private void setKeyboardButtonListener() {
        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard();
                footerListener.onModeChanged(2);
                voiceMailButton.setVisibility(View.VISIBLE);
                keyboardButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hides the keyboard, which also calls onSendSmsRequested, swaps in the keyboard button, and
     * reports 5.
     */
    private void setVoiceMailListener() {
        voiceMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                voiceMailButton.setVisibility(View.GONE);
                keyboardButton.setVisibility(View.VISIBLE);
                footerListener.onModeChanged(5);
            }
        });
    }

    /**
     * Every caller also triggers onSendSmsRequested on the listener after the keyboard is hidden,
     * not just the keyboard change.
     */
    private void hideKeyboard() {
        ViewHelper.hideSoftKeyboard2(inputText, activity);
        footerListener.onSendSmsRequested();
    }

    /**
     * Unlike the other tools, this reports 7 on every tap, even when the tool is already selected,
     * and it selects only after notifying.
     */
    private void setMoreListener() {
        moreOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footerListener.onModeChanged(7);
                selectButton(moreOptionButton);
            }
        });
    }

    /**
     * Reports 6 while the button is not selected; it does not call selectButton, so tapping it
     * leaves the other tools' selection as it was.
     */
    private void setTransferListener() {
        transferMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!transferMoneyButton.isSelected()) {
                    footerListener.onModeChanged(6);
                }
            }
        });
    }

    /**
     * Reports 9 only on the first tap while the button is not selected, making the contact tool
     * the single selected tool.
     */
    private void setContactListener() {
        sendContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!sendContactButton.isSelected()) {
                    selectButton(sendContactButton);
                    footerListener.onModeChanged(9);
                }
            }
        });
    }

    /**
     * Reports 4 only when the image tool was not selected yet, after making it the single selected
     * tool.
     */
    private void setImageListener() {
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!imageButton.isSelected()) {
                    selectButton(imageButton);
                    footerListener.onModeChanged(4);
                }
            }
        });
    }

    /**
     * Reports 3 only when the camera tool was not selected yet, after making it the single
     * selected tool.
     */
    private void setCameraListener() {
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!cameraButton.isSelected()) {
                    selectButton(cameraButton);
                    footerListener.onModeChanged(3);
                }
            }
        });
    }

    /**
     * Shows the tool row and hides the bottom footer before opening the keyboard, then tells the
     * listener through onKeyboardRequested.
     */
    private void setKeyboardListener() {
        keyboardToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.info(TAG,"setButtonKeyboardListener");
                toolLayout.setVisibility(View.VISIBLE);
                footerLayout.setVisibility(View.GONE);
                showKeyboard();
                footerListener.onKeyboardRequested();
            }
        });
    }

    /**
     * Calls onSendRequested and then onVoiceRequested, in that order; in mode 3 it also restores
     * the emoticon button in place of the room chat keyboard button.
     */
    private void setSendReengListener() {
        sendReengButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                footerListener.onSendRequested();
                footerListener.onVoiceRequested();
                if (mode == 3) {
                    roomchatKeyboardButton.setVisibility(View.GONE);
                    emoticonButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Same two listener calls in the same order as the reeng send button, without the mode 3
     * button swap.
     */
    private void setSendSmsListener() {
        sendSmsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                footerListener.onSendRequested();
                footerListener.onVoiceRequested();
            }
        });
    }

    /**
     * Hides the keyboard and reports 1. Outside mode 3 it hides the tool row, shows the bottom
     * footer and selects the emotion tool without a second report; in mode 3 it swaps itself for
     * the room chat keyboard button instead.
     */
    private void setEmoticonListener() {
        emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                footerListener.onModeChanged(1);
                if (mode != 3) {
                    toolLayout.setVisibility(View.GONE);
                    footerLayout.setVisibility(View.VISIBLE);
                    selectButton(emotionButton);
                } else {
                    roomchatKeyboardButton.setVisibility(View.VISIBLE);
                    emoticonButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Reports 1 only if the emotion tool was not selected yet, but selects it in either case.
     */
    public void selectEmotion() {
        if (!emotionButton.isSelected()) {
            footerListener.onModeChanged(1);
        }
        selectButton(emotionButton);
    }

    /**
     * Shows only the SMS send button among the four send-side buttons; enableButton decides
     * whether it can be tapped.
     */
    public void showSendSms(boolean enableButton) {
        voiceMailButton.setVisibility(View.GONE);
        keyboardButton.setVisibility(View.GONE);
        sendReengButton.setVisibility(View.GONE);
        sendSmsButton.setVisibility(View.VISIBLE);
        sendSmsButton.setEnabled(enableButton);
    }

    /**
     * Stores the SMS flag and replaces all input filters with one length limit. chatMode 3 gives
     * 250 characters whatever the flag; otherwise SMS mode gives 960 and reeng mode 1000. The
     * final refresh moves the visible send button to match the new flag.
     */
    public void setGsmMode(boolean isSmsMode, int chatMode) {
        AppLogger.info(TAG, "setGsmMode gsmMode = " + isSmsMode);
        gsmMode = isSmsMode;
        if (chatMode == 3) {
            inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
        } else if (gsmMode) {
            inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(960)});
        } else {
            inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        }
        refreshSendState();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    /**
     * Runs for every edit, including setText from code, so the send-side button always follows the
     * current text.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        refreshSendState();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Posts to the input's queue with a 100 ms delay, so focus and the soft keyboard come after
     * the current event handling; callers return before the keyboard appears.
     */
    public void showKeyboard() {
        inputText.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputText.requestFocus();
                ViewHelper.showKeyboard(activity, inputText);
            }
        }, 100L);
    }

    /**
     * Shows only the reeng send button among the four send-side buttons; enableButton decides
     * whether it can be tapped.
     */
    public void showSendReeng(boolean enableButton) {
        voiceMailButton.setVisibility(View.GONE);
        keyboardButton.setVisibility(View.GONE);
        sendReengButton.setVisibility(View.VISIBLE);
        sendSmsButton.setVisibility(View.GONE);
        sendReengButton.setEnabled(enableButton);
    }


    /**
     * Leaves the enabled state of the hidden send buttons unchanged.
     */
    public void showVoiceMail() {
        voiceMailButton.setVisibility(View.VISIBLE);
        keyboardButton.setVisibility(View.GONE);
        sendReengButton.setVisibility(View.GONE);
        sendSmsButton.setVisibility(View.GONE);
    }

    /**
     * Same layout switch as showToolsOnly, plus a send-button refresh from the current text.
     */
    public void showToolbar() {
        toolLayout.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.GONE);
        refreshSendState();
    }

    public void showToolsOnly() {
        toolLayout.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.GONE);
    }

    public void requestInputFocus() {
        showKeyboard();
    }

    /**
     * Works like refreshSendState but never changes the enabled state. Empty text hides both send
     * buttons. Non-empty text in reeng mode takes the early return, which skips the last line and
     * leaves the reeng button visible.
     */
    public void onSystemKeyboardShown() {
        AppLogger.info(TAG, "onSystemKeyboardShown");
        String curText = inputText.getText().toString().trim();
        if (TextUtils.isEmpty(curText)) {
            voiceMailButton.setVisibility(View.VISIBLE);
            keyboardButton.setVisibility(View.GONE);
            sendSmsButton.setVisibility(View.GONE);
        } else {
            voiceMailButton.setVisibility(View.GONE);
            keyboardButton.setVisibility(View.GONE);
            if (!gsmMode) {
                sendSmsButton.setVisibility(View.GONE);
                sendReengButton.setVisibility(View.VISIBLE);
                return;
            }
            sendSmsButton.setVisibility(View.VISIBLE);
        }
        sendReengButton.setVisibility(View.GONE);
    }

    public MultiLineEditText getInputText() {
        return inputText;
    }

    /**
     * onModeChanged receives the plain integers used by the handlers above, 1 to 9.
     */
    public interface FooterListener {
        void onSendSmsRequested();

        void onSendRequested();

        void onVoiceRequested();

        void onKeyboardRequested();

        void onModeChanged(int type);
    }

}
