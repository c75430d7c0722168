/*
 * Shows the about screen and turns its view callbacks into navigation. Menu and back finish this
 * screen with a slide-out, the logo returns to MainActivity and the film button opens
 * CreditsActivity. The view is inflated once in onCreate, and each orientation change is passed on
 * to it.
 */
package com.veltania.hungrynow.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import app.animation.ViewFlip;

import com.veltania.hungrynow.R;
import com.veltania.hungrynow.views.AboutView;

public class AboutActivity extends Activity {

    private AboutView aboutView;

    /**
     * Bound to the view in onCreate; the hardware back key also goes through onBack, so both ways
     * out share one exit animation.
     */
    private AboutView.AboutListener aboutListener = new AboutView.AboutListener() {

        @Override
        public void onMenuClick() {
            onBack();
        }

        @Override
        public void onLogoClick() {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and finishes the screens
            // above it, instead of stacking a new copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }

        @Override
        public void onBack() {
            finish();
            // Set right after finish, so the closing screen slides out to the right instead of
            // using the default transition.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        @Override
        public void onFilmClick() {
            Intent i = new Intent(getApplicationContext(), CreditsActivity.class);
            startActivity(i);
        }
    };

    @Override
    public void onBackPressed() {
        aboutListener.onBack();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any orientation other than landscape or portrait leaves the view as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            aboutView.setLandscape(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            aboutView.setLandscape(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        aboutView = (AboutView)View.inflate(this, R.layout.about_view, null);
        aboutView.bindListener(aboutListener);
        setContentView(aboutView);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The flip runs on every resume, including the first one after onCreate, and before
        // super.onResume.
        ViewFlip.flip(aboutView, getWindowManager(), ViewFlip.FlipDirection.LEFT_TO_RIGHT);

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
