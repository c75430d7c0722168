/*
 * Shows a web page in a WebBrowserView: onCreate loads the "url" extra from the starting intent
 * into the view together with a back listener. Back, from the view or the system, finishes the
 * screen with a slide-out-right transition. onDestroy detaches the listener, removes the view from
 * its parent and drops the reference.
 */
package com.veltania.hungrynow.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.animation.ViewFlip;

import com.veltania.hungrynow.R;
import com.veltania.hungrynow.views.WebBrowserView;

public class WebBrowserActivity extends Activity {

	private WebBrowserView browserView;
	private WebBrowserView.Listener listener = new WebBrowserView.Listener() {

		@Override
		public void onBack() {
			WebBrowserActivity.this.finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	};

	@Override
	public void onBackPressed() {
		listener.onBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		browserView = (WebBrowserView) View.inflate(this, R.layout.web_browser_view, null);

		Intent intent = getIntent();
		// A missing extra gives null, which is passed on to load as is.
		String url = intent.getStringExtra("url");
		browserView.load(listener, url);

		setContentView(browserView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (browserView != null) {
			browserView.clearListener();

			ViewGroup layout = (ViewGroup) browserView.getParent();
			if (layout != null) {
				layout.removeView(browserView);
			}

			browserView = null;
		}
	}

	@Override
	protected void onResume() {
		// onCreate always inflates browserView, so it is set here, and the flip replays on every
		// resume.
		ViewFlip.flip(browserView, getWindowManager(), ViewFlip.FlipDirection.LEFT_TO_RIGHT);
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
