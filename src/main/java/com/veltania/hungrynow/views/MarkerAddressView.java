/*
 * Builds the screen for adding or editing a map marker's address. setup stores the
 * LocationPresenter and MarkerListener, adds message and wait overlays, then waits for the first
 * global layout pass. In that pass it finds the child views, sizes text from the smaller screen
 * side, fills the fields from the presenter and wires the buttons. applyLayout swaps between a
 * side LeftWidget in landscape and a BottomWidget in portrait. Next writes the four address fields
 * back to the presenter and calls goNext. showQuitDialog relies on setup having created
 * messageView.
 */
package com.veltania.hungrynow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.analytics.AnalyticsManager;
import app.billing.MapUtils;
import app.model2.EditAction;
import app.model2.EditSession;

import app.validation.EmailValidation;
import app.validation.RequiredValidation;
import app.validation.ViewHelper;

import com.veltania.core.views.MessageView;
import com.veltania.core.views.WaitView;
import com.veltania.core.widgets.EditWidget;
import com.veltania.core.widgets.TextWidget;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.controller.LocationPresenter;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

public class MarkerAddressView extends FrameLayout {

    /**
     * Receives the Back and Next actions. The same object is bound to the side and bottom widgets,
     * and the quit button calls its onLogoClick.
     */
    public static class MarkerListener extends NavigationWidget.Callback {

        public void goBack() { throw null; }
        public void goNext() { throw null; }

    }

    private MarkerListener listener;

    private MessageView messageView;

    private WaitView waitView;

    private ViewGroup containerLayout;
    private ViewGroup headerLayout;

    private LeftWidget leftWidget;
    private BottomWidget bottomWidget;

    private ImageView selectedImage;

    private EditWidget streetNumberWidget;

    /**
     * Street, postal code, city and location text carry a required rule and the email field an
     * email rule. The street number has no rule, so it may stay empty.
     */
    @RequiredValidation(messageResourceId = R.string.error, order = 1)
    private EditWidget streetWidget;

    @RequiredValidation(messageResourceId = R.string.error, order = 1)
    private EditWidget postalCodeWidget;

    @RequiredValidation(messageResourceId = R.string.error, order = 1)
    private EditWidget cityWidget;

    @RequiredValidation(messageResourceId = R.string.error, order = 1)
    private TextWidget locationText;

    @EmailValidation(messageResourceId = R.string.error, order = 1)
    private EditWidget emailWidget;

    private LocationPresenter addressData;

    public MarkerAddressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MarkerAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * setup assigns this flag directly instead of calling setLandscape, so the deferred layout
     * pass is what first applies it.
     */
    private boolean landscapeMode;

