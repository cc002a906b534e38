/*
 * Builds a styled TextView in its constructor and hides it. Given a target that has a ViewGroup
 * parent, it wraps the target in a new FrameLayout at the target's old index and with its old
 * layout params, then adds the badge as the frame's second child so it draws on top. The position
 * and margin setters store their values and re-run applyPosition, which turns them into
 * FrameLayout gravity and margins. Until the badge sits in a FrameLayout those calls only store
 * values; show and hide only toggle visibility.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Small counter shown over a corner of another view (a red round label with white text). The
 * target view is put in a frame in its own place in its parent, so the badge can lie over it.
 * Hidden until show() is called.
 */
public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private int badgePosition = POSITION_TOP_RIGHT;
    private int horizontalMargin = 0;
    private int verticalMargin = 0;

    public BadgeView(Context context, View target) {
        super(context);
        // Sizes are given in dp and multiplied by the screen density, so on a density of 2 the
        // corner radius is 16 px, the side padding 8 px and the minimum width 32 px.
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(8 * density);
        setBackgroundDrawable(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        int pad = (int) (4 * density);
        setPadding(pad, 0, pad, 0);
        setMinWidth((int) (16 * density));
        // GONE rather than INVISIBLE, so until show() the frame lays the badge out as absent.
        setVisibility(View.GONE);
        // Without a target the badge stays unattached, and the position setters only store their
        // values until the badge is placed in some FrameLayout.
        if (target != null) attachTo(target);
    }

    private void attachTo(View target) {
        ViewParent parent = target.getParent();
        // A target with no parent, or whose parent is not a ViewGroup, is left alone and the badge
        // stays detached.
        if (!(parent instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) parent;
        // Index and layout params are read before removal so the frame takes the target's exact
        // slot and size rules; a target at index 2 leaves its siblings in the same order.
        int index = group.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        group.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        // The frame is added with the target's own params object, so the parent now sizes and
        // places the frame as it did the target.
        group.addView(container, index, params);
        // The target fills the frame and is added first, so the badge added after it is drawn
        // above it.
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Works here because the badge's params are now FrameLayout.LayoutParams.
        applyPosition();
    }

    /**
     * One of the POSITION_ constants: the corner of the target the badge lies on.
     */
    public void setBadgePosition(int position) {
        this.badgePosition = position;
        applyPosition();
    }

    /**
     * Distance in pixels from the target's sides (horizontal) and top or bottom (vertical).
     */
    public void setBadgeMargin(int horizontal, int vertical) {
        this.horizontalMargin = horizontal;
        this.verticalMargin = vertical;
        applyPosition();
    }

    private void applyPosition() {
        // Only FrameLayout.LayoutParams carry gravity; for an unattached badge nothing changes and
        // the stored values wait.
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.setMargins(horizontalMargin, verticalMargin, 0, 0);
                break;
            case POSITION_BOTTOM_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                lp.setMargins(horizontalMargin, 0, 0, verticalMargin);
                break;
            case POSITION_BOTTOM_RIGHT:
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                lp.setMargins(0, 0, horizontalMargin, verticalMargin);
                break;
            case POSITION_CENTER:
                lp.gravity = Gravity.CENTER;
                lp.setMargins(0, 0, 0, 0);
                break;
            // Any value that matches no constant falls back to top-right, so setBadgePosition(0)
            // places the badge as the default does.
            case POSITION_TOP_RIGHT:
            default:
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
                // With margins (6, 4), top-right gives left 0, top 4, right 6, bottom 0: the badge
                // sits 6 px in from the right edge and 4 px down from the top.
                lp.setMargins(0, verticalMargin, horizontalMargin, 0);
                break;
        }
        // Passing the same object back makes the changed gravity and margins take effect in a new
        // layout.
        setLayoutParams(lp);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
