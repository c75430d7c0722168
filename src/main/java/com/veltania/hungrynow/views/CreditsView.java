/*
 * Lays out the Credits screen for either orientation, scales its team and translator tables to the
 * screen size, and scrolls the credits past once before returning. bindListener records the
 * orientation and registers a one-shot global-layout callback. That callback looks up the views,
 * binds the navigation widgets, applies the orientation layout and sets the text sizes.
 * onWindowFocusChanged starts a ten-second upward scroll animation the first time the window gains
 * focus, and when the animation ends it calls the listener's onBack. bindListener therefore has to
 * run before focus arrives so that listener is set.
 */
package com.veltania.hungrynow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.billing.MapUtils;

import com.veltania.core.widgets.TextWidget;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

public class CreditsView extends FrameLayout {
    private CreditsListener listener;
    private ViewGroup containerLayout;
    private ViewGroup headerLayout;
    private LeftWidget leftWidget;
    private BottomWidget bottomWidget;
    private boolean landscape = false;

    public CreditsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreditsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Swaps the side widget (landscape) and the bottom widget (portrait) and sizes the header from
     * the short or long screen side, e.g. 15% of 1080 = 162 px in landscape or 10% of 1920 = 192
     * px in portrait.
     */
    private void updateLayout() {
        if (containerLayout == null) {
            return;
        }

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        if (landscape) {
            final int smallSide = Math.min(dm.widthPixels, dm.heightPixels);

            containerLayout.setPadding(leftWidget.getWidth(), 0, 0, 0);
            headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (smallSide * 0.15)));

            if (bottomWidget.getParent() != null) {
                removeView(bottomWidget);
            }
            bottomWidget.setVisibility(GONE);
            if (leftWidget.getParent() == null) {
                addView(leftWidget);
            }
            leftWidget.setVisibility(VISIBLE);
        }
        else {
            final int bigSide = Math.max(dm.widthPixels, dm.heightPixels);

            // Pads the bottom by 0.555 of the bottom widget's height, e.g. 111 px for a 200 px
            // widget.
            containerLayout.setPadding(0, 0, 0, (int) (bottomWidget.getHeight() * 0.555));
            headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (bigSide * 0.10)));
            if (leftWidget.getParent() != null) {
                removeView(leftWidget);
            }
            leftWidget.setVisibility(GONE);
            if (bottomWidget.getParent() == null) {
                addView(bottomWidget);
            }
            bottomWidget.setVisibility(VISIBLE);
        }
    }

    public void bindListener(final CreditsListener listener) {
        this.listener = listener;
        // Landscape layout is used only when the config switch is on and the display is landscape.
        landscape = AppConfig.getLandscapeModeOn() && MapUtils.isLandscape();

        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                containerLayout = (ViewGroup) findViewById(R.id.containerLayout);
                headerLayout = (ViewGroup) findViewById(R.id.headerLayout);
                leftWidget = (LeftWidget) findViewById(R.id.leftWidget);
                leftWidget.bindListeners(CreditsView.this.listener);
                bottomWidget = (BottomWidget) findViewById(R.id.bottomWidget);
                bottomWidget.bindListeners(CreditsView.this.listener);
                updateLayout();

                // All text sizes below scale from the short screen side so both orientations use
                // the same sizes.
                final int smallSide = Math.min(MapUtils.displayMetrics.widthPixels,
                        MapUtils.displayMetrics.heightPixels);
                final TextWidget titleText = (TextWidget) findViewById(R.id.titleText);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSide / 16);

                final TextWidget team = (TextWidget) findViewById(R.id._03JulyTeam);
                final TextWidget translators = (TextWidget) findViewById(R.id.translators);
                final TableLayout teamLayout = (TableLayout) findViewById(R.id._03JulyTeamLayout);
                final TableLayout translatorsLayout = (TableLayout) findViewById(R.id.translatorsLayout);
                // The headings use the one-argument setTextSize, e.g. 1080 / 12 = 90, while the
                // table values below pass pixel units explicitly.
                team.setTextSize(smallSide / 12.0F);
                translators.setTextSize(smallSide / 12.0F);

                // Each table row must be a TableRow with a TextWidget name at index 0 and a
                // TextView value at index 1; any other child type throws a ClassCastException.
                // Both cells get smallSide / 28, e.g. about 38.6 for a 1080 px side.
                for (int i = 0; i < teamLayout.getChildCount(); ++i) {
                    final TableRow row = (TableRow) teamLayout.getChildAt(i);
                    final TextWidget name = (TextWidget) row.getChildAt(0);
                    final TextView value = (TextView) row.getChildAt(1);
                    name.setTextSize(smallSide / 28.0F);
                    value.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSide / 28.0F);
                }

                for (int i = 0; i < translatorsLayout.getChildCount(); ++i) {
                    final TableRow row = (TableRow) translatorsLayout.getChildAt(i);
                    final TextWidget name = (TextWidget) row.getChildAt(0);
                    final TextView value = (TextView) row.getChildAt(1);
                    name.setTextSize(smallSide / 28.0F);
                    value.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSide / 28.0F);
                }

                findViewById(R.id.backButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        CreditsView.this.listener.onBack();
                    }
                });

                // Removing the callback after the first pass keeps the lookups and sizing from
                // repeating on later layouts.
                MapUtils.removeLayoutListener(getRootView(), this);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        final ScrollView scroll = (ScrollView) findViewById(R.id.creditsScroll);
        final LinearLayout creditsLayout = (LinearLayout) findViewById(R.id.creditsLayout);
        // The scroll starts once, when the window first gets focus.
        if (!hasWindowFocus || creditsLayout.getAnimation() != null) {
            return;
        }
        // Moves the credits from just below the scroll view's visible area to fully above it, e.g.
        // a 1500 px scroll and 3000 px content travel 4500 px in 10 s, or 450 px per second.
        // Fill-after keeps the last frame in place.
        final TranslateAnimation anim = new TranslateAnimation(0, 0, scroll.getHeight(),
                -creditsLayout.getHeight());
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(10L * 1000);
        anim.setFillAfter(true);
        creditsLayout.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ending the scroll leaves the screen through the same onBack path as the back
                // button.
                listener.onBack();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Re-lays out only when the orientation actually changes; before the first layout pass only
     * the flag is stored.
     */
    public void setLandscape(final boolean landscape) {
        if (this.landscape != landscape) {
            this.landscape = landscape;
            updateLayout();
        }
    }

    /**
     * The base onBack throws a NullPointerException, so the listener passed to bindListener needs
     * to override it, because both the back button and the end of the scroll call it.
     */
    public static class CreditsListener extends NavigationWidget.Callback {
        public void onBack() {
            throw null;
        }
    }
}
