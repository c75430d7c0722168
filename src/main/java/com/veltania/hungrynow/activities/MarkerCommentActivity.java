/*
 * Shows a comment screen that, like the other steps, builds its view only while an EditSession
 * exists. First it sets the orientation from AppConfig: full sensor rotation when landscape mode
 * is on, portrait only otherwise. A ReportPresenter and the listener below are bound to the
 * inflated MarkerCommentView. Each resume plays a left-to-right flip of that view through
 * ViewFlip.
 */
package com.veltania.hungrynow.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import app.animation.ViewFlip;
import app.model2.EditSession;

import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.controller.ReportPresenter;
import com.veltania.hungrynow.views.MarkerCommentView;

/**
 * Comment step of the edit flow. Back, the logo and close all discard the EditSession and return to
 * MainActivity.
 */
public class MarkerCommentActivity extends Activity {
	
	private MarkerCommentView commentView;
	private ReportPresenter model;
	
	private MarkerCommentView.CommentListener listener = new MarkerCommentView.CommentListener() {
		
		// onBack delegates to close, and close does exactly what onLogoClick does, so every exit
		// from this screen ends the session.
		public void onBack() {
			close();
		}
		
		@Override
		public void onLogoClick() {
			EditSession.setInstance(null);
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		@Override
		public void close() {
			EditSession.setInstance(null);
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	};
	
	@Override
	public void onBackPressed() {
		listener.close();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			commentView.setLandscape(true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			commentView.setLandscape(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The orientation request comes before the session check, so it is set on both paths.
	    if (AppConfig.getLandscapeModeOn()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	    if(EditSession.getInstance() != null) {
		    // The presenter is created fresh on every onCreate, so nothing from an earlier
		    // instance of this screen carries over.
		    model = new ReportPresenter();
		    
		    commentView = (MarkerCommentView) View.inflate(this, R.layout.marker_comment_view, null);
		    commentView.bind(model, listener);
			
			setContentView(commentView);
	    } else {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Finished here, so onResume never flips the view that was not built.
			finish();
	    } 
	}
	
	@Override
	protected void onResume() {
		
		// Runs before super.onResume() on every resume, including a return from another screen, so
		// the flip replays each time.
		ViewFlip.flip(commentView, getWindowManager(), ViewFlip.FlipDirection.LEFT_TO_RIGHT);

		super.onResume();		
	}
}
