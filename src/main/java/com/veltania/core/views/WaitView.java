/*
 * Shows a spinner overlay that stays invisible until show is called and its first global layout
 * has run. A show before that layout only sets pendingShow, and the layout callback, after looking
 * up the spinner and setting ready, performs the deferred show. hide cancels any pending show,
 * stops the spin and makes the view GONE.
 */
package com.veltania.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.places.AnimRes;
import app.places.Ids;
import app.billing.MapUtils;

public class WaitView extends FrameLayout {
    private ImageView spinner;
    private boolean ready = false;

    private boolean pendingShow = false;

    public WaitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            setVisibility(View.INVISIBLE);
        }
        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                spinner = (ImageView) findViewById(Ids.waitSpinner);
                // The listener removes itself, so the lookup and ready flag are set once.
                ready = true;
                MapUtils.removeLayoutListener(getRootView(), this);

                if (pendingShow) {
                    show();
                    pendingShow = false;
                }
            }
        });
    }

    public void hide() {
        // Clearing pendingShow means a hide before the first layout also cancels a show that was
        // deferred.
        pendingShow = false;
        if (spinner != null)
            spinner.clearAnimation();
        setVisibility(View.GONE);
    }

    public void show() {
        if (!ready) {
            pendingShow = true;
            return;
        }
        setVisibility(View.VISIBLE);

        // The spin animation is loaded again on each show and started on the spinner found during
        // layout.
        Animation spin = AnimationUtils.loadAnimation(getContext(), AnimRes.SPIN);
        spinner.startAnimation(spin);
    }

    public WaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
}
