/*
 * Displays a modal message card with an optional icon, a title, a body, up to two option buttons
 * and a close button, and reports the user's choice through AnswerListener. setup, run by both
 * constructors, registers a one-time global layout listener. That listener finds the children,
 * scales the card to 90% of the shorter screen side, sizes the text and wires the clicks. Content
 * given before then is kept and shown by the listener through pendingShow. The public show methods
 * all go through setContent, which stores every value and resets answer. For dismissable content
 * an option tap dismisses the card and the answer is delivered after hiding; otherwise taps report
 * straight to the listener and the card stays up.
 */
package com.veltania.core.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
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

import java.util.Locale;

public class MessageView extends FrameLayout
{
	public MessageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup();
	}

	public MessageView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		setup();
	}

	// Views.
	private TextWidget titleView;
	private TextWidget messageView;
	private TextWidget firstOptionView;
	private TextWidget secondOptionView;
	private FrameLayout container;
	private ImageButton closeButton;

	// Dynamic data.
	private String title;
	private String body;
	private int firstOptionRes;
	private int secondOptionRes;
	private int firstOptionIconRes;
	private int secondOptionIconRes;
	private boolean ready = false;
    private boolean pendingShow = false;
    private boolean dismissable;
    private Animation showAnimation;
    private Animation hideAnimation;
    private AnswerListener answerListener;
    private int iconRes;

	public interface AnswerListener
	{
		void onAnswer(Answer answer);
	}
	
	public enum Answer
	{
	    NOT_DEFINED,
	    
	    NO,
	    
	    YES,
	    
	}

	private void setup()
	{
	    // Only the visibility change is skipped in the editor preview; the animations and the
	    // layout listener are still set up.
	    if (!isInEditMode())
	    {
	        setVisibility(View.INVISIBLE);
	    }

		showAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.show);
		hideAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.hide);
		
		MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
			    final ImageButton first = ((ImageButton) findViewById(Ids.noButton));
			    final ImageButton second = ((ImageButton) findViewById(Ids.yesButton));
			    
			    OnClickListener l = new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Any view other than the no button counts as YES, since only these two
                        // buttons get this listener.
                        answer = v == first ? Answer.NO : Answer.YES;
                        // Dismissable messages leave the answer for dismiss(), which reports it
                        // after hiding. Non-dismissable ones report immediately and the card stays
                        // visible.
                        if (dismissable)
                        {
                            dismiss();
                        }
                        else if (answerListener != null)
                        {
                            answerListener.onAnswer(answer);
                        }
                    }
                };
			    
			    first.setOnClickListener(l);
			    second.setOnClickListener(l);
				
				container = (FrameLayout) findViewById(Ids.container);
				
				int size = Math.min(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels);
				// scaleW maps the container's laid-out width to 90% of the shorter screen side and
				// is applied to both dimensions to keep the aspect ratio. For example, a 600x400
				// px container on a 1080x1920 screen gets scaleW = 972/600 = 1.62, which gives 972
				// x 648.
				float scaleW = (size * 0.9f) / container.getWidth();
                ViewGroup.LayoutParams p = container.getLayoutParams();
                p.width = (int)(container.getWidth() * scaleW);
                p.height = (int)(container.getHeight() * scaleW);

				closeButton = (ImageButton) findViewById(Ids.closeButton);
				titleView = (TextWidget) findViewById(Ids.title);
				messageView = (TextWidget) findViewById(Ids.body);
				firstOptionView = (TextWidget) findViewById(Ids.firstOptionText);
				secondOptionView = (TextWidget) findViewById(Ids.secondOptionText);
				
				OnClickListener closeListener = new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Close-button visibility stands for dismissable content, since populate
                        // shows the button only then. A tap on a non-dismissable message reports
                        // NOT_DEFINED without hiding the card.
                        if (closeButton.getVisibility() == View.VISIBLE)
                        {
                            dismiss();
                        }
                        else if (answerListener != null)
                        {
                            answerListener.onAnswer(Answer.NOT_DEFINED);
                        }
                    }
                };
				
                // The same listener is also set on the whole view, so a tap anywhere on the card
                // outside the option buttons acts like the close button.
                closeButton.setOnClickListener(closeListener);
                MessageView.this.setOnClickListener(closeListener);
                MapUtils.scaleView(closeButton, scaleW, false, true);
                
                // Text sizes and padding come from this view's own shorter side, not the screen's.
                // For param 1000 the padding is 20 px per side, the title and options are 41 px
                // and the body is 38 px.
                int param = Math.min(MessageView.this.getWidth(), MessageView.this.getHeight());
                
                messageView.setPadding((int) (param * 0.02), 0, (int) (param * 0.02), 0);

				titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, param  / 24);
				messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, param  / 26);
				firstOptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, param  / 24);
				secondOptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, param  / 24);
								
				ready = true;
				MapUtils.removeLayoutListener(getRootView(), this);
				// Replays content that was set before this first layout.
				if (pendingShow)
				{
					populate();
					pendingShow = false;
				}
			}
		});
	}

	/**
	 * A zero resource id means the element is absent. A zero icon hides the icon, and a zero
	 * option hides that option's whole parent frame.
	 */
	private void populate()
	{
		ImageView icon = (ImageView) findViewById(Ids.icon);
		ImageView firstIcon = (ImageView) findViewById(Ids.firstOptionIcon);
		ImageView secondIcon = (ImageView) findViewById(Ids.secondOptionIcon);
		
		// Close button.
		if (dismissable)
		{
		    closeButton.setVisibility(VISIBLE);
		}
		else
		{
		    closeButton.setVisibility(GONE);
		}
		
		// Icon.
		if (iconRes != 0)
		{
		    icon.setImageResource(iconRes);
		    icon.setVisibility(VISIBLE);
		}
		else
		{
		    icon.setVisibility(GONE);
		}
		
        
		// Texts.
		titleView.setText(title);
		messageView.setText(body);
		
		// First option.
		if (firstOptionRes != 0)
		{
		    firstOptionView.setText(MapUtils.getUpperString(firstOptionRes));
	        // Leaves room on the right equal to 15% of the text view's width as it stands at this
	        // call.
	        firstOptionView.setPadding(0, 0, (int)(firstOptionView.getWidth() * 0.15f), 0);
		    firstIcon.setImageResource(firstOptionIconRes);
		    ((FrameLayout)firstOptionView.getParent()).setVisibility(VISIBLE);
		}
		else
		{
		    ((FrameLayout)firstOptionView.getParent()).setVisibility(GONE);
		}
		
		// Second option.
		if (secondOptionRes != 0)
        {
            // secondOptionRes holds the second option's text resource and secondOptionIconRes
            // its icon, as stored by setContent.
            secondOptionView.setText(MapUtils.getUpperString(secondOptionRes));
            secondOptionView.setPadding(0, 0, (int)(secondOptionView.getWidth() * 0.15f), 0);
            secondIcon.setImageResource(secondOptionIconRes);
            ((FrameLayout)secondOptionView.getParent()).setVisibility(VISIBLE);
        }
        else
        {
            ((FrameLayout)secondOptionView.getParent()).setVisibility(GONE);
        }
        
        setVisibility(VISIBLE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
        	container.startAnimation(showAnimation);
        }
	}
	
	/**
	 * Every public show method ends up here. If the first layout has not run yet, the layout
	 * listener shows the stored content instead.
	 */
	private void setContent(int iconRes, String title, String body, int firstOptionRes, int secondOptionRes, int firstIconRes, int secondIconRes, boolean dismissable, AnswerListener answerListener)
	{
	    this.iconRes = iconRes;
	    this.title = title;
	    this.body = body;
		this.firstOptionRes = firstOptionRes;
		this.secondOptionRes = secondOptionRes;
		this.firstOptionIconRes = firstIconRes;
		this.secondOptionIconRes = secondIconRes;
	    this.dismissable = dismissable;
	    this.answerListener = answerListener;
	    this.answer = Answer.NOT_DEFINED;
		
        if (ready)
        {
        	populate();
        }
        else
        {
        	pendingShow = true;
        }
	}
	
	public void showMessage(int iconRes, String title, String message, boolean dismissable, AnswerListener answerListener)
	{
	    // Title and message are shown exactly as given, and zeros leave both option frames hidden.
	    setContent(iconRes, title, message, 0, 0, 0, 0, dismissable, answerListener);
	}
	
	public void dismiss()
	{
        // Above API 15, hiding and the answer report wait for the end of the hide animation, whose
        // listener is replaced on each call. Older platforms hide and report at once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
	        hideAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					setVisibility(View.GONE);
					// Only dismissable messages report from here, because non-dismissable ones
					// already reported when the option was tapped.
					if (dismissable && answerListener != null)
	                {
					    answerListener.onAnswer(answer);
	                }
				}
			});
	        if (container != null)
	        {
	        	container.startAnimation(hideAnimation);
	        }
        }
        else
        {
        	setVisibility(View.GONE);
        	if (dismissable && answerListener != null)
            {
                answerListener.onAnswer(answer);
            }
        }
	}

    /**
     * Set by the option buttons, reset by each new content and read by dismiss(), so dismissing
     * before any option tap of the current message reports NOT_DEFINED.
     */
    private Answer answer = Answer.NOT_DEFINED;
    
	public void showWithOptions(int iconRes, int titleString, int messageString, int firstOptionRes, int secondOptionRes, int firstIcon, int secondIcon, boolean dismissable, AnswerListener answerListener)
	{
	    // Unlike showMessage, title and message come from string resources and are upper-cased in
	    // the default locale. A null lookup is passed on unchanged.
	    String title = MapUtils.getString(titleString);
	    if (title != null)
	    {
	    	title = title.toUpperCase(Locale.getDefault());
	    }
	    String message = MapUtils.getString(messageString);
	    if (message != null)
	    {
	    	message = message.toUpperCase(Locale.getDefault());
	    }
	    setContent(iconRes, title, message, firstOptionRes, secondOptionRes, firstIcon, secondIcon, dismissable, answerListener);
	}
	
	public void showWithDefaultOptions(int iconRes, int title, int message, boolean dismissable, AnswerListener answerListener)
	{
	    // Passing zero for both options and both icons makes populate hide both option frames.
	    showWithOptions(iconRes, title, message, 0, 0, 0, 0, dismissable, answerListener);
	}
}
