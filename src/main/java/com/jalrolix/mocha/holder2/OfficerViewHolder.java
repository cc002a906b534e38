/*
 * Renders one official-account row. createView inflates the layout and hides the description at
 * the start. bind then shows either a full row, with alias, description and avatar, when the
 * account has a server id, or a header showing only the alias. Fields hold the looked-up views, so
 * createView must run before bind.
 */
package com.jalrolix.mocha.holder2;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EllipsisTextView;

public class OfficerViewHolder extends AbstractViewHolder {

    private Resources resources;
    private View itemView;
    private Context context2;
    private CircleImageView avatar;
    private TextView avatarText;
    private EllipsisTextView nameText;
    private FrameLayout avatarFrame;
    private RelativeLayout contentLayout;
    private RelativeLayout characterLayout;
    private TextView characterText;
    private EllipsisTextView descriptionText;
    private ApplicationController app;
    private OfficialAccount contact;

    /**
     * The application context is cast to ApplicationController for later access to the avatar
     * manager.
     */
    public OfficerViewHolder(Context context, ClickHandler.ClickCallback clickCallback) {
        this.context2 = context;
        this.resources = context2.getResources();
        this.app = (ApplicationController) context2.getApplicationContext();
    }

    /**
     * The description is shown only when it is non-null; createView starts it hidden and it is
     * hidden again whenever the bound account has none.
     */
    private void bindDetails(OfficialAccount contactModel) {
        nameText.setText(contactModel.getAlias());
        if (contactModel.getDescription() != null) {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(contactModel.getDescription());
        } else {
            descriptionText.setVisibility(View.GONE);
        }
        avatarFrame.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
        int sizeAvatar = (int) resources.getDimension(R.dimen.avatar_small_size);
        // The avatar is requested at the small avatar size and keyed by the account's server id.
        app.getAvatarManager().displayAvatar(avatar, sizeAvatar, contactModel.getServerId(), contactModel, false);
    }

    /**
     * Header row: shows the alias as a label and hides the avatar and content, leaving the
     * description's visibility as it was.
     */
    private void bindCharacter(OfficialAccount contactModel) {
        characterLayout.setVisibility(View.VISIBLE);
        avatarFrame.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        characterText.setText(contactModel.getAlias());
    }

    /**
     * bindDetails sets the avatar frame and content layout visible again, so the only extra step
     * here is hiding the header layout.
     */
    private void bindAvatarView(OfficialAccount contactModel) {
        characterLayout.setVisibility(View.GONE);
        avatarFrame.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
        bindDetails(contactModel);
    }

    @Override
    public void createView(ViewGroup viewGroup, View convertView, int viewType, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.holder_officer_viewer, viewGroup, false);
        itemView = view;
        avatar = (CircleImageView) view.findViewById(R.id.item_contact_view_avatar_circle);
        avatarText = (TextView) view.findViewById(R.id.contact_avatar_text);
        nameText = (EllipsisTextView) view.findViewById(R.id.item_contact_view_name_text);
        avatarFrame = (FrameLayout) view.findViewById(R.id.item_contact_view_avatar_frame);
        contentLayout = (RelativeLayout) view.findViewById(R.id.item_contact_view_content_layout);
        characterLayout = (RelativeLayout) view.findViewById(R.id.item_contact_view_charecter_layout);
        characterText = (TextView) view.findViewById(R.id.item_contact_view_charecter_text);
        descriptionText = (EllipsisTextView) view.findViewById(R.id.item_description);
        descriptionText.setVisibility(View.GONE);
        view.setTag(this);
        setView(view);
    }

    /**
     * A null object returns early and leaves the views as last bound. A non-null server id is what
     * selects the full row over the header.
     */
    @Override
    public void bind(Object object) {
        contact = (OfficialAccount) object;
        if (contact == null) {
            return;
        }
        if (contact.getServerId() != null) {
            bindAvatarView(contact);
        }
        else {
            bindCharacter(contact);
        }
    }

}
