/*
 * Shows a rating panel that stays invisible until a listener is set and the first global layout
 * has run. That layout callback wires the two choice controls, rescales the panel and its text to
 * the screen, and sets ready. setRateListener then shows the panel at once, or sets pendingShow so
 * the layout callback shows it. A tap stores the choice and calls dismiss, which hides the view
 * and passes choice to the listener, after the hide animation where that animation is used.
 */
package com.veltania.core.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.places.AnimRes;
import app.places.Ids;
import app.billing.MapUtils;

import com.veltania.core.widgets.TextWidget;

public class RateView extends FrameLayout {
    public enum RateChoice {
        NOT_DEFINED, LATER, NOW
    }

    public interface RateListener {
        void onRateChoice(RateChoice choice);
    }

    private boolean ready = false;

    private FrameLayout content;
    private Animation showAnimation;
    private Animation hideAnimation;
    private RateListener listener;
    /**
     * Stays NOT_DEFINED until one of the two controls is tapped, so a direct call to dismiss
     * reports NOT_DEFINED.
     */
    private RateChoice choice = RateChoice.NOT_DEFINED;

    /**
     * Set when setRateListener runs before the first layout, and cleared by the layout callback
     * after its deferred show.
     */
    private boolean pendingShow = false;

    public RateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (!isInEditMode()) {
            setVisibility(View.INVISIBLE);
        }
        // Both animations are loaded once and reused for every show and dismiss.
        showAnimation = AnimationUtils.loadAnimation(context, AnimRes.SHOW);
        hideAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.HIDE);

        // add listener that will take care of ready flag as well
        View rootView = getRootView();
        // Children only have measured sizes once layout has run, and the scaling below reads those
        // sizes. The listener removes itself at the end, so the scaling is applied just once.
        MapUtils.addLayoutListener(rootView, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                TextWidget laterText = (TextWidget) findViewById(Ids.laterText);
                ImageButton nowButton = (ImageButton) findViewById(Ids.nowButton);

                laterText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        choice = RateChoice.LATER;
                        dismiss();
                    }
                });
                nowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        choice = RateChoice.NOW;
                        dismiss();
                    }
                });

                // set up percent scaling
                // target panel is 90% of the smaller screen side, corrected for current content size
                content = (FrameLayout) findViewById(Ids.container);
                DisplayMetrics dm = MapUtils.displayMetrics;
                float percent = 0.9f;
                // s is the factor that makes the container 90% of the smaller screen side.
                // Example: on a 1080x1920 screen with a 600px-wide container, s = 1080 * 0.9 / 600
                // = 1.62, so the container becomes 972px wide.
                float s = Math.min(dm.widthPixels, dm.heightPixels) * percent / content.getWidth();

                // correct for current size
                ImageView rateImage = (ImageView) findViewById(Ids.ratingImage);
                // The image height, the container width and height, and the later-text width are
                // all multiplied by the same s, so they keep the proportions they were laid out
                // with.
                rateImage.getLayoutParams().height = (int) (s * rateImage.getHeight());
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                lp.width = (int) (s * content.getWidth());
                lp.height = (int) (s * content.getHeight());
                lp = laterText.getLayoutParams();
                lp.width = (int) (s * laterText.getWidth());

                // manually set text sizes within panel
                TextWidget title = (TextWidget) findViewById(Ids.titleText);
                TextWidget text = (TextWidget) findViewById(Ids.bodyText);
                TextWidget notNow = (TextWidget) findViewById(Ids.noteText);

                // Text sizes follow this view's own smaller side, not the screen. With n = 1000,
                // integer division gives a 62px title, 45px body text and 50px for both the later
                // and note texts.
                int n = Math.min(getWidth(), getHeight());
                int textMargins = (int) (0.1 * n);
                title.setPadding(textMargins, 0, textMargins, 0);
                text.setPadding(textMargins, 0, textMargins, 0);

                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, n / 16);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, n / 22);
                laterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, n / 20);
                notNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, n / 20);

                // ready is set only after content has been assigned, because show animates
                // content.
                ready = true;

                View rootView = getRootView();
                MapUtils.removeLayoutListener(rootView, this);

                if (pendingShow) {
                    show();
                    pendingShow = false;
                }
            }
        });
    }

    /**
     * The show animation runs only on API levels above ICE_CREAM_SANDWICH_MR1; on older levels the
     * panel simply appears.
     */
    private void show() {
        setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            content.startAnimation(showAnimation);
        }
    }

    /**
     * The view ends up GONE either way, and a null listener just means no callback is made. When
     * the hide animation is used, the callback waits for onAnimationEnd.
     */
    public void dismiss() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // The listener on the shared hideAnimation is replaced on every call.
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.GONE);

                    if (listener != null)
                        listener.onRateChoice(choice);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            content.startAnimation(hideAnimation);
        } else {
            setVisibility(View.GONE);
            if (listener != null)
                listener.onRateChoice(choice);
        }
    }

    /**
     * Setting the listener is also what makes the panel appear. Calling this again once ready
     * shows the panel and starts its animation again.
     */
    public void setRateListener(RateListener listener) {
        this.listener = listener;
        if (ready) {
            show();
        } else {
            pendingShow = true;
        }
    }
}
