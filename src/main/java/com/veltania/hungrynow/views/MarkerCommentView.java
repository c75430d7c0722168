/*
 * Shows a form for commenting on a map marker. The form holds the brand's image and colour, the
 * presenter's address text, a comment field and an e-mail field, and a submit button that sends
 * both texts through the presenter. bind stores the presenter and listener and adds message and
 * wait overlays, then leaves all view lookups and styling to the first global layout pass, which
 * removes itself when done. applyOrientation switches between a side navigation widget with a
 * horizontal content row and a bottom navigation widget with a vertical column, and setLandscape
 * reruns it when the flag changes. Both the back button and any answer to the thank-you popup end
 * in the listener's close().
 */
package com.veltania.hungrynow.views;

import android.content.Context;
import android.content.res.Resources;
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

import app.analytics.AnalyticsManager;
import app.billing.MapUtils;

import app.validation.EmailValidation;
import app.validation.RequiredValidation;
import app.validation.ViewHelper;

import com.veltania.core.views.MessageView;
import com.veltania.core.views.WaitView;
import com.veltania.core.widgets.EditWidget;
import com.veltania.core.widgets.TextWidget;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.controller.ReportPresenter;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

public class MarkerCommentView extends FrameLayout {

    /**
     * Callback given to bind. Besides what NavigationWidget.Callback supplies to the left and
     * bottom widgets, close() is called by the back button and by any answer to the thank-you
     * popup after a successful send.
     */
    public static abstract class CommentListener extends NavigationWidget.Callback {

        public abstract void close();

    }

    /**
     * Each view reference below stays null until the layout callback in bind runs;
     * applyOrientation checks containerLayout for null to tell that nothing can be resized yet.
     */
    private LinearLayout contentLayout;
    private ImageView selectedImage;
    @RequiredValidation(order=1, messageResourceId=R.string.error)
    private EditWidget commentWidget;
    private TextWidget addressText;
    @EmailValidation(order=1, messageResourceId=R.string.error)
    private EditWidget emailWidget;

    private CommentListener listener;

    private WaitView waitView;

    private ReportPresenter presenter;

    private LeftWidget leftWidget;
    private BottomWidget bottomWidget;

    private MessageView messageView;
    /**
     * These mirror what the message and wait overlays currently show, so the setters below act
     * only on a real change.
     */
    private boolean errorVisible = false;
    private boolean waitVisible = false;

    private ViewGroup containerLayout;
    private ViewGroup headerLayout;
    private LinearLayout editLayout;

    /**
     * Shows the network-unavailable popup or dismisses it, but only when the requested state
     * differs from errorVisible.
     */
    private void setErrorVisible(boolean visible) {

        if (errorVisible != visible) {

            if (visible) {

                messageView.showWithDefaultOptions(R.drawable.popup_network,
                        R.string.networkUnavailableTitle,
                        R.string.networkUnavailableDescription,
                        true,
                        new MessageView.AnswerListener() {

                            @Override
                            public void onAnswer(MessageView.Answer answer) {
                                // The user closed the popup, so the flag is cleared here; without
                                // this, errorVisible would stay true and a later failed send would
                                // skip showing the popup.
                                errorVisible = false;
                            }
                        });

            } else {

                messageView.dismiss();

            }

            errorVisible = visible;
        }
    }

    /**
     * The same change-only guard for the wait overlay, so a repeated show or hide is not passed on
     * to the WaitView.
     */
    private void setWaitVisible(boolean visible) {
        if (waitVisible != visible) {
            if (visible) {
                waitView.show();
            } else {
                waitView.hide();
            }
            waitVisible = visible;
        }
    }

    /**
     * Sizes are taken relative to the screen's shorter or longer side, so the result does not
     * depend on which way the device is held. With a 1080x1920 screen, landscape gives a 162 px
     * header (1080*0.15) and a 259 px comment box (1080*0.24); portrait gives 192 px (1920*0.1)
     * and 537 px (1920*0.28).
     */
    private void applyOrientation() {

        if (containerLayout == null) {
            return;
        }

        final Resources resources = getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();

        if (landscape) {

            final int minSize = Math.min(dm.widthPixels, dm.heightPixels);

            // Left padding equal to the side widget's width keeps the content clear of it;
            // getWidth returns zero until that widget has been laid out.
            containerLayout.setPadding(leftWidget.getWidth(), 0, 0, 0);
            headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (minSize * 0.15)));

