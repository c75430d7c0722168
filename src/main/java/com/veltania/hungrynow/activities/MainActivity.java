/*
 * Hosts the map screen. A splash view sits over the main view and flips away once Play Services
 * check out, and all view actions go through mainViewListener to other activities, outside apps,
 * billing and the MapPresenter. Location updates reach the presenter only after both the map and
 * the first fix are ready. A shared EditSession singleton marks an edit in progress; while it is
 * set, logo, settings and back either ask to quit it or move on to MarkerAddressActivity.
 * Lifecycle calls are forwarded to the embedded MapView and the CompassSensor.
 */
package com.veltania.hungrynow.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.animation.FlipAnimation;
import app.animation.ViewFlip;
import app.billing.BillingManager;
import app.billing.CompassSensor;
import app.billing.ErrorCallback;
import app.billing.MapUtils;
import app.billing.RateHelper;
import app.model2.EditAction;
import app.model2.EditSession;
import app.model2.SearchMode;
import app.analytics.AnalyticsManager;
import app.location.LocationActivity;
import app.model.Ad;
import app.util.CommonUtils;

import com.google.android.gms.maps.MapView;
import com.veltania.core.views.MessageView;
import com.veltania.core.views.SplashScreenView;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.TabConfig;
import com.veltania.hungrynow.controller.MapPresenter;
import com.veltania.hungrynow.place.ApiEndpoints;
import com.veltania.hungrynow.place.TabState;
import com.veltania.hungrynow.place.Venue;
import com.veltania.hungrynow.views.MainView;
import com.veltania.hungrynow.views.PopupView;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class MainActivity extends LocationActivity implements CompassSensor.OrientationCallback {

    private MainView mainView;

    /**
     * Set in onCreate so that the first onResume after creation skips the flip, because the splash
     * flip covers that entry; that onResume then clears it.
     */
    private boolean skipResumeAnimation = false;

    /**
     * Both must be true before location updates are wired to the presenter; onMapReady sets
     * mapReady and onFirstLocation sets locationReady, in either order.
     */
    private boolean mapReady = false;
    private boolean locationReady = false;

    private MapView mapView;
    private MapPresenter mapPresenter;

    private SplashScreenView splashView;

    private CompassSensor compassSensor;

    /**
     * Whichever readiness callback arrives second installs the listener that forwards each
     * location to mapPresenter; the null check guards against a presenter that has been cleared.
     */
    private void requestLocationIfReady() {
        if (mapReady && locationReady) {
            setListener(new LocationListener() {
                @Override
                public void onLocationUpdate(Location location) {
                    if (mapPresenter != null) {
                        mapPresenter.onLocationUpdate(location);
                    }
                }
            });
        }
    }

    /**
     * Uses the full sensor when the landscape setting is on and locks to portrait otherwise;
     * setRequestedOrientation is skipped when the value already matches.
     */
    private void applyOrientation() {
        int orientation = AppConfig.getLandscapeModeOn() ?
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (orientation != getRequestedOrientation()) {
            setRequestedOrientation(orientation);
        }
    }

    /**
     * Handles each action from MainView; most entries call applyOrientation first, so a changed
     * landscape setting takes effect on the next tap.
     */
    private MainView.Controller mainViewListener = new MainView.Controller() {

        @Override
        public void onMenuClick() {
            applyOrientation();

            //check if map is available
            if (!mainView.checkMapAvailable()) {
                return;
            }

            if (!mainView.isMenuVisible()) {
                mainView.showMenu();
            } else {
                mainView.closeMenu();
            }
        }

        @Override
        public void onLogoClick() {
            applyOrientation();

            //check if map is available
            if (!mainView.checkMapAvailable()) {
                return;
            }

            //run method to update locations
            final PopupView.DismissCallback dismissCallback = new PopupView.DismissCallback() {
                @Override
                public void onFinished() {
                    // Reloads places inside the map's bounding rectangle and marks the presenter
                    // LOADED; this runs after the popup closes, or directly once the user drops an
                    // edit session.
                    mapPresenter.update(EnumSet.of(SearchMode.BOUNDING_RECTANGLE));
                    mapPresenter.setState(MapPresenter.MapModelState.LOADED);
                }
            };

            //execute locate
            if (!mapPresenter.isInitializing()) {
                // When the presenter is not already initializing, a tap reinitializes it from the
                // last location held by AnalyticsManager, and the refresh callback is not used.
                mapPresenter.initialize(AnalyticsManager.getInstance().getLastLocation(), null);
            } else {
                // While initializing, an active edit session must be given up first. Answering NO
                // clears it, closes the marker and runs the refresh at once, since no popup close
                // will fire it; any other answer keeps the session and skips the refresh.
                if (EditSession.getInstance() != null) {
                    mainView.showQuitDialog(new MessageView.AnswerListener() {
                        @Override
                        public void onAnswer(MessageView.Answer answer) {
                            if (answer == MessageView.Answer.NO) {
                                EditSession.setInstance(null);
                                mapPresenter.setState(MapPresenter.MapModelState.CLOSE_MARKER);

                                //call dismiss method manually here
                                dismissCallback.onFinished();
                            }
                        }
                    });
                } else {
                    // With no edit session, the refresh waits until any open popup has closed.
                    mainView.runAfterPopupClosed(dismissCallback);
                }
            }
        }

        @Override
        public void onSettingsClick() {
            applyOrientation();

            // During an edit session the tap only offers to quit it; even after NO the settings
            // screen does not open, so a second tap is needed.
            if (EditSession.getInstance() != null) {
                mainView.showQuitDialog(new MessageView.AnswerListener() {
                    @Override
                    public void onAnswer(MessageView.Answer answer) {
                        if (answer == MessageView.Answer.NO) {
                            EditSession.setInstance(null);
                            mapPresenter.setState(MapPresenter.MapModelState.CLOSE_MARKER);
                        }
                    }
                });
                return;
            }

            // Settings opens only after any popup has closed, sliding in from the left.
            mainView.runAfterPopupClosed(new PopupView.DismissCallback() {
                @Override
                public void onFinished() {
                    Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            });
        }

        @Override
        public void openAppSettings() {
            CommonUtils.openAppSettings(MainActivity.this);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

        @Override
        public void onBack() {
            // Back first tries to close an overlay and goes further only when closeOverlays
            // returns false.
            if (mainView == null || mainView.closeOverlays()) {
                return;
            }
            // An active edit session sends the user to MarkerAddressActivity instead of leaving.
            // Otherwise AnalyticsManager is terminated with a 1000 argument, and the activity
            // finishes from its completion callback.
            if (EditSession.getInstance() != null) {
                Intent i = new Intent(getApplicationContext(), MarkerAddressActivity.class);
                startActivity(i);
            } else {
                AnalyticsManager.getInstance().terminate(new AnalyticsManager.Callback() {
                    @Override
                    public void onComplete() {
                        finish();
                    }
                }, 1000);
            }
        }

        @Override
        public void onStandbyChanged() {
            if (mainView != null) {
                // Keeps the screen awake only while the disable-standby setting is on.
                if (AppConfig.getDisableStandbyOn()) {
                    mainView.setKeepScreenOn(true);
                } else {
                    mainView.setKeepScreenOn(false);
                }
            }
        }

        @Override
        public void openStore() {
            CommonUtils.openStoreListing(MainActivity.this, getPackageName());
        }

        @Override
        public void onLandscapeChanged() {
            applyOrientation();
        }

        @Override
        public void openUrl(String url) {
            CommonUtils.openInBrowser(MainActivity.this, url);
        }

        @Override
        public void callNumber(String number) {
            MapUtils.callPhone(MainActivity.this, number);
        }

        @Override
        public void navigate(Location location) {
            MapUtils.startNavigation(MainActivity.this, location, false);
        }

        @Override
        public void onMapReady() {
            mapReady = true;
            requestLocationIfReady();
        }

        @Override
        public void onRated() {
            RateHelper.rateApp(MainActivity.this);
        }

        // Both startWalk and reportPlace store a new EditSession for the place before opening the
        // next screen; that session is what the back, logo and settings checks look for.
        @Override
        public void startWalk(Venue place) {
            EditSession.setInstance(new EditSession(EditAction.MODIFY, place));

            Intent i = new Intent(getApplicationContext(), MarkerPhotoActivity.class);
            startActivity(i);
        }

        @Override
        public void reportPlace(Venue place) {
            EditSession.setInstance(new EditSession(EditAction.REPORT, place));

            Intent i = new Intent(getApplicationContext(), MarkerCommentActivity.class);
            startActivity(i);
        }

        @Override
        public void setWalking(boolean enable) {
            // Walking mode turns the compass sensor on or off, while onPause and onResume
            // separately stop and start it.
            if (enable) {
                compassSensor.init();
            } else {
                compassSensor.release();
            }
        }

        @Override
        public void openAd(Ad action) {
            // The Ad's photo value serves as the URL, package name or store id, depending on the
            // action type. RATE and SHARE ignore it, and any other type does nothing.
            switch (action.getActionType()) {
                case RATE:
                    RateHelper.rateApp(MainActivity.this);
                    break;
                case SHARE:
                    CommonUtils.shareText(MainActivity.this, MapUtils.getString(R.string.shareApp), MapUtils.getString(R.string.shareTitle), MapUtils.getString(R.string.shareLink));
                    break;
                case WEB_LINK:
                    CommonUtils.openInBrowser(MainActivity.this, action.getPhoto());
                    break;
                case APP:
                    CommonUtils.openApp(MainActivity.this, action.getPhoto());
                    break;
                case APP_LINK:
                    CommonUtils.openStoreListing(MainActivity.this, action.getPhoto());
                    break;
            }
        }
    };

    @Override
    public void onAzimuthChanged(int headingDegree) {
        mainView.setCompassDegrees(headingDegree);
    }

    @Override
    public void setLocationAvailable(boolean available) {
        // Ignored before the view exists and after onDestroy clears it.
        if (mainView == null) {
            return;
        }

        if (available) {
            mainView.showGps();
        } else {
            mainView.hideGps();
        }
    }

    @Override
    public void onFirstLocation() {
        //reset errors
        if (mainView != null) {
            mainView.setErrorLocalizationDeniedVisible(false);
            mainView.setErrorLocalizationVisible(false);
        }

        // Marks location as ready; if the map is already ready, this installs the update listener
        // now.
        locationReady = true;
        requestLocationIfReady();
    }

    @Override
    public void onLocationUnavailable() {
        //let the model try to find location
        if (mapPresenter != null) {
            // With no device location, the presenter is initialized without a start point. On
            // failure the view shows the permission-denied error when permission was refused, and
            // the general localization error otherwise.
            mapPresenter.initialize(null, new ErrorCallback() {
                @Override
                public void onError(Exception exception) {
                    if (mainView != null) {
                        if (isPermissionDenied()) {
                            mainView.setErrorLocalizationDeniedVisible(true);
                        } else {
                            mainView.setErrorLocalizationVisible(true);
                        }
                    }
                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is also passed to BillingManager after the default handling.
        BillingManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        mainViewListener.onBack();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any other orientation value leaves both views unchanged; splashView is null once the
        // splash has been removed, hence the checks.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainView.setLandscape(true);
            if (splashView != null) {
                splashView.setLandscape(true);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mainView.setLandscape(false);
            if (splashView != null) {
                splashView.setLandscape(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MapUtils.init(getApplicationContext());

        Uri data = getIntent().getData();
        // Only links whose host is search, ignoring case, build a TabConfig override. For example,
        // filters=a|b splits on the bar into [a, b], and each boolean field parses as false unless
        // its value is true, ignoring case.
        if (data != null && data.getHost() != null && data.getHost().equalsIgnoreCase("search")) {
            try {
                TabConfig overrideInfo = new TabConfig();
                String queries = data.getQueryParameter("filters");
                if (queries != null) {
                    overrideInfo.setFilters(queries.split("\\|"));
                }
                overrideInfo.setTabImageName(data.getQueryParameter("tab_image_name"));

                String externalImage = data.getQueryParameter("is_external_image");
                overrideInfo.setExternalImage(Boolean.parseBoolean(externalImage));

                // tab_state is required: if it is missing or not an integer, parseInt throws and
                // the catch drops the whole override, so setOverrideInfo is never called. A code
                // of 0, or one at or past the number of TabState values, leaves the tab state
                // unset.
                int tabStateCode = Integer.parseInt(data.getQueryParameter("tab_state"));
                TabState[] tabStates = TabState.values();
                if (tabStateCode > 0 && tabStateCode < tabStates.length) {
                    overrideInfo.setTabState(tabStates[tabStateCode]);
                }

                String closePopup = data.getQueryParameter("close_popup");
                overrideInfo.setClosePopup(Boolean.parseBoolean(closePopup));

                AppConfig.setOverrideInfo(overrideInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        BillingManager.getInstance().init(this, ApiEndpoints.encodedTokenC, AppConfig.getSubscriptionMonths());

        AnalyticsManager.getInstance().start(this, UUID.fromString("00000000-0000-0000-0000-000000000001"), false);
        AnalyticsManager.googleApiKey = AppConfig.getApiKey();

        mainView = (MainView)View.inflate(this, R.layout.main_view, null);
        setContentView(mainView);

        // The splash is added on top of mainView, and contentLayout stays invisible until the flip
        // animation ends.
        splashView = (SplashScreenView)View.inflate(this, R.layout.splash_screen_view, null);
        mainView.addView(splashView);

        final ViewGroup contentLayout = (ViewGroup)findViewById(R.id.contentLayout);
        contentLayout.setVisibility(View.INVISIBLE);

        mapView = (MapView)mainView.findViewById(R.id.mapView);

        // If the MapView cannot restore from the saved state, it is created from null instead, so
        // onCreate does not fail.
        try {
            mapView.onCreate(savedInstanceState);
        } catch (Exception e) {
            mapView.onCreate(null);
        }

        mapPresenter = new MapPresenter();

        mainView.bind(mainViewListener, mapPresenter);

        splashView.setup(new SplashScreenView.SplashListener() {

            @Override
            public void onFinish() {
                // If Play Services are not usable, the splash stays up and the map is never shown.
                if (!MapUtils.checkPlayServices(MainActivity.this)) {
                    return;
                }

                if (mainView != null) {
                    // A FlipAnimation from splash to main view with a 500 argument. When it ends,
                    // the content becomes visible, the splash is removed and nulled so later
                    // orientation changes skip it, and the map is shown.
                    FlipAnimation flipAnim = new FlipAnimation(splashView, mainView, ViewFlip.FlipDirection.LEFT_TO_RIGHT, 500);
                    flipAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            //flip out of the splash screen
                            contentLayout.setVisibility(View.VISIBLE);
                            mainView.removeView(splashView);
                            splashView = null;
                            //hand over the map view
                            mainView.showMap();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mainView.startAnimation(flipAnim);
                    applyOrientation();
                }
            }

            @Override
            public void onAdClick(Ad place) {
                mainViewListener.openAd(place);
            }

            @Override
            public void onClick() {
                if (AppConfig.getSoundOn()) {
                    Random r = new Random();
                    // nextInt(7) + 1 gives 1 to 7, so one of Sounds/Splash_1.mp3 through
                    // Sounds/Splash_7.mp3 plays; Locale.ENGLISH keeps the digits ASCII.
                    int next = r.nextInt(7) + 1;
                    MapUtils.playSound(String.format(Locale.ENGLISH, "Sounds/Splash_%d.mp3", next));
                }
            }

            @Override
            public void onReady() {
                // Sends an in-process broadcast with action location and status enable, then
                // starts the splash animations and hides the map while the splash runs.
                Intent intent = new Intent("location");
                intent.putExtra("status", "enable");
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);

                splashView.startAnimations();
                mainView.hideMap();
            }
        });

        // Compass readings come back through onAzimuthChanged; the sensor is started in onResume,
        // which follows onCreate.
        compassSensor = new CompassSensor(this);

        //inhibit animation on next onResume
        skipResumeAnimation = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        setListener(null);

        BillingManager.getInstance().disconnect();

        if (mapPresenter != null) {
            mapPresenter.destroy();
            mapPresenter = null;
        }
        if (mainView != null) {
            mainView.release();

            ViewGroup parent = (ViewGroup)mainView.getParent();
            if (parent != null) {
                parent.removeView(mainView);
            }
            mainView = null;
        }
        mapView.onDestroy();
        mapView = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // MapView depends on the host activity forwarding this lifecycle call, like the others
        // here.
        mapView.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A failure inside MapView.onPause is logged and does not stop the compass from being
        // paused.
        try {
            mapView.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mainView.pauseCompass();
        compassSensor.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!skipResumeAnimation) {
            // Later resumes flip the main view right to left, the reverse of the left-to-right
            // flip the other screens play on resume.
            ViewFlip.flip(mainView, getWindowManager(), ViewFlip.FlipDirection.RIGHT_TO_LEFT);
        } else {
            skipResumeAnimation = false;
        }

        // As in onPause, a MapView failure is only logged, so the compass and presenter still
        // resume.
        try {
            mapView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mainView.resumeCompass();
        compassSensor.start();

        // The presenter reloads on every resume, including the first after onCreate.
        mapPresenter.reload();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView state saved here is what onCreate later tries to restore.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
