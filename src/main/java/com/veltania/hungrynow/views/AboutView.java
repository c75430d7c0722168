/*
 * Lays out the About screen for either orientation and wires its buttons to an AboutListener.
 * bindListener records the orientation and registers a one-shot global-layout callback on the root
 * view. On the first layout pass, that callback looks up the child views, binds the listener to
 * the side and bottom navigation widgets, applies the orientation layout, sizes the title and
 * starts a looping frame animation on the film button. Before that callback runs, updateLayout
 * does nothing, so setLandscape only records the flag until the views have been found.
 */
package com.veltania.hungrynow.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.billing.MapUtils;

import com.veltania.core.widgets.TextWidget;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

import java.util.Locale;

public class AboutView extends FrameLayout {
    /**
     * Shared with the navigation widgets and the click handlers, which call it through
     * AboutView.this.listener.
     */
    private AboutListener listener;
    private ViewGroup containerLayout;
    private ViewGroup headerLayout;
    private LeftWidget leftWidget;
    private BottomWidget bottomWidget;
    private boolean landscape = false;

    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * In landscape the left widget is attached and shown and the bottom widget removed; in
     * portrait the reverse. The header height is a fraction of the screen, e.g. on a 1080x1920
     * display it is 1080 * 0.15 = 162 px in landscape and 1920 * 0.10 = 192 px in portrait.
     */
    private void updateLayout() {
        if (containerLayout == null) {
            return;
        }

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        if (landscape) {
            final int smallSide = Math.min(dm.widthPixels, dm.heightPixels);

            // The left padding equals the side widget's current width, so the content starts to
            // the right of it.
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

            containerLayout.setPadding(0, 0, 0, 0);
            headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (bigSide * 0.10)));

            // Leaves room for the bottom widget, e.g. a 200 px widget gives 111 px of bottom
            // padding.
            containerLayout.setPadding(0, 0, 0, (int) (bottomWidget.getHeight() * 0.555));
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

    public void bindListener(final AboutListener listener) {
        this.listener = listener;
        // Landscape layout needs both the config switch and a landscape display; otherwise the
        // portrait layout is used.
        landscape = AppConfig.getLandscapeModeOn() && MapUtils.isLandscape();

        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                containerLayout = (ViewGroup) findViewById(R.id.containerLayout);
                headerLayout = (ViewGroup) findViewById(R.id.headerLayout);
                leftWidget = (LeftWidget) findViewById(R.id.leftWidget);
                leftWidget.bindListeners(AboutView.this.listener);
                bottomWidget = (BottomWidget) findViewById(R.id.bottomWidget);
                bottomWidget.bindListeners(AboutView.this.listener);
                updateLayout();

                // Integer division sizes the title in pixels, e.g. a 1080 px short side gives 1080
                // / 16 = 67 px.
                final int smallSide = Math.min(MapUtils.displayMetrics.widthPixels,
                        MapUtils.displayMetrics.heightPixels);

                final TextWidget titleText = (TextWidget) findViewById(R.id.titleText);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSide / 16);

                findViewById(R.id.backButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AboutView.this.listener.onBack();
                    }
                });

                final AnimationDrawable filmDrawable = new AnimationDrawable();
                // Adds 20 frames named with a five-digit index, from 00000 to 00019, each shown
                // for 40 ms, for an 800 ms loop.
                for (int i = 0; i < 20; ++i) {
                    filmDrawable.addFrame(MapUtils.getDrawableByName(String.format(Locale.ENGLISH,
                            "about_03_july_%05d", i)), 40);
                }

                final ImageButton filmButton = (ImageButton) findViewById(R.id._03july);
                filmButton.setImageDrawable(filmDrawable);
                filmDrawable.setOneShot(false);
                filmDrawable.start();
                filmButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AboutView.this.listener.onFilmClick();
                    }
                });

                // Unregistering at the end makes this setup run only on the first layout pass.
                MapUtils.removeLayoutListener(getRootView(), this);
            }
        });
    }

    /**
     * Re-lays out only when the orientation actually changes.
     */
    public void setLandscape(final boolean landscape) {
        if (this.landscape != landscape) {
            this.landscape = landscape;
            updateLayout();
        }
    }

    /**
     * The base methods throw a NullPointerException, so the listener passed to bindListener needs
     * to override the ones its screen can trigger.
     */
    public static class AboutListener extends NavigationWidget.Callback {
        public void onBack() {
            throw null;
        }

        public void onFilmClick() {
            throw null;
        }
    }
}