            // The parent checks keep addView from throwing on a view that already has a parent and
            // skip removing a widget that is absent; the inactive widget is also set GONE.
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

            // In portrait, the bottom padding is 90% of the bottom widget's height, e.g. 140 px
            // gives 126.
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

        // The casts assume each of these views has a LinearLayout parent; the params objects are
        // changed in place below.
        final LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams)
                contentLayout.getLayoutParams();
        final LinearLayout.LayoutParams editLayoutParams = (LinearLayout.LayoutParams)
                editLayout.getLayoutParams();
        final LinearLayout.LayoutParams selectedImageParams = (LinearLayout.LayoutParams)
                selectedImage.getLayoutParams();
        final LinearLayout.LayoutParams commentWidgetParams = (LinearLayout.LayoutParams)
                commentWidget.getLayoutParams();

        if (landscape) {

            contentLayout.setOrientation(LinearLayout.HORIZONTAL);

            final int minSize = Math.min(dm.widthPixels, dm.heightPixels);

            contentLayoutParams.topMargin = 0;
            editLayoutParams.leftMargin = 0;
            selectedImageParams.gravity = Gravity.TOP;
            // The image is pinned to the top and pushed down by a fifth of its own height, e.g. a
            // 300 px image gets a 60 px margin.
            selectedImageParams.topMargin = (int) (selectedImage.getHeight() * 0.2);
            commentWidgetParams.height = (int) (minSize * 0.24F);

        } else {

            contentLayout.setOrientation(LinearLayout.VERTICAL);

            final int maxSize = Math.max(dm.widthPixels, dm.heightPixels);

            // A negative top margin of a fifth of the image height, e.g. -60 for a 300 px image,
            // shifts the content column up by that amount.
            contentLayoutParams.topMargin = (int) (selectedImage.getHeight() * -0.2);
            // Copies the right margin so the edit column is inset equally on both sides in
            // portrait.
            editLayoutParams.leftMargin = editLayoutParams.rightMargin;
            selectedImageParams.gravity = Gravity.CENTER;
            selectedImageParams.topMargin = 0;
            commentWidgetParams.height = (int) (maxSize * 0.28F);
        }
    }

    /**
     * bind seeds this from the app's landscape setting and the device orientation; after that it
     * changes only through setLandscape.
     */
    private boolean landscape = false;

    /**
     * Reapplies the layout only on an actual change. Before the first layout callback,
     * applyOrientation returns at once and the callback later applies the stored value.
     */
    public void setLandscape(boolean landscape) {
        if (this.landscape != landscape) {
            this.landscape = landscape;
            applyOrientation();
        }
    }

    /**
     * Only the XML-inflation constructors exist; bind must be called before the form does
     * anything.
     */
    public MarkerCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkerCommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds the overlays as the last children, so the FrameLayout draws them above the form, with
     * the wait view drawn over the message view.
     */
    public void bind(final ReportPresenter presenter,
                     final CommentListener listener) {

        this.presenter = presenter;
        this.listener = listener;

        messageView = (MessageView) View.inflate(getContext(), R.layout.message_view, null);
        addView(messageView);

        waitView = (WaitView) View.inflate(getContext(), R.layout.wait_view, null);
        addView(waitView);

        final ViewHelper viewHelper = new ViewHelper(this);

        // Set directly rather than through setLandscape, because the views applyOrientation needs
        // have not been looked up yet.
        landscape = AppConfig.getLandscapeModeOn() && MapUtils.isLandscape();

        // The work waits for a global layout so that the views it finds already have measured
        // sizes, which applyOrientation and the submit text padding read.
        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                containerLayout = (ViewGroup) findViewById(R.id.containerLayout);
                headerLayout = (ViewGroup) findViewById(R.id.headerLayout);

                leftWidget = (LeftWidget) findViewById(R.id.leftWidget);
                leftWidget.bindListeners(listener);

                bottomWidget = (BottomWidget) findViewById(R.id.bottomWidget);
                bottomWidget.bindListeners(listener);

                contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
                editLayout = (LinearLayout) findViewById(R.id.editLayout);

                selectedImage = (ImageView) findViewById(R.id.selectedImage);
                commentWidget = (EditWidget) findViewById(R.id.commentWidget);
                addressText = (TextWidget) findViewById(R.id.addressText);
                emailWidget = (EditWidget) findViewById(R.id.emailWidget);

                applyOrientation();

                DisplayMetrics dm = MapUtils.displayMetrics;

                final int minSize = Math.min(dm.widthPixels,
                        dm.heightPixels);

                TextWidget titleText = (TextWidget) findViewById(R.id.titleText);
                TextWidget sectionText = (TextWidget) findViewById(R.id.sectionText);

                // Text sizes are integer fractions of the shorter screen side, in raw pixels. For
                // a 1080 px side the title is 67 (1080/16 floored), the section 45 and the body
                // font 41.
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize / 16);
                sectionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize / 24);

                float fontSize = minSize / 26;

                addressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                commentWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                emailWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                // set the address text
                addressText.setText(presenter.getAddressText());

                // set the email if exists
                String customId = AnalyticsManager.getInstance().getCustomId();

                // A null id leaves the e-mail field at its layout default; otherwise the field is
                // prefilled with it.
                if (customId != null) {
                    emailWidget.setText(customId);
                }

                // get the brand
                Brand brand = presenter.getBrand();

                // With no brand, the address colour and image keep their layout defaults.
                if (brand != null) {

                    // One snake-case brand name feeds both the colour lookup and the drawable
                    // name, e.g. "pizza_place" looks up "popup_pizza_place".
                    String brandName = brand.getSnakeCaseName();

                    addressText.setTextColor(MapUtils.getColorByName(brandName));

                    int resId = MapUtils.getDrawableId("popup_" + brandName);

                    selectedImage.setImageResource(resId);
                }

                // refresh location
                presenter.refreshLocation();

                // view validation
                viewHelper.init();

                ImageButton submitButton = (ImageButton) findViewById(R.id.submitButton);

                submitButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Any invalid field blocks sending: focus moves to the first view in the
                        // returned list and nothing is sent.
                        if (viewHelper.getInvalidViews() != null) {

                            ((View) viewHelper.getInvalidViews().get(0)).requestFocus();

                        } else {

                            // The wait overlay stays up until onComplete hides it, whether the
                            // send succeeds or fails.
                            setWaitVisible(true);

                            presenter.sendReport(
                                    commentWidget.getTextString(),
                                    emailWidget.getTextString(),
                                    new ReportPresenter.ReportCallback() {

                                        @Override
                                        public void onComplete(Exception ex) {

                                            setWaitVisible(false);

                                            // Any exception is shown as the network-unavailable
                                            // popup, and the form stays open for another try.
                                            if (ex != null) {

                                                setErrorVisible(true);

                                            } else {

                                                // send the thank you message
                                                messageView.showWithDefaultOptions(
                                                        0,
                                                        R.string.thankYou,
                                                        R.string.underValidation,
                                                        true,
                                                        new MessageView.AnswerListener() {

                                                            @Override
                                                            public void onAnswer(MessageView.Answer answer) {

                                                                // Any answer to the thank-you popup closes the form.
                                                                MarkerCommentView.this.listener.close();
                                                            }
                                                        });
                                            }
                                        }
                                    });
                        }
                    }
                });

                findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        // Back closes the form without validating or sending.
                        MarkerCommentView.this.listener.close();
                    }
                });

                TextWidget submitText = (TextWidget) findViewById(R.id.submitText);

                submitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                // Right padding is 15% of the label's measured width, e.g. 200 px gives 30.
                submitText.setPadding(0, 0, (int) (submitText.getWidth() * 0.15F), 0);

                // Removing the listener makes the setup run once; left in place, each later layout
                // would rebind the listeners and reset the fields' text.
                MapUtils.removeLayoutListener(getRootView(), this);
            }
        });
    }
}
