/*
 * Runs the splash sequence: a spinner turns endlessly, two side images slide apart, and the logo
 * scales up. The sequence then presses the logo by itself and finishes, unless the user taps the
 * logo first. setup must come first: it stores the listener, applies the orientation layout and
 * registers a one-shot layout listener. That listener looks up the spinner and logo and reports
 * onReady. startAnimations reads those views, so it must be called only after onReady. The clicked
 * flag is shared by the logo's tap handler and the animation chain, so that a tap stops the
 * automatic onFinish.
 */
package com.veltania.core.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.model.Ad;
import app.places.Ids;
import app.places.StringIds;
import app.billing.MapUtils;

import com.veltania.adnow.widgets.AdWidget;
import com.veltania.adnow.widgets.SmallAdWidget;
import com.veltania.adnow.widgets.SplashAdWidget;

public class SplashScreenView extends FrameLayout {
    public interface SplashListener {
        void onReady();
        void onClick();
        void onFinish();
        void onAdClick(Ad ad);
    }
    /**
     * The callbacks below call this without a null check, so setup needs a non-null listener.
     */
    private SplashListener listener;

    private ImageView spinner;
    private ImageView logo;
    private SmallAdWidget smallAd;
    private SplashAdWidget splashAd;

    /**
     * Set by a logo tap. It is checked before the scale starts, when it starts, when it ends, and
     * again just before the delayed onFinish.
     */
    private boolean clicked = false;
    private boolean landscape = false;

    public SplashScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In landscape both ad widgets are hidden and the view gets a fixed, centred size taken from
     * the display metrics. Portrait makes it fill its parent.
     */
    private void updateLayout() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        FrameLayout.LayoutParams lp;
        if (landscape) {
            lp = new FrameLayout.LayoutParams((int)(dm.heightPixels * 0.9), (int)(dm.widthPixels * 0.9), Gravity.CENTER);
            splashAd.setVisibility(View.GONE);
            smallAd.setVisibility(View.GONE);
        } else {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setLayoutParams(lp);
        // spinner is null until the first layout callback. Otherwise its rotation is stopped
        // whenever the layout is reapplied.
        if (spinner != null) {
            spinner.clearAnimation();
        }
    }

    public void setup(SplashListener listener) {
        this.listener = listener;
        this.landscape = MapUtils.isLandscape();

        // The ad widgets are looked up here, before layout, because updateLayout sets their
        // visibility right away.
        splashAd = (SplashAdWidget) findViewById(Ids.splashAd);
        smallAd = (SmallAdWidget) findViewById(Ids.smallAd);
        updateLayout();

        // listen for layout to setup dimens and paddings
        View rootView = getRootView();
        MapUtils.addLayoutListener(rootView, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                spinner = (ImageView) findViewById(Ids.spinner);
                logo = (ImageView) findViewById(Ids.logo);

                // The padding needs the logo's measured height, so it is set in the layout
                // callback. Example: a 400px-tall logo gets 60px at top and bottom.
                logo.setPadding(0, (int)(logo.getHeight() * 0.15f), 0, (int)(logo.getHeight() * 0.15f));
                logo.setSoundEffectsEnabled(false);
                // clicked is set before the listener calls, so the automatic chain can see it and
                // skip its own onFinish.
                logo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clicked = true;
                        SplashScreenView.this.listener.onClick();
                        SplashScreenView.this.listener.onFinish();
                    }
                });

                // setup ad widgets
                AdWidget.OnAdClickListener cl = new AdWidget.OnAdClickListener() {
                    @Override
                    public void onAdClick(Ad ad) {
                        SplashScreenView.this.listener.onAdClick(ad);
                    }
                };
                splashAd.setOnAdClickListener(cl);

                smallAd.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
                smallAd.setTextColor(Color.parseColor("#50FFFFFF"));
                smallAd.setText(MapUtils.getString(StringIds.AD_LABEL));
                smallAd.setOnAdClickListener(cl);

                // done
                View rootView = getRootView();
                MapUtils.removeLayoutListener(rootView, this);
                // onReady comes last, after spinner and logo are assigned, which startAnimations
                // depends on.
                SplashScreenView.this.listener.onReady();
            }
        });
    }

    /**
     * Timeline from this call: the logo scales from 1800 to 2200ms and is pressed 1000ms later.
     * onFinish follows 500ms after that, at about 3700ms, unless the logo has been tapped.
     */
    public void startAnimations() {
        // spinner
        int pivotX = spinner.getWidth() / 2;
        int pivotY = spinner.getHeight() / 2;
        RotateAnimation rotation = new RotateAnimation(0, 360, pivotX, pivotY);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setDuration(2000);
        spinner.startAnimation(rotation);

        // left and right parts
        ImageView lp = (ImageView) findViewById(Ids.leftPart);
        ImageView rp = (ImageView) findViewById(Ids.rightPart);
        // Each part slides out by 70% of its own width; a 200px part moves 140px. fillAfter keeps
        // both parts at their end positions.
        Animation slideLeftPart = new TranslateAnimation(0, -(lp.getWidth() * 0.7f), 0, 0);
        Animation slideRightPart = new TranslateAnimation(0, (rp.getWidth() * 0.7f), 0, 0);
        slideLeftPart.setDuration(2000);
        slideRightPart.setDuration(2000);
        slideLeftPart.setFillAfter(true);
        slideRightPart.setFillAfter(true);
        lp.startAnimation(slideLeftPart);
        rp.startAnimation(slideRightPart);

        slideLeftPart.setStartOffset(1000);
        slideRightPart.setStartOffset(1000);

        // logo scaling
        float s = 1.2f;
        // Scales the logo to 1.2 times its size around its centre (pivot 0.5 relative to itself),
        // and fillAfter keeps it at that size.
        Animation scale = new ScaleAnimation(1.0f, s, 1.0f, s, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(400);
        scale.setFillAfter(true);
        scale.setStartOffset(1800);

        // After a tap, the logo never scales and nothing finishes automatically, but the spinner
        // and the side parts keep running.
        if (clicked) {
            return;
        }
        logo.startAnimation(scale);

        // animation listener
        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (clicked) {
                    animation.cancel();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (clicked) {
                    return;
                }

                // press the logo after a delay, then finish shortly after unless clicked
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        logo.setPressed(true);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // clicked is checked again because a tap during the 1500ms wait
                                // has already called onFinish.
                                if (!clicked) {
                                    listener.onFinish();
                                }
                            }
                        }, 500);
                    }
                }, 1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * The layout is recomputed only when the orientation actually changes.
     */
    public void setLandscape(boolean landscape) {
        if (this.landscape != landscape) {
            this.landscape = landscape;
            updateLayout();
        }
    }
}
