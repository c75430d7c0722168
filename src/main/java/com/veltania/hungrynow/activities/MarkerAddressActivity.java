/*
 * Shows an address screen that works on the process-wide EditSession. onCreate builds the view
 * only while a session exists and otherwise sends the user to MainActivity. A fresh
 * LocationPresenter and the listener below are handed to the inflated MarkerAddressView, which
 * calls back for the logo, back and next actions. Back returns to MarkerPhotoActivity with the
 * session kept, and next goes to MainActivity. The logo discards the session only after a NO
 * answer in the quit dialog.
 */
package com.veltania.hungrynow.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import app.model2.EditSession;

import com.veltania.core.views.MessageView;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.controller.LocationPresenter;
import com.veltania.hungrynow.views.MarkerAddressView;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

public class MarkerAddressActivity extends Activity {

	private MarkerAddressView addressView;
	private LocationPresenter model;
	
	private MarkerAddressView.MarkerListener listener = new MarkerAddressView.MarkerListener() {
		
		@Override
		public void onLogoClick() {
			addressView.showQuitDialog(new MessageView.AnswerListener() {

				@Override
				public void onAnswer(MessageView.Answer answer) {
					// Any answer other than NO closes the dialog and leaves the user here with the
					// session untouched.
					if (answer == MessageView.Answer.NO) {
						EditSession.setInstance(null);
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						// With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity in the task is
						// brought forward and the activities above it are finished, instead of a
						// new copy being stacked.
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}			
			});
		}
		
		public void onBack() {
			goBack();
		}
		
		@Override
		public void goBack() {		
			Intent intent = new Intent(getApplicationContext(), MarkerPhotoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);		
			// Finishing after the start removes this screen, so nothing returns here from the
			// photo step; the transition call follows startActivity and finish so it applies to
			// this switch.
			MarkerAddressActivity.this.finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}

		@Override
		public void goNext() {
			// Unlike the logo path, the session is not cleared here.
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	};
	
	@Override
	public void onBackPressed() {
		listener.goBack();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Orientations other than landscape and portrait leave the view's flag as it was.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			addressView.setLandscape(true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			addressView.setLandscape(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		
	    if(EditSession.getInstance() != null) {
		    model = new LocationPresenter();
		    addressView = (MarkerAddressView) View.inflate(this, R.layout.marker_address_view, null);
		    addressView.setup(model, listener);
			setContentView(addressView);
	    } else {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	    } 
	}
	
	@Override
	protected void onStart() {
		super.onStart();				
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		
		// A missing widget yields null, which passes the cast and is skipped; a view of another
		// type would throw ClassCastException.
		NavigationWidget leftWidget = (LeftWidget) findViewById(R.id.leftWidget);
		
		if(leftWidget != null) {
			leftWidget.setSettingsEnabled(false);
		}
		
		NavigationWidget bottomWidget = (BottomWidget) findViewById(R.id.bottomWidget);

		if(bottomWidget != null) {
			bottomWidget.setSettingsEnabled(false);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();		
	}
}
