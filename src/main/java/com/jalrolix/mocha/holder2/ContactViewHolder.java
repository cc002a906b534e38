/*
 * Renders one contact row. createView inflates the layout and looks up its views once, and each
 * bind call then fills them from a ContactModel. bind picks one of three layouts: the invited
 * layout when getSelected is true, the full contact row when the model has an id, or otherwise a
 * section header that shows only the name. The integer from getPosition, set by the caller through
 * setPosition, decides checkbox visibility, which views get click listeners and how the status
 * line is built. onClick passes taps on those views to the ClickCallback with a numeric action
 * code.
 */
package com.jalrolix.mocha.holder2;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EllipsisTextView;

/**
 * ViewHolder for contact list
 */
public class ContactViewHolder extends AbstractViewHolder implements View.OnClickListener {

    private View divider;
    private View optionMarginRight;
    private RelativeLayout contentLayout;
    private RelativeLayout characterLayout;
    private LinearLayout optionLayout;
    private Resources resources;
    private ImageView checkBox;
    private ImageView blockIcon;
    private CircleImageView avatar;
    private TextView avatarText;
    private TextView characterText;
    private EllipsisTextView nameText;
    private EllipsisTextView statusText;
    private ImageView stateIcon;
    private TextView inviteFriendText;
    private FrameLayout avatarFrame;
    private View itemView;
    /**
     * Used for color lookups and for rendering status emoticons.
     */
    private Context context3;
    private ApplicationController app;
    private ContactModel contact;
    /**
     * May be null, in which case onClick does nothing.
     */
    private ClickHandler.ClickCallback listener;
    /**
     * When false, bindContactState hides the state icon for every contact.
     */
    private boolean showStatus = true;


    /**
     * Leaves showStatus at true. The application context is cast to ApplicationController, so a
     * context whose application is another type throws ClassCastException.
     */
    public ContactViewHolder(Context context, ClickHandler.ClickCallback listener) {
        this.context3 = context;
        this.resources = context3.getResources();
        this.listener = listener;
        this.app = (ApplicationController) context3.getApplicationContext();
    }

    public ContactViewHolder(Context context, ClickHandler.ClickCallback listener, boolean showStatus) {
        this.context3 = context;
        this.resources = context3.getResources();
        this.listener = listener;
        this.showStatus = showStatus;
        this.app = (ApplicationController) context3.getApplicationContext();
    }

