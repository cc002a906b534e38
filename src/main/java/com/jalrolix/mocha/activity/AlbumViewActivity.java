/*
 * Shows an album preview screen. onCreate first sets up a toolbar whose back button calls
 * onBackPressed, then copies the launching intent's extras into fields, and only when
 * fragment_type is 0 fills fragment_container with an AlbumPreviewFragment built from the contact
 * type and phone number. onInviteClicked2 hands back the hire_remove_btn extra.
 */
package com.jalrolix.mocha.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.gallery.viewer.AlbumPreviewFragment;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class AlbumViewActivity extends BaseSlidingFragmentActivity implements AlbumPreviewFragment.AlbumPreviewListener{
	private static String logTag = AlbumViewActivity.class.getSimpleName();
	private int fragmentType;
	private String threadName;
	private ArrayList<ImageProfile> imageList;
	private boolean hireRemoveBtn;
	private int currentImage, contactType;
	private String phoneNumber;

	public AlbumViewActivity() {
		fragmentType = 0;
	}

    /**
     * Each extra is read once, with defaults for absent keys: current image 0, hire_remove_btn
     * true, fragment_type 0, contact_type 1; the image list, thread name and phone number stay
     * null if missing.
     */
    private void addNewContact() {
		if (getIntent() != null) {
			imageList = (ArrayList<ImageProfile>) getIntent().getSerializableExtra("list_image");
			currentImage = getIntent().getIntExtra("current_image", 0);
			threadName = getIntent().getStringExtra("thread_name");
			hireRemoveBtn = getIntent().getBooleanExtra("hire_remove_btn", true);
			fragmentType = getIntent().getIntExtra("fragment_type", 0);
			contactType = getIntent().getIntExtra("contact_type", 1);
			phoneNumber = getIntent().getStringExtra("phone_number");
		}
    }

	private void openInviteFriend() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService("layout_inflater");
		View abView = findViewById(R.id.tool_bar);
		setToolBar(abView);
		setCustomViewToolBar(inflater.inflate(R.layout.ab_detail, null));
		ImageView ivMore = (ImageView) abView.findViewById(R.id.ab_more_btn);
		ivMore.setVisibility(View.GONE);
		ImageView ivBack = (ImageView) abView.findViewById(R.id.ab_back_btn);


		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	private void openRegisterVip() {
		if (fragmentType == 0) {
			// A null or empty phone_number is passed as "" so the fragment never receives null;
			// the swap is animated and kept off the back stack.
			replaceFragment(AlbumPreviewFragment.newInstance(contactType, TextUtils.isEmpty(phoneNumber) ? "" : phoneNumber), R.id.fragment_container,
					false, true);
		}
	}

	public boolean onInviteClicked2() {
		return hireRemoveBtn;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLogger.info(logTag, " onCreate ... ");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		trackScreenName(logTag);

		openInviteFriend();//viet toolbar
		// Must run before openRegisterVip, which reads fragmentType, contactType and phoneNumber
		// set here.
		addNewContact();
		openRegisterVip();
	}
}
