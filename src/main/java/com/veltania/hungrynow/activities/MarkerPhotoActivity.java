/*
 * Shows a photo screen that works on the shared EditSession, building a PhotoPresenter and
 * MarkerPhotoView only while a session exists. Capture launches the system camera, and the bitmap
 * it returns flows through onActivityResult into the presenter, after which the view refreshes its
 * preview. Next pushes MarkerAddressActivity on top of this screen. Close is reached from the
 * view, the back button and system back. It returns to MarkerBrandActivity for an ADD session;
 * otherwise it discards the session and goes to MainActivity. The logo asks through a quit dialog
 * first.
 */
package com.veltania.hungrynow.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import app.model2.EditAction;
import app.model2.EditSession;

import com.veltania.core.views.MessageView;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.controller.PhotoPresenter;
import com.veltania.hungrynow.views.MarkerPhotoView;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

public class MarkerPhotoActivity extends Activity {
	
	private MarkerPhotoView photoView;
	private PhotoPresenter model;

	private MarkerPhotoView.PhotoListener listener = new MarkerPhotoView.PhotoListener() {
		
		@Override
		public void onLogoClick() {
			photoView.showQuitDialog(new MessageView.AnswerListener() {
				
				@Override
				public void onAnswer(MessageView.Answer answer) {
					if (answer == MessageView.Answer.NO) {
						EditSession.setInstance(null);
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}			
			});
		}
		
		@Override
		public void close() {
			// Example: a session whose action is ADD goes back to the brand step with the session
			// kept; any other action, or no session at all, clears it and opens MainActivity.
			if(EditSession.getInstance() != null && EditSession.getInstance().getAction() == EditAction.ADD) {
				Intent intent = new Intent(getApplicationContext(), MarkerBrandActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);		
				// Only the ADD path finishes this screen explicitly; the other path relies on
				// CLEAR_TOP to remove it.
				MarkerPhotoActivity.this.finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			} else {
				EditSession.setInstance(null);
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		
		@Override
		public void capture() {
			// With no output location in the intent, the camera returns a small Bitmap under the
			// "data" extra, which onActivityResult reads; the request code 0 is not checked there.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);			
			MarkerPhotoActivity.this.startActivityForResult(intent, 0);
		}
		
		@Override
		public void next() {
			Intent intent = new Intent(getApplicationContext(), MarkerAddressActivity.class);
			// No flags are set, so this screen stays below the address step, whose back brings it
			// forward again with CLEAR_TOP.
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
		
		public void onBack() {
			close();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// Only a non-null "data" Bitmap changes anything; a missing intent, missing extras or a
		// missing bitmap leave the preview as it was, and resultCode is not consulted.
		if(data != null && data.getExtras() != null) {
			Bitmap bitmap = (Bitmap) data.getExtras().get("data");
	
			// model and photoView are set together in onCreate and are both null after the
			// no-session branch, so this guard also covers photoView.
			if(model != null && bitmap != null) {
				model.setPhoto(bitmap);
				photoView.updatePhotoPreview();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		listener.close();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			photoView.setLandscape(true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			photoView.setLandscape(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    	    
	    // The presenter is created fresh here, so a photo shows in the preview only after a
	    // capture returns to this instance.
	    if(EditSession.getInstance() != null) {			    
		    model = new PhotoPresenter();			    
		    photoView = (MarkerPhotoView) View.inflate(this, R.layout.marker_photo_view, null);
		    photoView.bind(model, listener);
			setContentView(photoView);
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
