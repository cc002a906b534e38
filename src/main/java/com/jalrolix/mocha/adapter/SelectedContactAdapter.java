/*
 * Shows ContactModel rows in swipeable layouts and drops a contact from the list once it has been
 * selected. When a row's swipe opens, the fragment's selectItem is asked to select it; on success
 * the contact is added to selectedContacts and the list refreshes. The next getView for that
 * contact finds it in selectedContacts and removes it from both lists. The inflater, resources and
 * app used in getView come from ViewHolderAdapter.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.choosenumber.ChooseNumberFragment;
import com.jalrolix.mocha.listener.SwipeListenerAdapter;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.SwipeLayout;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * The Class SelectedContactAdapter.
 */
public class SelectedContactAdapter extends ViewHolderAdapter {

    /**
     * The contacts.
     */
    private ArrayList<ContactModel> contacts;

    /**
     * The selected contacts.
     */
    private ArrayList<ContactModel> selectedContacts;

    /**
     * Decides whether a swiped or double-clicked row is selected; only a true result from a swipe
     * adds the contact to selectedContacts.
     */
    private ChooseNumberFragment chooseFragment;

    /**
     * Instantiates a new selected contact adapter.
     * 
     * @param context the context
     * @param contacts the contacts
     */
    public SelectedContactAdapter(Context context, ChooseNumberFragment chooseFragment, ArrayList<ContactModel> contacts) {
        super(context);
        this.contacts = contacts;
        this.selectedContacts = new ArrayList<>();
        this.chooseFragment = chooseFragment;
    }

    /**
     * Removes the contact.
     * 
     * @param convertView the convert view
     * @param contact the contact
     */
    private void removeContact(View convertView, ContactModel contact) {
        // Removing from selectedContacts while this for-each loop runs can make the next iteration
        // throw ConcurrentModificationException. getView catches and logs it, and by then the
        // removal from both lists has already taken effect.
        for(ContactModel model : selectedContacts){
            removeIfEqual(convertView, contact, model);
        }
    }

    private void removeIfEqual(View convertView, ContactModel contact, ContactModel model) {
        // Compares by ContactModel.equals; on a match it removes the row's contact from both lists
        // and refreshes the list view.
        if (isSameContact(contact, model)) {
            contacts.remove(contact);
            selectedContacts.remove(contact);
            notifyDataSetChanged();
        }
    }

    private static boolean isSameContact(ContactModel contact, ContactModel model) {
        if (contact.equals(model)) {
            return true;
        }
        return false;
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return contacts.size();
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getSwipeViewId(int position) {
        return R.id.swipe;
    }

    @Override
    public View createView(int position, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(int position, View convertView) {

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactModel contact = (ContactModel) this.getItem(position);
        ItemHolder itemHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_phone_numbers_selected, parent, false);
            itemHolder = new ItemHolder();
            itemHolder.avatar = (CircleImageView) convertView.findViewById(R.id.item_contact_view_avatar_circle);
            itemHolder.avatarText = (TextView) convertView.findViewById(R.id.contact_avatar_text);

            // Listeners are attached only when a view is first inflated. They read
            // holder.position, which is reset on every bind, so a recycled view acts on the row it
            // currently shows.
            itemHolder.swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeViewId(position));
            SwipeLayout swipeLayout = itemHolder.swipeLayout;
            final ItemHolder holder = itemHolder;

            swipeLayout.addSwipeListener(new SwipeListenerAdapter(){
                @Override
                public void onOpened(SwipeLayout layout) {
                    try {
                        boolean selectSuccess = chooseFragment.selectItem(holder.position);
                        if (selectSuccess) {
                            addSelected(holder.position);
                        }
                    } catch (java.util.ConcurrentModificationException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            // A double click asks the fragment to select the row but does not add it to
            // selectedContacts, so this adapter does not remove that row.
            swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
                @Override
                public void onDoubleClick(SwipeLayout swipeLayout, boolean surface) {
                    chooseFragment.selectItem(holder.position);
                }
            });

            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }
        itemHolder.position = position;
        // Fixed contacts cannot be swiped, so they can never be selected by a swipe.
        itemHolder.swipeLayout.setSwipeEnabled(!contact.isFixed());
        // The avatar size is read from the avatar_small2_size dimension and truncated to whole
        // pixels.
        int AVATAR_SIZE_SMALL = (int) resources.getDimension(R.dimen.avatar_small2_size);
        app.getAvatarManager().displayAvatar(itemHolder.avatar, itemHolder.avatarText, contact, AVATAR_SIZE_SMALL);
        // Runs after the row has been bound. If the contact was selected earlier, it leaves both
        // lists here and notifyDataSetChanged redraws the list without it, although this call
        // still returns the bound view.
        try {
            removeContact(convertView, contact);
        } catch (java.util.ConcurrentModificationException e) {
            AppLogger.warn(getClass().getSimpleName(), "ConcurrentModificationException: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(getClass().getSimpleName(), "Exception: " + e.getMessage());
        }
        return convertView;
    }

    /**
     * Adds the selected.
     * 
     * @param position the position
     */
    public void addSelected(int position) {
        // Takes the contact at the row's current position; a position past the end of contacts
        // throws from ArrayList.get, and the swipe listener catches it.
        selectedContacts.add(contacts.get(position));
        notifyDataSetChanged();
    }

    /**
     * The Class ItemHolder.
     */
    private static class ItemHolder {

        /**
         * The avatar.
         */
        public CircleImageView avatar;

        /**
         * The avatar text.
         */
        public TextView avatarText;

        public SwipeLayout swipeLayout;

        /**
         * Row index last bound to this view, read by the swipe and double-click listeners.
         */
        public int position;
    }
}
