/*
 * Lets the user pick phone numbers from the device contact list and then act on them according to
 * an action type read from the arguments: create a group, invite into a thread, send invites,
 * return the numbers to the caller, create a broadcast, or add broadcast members. onAttach binds
 * the host activity, onCreateView builds views, reads arguments and wires listeners, and onResume
 * starts LoadContactsTask, or shows a spinner until onReady when data is not ready yet. Typing in
 * the search box runs SearchContactsTask, which filters the loaded list and refreshes the adapter
 * and the invite header. Row clicks go through setContactSelected, which keeps checkedNumbers,
 * pickedContacts and the ContactModel check flags in step. refreshSelectedList then rebuilds the
 * horizontal strip and the counter from mMemberContacts and pickedContacts.
 */
package com.jalrolix.mocha.choosenumber;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalrolix.mocha.activity.ChooseContactActivity;
import com.jalrolix.mocha.adapter.ContactsAdapter;
import com.jalrolix.mocha.adapter.SelectedContactAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.SectionIndex;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.InviteHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.listener.MediaItemListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.ErrorMessageMapper;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.network.connection.RequestInfo;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.FlowLayout;
import com.jalrolix.mocha.ui.HorizontalListView;
import com.jalrolix.mocha.ui.IndexableListView;
import com.jalrolix.mocha.ui.ReengSearchView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Receives contact presence, thread state, data-ready and new-contact callbacks from the managers
 * it registers with in onResume. It handles them by posting work to the handler created in
 * onResume.
 */
