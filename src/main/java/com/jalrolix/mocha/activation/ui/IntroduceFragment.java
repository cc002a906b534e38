package com.jalrolix.mocha.activation.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalrolix.mocha.activity.LoginActivity;
import com.jalrolix.mocha.adapter.IntroPagerAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.log.AppLogger;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Intro pager with a register button. The phone number and country are detected from the SIM, or
 * from the network when the SIM has no number, and are passed on register.
 */
public class IntroduceFragment extends Fragment implements ClickHandler.ClickCallback{

	// region ========== Constant ==========

	private static final String TAG = "a";

	// endregion

	// region ========== Widget ==========

	/**
	 * view pager
	 */
	private ViewPager viewPager;
	/**
	 * indicator of page
	 */
	private CirclePageIndicator indicator;
	/**
	 * register button layout
	 */
	private RelativeLayout registerButton;
	/**
	 * progress bar detect
	 */
	private ProgressBar detectProgress;

	// endregion

	// region ========== Other object ==========

	/**
	 * resources
	 */
	private Resources resources;
	/**
	 * activity
	 */
	private LoginActivity activity;
	/**
	 * application main
	 */
	private ApplicationController app;
	/**
	 * titles of page(from string array)
	 */
	private String[] titles;
	/**
	 * contents of page(from string array)
	 */
	private String[] contents;
	/**
	 * image name of page(from string array)
	 */
	private String[] images;
	/**
	 * notified when user clicks register
	 */
	private RegisterListener listener;
	/**
	 * set while the fragment is resumed
	 */
	private ClickHandler.ClickCallback activeListener;
	/**
	 * intro pager adapter
	 */
	private IntroPagerAdapter introAdapter;
	/**
	 * detected phone number, passed on register
	 */
	private String phoneNumber;
	/**
	 * country code
	 */
	private String countryCode = "VN";

	// endregion

	// region ========== Data state ==========

	/**
	 * avoid notifying register when the instance state is already saved
	 */
	private boolean savedState = false;
	/**
	 * set when button register is clicked
	 */
	private boolean detectFailed = false;
	/**
	 * login state, only logged
	 */
	private boolean loginDone = false;
	private boolean detectStarted = false;

	// endregion

	// region ========== Interface ==========

	/**
	 * click button register
	 */
	public interface RegisterListener{
		void onRegisterRequested(String phoneNumber, String countryCode);
	}

	// endregion

	// region ========== Variable action ==========

	private View.OnClickListener registerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			detectFailed = true;
			// Notifies only while attached and before instance state is saved; onResume clears
			// savedState.
			if(listener != null && !savedState){
				listener.onRegisterRequested(phoneNumber, countryCode);
			}
		}
	};

	// endregion

	// region ========== function of custom ==========

	/**
	 * load page intro
	 */
	private void loadIntroPages(){
		titles = resources.getStringArray(R.array.intro_titles);
		contents = resources.getStringArray(R.array.intro_contents);
		images = resources.getStringArray(R.array.intro_image_name);

		introAdapter = new IntroPagerAdapter(activity, titles, contents, images);
		viewPager.setAdapter(introAdapter);
		indicator.setViewPager(viewPager);
	}

	/**
	 * find id views
	 */
	private void findViews(View view){
		viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		registerButton = (RelativeLayout) view.findViewById(R.id.btn_register);
		detectProgress = (ProgressBar) view.findViewById(R.id.progress_detect);
		//set action
		registerButton.setOnClickListener(registerClickListener);
	}

	/**
	 * detect phone number and country code
	 */
	private void detectPhoneAndCountry(){
		// The SIM number is formatted as E164, then normalized. Without a SIM number, only the
		// region is taken from the network code. If that is null too, countryCode stays "VN" and
		// phoneNumber stays null.
		Phonenumber.PhoneNumber simNumber = PhoneNumberHelper.getInstant().getPhoneNumberFromSim(app);
		String region;
		if(simNumber != null){
			PhoneNumberUtil phoneUtil = app.getCloudMessaging();
			phoneNumber = PhoneNumberHelper.getInstant().normalizeNumber(
					phoneUtil.format(simNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
			region = phoneUtil.getRegionCodeForNumber(simNumber);
		}else {
			region = PhoneNumberHelper.getInstant().getRegionCodeFromNetworkCode(app);
			if(region == null){
				return;
			}
		}
		countryCode = region;
	}

	// endregion

	// region ========== interface of fragment ==========

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (LoginActivity) activity;
		this.app = (ApplicationController)this.activity.getApplicationContext();
		this.resources = this.activity.getResources();
		// The host must implement RegisterListener; otherwise attaching fails with a
		// ClassCastException.
		try {
			listener = (RegisterListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.resources = getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_introduce, container, false);
		// Runs on every view creation, before the views exist. Its results are read only when
		// register is clicked.
		detectPhoneAndCountry();
		findViews(view);

		loadIntroPages();
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so clicks after detach never reach the old activity.
		listener = null;
	}

	@Override
	public void onItemClick2(View view, Object item, int pos)
	{
		// Only pos 135 requests registration; every other value is ignored.
		switch (pos) {
			case 135:
				if(listener != null)
					listener.onRegisterRequested(phoneNumber, countryCode);
			break;
			default:
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		activeListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		activeListener = this;
		AppLogger.info(TAG, "isSaveInstanceState:" + savedState + " isDetectPhoneNumberFaile:" + detectFailed + " isLoginDone:" + loginDone);
		// Cleared after logging, so register clicks notify again once resumed.
		savedState = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Set after the superclass call, so the click listener stops notifying from this point.
		savedState = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels pending requests tagged "requestDetect" when the fragment stops.
		VolleyRequestManager.getInstance(activity).cancelPendingRequests("requestDetect");
	}

	// endregion
}
