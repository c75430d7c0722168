/*
 * Builds the bottom navigation bar on top of NavigationWidget's button handling. It inflates its
 * own layout and lets the base class find the menu and settings buttons. It then sizes the bar,
 * both buttons and their icon and text views from the height of a decoded band bitmap.
 * bindCallback then may reveal the menu button and wires the base-class listeners.
 */
package com.veltania.hungrynow.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.billing.MapUtils;

import com.veltania.hungrynow.R;

public class BottomWidget extends NavigationWidget {

	public BottomWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BottomWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	
	
	@Override
	protected void initViews(Context context) {		
		// The layout must be inflated before super.initViews, because the base class finds the
		// menu and settings buttons with findViewById on this view.
		View.inflate(context, R.layout.bottom_widget, this);
		
		super.initViews(context);
		
		if (isInEditMode()) return;			
		
		ImageView band = (ImageView)findViewById(R.id.bottomBand);
		Bitmap bandBitmap = MapUtils.decodeScaledBitmap(R.drawable.bottom_band);		
		band.setImageBitmap(bandBitmap);
		
		int height = bandBitmap.getHeight();
		
		// layout and button sizes are derived from the band bitmap height
		ViewGroup.LayoutParams bandLayoutParams = ((ViewGroup)findViewById(R.id.bottomLayout)).getLayoutParams();
		// Example: a 200 px high band gives a 176 px bar, 116 px buttons and icon and text heights
		// of round(0.8 × 116 / 2) = 46 px; each params object is edited in place.
		bandLayoutParams.height = (int)Math.round(height * 0.88);
		
		int buttonMaxSize = (int)Math.round(height * 0.58);
		int iconMaxSize = (int)Math.round(0.8 * (double)buttonMaxSize / 2);
		
		ViewGroup.LayoutParams params = getMenuButton().getLayoutParams();
		params.height = buttonMaxSize;
		
		params = findViewById(R.id.menuImage).getLayoutParams();
		params.height = iconMaxSize;
		params = findViewById(R.id.menuText).getLayoutParams();
		params.height = iconMaxSize;		

		params = getSettingsButton().getLayoutParams();
		params.height = buttonMaxSize;
		
		params = findViewById(R.id.settingsImage).getLayoutParams();
		params.height = iconMaxSize;
		params = findViewById(R.id.settingsText).getLayoutParams();
		params.height = iconMaxSize;		
	}
	
	@Override
	public void release() {
		super.release();
	}

	public void bindCallback(Callback callback, boolean showMenuButton) {
		
		if (showMenuButton) {
			View button = findViewById(R.id.menuButton);
			button.setVisibility(View.VISIBLE);
		}
		
		bindListeners(callback);
	}
}
