/*
 * Builds the settings screen: a detail toolbar plus rows for friends, invites, chat, privacy,
 * about, data pack, email, language, contact sync and account deactivation. Most row clicks go to
 * the host through OnSettingListener, which onAttach demands of the SettingActivity host and
 * onDetach clears. Choosing a different language applies and stores it, reloads contacts, sends a
 * "token" request when connected and restarts the activity. Contact sync waits on a background
 * thread for the contact manager to be ready, then fetches the full contact set from the server
 * and applies it. A fragment made with function id 8 opens the deactivation confirmation as soon
 * as its view is built.
 */
package com.jalrolix.mocha.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.LanguageItem;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.api.ContactRequestHelper;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.ContextMenuDialog;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class SettingFragment extends Fragment {
	private static final String TAG = SettingFragment.class.getSimpleName();
	private SettingActivity activity;
	private AccountManager userSettings;
	private ApplicationController appController;
	private SharedPreferences preferences;
	private Resources resources;
	/**
	 * Host callbacks, set in onAttach and set back to null in onDetach.
	 */
	private OnSettingListener listener;
	// view
	private RelativeLayout languageView;
	private RelativeLayout addFriendView;
	private RelativeLayout findFbFriendView;
	private RelativeLayout inviteFriendView;
	private RelativeLayout chatSettingView;
	private RelativeLayout privateView;
	private RelativeLayout aboutView;
	private RelativeLayout packDataInfoView;
	private RelativeLayout emailView;
	private RelativeLayout gameView;
	private RelativeLayout syncContactView;
	private RelativeLayout translateView;
	private RelativeLayout deactiveAccountView;
	private View dividerView;

	private ContactManager contactManager;
	private View rootView;
	/**
	 * Stays -1 unless the arguments carry arg_func_id; onCreateView reads it, and 8 opens the
	 * deactivation confirmation.
	 */
	private int functionId = -1;
	private LayoutInflater inflater;
	private View toolbarView;
	private EllipsisTextView titleText;
	private ImageView backButton;
	private ImageView moreButton;

	public static SettingFragment newInstance() {
		return new SettingFragment();
	}

	/**
	 * Stores functionId under arg_func_id for onCreateView to read.
	 */
	public static SettingFragment newInstanceWithFunctionId(int functionId) {
		SettingFragment f = new SettingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("arg_func_id", functionId);
		f.setArguments(bundle);
		AppLogger.warn(TAG, "functionId" + functionId);
		return f;
	}

	/**
	 * Called when a language is picked. The dialog is dismissed first; an empty code or the
	 * current code changes nothing.
	 */
	private ContextMenuDialog.ItemSelectListener languageListener = new ContextMenuDialog.ItemSelectListener() {
		@Override
		public void onItemSelected(LanguageItem languageModel) {
			DialogHelper.getInstance(appController).dismissDialog();
			String oldLanguageCode = userSettings.getLanguageCode();
			final String languageCode = languageModel.getCode();
			if (!TextUtils.isEmpty(languageCode) && !languageCode.equals(oldLanguageCode)) {
				// The app language is switched before contacts are reloaded, and the new code is
				// then saved in the account settings.
				appController.changeLanguage(languageCode);
				contactManager.loadContacts();
				userSettings.setLanguageCode(languageCode);
				// The token request is only sent when a connection manager exists and reports a
				// connection.
				if (appController.getConnectionManager() != null && appController.getConnectionManager().isConnected()) {
					appController.getConnectionManager().sendRequest("token");
				}
				// Restarts using the activity's own intent with CLEAR_TOP, CLEAR_TASK and
				// NO_ANIMATION: the current instance is finished and a new one started, so the
				// screen is rebuilt after the language change.
				Intent i = (Intent) activity.getIntent();
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NO_ANIMATION);
				activity.finish();
				activity.startActivity(i);
				appController.setLanguageChanged(true);
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (SettingActivity) activity;
		// The application context is cast, so it must be an ApplicationController.
		appController = (ApplicationController) this.activity.getApplicationContext();
		contactManager = appController.getContactManager();
		userSettings = appController.getAccountManager();
		resources = this.activity.getResources();
		try {
			listener = (OnSettingListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentSettingListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = activity.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// newInstance sets no arguments, so functionId keeps its -1 default; a Bundle without the
		// key would give 0 from getInt.
		if (getArguments() != null) {
			functionId = getArguments().getInt("arg_func_id");
		}
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		// Stored before setupViews, which inflates the toolbar layout with this inflater.
		this.inflater = inflater;
		setupViews(rootView);
		setupListeners();
		AppLogger.warn(TAG, "functionId" + functionId);
		// The confirmation is shown only after the views and listeners are set up.
		if (functionId == 8) {
			showDeactivateConfirm(activity, getFragmentManager());
		}
		return rootView;
	}

	private void setupViews(View view) {
		// init view
		activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_detail, null));
		toolbarView = activity.getToolbar();
		titleText = (EllipsisTextView) toolbarView.findViewById(R.id.ab_title);
		backButton = (ImageView) toolbarView.findViewById(R.id.ab_back_btn);
		moreButton = (ImageView) toolbarView.findViewById(R.id.ab_more_btn);
		languageView = (RelativeLayout) view.findViewById(R.id.setting_language_view);
		addFriendView = (RelativeLayout) view.findViewById(R.id.setting_add_friend_view);
		findFbFriendView = (RelativeLayout) view.findViewById(R.id.setting_find_fb_friend_view);
		inviteFriendView = (RelativeLayout) view.findViewById(R.id.setting_invite_friend_view);
		chatSettingView = (RelativeLayout) view.findViewById(R.id.setting_chat_setting_view);
		privateView = (RelativeLayout) view.findViewById(R.id.setting_private_view);
		aboutView = (RelativeLayout) view.findViewById(R.id.setting_about_view);
		packDataInfoView = (RelativeLayout) view.findViewById(R.id.setting_packdata_info_view);
		emailView = (RelativeLayout) view.findViewById(R.id.setting_email_view);
		gameView = (RelativeLayout) view.findViewById(R.id.setting_mocha_game_view);
		translateView = (RelativeLayout) view.findViewById(R.id.setting_translate_view);
		dividerView = view.findViewById(R.id.view_divide);
		syncContactView = (RelativeLayout) view.findViewById(R.id.setting_sync_contact_view);
		deactiveAccountView = (RelativeLayout) view.findViewById(R.id.setting_deactive_account_view);

		titleText.setText(resources.getString(R.string.setting));
		moreButton.setVisibility(View.INVISIBLE);
		View v = view.findViewById(R.id.layout_new_update);
		// The new-version badge shows only when the banner manager reports a newer version.
		if (appController.getBannerManager().hasNewVersion()) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
		// Translate stays hidden and language visible; the data-pack row shows only when the
		// account manager allows it.
		translateView.setVisibility(View.GONE);
		languageView.setVisibility(View.VISIBLE);
		if (appController.getAccountManager().isDataPackVisible()) {
			packDataInfoView.setVisibility(View.VISIBLE);
		} else {
			packDataInfoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Wires each row's click handler; every row gets one, including the hidden translate row.
	 */
	private void setupListeners() {
		setupBackClick();
		setupAddFriendClick();
		setupFindFbClick();
		setupInviteClick();
		setupChatClick();
		setupPrivacyClick();
		setupAboutClick();
		setupDataPackClick();
		setupEmailClick();
		setupGameClick();
		setupTranslateClick();
		setupSyncClick();
		setupDeactivateClick();
		setupLanguageClick();
	}

	private void setupBackClick() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.onBackPressed();
			}
		});
	}

	private void setupAddFriendClick() {
		addFriendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) listener.onAddFriendClicked();
			}
		});
	}

	private void setupFindFbClick() {
		findFbFriendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This row only shows a short not-supported toast; nothing reaches the host.
				activity.showToastWithDuration(resources.getString(R.string.msg_notsupport_feature),
						Toast.LENGTH_SHORT);
			}
		});
	}

	private void setupInviteClick() {
		inviteFriendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Here the event is tracked only when a listener exists, while the about and
				// data-pack rows track it either way.
				if (listener != null) {
					listener.onInviteClicked();
					activity.trackEventByIds(R.string.ga_category_more,
							R.string.invite,
							R.string.invite);
				}
			}
		});
	}

	private void setupChatClick() {
		chatSettingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Relies on listener being set, which holds between onAttach and onDetach.
				listener.onChatSettingClicked();
				activity.trackEventByIds(R.string.ga_category_more, R.string.setting_message, R.string.setting_message);
			}
		});
	}

	private void setupPrivacyClick() {
		privateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onPrivacyClicked();
			}
		});
	}

	private void setupAboutClick() {
		aboutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) listener.onAboutClicked();
				activity.trackEventByIds(R.string.ga_category_more, R.string.app_info, R.string.app_info);
			}
		});
	}

	private void setupDataPackClick() {
		packDataInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) listener.onDataPackClicked();
				activity.trackEventByIds(R.string.ga_category_more, R.string.data_pack_detail,
						R.string.data_pack_detail);
			}
		});
	}

	private void setupEmailClick() {
		emailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) listener.onEmailClicked("", "");
			}
		});
	}

	private void setupGameClick() {
		gameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}

	private void setupTranslateClick() {
		translateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) listener.onTranslateClicked();
			}
		});
	}

	private void setupSyncClick() {
		syncContactView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a network only a long toast is shown and no sync starts.
				if (!NetworkHelper.isNetworkAvailable(activity)) {
					activity.showToastWithDuration(resources.getString(R.string.no_connectivity_not_feature),
							Toast.LENGTH_LONG);
				} else {
					waitAndSyncContacts();
				}
			}
		});
	}

	private void setupLanguageClick() {
		languageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The list is rebuilt on every tap, so the ticked entry follows the code saved at
				// that moment.
				ArrayList<LanguageItem> list = buildLanguageList();
				DialogHelper.getInstance(appController).showLanguageDialog(getFragmentManager(), list, languageListener);
			}
		});
	}

	/**
	 * Makes one LanguageItem per entry of the setting_language array and ticks any item whose code
	 * equals the saved language code, clearing the rest. It also sets the resources field to the
	 * application's resources.
	 */
	private ArrayList<LanguageItem> buildLanguageList() {
		String languageCode = appController.getAccountManager().getLanguageCode();
		ArrayList<LanguageItem> values = new ArrayList<>();
		resources = appController.getResources();
		String[] list = resources.getStringArray(R.array.setting_language);
		if (list != null) {
			for (String name : list) {
				LanguageItem language = new LanguageItem(name);
				values.add(language);
				if (language.getCode().equals(languageCode)) {
					language.setSelected(true);
				} else {
					language.setSelected(false);
				}
			}
		}
		return values;
	}

	/**
	 * Shows a waiting dialog, then on a new thread checks contactManager.isReady every 200 ms; an
	 * interrupt is only logged and the polling goes on. Once the manager is ready it reloads
	 * contacts and starts the server sync, and the dialog stays up until one of that sync's
	 * callbacks dismisses it.
	 */
	private void waitAndSyncContacts() {
		AppLogger.warn(TAG, "init info ");
		activity.showProgressDialogByRes(resources.getString(R.string.setting_sync_contact_content), R.string.waiting);
		new Thread() {
			@Override
			public void run() {
				// wait until the contact manager has finished initializing
				while (!contactManager.isReady()) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						AppLogger.error(TAG, "InterruptedException", e);
					}
				}
				// Contacts are reloaded on this worker thread, and syncContactsFromServer is
				// called from here too.
				contactManager.loadContacts();
				syncContactsFromServer();
			}
		}.start();

	}

	private void setupDeactivateClick() {
		deactiveAccountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDeactivateConfirm(activity, getFragmentManager());
			}
		});
	}

	/**
	 * Shows a warning dialog tagged with action type 165. The callback goes to
	 * onDeactivateConfirmed only when it returns that same type, so any other action from the
	 * dialog is ignored.
	 */
	public void showDeactivateConfirm(SettingActivity activity, FragmentManager fragmentManager) {
		String title = activity.getString(R.string.warning);
		String message = activity.getString(R.string.msg_deactive_account);
		ClickHandler.ClickCallback callback = new ClickHandler.ClickCallback() {
			@Override
			public void onItemClick2(View v, Object item, int actionType) {
				if (actionType == 165) {
					listener.onDeactivateConfirmed();
				}
			}
		};
		DialogHelper.getInstance(activity).showConfirmDialog(fragmentManager, title,
				message, callback, "", 165);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Once this is null, the click handlers that check for null stop calling into the detached
		// host.
		listener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Implemented by the host activity; onAttach throws ClassCastException if it is missing.
	 */
	public interface OnSettingListener {
		void onInviteClicked();
		void onChatSettingClicked();
		void onPrivacyClicked();
		void onAboutClicked();
		void onAddFriendClicked();

		void onEmailClicked(String email, String subject);

		void onDataPackClicked();

		void onDeactivateConfirmed();

		void onTranslateClicked();
	}

	/**
	 * Fetches the full contact set. On success it dismisses the waiting dialog, shows a success
	 * toast and hands the response to the contact manager. On error it dismisses the dialog and
	 * shows a failure toast.
	 */
	public void syncContactsFromServer() {
		ContactRequestHelper.getInstance(appController).syncAllContacts(new ContactRequestHelper.ContactSetCallback() {
			@Override
			public void onSuccess(final ArrayList<ContactModel> response) {
				activity.dismissProgressDialog();
				activity.showToastWithDuration(resources.getString(R.string.msg_sync_contact_success),
						Toast.LENGTH_LONG);
				contactManager.updateContacts(response);
			}

			@Override
			public void onError(int i) {
				activity.dismissProgressDialog();
				activity.showToastWithDuration(resources.getString(R.string.msg_sync_contact_fail),
						Toast.LENGTH_LONG);
			}
		});
	}

}
