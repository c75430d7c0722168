/*
 * Shows the photo step for adding or modifying a map marker: a square preview of the presenter's
 * photo, the brand image, and capture, next, quit and back buttons that pass their clicks to the
 * listener. bind adds a message overlay and leaves view lookup, the choice of title, button wiring
 * and the first preview to the first global layout pass, which removes itself. applyOrientation
 * swaps the side and bottom navigation widgets and also registers its own layout listener that
 * sizes the photo, brand image and capture button from the background's height. updatePhotoPreview
 * enables the next controls only when a photo exists.
 */
package com.veltania.hungrynow.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.billing.MapUtils;
import app.model2.EditAction;
import app.model2.EditSession;

import app.validation.ViewHelper;

import com.veltania.core.views.MessageView;
import com.veltania.core.widgets.TextWidget;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.controller.PhotoPresenter;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

public class MarkerPhotoView extends FrameLayout {

    /**
     * Callback for bind. close() is fired by the back button, capture() by the capture button and
     * next() by the next button; the quit button calls onLogoClick, which this class inherits from
     * NavigationWidget.Callback.
     */
    @SuppressWarnings("unused")
    public static abstract class PhotoListener extends NavigationWidget.Callback {

        public abstract void close();
        public abstract void capture();
        public abstract void next();
    }

    /**
     * These stay null until the layout callback in bind looks them up; applyOrientation's sizing
     * listener and updatePhotoPreview depend on them being set.
     */
    private ImageView photoBackground;
    private ImageView photoImage;

    private ImageView selectedImage;
    private ImageButton captureButton;
    private ImageButton nextButton;

    private PhotoListener listener;

    private TextWidget nextStep;

    private PhotoPresenter presenter;

    private LeftWidget leftWidget;
    private BottomWidget bottomWidget;

    private MessageView messageView;

    private ViewGroup containerLayout;
    private ViewGroup headerLayout;

