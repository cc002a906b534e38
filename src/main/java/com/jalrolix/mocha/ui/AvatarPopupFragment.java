/*
 * Shows one avatar in a full-screen, title-less dialog that closes on any touch. newInstance
 * stores the application, file path, url and activity straight into fields. onCreate falls back to
 * the activity's application when none was set, and onCreateView inflates the layout, binds the
 * image and error views and starts loading at once. Loading hands the url to AvatarLoader when it
 * is not empty, then asks for the path-based image with a listener that shows the bitmap or hides
 * the image on cancel. onDestroyView clears the image.
 */
package com.jalrolix.mocha.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.manager.AvatarLoader;

public class AvatarPopupFragment extends DialogFragment {
    private static final String TAG = "h";

    protected String avatarPath;
    protected String avatarUrl;

    protected BaseSlidingFragmentActivity activity;
    protected ApplicationController application;

    private ImageView avatarImage;
    private TextView errorText;

    private View inflateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.popup_avatar, container);

        avatarImage = (ImageView) rootView.findViewById(R.id.popup_avatar_image);

        errorText = (TextView) rootView.findViewById(R.id.popup_avatar_error_text);

        setDismissOnTouch(rootView);
        return rootView;
    }

    /**
     * Values go into fields rather than an arguments bundle, so after the system rebuilds the
     * fragment only application is restored, by onCreate.
     */
    public static AvatarPopupFragment newInstance(ApplicationController application, String path, String url,
                                                  BaseSlidingFragmentActivity activity) {
        AvatarPopupFragment ref = new AvatarPopupFragment();
        ref.application = application;
        ref.avatarPath = path;
        ref.activity = activity;
        ref.avatarUrl = url;
        ref.setCancelable(true);
        return ref;
    }

    private void loadAvatar() {
        // errorText starts hidden here and is handed to AvatarLoader with the path request below.
        errorText.setVisibility(View.GONE);
        AvatarLoader avatarManager = application.getAvatarManager();
        SimpleImageLoadingListener imageListener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A null bitmap leaves whatever the view already shows.
                if (loadedImage != null) {
                    avatarImage.setImageBitmap(loadedImage);
                }
                super.onLoadingComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // A cancelled load hides the image but keeps its space in the layout.
                avatarImage.setVisibility(View.INVISIBLE);
                super.onLoadingCancelled(imageUri, view);
            }
        };

        // The url request and the path request both target avatarImage; the url one is issued
        // first and is skipped for a null or empty url.
        if (!TextUtils.isEmpty(avatarUrl)) { // avatar http
            avatarManager.displayAvatarUrl(avatarUrl, avatarImage);
        }

        // load avatar from file path
        avatarManager.displayAvatar(avatarImage, avatarPath, errorText, imageListener);
    }

    private void setDismissOnTouch(View rootView) {
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the touch is not consumed, but the dialog is dismissed on the
                // first event of any kind, including the initial press.
                dismiss();
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers instances built without newInstance, where the field is still null.
        if (application == null) {
            application = (ApplicationController) getActivity().getApplication();
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, which is why
        // this comes before inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflateView(inflater, container);
        loadAvatar();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops the bitmap reference from the view before the view hierarchy is torn down.
        avatarImage.setImageBitmap(null);
        super.onDestroyView();
    }
}