    /**
     * Only position 2 shows the checkbox and ties the row's enabled state to the model. Positions
     * 1 and 3 to 8 hide both icons and force the row enabled. Any other value, such as the initial
     * -1, hides both icons and leaves the row's enabled state as it was.
     */
    private void bindOptions(ContactModel contactModel) {
        boolean enable = !contactModel.isDisabled();
        switch (getPosition()) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                checkBox.setVisibility(View.GONE);
                blockIcon.setVisibility(View.GONE);
                itemView.setEnabled(true);
                break;
            case 2:
                checkBox.setVisibility(View.VISIBLE);
                blockIcon.setVisibility(View.GONE);
                checkBox.setEnabled(enable);
                itemView.setEnabled(enable);
                break;
            default:
                checkBox.setVisibility(View.GONE);
                blockIcon.setVisibility(View.GONE);
                break;
        }
        // These run after the switch for every position, so the checkbox always mirrors isChecked
        // and !isDisabled, even while it is hidden.
        checkBox.setSelected(contactModel.isChecked());
        checkBox.setEnabled(!contactModel.isDisabled());
        // Listeners are only attached here and never removed, so a view keeps any listener
        // attached during an earlier bind.
        if (getPosition() == 5) {
            inviteFriendText.setOnClickListener(this);
        } else if (getPosition() == 3) {
            blockIcon.setOnClickListener(this);
        } else if (getPosition() == 1) {
            avatarFrame.setOnClickListener(this);
            inviteFriendText.setOnClickListener(this);
        }
    }

    /**
     * Chooses the state icon, name, status line and invite text from the contact, the account's
     * MochaOut flag and the banner config, then loads the avatar.
     */
    private void bindContactState(ContactModel contactModel) {
        String stateStr = contactModel.getStatus();
        boolean useMochaEnable = false;
        if (app.getAccountManager().getCurrentAccount() != null) {
            useMochaEnable = app.getAccountManager().getCurrentAccount().isMochaOutEnabled();
        }
        boolean isNVLTEnable = false;
        // A config value that is not a number, including null, makes parseInt throw
        // NumberFormatException. The exception is caught, so NVLT stays disabled.
        try {
            if (Integer.parseInt(app.getBannerManager().getConfig("nvlt.enable")) == 1) {
                isNVLTEnable = true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String contentNVLT = app.getBannerManager().getConfig("default.status.notmocha");
        optionMarginRight.setVisibility(View.VISIBLE);
        // Icon choice: id "-1" or a Mocha user gets ic_use_mocha. A non-Mocha contact gets
        // ic_mocha_out only when the account has MochaOut enabled and the contact is a MochaOut
        // user. Every other case hides the icon.
        if (showStatus) {
            if (contactModel.getId().equals("-1")) {
                stateIcon.setVisibility(View.VISIBLE);
                stateIcon.setImageResource(R.drawable.ic_use_mocha);

            } else if (contactModel.isMochaUser()) {
                stateIcon.setVisibility(View.VISIBLE);
                stateIcon.setImageResource(R.drawable.ic_use_mocha);
            } else {
                // non mocha
                if (useMochaEnable && contactModel.isMochaOutUser()) {
                    stateIcon.setVisibility(View.VISIBLE);
                    stateIcon.setImageResource(R.drawable.ic_mocha_out);

                } else {
                    stateIcon.setVisibility(View.GONE);
                }
            }
        }else {
            stateIcon.setVisibility(View.GONE);
        }
        nameText.setText(contactModel.getName());
        // Positions 2 and 4 replace the status with the phone number in gray and hide the invite
        // text.
        if (getPosition() == 4
                || getPosition() == 2) {
            statusText.setText(contactModel.getPhoneNumber());
            statusText.setVisibility(View.VISIBLE);
            statusText.setTextColor(ContextCompat.getColor(context3,
                    R.color.text_gray));
            inviteFriendText.setVisibility(View.GONE);
        } else if (getPosition() == 6) {
            inviteFriendText.setVisibility(View.GONE);
            statusText.setTextColor(ContextCompat.getColor(context3,
                    R.color.text_gray));

            // At position 6 the "-1" row shows the add_contact string. A Mocha user with a
            // non-empty status gets the emoticon status, a MochaOut contact gets status_non_mocha,
            // and anything else leaves the line invisible.
            if (contactModel.getId().equals("-1")) {
                statusText.setText(resources.getString(R.string.add_contact));
                statusText.setVisibility(View.VISIBLE);
            } else if (contactModel.isMochaUser() && stateStr != null
                    && stateStr.length() > 0) {
                // No color is set on this line, so the gray set just above applies.
                statusText.setEmoticon(context3, stateStr,
                        contactModel.getStatusHash(), contactModel);
                statusText.setVisibility(View.VISIBLE);
            } else if (!contactModel.isMochaUser() && useMochaEnable
                    && contactModel.isMochaOutUser()) {
                statusText.setText(resources
                        .getString(R.string.status_non_mocha));
                statusText.setVisibility(View.VISIBLE);
            } else {
                statusText.setVisibility(View.INVISIBLE);
            }
        } else if (getPosition() == 3) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setEmoticon(context3, stateStr,
                    contactModel.getStatusHash(), contactModel);
            inviteFriendText.setVisibility(View.GONE);
        } else {
            if (contactModel.getId().equals("-1")) {
                statusText.setText(resources.getString(R.string.add_contact));
                statusText.setVisibility(View.VISIBLE);
                statusText.setTextColor(ContextCompat.getColor(context3,
                        R.color.text_gray));
                inviteFriendText.setVisibility(View.GONE);

            } else if (contactModel.isMochaUser()) {
                inviteFriendText.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the line's space, so the name does not shift
                // between rows with and without a status.
                if (TextUtils.isEmpty(stateStr)) {
                    statusText.setVisibility(View.INVISIBLE);
                } else {
                    statusText.setEmoticon(context3, stateStr,
                            contactModel.getStatusHash(), contactModel);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setTextColor(ContextCompat.getColor(context3,
                            R.color.text_gray));
                }
            }
            // non mocha
            else {
                // A MochaOut contact shows the config text in blue when NVLT is enabled, and
                // status_non_mocha in gray otherwise. Only a contact that is neither a Mocha user
                // nor usable through MochaOut shows the invite text.
                if (useMochaEnable && contactModel.isMochaOutUser()) {
                    statusText.setVisibility(View.VISIBLE);
                    inviteFriendText.setVisibility(View.GONE);
                    if (isNVLTEnable) {
                        statusText.setText(contentNVLT);
                        statusText.setTextColor(ContextCompat.getColor(context3,
                                R.color.text_blue));
                    } else {
                        statusText.setText(resources.getString(R.string.status_non_mocha));
                        statusText.setTextColor(ContextCompat.getColor(context3,
                                R.color.text_gray));
                    }
                } else {
                    inviteFriendText.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Applied after all the branches above, so at positions 7 and 8 the invite text stays
        // hidden even if a branch showed it.
        if (getPosition() == 7 || getPosition() == 8) {
            inviteFriendText.setVisibility(View.GONE);
        }

        int avatarSize = (int) resources.getDimension(R.dimen.avatar_small_size);
        app.getAvatarManager().displayAvatar(avatar, avatarText, contactModel, avatarSize);
    }

    /**
     * Header row: only the character layout stays visible. The divider is made INVISIBLE rather
     * than GONE, so it still takes up its space.
     */
    private void bindCharacterView(ContactModel contactModel) {
        int characterHeight = (int) resources.getDimension(R.dimen.item_contact_charecter_height);
        int groupChracterHeight = (int) resources.getDimension(R.dimen.item_charecter_member_group_height);
        characterLayout.setVisibility(View.VISIBLE);
        avatarFrame.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        optionLayout.setVisibility(View.GONE);
        divider.setVisibility(View.INVISIBLE);
        characterText.setText(contactModel.getName());
        // The height is written into the existing LayoutParams object. Positions 7 and 8 get the
        // group header height and level 3 text, and other positions get the contact header height
        // and level 2 text.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) characterLayout.getLayoutParams();
        if (getPosition() == 7
                || getPosition() == 8) {
            characterText.setBackgroundColor(ContextCompat.getColor(context3, R.color.bg_message_setting));
            characterText.setTextColor(ContextCompat.getColor(context3, R.color.bg_mocha));
            characterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.mocha_text_size_level_3));
            layoutParams.height = groupChracterHeight;
        } else {
            characterText.setBackgroundColor(ContextCompat.getColor(context3, R.color.bg_contact_charecter));
            characterText.setTextColor(ContextCompat.getColor(context3, R.color.text_gray));
            characterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.mocha_text_size_level_2));
            layoutParams.height = characterHeight;
        }
    }

    /**
     * bindOptions runs first, so the checkbox and listeners are set even when the self row
     * replaces the usual content.
     */
    private void bindMochaContact(ContactModel contactModel) {
        characterLayout.setVisibility(View.GONE);
        avatarFrame.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
        optionLayout.setVisibility(View.VISIBLE);
        bindOptions(contactModel);
        String linkAvatar = null;
        linkAvatar = app.getAccountManager().getMyNumber();
        String number = contactModel.getPhoneNumber();
        // The self row is used only at positions 7 and 8, and only when the account's number
        // equals the contact's phone number. At position 7 that contact renders as the account's
        // own row, while the same contact at position 1 renders through bindContactState.
        if ((getPosition() == 7 || getPosition() == 8) && linkAvatar != null && linkAvatar.equals(number)) {
            bindSelfContact();
        } else {
            bindContactState(contactModel);
        }
    }

    /**
     * Content and option layouts are hidden, but bindOptions and bindContactState still fill their
     * views and attach listeners.
     */
    private void bindInvitedContact(ContactModel contactModel) {
        characterLayout.setVisibility(View.GONE);
        avatarFrame.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        optionLayout.setVisibility(View.GONE);
        bindOptions(contactModel);
        bindContactState(contactModel);
    }

    /**
     * Replaces the name with the localized "you" string, hides the status, invite and avatar-text
     * views, and shows the current account's avatar instead of the contact's.
     */
    private void bindSelfContact() {
        optionMarginRight.setVisibility(View.VISIBLE);
        stateIcon.setVisibility(View.GONE);
        nameText.setText(resources.getString(R.string.you));

        statusText.setVisibility(View.GONE);
        inviteFriendText.setVisibility(View.GONE);
        avatarText.setVisibility(View.GONE);
        app.getAvatarManager().displayAccountAvatar(avatar, app.getAccountManager().getCurrentAccount());
    }

    /**
     * convertView and viewType are ignored, so a new view is always inflated. Passing false
     * attaches nothing to viewGroup, which only supplies layout params. The tag lets code that
     * holds the view get this holder back.
     */
    @Override
    public void createView(ViewGroup viewGroup, View convertView, int viewType,
                           LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.holder_contact_viewer, viewGroup, false);
        itemView = view;
        checkBox = (ImageView) view.findViewById(R.id.item_contact_view_checkbox);
        avatar = (CircleImageView) view.findViewById(R.id.item_contact_view_avatar_circle);
        avatarText = (TextView) view.findViewById(R.id.contact_avatar_text);
        stateIcon = (ImageView) view.findViewById(R.id.item_contact_view_avatar_state);
        blockIcon = (ImageView) view.findViewById(R.id.item_contact_view_block_img);
        inviteFriendText = (TextView) view.findViewById(R.id.item_contact_view_invite_friend_text);
        nameText = (EllipsisTextView) view.findViewById(R.id.item_contact_view_name_text);
        statusText = (EllipsisTextView) view.findViewById(R.id.item_contact_view_status_text);
        characterText = (TextView) view.findViewById(R.id.item_contact_view_charecter_text);
        avatarFrame = (FrameLayout) view.findViewById(R.id.item_contact_view_avatar_frame);
        contentLayout = (RelativeLayout) view.findViewById(R.id.item_contact_view_content_layout);
        optionLayout = (LinearLayout) view.findViewById(R.id.item_contact_view_option_layout);
        characterLayout = (RelativeLayout) view.findViewById(R.id.item_contact_view_charecter_layout);

        optionMarginRight = view.findViewById(R.id.item_contact_view_option_margin_right);
        divider = view.findViewById(R.id.item_contact_view_divider);
        view.setTag(this);
        setView(view);
    }

    /**
     * The field is assigned before the null check, so binding null clears the contact. onClick
     * then ignores taps, while the views keep their last content. A non-ContactModel object throws
     * ClassCastException.
     */
    @Override
    public void bind(Object object) {
        contact = (ContactModel) object;
        if (contact == null) {
            return;
        }
        if (getSelected()) {
            bindInvitedContact(contact);
        } else if (contact.getId() != null) {
            bindMochaContact(contact);
        } else {
            bindCharacterView(contact);
        }

    }

    /**
     * Dispatches on the tapped view's id to action codes 1013, 1005 and 106. Only the invite tap
     * also sends an analytics event. These views reach this method only after bindOptions has
     * attached this holder as their listener.
     */
    @Override
    public void onClick(View v) {
        if (listener != null && contact != null) {
            switch (v.getId()) {
                case R.id.item_contact_view_invite_friend_text:
                    listener.onItemClick2(v, contact, 1013);
                    app.sendEventByResIds(
                            R.string.ga_category_home,
                            R.string.ga_action_interaction,
                            R.string.ga_label_invite_app);
                    break;
                case R.id.item_contact_view_block_img:
                    listener.onItemClick2(v, contact, 1005);
                    break;
                case R.id.item_contact_view_avatar_frame:
                    listener.onItemClick2(v, contact, 106);
                    break;
            }
        }
    }
}
