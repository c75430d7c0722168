/*
 * Shows a brand selection screen that needs an existing EditSession. When one exists it builds a
 * BrandMenuPresenter and a MarkerBrandView; otherwise it sends the user to MainActivity and builds
 * nothing. The view reports next, logo, cancel and back through the callback below, and system
 * back takes the same path as the view's back. Next pushes MarkerPhotoActivity on top, so this
 * screen stays in the stack beneath it. On each resume the settings entries of both navigation
 * widgets are turned off.
 */
package com.veltania.hungrynow.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import app.model2.EditSession;

import com.veltania.hungrynow.R;
import com.veltania.hungrynow.controller.BrandMenuPresenter;
import com.veltania.hungrynow.views.MarkerBrandView;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

public class MarkerBrandActivity extends Activity {

	private MarkerBrandView brandView;
	private BrandMenuPresenter model;
	
	/**
	 * The logo (also the quit dialog's NO) and back both discard the EditSession. The logo goes to
	 * MainActivity and back goes to SettingsActivity. Cancel does nothing.
	 */
	private MarkerBrandView.NavigationCallback listener = new MarkerBrandView.NavigationCallback() {
		
		@Override
		public void onNextClick() {		
			Intent intent = new Intent(getApplicationContext(), MarkerPhotoActivity.class);
			// No flags are set, so this screen stays below the photo step, whose close returns
			// here with CLEAR_TOP when the session's action is ADD.
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
		
		@Override
		public void onLogoClick() {
			EditSession.setInstance(null);
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// No finish() here; with CLEAR_TOP this screen is removed only if it sits above
			// MainActivity in the same task.
			startActivity(intent);
		}
		
		public void onCancelClick() {
		}

		@Override
		public void onBackClick() {
			EditSession.setInstance(null);
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);		
			// Finishing explicitly removes this screen even when SettingsActivity is not below it
			// in the task, where CLEAR_TOP would have nothing to clear.
			MarkerBrandActivity.this.finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}		
	};
	
	@Override
	public void onBackPressed() {
		listener.onBackClick();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			brandView.setLandscape(true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			brandView.setLandscape(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Without a session, brandView and model stay null, and the widget lookups in onResume
	    // find nothing to disable.
	    if(EditSession.getInstance() != null) {
		    model = new BrandMenuPresenter();
		    brandView = (MarkerBrandView) View.inflate(this, R.layout.marker_brand_view, null);
		    brandView.bind(model, listener);
			setContentView(brandView);
	    } else {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	    } 
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		
		NavigationWidget leftWidget = (LeftWidget) findViewById(R.id.leftWidget);
		
		if(leftWidget != null) {
			leftWidget.setSettingsEnabled(false);
		}
		
		NavigationWidget bottomWidget = (BottomWidget) findViewById(R.id.bottomWidget);

		if(bottomWidget != null) {
			bottomWidget.setSettingsEnabled(false);
		}
	}
}
