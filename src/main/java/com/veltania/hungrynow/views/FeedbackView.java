/*
 * Shows a feedback form with email and message fields, a send button, and a side or bottom
 * navigation widget depending on orientation. bind adds the message and wait overlays at once,
 * then on the first global layout pass finds the child views, sizes text from the shorter screen
 * side, initialises a ViewHelper over this view, and wires the buttons. Send asks the helper for
 * invalid fields, shows the wait overlay, and passes both texts to presenter.sendFeedback. Its
 * callback hides the wait overlay and shows either a network-error message or a thank-you that
 * navigates back. errorVisible and waitVisible keep each overlay from being shown or hidden twice.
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
import com.veltania.hungrynow.controller.FeedbackPresenter;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

public class FeedbackView extends FrameLayout {
    private FeedbackNavigator navigator;
    private FeedbackPresenter presenter;

    private ViewGroup containerLayout;
    private ViewGroup headerLayout;

    private WaitView waitView;
    private MessageView messageView;

    private LeftWidget leftWidget;
    private BottomWidget bottomWidget;

    /**
     * The email must be present (order 1) and then be a valid address (order 2); the message must
     * be present. Both fields are assigned in bind before helper.init runs.
     */
    @EmailValidation(order = 2, messageResourceId = R.string.error)
    @RequiredValidation(order = 1, messageResourceId = R.string.error)
    private EditWidget emailWidget;
    @RequiredValidation(order = 1, messageResourceId = R.string.error)
    private EditWidget messageWidget;

    private TextWidget sendText;
    private ImageButton sendButton;

    private boolean landscape = false;

    /**
     * These flags mirror what the overlays currently show and let the setters skip calls that
     * change nothing.
     */
    private boolean errorVisible = false;
    private boolean waitVisible = false;

    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Does nothing when the state already matches. The answer listener clears the flag when the
     * user answers, so a later failure can show the message again.
     */
    private void setErrorVisible(boolean visible) {
        if (this.errorVisible != visible) {
            if (visible) {
                messageView.showWithDefaultOptions(R.drawable.popup_network,
                        R.string.networkUnavailableTitle, R.string.networkUnavailableDescription, true,
                        new MessageView.AnswerListener() {
                            @Override
                            public void onAnswer(MessageView.Answer answer) {
                                errorVisible = false;
                            }
                        });

            } else {
                messageView.dismiss();
            }

            this.errorVisible = visible;
        }
    }

    /**
     * A repeated show or hide is ignored, so nested calls cannot stack the wait overlay.
     */
    private void setWaitVisible(boolean visible) {
        if (this.waitVisible != visible) {
            if (visible) {
                waitView.show();
            } else {
                waitView.hide();
            }

            this.waitVisible = visible;
        }
    }


    /**
     * Returns early until bind's layout listener has found containerLayout. Unlike the grid
     * screen, portrait padding reserves the bottom widget's full height.
     */
    private void updateLayout() {
        if (containerLayout == null) {
            return;
        }

        DisplayMetrics d = getResources().getDisplayMetrics();
        if (landscape) {
            // In landscape the header is 15% of the shorter side, for example 162 px for 1080.
            int n = Math.min(d.widthPixels, d.heightPixels);

            containerLayout.setPadding(leftWidget.getWidth(), 0, 0, 0);
            headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(n * 0.15)));

            // The widget is removed only when attached and added only when detached, because
            // addView throws for a child that already has a parent.
            if (bottomWidget.getParent() != null) {
                removeView(bottomWidget);
            }

            bottomWidget.setVisibility(View.GONE);

            if (leftWidget.getParent() == null) {
                addView(leftWidget);
            }

            leftWidget.setVisibility(View.VISIBLE);

        } else {
            // In portrait the header is 10% of the longer side, for example 192 px for 1920.
            int n = Math.max(d.widthPixels, d.heightPixels);

            containerLayout.setPadding(0, 0, 0, bottomWidget.getHeight());
            headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(n * 0.1)));

            if (leftWidget.getParent() != null) {
                removeView(leftWidget);
            }

            leftWidget.setVisibility(View.GONE);

            if (bottomWidget.getParent() == null) {
                addView(bottomWidget);
            }

            bottomWidget.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Acts only when the value changes; before the views are found, updateLayout does nothing.
     */
    public void setLandscape(boolean landscape) {
        if (this.landscape != landscape) {
            this.landscape = landscape;
            updateLayout();
        }
    }

    public void bind(final FeedbackPresenter presenter, final FeedbackNavigator navigator) {
        this.presenter = presenter;
        this.navigator = navigator;

        // The overlays are added right away, after the inflated children, so in this FrameLayout
        // they draw above the form.
        addView(messageView = (MessageView)View.inflate(getContext(), R.layout.message_view, null));
        addView(waitView = (WaitView)View.inflate(getContext(), R.layout.wait_view, null));

        // The helper is created now, but init waits until the edit fields are assigned in the
        // layout pass.
        final ViewHelper helper = new ViewHelper(this);
        landscape = AppConfig.getLandscapeModeOn() && MapUtils.isLandscape();

        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                containerLayout = (ViewGroup)findViewById(R.id.containerLayout);
                headerLayout = (ViewGroup)findViewById(R.id.headerLayout);

                leftWidget = (LeftWidget)findViewById(R.id.leftWidget);
                leftWidget.bindListeners(navigator);
                bottomWidget = (BottomWidget)findViewById(R.id.bottomWidget);
                bottomWidget.bindListeners(navigator);

                // Runs after both navigation widgets are found, because updateLayout adds and
                // removes them.
                updateLayout();

                DisplayMetrics d = MapUtils.displayMetrics;
                int n = Math.min(d.widthPixels, d.heightPixels);

                TextWidget title = (TextWidget)findViewById(R.id.titleText);
                TextWidget section = (TextWidget)findViewById(R.id.sectionText);

                // Text sizes use integer division of the shorter side: for 1080 they are 67, 45
                // and, for the fields and send label, 41 px.
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, n/16);
                section.setTextSize(TypedValue.COMPLEX_UNIT_PX, n/24);

                // Init form
                emailWidget = (EditWidget)findViewById(R.id.emailWidget);
                messageWidget = (EditWidget)findViewById(R.id.messageWidget);

                helper.init();

                emailWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, n/26);
                messageWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, n/26);

                // When a custom id exists it fills the email field and focus moves to the message;
                // otherwise the email field stays empty.
                String customId = AnalyticsManager.getInstance().getCustomId();
                if (customId != null) {
                    emailWidget.setText(customId);
                    messageWidget.requestFocus();
                }

                sendText = (TextWidget)findViewById(R.id.sendText);
                sendButton = (ImageButton)findViewById(R.id.sendButton);

                // Bind events
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A non-null list means some field failed validation. Focus moves to the
                        // first such field, and nothing is sent.
                        if (helper.getInvalidViews() != null) {
                            ((View) helper.getInvalidViews().get(0)).requestFocus();
                            return;
                        }

                        setWaitVisible(true);
                        presenter.sendFeedback(emailWidget.getTextString(), messageWidget.getTextString(), new FeedbackPresenter.FeedbackListener() {
                            @Override
                            public void onComplete(Exception error) {
                                // The wait overlay is hidden before either result message is
                                // shown.
                                setWaitVisible(false);

                                if (error != null) {
                                    setErrorVisible(true);
                                } else {
                                    messageView.showWithDefaultOptions(0,
                                            R.string.thankYou, R.string.messageSent, true,
                                            new MessageView.AnswerListener() {
                                                @Override
                                                public void onAnswer(MessageView.Answer answer) {
                                                    // The screen is left only after the user answers the
                                                    // thank-you message.
                                                    navigator.onBack();
                                                }
                                            });
                                }
                            }
                        });
                    }
                });

                findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navigator.onBack();
                    }
                });

                sendText.setTextSize(TypedValue.COMPLEX_UNIT_PX, n/26);
                // The label's width is read inside the layout callback, after measuring, so 15% of
                // it is a real padding rather than 0.
                sendText.setPadding(0, 0, (int)(sendText.getWidth() * 0.15f), 0);

                // The listener removes itself, so the form is wired only once.
                MapUtils.removeLayoutListener(getRootView(), this);
            }
        });
    }

    public static class FeedbackNavigator extends NavigationWidget.Callback {
        public void onBack() {
            throw null;
        }
    }
}
