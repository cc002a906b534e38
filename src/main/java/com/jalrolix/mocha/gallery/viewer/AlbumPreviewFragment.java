/*
 * Shows one album of profile images in a grid and opens a full-screen preview when a cell is
 * tapped. The arguments pick whose album it is. Each onResume reloads the list from the app's
 * managers by contact type, registers an upload listener that onPause removes, and rebuilds the
 * grid through showImages. Upload results and results returned from the preview screen replace or
 * redraw the same images field. An empty album makes the screen close itself through the host's
 * back action. The host must be an AlbumViewActivity that also implements AlbumPreviewListener.
 */
package com.jalrolix.mocha.gallery.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrolix.mocha.activity.AlbumViewActivity;
import com.jalrolix.mocha.activity.PreviewImageProfileActivity;
import com.jalrolix.mocha.adapter.AlbumAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.Room;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.listener.MessageListener;
import com.jalrolix.mocha.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * AlbumPreviewFragment represents a fragment interface for previewing an album.
 * This fragment interacts with its parents via {@link AlbumPreviewListener} interface
 * (which must be implemented by parents).
 */
public class AlbumPreviewFragment extends Fragment {
	private static final String logTag = "a";
	private AlbumPreviewListener listener;
	TextView titleView;
	private View rootView;
	private MessageListener uploadListener;
	private GridView gridView;
	private AlbumAdapter adapter;
	private ArrayList<ImageProfile> images;
	private String albumName;
	private ApplicationController app;
	private AlbumViewActivity activity;
	/**
	 * Created in onResume and cleared in onDetach; while it is null, the grid is not redrawn after
	 * an upload.
	 */
	private Handler handler;
	private String phoneNumber;
	/**
	 * Selects whose album is shown: 0 is the current account, 1 is a room found by phone number,
	 * and any other value is a contact. It stays 0 when no arguments are given.
	 */
	private int contactType = 0;
	/**
	 * Use this factory method to create a new instance
	 * of this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment AlbumPreviewFragment.
	 */
	public static AlbumPreviewFragment newInstance(int contactType, String phoneNumber) {
		AlbumPreviewFragment fragment = new AlbumPreviewFragment();
		Bundle args = new Bundle();
		args.putString("phone_number", phoneNumber);
		args.putInt("contact_type", contactType);
		fragment.setArguments(args);
		return fragment;
	}