    /**
     * Until the first layout pass has found containerLayout, this returns at once, so setLandscape
     * only records the flag and the later pass applies it.
     */
    private void applyLayout() {
        if (containerLayout == null) return;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (landscapeMode) {
            // Landscape header height is 15% of the smaller screen side, e.g. 1080x1920 gives 162
            // px; the container is padded on the left by the side widget's measured width.
            int minSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            containerLayout.setPadding(leftWidget.getWidth(),0,0,0);
            headerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (minSize*0.15)));
            // The getParent checks keep addView from being handed a view that still has a parent,
            // which Android rejects with an exception.
            if (bottomWidget.getParent() != null) removeView(bottomWidget);
            bottomWidget.setVisibility(GONE);
            if (leftWidget.getParent() == null) addView(leftWidget);
            leftWidget.setVisibility(VISIBLE);
        }
        else {
            // Portrait header height is 10% of the larger side, e.g. 1920 gives 192 px; bottom
            // padding is 90% of the bottom widget's measured height.
            int maxSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            containerLayout.setPadding(0,0,0, (int) (bottomWidget.getHeight()*0.9));
            headerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (maxSize*0.1)));
            if (leftWidget.getParent() != null) removeView(leftWidget);
            leftWidget.setVisibility(GONE);
            if (bottomWidget.getParent() == null) addView(bottomWidget);
            bottomWidget.setVisibility(VISIBLE);
        }
    }

    /**
     * Re-lays out only on a real change, so repeated calls with the same value do nothing.
     */
    public void setLandscape(boolean value) {
        if (landscapeMode != value) {
            landscapeMode = value;
            applyLayout();
        }
    }

    /**
     * Expects the layout's children to be inflated already, since the quit button is looked up at
     * once and cast without a null check.
     */
    public void setup(LocationPresenter addressData, final MarkerListener listener) {

        this.addressData = addressData;
        this.listener = listener;

        final ImageButton quitButton = (ImageButton)findViewById(R.id.quitButton);
        quitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the listener field when clicked, so this always calls the listener stored
                // by the latest setup.
                MarkerAddressView.this.listener.onLogoClick();
            }
        });

        // Added after the inflated children, so the FrameLayout draws both overlays above the
        // form.
        messageView = (MessageView)View.inflate(getContext(), R.layout.message_view, null);
        addView(messageView);

        waitView = (WaitView)View.inflate(getContext(), R.layout.wait_view, null);
        addView(waitView);

        final ViewHelper viewHelper = new ViewHelper(this);

        // Landscape needs both the config switch and a landscape device; either one being false
        // gives the portrait layout.
        landscapeMode = AppConfig.getLandscapeModeOn() && MapUtils.isLandscape();
        // Sizes depend on measured views, so setup finishes after the first layout pass
        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {

                containerLayout = (ViewGroup)findViewById(R.id.containerLayout);
                headerLayout = (ViewGroup)findViewById(R.id.headerLayout);

                leftWidget = (LeftWidget)findViewById(R.id.leftWidget);
                leftWidget.bindListeners(MarkerAddressView.this.listener);

                bottomWidget = (BottomWidget)findViewById(R.id.bottomWidget);
                bottomWidget.bindListeners(MarkerAddressView.this.listener);

                // With 1080 as the smaller side, integer division gives a 67 px title, a 45 px
                // section label and 41 px field text. For the fields the division happens before
                // the float conversion, so the size is 41.0, not 41.54.
                DisplayMetrics displayMetrics = MapUtils.displayMetrics;
                int minSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

                applyLayout();

                TextWidget titleText = (TextWidget)findViewById(R.id.titleText);
                TextWidget sectionText = (TextWidget)findViewById(R.id.sectionText);

                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize / 16);
                sectionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize / 24);

                EditSession editSession = EditSession.getInstance();
                // A missing session counts as adding; only a session whose action is not ADD gets
                // the modify title.
                if (editSession == null || editSession.getAction() == EditAction.ADD)
                    titleText.setText(MapUtils.getString(R.string.markerAdd));
                else
                    titleText.setText(MapUtils.getString(R.string.markerModify));

                float textSize = minSize / 26;

                selectedImage = (ImageView)findViewById(R.id.selectedImage);
                streetNumberWidget = (EditWidget)findViewById(R.id.streetNumberWidget);
                streetWidget = (EditWidget)findViewById(R.id.streetWidget);
                postalCodeWidget = (EditWidget)findViewById(R.id.postalCodeWidget);
                cityWidget = (EditWidget)findViewById(R.id.cityWidget);
                locationText = (TextWidget)findViewById(R.id.locationText);
                emailWidget = (EditWidget)findViewById(R.id.emailWidget);

                streetNumberWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                streetWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                postalCodeWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                cityWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                locationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                emailWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)selectedImage.getLayoutParams();
                // A negative top margin of 20% of the image's measured height pulls it upward,
                // e.g. a 200 px image gets a margin of -40 px.
                layoutParams.topMargin = (int)(selectedImage.getHeight()*(-0.2));

                // The four address fields are filled only when the presenter calls onDone. The
                // coordinate text below is set straight away.
                MarkerAddressView.this.addressData.resolveAddress(new LocationPresenter.LocationReadyListener() {
                    @Override
                    public void onDone() {
                        streetNumberWidget.setText(MarkerAddressView.this.addressData.getSubThoroughfare());
                        streetWidget.setText(MarkerAddressView.this.addressData.getThoroughfare());
                        postalCodeWidget.setText(MarkerAddressView.this.addressData.getPostalCode());
                        cityWidget.setText(MarkerAddressView.this.addressData.getLocality());
                    }
                });

                locationText.setText(MarkerAddressView.this.addressData.formatCoordinates());

                // The email field is prefilled only when the analytics custom id is non-null;
                // otherwise it keeps its layout value.
                String email = AnalyticsManager.getInstance().getCustomId();
                if (email != null) emailWidget.setText(email);

                Brand brand = MarkerAddressView.this.addressData.getBrand();
                // Without a brand the image keeps its layout drawable.
                if (brand != null) {
                    // The drawable is chosen by a name built from the brand's snake-case name with
                    // a "popup_" prefix.
                    String drawableName = "popup_" + brand.getSnakeCaseName();
                    int drawableId = MapUtils.getDrawableId(drawableName);
                    selectedImage.setImageResource(drawableId);
                }

                // Runs after all fields are found and prefilled, so the helper sees their initial
                // contents.
                viewHelper.init();

                ImageButton nextButton = (ImageButton)findViewById(R.id.nextButton);

                nextButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Focus moves to the first invalid view and nothing is saved. The email
                        // value is never copied to the presenter, even when the fields are valid.
                        if (viewHelper.getInvalidViews() != null) {
                            viewHelper.getInvalidViews().get(0).requestFocus();
                            return;
                        }
                        MarkerAddressView.this.addressData.setSubThoroughfare(streetNumberWidget.getTextString());
                        MarkerAddressView.this.addressData.setThoroughfare(streetWidget.getTextString());
                        MarkerAddressView.this.addressData.setPostalCode(postalCodeWidget.getTextString());
                        MarkerAddressView.this.addressData.setLocality(cityWidget.getTextString());
                        MarkerAddressView.this.listener.goNext();
                    }
                });

                TextWidget nextStep = (TextWidget)findViewById(R.id.nextStep);
                nextStep.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                // Right padding is 15% of the label's measured width.
                nextStep.setPadding(0,0,(int)(nextStep.getWidth()*0.15f),0);

                FrameLayout.LayoutParams quitButtonParams = (FrameLayout.LayoutParams)quitButton.getLayoutParams();
                // Making the width equal to the measured height squares the quit button. The
                // padding is a quarter of that side, e.g. 120 px gives 30 px on each edge.
                quitButtonParams.width = quitButton.getHeight();

                int quitButtonPadding = (int)(quitButtonParams.width * 0.25);
                quitButton.setPadding(quitButtonPadding, quitButtonPadding, quitButtonPadding, quitButtonPadding);

                View backButton = findViewById(R.id.backButton);
                backButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MarkerAddressView.this.listener.goBack();
                    }
                });

                // The listener removes itself, so this block runs once. Without this, every later
                // layout pass would look up the views again, rebind listeners and reset texts.
                MapUtils.removeLayoutListener(getRootView(), this);
            }
        });

    }

    /**
     * Shows a two-choice prompt with quit and go-back labels and passes the user's answer to
     * answerListener.
     */
    public void showQuitDialog(MessageView.AnswerListener answerListener) {
        messageView.showWithOptions(R.drawable.popup_push_pin, R.string.attention, R.string.quitProcedure, R.string.quit,R.string.goBack,
                R.drawable.button_icon_cross, R.drawable.button_icon_add, true,
                answerListener);
    }

}
