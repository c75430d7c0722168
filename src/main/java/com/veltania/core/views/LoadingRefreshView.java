/*
 * Shows either a loading spinner or a tappable refresh button, and waits to do so until the first
 * global layout has found its child images. setClickCallback must be called first, because it
 * hides the view and registers a one-time layout listener that looks up both images and sets
 * ready. After that, setRefreshEnabled shows the view at once if ready is set. Otherwise it sets
 * pendingStart, and the listener shows the view after that layout. hide cancels either state.
 */
package com.veltania.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.places.AnimRes;
import app.places.Ids;
import app.billing.MapUtils;

public class LoadingRefreshView extends RelativeLayout
{
	public LoadingRefreshView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private ImageView refreshButton;
	private ImageView loadingIndicator;
    private ClickCallback clickCallback;
    private boolean refreshEnabled;

    private boolean ready = false;
    private boolean pendingStart = false;

	public LoadingRefreshView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private void startLoadingAnimation()
    {
        final Animation loading = AnimationUtils.loadAnimation(getContext(), AnimRes.loading);   
        loadingIndicator.startAnimation(loading);
    }
	
	/**
	 * With refresh enabled, the button's listener fires the callback once and then removes itself,
	 * so further taps do nothing until the next showRefresh; with refresh disabled the spinner
	 * runs instead.
	 */
	private void showRefresh()
    {
		setVisibility(View.VISIBLE);
		if (refreshEnabled)
		{
			refreshButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickCallback.onClick();
					refreshButton.setOnClickListener(null);
				}
			});
			loadingIndicator.clearAnimation();
		}
		else
		{
			startLoadingAnimation();
		}
    }
	
	public void hide()
	{
		// refreshButton stays null until the first layout has run, so hiding before then only
		// changes visibility and drops a pending start.
		pendingStart = false;
		if (refreshButton != null)
		{
			refreshButton.setOnClickListener(null);
			loadingIndicator.clearAnimation();
		}
		setVisibility(View.GONE);
	}
	
	public interface ClickCallback
	{
		void onClick();
	}

    public void setClickCallback(ClickCallback clickCallback)
    {
        this.clickCallback = clickCallback;
        setVisibility(View.INVISIBLE);

        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				refreshButton = (ImageView) findViewById(Ids.refreshButton);
				loadingIndicator = (ImageView) findViewById(Ids.loadingIndicator);
				ready = true;
				
				// The listener is removed after its first run so the lookups happen once. A
				// pending start is then shown with whichever refreshEnabled value was set last.
				MapUtils.removeLayoutListener(getRootView(), this);
				if (pendingStart)
				{
					showRefresh();
					pendingStart = false;
				}
			}
		});
    }

    public void setRefreshEnabled(boolean refreshEnabled)
    {
        this.refreshEnabled = refreshEnabled;
        if (ready)
        {
        	showRefresh();
        }
        else
        {
        	pendingStart = true;
        }
    }

    @Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
	}
}
