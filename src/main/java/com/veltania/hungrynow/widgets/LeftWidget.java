/*
 * Builds the left-hand navigation bar the same way as the bottom one, but scales from the band
 * bitmap's width. The bar and both buttons get widths and the two icons get heights, after the
 * base class has found the buttons in the inflated layout.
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

public class LeftWidget extends NavigationWidget {

	public LeftWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LeftWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}		
	
	@Override
	protected void initViews(Context context) {		
		// Inflated before super.initViews so the base class can find the menu and settings
		// buttons.
		View.inflate(context, R.layout.left_widget, this);
		
		super.initViews(context);
		
		if (isInEditMode()) return;		
		
		ImageView band = (ImageView)findViewById(R.id.leftBand);
		Bitmap bandBitmap = MapUtils.decodeScaledBitmap(R.drawable.left_band);
		band.setImageBitmap(bandBitmap);
		
		int width = bandBitmap.getWidth();
		
		// layout and button sizes are derived from the band bitmap width
		ViewGroup.LayoutParams bandLayoutParams = ((ViewGroup)findViewById(R.id.leftLayout)).getLayoutParams();
		// Example: a 200 px wide band gives a 174 px bar, 108 px buttons and round(0.6 × 108) = 65
		// px icons.
		bandLayoutParams.width = (int)Math.round(width * 0.87);
		
		int buttonMaxSize = (int)Math.round(width * 0.54);
		int iconMaxSize = (int)Math.round(0.6 * (double)buttonMaxSize);
		
		ViewGroup.LayoutParams params = getMenuButton().getLayoutParams();
		params.width = buttonMaxSize;
		
		params = findViewById(R.id.menuImage).getLayoutParams();
		params.height = iconMaxSize;

		params = getSettingsButton().getLayoutParams();
		params.width = buttonMaxSize;
		
		params = findViewById(R.id.settingsImage).getLayoutParams();
		params.height = iconMaxSize;
	}
	
	/**
	 * Overrides only to make release public; the base version is protected.
	 */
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
