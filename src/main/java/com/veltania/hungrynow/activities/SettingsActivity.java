/*
 * Shows a settings menu built unconditionally from a SettingsView bound to the listener below; it
 * never reads or clears the EditSession. Each callback either starts another screen with a
 * slide-in-left transition, or passes this activity to a helper (rate, share, app settings, open
 * another app) and applies the same transition. The logo, the view's back and system back all
 * return to MainActivity with a slide-in-right transition and finish this screen. On each resume
 * the settings entries of both navigation widgets are turned off.
 */
package com.veltania.hungrynow.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import app.util.CommonUtils;
import app.billing.MapUtils;
import app.billing.RateHelper;
import app.model2.AppInfo;

import com.veltania.hungrynow.R;
import com.veltania.hungrynow.views.SettingsView;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

public class SettingsActivity extends Activity {

	private SettingsView settingsView;

	private SettingsView.SettingsListener listener = new SettingsView.SettingsListener() {

		// Back, system back and the logo all go to MainActivity and finish this screen.
		@Override
		public void onBack() {
			onLogoClick();
		}

		@Override
		public void onFeedback() {
			Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}

		@Override
		public void onLogoClick() {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			// Finishing after the start removes this screen even when MainActivity is not below it
			// in the task.
			finish();
		}

		@Override
		public void onAbout() {
			Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}

		@Override
		public void onRateApp() {
			// The transition is applied after the helper returns, so it has an effect only if the
			// helper started an activity.
			RateHelper.rateApp(SettingsActivity.this);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}

		@Override
		public void onShareApp() {
			// The three texts are read from resources by id and passed to CommonUtils.shareText in
			// this order: app text, title, link.
			String shareApp = MapUtils.getString(R.string.shareApp);
			String shareTitle = MapUtils.getString(R.string.shareTitle);
			String shareLink = MapUtils.getString(R.string.shareLink);
			CommonUtils.shareText(SettingsActivity.this, shareApp, shareTitle, shareLink);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}

		@Override
		public void onSelectFavorites() {
			Intent intent = new Intent(getApplicationContext(), FavoritesActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}

		@Override
		public void onAddedConfirmed() {
			// No EditSession is created here; MarkerBrandActivity sends the user on to
			// MainActivity when none exists.
			Intent intent = new Intent(getApplicationContext(), MarkerBrandActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}

		@Override
		public void openAppSettings() {
			CommonUtils.openAppSettings(SettingsActivity.this);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}

		@Override
		public void onAppSelected(AppInfo appInfo) {
			// appInfo must not be null, because its id is read before the helper runs.
			CommonUtils.openApp(SettingsActivity.this, appInfo.getAppId());			
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
	};

	@Override
	public void onBackPressed() {
		listener.onLogoClick();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			settingsView.setLandscape(true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			settingsView.setLandscape(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// There is no session check, so settingsView is always set before onConfigurationChanged
		// or onResume can use it.
		settingsView = (SettingsView) View.inflate(this, R.layout.settings_view, null);
		settingsView.bind(listener);
		setContentView(settingsView);
	}

	@Override
	protected void onResume() {
		super.onResume();

		NavigationWidget leftWidget = (LeftWidget) findViewById(R.id.leftWidget);

		if (leftWidget != null) {
			leftWidget.setSettingsEnabled(false);
		}

		NavigationWidget bottomWidget = (BottomWidget) findViewById(R.id.bottomWidget);

		if (bottomWidget != null) {
			bottomWidget.setSettingsEnabled(false);
		}
	}
}
