/*
 * Shows a closable notification card with the localized title and description of a Category, sized
 * to the screen. Both constructors hide the view and register a one-time global layout listener.
 * That listener finds the child views, scales the text from the shorter screen side and wires the
 * close button. Until it has run, setMessage only records the message and sets pendingShow, which
 * the listener then replays. onLayout resizes the card whenever its bounds change, and hide
 * animates it out on newer platforms before notifying the DismissListener.
 */
package com.veltania.core.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.places.AnimRes;
import app.places.Ids;
import app.model2.Category;
import app.billing.MapUtils;

import com.veltania.core.widgets.TextWidget;

public class MessageNotificationView extends FrameLayout
{
	public MessageNotificationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup();
	}

	public MessageNotificationView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		setup();
	}

	// Views.
	private TextWidget titleView;
	private TextView bodyView;
	private LinearLayout container;

	// Dynamic data.
	private Category message;
	private boolean ready = false;
    private boolean pendingShow = false;
    private Animation showAnimation;
    private Animation hideAnimation;
    private DismissListener dismissListener;

	public interface DismissListener
	{
		void onDismiss();
	}

	private void setup()
	{
	    
        // In the layout editor preview the view stays visible and no animations or layout listener
        // are created.
        if (isInEditMode())
        {
            return;
        }
	    
		setVisibility(View.INVISIBLE);

		showAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.show);
		hideAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.hide);
		
		MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				container = (LinearLayout) findViewById(Ids.container);
				
				// In landscape we do NOT want this full screen.
				int size = Math.min(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels);
				
				adjustLayout();
				
				titleView = (TextWidget) findViewById(Ids.title);
				// size is the shorter screen side, so text sizes match in either orientation; for
				// a 1080x1920 display, integer division gives a 1080/16 = 67 px title and a
				// 1080/22 = 49 px body.
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size  / 16);
				
				bodyView = (TextView) findViewById(Ids.body);
				bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 22);
				
				ImageButton close = (ImageButton) findViewById(Ids.closeButton);
				
				close.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						hide();
					}
				});
				
				ready = true;
				MapUtils.removeLayoutListener(getRootView(), this);
				// Replays a setMessage call that arrived before this first layout.
				if (pendingShow)
				{
					populateAndShow();
					pendingShow = false;
				}
			}
		});
	}

	private void populateAndShow()
	{
		titleView.setText(message.getLocalizedTitle());
		bodyView.setText(message.getLocalizedDescription());
        setVisibility(VISIBLE);
        // The show animation is only started above API 15; on older platforms the card simply
        // becomes visible.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
        	container.startAnimation(showAnimation);
        }
	}
	
	private void adjustLayout()
	{
		if (container == null)
		{
			// not ready.
			return;
		}
		// In landscape the card takes 70% of the longer side with no bottom margin, and in
		// portrait 90% of the shorter side with a bottom margin of 8% of the longer side. For
		// 1080x1920 portrait that is a width of (int)(1080*0.9) = 972 and a margin of
		// (int)(1920*0.08) = 153.
		boolean land = MapUtils.isLandscape();
        int short_size = Math.min(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels);
        int large_size = Math.max(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels);
        FrameLayout.LayoutParams p = (android.widget.FrameLayout.LayoutParams) container.getLayoutParams();
        if (land)
        {
        	p.width = (int)(large_size * 0.7f);
        	p.bottomMargin = 0;
        }
        else
        {
        	p.width = (int)(short_size * 0.9f);
        	p.bottomMargin = (int)(large_size * 0.08f);
        }
        container.setLayoutParams(p);
	}
	
	public void hide()
	{
        // On newer platforms the GONE state and onDismiss wait for the end of the hide animation.
        // Its listener is set again on each call, replacing any earlier one.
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
					if (dismissListener != null)
					{
						dismissListener.onDismiss();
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
        	if (dismissListener != null)
			{
				dismissListener.onDismiss();
			}
        }
	}

	public void setMessage(Category message, DismissListener dismissListener)
	{
		this.message = message;
        this.dismissListener = dismissListener;
        if (ready)
        {
        	populateAndShow();
        }
        else
        {
        	pendingShow = true;
        }
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Only a change of bounds, such as a rotation, needs the card width and margin recomputed.
		if (changed)
		{
			adjustLayout();
		}
		Log.v("MessageNotificationView", String.format("onLayout: %d, %d, %d, %d - %d", left, top, right, bottom, changed ? 1 : 0));
	}
}
