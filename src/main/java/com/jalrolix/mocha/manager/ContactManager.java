/*
 * Keeps the device address book and its phone numbers in memory and in local tables, keeps them in
 * step with the Android contacts provider and the server, applies XMPP presence and contact-info
 * updates, and builds the sectioned lists the contact screens show. initManagers binds the tables,
 * account manager and preferences. loadContacts fills the lists from the tables, or from the
 * device on a first run, and buildLists derives the display lists. syncContacts later diffs the
 * device against the cached lists and sends only added or vanished keys to the server. Presence
 * and server callbacks change the shared number objects found through phoneGroups and phoneByKey,
 * write the changed rows and rebuild or notify listeners. Numbers outside the address book are
 * kept as Room records in contactInfos.
 */
package com.jalrolix.mocha.manager;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.IMService;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.dao.ContactDao;
import com.jalrolix.mocha.database.dao.NonContactDao;
import com.jalrolix.mocha.database.dao.PhoneNumberDao;
import com.jalrolix.mocha.database.model.ContactEntry;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.Room;
import com.jalrolix.mocha.database.model.SectionIndex;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.SortComparators;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.api.ContactRequestHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;
import com.jalrolix.mocha.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.c.Presence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager {
    private static final String logTag = "d";
    private SharedPreferences preferences;
    private ApplicationController application;
    private Context context;
    private ContactDao contactTable;
    private PhoneNumberDao phoneTable;
    private ArrayList<ContactEntry> contactList;
    /**
     * Separate copy of the contact list as last read from the table or the device. syncContacts
     * passes it as the old side to syncContactList and then replaces it with the freshly merged
     * list, so the next sync diffs against that result.
     */
    private ArrayList<ContactEntry> cachedContacts = new ArrayList<>();
    private ArrayList<ContactModel> phoneNumberList;
    private ArrayList<ContactModel> displayList;
    private ArrayList<ContactModel> favoriteList;
    private ArrayList<ContactModel> sectionedList;
    private ArrayList<ContactModel> mochaList = new ArrayList<>();
    private ArrayList<SectionIndex> sectionIndexes;
    /**
     * Number lookup by key. buildLists, syncPhoneNumbers and removeNumbersOfUser rebuild it, while
     * updateContactFromIntent and loadLastAddedContact extend it in place. When two numbers share
     * a key, the last one put wins.
     */
    private HashMap<String, ContactModel> phoneByKey = new HashMap<>();
    /**
     * Every number that shares a key, so that one server or presence update reaches every contact
     * holding the same number. It is null until first grouped and is rebuilt lazily by
     * getPhoneNumbersForKey and updateContacts when empty.
     */
    private HashMap<String, ArrayList<ContactModel>> phoneGroups;
    private Thread infoThread;
    private boolean loaded = false;
    private boolean syncing = false;
    private boolean infoRunning = false;
    private boolean initialized = false;
    private boolean needsSync = false;
    /**
     * Set while buildLists runs. A second buildLists call returns at once, and updateContacts
     * polls this flag every 200 ms before touching the lists.
     */
    private boolean initializing = false;
    private PhoneNumberUtil phoneNumberUtil;
    private AccountManager accountManager;
    /**
     * Holds -1 until buildLists first runs. After that it holds the count of distinct numbers
     * outside the plain list, or 0 when there is nothing to show.
     */
    private int mochaCount = -1;
    private NonContactDao contactInfoTable;
    /**
     * Records for numbers outside the address book, loaded by loadContactInfos. While this is
     * null, isContactLoaded is false and findContactInfo returns null.
     */
    private List<Room> contactInfos;

    /**
     * Only stores the application. initManagers must run before any method that touches the
     * tables, the account manager or the preferences, since those fields stay null until then.
     */
    public ContactManager(ApplicationController app) {
        this.application = app;
        this.context = application;
    }

    /**
     * Runs on the info thread once no sync is running any more.
     */
    private void runUpdateCheck() {
        checkUpdateInfo();
    }

    /**
     * Sets roster state 1 on every in-memory number. The add and set-all server callbacks call it
     * before updateContacts, so every number carries that state when the changes are applied.
     */
    private void resetPhoneStates() {
        if (phoneNumberList != null) {
            for (ContactModel contact : phoneNumberList) {
                contact.setRosterState(1);
            }
        }
    }

    /**
     * Reads the keys whose removal on the server failed, stored as a JSON array string. A missing
     * or empty value, which clearFailedRemoveList leaves behind, returns null, and so does text
     * that fails to parse. For example, the stored text ["a","b"] gives a two-item list.
     */
    private ArrayList<String> getFailedRemoveList() {
        String json = preferences.getString("pref_contact_list_remove_fail", null);
        if (TextUtils.isEmpty(json))
            return null;
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            int count = jsonArray.length();
            String number;
            for (int i = 0; i < count; i++) {
                number = jsonArray.get(i).toString();
                arrayList.add(number);
            }
            return arrayList;
        } catch (JSONException e) {
            AppLogger.error(logTag, "JSONException", e);
        }
        return null;
    }

    private void clearFailedRemoveList() {
        // Writes an empty string instead of removing the key, and getFailedRemoveList treats that
        // as no list. commit writes synchronously before returning.
        preferences.edit().putString("pref_contact_list_remove_fail", "").commit();
    }

    /**
     * Builds a number from the current row of a Phone cursor whose projection includes NUMBER,
     * _ID, CONTACT_ID, DISPLAY_NAME and STARRED. The raw number is parsed against the given
     * region. Only a number the helper accepts as valid is kept, formatted to E.164 and then
     * normalized. An empty or invalid number yields null, and every caller skips null.
     */
    private ContactModel createPhoneNumberFromCursor(Cursor cursor, String defaultRegion) {
        ContactModel model = new ContactModel();
        String jidNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
        if (TextUtils.isEmpty(jidNumber))
            return null;
        Phonenumber.PhoneNumber phoneNumber = PhoneNumberHelper.getInstance().parseNumber(phoneNumberUtil, jidNumber, defaultRegion);
        if (PhoneNumberHelper.getInstance().isValidNumber(phoneNumberUtil, phoneNumber)) {
            String validNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            model.setPhoneNumber(PhoneNumberHelper.getInstance().normalizeNumber(validNumber));
            String id = cursor.getString(cursor.getColumnIndex(Phone._ID));
            model.setId(id);
            String contactId = cursor.getString(cursor
                    .getColumnIndex(Phone.CONTACT_ID));
            model.setContactId(contactId);
            String name = cursor.getString(cursor
                    .getColumnIndex(Phone.DISPLAY_NAME));
            model.setParsedNumber(phoneNumber);
            model.setDisplayName(name);
            int favorite = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));
            model.setFavorite(favorite);
            return model;
        }
        return null;
    }

    /**
     * Copies the server's view of one number onto every local number sharing its key. Only those
     * whose stored fields changed are returned, so the caller writes just them. A value of -1 for
     * lastSeen, lastActive or permission means the server sent nothing, and the local value stays.
     * Availability is always copied but does not by itself mark a number as changed.
     */
    private ArrayList<ContactModel> applyChangesToList(ContactModel server, ArrayList<ContactModel> list) {
        ArrayList<ContactModel> applied = new ArrayList<>();
        int serverState = server.getState();
        int serverGender = server.getGender();
        String serverStatus = server.getStatus();
        String serverAvatar = server.getAvatar();
        String serverBirthday = server.getBirthdayStr();
        int serverPermission = server.getPermissions();
        long lastSeen = server.getLastSeen();
        long lastActive = server.getLastActive();
        boolean isAvailable = server.isAvailable();

        for (ContactModel m : list) {
            int state = m.getState();
            int gender = m.getGender();
            String status = m.getStatus();
            String avatar = m.getAvatar();
            String birthday = m.getBirthdayStr();
            int permission = m.getPermissions();
            int favorite = m.getFavorite();
            boolean changed = false;

            if (lastSeen != -1) {
                m.setLastSeen(lastSeen);
            }
            m.setAvailable(isAvailable);
            if (lastActive != -1) {
                m.setLastActive(lastActive);
            }

            // A state change to 1 also marks the number as a Mocha user. A change to any other
            // state leaves the mocha flag as it was.
            if (serverState != state) {
                m.setState(serverState);
                if (serverState == 1) {
                    m.setMocha(true);
                }
                changed = true;
            }
            if (serverGender != gender) {
                m.setGender(serverGender);
                changed = true;
            }
            // Null-aware comparison: null against a value, or two unequal values, counts as a
            // change. A null status from the server therefore clears the local one, and the new
            // status goes to the image helper's preload.
            if (serverStatus != null && status == null
                    || serverStatus == null && status != null
                    || (serverStatus != null && !serverStatus.equals(status))) {
                m.setStatus(serverStatus);
                application.getImageHelper().preloadImage(server.getStatus());
                changed = true;
            }
            // Same null-aware rule as for status, so a null avatar from the server clears the
            // local avatar.
            if (serverAvatar != null && avatar == null
                    || serverAvatar == null && avatar != null
                    || (serverAvatar != null && !serverAvatar.equals(avatar))) {
                m.setAvatar(serverAvatar);
                changed = true;
            }
            // Unlike status and avatar, a null birthday from the server never clears the local
            // one.
            if (serverBirthday != null && !serverBirthday.equals(birthday)) {
                m.setBirthdayStr(serverBirthday);
                changed = true;
            }
            // Any number whose favorite value is not 1 gets roster state 1 and is reported as
            // changed, even when no other field differs.
            if (favorite != 1) {
                m.setRosterState(1);
                changed = true;
            }
            if (serverPermission != -1 && serverPermission != permission) {
                m.setPermissions(serverPermission);
                changed = true;
            }
            if (changed)
                applied.add(m);
        }
        return applied;
    }

    /**
     * Attaches each group of numbers to the contact with the same contact id. Contacts with no
     * numbers, and numbers whose contact id has no contact, are both left out. The result follows
     * hash map order, not input order. For example, contacts 1 and 2 with numbers only for 2 and 3
     * give a list holding contact 2 alone.
     */
    private ArrayList<ContactEntry> linkNumbersToContacts(ArrayList<ContactEntry> contacts, ArrayList<ContactModel> numbers) {
        ArrayList<ContactEntry> merged = new ArrayList<>();
        HashMap<String, ContactEntry> contactLookup = mapContactsById(contacts);
        HashMap<String, ArrayList<ContactModel>> numberGroups = groupNumbersByContactId(numbers);

        for (Map.Entry<String, ArrayList<ContactModel>> group : numberGroups.entrySet()) {
            String contactId = group.getKey();
            if (contactLookup.containsKey(contactId)) {
                ContactEntry entry = contactLookup.get(contactId);
                entry.setPhoneNumbers(group.getValue());
                merged.add(entry);
            }
        }
        return merged;
    }

    /**
     * Applies one entry of a contactInfo payload to every number grouped under its cmsisdn and
     * returns those numbers. It returns null when the key is absent or has no numbers. Missing
     * fields read as -1 or null and leave the number unchanged. Strings are applied only when
     * non-empty, so a null avatar, including one mapped from "0", leaves the current avatar in
     * place.
     */
    private ArrayList<ContactModel> updatePhoneNumbersFromJson(JSONObject jsonObject) throws JSONException {
        String cMsisdn = jsonObject.has("cmsisdn") ? jsonObject.getString("cmsisdn") : null;
        int state = jsonObject.has("state") ? jsonObject.getInt("state") : -1;
        String status = jsonObject.has("status") ? jsonObject.getString("status") : null;
        int gender = jsonObject.has("gender") ? jsonObject.getInt("gender") : -1;
        String birthdayStr = jsonObject.has("birthdayStr") ? jsonObject.getString("birthdayStr") : null;
        String lavatar = jsonObject.has("lavatar") ? jsonObject.getString("lavatar") : null;
        if (lavatar != null && lavatar.equals("0")) // "0" means the avatar was removed
            lavatar = null;
        String cover = jsonObject.has("cover") ? jsonObject.getString("cover") : null;
        String albums = jsonObject.has("albums") ? jsonObject.getString("albums") : null;
        int permisson = jsonObject.has("permission") ? jsonObject.getInt("permission") : -1;

        ArrayList<ContactModel> items = getPhoneNumbersForKey(cMsisdn);
        if (items == null || items.isEmpty())
            return null;

        for (ContactModel item : items) {
            if (state != -1) item.setState(state);
            if (gender != -1) item.setGender(gender);
            if (!TextUtils.isEmpty(status)) item.setStatus(status);
            if (!TextUtils.isEmpty(lavatar)) item.setAvatar(lavatar);
            if (!TextUtils.isEmpty(birthdayStr)) item.setBirthdayStr(birthdayStr);
            if (!TextUtils.isEmpty(cover)) item.setCover(cover);
            if (!TextUtils.isEmpty(albums)) item.setAlbums(albums);
            if (permisson != -1) item.setPermissions(permisson);
            AppLogger.warn(logTag, "updatePhoneNumberV3 item: " + item.toString());
        }
        return items;
    }

    /**
     * Only the name and the favorite value move across. The target keeps its own contact id and
     * numbers.
     */
    private void copyContactInfo(ContactEntry target, ContactEntry source) {
        target.setName(source.getName());
        target.setFavorite(source.getFavorite());
    }

    /**
     * Avatar URL and key come from the target's own id, not from the source. The target keeps
     * its own contact id, since the source may be another contact's number with the same key.
     */
    private void copyPhoneNumberInfo(ContactModel target, ContactModel source) {
        target.setStatus(source.getStatus());
        target.setAvatar(source.getAvatar());
        target.setLastSeen(source.getLastSeen());
        target.setState(source.getState());
        target.setAvailable(source.isAvailable());
        target.setLastActive(source.getLastActive());
        // The source's favorite value becomes the target's roster state.
        target.setRosterState(source.getFavorite());
        target.setGender(source.getGender());
        target.setDisplayNumber(source.getDisplayNumber());
        target.setAvatarUrl(target.getId());
        target.setKey(ClipboardHelper.getInstance().getValue(target.getId()));
        target.setBirthdayStr(source.getBirthdayStr());
        target.setCover(source.getCover());
        target.setAlbums(source.getAlbums());
        target.setPermissions(source.getPermissions());
        target.setExtra(source.getExtra());
    }

    /**
     * Notifies only for avatar changes, and for status changes that leave a non-empty status. It
     * never notifies for the user's own number or for a key the preference manager suppresses. The
     * number's id fills the message format.
     */
    private void showPresenceNotification(ContactModel model, Presence presence) {
        String myNumber = application.getAccountManager().getUserNumber();
        if (myNumber != null && myNumber.equals(model.getKey()))
            return;
        if (application.getPreferenceManager().isSuppressed(model.getKey()))
            return;
        Resources res = application.getResources();
        String msg;
        Presence.SubType action = presence.getSubType();
        if (action == Presence.SubType.change_avatar) {
            msg = String.format(application.getResources().getString(
                    R.string.msg_change_avatar_notification), model.getId());
        } else if (action == Presence.SubType.change_status && !TextUtils.isEmpty(model.getStatus())) {
            msg = String.format(res.getString(R.string.msg_change_status_notification), model.getId());
        } else {
            return;
        }
        NotificationHelper.getInstance(application).notifyContactDetail(application, model, msg);
    }

    /**
     * Handles presence for a number with no address book entry. It starts from the stored record,
     * or from a bare model holding just the number. It applies the same available and unavailable
     * transitions as handlePresence, then stores the record and notifies listeners.
     */
    private void updatePresence(String jidNumber, Presence presence) {
        Room room = findContactInfo(jidNumber);
        ContactModel phoneNumber;
        if (room != null)
            phoneNumber = toPhoneNumber(room);
        else {
            phoneNumber = new ContactModel();
            phoneNumber.setPhoneNumber(jidNumber);
        }
        Presence.Type type = presence.getType();
        Presence.SubType action = presence.getSubType();
        if (type == Presence.Type.available) {
            // Any available presence means the number belongs to a registered user, so state
            // becomes 1 before the subtype is looked at.
            phoneNumber.setState(1);
            if (action == Presence.SubType.change_status) {
                phoneNumber.setStatus(presence.getStatus());
            } else if (action == Presence.SubType.change_avatar) {
                phoneNumber.setAvatar(presence.getAvatar());
            } else if (action == Presence.SubType.remove_avatar) {
                phoneNumber.setAvatar(null);
            } else if (action == Presence.SubType.invisible) {
                phoneNumber.setLastSeen(System.currentTimeMillis());
                phoneNumber.setAvailable(false);
            } else if (action == Presence.SubType.available || action == Presence.SubType.client_info ||
                    action == Presence.SubType.new_user) {
                phoneNumber.setAvailable(true);
            } else if (action == Presence.SubType.background) {
                // For example, a presence time of 1000 with an interval that parses to 500 gives
                // lastActive 1500. A zero interval keeps 1000, and a zero time with a non-zero
                // interval uses the current time.
                long intervalTime = TimeHelper.parseTime(presence.getInterval());
                if (intervalTime == 0)
                    phoneNumber.setLastActive(presence.getTime());
                else if (presence.getTime() != 0)
                    phoneNumber.setLastActive(presence.getTime() + intervalTime);
                else
                    phoneNumber.setLastActive(TimeHelper.getCurrentTime());
            } else if (action == Presence.SubType.foreground) {
                // A lastActive of 0 is what getLastSeenText shows as online.
                phoneNumber.setLastActive(0L);
            }
        } else if (type == Presence.Type.unavailable) {
            if (action == Presence.SubType.deactive) {
                // A deactivated account gets state 2, with avatar and status cleared and gender 1.
                phoneNumber.setState(2);
                phoneNumber.setAvatar(null);
                phoneNumber.setStatus(null);
                phoneNumber.setGender(1);
            } else {
                phoneNumber.setAvailable(false);
                phoneNumber.setState(1);
                phoneNumber.setLastSeen(presence.getTime());
                // lastActive is filled in only while it reads 0 or -1. TimeHelper.normalizeTime on
                // the presence time decides between the current time and the presence time.
                if (phoneNumber.getLastActive() == 0 || phoneNumber.getLastActive() == -1) {
                    phoneNumber.setLastActive((TimeHelper.normalizeTime(presence.getTime()) != 0) ? TimeHelper.getCurrentTime() : presence.getTime());
                }
            }
        }
        // Stored without touching the last update time, so requestContactInfo still refetches once
        // the record is outdated.
        saveContactInfo(phoneNumber, false);
        AppLogger.warn(logTag, "lastSeen: " + phoneNumber.getLastActive() + " state: " + phoneNumber.getState());
        ListenerManager.getInstance().notifyPresenceChanged(phoneNumber);
    }

    /**
     * Rebuilds phoneGroups so that each key lists all numbers with that key, in input order. For
     * example, A and B with key k1 and C with key k2 give {k1: [A, B], k2: [C]}. A null list
     * clears the groups. With reset set, each number's reset() runs first, which buildLists uses
     * before it reclassifies the numbers.
     */
    private void groupPhoneNumbersByKey(ArrayList<ContactModel> contacts, boolean reset) {
        if (contacts == null) {
            phoneGroups = null;
            return;
        }
        HashMap<String, ArrayList<ContactModel>> grouped = new HashMap<>();
        for (ContactModel contact : contacts) {
            if (reset) contact.reset();
            String keyValue = contact.getKey();
            ArrayList<ContactModel> group;
            if (grouped.containsKey(keyValue)) {
                group = grouped.get(keyValue);
            } else {
                group = new ArrayList<>();
                grouped.put(keyValue, group);
            }
            group.add(contact);
        }
        phoneGroups = grouped;
    }

    /**
     * Returns null, not an empty list, for a null or empty input. Otherwise it returns the numbers
     * whose contact key equals contactId, and contactId must be non-null.
     */
    private ArrayList<ContactModel> filterNumbersByContactId(String contactId, ArrayList<ContactModel> numbers) {
        if (numbers == null || numbers.isEmpty())
            return null;
        ArrayList<ContactModel> result = new ArrayList<>();
        for (ContactModel m : numbers) {
            if (contactId.equals(m.getContactKey()))
                result.add(m);
        }
        return result;
    }

    /**
     * Returns the new numbers, deduplicated by key. Each number that existed before inherits the
     * old number's server fields through copyPhoneNumberInfo. An empty input on either side gives
     * an empty list. For example, old keys k1 and k2 with new keys k2 and k3 give k2, carrying
     * k2's old status and avatar, and a fresh k3, in hash map order.
     */
    private ArrayList<ContactModel> mergePhoneNumbers(ArrayList<ContactModel> existing, ArrayList<ContactModel> newNumbers) {
        ArrayList<ContactModel> updated = new ArrayList<>();
        if (existing == null || existing.isEmpty()) return updated;
        if (newNumbers == null || newNumbers.isEmpty()) return updated;

        HashMap<String, ContactModel> existingMap = new HashMap<>();
        for (ContactModel m : existing) {
            existingMap.put(m.getKey(), m);
        }
        HashMap<String, ContactModel> newMap = new HashMap<>();
        for (ContactModel m : newNumbers) {
            newMap.put(m.getKey(), m);
        }

        for (Map.Entry<String, ContactModel> entry : newMap.entrySet()) {
            String keyValue = entry.getKey();
            ContactModel item = entry.getValue();
            if (existingMap.containsKey(keyValue)) {
                ContactModel old = existingMap.get(keyValue);
                copyPhoneNumberInfo(item, old);
            }
            updated.add(item);
        }
        return updated;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The flag marks a retry of the stored failure list. A first attempt that fails adds its keys
     * to that list. A retry that succeeds clears the whole list, and a retry that fails leaves the
     * list unchanged for the next check.
     */
    private void removeContactsFromServer(final ArrayList<String> keys, final boolean shouldClearFailedListOnSuccess) {
        ContactRequestHelper.getInstance(application).removeContact(keys, new ContactRequestHelper.ContactUpdateCallback() {
            @Override
            public void onSuccess(ArrayList<ContactModel> contacts) {
                if (shouldClearFailedListOnSuccess)
                    clearFailedRemoveList();
            }

            @Override
            public void onError(int code) {
                AppLogger.warn(logTag, "Error remove contact: " + code);
                if (!shouldClearFailedListOnSuccess) {
                    saveFailedRemoveList(keys);
                }
            }
        });
    }

    /**
     * Reads _ID, DISPLAY_NAME and STARRED from the current row. The cursor's projection must
     * include all three, or getColumnIndex returns -1.
     */
    private ContactEntry createContactFromCursor(Cursor cursor) {
        ContactEntry contact = new ContactEntry();
        String contactId = cursor.getString(cursor
                .getColumnIndex(ContactsContract.Contacts._ID));
        contact.setContactId(contactId);
        String name = cursor.getString(cursor
                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        contact.setName(name);
        int favorite = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));
        contact.setFavorite(favorite);
        return contact;
    }

    /**
     * Diffs the cached contacts against the freshly read ones by contact id, writes the difference
     * to the contact table and installs the new list. New ids are inserted. Ids present on both
     * sides whose contact differs are updated, and unchanged ones keep their old label. Ids no
     * longer on the device are deleted.
     */
    private void syncContactList(ArrayList<ContactEntry> oldList, ArrayList<ContactEntry> newList) {
        HashMap<String, ContactEntry> oldLookup = new HashMap<>();
        // duplicated old entries are removed together with the contacts gone from the device
        ArrayList<ContactEntry> removedList = new ArrayList<>();
        for (ContactEntry entry : oldList) {
            if (oldLookup.containsKey(entry.getContactId())) {
                removedList.add(entry);
            } else {
                oldLookup.put(entry.getContactId(), entry);
            }
        }

        HashMap<String, ContactEntry> newLookup = mapContactsById(newList);

        ArrayList<ContactEntry> merged = new ArrayList<>();
        ArrayList<ContactEntry> changedList = new ArrayList<>();
        ArrayList<ContactEntry> insertList = new ArrayList<>();

        for (Map.Entry<String, ContactEntry> newEntry : newLookup.entrySet()) {
            String contactId = newEntry.getKey();
            ContactEntry newContact = newEntry.getValue();
            if (oldLookup.containsKey(contactId)) {
                ContactEntry oldContact = oldLookup.get(contactId);
                if (!newContact.isSameContact(oldContact)) {
                    changedList.add(newContact);
                } else {
                    newContact.setLabel(oldContact.getLabel());
                }
            } else {
                insertList.add(newContact);
            }
            merged.add(newContact);
        }

        for (Map.Entry<String, ContactEntry> oldEntry : oldLookup.entrySet()) {
            String contactId = oldEntry.getKey();
            if (!newLookup.containsKey(contactId)) {
                removedList.add(oldEntry.getValue());
            }
        }
        // At 200 or more removals, the table is cleared and refilled with the whole merged list
        // instead of deleting row by row. For example, 250 removed contacts with 1000 remaining
        // give one delete-all and 1000 inserts, while 10 removed give 10 deletes plus the updates
        // and inserts.
        if (removedList.size() >= 200) {
            contactTable.deleteAllContacts();
            contactTable.insertListContacts(merged);
        } else {
            contactTable.updateListContacts(changedList);
            contactTable.deleteListContacts(removedList);
            contactTable.insertListContacts(insertList);
        }
        setContacts(merged);
    }

    /**
     * Diffs the stored numbers against those just read from the device, with both sides mapped by
     * normalized phone number, and writes the difference to the number table. The server is told
     * only about keys that appear or vanish overall. A number kept with the same key copies the
     * old server fields and is queued for update only when the result differs. A number whose key
     * changed goes to the move list.
     */
    private void syncPhoneNumbers(ArrayList<ContactModel> oldNumbers, ArrayList<ContactModel> newNumbers) {
        HashMap<String, ContactModel> oldMap = mapNumbersByKey(oldNumbers);
        HashMap<String, ContactModel> newMap = mapNumbersByKey(newNumbers);

        ArrayList<ContactModel> merged = new ArrayList<>();
        ArrayList<ContactModel> updateList = new ArrayList<>();
        ArrayList<ContactModel> insertList = new ArrayList<>();
        ArrayList<ContactModel> removeList = new ArrayList<>();
        ArrayList<ContactModel> moveList = new ArrayList<>();
        HashMap<String, ContactModel> temp = new HashMap<>();

        for (Map.Entry<String, ContactModel> newEntry : newMap.entrySet()) {
            String keyValue = newEntry.getKey();
            ContactModel updated = newEntry.getValue();
            if (oldMap.containsKey(keyValue)) {
                ContactModel old = oldMap.get(keyValue);
                if (old.getKey() != null && old.getKey().equals(updated.getKey())) {
                    copyPhoneNumberInfo(updated, old);
                    if (!updated.equals(old))
                        updateList.add(updated);
                } else {
                    moveList.add(updated);
                }
            } else {
                insertList.add(updated);
            }
            merged.add(updated);
            temp.put(updated.getKey(), updated);
        }

        // Old numbers that are still on the device, by key. The later steps use it to tell whether
        // a key survives somewhere else before telling the server.
        HashMap<String, ContactModel> retained = new HashMap<>();
        for (Map.Entry<String, ContactModel> oldEntry : oldMap.entrySet()) {
            String keyValue = oldEntry.getKey();
            ContactModel old = oldEntry.getValue();
            if (!newMap.containsKey(keyValue)) {
                removeList.add(old);
            } else {
                retained.put(old.getKey(), old);
            }
        }

        // numbers whose key no longer exists anywhere are removed on the server
        ArrayList<ContactModel> tmpInserList = new ArrayList<>();
        if (!removeList.isEmpty()) {
            for (ContactModel r : removeList) {
                if (!temp.containsKey(r.getKey())) {
                    tmpInserList.add(r);
                } else {
                    retained.put(r.getKey(), r);
                }
            }
        }

        // numbers whose key is not known yet are added on the server
        ArrayList<ContactModel> tmpMoveList = new ArrayList<>();
        if (!moveList.isEmpty()) {
            for (ContactModel m : moveList) {
                if (!retained.containsKey(m.getKey())) {
                    tmpMoveList.add(m);
                } else {
                    copyPhoneNumberInfo(m, retained.get(m.getKey()));
                }
            }
        }
        // A new row whose key a remaining old number already holds copies that number's server
        // fields and is not announced again. For example, a number added to a second contact with
        // key k1, while k1 stays on the first contact, is not sent.
        if (!insertList.isEmpty()) {
            for (ContactModel i : insertList) {
                if (!retained.containsKey(i.getKey())) {
                    tmpMoveList.add(i);
                } else {
                    copyPhoneNumberInfo(i, retained.get(i.getKey()));
                }
            }
        }

        // applyDisplayInfo runs on the merged list after the updates, moves and deletes are
        // written and before the inserts. Inserted rows are therefore written with the display
        // number and key it sets.
        String region = accountManager.getCountryCodeValue();
        phoneTable.updateListPhoneNumber(updateList, true);
        phoneTable.updateListPhoneNumber(moveList, true);
        phoneTable.deleteListPhoneNumber(removeList);
        applyDisplayInfo(merged, region);
        phoneTable.insertListPhoneNumber(insertList, phoneNumberUtil, region);

        // Keyed by each number's key at this point, so numbers sharing a key collapse to the last
        // one put.
        phoneByKey = temp;

        setPhoneNumbers(merged);
        groupPhoneNumbersByKey(merged, false);
        // Server calls come after the local tables and lists are replaced, so callbacks through
        // updateContacts work on the new lists.
        updateContactsOnServer(tmpMoveList, tmpInserList);
    }

    /**
     * Sends additions and removals as two separate requests, and removals carry only each number's
     * key. While the account has no country code, the method returns without sending or storing
     * anything.
     */
    private synchronized void updateContactsOnServer(ArrayList<ContactModel> listAdd, ArrayList<ContactModel> listRemove) {
        if (!accountManager.hasCountryCode()) {
            return;
        }
        AppLogger.warn(logTag, "updateListInfor: listAdd: ");
        if (listAdd != null && !listAdd.isEmpty()) {
            AppLogger.warn(logTag, "updateListInfor: listAdd: " + listAdd.size());
            addContactsToServer(listAdd);
        }
        if (listRemove != null && !listRemove.isEmpty()) {
            AppLogger.warn(logTag, "updateListInfor: listRemove: != null");
            ArrayList<String> keysToRemove = new ArrayList<>();
            for (ContactModel remove : listRemove) {
                keysToRemove.add(remove.getKey());
            }
            removeContactsFromServer(keysToRemove, false);
        } else {
            AppLogger.warn(logTag, "updateListInfor: listRemove: == null");
        }
    }

    /**
     * Drops a contact from memory and tells the server to remove the numbers no other contact
     * still holds. It then deletes the contact's rows from both tables in the background.
     * removeNumbersOfUser must run before the uniqueness check because it rebuilds phoneByKey from
     * the remaining numbers. For example, if contacts 1 and 2 both hold key k1, removing contact 1
     * leaves k1 in phoneByKey, so k1 is not removed on the server.
     */
    private void removeContactLocally(String contactId) {
        ArrayList<ContactModel> relatedNumbers = filterNumbersByContactId(contactId, getPhoneNumbers());
        ContactEntry contact = findContactById(contactId);

        removeNumbersOfUser(contactId, getPhoneNumbers());

        ArrayList<ContactModel> uniqueNumbers = new ArrayList<>();
        if (relatedNumbers != null) {
            for (ContactModel item : relatedNumbers) {
                if (!phoneByKey.containsKey(item.getKey())) {
                    uniqueNumbers.add(item);
                }
            }
        }

        updateContactsOnServer(null, uniqueNumbers);
        getContactList().remove(contact);

        RemoveContactTask removeTask = new RemoveContactTask(contactId);
        if (DeviceUtils.useThreadPool())
            removeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            removeTask.execute();
    }

    /**
     * A later duplicate of a contact id replaces the earlier entry.
     */
    private HashMap<String, ContactEntry> mapContactsById(ArrayList<ContactEntry> list) {
        HashMap<String, ContactEntry> temp = new HashMap<>();
        for (ContactEntry item : list) {
            temp.put(item.getContactId(), item);
        }
        return temp;
    }

    /**
     * Keyed by the normalized phone number, not by getKey. With duplicates the last number wins,
     * so one device number saved under two contacts is counted once in the diff.
     */
    private HashMap<String, ContactModel> mapNumbersByKey(ArrayList<ContactModel> list) {
        HashMap<String, ContactModel> temp = new HashMap<>();
        for (ContactModel item : list) {
            temp.put(item.getPhoneNumber(), item);
        }
        return temp;
    }

    /**
     * Groups in input order. A null contact key becomes its own group under the null key, which
     * HashMap allows.
     */
    private HashMap<String, ArrayList<ContactModel>> groupNumbersByContactId(ArrayList<ContactModel> list) {
        HashMap<String, ArrayList<ContactModel>> temp = new HashMap<>();
        for (ContactModel item : list) {
            ArrayList<ContactModel> group;
            if (temp.containsKey(item.getContactKey())) {
                group = temp.get(item.getContactKey());
            } else {
                group = new ArrayList<>();
                temp.put(item.getContactKey(), group);
            }
            group.add(item);
        }
        return temp;
    }

    /**
     * Relies on ContactModel's equals and hashCode. The result follows hash set order, which is
     * why buildLists sorts it afterwards.
     */
    private ArrayList<ContactModel> removeDuplicates(ArrayList<ContactModel> list) {
        HashSet<ContactModel> temp = new HashSet<>(list);
        return new ArrayList<>(temp);
    }

    /**
     * On success, every number's roster state is reset and the returned server data is applied
     * through updateContacts. Only then are the sent numbers marked in the number table. A failure
     * is only logged and leaves the numbers unmarked in the table.
     */
    private void addContactsToServer(final ArrayList<ContactModel> contacts) {
        ContactRequestHelper.getInstance(application).addContact(contacts, new ContactRequestHelper.ContactUpdateCallback() {
            @Override
            public void onSuccess(ArrayList<ContactModel> changed) {
                resetPhoneStates();
                updateContacts(changed);
                phoneTable.updateAddRosterByNumber(contacts);
            }

            @Override
            public void onError(int code) {
                AppLogger.warn(logTag, "Error add contact: " + code);
            }
        });
    }

    /**
     * Merges the new keys with the stored ones in a set, so repeats collapse, and rewrites the
     * whole array. With no new keys nothing is written, and the stored list stays as it was. For
     * example, stored [a, b] plus new [b, c] is saved as a, b and c in set order.
     */
    private void saveFailedRemoveList(ArrayList<String> keys) {
        HashSet<String> set = new HashSet<>();
        ArrayList<String> oldList = getFailedRemoveList();
        if (oldList != null && !oldList.isEmpty())
            set.addAll(oldList);
        if (keys != null && !keys.isEmpty()) {
            set.addAll(keys);
            JSONArray array = new JSONArray();
            for (String s : set) {
                array.put(s);
            }
            preferences.edit().putString("pref_contact_list_remove_fail", array.toString()).commit();
        }
    }

    /**
     * Resolves a picked-contact result into a contact with its numbers. When the URI matches no
     * row, or any step throws, an empty ContactEntry comes back rather than null. Callers see the
     * failure as a contact with no numbers.
     */
    public ContactEntry getContactFromIntent(Intent data) {
        Cursor cursor = null, phonesCursor = null;
        ContactEntry contact = new ContactEntry();
        try {
            Uri result = data.getData();

            String[] contactProjection = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.STARRED};
            String[] phoneProjection = new String[]{Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.STARRED};
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(result, contactProjection, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                contact = createContactFromCursor(cursor);
                String contactId = contact.getContactId();
                // Numbers are queried separately by contact id. getPhoneNumbersFromCursor closes
                // this cursor when it is done, and the finally block closes both cursors.
                phonesCursor = contentResolver.query(Phone.CONTENT_URI,
                        phoneProjection,
                        Phone.CONTACT_ID + " = ?",
                        new String[]{contactId}, null);
                contact.setPhoneNumbers(getPhoneNumbersFromCursor(phonesCursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeCursor(phonesCursor);
        }
        return contact;
    }

    /**
     * Applies an edit of an existing contact. A contact left with no numbers is removed everywhere
     * and null is returned. Otherwise the contact takes the new name and favorite value, its
     * numbers become the merged list and the tables are rewritten in the background. The server
     * hears only about keys that appear or disappear across all contacts.
     */
    public ContactEntry updateContactFromIntent(Intent intent, ContactEntry oldContact) {
        if (oldContact == null)
            return null;
        ArrayList<ContactModel> oldNumbers = oldContact.getPhoneNumbers();
        ContactEntry newContact = getContactFromIntent(intent);
        ArrayList<ContactModel> newNumbers = newContact.getPhoneNumbers();
        if (newNumbers == null || newNumbers.isEmpty()) {
            removeContactLocally(oldContact.getContactId());
            return null;
        }
        // When the contact had no numbers before, mergePhoneNumbers returns an empty list.
        ArrayList<ContactModel> merged = mergePhoneNumbers(oldNumbers, newNumbers);
        // removeAll relies on ContactModel.equals to find which numbers were dropped and which
        // were added.
        ArrayList<ContactModel> numbersToRemove = new ArrayList<>(oldNumbers);
        numbersToRemove.removeAll(newNumbers);
        ArrayList<ContactModel> numbersToAdd = new ArrayList<>(newNumbers);
        numbersToAdd.removeAll(oldNumbers);

        copyContactInfo(oldContact, newContact);
        applyDisplayInfo(merged, accountManager.getCountryCodeValue());

        SaveContactsTask storeTask = new SaveContactsTask(oldContact, oldNumbers, merged);
        if (DeviceUtils.useThreadPool())
            storeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            storeTask.execute();

        // A key that another number already holds is not sent to the server. The new number copies
        // that number's server fields instead.
        ArrayList<ContactModel> addList = new ArrayList<>();
        for (ContactModel num : numbersToAdd) {
            if (!phoneByKey.containsKey(num.getKey())) {
                addList.add(num);
            } else {
                copyPhoneNumberInfo(num, phoneByKey.get(num.getKey()));
            }
        }

        // This contact's old entries leave the shared list first, which also rebuilds phoneByKey.
        // The merged entries are then added to the list and indexed.
        removeNumbersOfUser(oldContact.getContactId(), getPhoneNumbers());
        oldContact.setPhoneNumbers(merged);

        getPhoneNumbers().addAll(merged);

        if (merged != null) {
            for (ContactModel item : merged) {
                phoneByKey.put(item.getKey(), item);
            }
        }

        // A dropped number is removed on the server only when no remaining number still has its
        // key.
        ArrayList<ContactModel> removeUnique = new ArrayList<>();
        for (ContactModel num : numbersToRemove) {
            if (!phoneByKey.containsKey(num.getKey())) {
                removeUnique.add(num);
            }
        }

        updateContactsOnServer(addList, removeUnique);
        return oldContact;
    }

    /**
     * Maps a number's server fields onto the reused Room columns: state to type, status to chat
     * name, avatar to title, gender to status, lastSeen to timestamp, lastActive to expire time,
     * birthday to avatar URL and permissions to flags. toPhoneNumber and toContactInfo use the
     * same columns, so all three must change together. A value of -1 for lastSeen, lastActive or
     * permissions keeps the stored value.
     */
    public Room updateContactInfo(Room info, ContactModel model) {
        info.setType(model.getState());
        info.setChatName(model.getStatus());
        info.setTitle(model.getAvatar());
        info.setStatus(model.getGender());
        info.setExtra(model.getExtra());
        if (model.getLastSeen() != -1)
            info.setTimestamp(model.getLastSeen());
        if (model.getLastActive() != -1)
            info.setExpireTime(model.getLastActive());
        info.setAvatarUrl(model.getBirthdayStr());
        if (model.getPermissions() != -1) {
            info.setFlags(model.getPermissions());
        }
        return info;
    }

    /**
     * Reverse of updateContactInfo. The Room's display name serves as both the display name and
     * the key.
     */
    public ContactModel toPhoneNumber(Room info) {
        ContactModel model = new ContactModel();
        model.setPhoneNumber(info.getServerId());
        model.setDisplayName(info.getDisplayName(application));
        model.setKey(info.getDisplayName(application));
        model.setState(info.getType());
        model.setStatus(info.getChatName());
        model.setAvatar(info.getTitle());
        model.setGender(info.getStatus());
        model.setLastSeen(info.getTimestamp());
        model.setLastActive(info.getExpireTime());
        model.setBirthdayStr(info.getAvatarUrl());
        model.setPermissions(info.getFlags());
        return model;
    }

    /**
     * Returns null for an empty key or an empty index instead of searching.
     */
    public ContactModel getPhoneNumberByKey(String key) {
        if (phoneByKey != null && !phoneByKey.isEmpty() && !TextUtils.isEmpty(key))
            return phoneByKey.get(key);
        return null;
    }

    // ham tra ve gia tri lastseen.
    public String getLastSeenText(ContactModel m) {
        // Returns null unless the connection is authenticated, the number is a Mocha user and
        // lastActive is known (not -1). A lastActive of 0 gives the online text. Other values go
        // through TimeHelper, and a result equal to the one-minute text is used as is instead of
        // being put into the offline format.
        Resources res = context.getResources();
        String result = null;
        if (application.getNetworkManager().isAuthenticated2()) {
            if (m.isMocha()) {
                if (m.getLastActive() == 0) {
                    result = res.getString(R.string.online);
                } else if (m.getLastActive() != -1) {
                    String time = TimeHelper.formatLastSeen(m.getLastActive(), res);
                    if (time.equals(res.getString(R.string.offline_one_minute)))
                        result = res.getString(R.string.offline_one_minute);
                    else result = String.format(res.getString(R.string.offline), time);
                }
            }
        }
        return result;
    }

    /**
     * Consumes and closes the given cursor. Rows with an empty or invalid number are skipped, and
     * an exception part way through keeps the rows read so far.
     */
    public ArrayList<ContactModel> getPhoneNumbersFromCursor(Cursor cursor) {
        Cursor phonesCursor = cursor;
        String region = accountManager.getCountryCodeValue();
        ArrayList<ContactModel> result = new ArrayList<>();
        try {
            if (phonesCursor != null) {
                while (phonesCursor.moveToNext()) {
                    ContactModel model = createPhoneNumberFromCursor(phonesCursor, region);
                    if (model != null)
                        result.add(model);
                }
            }
        } catch (Exception ex) {
            AppLogger.error(logTag, "getListNumberFromCursor", ex);
        } finally {
            closeCursor(phonesCursor);
        }
        return result;
    }

    /**
     * Must run before loading or syncing. It binds the tables, the account manager, the phone
     * number utility and the preferences file that the rest of the class uses without null checks.
     */
    public void initManagers() {
        this.phoneNumberUtil = application.getCloudMessaging();
        this.accountManager = application.getAccountManager();
        this.contactTable = ContactDao.getInstance(application);
        this.phoneTable = PhoneNumberDao.getInstance(application);
        this.contactInfoTable = NonContactDao.getInstance(application);
        this.preferences = context.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
    }

    /**
     * Writes one contact and its numbers straight to the tables without touching the in-memory
     * lists or the indexes.
     */
    public void saveContactNumbers(ContactEntry contact, ArrayList<ContactModel> numbers) {
        String country = accountManager.getCountryCodeValue();
        contactTable.insertContact(contact);
        phoneTable.insertListPhoneNumber(numbers, phoneNumberUtil, country);
    }

    /**
     * Creates or updates the record for a number outside the address book, matched by key. A new
     * record is also appended to contactInfos, so loadContactInfos must have run first.
     * shouldUpdateTime stamps the last update time. requestContactInfo passes true, while the
     * presence and stranger paths pass false.
     */
    public void saveContactInfo(ContactModel model, boolean shouldUpdateTime) {
        Room stored = findContactInfo(model.getKey());
        if (stored != null) {
            Room updated = updateContactInfo(stored, model);
            if (shouldUpdateTime)
                updated.setLastUpdateTime(TimeHelper.getCurrentTime());
            contactInfoTable.updateNonContact(updated);
        } else {
            Room created = toContactInfo(model);
            if (shouldUpdateTime)
                created.setLastUpdateTime(TimeHelper.getCurrentTime());
            contactInfoTable.insertNonContact(created);
            contactInfos.add(created);
        }
    }

    /**
     * Returns early for an empty number, a disabled preference or the user's own number. Otherwise
     * it makes sure IMService is started, then builds the notification on a background task.
     */
    public void sendStatusNotification(String jidNumber, String message, boolean shouldFetchUserInfo) {
        if (TextUtils.isEmpty(jidNumber))
            return;
        PreferenceManager prefHelper = PreferenceManager.getInstance(application);
        if (prefHelper != null && prefHelper.isEnabled()) {
            String myNumber = application.getAccountManager().getUserNumber();
            if (myNumber != null && myNumber.equals(jidNumber))
                return;
            IMService.start(application);
            StatusNotifyTask notifyTask = new StatusNotifyTask(jidNumber, message, shouldFetchUserInfo);
            if (DeviceUtils.useThreadPool())
                notifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                notifyTask.execute();
        }
    }

    /**
     * Removes in place every number belonging to contactKey and rebuilds phoneByKey from the rest.
     * The index steps back after each removal so the element shifted into that slot is checked
     * too. For example, with [A(c1), B(c1), C(c2)] and c1, i=0 removes A, i returns to 0 and
     * removes B, and C is kept. Each number's contact key must be non-null.
     */
    public void removeNumbersOfUser(String contactKey, ArrayList<ContactModel> numbers) {
        if (numbers == null || numbers.isEmpty())
            return;
        HashMap<String, ContactModel> temp = new HashMap<>();
        int size = numbers.size();
        for (int i = 0; i < size; i++) {
            ContactModel item = numbers.get(i);
            String key = item.getKey();
            if (item.getContactKey().equals(contactKey)) {
                numbers.remove(i);
                size--;
                i--;
            } else {
                temp.put(key, item);
            }
        }
        phoneByKey = temp;
    }

    /**
     * Runs on a background thread. It sets the favorite value on the in-memory contact and its
     * numbers, writes both tables, then sets STARRED on the device contact. Any failure, including
     * an unknown contact id, is caught and printed.
     */
    public void setStarred(final String contactId, final boolean favorite) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    ContactEntry contact = findContactById(contactId);
                    ContactManager2 manager = ContactManager2.getInstance(context);
                    manager.setAction(1008);
                    int state = favorite ? 1 : 0;
                    contact.setFavorite(state);

                    ArrayList<ContactModel> numbers = contact.getPhoneNumbers();
                    if (numbers != null && !numbers.isEmpty()) {
                        for (ContactModel number : numbers) {
                            number.setFavorite(state);
                        }
                    }
                    contactTable.updateContact(contact);
                    phoneTable.updateListPhoneNumber(numbers, false);

                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Contacts.STARRED, favorite);
                    context.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, "_ID=?", new String[]{contactId});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void setContacts(ArrayList<ContactEntry> list) {
        this.contactList = list;
    }

    /**
     * Stores the returned records as non-contact info and notifies listeners with the first one
     * only. The listener's onComplete runs on success, even for an empty result, but never on
     * error.
     */
    public void fetchContactInfo(ArrayList<String> listKey, final ContactRequestHelper.ContactInfoListener listener) {
        if (listKey == null || listKey.isEmpty())
            return;
        ContactRequestHelper.getInstance(application).getContactsByPhoneNumbers(listKey, new ContactRequestHelper.ContactInfoCallback() {
            @Override
            public void onSuccess(ArrayList<ContactModel> list) {
                if (list != null && !list.isEmpty()) {
                    saveContactInfos(list);
                    ListenerManager.getInstance().notifyPresenceChanged(list.get(0));
                }
                if (listener != null) {
                    listener.onComplete();
                }
            }

            @Override
            public void onError(int code) {
                AppLogger.warn(logTag, "Error get info list number: " + code);
            }
        });
    }

    /**
     * Sets each number's display number, formatted for countryIso from the parsed number, or the
     * key when there is no parsed number. A number without an id also takes the display number as
     * its name. The key is then replaced by ClipboardHelper's value for the id, so keys are final
     * only after this call.
     */
    public void applyDisplayInfo(ArrayList<ContactModel> numbers, String countryIso) {
        for (ContactModel m : numbers) {
            Phonenumber.PhoneNumber parsed = m.getParsedNumber();
            String displayNumber;
            if (parsed != null)
                displayNumber = PhoneNumberHelper.getInstance().formatNumber(phoneNumberUtil, parsed, countryIso);
            else
                displayNumber = m.getKey();
            m.setDisplayNumber(displayNumber);
            if (TextUtils.isEmpty(m.getId())) {
                m.setDisplayName(displayNumber);
            }
            m.setKey(ClipboardHelper.getInstance().getValue(m.getId()));
        }
    }

    /**
     * Handles a contactInfo presence. An empty payload only sends the contactInfo IQ. A payload
     * that arrives before the lists are loaded is dropped without sending the IQ. Otherwise each
     * entry under contacts updates its numbers, the lists are rebuilt, the changed numbers are
     * written and the IQ is sent. A JSON error skips the IQ.
     */
    public void handleContactInfo(Presence presence) {
        AppLogger.warn(logTag, "updateContactAfterReceiverPresenceV3");
        String payload = presence.getData();
        if (TextUtils.isEmpty(payload)) {
            sendContactInfoIq();
        } else {
            if (!isContactLoaded())
                return;
            try {
                JSONObject jSon = new JSONObject(payload);
                if (jSon.has("contacts")) {
                    JSONArray jArray = jSon.getJSONArray("contacts");
                    ArrayList<ContactModel> updated = new ArrayList<>();
                    if (jArray != null && jArray.length() > 0) {
                        int count = jArray.length();
                        for (int i = 0; i < count; i++) {
                            ArrayList<ContactModel> list = updatePhoneNumbersFromJson(jArray.getJSONObject(i));
                            if (list != null) {
                                updated.addAll(list);
                            }
                        }
                    }
                    buildLists();
                    phoneTable.updateListPhoneNumber(updated, false);
                }
                sendContactInfoIq();
            } catch (JSONException e) {
                AppLogger.warn(logTag, "JSONException", e);
            }
        }
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public Room toContactInfo(ContactModel model) {
        return new Room(model.getKey(), model.getState(), model.getStatus(),
                model.getAvatar(), model.getGender(), model.getLastSeen(),
                model.getLastActive(), model.getBirthdayStr(), model.getExtra());
    }

    public ArrayList<ContactModel> getDisplayList() {
        return displayList;
    }

    /**
     * Returns the live group list, not a copy, so changes to its elements show in every list that
     * holds the same number objects.
     */
    public ArrayList<ContactModel> getPhoneNumbersForKey(String key) {
        if (key == null || key.length() <= 0 || phoneNumberList == null || phoneNumberList.isEmpty())
            return null;

        //lazy load: nhom sdt theo key
        if (phoneGroups == null || phoneGroups.isEmpty()) {
            groupPhoneNumbersByKey(phoneNumberList, false);
        }
        return phoneGroups.get(key);
    }

    public void setPhoneNumbers(ArrayList<ContactModel> list) {
        this.phoneNumberList = list;
    }

    /**
     * Applies an XMPP presence to every address book number with the sender's key. The first
     * number is changed according to type and subtype. Its avatar, status, state, availability,
     * activity times and permissions are then copied to the others. A change in Mocha status
     * rebuilds the lists, and other changes only notify listeners.
     */
    public void handlePresence(Presence stanzaPresence) {
        // The sender key is the part of the from address before @; for example, 12345@host gives
        // 12345.
        String jidNumber = stanzaPresence.getFrom().split("@")[0].trim();
        if (TextUtils.isEmpty(jidNumber)) {
            return;
        }
        ArrayList<ContactModel> numbers = getPhoneNumbersForKey(jidNumber);
        // Numbers outside the address book are kept as non-contact records through updatePresence
        // instead.
        if (numbers == null || numbers.isEmpty()) {
            AppLogger.warn(logTag, "updateContactAfterReceiverPresence---> null");
            updatePresence(jidNumber, stanzaPresence);
            return;
        }
        ContactModel contact = numbers.get(0);
        boolean wasMocha = contact.isMocha();
        boolean isStateChanged = false;
        boolean shouldUpdateDb = false;
        // number whose info is fetched again, set only when it just became a Mocha user
        String numberToFetch = null;

        Presence.Type type = stanzaPresence.getType();
        Presence.SubType action = stanzaPresence.getSubType();

        if (type == Presence.Type.available) {
            // The first available presence from a number not yet marked as Mocha makes it one and
            // schedules a fresh info fetch at the end.
            if (!wasMocha) {
                contact.setMocha(true);
                contact.setState(1);
                isStateChanged = true;
                numberToFetch = jidNumber;
            }
            if (action == Presence.SubType.change_status) {
                contact.setStatus(stanzaPresence.getStatus());
                shouldUpdateDb = true;
            } else if (action == Presence.SubType.change_avatar) {
                application.getAvatarManager().preloadContactAvatar(contact);
                contact.setAvatar(stanzaPresence.getAvatar());
                shouldUpdateDb = true;
            } else if (action == Presence.SubType.remove_avatar) {
                contact.setAvatar(null);
                shouldUpdateDb = true;
            } else if (action == Presence.SubType.invisible) {
                contact.setLastSeen(System.currentTimeMillis());
                contact.setAvailable(false);
            } else if (action == Presence.SubType.available || action == Presence.SubType.client_info ||
                    action == Presence.SubType.new_user) {
                contact.setAvailable(true);
            } else if (action == Presence.SubType.change_permission) {
                int permisson = stanzaPresence.getPermission();
                if (permisson != -1) {
                    contact.setPermissions(permisson);
                }
            } else if (action == Presence.SubType.background) {
                // With no interval parsed from presence.getInterval(), lastActive is taken from presence.getTime()
                // unchanged. Otherwise the interval is added to it, and a zero presence.getTime() falls
                // back to the current time.
                long intervalTime = TimeHelper.parseTime(stanzaPresence.getInterval());
                if (intervalTime == 0)
                    contact.setLastActive(stanzaPresence.getTime());
                else if (stanzaPresence.getTime() != 0)
                    contact.setLastActive(stanzaPresence.getTime() + intervalTime);
                else
                    contact.setLastActive(TimeHelper.getCurrentTime());
            } else if (action == Presence.SubType.foreground) {
                contact.setLastActive(0L);
            }
        } else if (type == Presence.Type.unavailable) {
            if (action == Presence.SubType.deactive) {
                // A deactivated account loses its Mocha flag, avatar and status, takes state 2 and
                // gender 1, and forces a rebuild.
                contact.setState(2);
                contact.setAvatar(null);
                contact.setStatus(null);
                contact.setMocha(false);
                contact.setGender(1);
                isStateChanged = true;
            } else {
                if (!wasMocha) {
                    contact.setMocha(true);
                    contact.setState(1);
                    numberToFetch = jidNumber;
                    isStateChanged = true;
                }
                contact.setAvailable(false);
                contact.setLastSeen(stanzaPresence.getTime());
                if (contact.getLastActive() == 0 || contact.getLastActive() == -1) {
                    contact.setLastActive((TimeHelper.normalizeTime(stanzaPresence.getTime()) != 0) ?
                            TimeHelper.getCurrentTime() : stanzaPresence.getTime());
                }
            }
        } else {
            // Other presence types are ignored without notifying anyone.
            return;
        }
        application.getImageHelper().preloadImage(contact.getStatus());
        boolean isLoadContact = contact.isMocha();
        // The mocha flag is not copied in this loop. Any number whose flag differs from the first
        // number's forces a rebuild.
        for (ContactModel p : numbers) {
            if (p.isMocha() && !isLoadContact || !p.isMocha() && isLoadContact)
                isStateChanged = true;
            p.setAvatar(contact.getAvatar());
            p.setStatus(contact.getStatus());
            p.setState(contact.getState());
            p.setAvailable(contact.isAvailable());
            p.setLastActive(contact.getLastActive());
            p.setLastSeen(contact.getLastSeen());
            p.setPermissions(contact.getPermissions());
        }

        if (isStateChanged)
            buildLists();
        else
            ListenerManager.getInstance().notifyPresenceChanged(contact);

        showPresenceNotification(contact, stanzaPresence);
        // Availability, activity time and permission changes on their own are kept in memory and
        // not written.
        if (shouldUpdateDb || isStateChanged) {
            phoneTable.updateListPhoneNumber(numbers, false);
        }
        if (numberToFetch != null && numberToFetch.length() > 0) {
            fetchNewUserInfo(numberToFetch);
        }
    }

    public void setInfoRunning(boolean running) {
        this.infoRunning = running;
    }

    /**
     * The phone number row with this number_id (the id the contact screens pass on).
     */
    public ContactModel getContactFromNumberId(String numberId) {
        // Linear scan over the number list, so the first number with that number id wins.
        if (TextUtils.isEmpty(numberId))
            return null;
        ArrayList<ContactModel> list = getPhoneNumbers();
        if (list == null)
            return null;
        for (ContactModel m : list) {
            if (numberId.equals(m.getNumberId()))
                return m;
        }
        return null;
    }

    /**
     * Linear search on the normalized phone number. When a number belongs to several contacts, the
     * first match wins.
     */
    public ContactModel findPhoneNumberByNumber(String number) {
        if (number == null || number.length() <= 0)
            return null;
        ArrayList<ContactModel> list = getPhoneNumbers();
        if (list == null || list.isEmpty())
            return null;
        for (ContactModel m : list) {
            if (m.getPhoneNumber().equals(number))
                return m;
        }
        return null;
    }

    public ArrayList<SectionIndex> getSectionIndexes() {
        return sectionIndexes;
    }

    /**
     * Turns keys into numbers for display. Known address book numbers and strangers cached by the
     * voice manager keep input order, and bare models for the remaining keys are appended at the
     * end. Cached strangers carry contact id -1 and a null id, like those from createPhoneNumbers.
     */
    public ArrayList<ContactModel> resolveNumbers(ArrayList<String> numberList) {
        ArrayList<ContactModel> resolved = new ArrayList<>();
        ArrayList<String> unknownKeys = new ArrayList<>();

        StrangerInfo cacherInfo;
        ContactModel m;

        for (String keyValue : numberList) {
            // tim kiem contact trong mang
            ContactModel contact = getPhoneNumberByKey(keyValue);
            if (contact != null) {
                resolved.add(contact);
            } else {
                // tim kiem strangeNumber
                cacherInfo = application.getVoiceManager().getStranger(keyValue);
                if (cacherInfo == null) {
                    unknownKeys.add(keyValue);
                } else {
                    m = new ContactModel();
                    m.setPhoneNumber(keyValue);
                    m.setDisplayNumber(PhoneNumberHelper.getInstance().
                            getDisplayNumber(application, keyValue));
                    m.setDisplayName(cacherInfo.getTitle());
                    m.setKey(ClipboardHelper.getInstance().getValue(cacherInfo.getTitle()));
                    m.setContactId("-1");
                    m.setId(null);
                    resolved.add(m);
                }
            }
        }

        if (unknownKeys.size() > 0) {
            ArrayList<ContactModel> strangers = createPhoneNumbers(unknownKeys);
            resolved.addAll(strangers);
        }

        return resolved;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public ContactEntry findContactById(String contactId) {
        if (contactId == null || contactId.length() <= 0)
            return null;
        ArrayList<ContactEntry> list = getContactList();
        if (list == null || list.isEmpty())
            return null;
        for (ContactEntry m : list) {
            if (m.getContactId().equals(contactId))
                return m;
        }
        return null;
    }

    public ArrayList<ContactEntry> getContactList() {
        return contactList;
    }

    /**
     * Inserts letter headers into a name-sorted list. A header is a ContactModel whose display
     * name is the letter and whose contact id is null. A null or empty first display name throws
     * inside the try, so the exception is logged and the result comes back as it stood.
     */
    public ArrayList<ContactModel> buildSectionedList(ArrayList<ContactModel> list) {
        ArrayList<ContactModel> result = new ArrayList<>();
        if (list != null && list.size() > 0) {
            try {
                int size = list.size();
                ContactModel tmp = list.get(0);
                char firstSection = tmp.getDisplayName().charAt(0);
                // Codes 33 to 64, 91 to 96 and 123 to 126 are the ASCII digits and punctuation
                // outside A to Z and a to z. A name starting with one of them falls under the #
                // header.
                if (firstSection < 65 && (firstSection >= 33) || (firstSection > 90 && firstSection < 97) || (firstSection > 122 && firstSection <= 126))
                    firstSection = '#';
                tmp = new ContactModel();
                tmp.setDisplayName(String.valueOf(firstSection).toUpperCase());
                tmp.setContactId(null);

                // add vi tri dau tien
                result.add(tmp);

                // Letters are compared case-sensitively against the current section. For example,
                // names anna, Bob and bill give header A, anna, header B, Bob, header B, bill,
                // because 'b' differs from 'B'. A name after a # name always opens a new header.
                for (int i = 0; i < size; i++) {
                    tmp = list.get(i);
                    String status = tmp.getDisplayName();

                    if (status != null && status.length() > 0) {
                        char askiiInt = status.charAt(0);
                        if (askiiInt < 65 && (askiiInt >= 33) || (askiiInt > 90 && askiiInt < 97) || (askiiInt > 122 && askiiInt <= 126)) {
                            firstSection = '#';
                        } else if (askiiInt != firstSection && i > 0) {
                            firstSection = status.charAt(0);
                            tmp = new ContactModel();
                            tmp.setDisplayName(String.valueOf(firstSection).toUpperCase());
                            tmp.setContactId(null);
                            result.add(tmp);
                        }
                    }
                    result.add(list.get(i));
                }
            } catch (Exception e) {
                AppLogger.error(logTag, "sortNumberByName", e);
            }
        }
        return result;
    }

    public ArrayList<ContactModel> getPhoneNumbers() {
        return phoneNumberList;
    }

    /**
     * Records the position of every header, meaning every entry without a phone number. Each index
     * takes its key from the header's id.
     */
    public ArrayList<SectionIndex> buildSectionIndexes(ArrayList<ContactModel> list) {
        ArrayList<SectionIndex> result = new ArrayList<>();
        if (list == null || list.isEmpty())
            return result;
        SectionIndex index;
        for (int i = 0, size = list.size(); i < size; i++) {
            if (list.get(i).getPhoneNumber() == null) {
                // khi ko co phone number, chi co contacId -> no la 1 header
                index = new SectionIndex();
                index.setKey(list.get(i).getId());
                index.setPosition(i);
                result.add(index);
            }
        }
        return result;
    }

    /**
     * Deletes every raw contact of the aggregated contact id in one batch. Only when the batch
     * succeeds are the in-memory lists, the tables and the server updated through
     * removeContactLocally.
     */
    public boolean deleteRawContact(String contactId) {
        Boolean returnVal = false;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();

        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(ContactsContract.RawContacts.CONTACT_ID + " = ?",
                        new String[]{contactId}).build());
        try {
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
            ops.clear();
            returnVal = true;
        } catch (OperationApplicationException e) {
            AppLogger.error(logTag, "OperationApplicationException", e);
        } catch (RemoteException e) {
            AppLogger.error(logTag, "RemoteException", e);
        }
        if (returnVal) {
            removeContactLocally(contactId);
        }
        return returnVal;
    }

    /**
     * Builds bare models for numbers outside the address book. The display number also serves as
     * display name and key, and the contact id -1 and null id set them apart from address book
     * numbers. An empty input gives null.
     */
    public ArrayList<ContactModel> createPhoneNumbers(ArrayList<String> keyList) {
        if (keyList == null || keyList.isEmpty())
            return null;

        ArrayList<ContactModel> result = new ArrayList<>();
        ContactModel m;
        for (String keyValue : keyList) {
            m = new ContactModel();
            m.setPhoneNumber(keyValue);
            String display = PhoneNumberHelper.getInstance().getDisplayNumber(application, keyValue);
            m.setDisplayNumber(display);
            m.setDisplayName(display);
            m.setKey(display);
            m.setContactId("-1");
            m.setId(null);
            result.add(m);
        }
        return result;
    }

    /**
     * Fetches one number's server data and applies it to the address book numbers sharing its key
     * through updateContacts. A failure is only logged.
     */
    public void fetchNewUserInfo(String jidNumber) {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(jidNumber);
        ContactRequestHelper.getInstance(application).getContactsByPhoneNumbers(arrayList, new ContactRequestHelper.ContactInfoCallback() {
            @Override
            public void onSuccess(ArrayList<ContactModel> list) {
                updateContacts(list);
            }

            @Override
            public void onError(int code) {
                AppLogger.warn(logTag, "Error get info new user: " + code);
            }
        });
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Joins resolved display names with ", " and strips the trailing separator. For example, two
     * names resolving to Ann and Bo give "Ann, Bo". An empty input gives "".
     */
    public String joinDisplayNames(ArrayList<String> names) {
        if (names == null || names.isEmpty())
            return "";
        StringBuilder builder = new StringBuilder();
        for (String s : names) {
            builder.append(application.getMessageManager().getContactDisplayName(s)).append(", ");
        }
        String result = builder.toString();
        return result.endsWith(", ") ? result.substring(0, result.length() - 2) : result;
    }

    /**
     * Shows the stored record at once when there is one, and fetches from the server only when the
     * record is missing or outdated. An empty server answer stores a state 0 record for the
     * number. A server answer is stored with a fresh update time before listeners are notified
     * again.
     */
    public void requestContactInfo(final String jidNumber) {
        Room info = findContactInfo(jidNumber);
        if (info != null) {
            ListenerManager.getInstance().notifyPresenceChanged(toPhoneNumber(info));
            if (!info.isOutdated())
                return;
        }

        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(jidNumber);
        ContactRequestHelper.getInstance(application).getContactsByPhoneNumbers(arrayList, new ContactRequestHelper.ContactInfoCallback() {
            @Override
            public void onSuccess(ArrayList<ContactModel> serverList) {
                if (serverList != null && !serverList.isEmpty()) {
                    ContactModel model = serverList.get(0);
                    saveContactInfo(model, true);
                    Room info = findContactInfo(model.getKey());
                    if (info != null) {
                        AppLogger.warn(logTag, "lastSeen: " + info.getExpireTime() + " state: " + info.getType());
                        ListenerManager.getInstance().notifyPresenceChanged(toPhoneNumber(info));
                    }
                } else {
                    ContactModel model = new ContactModel();
                    model.setPhoneNumber(jidNumber);
                    model.setState(0);
                    saveContactInfo(model, true);
                }
            }

            @Override
            public void onError(int code) {
                AppLogger.warn(logTag, "Error get info: " + code);
            }
        });
    }

    public boolean isInfoRunning() {
        return infoRunning;
    }

    /**
     * Linear scan comparing the key with each record's server id.
     */
    public Room findContactInfo(String key) {
        if (key == null || contactInfos == null || contactInfos.isEmpty())
            return null;

        for (Room info : contactInfos) {
            if (key.equals(info.getServerId()))
                return info;
        }

        return null;
    }

    /**
     * Known numbers plus bare models for unknown keys, deduplicated through a hash set and then
     * sorted by name. Input order is not kept.
     */
    public ArrayList<ContactModel> getSortedNumbers(ArrayList<String> listNumber) {
        ArrayList<String> unknownKeys = new ArrayList<>();
        if (listNumber == null || listNumber.isEmpty())
            return new ArrayList<>();

        ArrayList<ContactModel> recents = new ArrayList<ContactModel>();
        for (String key : listNumber) {
            ContactModel p = getPhoneNumberByKey(key);
            if (p != null) {
                recents.add(p);
            } else {
                unknownKeys.add(key);
            }
        }
        ArrayList<ContactModel> strangers = createPhoneNumbers(unknownKeys);
        if (strangers != null)
            recents.addAll(strangers);

        // loai bo trung, dung set -> loai bo phan tu giong nhau
        HashSet<ContactModel> hashSet = new HashSet<>(recents);
        ArrayList<ContactModel> resultList = new ArrayList<>(hashSet);
        Collections.sort(resultList, SortComparators.nameComparator());

        return resultList;
    }

    public boolean needsSync() {
        return needsSync;
    }

    public int getMochaCount() {
        return mochaCount;
    }

    /**
     * Returns null for a null or empty input. Otherwise it returns the keys with no address book
     * number, possibly none.
     */
    public ArrayList<String> filterUnknownNumbers(ArrayList<String> listKeys) {
        ArrayList<String> result = new ArrayList<>();
        if (listKeys == null || listKeys.size() <= 0) return null;
        ContactModel contactInfo;
        for (String key : listKeys) {
            contactInfo = getPhoneNumberByKey(key);
            if (contactInfo == null) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Reads only contacts flagged as having a phone number. A failure part way through keeps the
     * contacts read so far.
     */
    public ArrayList<ContactEntry> loadContactsFromPhone() {
        ArrayList<ContactEntry> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] contactProjection = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.STARRED,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER};
            String selection = "has_phone_number = 1";
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                    contactProjection, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ContactEntry contact = createContactFromCursor(cursor);
                    result.add(contact);
                }
            }
        } catch (Exception e) {
            AppLogger.error(logTag, "getListContactFromPhone", e);
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Applies server data to the local numbers sharing each returned key. It first waits while
     * buildLists is running, because it reads phoneGroups and then triggers buildLists itself.
     * Returned entries equal under ContactModel.equals are applied once. Changed numbers are
     * written with the update flag, and the lists are rebuilt only when something changed.
     */
    public void updateContacts(ArrayList<ContactModel> changed) {
        while (initializing) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                AppLogger.error(logTag, "InterruptedException", e);
            }
        }
        ArrayList<ContactModel> phones = getPhoneNumbers();
        ArrayList<ContactModel> modified = new ArrayList<>();
        if (phones == null || phones.isEmpty())
            return;
        if (changed == null || changed.isEmpty())
            return;
        if (phoneGroups == null || phoneGroups.isEmpty())
            groupPhoneNumbersByKey(phoneNumberList, false);

        HashSet<ContactModel> servers = new HashSet<>(changed);
        for (ContactModel server : servers) {
            String key = server.getKey();
            if (phoneGroups.containsKey(key)) {
                ArrayList<ContactModel> numbers = phoneGroups.get(key);
                ArrayList<ContactModel> updated = applyChangesToList(server, numbers);
                if (updated != null && !updated.isEmpty())
                    modified.addAll(updated);
            }
        }
        phoneTable.updateListPhoneNumber(modified, true);
        if (!modified.isEmpty()) {
            buildLists();
        } else {
            ListenerManager.getInstance().notifyContactsChanged();
        }
    }

    /**
     * Reads every phone row on the device without a filter. Rows that fail validation are dropped,
     * so a contact whose numbers are all invalid is later left out by linkNumbersToContacts.
     */
    public ArrayList<ContactModel> loadPhoneNumbersFromDevice() {
        ArrayList<ContactModel> result = new ArrayList<>();
        Cursor phonesCursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String[] phoneProjection = new String[]{Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.STARRED};
            phonesCursor = contentResolver.query(Phone.CONTENT_URI,
                    phoneProjection, null, null, null);

            if (phonesCursor != null) {
                while (phonesCursor.moveToNext()) {
                    String region = accountManager.getCountryCodeValue();
                    ContactModel model = createPhoneNumberFromCursor(phonesCursor, region);
                    if (model != null)
                        result.add(model);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(phonesCursor);
        }
        return result;
    }


    /**
     * Splits server results into updates of stored records and new records, writing each batch
     * once. New records are also appended to contactInfos, and only after the loop, so two new
     * results with the same key are both inserted.
     */
    public void saveContactInfos(ArrayList<ContactModel> serverList) {
        ArrayList<Room> updated = new ArrayList<>();
        ArrayList<Room> inserted = new ArrayList<>();
        for (ContactModel model : serverList) {
            Room info = findContactInfo(model.getKey());
            if (info != null) {
                updated.add(updateContactInfo(info, model));
            } else {
                inserted.add(toContactInfo(model));
            }
        }
        if (!inserted.isEmpty()) contactInfoTable.insertNonContacts(inserted);
        contactInfos.addAll(inserted);
        if (!updated.isEmpty()) contactInfoTable.updateNonContacts(updated);
    }

    public boolean isContactLoaded() {
        // All three collections must be set and loadContacts must have finished. syncContacts and
        // handleContactInfo check this before they do anything.
        return (contactList != null) && (phoneNumberList != null) && (contactInfos != null) && loaded;
    }

    /**
     * Picks the contact with the highest _ID as the newest one on the device. It returns null when
     * that contact has no valid number or is already in the contact table. Otherwise the contact
     * and its numbers join the in-memory lists, and only keys not yet held by another number are
     * sent to the server. Keys already held copy that number's server fields. syncing is set for
     * the duration.
     */
    public synchronized ContactEntry loadLastAddedContact() {
        Cursor cursor = null;
        try {
            setSyncing(true);
            ContactEntry contact = new ContactEntry();
            String[] contactProjection = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.STARRED};
            String[] phoneProjection = new String[]{Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.STARRED};
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, contactProjection, null, null, ContactsContract.Contacts._ID);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToLast();
                contact = createContactFromCursor(cursor);
                String contactId = contact.getContactId();
                ArrayList<ContactModel> numbers = getPhoneNumbersFromCursor(contentResolver.query(Phone.CONTENT_URI, phoneProjection, Phone.CONTACT_ID + " = ?", new String[]{contactId}, null));
                if (numbers == null || numbers.isEmpty()) {
                    closeCursor(cursor);
                    setSyncing(false);
                    return null;
                }
                ContactEntry duplicate = contactTable.getContactFromId(contactId);
                if (duplicate != null) {
                    // already stored in the database
                    closeCursor(cursor);
                    setSyncing(false);
                    return null;
                }
                contact.setPhoneNumbers(numbers);
                getContactList().add(contact);
                getPhoneNumbers().addAll(numbers);

                ArrayList<ContactModel> newNumbers = new ArrayList<>();
                for (ContactModel number : numbers) {
                    if (!phoneByKey.containsKey(number.getKey())) {
                        // A number already known as a stranger starts with that record's last
                        // active time.
                        Room info = findContactInfo(number.getKey());
                        if (info != null)
                            number.setLastActive(info.getExpireTime());
                        newNumbers.add(number);
                    } else {
                        copyPhoneNumberInfo(number, phoneByKey.get(number.getKey()));
                    }
                }
                String region = accountManager.getCountryCodeValue();
                applyDisplayInfo(numbers, region);
                for (ContactModel m : numbers) {
                    phoneByKey.put(m.getKey(), m);
                }

                buildLists();
                updateContactsOnServer(newNumbers, null);
            }
            setSyncing(false);
            return contact;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * Loads from the tables when both return lists, and an empty table still takes this path. When
     * either read returns null, the device is read and stored instead, and needsSync is set so the
     * server is updated later. loadContactInfos runs first so contactInfos is ready for
     * isContactLoaded and presence handling.
     */
    public synchronized void loadContacts() {
        loadContactInfos();
        long start = System.currentTimeMillis();
        ArrayList<ContactEntry> contacts = contactTable.getAllContacts();
        AppLogger.warn(logTag, "[] load all contact from db take: " + (System.currentTimeMillis() - start) + " have: ");

        long start2 = System.currentTimeMillis();
        ArrayList<ContactModel> numbers = phoneTable.getAllPhoneNumber();
        AppLogger.warn(logTag, "[] load all phone number from db take: " + (System.currentTimeMillis() - start2) + " have: ");
        if (contacts != null && numbers != null) {
            cachedContacts = new ArrayList<>(contacts);
            for (ContactModel m : numbers) {
                if (m.isMocha() && m.getStatus() != null) {
                    application.getImageHelper().preloadImage(m.getStatus());
                }
            }
            setContacts(linkNumbersToContacts(contacts, numbers));
            setPhoneNumbers(numbers);
            buildLists();
        } else {
            ArrayList<ContactEntry> contactInPhone = loadContactsFromPhone();
            ArrayList<ContactModel> numberInPhone = loadPhoneNumbersFromDevice();
            if (contactInPhone == null || numberInPhone == null) {
                setContacts(new ArrayList<ContactEntry>());
                setPhoneNumbers(new ArrayList<ContactModel>());
                cachedContacts = new ArrayList<>();
                loaded = true;
                return;
            }
            String country = accountManager.getCountryCodeValue();

            ArrayList<ContactEntry> merged = linkNumbersToContacts(contactInPhone, numberInPhone);
            contactTable.insertListContacts(merged);

            applyDisplayInfo(numberInPhone, country);

            phoneTable.insertListPhoneNumber(numberInPhone, phoneNumberUtil, country);
            setContacts(merged);
            cachedContacts = new ArrayList<>(merged);
            setPhoneNumbers(numberInPhone);
            buildLists();

            needsSync = true;
        }
        loaded = true;
    }

    /**
     * Re-reads the device and brings the tables, the lists and the server in line with it. With no
     * device contact left, both tables and lists are emptied and syncAllContacts is called. With
     * nothing cached, everything read is stored and every number is sent as an addition. Otherwise
     * contacts and numbers are diffed separately. infoRunning stays set throughout, which holds
     * back the info thread.
     */
    public synchronized void syncContacts() {
        AppLogger.warn(logTag, "syncContact: ");
        setInfoRunning(true);
        // Requires isContactLoaded, which also needs loadContactInfos to have run.
        if (!isContactLoaded()) {
            setInfoRunning(false);
            return;
        }

        ArrayList<ContactEntry> currentContacts = getContactList();
        ArrayList<ContactModel> cachedNumbers = getPhoneNumbers();

        long start = System.currentTimeMillis();
        ArrayList<ContactEntry> contactInPhone = loadContactsFromPhone();
        ArrayList<ContactModel> numberInPhone = loadPhoneNumbersFromDevice();

        AppLogger.warn(logTag, "load contact and phone from device take: " + (System.currentTimeMillis() - start) + " - have: ");
        ArrayList<ContactEntry> merged = linkNumbersToContacts(contactInPhone, numberInPhone);
        if (merged == null || merged.isEmpty()) {
            // ko tim thay contact nao -> xoa tat ca di
            contactTable.deleteAllContacts();
            phoneTable.deleteAllPhoneNumber();
            setContacts(new ArrayList<ContactEntry>());
            setPhoneNumbers(new ArrayList<ContactModel>());
            syncAllContacts();
            setInfoRunning(false);
            return;
        }
        if (currentContacts == null || currentContacts.isEmpty() || cachedNumbers == null || cachedNumbers.isEmpty()) {
            String region = accountManager.getCountryCodeValue();

            contactTable.insertListContacts(merged);

            applyDisplayInfo(numberInPhone, region);

            phoneTable.insertListPhoneNumber(numberInPhone, phoneNumberUtil, region);
            setContacts(merged);
            cachedContacts = new ArrayList<>(merged);
            setPhoneNumbers(numberInPhone);
            setInfoRunning(false);
            updateContactsOnServer(numberInPhone, null);
            return;
        }
        // so sanh
        syncContactList(cachedContacts, merged);
        // Replaced right after the diff, so the next sync compares against this device read.
        cachedContacts = new ArrayList<>(merged);
        syncPhoneNumbers(cachedNumbers, numberInPhone);
        setInfoRunning(false);
    }

    /**
     * Rebuilds every display list from phoneNumberList. updateContacts polls the initializing
     * flag and waits while it is set, so the flag is cleared on both branches.
     */
    public synchronized void buildLists() {
        AppLogger.warn(logTag, "initArrayListPhoneNumber");
        if (initializing)
            return;
        initializing = true;
        AppLogger.warn(logTag, "initArrayListPhoneNumber set true");

        ArrayList<ContactModel> mochaList = new ArrayList<>();
        ArrayList<ContactModel> favoriteList = new ArrayList<>();
        ArrayList<ContactModel> normalList = new ArrayList<>();
        ArrayList<ContactModel> reengNormalList = new ArrayList<>();

        ReengAccount mCurrentAccount = accountManager.getCurrentUser();
        boolean isRegistedUser = mCurrentAccount != null && mCurrentAccount.isVerified();
        // Unsupported numbers get a sectioned block of their own only for a verified account that
        // the account manager reports as valid.
        boolean isShowNormalUser = isRegistedUser ? mCurrentAccount.isAccountValid() : false;
        // nhom theo key
        groupPhoneNumbersByKey(phoneNumberList, true);

        if (getContactList() != null && !getContactList().isEmpty() && getPhoneNumbers() != null && !getPhoneNumbers().isEmpty()) {
            long start = System.currentTimeMillis();
            ArrayList<ContactModel> distinctNumbers = removeDuplicates(phoneNumberList);
            int size = distinctNumbers.size();
            Collections.sort(distinctNumbers, SortComparators.nameComparator());

            HashMap<String, ContactModel> temp = new HashMap<>();
            // Numbers are sorted by name before classification, so each block keeps that order.
            // phoneByKey is rebuilt here from the deduplicated numbers.
            for (ContactModel contact : distinctNumbers) {
                if (contact.isMocha()) {
                    mochaList.add(contact);
                } else if (isShowNormalUser && contact.isNotSupported()) {
                    reengNormalList.add(contact);
                } else {
                    normalList.add(contact);
                }
                temp.put(contact.getKey(), contact);
            }
            phoneByKey = temp;
            //them section header
            ArrayList<ContactModel> temp2 = buildSectionedList(reengNormalList);
            int mochaSize = normalList.size();
            // Counts every distinct number outside the plain list. For example, 10 distinct
            // numbers of which 3 are Mocha, 2 are unsupported in the separate block and 5 are
            // plain give 5.
            mochaCount = size - mochaSize;
            //add header
            ContactModel contact = new ContactModel();
            contact.setDisplayName(String.format(context.getResources().getString(R.string.row_mocha), mochaCount));
            contact.setContactId(null);
            if (!mochaList.isEmpty()) {
                mochaList.add(0, contact);
            } else {
                mochaList = new ArrayList<>();
                mochaList.add(contact);
            }
            // Final display order: Mocha header and Mocha numbers, the sectioned unsupported
            // block, then the unsupported header with the plain count and the unsectioned plain
            // numbers. The Mocha header is present even when there are no Mocha numbers.
            temp2.addAll(0, mochaList);
            if (!normalList.isEmpty()) {
                contact = new ContactModel();
                contact.setDisplayName(String.format(context.getResources().getString(R.string.row_not_support), mochaSize));
                contact.setContactId(null);
                normalList.add(0, contact);
            }
            normalList.addAll(0, temp2);
            if (!favoriteList.isEmpty()) {
                contact = new ContactModel();
                contact.setDisplayName(context.getResources().getString(R.string.list_favorite));
                contact.setContactId(null);
                favoriteList.add(0, contact);
            }
            // Section indexes are computed on the final display list, so their positions match
            // what the list shows.
            sectionIndexes = buildSectionIndexes(normalList);
            // set mang hien thi
            displayList = normalList;
            this.favoriteList = favoriteList;
            sectionedList = temp2;
            this.mochaList = mochaList;
            initialized = true;
            initializing = false;
            ListenerManager.getInstance().notifyInitContactListComplete(mochaCount);
            AppLogger.warn(logTag, "init arrayList take: " + (System.currentTimeMillis() - start));

            ListenerManager.getInstance().notifyListDataLoadComplete();
        } else {
            // With no contacts or numbers, the lists become empty, listeners are still told
            // loading finished and the count becomes 0.
            displayList = this.favoriteList = new ArrayList<>();
            initialized = true;
            ListenerManager.getInstance().notifyListDataLoadComplete();
            initializing = false;
            mochaCount = 0;
            this.mochaList = new ArrayList<>();
        }
    }

    /**
     * Collects numbers with a contact key and roster state 1, adding a favorites header only when
     * there is at least one.
     */
    public synchronized void buildFavoriteList() {
        ArrayList<ContactModel> favoriteNumbers = new ArrayList<>();
        for (ContactModel model : phoneNumberList) {
            if (model.getContactKey() != null && model.getRosterState() == 1) {
                favoriteNumbers.add(model);
            }
        }
        if (!favoriteNumbers.isEmpty()) {
            ContactModel contact = new ContactModel();
            contact.setDisplayName(context.getResources().getString(R.string.list_favorite));
            contact.setContactId(null);
            favoriteNumbers.add(0, contact);
        }
        favoriteList = favoriteNumbers;
    }

    /**
     * Lists numbers with roster state 0: Mocha numbers under an app-name header, followed by the
     * others with letter sections.
     */
    public ArrayList<ContactModel> buildUnfavoritedList() {
        ArrayList<ContactModel> results = new ArrayList<>();
        if (!getContactList().isEmpty() && !getPhoneNumbers().isEmpty()) {
            ArrayList<ContactModel> mochaList = new ArrayList<>();
            ArrayList<ContactModel> normalList = new ArrayList<>();
            for (ContactModel number : phoneNumberList) {
                if (number.getRosterState() == 0) {
                    if (number.isMocha()) {
                        mochaList.add(number);
                    } else {
                        normalList.add(number);
                    }
                }
            }
            results = buildSectionedList(normalList);
            if (!mochaList.isEmpty()) {
                ContactModel contact = new ContactModel();
                contact.setDisplayName(context.getResources().getString(R.string.app_name).toUpperCase());
                contact.setContactId(null);
                mochaList.add(0, contact);
            }
            results.addAll(0, mochaList);
        }
        return results;
    }

    /**
     * True only after buildLists has completed at least once and both lists it sets exist.
     */
    public boolean isReady() {
        if (!initialized)
            return false;
        return displayList != null && favoriteList != null;
    }

    /**
     * Asks the server to set the whole address book. On success, roster states are reset, the
     * answer is applied through updateContacts, and every row is marked in the number table.
     */
    public void syncAllContacts() {
        ContactRequestHelper.getInstance(application).syncAllContacts(new ContactRequestHelper.ContactSetCallback() {
            @Override
            public void onSuccess(ArrayList<ContactModel> list) {
                resetPhoneStates();
                updateContacts(list);
                phoneTable.updateAllAddRoster();
            }

            @Override
            public void onError(int code) {
                AppLogger.warn(logTag, "Error set all contact: " + code);
            }
        });
    }

    /**
     * Starts at most one info thread. It waits until no sync is running, then runs the update
     * check, and clears its own reference when done so a later call can start a new one.
     */
    public void startInfoThread() {
        AppLogger.warn(logTag, "get all info ");
        if (infoThread == null) {
            infoThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (isInfoRunning()) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                AppLogger.error(logTag, "InterruptedException", e);
                            }
                        }
                        runUpdateCheck();
                    } catch (Exception e) {
                        AppLogger.error(logTag, "Exception", e);
                    } finally {
                        infoThread = null;
                    }
                }
            };
            infoThread.start();
        }
    }

    /**
     * Only for a verified account. It retries the stored failed removals, but more than 100 stored
     * keys are discarded instead of retried. It then sends the numbers the number table still
     * reports as unsent.
     */
    public void checkUpdateInfo() {
        AppLogger.warn(logTag, "check  update info ");

        ReengAccount account = accountManager.getCurrentUser();
        if (account == null) {
            return;
        }
        if (!account.isVerified()) {
            return;
        }
        ArrayList<String> failedRemoved = getFailedRemoveList();
        if (failedRemoved != null && !failedRemoved.isEmpty()) {
            if (failedRemoved.size() > 100) {
                clearFailedRemoveList();
            } else {
                removeContactsFromServer(failedRemoved, true);
            }
        }

        ArrayList<ContactModel> list = phoneTable.getUnSendRosterPhoneNumber();
        if (list != null && !list.isEmpty()) {
            addContactsToServer(list);
        }
    }

    public void loadContactInfos() {
        // load thong tin cua so khong phai contact
        contactInfos = contactInfoTable.getAllNonContacts();
    }

    /**
     * Sends an IQ of type SET named contactInfo. It does nothing when there is no network manager.
     */
    public void sendContactInfoIq() {
        AppLogger.warn(logTag, "sendIQAfterResponseContactInfo");
        XmppConnectionManager xmpp = application.getNetworkManager();
        if (xmpp == null) return;
        org.jivesoftware.smack.c.InfoIq iQ = new org.jivesoftware.smack.c.InfoIq();
        iQ.setName("contactInfo");
        iQ.setType(IQ.Type.SET);
        xmpp.sendXmppPacket(iQ);
    }

    public ArrayList<ContactModel> getMochaList() {
        return mochaList;
    }

    /**
     * Background write for updateContactFromIntent. It deletes the contact's previous numbers,
     * inserts the merged ones and updates the contact row, in that order. The constructor stores
     * its second argument as the rows to delete and its third as the rows to insert.
     */
    private class SaveContactsTask extends AsyncTask<Void, Void, Void> {
        private ContactEntry contactInfo;
        private ArrayList<ContactModel> contactsToSave;
        private ArrayList<ContactModel> numbersToSave;

        public SaveContactsTask(ContactEntry contact,
                                ArrayList<ContactModel> numbers,
                                ArrayList<ContactModel> contacts) {
            this.contactInfo = contact;
            this.contactsToSave = numbers;
            this.numbersToSave = contacts;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String region = accountManager.getCountryCodeValue();
            phoneTable.deleteListPhoneNumber(contactsToSave);
            phoneTable.insertListPhoneNumber(numbersToSave, phoneNumberUtil, region);

            contactTable.updateContact(contactInfo);

            return null;
        }
    }

    /**
     * Deletes the contact's number rows and then its contact row. An empty id skips both.
     */
    private class RemoveContactTask extends AsyncTask<Void, Void, Void> {
        private String contactKey;

        public RemoveContactTask(String contactKey) {
            this.contactKey = contactKey;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!TextUtils.isEmpty(contactKey)) {
                phoneTable.deleteByContactId(contactKey);
                contactTable.deleteContact(contactKey);
            }
            return null;
        }
    }

    /**
     * Waits in the background, polling every 200 ms, until the application data and IMService are
     * ready. The fetch and its 1.5 s pause run only when the constructor's third argument is
     * false; the pause gives the server callback time to update the number before it is looked up.
     */
    private class StatusNotifyTask extends AsyncTask<Void, Void, Void> {
        private String jid;
        private String messageFormat;
        private ContactModel contact;
        private boolean skipFetch;

        public StatusNotifyTask(String jidNumber, String message, boolean shouldFetchUserInfo) {
            this.jid = jidNumber;
            this.messageFormat = message;
            this.skipFetch = shouldFetchUserInfo;
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (!application.isDataReady() || !IMService.isReady()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!skipFetch) {
                fetchNewUserInfo(jid);
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            contact = getPhoneNumberByKey(jid);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Nothing is shown when the number is still unknown after the wait. A format
            // containing %1$s gets the number's id substituted; any other text is appended to the
            // id. For example, "%1$s joined" and " joined" both give the id followed by " joined".
            if (contact != null) {
                NotificationHelper notificationHelper = NotificationHelper.getInstance(application);
                String message;
                if (messageFormat.contains("%1$s")) {
                    message = String.format(messageFormat, contact.getId());
                } else {
                    message = contact.getId() + messageFormat;
                }
                notificationHelper.notifyFriendAction(application, contact, contact.getKey(), message);
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * The address book has been compared with the phone (no sync pending).
     */
    public boolean isSynced() {
        return !needsSync;
    }

    /**
     * True once the whole address book has been sent to the server after a sync.
     */
    public boolean hasSyncedBefore() {
        // Returns false while initManagers has not yet run.
        return preferences != null && preferences.getBoolean("PREF_CONTACT_SYNCED_BEFORE", false);
    }

    /**
     * After the first sync with the phone, the whole address book is set on the server.
     */
    public void updateContactsAfterSync() {
        // The flag is set only after the request is issued, not after the server answers.
        syncAllContacts();
        needsSync = false;
        setSyncing(false);
        if (preferences != null) {
            preferences.edit().putBoolean("PREF_CONTACT_SYNCED_BEFORE", true).apply();
        }
    }

    /**
     * After signing in, the account's address book on the server is replaced with the phone's.
     */
    public void initContactsAfterLogin() {
        updateContactsAfterSync();
    }

    /**
     * A number met in a chat that is not a contact gets a record (state 0, to be refreshed).
     */
    public void insertNonContact(String number) {
        // Does nothing for an empty number, before contactInfos is loaded, or when a record
        // already exists, so repeated calls create one record.
        if (TextUtils.isEmpty(number) || contactInfos == null || findContactInfo(number) != null) {
            return;
        }
        ContactModel model = new ContactModel();
        model.setPhoneNumber(number);
        model.setState(0);
        saveContactInfo(model, false);
    }
}
