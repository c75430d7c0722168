/*
 * Shows the feedback screen, with a FeedbackPresenter as its model, and maps the view's navigation
 * callbacks. Menu, back and the hardware back key all finish with a right slide, and the logo
 * returns to MainActivity. Orientation changes are passed to the view, and each resume plays a
 * left-to-right flip.
 */
package com.veltania.hungrynow.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import app.animation.ViewFlip;

import com.veltania.hungrynow.R;
import com.veltania.hungrynow.controller.FeedbackPresenter;
import com.veltania.hungrynow.views.FeedbackView;

public class FeedbackActivity extends Activity {

    private FeedbackView feedbackView;

    private FeedbackPresenter feedbackModel;

    private FeedbackView.FeedbackNavigator feedbackListener = new FeedbackView.FeedbackNavigator() {

        @Override
        public void onMenuClick() {
            // Menu does the same as back and closes this screen.
            onBack();
        }

        @Override
        public void onLogoClick() {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and finishes this screen
            // along with any others above it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }

        @Override
        public void onBack() {
            finish();
            // Set right after finish, so the exit slides to the right.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    };

    @Override
    public void onBackPressed() {
        feedbackListener.onBack();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any orientation besides landscape or portrait is ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            feedbackView.setLandscape(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            feedbackView.setLandscape(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh FeedbackPresenter is created per onCreate and passed to the view as its model.
        feedbackModel = new FeedbackPresenter();
        feedbackView = (FeedbackView)View.inflate(this, R.layout.feedback_view, null);
        feedbackView.bind(feedbackModel, feedbackListener);
        setContentView(feedbackView);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The flip runs before super.onResume on every resume, including the first.
        ViewFlip.flip(feedbackView, getWindowManager(), ViewFlip.FlipDirection.LEFT_TO_RIGHT);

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