    /**
     * Performs the same side/bottom navigation swap as the comment form, keyed on the shorter or
     * longer screen side. It returns early while containerLayout is still unset, leaving the
     * stored flag for the layout callback in bind. Each call that gets past that check registers
     * another sizing listener.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void applyOrientation() {

        if (containerLayout == null) {
            return;
        }

        final Resources resources = getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();

        if (landscape) {

            final int minSize = Math.min(dm.widthPixels, dm.heightPixels);

            containerLayout.setPadding(leftWidget.getWidth(), 0, 0, 0);
            headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (minSize * 0.15)));

            if (bottomWidget.getParent() != null) {
                removeView(bottomWidget);
            }
            bottomWidget.setVisibility(View.GONE);

            if (leftWidget.getParent() == null) {
                addView(leftWidget);
            }
            leftWidget.setVisibility(View.VISIBLE);

        } else {

            final int maxSize = Math.max(dm.widthPixels, dm.heightPixels);

            containerLayout.setPadding(0, 0, 0, (int) (bottomWidget.getHeight() * 0.9));
            headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (maxSize * 0.1)));

            if (leftWidget.getParent() != null) {
                removeView(leftWidget);
            }
            leftWidget.setVisibility(View.GONE);

            if (bottomWidget.getParent() == null) {
                addView(bottomWidget);
            }
            bottomWidget.setVisibility(View.VISIBLE);

        }

        // Positions are fractions of photoBackground's height h. With h = 800 this gives a 500x500
        // photo with a 20 px top margin, a 200 px full-width brand image at 424 and a 200 px
        // full-width capture button at 520.
        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {

            int passCount = 0;

            @Override
            public void onGlobalLayout() {

                int h = photoBackground.getHeight();

                // set photo properties
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        (int) (h * 0.625),
                        (int) (h * 0.625),
                        Gravity.CENTER_HORIZONTAL);

                params.topMargin = (int) (h * 0.025);

                photoImage.setLayoutParams(params);
                photoImage.setBackgroundColor(Color.GRAY);

                // set selected image new params
                FrameLayout.LayoutParams selectedImageParams = (FrameLayout.LayoutParams)
                        selectedImage.getLayoutParams();

                selectedImageParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                selectedImageParams.height = (int) (h * 0.25);
                selectedImageParams.topMargin = (int) (h * 0.53);

                // set capture button new params
                FrameLayout.LayoutParams captureButtonParams = (FrameLayout.LayoutParams)
                        captureButton.getLayoutParams();

                captureButtonParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                captureButtonParams.height = (int) (h * 0.25);
                captureButtonParams.topMargin = (int) (h * 0.65);

                // Because of the post-increment, the listener runs on three layout passes (0, 1,
                // then 2 > 1) before removing itself, so the sizes are recomputed from each new h
                // until then.
                if (passCount++ > 1) {
                    MapUtils.removeLayoutListener(getRootView(), this);
                }
            }
        });

    }

    private boolean landscape = false;

    public void setLandscape(boolean landscape) {
        if (this.landscape != landscape) {
            this.landscape = landscape;
            applyOrientation();
        }
    }

    public MarkerPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkerPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void bind(final PhotoPresenter presenter,
                     final PhotoListener listener) {

        this.presenter = presenter;
        this.listener = listener;

        messageView = (MessageView) View.inflate(getContext(), R.layout.message_view, null);
        addView(messageView);

        // set the initial orientation
        landscape = AppConfig.getLandscapeModeOn() && MapUtils.isLandscape();

        // Lookup and applyOrientation run inside the layout callback so that measured sizes are
        // available, as with the comment form.
        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                containerLayout = (ViewGroup) findViewById(R.id.containerLayout);
                headerLayout = (ViewGroup) findViewById(R.id.headerLayout);

                leftWidget = (LeftWidget) findViewById(R.id.leftWidget);
                leftWidget.bindListeners(listener);

                bottomWidget = (BottomWidget) findViewById(R.id.bottomWidget);
                bottomWidget.bindListeners(listener);

                photoBackground = (ImageView) findViewById(R.id.photoBackground);

                captureButton = (ImageButton) findViewById(R.id.captureButton);

                photoImage = (ImageView) findViewById(R.id.photoImage);
                selectedImage = (ImageView) findViewById(R.id.selectedImage);

                DisplayMetrics dm = MapUtils.displayMetrics;

                final int minSize = Math.min(dm.widthPixels, dm.heightPixels);

                applyOrientation();

                TextWidget titleText = (TextWidget) findViewById(R.id.titleText);
                TextWidget sectionText = (TextWidget) findViewById(R.id.sectionText);

                // Integer division in pixel units: with a 1080 px shorter side, the title is 67
                // px, the section 45 px and the next label 41 px.
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize / 16);
                sectionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize / 24);

                EditSession editSession = EditSession.getInstance();
                // A missing session or an ADD action shows the add title; any other action shows
                // the modify title.
                if (editSession != null && editSession.getAction() != EditAction.ADD) {
                    titleText.setText(MapUtils.getString(R.string.markerModify));
                } else {
                    titleText.setText(MapUtils.getString(R.string.markerAdd));
                }

                // validate the view
                new ViewHelper(MarkerPhotoView.this).init();

                Brand brand = presenter.getBrand();

                // Without a brand, the selected image keeps its layout drawable.
                if (brand != null) {

                    int resId = MapUtils.getDrawableId("popup_" + brand.getSnakeCaseName());

                    selectedImage.setImageResource(resId);
                }

                ImageButton quitButton = (ImageButton) findViewById(R.id.quitButton);

                quitButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Quit goes to the listener's onLogoClick rather than to close().
                        MarkerPhotoView.this.listener.onLogoClick();
                    }
                });

                captureButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        MarkerPhotoView.this.listener.capture();
                    }
                });

                nextStep = (TextWidget) findViewById(R.id.nextStep);
                nextButton = (ImageButton) findViewById(R.id.nextButton);

                nextButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        MarkerPhotoView.this.listener.next();
                    }
                });

                nextStep.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize / 26);
                nextStep.setPadding(0, 0, (int) (nextStep.getWidth() * 0.15F), 0);

                // Called here because nextButton, nextStep and photoImage have just been looked
                // up, so a photo the presenter already holds appears at once.
                updatePhotoPreview();

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) quitButton.getLayoutParams();

                // Copying the measured height into the width makes the quit button square, and a
                // quarter of that becomes padding on each side, e.g. 120 gives 30 px.
                params.width =  quitButton.getHeight();

                int pad = (int)(params.width * 0.25);

                quitButton.setPadding(pad, pad, pad, pad);

                findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        MarkerPhotoView.this.listener.close();
                    }
                });

                // Removed after one run so that listeners and titles are set only once.
                MapUtils.removeLayoutListener(getRootView(), this);
            }
        });
    }

    /**
     * A two-option confirmation; the caller's listener receives whichever answer is chosen.
     */
    public void showQuitDialog(MessageView.AnswerListener listener) {

        messageView.showWithOptions(
                R.drawable.popup_push_pin,
                R.string.attention,
                R.string.quitProcedure,
                R.string.quit,
                R.string.goBack,
                R.drawable.button_icon_cross,
                R.drawable.button_icon_add,
                true, listener);
    }

    /**
     * Centre-crops the presenter's bitmap to a square before showing it; e.g. 400x600 keeps the
     * 400x400 block starting at y = 100, and a square bitmap is shown as is. It needs the views
     * from the first layout callback, because photoImage and nextButton are null before then.
     */
    public void updatePhotoPreview() {

        Bitmap bmp = presenter.getPhoto();

        if (bmp != null) {
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            if (w < h) {
                bmp = Bitmap.createBitmap(bmp, 0, (h - w)/2, w, w);
            } else if (h < w) {
                bmp = Bitmap.createBitmap(bmp, (w - h)/2, 0, h, h);
            }
            photoImage.setImageBitmap(bmp);
            nextButton.setEnabled(true);
            nextStep.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
            nextStep.setEnabled(false);
        }
    }
}
