/*
 * Holds a consent panel with accept and decline buttons; the view starts invisible. On the first
 * global layout it finds the panel, sizes it, wires the buttons and sets ready. Either button
 * hides the panel with an animation and calls the matching listener method at once, without
 * waiting for the animation to end. Each layout pass that changes bounds resizes the panel again.
 * It also re-adds this view as its parent's last child and then moves the first MessageView after
 * it. That draws this view above its siblings but below that message.
 */
package com.veltania.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.places.AnimRes;
import app.places.Ids;
import app.billing.MapUtils;

import com.veltania.core.widgets.TextWidget;

public class UserConsentView extends FrameLayout {
    private static final String TAG = UserConsentView.class.getSimpleName();

    public interface ConsentListener {
        void onAccept();

        void onDecline();
    }

    private boolean ready;

    private LinearLayout panel;
    private Animation showAnimation;
    private Animation hideAnimation;
    private ConsentListener listener;

    private boolean pendingShow = false;

    public UserConsentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public UserConsentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // In the layout editor nothing is loaded or registered, so the animations and panel stay
        // null.
        if (isInEditMode())
            return;

        setVisibility(INVISIBLE);
        showAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.SHOW);
        hideAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.HIDE);

        // add listener that will take care of ready flag as well
        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                panel = (LinearLayout) findViewById(Ids.panel);
                updateLayout();

                ImageButton acceptButton = (ImageButton) findViewById(Ids.acceptButton);
                acceptButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is called right after the hide animation starts, not when
                        // it ends.
                        hide();
                        if (listener != null) {
                            listener.onAccept();
                        }
                    }
                });
                ImageButton declineButton = (ImageButton) findViewById(Ids.declineButton);
                declineButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hide();
                        if (listener != null) {
                            listener.onDecline();
                        }
                    }
                });

                // The listener removes itself, so the buttons are wired only once.
                ready = true;
                MapUtils.removeLayoutListener(getRootView(), this);
                if (pendingShow) {
                    show();
                    pendingShow = false;
                }
            }
        });
    }

    private void show() {
        setVisibility(VISIBLE);
        panel.startAnimation(showAnimation);
    }

    /**
     * Text sizes follow the smaller display side. Panel width is 60% of the bigger side in
     * landscape and 90% of the smaller side otherwise. Example on 1080x1920: title 54px, body 38px
     * (1080 / 28 rounded down), and a panel 1152px wide in landscape or 972px in portrait.
     */
    private void updateLayout() {
        // onLayout can call this before the layout callback has assigned panel.
        if (panel == null)  // panel not looked up yet
            return;

        boolean landscape = MapUtils.isLandscape();

        DisplayMetrics dm = MapUtils.displayMetrics;
        int small = Math.min(dm.widthPixels, dm.heightPixels);
        int big = Math.max(dm.widthPixels, dm.heightPixels);

        TextWidget title = (TextWidget) findViewById(Ids.consentTitle);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, small / 20);
        TextView text = (TextView) findViewById(Ids.consentText);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, small / 28);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
        if (landscape) {
            lp.width = (int)(big * 0.6f);
        } else {
            lp.width = (int)(small * 0.9f);
        }
        panel.setLayoutParams(lp);
    }

    public void hide() {
        // The end listener is replaced on every call. If panel is still null, no animation runs
        // and the visibility is left unchanged.
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (panel != null) {
            panel.startAnimation(hideAnimation);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // When the layout changes, re-add this view as the last child so it is drawn over
        // its siblings, then move a message view (if any) above it.
        if (changed) {
            updateLayout();

            // move this one on top
            ViewGroup parent = (ViewGroup) getParent();
            // Removing and re-adding the view makes it the last child, which is drawn above the
            // others.
            parent.removeView(this);
            parent.addView(this);

            // keep a message view above us if exists
            for (int i = 0; i < parent.getChildCount(); ++i) {
                View child = parent.getChildAt(i);
                if (child instanceof MessageView) {
                    parent.removeView(child);
                    parent.addView(child);
                    break;
                }
            }
        }

        Log.v(TAG, String.format("onLayout: %d, %d, %d, %d - %d", left, top, right, bottom, changed ? 1 : 0));
    }
}
