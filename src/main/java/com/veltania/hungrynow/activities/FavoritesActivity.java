/*
 * Shows the favorites grid, backed by a MenuGridPresenter that is created in onCreate and bound to
 * the view together with the navigator. Neither the view's back nor the hardware back key calls
 * finish. The key goes to MainActivity and the view's back goes to SettingsActivity, each with
 * CLEAR_TOP and SINGLE_TOP. On each resume the settings entry of both navigation widgets is
 * disabled.
 */
package com.veltania.hungrynow.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.veltania.hungrynow.R;
import com.veltania.hungrynow.controller.MenuGridPresenter;
import com.veltania.hungrynow.views.FavoritesView;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

public class FavoritesActivity extends Activity {

    private FavoritesView favoritesView;

    private MenuGridPresenter favoritesModel;

    private FavoritesView.FavoritesNavigator favoritesListener = new FavoritesView.FavoritesNavigator() {

        @Override
        public void onMenuClick() {

        }

        @Override
        public void onLogoClick() {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }

        @Override
        public void onBack() {
            // Returns to settings by reusing an existing SettingsActivity and clearing the screens
            // above it, with a right slide instead of a call to finish.
            Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    };

    @Override
    public void onBackPressed() {
        // The hardware back key acts like the logo and returns to MainActivity, not to settings.
        favoritesListener.onLogoClick();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            favoritesView.setLandscape(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            favoritesView.setLandscape(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new presenter is made each time the activity is created and is given to the view,
        // along with the navigator, before the view becomes the content view.
        favoritesModel = new MenuGridPresenter();
        favoritesView = (FavoritesView)View.inflate(this, R.layout.favorites_view, null);
        favoritesView.bind(favoritesModel, favoritesListener);
        setContentView(favoritesView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The widgets are looked up after super.onResume. Each lookup can return null in a layout
        // without that widget, so each one is checked before its settings entry is disabled.
        NavigationWidget leftWidget = (LeftWidget)findViewById(R.id.leftWidget);
        if (leftWidget != null) {
            leftWidget.setSettingsEnabled(false);
        }
        NavigationWidget bottomWidget = (BottomWidget)findViewById(R.id.bottomWidget);
        if (bottomWidget != null) {
            bottomWidget.setSettingsEnabled(false);
        }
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
