/*
 * Shows the credits screen and maps its view callbacks to navigation. The logo returns to
 * MainActivity, settings opens SettingsActivity, and back finishes with the default transition.
 * The view is inflated and bound in onCreate and is told about each orientation change.
 */
package com.veltania.hungrynow.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import app.animation.ViewFlip;

import com.veltania.hungrynow.R;
import com.veltania.hungrynow.views.CreditsView;

public class CreditsActivity extends Activity {

    private CreditsView creditsView;

    private CreditsView.CreditsListener creditsListener = new CreditsView.CreditsListener() {

        @Override
        public void onLogoClick() {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and finishes
            // everything above it, including this screen.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }

        @Override
        public void onSettingsClick() {
            Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
            // An existing SettingsActivity is reused in the same way, so going to it removes this
            // screen from the stack.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }

        @Override
        public void onBack() {
            // Unlike the about and feedback screens, this one sets no slide transition, so the
            // default exit plays.
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        creditsListener.onBack();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Orientations other than landscape or portrait are ignored.
            creditsView.setLandscape(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            creditsView.setLandscape(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        creditsView = (CreditsView)View.inflate(this, R.layout.credits_view, null);
        creditsView.bindListener(creditsListener);
        setContentView(creditsView);
    }

    @Override
    protected void onResume() {
        // Flips the view left to right on every resume, including the first.
        ViewFlip.flip(creditsView, getWindowManager(), ViewFlip.FlipDirection.LEFT_TO_RIGHT);

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