	public AlbumPreviewFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			phoneNumber = getArguments().getString("phone_number");
			contactType = getArguments().getInt("contact_type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_album_preview, container, false);
		findViews();
		// albumName is still unset on the first creation, so showImages sets the title again after
		// onResume loads the album.
		setupTitle();
		initUploadListener();
		return rootView;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Both casts depend on the host: a host that is not an AlbumViewActivity fails here with a
		// ClassCastException, and one that does not implement AlbumPreviewListener gets the
		// RuntimeException below.
		this.activity = (AlbumViewActivity) getActivity();
		app = (ApplicationController) this.activity.getApplication();
		if (activity instanceof AlbumPreviewListener) {
			listener = (AlbumPreviewListener) activity;
		} else {
			throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppLogger.warn(logTag, "onConfigurationChanged");
		showImages();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
		handler = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		AppLogger.warn(logTag, "onPause");
		ListenerManager.getInstance().removeUploadListener(uploadListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading before showImages means the grid reflects the managers' current data each time
		// the screen returns to the foreground.
		loadAlbum();
		if (handler == null) {
			handler = new Handler();
		}
		ListenerManager.getInstance().addUploadListener(uploadListener);
		showImages();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLogger.warn(logTag, "Flag 1" + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			AppLogger.warn(logTag, "Flag 2");
			if (requestCode == 1) {
				AppLogger.warn(logTag, "Flag 3");
				// A result for request code 1 replaces the whole image list with the serialized
				// list in the "data" extra; nothing is merged.
				ArrayList<ImageProfile> listImagesNewer = (ArrayList<ImageProfile>) data.getSerializableExtra("data");
				images = listImagesNewer;
				// With no adapter yet the grid is built from scratch; otherwise the existing
				// adapter is reattached and given the new list.
				if (adapter == null) {
					showImages();
				} else {
					gridView.setAdapter(adapter);
					adapter.setItems(images);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	private void openPreview(int position) {
		// Substituting an empty list keeps the "list_image" extra non-null.
		if (images == null) {
			images = new ArrayList<>();
		}
		Intent intent = new Intent(activity.getApplication(), PreviewImageProfileActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("list_image", images);
		intent.putExtra("current_image", position);
		intent.putExtra("thread_name", albumName);
		intent.putExtra("hire_remove_btn", activity.onInviteClicked2());
		intent.putExtra("contact_type", contactType);
		intent.putExtra("phone_number", phoneNumber);
		activity.startActivity(intent);

	}

	private void initUploadListener() {
		uploadListener = new MessageListener() {
			@Override
			public void onUploadSuccess(ImageProfile response) {
				AppLogger.info(logTag, "onUploadSuccess");
			}

			@Override
			public void onUploadEnd(int type, ArrayList<ImageProfile> images, String reason) {
				AppLogger.info(logTag, "type= " + type + ". onUploadEnd");
				// Type 3 is handled as success, type 2 as a failure with a reason text, and any
				// other type as a plain failure.
				if (type == 3) {
					// The toast depends on the count: 3 images use the first success string
					// formatted with 3, a single image uses the second string, and a null or empty
					// list uses a third string with no count.
					if (images != null && !images.isEmpty()) {
						int size = images.size();
						if (size > 1) {
							activity.showToast(String.format(getString(R.string.upload_image_profile_success), size),
									1);
						} else {
							activity.showToast(String.format(getString(R.string.upload_image_profile_success2), size),
									1);
						}
					} else {
						activity.showToast(R.string.upload_image_profile_success3);
					}
					// Only album type 0 is redrawn. The redraw is posted through the handler, so
					// it runs on the thread that created the handler, and it uses the fragment's
					// images field rather than the list passed to this callback.
					if (contactType == 0 && handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (adapter == null) {
									showImages();
								} else {
									gridView.setAdapter(adapter);
									adapter.setItems(AlbumPreviewFragment.this.images);
									adapter.notifyDataSetChanged();
								}
							}
						});
					}
				} else if (type == 2) {
					String reasonEncoded = reason;
					try {
						// Encoding each character back to its ISO-8859-1 byte and decoding those
						// bytes as UTF-8 restores UTF-8 text that was read as Latin-1. A null
						// reason throws here and is caught below; reasonEncoded stays null, so the
						// generic failure toast is shown.
						reasonEncoded = new String(reason.getBytes("ISO-8859-1"), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						AppLogger.error(logTag, "onUploadExceeded UnsupportedEncodingException", e);
					} catch (Exception e) {
						AppLogger.error(logTag, "onUploadExceeded Exception", e);
					}
					if (!TextUtils.isEmpty(reasonEncoded)) {
						activity.showToast(reasonEncoded, 1);
					} else {
						activity.showToast(R.string.upload_image_profile_fail);
					}
				} else {
					activity.showToast(R.string.upload_image_profile_fail);
				}
			}

			@Override
			public void onUploadFail(ImageProfile response) {
				AppLogger.info(logTag, "onUploadFail");
			}
		};
	}

	private void findViews() {
		gridView = (GridView) rootView.findViewById(R.id.image_grid);
	}

	private void loadAlbum() {
		ArrayList<ImageProfile> folder;
		// Each branch sets both the title and the list. For types 1 and 2 the lookup by
		// phoneNumber must find an entry, because its result is used directly.
		if (contactType == 0) {
			albumName = app.getAccountManager().getCurrentAccount().getName();
			folder = app.getStatisticsManager().getImageProfiles();

		} else if (contactType == 1) {
			Room room = app.getContactManager().findContactInfo(phoneNumber);
			albumName = room.getExtra();
			folder = room.getImages();
		} else {
			ContactModel contact = app.getContactManager().getPhoneNumberByKey(phoneNumber);
			albumName = contact.getName();
			folder = contact.getImages();
		}
		images = folder;
	}

	private void showImages() {
		titleView.setText(albumName);
		// A new adapter is built on every call, which includes each resume and each configuration
		// change.
		if (images != null && !images.isEmpty()) {
			gridView.setVisibility(View.VISIBLE);
			adapter = new AlbumAdapter(images, (ApplicationController) activity.getApplication());
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
					openPreview(pos);
				}
			});
		} else {
			// An empty or missing album closes the screen through the host's back action instead
			// of showing an empty grid.
			gridView.setVisibility(View.GONE);
			activity.onBackPressed();
		}
	}


	private void setupTitle() {
		View toolbar = activity.getToolbar();
		titleView = (TextView) toolbar.findViewById(R.id.ab_title);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(albumName);
	}


	/**
	 * Has no methods; onAttach only checks that the host implements it.
	 */
	public interface AlbumPreviewListener {
	}
}