public class ChooseNumberFragment extends Fragment implements ClickHandler.ClickCallback, MediaItemListener, ContactListener,
		PauseListener {
	private final String TAG = ChooseNumberFragment.class.getSimpleName();
	private Resources res;
	private ChooseContactActivity chooseActivity;
	private ApplicationController applicationController;
	private AccountManager userInfo;
	private MessageManager groupBusiness;
	private ContactManager contactBusiness;
	private ReengSearchView searchView;
	private TextView noteText;
	private IndexableListView listView;
	private TextView sizeText;
	private View verticalDivider;
	private Button inviteButton;
	/**
	 * Thread id taken from the arguments or the saved state; it stays -1 when neither supplies
	 * one.
	 */
	private int threadId = -1;
	/**
	 * ContactModels checked in this session, shown in the strip after the existing members.
	 * buildMemberSet may replace this list wholesale with the prior picks it finds.
	 */
	private ArrayList<ContactModel> pickedContacts = new ArrayList<ContactModel>();
	/**
	 * Backing list handed to SelectedContactAdapter. refreshSelectedList clears and refills this
	 * same instance, so the adapter never needs a new list.
	 */
	private ArrayList<ContactModel> horizontalContacts = new ArrayList<ContactModel>();
	/**
	 * Existing members for the member-based action types, built by buildMemberSet in the loader.
	 * They are shown first in the strip and, for types 21 and 31, prepended to the numbers sent on
	 * done.
	 */
	private HashSet<ContactModel> mMemberContacts;
	/**
	 * Numbers passed in by the caller. setListMember turns null or empty input into a fresh list,
	 * but a restored saved state can put any value here.
	 */
	private ArrayList<String> listMember = new ArrayList<String>();
	/**
	 * Selects both how contacts are loaded and what the done button does. The numeric cases are
	 * tested directly throughout the class.
	 */
	private int actionType;
	private OnChooseNumberListener mListener;
	private HorizontalListView selectedListView;
	private SelectedContactAdapter selectedAdapter;
	private View sizeLayout;
	private ImageView moreButton;
	private ChatThread thread;
	private ChatMessage threadMessage;
	private String myNumber;
	private PhoneNumberUtil phoneNumberUtil;
	private Handler handler;
	private SearchContactsTask searchTask;
	private View headerView;
	private RelativeLayout headerLayout;
	private EllipsisTextView headerNumberText;
	private ArrayList<ContactModel> contacts;
	private ArrayList<SectionIndex> phones;
	private ProgressBar progressBar;
	private LoadContactsTask loadTask;
	private ContactsAdapter contactAdapter;
	private LayoutInflater layoutInflater;
	private View actionBarView;
	private LinearLayout backLayout;
	private View buttonLayout;
	private View phoneLayout;

	/**
	 * Callbacks to the host activity; onAttach casts the activity to this type and fails if it
	 * does not implement it.
	 */
	public interface OnChooseNumberListener {
		void onGroupCreated(ChatThread groupThread);

		void onInviteFinished(ChatThread thread);

		void onBroadcastCreated(ChatThread broadcastThread);

		void onInviteClicked2();
	}

	boolean autoSelect = false;

	boolean pendingUpdate = false;

	/**
	 * Numbers currently picked, kept in step with pickedContacts by setContactSelected. This list
	 * is saved and restored across recreation and is what the done actions send.
	 */
	private ArrayList<String> checkedNumbers = new ArrayList<String>();

	/**
	 * Linear search using ContactModel.equals, returning -1 when either argument is null or no
	 * element matches.
	 */
	private int indexOf(ContactModel value, ArrayList<ContactModel> arr) {
		if (value == null || arr == null)
			return -1;
		for (int i = 0, count = arr.size(); i < count; i++) {
			if (arr.get(i).equals(value))
				return i;
		}
		return -1;
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them; the
	 * values come in through the argument bundle instead.
	 */
	public ChooseNumberFragment() {
	}

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @return A new instance of fragment ChooseNumberFragment.
	 */
	public static ChooseNumberFragment newInstance(
			ArrayList<String> listMember, int actionType, int threadId) {
		// These bundle keys must match the ones read in readArguments and written in
		// onSaveInstanceState.
		ChooseNumberFragment fragment = new ChooseNumberFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("list_member", listMember);
		args.putInt("action_type", actionType);
		args.putInt("thread_id", threadId);
		fragment.setArguments(args);
		return fragment;
	}

	public static ChooseNumberFragment newInstanceWithMessage(
			ArrayList<String> listMember, int actionType, int threadId,
			ChatMessage message) {
		// Same as newInstance, plus a ChatMessage stored as a Serializable under "reeng_message",
		// which readArguments reads back into threadMessage.
		ChooseNumberFragment fragment = new ChooseNumberFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("list_member", listMember);
		args.putInt("action_type", actionType);
		args.putInt("thread_id", threadId);
		args.putSerializable("reeng_message", message);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Removes from contacts every entry whose number equals a number in otherContacts, mutating
	 * and returning the same list. For example, contacts [A:111, B:222] with others [X:222] leaves
	 * [A:111]. A number matched more than once is just collected repeatedly, which removeAll
	 * handles.
	 */
	private ArrayList<ContactModel> excludeContacts(
			ArrayList<ContactModel> contacts,
			ArrayList<ContactModel> otherContacts) {
		ArrayList<ContactModel> result = new ArrayList<ContactModel>();
		for (ContactModel contact1 : contacts) {
			for (ContactModel contact2 : otherContacts) {
				if (contact1.getNumber().equals(
						contact2.getNumber())) {
					result.add(contact1);
				}
			}
		}
		contacts.removeAll(result);
		return contacts;
	}

	private void initSelectedList(View parentView) {
		// The strip shows horizontalContacts. A tap scrolls the main list to that contact, and a
		// long press also toggles its selection.
		selectedListView = (HorizontalListView) parentView
				.findViewById(R.id.listview_horizon_choose_number);
		if (horizontalContacts == null)
			horizontalContacts = new ArrayList<ContactModel>();
		selectedAdapter = new SelectedContactAdapter(chooseActivity, this,
				horizontalContacts);
		selectedListView.setAdapter(selectedAdapter);
		selectedAdapter.notifyDataSetChanged();
		selectedListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
											View view, int i, long l) {
						ContactModel contact = (ContactModel) adapterView.getItemAtPosition(i);
						// Rows without a raw number are skipped, as in the main list.
						if (contact == null || contact.getRawNumber() == null)
							return;
						// Clears the search and jumps the main list to this contact without
						// changing its selection.
						selectAndScroll(contacts, contact);
					}
				});
		selectedListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> adapterView,
												   View view, int i, long l) {
						ContactModel contact = (ContactModel) adapterView.getItemAtPosition(i);
						if (contact == null || contact.getRawNumber() == null)
							return false;
						// Disabled entries are existing members and cannot be toggled off from the
						// strip.
						if (contact.isDisabled())
							return false;
						selectAndScroll(contacts, contact);
						boolean isChecked = !contact.isChecked();
						// A false result means the member cap in setContactSelected was hit, so
						// the toast explains why nothing changed.
						if (setContactSelected(contact, isChecked))
							contactAdapter.notifyDataSetChanged();
						else
							chooseActivity
									.showToast(R.string.group_over_size);
						pickedContacts.remove(contact);
						return false;
					}
				});
	}

	private void initViews(View view, LayoutInflater inflater) {
		// The toolbar gets a custom search box, and the done button reuses the toolbar's more
		// button with a done icon. The header is added to the list before updateAdapter first sets
		// the adapter, and it occupies position 0.
		layoutInflater = (LayoutInflater) chooseActivity.getApplicationContext()
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		actionBarView = chooseActivity.getToolbar();
		// custom actionbar
		View abSearchBox = layoutInflater.inflate(R.layout.ab_search_box, null);
		chooseActivity.setCustomViewToolBar(abSearchBox);
		buttonLayout = layoutInflater
				.inflate(R.layout.button_layout, null);
		backLayout = (LinearLayout) actionBarView.findViewById(R.id.ab_back_ll);
		moreButton = (ImageView) actionBarView
				.findViewById(R.id.ab_more_btn);
		moreButton.setImageDrawable(ContextCompat.getDrawable(chooseActivity,
				R.drawable.icon_done));
		// setBackground exists from Jelly Bean on; older devices use the deprecated
		// setBackgroundDrawable.
		if (DeviceUtils.hasJellyBean())
			moreButton
					.setBackground(ContextCompat.getDrawable(
							chooseActivity,
							R.drawable.bg_action_bar));
		else
			moreButton
					.setBackgroundDrawable(ContextCompat.getDrawable(
							chooseActivity,
							R.drawable.bg_action_bar));
		searchView = (ReengSearchView) actionBarView
				.findViewById(R.id.ab_search_view);
		phoneLayout = view
				.findViewById(R.id.layout_phone_choose);
		listView = (IndexableListView) view
				.findViewById(R.id.fragment_choose_number_listview);
		sizeText = (TextView) view
				.findViewById(R.id.fragment_choose_number_size_text);
		verticalDivider = view
				.findViewById(R.id.fragment_choose_number_view_vertical);
		sizeLayout = view
				.findViewById(R.id.fragment_choose_number_size_layout);
		noteText = (TextView) view
				.findViewById(R.id.fragment_choose_number_note_text);
		progressBar = (ProgressBar) view
				.findViewById(R.id.fragment_choose_number_loading_progressbar);
		inviteButton = (Button) buttonLayout.findViewById(R.id.button_invite);
		noteText.setVisibility(View.GONE);
		progressBar.setEnabled(false);
		progressBar.setVisibility(View.GONE);
		ViewHelper.setupHideKeyboardOnTouch(phoneLayout,
				chooseActivity);
		listView.setFastScrollEnabled(true);
		// Focus is requested through the view's message queue after 100 ms rather than during
		// inflation.
		searchView.postDelayed(new Runnable() {
			@Override
			public void run() {
				searchView.requestFocus();
			}
		}, 100);
		// header invite
		headerView = inflater.inflate(R.layout.header_invite_more, null,
				true);
		headerLayout = (RelativeLayout) headerView
				.findViewById(R.id.invite_more_layout);
		headerNumberText = (EllipsisTextView) headerView
				.findViewById(R.id.invite_more_number_content);
		listView.addHeaderView(headerView);
		// Hidden until updateInviteView finds a number-like query with no matches.
		setInviteVisibility(View.GONE);
		// selected list contact
		initSelectedList(view);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void searchContacts(String query) {
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
		if (contacts == null)
			return;
		searchTask = new SearchContactsTask();
		searchTask.setContacts(contacts);
		// From Honeycomb on, execute() is serial, so the thread-pool executor is chosen so a
		// search does not wait behind a running load.
		if (DeviceUtils.hasHoneycomb())
			searchTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, query);
		else
			searchTask.execute(query);

	}

	private void updateInviteView(String query, ArrayList<ContactModel> data) {
		// The invite header appears only for type 25, for a query with no letters that
		// PhoneNumberHelper accepts as a phone number, and only when nothing matched. For example,
		// "0912345678" with no matches shows the invite_more text followed by that query.
		// Otherwise the note text shows only for a non-empty query with no results.
		if (ClipboardHelper.countLetters(query)
				== 0 && PhoneNumberHelper.getInstance().isPhoneNumber(query)
				&& actionType == 25) {
			noteText.setVisibility(View.GONE);
			if (data == null || data.isEmpty()) {
				headerNumberText.setText(res.getString(R.string.invite_more)
						+ query);
				setInviteVisibility(View.VISIBLE);
			} else
				setInviteVisibility(View.GONE);
		} else {
			setInviteVisibility(View.GONE);
			if (TextUtils.isEmpty(query) || (data != null && !data.isEmpty())) {
				noteText.setVisibility(View.GONE);
			} else {
				noteText.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setListMember(ArrayList<String> listMember) {
		// Keeps listMember non-null so later contains and size calls need no null check.
		if (listMember == null || listMember.isEmpty()) {
			this.listMember = new ArrayList<String>();
		} else {
			this.listMember = listMember;
		}
	}

	private void selectAndScroll(ArrayList<ContactModel> contacts, ContactModel contact) {
		// Clearing the text also fires the TextWatcher, which starts a fresh search with an empty
		// query.
		searchView.setText("");
		updateAdapter(contacts, true);
		// The +1 skips the header view at position 0. The range check guards against the adapter
		// holding fewer rows than the list searched.
		int pos = indexOf(contact, contacts);
		try {
			if (contactAdapter != null && pos >= 0 && pos < contactAdapter.getCount()) {
				listView.setSelection(pos + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * cap nhat view khi thay doi du lieu list contact
	 *
	 * @param updateData : true: co thay doi du lieu, false: chi thay doi
	 *                   cach hien thi
	 */
	private void updateAdapter(ArrayList<ContactModel> contacts,
							   boolean updateData) {
		// The note text covers both the empty-list and no-match cases; its wording is set in
		// LoadContactsTask.onPostExecute.
		if (contacts == null || contacts.isEmpty())
			noteText.setVisibility(View.VISIBLE);
		else
			noteText.setVisibility(View.GONE);
		if (contactAdapter == null) {
			// Created once; the listed action types hide the contact status. Later calls only swap
			// data, so the status setting stays.
			contactAdapter = new ContactsAdapter(
					applicationController, contacts, this, 2);
			if (actionType == 21 || actionType == 31
					|| actionType == 25 || actionType == 22
					|| actionType == 32)
				contactAdapter.setShowStatus(false);
			contactAdapter.setSectionIndexes(phones);
			listView.setAdapter(contactAdapter);
		} else {
			// When only the display changed, the data and section indexes are kept and just
			// redrawn.
			if (updateData) {
				contactAdapter.updateContacts(contacts);
				contactAdapter.setSectionIndexes(phones);
			}
			contactAdapter.notifyDataSetChanged();
			if (listView.getAdapter() == null)
				listView.setAdapter(contactAdapter);
			// The fast-scroll indexer is rebuilt only when the rows themselves changed.
			if (updateData)
				listView.updateIndexer(contactAdapter);
		}
	}

	// Truong hop check box
	private boolean setContactSelected(ContactModel contact,
									   boolean isChecked) {
		// The cap counts the caller's members plus the numbers checked so far, and it applies only
		// to checking under types 21, 31, 22 and 32. For example, 10 members and 489 checked gives
		// 499, so the next check returns false. Unchecking is never blocked.
		int sizeTotal = 0;
		if (listMember != null)
			sizeTotal +=  listMember.size();
		if (checkedNumbers != null && !checkedNumbers.isEmpty())
			sizeTotal += checkedNumbers.size();
		if ((actionType == 21 || actionType == 31 ||
				actionType == 22 || actionType == 32)
				&& isChecked && sizeTotal >= 499){
			return false;
		}
		// Entries that share this number's key are all given the same check state so that
		// duplicate rows for one number stay consistent. On uncheck all of them leave
		// pickedContacts, but on check only the clicked entry is added.
		ArrayList<ContactModel> sameContacts = contactBusiness
				.getPhoneNumbersForKey(contact.getNumber());

		if (sameContacts != null) {
			for (ContactModel item : sameContacts) {
				item.setChecked(isChecked);
			}
			if (!isChecked) {
				pickedContacts.removeAll(sameContacts);
				checkedNumbers.remove(contact.getNumber());
			} else {
				pickedContacts.add(contact);
				checkedNumbers.add(contact.getNumber());
			}
		} else {
			contact.setChecked(isChecked);
			if (!isChecked) {
				pickedContacts.remove(contact);
				checkedNumbers.remove(contact.getNumber());
			} else {
				pickedContacts.add(contact);
				checkedNumbers.add(contact.getNumber());
			}
		}
		// With nothing picked the done button is disabled, except under type 30, where it is left
		// as it was.
		if (pickedContacts == null || pickedContacts.isEmpty()){
			if (actionType != 30)
				moreButton.setEnabled(false);
		} else
			moreButton.setEnabled(true);
		refreshSelectedList();
		return true;
	}

	// every keyword must match the search name, the number or its +84 form
	private ArrayList<ContactModel> filterContacts(String query,
			ArrayList<ContactModel> data) {
		// Each whitespace-separated keyword narrows the previous result, so every keyword must
		// match. For example, "an 09" keeps contacts whose search name, number or international
		// form contains "an" and also contains "09". An empty normalized query returns the input
		// list itself.
		String normalizedQuery = ClipboardHelper.getInstance().normalizeText(query.trim());
		if (normalizedQuery != null && normalizedQuery.length() > 0) {
			String[] keywords = normalizedQuery.split("\\s+");
			// Filtering works on a copy, so the loaded contacts list passed in is never changed.
			ArrayList<ContactModel> result = new ArrayList<ContactModel>(data);
			for (String keyword : keywords) {
				if (keyword.trim().length() > 0) {
					ArrayList<ContactModel> matched = new ArrayList<ContactModel>();
					for (ContactModel contact : result) {
						// Entries without a raw number drop out as soon as any keyword is present.
						if (contact.getRawNumber() != null) {
							String searchName = contact.getSearchName();
							String number = contact.getNumber();
							String internationalNumber;
							// A number starting with 0 is also compared in a +84 form: "0912"
							// becomes "+84912". Other numbers use the model's own international
							// number, which may be null.
							if (number.startsWith("0")) {
								internationalNumber = "+84" + number.substring(1, number.length());
							} else {
								internationalNumber = contact.getInternationalNumber();
							}
							if (!searchName.contains(keyword) && !number.contains(keyword)
									&& (internationalNumber == null || !internationalNumber.contains(keyword))) {
								continue;
							}
							matched.add(contact);
						}
					}
					result = matched;
				}
			}
			return result;
		}
		return data;
	}

	private ArrayList<ContactModel> loadMemberContacts(
			ArrayList<String> listSelected) {
		// From the display list, keeps only entries that have a contact id, for which
		// isMochaUser() is true, and that are not the user's own number. Existing members become
		// checked, and disabled except under type 30. Earlier picks become checked and enabled,
		// and every other entry is cleared. These flags are set on the ContactModel objects
		// themselves, which onDestroy later resets.
		ArrayList<ContactModel> cloneList = contactBusiness
				.getDisplayList();
		ArrayList<ContactModel> resultContacts = new ArrayList<ContactModel>();
		if (cloneList != null && !cloneList.isEmpty()) {
			for (ContactModel contact : cloneList) {
				if (contact.getContactId() != null && contact.isMochaUser()
						&& (myNumber == null || !contact.getNumber().equals(myNumber))) {
					if (listMember != null && !listMember.isEmpty()
							&& listMember.contains(contact.getNumber())) {
						// da dc chon roi disable hoac khong
						if (actionType != 30)
							contact.setDisabled(true);
						contact.setChecked(true);
					} else if (listSelected != null
							&& !listSelected.isEmpty()
							&& listSelected.contains(contact.getNumber())) {
						contact.setDisabled(false);
						contact.setChecked(true);
					} else {
						contact.setDisabled(false);
						contact.setChecked(false);
					}
					resultContacts.add(contact);
				}
			}
		}
		return resultContacts;
	}

	private ArrayList<ContactModel> loadPhoneContacts(
			ArrayList<String> listSelected,boolean is_exclue_mocha) {
		// Keeps entries that have a contact id, limited to those for which isMochaUser() is false
		// when the flag is set, and marks earlier picks checked. Entries without a contact id are
		// kept only if their name is non-null and lacks the row_mocha_support text. An empty
		// display list gives a new empty list.
		ArrayList<ContactModel> cloneList = contactBusiness
				.getDisplayList();
		if (cloneList != null && !cloneList.isEmpty()) {
			ArrayList<ContactModel> resultContacts = new ArrayList<ContactModel>();
			String mochaSupport = res.getString(R.string.row_mocha_support);
			for (ContactModel contact : cloneList) {
				if (contact.getContactId() != null
						&& ((is_exclue_mocha && ! contact.isMochaUser()) || (!is_exclue_mocha))) {
					if (listSelected != null && !listSelected.isEmpty() && listSelected.contains(contact.getNumber())) {
						contact.setDisabled(false);
						contact.setChecked(true);
					}
				} else if (contact.getContactId() != null || contact.getName() == null
						|| contact.getName().contains(mochaSupport)) {
					continue;
				}
				resultContacts.add(contact);
			}
			return resultContacts;
		}
		return new ArrayList<ContactModel>();
	}

	private boolean containsContact(ArrayList<ContactModel> arr,
			ContactModel contact) {
		// Matches by number rather than by object, so two models for the same number count as one.
		if (arr != null && !arr.isEmpty()) {
			for (ContactModel item : arr) {
				if (item.getNumber().equals(contact.getNumber()))
					return true;
			}
		}
		return false;
	}

	private HashSet<ContactModel> buildMemberSet(
			ArrayList<ContactModel> listSelectedNumber) {
		// listMember becomes ContactModels through createPhoneNumbers. The loaded list is split
		// into checked-disabled entries (members found in contacts) and checked-enabled entries
		// (earlier picks), each deduplicated by number. With no loaded entries, or no members
		// found in them, all created models are returned. Otherwise the result is the found
		// members plus the created models for any numbers not found. For example, members [111,
		// 222] with 111 loaded gives {loaded 111, created 222}. Returns null when no member models
		// are created.
		ArrayList<ContactModel> list = contactBusiness
				.createPhoneNumbers(listMember);
		ArrayList<ContactModel> notPickedContacts = new ArrayList<>();
		if (list != null && !list.isEmpty()) {
			ArrayList<ContactModel> listPickedInNumber = new ArrayList<ContactModel>();
			if (listSelectedNumber != null && !listSelectedNumber.isEmpty()) {
				for (ContactModel contact : listSelectedNumber) {
					if (contact.getRawNumber() != null && contact.isChecked() && contact.isDisabled()) {
						if (!containsContact(listPickedInNumber, contact)) {
							listPickedInNumber.add(contact);
						}
					} else if (contact.getRawNumber() != null && contact.isChecked() && !contact.isDisabled()) {
						if (!containsContact(notPickedContacts, contact)) {
							notPickedContacts.add(contact);
						}
					}
				}
			} else
				return new HashSet<ContactModel>(list);

			if (listPickedInNumber.isEmpty()) {
				return new HashSet<ContactModel>(list);
			}
			ArrayList<ContactModel> listPickedInContactAndListNumber = excludeContacts(
					list, listPickedInNumber);
			if (listPickedInContactAndListNumber != null)
				listPickedInNumber.addAll(listPickedInContactAndListNumber);
			// Earlier picks found in the loaded list replace pickedContacts, so the strip shows
			// them after members.
			pickedContacts = notPickedContacts;
			return new HashSet<ContactModel>(listPickedInNumber);
		}
		return null;
	}

	private void setInviteClickListener() {
		// Takes the number back out of the header text by removing the invite_more prefix;
		// replaceAll treats that prefix as a regular expression. The number is parsed with the
		// user's country code. An unparsable or invalid number shows a toast, and the user's own
		// number is refused. A valid number is toggled through setContactSelected as a new
		// ContactModel.
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String inviteNumberText = headerNumberText.getText()
						.toString()
						.replaceAll(res.getString(R.string.invite_more), "");
				Phonenumber.PhoneNumber phonenumberProto;
				phonenumberProto = PhoneNumberHelper.getInstance().parsePhoneNumber(applicationController.getPhoneUtil(), inviteNumberText,
						userInfo.getCountryCodeValue());
				// invite khong dung so
				if (phonenumberProto == null) {
					chooseActivity.showToastWithDuration(
							res.getString(R.string.invite_not_phone_number),Toast.LENGTH_SHORT);
					return;
				}
				// invite chinh minh
				String numberInviteE164 = PhoneNumberHelper.getInstance().convertE164ToNumber(applicationController.getPhoneUtil().format(phonenumberProto,
										PhoneNumberFormat.E164));
				String userNumberE164 = applicationController
						.getAccountManager().getUserNumber();
				// The parsed number is formatted to E.164 and converted with convertE164ToNumber
				// so that it compares in the same form as getUserNumber.
				if (numberInviteE164 != null
						&& userNumberE164.equals(numberInviteE164)) {
					chooseActivity
							.showToastWithDuration(
									res.getString(R.string.invite_not_send_me),
									Toast.LENGTH_SHORT);
					return;
				}
				// invite dung so
				boolean isPhoneNumberValid = PhoneNumberHelper.getInstance().isValidPhoneNumber(applicationController.getPhoneUtil(), phonenumberProto);
				if (isPhoneNumberValid) {
					// set view phone number
					try {
						ContactModel contact = new ContactModel();
						contact.setRawNumber(inviteNumberText);
						String localName = PhoneNumberHelper.getInstance().getLocalName(applicationController,
										inviteNumberText);
						contact.setLocalName(localName);
						contact.setStatus("");
						// thong tin cua thang duoc invite
						if (contact.getRawNumber() == null)
							return;
						if (contact.isDisabled())
							return;
						boolean isChecked = !contact.isChecked();
						// On success the search is cleared, which hides the header again because
						// the empty query resets the list.
						if (setContactSelected(contact, isChecked)) {
							contactAdapter.notifyDataSetChanged();
							searchView.setText("");
						} else {
							chooseActivity
									.showToast(R.string.group_over_size);
						}
					}catch (Exception e){
						AppLogger.error(TAG, "setItemListViewListener", e);
					}
				}else{
					chooseActivity.showToastWithDuration(
							res.getString(R.string.invite_not_phone_number),Toast.LENGTH_SHORT);
				}
			}
		});
	}

	private void setInviteVisibility(int visibility) {
		// Both the header root and its inner layout are switched so they always change visibility
		// together.
		headerView.setVisibility(visibility);
		headerLayout.setVisibility(visibility);
	}

	private void readArguments() {
		// Needs chooseActivity from onAttach. It sets the managers that initListeners and the
		// loaders use, so it must run before them. A missing list_member argument leaves an empty
		// list.
		applicationController = (ApplicationController) chooseActivity
				.getApplicationContext();
		userInfo = applicationController.getAccountManager();
		groupBusiness = applicationController.getMessageManager();
		contactBusiness = applicationController.getContactManager();
		myNumber = userInfo.getUserNumber();
		ArrayList<String> listMember = new ArrayList<>();
		if (getArguments() != null) {
			listMember = getArguments().getStringArrayList(
					"list_member");
			actionType = getArguments().getInt("action_type");
			threadId = getArguments().getInt("thread_id");
			threadMessage = (ChatMessage) getArguments()
					.getSerializable("reeng_message");
			// The thread is looked up once here; onThreadStateChanged compares incoming threads
			// against it.
			thread = groupBusiness.findThreadById(threadId);
		}
		setListMember(listMember);
	}

	/**
	 * Needs every view from initViews and applicationController from readArguments, since the
	 * scroll listener is built by applicationController.
	 */
	private void initListeners() {
		bindSearchListeners();
		bindContactListListeners();
		bindBackButton();
		bindDoneButton();
		bindInviteButton();
		setInviteClickListener();
	}

	private void bindInviteButton() {
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Forwards the tap to the host activity without any handling here.
				if (mListener != null)
					mListener.onInviteClicked2();
			}
		});
	}

	private void bindBackButton() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				chooseActivity.onBackPressed();
			}
		});
	}

	private void bindDoneButton() {
		// Hides the keyboard, then acts on the picked numbers according to actionType. Types other
		// than the listed cases do nothing.
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ViewHelper.hideSoftKeyboard2(searchView, chooseActivity);
				switch (actionType) {
					// Group creation sends existing members followed by the checked numbers;
					// CreateGroupTask removes the user's own number in the background.
					case 21: {
						ArrayList<String> members = new ArrayList<String>();

						if (mMemberContacts != null) {
							for (Iterator memberIterator = mMemberContacts.iterator(); memberIterator.hasNext(); ) {

								ContactModel contact = (ContactModel) memberIterator.next();
								members.add(contact.getNumber());
							}

						}
						members.addAll(checkedNumbers);
						new CreateGroupTask().execute(members);
					}
					break;
					// The checked numbers are sent as an invite into the thread with threadId, off
					// the main thread, with a progress dialog.
					case 22: {
						ChatThread addThread = groupBusiness
								.findThreadById(threadId);
						ArrayList<String> addMembers = checkedNumbers;
						new InviteMembersTask(addMembers, addThread).execute();
					}
					break;
					// Invites go out for the checked numbers through InviteHelper; no listener
					// callback follows here.
					case 25: {
						InviteHelper.getInstance().sendInvite(applicationController, chooseActivity,
										checkedNumbers, true);
						break;
					}
					case 27:
						AppLogger.info(TAG, "TYPE_INVITE_NOPHOSO");
						break;
					// Returns the checked numbers to the calling activity as the "result" extra
					// with RESULT_OK and closes it.
					case 30: {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("result", checkedNumbers);
						(chooseActivity).setResult(Activity.RESULT_OK, returnIntent);
						(chooseActivity).finish();
						break;
					}
					// Builds the broadcast list like the group case, minus the user's own number.
					// The broadcast thread is created directly on this thread with an empty
					// creator and the default name, and only if any number remains. The tracking
					// event fires either way.
					case 31: {
						ArrayList<String> checked = new ArrayList<String>();
						if (mMemberContacts != null) {
							for (Iterator memberIterator = mMemberContacts.iterator(); memberIterator.hasNext(); ) {

								ContactModel contact = (ContactModel) memberIterator.next();
								checked.add(contact.getNumber());
							}

						}
						checked.addAll(checkedNumbers);
						if (checked.contains(myNumber))
							checked.remove(myNumber);
						if (checked.size() > 0) {
                            String creator = "";
                            String broadcastName = res.getString(R.string.broadcast_name_default);
							ChatThread broadcastThread = groupBusiness
									.createBroadcastThread(creator, broadcastName,
											checked, 0, false);

							if (mListener != null)
								mListener.onBroadcastCreated(broadcastThread);
						}
						chooseActivity.trackEventByIds(
								R.string.ga_category_home,
								R.string.ga_action_click_new_broadcast,
								R.string.ga_action_click_new_broadcast);
						break;
					}
					// Adds the checked numbers to the broadcast thread without a background task
					// and reports the thread to the host.
					case 32: {
						ChatThread addThread = groupBusiness
								.findThreadById(threadId);
						ArrayList<String> addMembers = checkedNumbers;
						groupBusiness.addBroadcastMembers(addMembers,
								addThread);
						if (mListener != null)
							mListener.onInviteFinished(addThread);

					}
					break;
					default:
						break;
				}
			}
		});
	}

	private void bindContactListListeners() {
		// A row tap toggles the contact unless it has no raw number or is disabled. Success clears
		// the search so the full list returns; failure means the member cap was reached.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				try {
					ContactModel contact = (ContactModel) adapter.getItemAtPosition(position);
					if (contact == null || contact.getRawNumber() == null)
						return;
					if (contact.isDisabled())
						return;
					boolean isChecked = !contact.isChecked();
					if (setContactSelected(contact, isChecked)) {
						contactAdapter.notifyDataSetChanged();
						searchView.setText("");
					} else {
						chooseActivity.showToast(R.string.group_over_size);
					}
				}catch (Exception e){
					AppLogger.error(TAG, "setItemListViewListener", e);
				}
			}
		});
		// Every scroll state change hides the keyboard. The wrapper from newPauseOnScrollListener
		// receives the events first.
		listView.setOnScrollListener(applicationController
				.newPauseOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScroll(AbsListView view,
										 int firstVisibleItem, int visibleItemCount,
										 int totalItemCount) {
					}

					@Override
					public void onScrollStateChanged(AbsListView view,
													 int scrollState) {
						AppLogger.warn(TAG, "onScrollStateChanged-->");
						ViewHelper.hideSoftKeyboard2(searchView, chooseActivity);
					}
				}));

	}

    private void refreshSelectedList() {
        // Rebuilds the strip as existing members followed by picked contacts. sizeTotal starts at
        // 1 and the displayed count subtracts it back. For member types the count reads "n/499";
        // for example, 3 members and 2 picks give sizeTotal 6 and "5/499". Other types show the
        // plain count. The strip and counter hide when nothing is selected.
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(1, 3, 1, 3);
        if (horizontalContacts == null)
            horizontalContacts = new ArrayList<ContactModel>();
        else
            horizontalContacts.clear();
        int sizeTotal = 1;
        if (mMemberContacts != null && !mMemberContacts.isEmpty()) {
            sizeTotal += mMemberContacts.size();
            try {
                horizontalContacts.addAll(mMemberContacts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (pickedContacts != null && !pickedContacts.isEmpty()) {
            sizeTotal += pickedContacts.size();
            horizontalContacts.addAll(pickedContacts);
            // Picks enable done for every type; with none, only type 30 keeps its current state.
            moreButton.setEnabled(true);
        } else {
            if (actionType != 30){
                moreButton.setEnabled(false);
            }
        }
        if (actionType == 22 || actionType == 32 ||
                actionType == 21 || actionType == 31) {
            if (sizeTotal > 1) {
                sizeLayout.setVisibility(View.VISIBLE);
                verticalDivider.setVisibility(View.VISIBLE);
                sizeText.setText((sizeTotal - 1) + "/499");
            } else {
                sizeLayout.setVisibility(View.GONE);
                verticalDivider.setVisibility(View.GONE);
            }
            if (sizeTotal <= 1) {
                selectedListView.setVisibility(View.GONE);
            } else {
                selectedListView.setVisibility(View.VISIBLE);
            }
        } else {
            sizeTotal = sizeTotal - 1;
            if (sizeTotal > 0) {
                verticalDivider.setVisibility(View.VISIBLE);
                sizeLayout.setVisibility(View.VISIBLE);
                sizeText.setText("" + sizeTotal);
            } else {
                sizeLayout.setVisibility(View.GONE);
                verticalDivider.setVisibility(View.GONE);
            }
            if (sizeTotal <= 0) {
                selectedListView.setVisibility(View.GONE);
            } else {
                selectedListView.setVisibility(View.VISIBLE);
            }
        }
		// Scrolls the strip to its end after the redraw so the newest pick is visible.
		selectedAdapter.notifyDataSetChanged();
        selectedListView.setSelectionEnd();

    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadContacts() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new LoadContactsTask();
		if (DeviceUtils.hasHoneycomb())
			loadTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		else
			loadTask.execute();
	}

	private void bindSearchListeners() {
		// Every text change starts a new search. The clear icon is shown only when the box is
		// empty, and the list is told whether a search is active.
		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String query = s.toString();
				if (!TextUtils.isEmpty(query)) {
					ViewHelper.setClearIconVisible(chooseActivity, searchView, false);
					listView.setSearchEntry(true);
				}else {
					ViewHelper.setClearIconVisible(chooseActivity, searchView, true);
					listView.setSearchEntry(false);
				}
				searchContacts(query);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
		});
		searchView.setDrawableClickListener(new ReengSearchView.DrawableClickListener() {
			@Override
			public void onDrawableClick(ReengSearchView.DrawableClickListener.DrawablePosition target) {
				switch (target) {
					// Tapping the right-hand icon empties the box, which triggers a search that
					// restores the full list.
					case RIGHT:
						searchView.setText("");
						ViewHelper.setClearIconVisible(chooseActivity, searchView, true);
						break;
					default:
						break;
				}
			}

			@Override
			public void onDrawableClick(int drawableResId) {
			}
		});
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Returning false leaves default IME handling in place after the keyboard is
				// hidden.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					ViewHelper.hideSoftKeyboard2(searchView, chooseActivity);
				}
				return false;
			}
		});
		searchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v,
								   MotionEvent event) {
				// Returning false lets the touch continue to the view, so cursor placement still
				// works.
				ViewHelper.showKeyboard(chooseActivity, searchView);
				return false;
			}
		});

	}

	@Override
	public void onCount2(int count) {

	}

	@Override
	public void onItemClick2(View view, Object entry, int menuId) {
		AppLogger.info(TAG, "onIconClickListener "+entry);
	}

	@Override
	public void onPresenceChanged(final ContactModel contactModel) {
		// The update is posted through the handler from onResume so the adapter is refreshed on
		// the thread that created the handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (contactAdapter != null) {
					contactAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onThreadRefresh(ChatThread threadChat) {

	}

	@Override
	public void onThreadStateChanged(final ChatThread threadChat,
			final int typeChanged) {
		// Reacts only to changes of type 201 on this fragment's own thread. It then takes the
		// thread's current members as listMember and reloads, so new members show as checked and
		// disabled.
		if (thread == null)
			return;
		if (threadChat.getId() != thread.getId())
			return;
		if (typeChanged == 201) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					ArrayList<String> list = thread.getMembers();
					setListMember(list);
					loadContacts();
				}
			});
		}
	}

	@Override
	public void onEmpty() {

	}

    /**
     * Same behaviour as a long press in the strip, for callers that hold a strip position. Returns
     * whether the contact was still in pickedContacts when it was removed.
     */
    public boolean selectItem(int position) {
        ContactModel contact = (ContactModel) selectedAdapter.getItem(position);
        if (contact == null || contact.getRawNumber() == null)
            return false;
        if (contact.isDisabled())
            return false;
        selectAndScroll(contacts, contact);
        boolean isChecked = !contact.isChecked();
        if (setContactSelected(contact, isChecked))
            contactAdapter.notifyDataSetChanged();
        else
            chooseActivity
                    .showToast(R.string.group_over_size);
        return pickedContacts.remove(contact);
    }

	@Override
	public void onReady() {
		// Runs the load that onResume skipped while data was not ready and the spinner was shown.
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadContacts();
			}
		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// This runs after onCreateView, so restored values replace those just read from the
		// arguments. pickedContacts is not saved; for types 27, 30 and 25 the next load rebuilds
		// it from checkedNumbers.
		if (savedInstanceState != null) {
			threadId = savedInstanceState.getInt("thread_id");
			actionType = savedInstanceState.getInt("action_type");
			listMember = savedInstanceState.getStringArrayList("list_member");
			checkedNumbers = savedInstanceState.getStringArrayList("list_checked");
			threadMessage = (ChatMessage) savedInstanceState.getSerializable("reeng_message");
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		AppLogger.warn(TAG,"onAttach :");
		// Resources and the listener come from the host, which must be a ChooseContactActivity
		// implementing OnChooseNumberListener. Otherwise a ClassCastException with an explanatory
		// message is thrown.
		chooseActivity = (ChooseContactActivity) activity;
		res = chooseActivity.getResources();
		try {
			mListener = (OnChooseNumberListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The order matters: initViews needs only the activity, readArguments sets
		// applicationController and the managers, and initListeners and phoneNumberUtil use them.
		View view = inflater.inflate(R.layout.fragment_choose_number, container,
				false);
		initViews(view, inflater);
		readArguments();
		initListeners();
		phoneNumberUtil = applicationController.getPhoneUtil();
		return view;
	}

	@Override
	public void onDestroy() {
		// Resets the checked and disabled flags that this fragment set on the loaded ContactModel
		// objects, which it obtained from contactBusiness.
		if (contacts != null) {
			for (ContactModel contact : contacts) {
				if (contact.isChecked() || contact.isDisabled()) {
					contact.setChecked(false);
					contact.setDisabled(false);
				}
			}
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		listView.release();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onPause() {
		// Unregisters every listener, nulls the handler so that addNewContact ignores calls while
		// paused, and cancels both tasks so neither delivers results to paused views.
		super.onPause();
		ListenerManager.getInstance().removePauseListener(this);
		MessageManager.removeThreadListener(this);
		ListenerManager.getInstance().removeContactListener(this);
		handler = null;
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
	}

	@Override
	public void onResume() {
		// The handler is created before any listener is registered because the callbacks post to
		// it. Contact and thread listeners are added only when data is ready; otherwise the
		// spinner waits for onReady.
		handler = new Handler();
		ListenerManager.getInstance().addPauseListener(this);
		if (applicationController.isDataReady()) {
			ListenerManager.getInstance().addContactListener(this);
			MessageManager.addThreadListener(this);
			loadContacts();
		} else {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setEnabled(true);
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys match the ones onActivityCreated reads.
		outState.putInt("thread_id", threadId);
		outState.putInt("action_type", actionType);
		outState.putStringArrayList("list_member", listMember);
		outState.putStringArrayList("list_checked", checkedNumbers);
		outState.putSerializable("reeng_message", threadMessage);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The dialog title is fixed when the task is built. On error code 200 the new thread also gets
	 * sendGroupPrivacy in the background, and the host is notified in onPostExecute. Other codes
	 * show a mapped error dialog. The progress dialog is dismissed first in every case.
	 */
	private class CreateGroupTask extends AsyncTask<ArrayList<String>, Void, RequestInfo> {
		private String title = res
				.getString(R.string.title_create_group);

		@Override
		protected RequestInfo doInBackground(ArrayList<String>... params) {
			ArrayList<String> check = params[0];
			// Removes the user's own number from the list passed in, which is the list built by
			// the done handler.
			if (check.contains(myNumber))
				check.remove(myNumber);
			String groupName = res
					.getString(R.string.group_name_default);
			RequestInfo result = groupBusiness.sendCreateGroupRequest(
					groupName, check);
			if (result.getErrorCode() == 200) {
				ChatThread groupThread = (ChatThread) result.getData();
				if (groupThread != null) {
					groupBusiness.sendGroupPrivacy(groupThread,true);
				}

			}
			return result;
		}

		@Override
		protected void onPostExecute(RequestInfo result) {
			chooseActivity.dismissProgressDialog();
			if (result != null) {
				int errorCode = result.getErrorCode();
				if (errorCode == 200) {
					ChatThread groupThread = (ChatThread) result.getData();
					if (mListener != null)
						mListener.onGroupCreated(groupThread);
				} else {
					String error = res.getString(ErrorMessageMapper.getErrorMessageRes( errorCode));
					DialogHelper.getInstance( chooseActivity).showErrorDialog( getFragmentManager(), title, error);
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			chooseActivity.showProgressDialog(title,
					res.getString(R.string.processing));
			super.onPreExecute();
		}

	}

	/**
	 * Holds the numbers and target thread given at construction. Error code 200 notifies the host
	 * through onInviteFinished; other codes show a mapped error dialog.
	 */
	private class InviteMembersTask extends AsyncTask<Void, Void, RequestInfo> {
		ChatThread thread;
		ArrayList<String> numbers;
		private String title = res.getString(R.string.title_activity_choose_number);

		public InviteMembersTask(ArrayList<String> numbers, ChatThread thread) {
			this.numbers = numbers;
			this.thread = thread;
		}

		@Override
		protected RequestInfo doInBackground(Void... params) {
			return groupBusiness.sendInviteRequest(numbers, thread);
		}

		@Override
		protected void onPostExecute(RequestInfo result) {
			chooseActivity.dismissProgressDialog();
			if (result != null) {
				int errorCode = result.getErrorCode();
				if (errorCode == 200) {
					if (mListener != null)
						mListener.onInviteFinished(thread);
				} else {
					String error = res.getString(ErrorMessageMapper.getErrorMessageRes( errorCode));
					DialogHelper.getInstance(chooseActivity).showErrorDialog(getFragmentManager(), title, error);
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			chooseActivity.showProgressDialog(title, res.getString(R.string.processing));
			super.onPreExecute();
		}

	}

	private class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<ContactModel>> {
		private ArrayList<String> selectedNumbers;

		@Override
		protected ArrayList<ContactModel> doInBackground(Void... params) {
			// Works on a copy taken on the UI thread; the shared lists are updated in onPostExecute.
			ArrayList<String> checkedNumbers = selectedNumbers;
			ArrayList<ContactModel> result = new ArrayList<>();
			// Returns early when the contact list or the phone numbers are empty; in that case
			// phones keeps its previous value.
			if (contactBusiness.getContactList().isEmpty()
					|| contactBusiness.getPhoneNumbers().isEmpty())
				return new ArrayList<ContactModel>();
			// Member types mark members and earlier picks on the loaded list and build
			// mMemberContacts. Types 27, 30 and 25 merge listMember into the copied picks before
			// loading phone contacts, and only type 25 leaves out entries for which isMochaUser()
			// is true. Any other type yields an empty list.
			if (actionType == 21
					|| actionType == 31
					|| actionType == 22
					|| actionType == 32) {
				result = loadMemberContacts(checkedNumbers);
				mMemberContacts = buildMemberSet(result);
			} else if (actionType == 27) {
				// Merges without duplicates; for example, picks [111] with members [111, 222]
				// become [111, 222]. With no earlier picks the members alone are used.
				if (checkedNumbers != null && !checkedNumbers.isEmpty()) {
					if (listMember != null) {
						for (String numberSelected : listMember) {
							if (!checkedNumbers.contains(numberSelected)) {
								checkedNumbers.add(numberSelected);
							}

						}
					}
				} else {
					// truong hop co ban dau
					checkedNumbers = new ArrayList<>();
					checkedNumbers.addAll(listMember);
				}
				result = loadPhoneContacts(checkedNumbers,false);

			} else if (actionType == 30) {
				if (checkedNumbers != null && !checkedNumbers.isEmpty()) {
					if (listMember != null) {
						for (String numberSelected : listMember) {
							if (!checkedNumbers.contains(numberSelected)) {
								checkedNumbers.add(numberSelected);
							}

						}
					}
				} else {
					// truong hop co ban dau
					checkedNumbers = new ArrayList<>();
					checkedNumbers.addAll(listMember);
				}
				result = loadPhoneContacts(checkedNumbers,false);
			} else if (actionType == 25) {
				if (checkedNumbers != null && !checkedNumbers.isEmpty()) {
					if (listMember != null) {
						for (String numberSelected : listMember) {
							if (!checkedNumbers.contains(numberSelected)) {
								checkedNumbers.add(numberSelected);
							}

						}
					}
				} else {
					// truong hop co ban dau
					checkedNumbers = new ArrayList<>();
					checkedNumbers.addAll(listMember);
				}
				result = loadPhoneContacts(checkedNumbers, true);
			}
			// Section indexes are built from the same list that is returned, so the indexer
			// matches the rows.
			phones = contactBusiness.buildSectionIndexes(result);
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<ContactModel> result) {
			// Replaces contacts with the new list and picks the note wording: list_empty when
			// nothing loaded, otherwise not_find for a search with no match.
			progressBar.setVisibility(View.GONE);
			progressBar.setEnabled(false);
			contacts = result;
			if (contacts == null || contacts.isEmpty())
				noteText.setText(res.getString(R.string.list_empty));
			else
				noteText.setText(res.getString(R.string.not_find));

			String query = searchView.getText().toString().trim();

			// A query already in the box is re-applied so the list matches it; otherwise the full
			// list is shown.
			if (!TextUtils.isEmpty(query)) {
				searchContacts(query);
			} else
				updateAdapter(contacts, true);

			// For these types the field checkedNumbers gets the caller's members merged in. Each
			// loaded contact with a contact id whose number is checked joins pickedContacts once,
			// by number, so the strip shows them.
			if (actionType == 27 || actionType == 30 || actionType == 25) {
				if (checkedNumbers == null)
					checkedNumbers = new ArrayList<>();
				for (String number : listMember) {
					if (!checkedNumbers.contains(number))
						checkedNumbers.add(number);
				}
				for (ContactModel contact : result) {
					if (contact.getContactId() != null && checkedNumbers.contains(contact.getNumber())
							&& !containsContact(pickedContacts, contact))
						pickedContacts.add(contact);
				}
			}
			refreshSelectedList();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setEnabled(true);
			selectedNumbers = checkedNumbers != null ? new ArrayList<String>(checkedNumbers) : null;
			super.onPreExecute();
		}
	}

	/**
	 * setContacts must be called before execute. The query is stored so onPostExecute can pass it
	 * to updateInviteView, and filtering runs on the list reference given.
	 */
	private class SearchContactsTask extends
			AsyncTask<String, Void, ArrayList<ContactModel>> {
		private ArrayList<ContactModel> contacts;
		private String query;

		@Override
		protected ArrayList<ContactModel> doInBackground(String... params) {
			query = params[0];
			return filterContacts(query, contacts);
		}

		public void setContacts(ArrayList<ContactModel> contacts) {
			this.contacts = contacts;
		}

		@Override
		protected void onPostExecute(ArrayList<ContactModel> result) {
			// Updates the list first, then decides between the invite header and the note for the
			// same query and results.
			updateAdapter(result, true);
            updateInviteView(query, result);
			super.onPostExecute(result);
		}

	}

	@Override
	public void addNewContact() {
		// Ignored while paused, since onPause nulls the handler. Otherwise the listeners are
		// registered again and a reload is posted.
		if (handler == null)
			return;
		ListenerManager.getInstance().addContactListener(this);
		MessageManager.addThreadListener(this);
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadContacts();
			}
		});
	}
}
