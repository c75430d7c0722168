/*
 * Hosts the Google map screen and turns the MapPresenter's state changes into UI. It keeps a map
 * widget for each venue and cluster in step with the presenter's observable lists, draws route
 * polylines and the itinerary, position and compass markers, and shows popups, the menu, and wait,
 * error and rate overlays. bind must run first: it stores the controller and presenter, registers
 * listeners and requests the map asynchronously. From then on most work flows through
 * modelStateListener, which switches on model.getState(). Marker clicks are traced back to places
 * through markerIds, which this view shares with the map widgets it creates.
 */
package com.veltania.hungrynow.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import app.analytics.AnalyticsManager;
import app.analytics.Settings;
import app.util.GeocodeException;
import app.util.Predicate;
import app.places.PlacePrefs;
import c.c.b.event.Event;
import c.c.b.event.Listener;
import app.model2.Availability;
import app.model2.EditAction;
import app.model2.EditSession;
import app.model2.MarkerState;
import app.model2.Place;
import app.model2.PlaceBase;
import app.model2.PlaceFlag;
import app.model2.PlaceCluster;
import app.model2.SearchMode;
import app.billing.BillingManager;
import app.billing.MapUtils;
import app.billing.MessageFilter;
import app.billing.ObservableList;
import app.billing.RateHelper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.veltania.adnow.widgets.AdWidget;
import com.veltania.adnow.widgets.BandAdWidget;
import com.veltania.core.views.GpsView;
import com.veltania.core.views.LoadingRefreshView;
import com.veltania.core.views.MessageView;
import com.veltania.core.views.RateView;
import com.veltania.core.views.WaitView;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.activities.WebBrowserActivity;
import com.veltania.hungrynow.controller.MapPresenter;
import com.veltania.hungrynow.controller.MapPresenter.MapModelState;
import com.veltania.hungrynow.place.TabItem;
import com.veltania.hungrynow.place.TabState;
import com.veltania.hungrynow.place.Venue;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.CubanoMapWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;
import com.veltania.hungrynow.widgets.SideButtonWidget;
import com.veltania.hungrynow.widgets.ThirstyMapWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Only the XML constructors exist, so the view is meant to be inflated from a layout. bind looks
 * up contentLayout, mapLayout, mapView, both side buttons, the band ad and the left and bottom
 * widgets by id, so the layout must contain them.
 */
public class MainView extends FrameLayout {

  /**
   * Runs once the rate prompt has been answered, or at once when no prompt is shown; the startup
   * chain in the INITIALIZED case uses it to move on to auto-location.
   */
  public interface RateCallback { void onDone(); }

  /**
   * Receives false when no update prompt is shown and true when an optional update is declined; a
   * required update never calls it.
   */
  public interface UpdateCallback { void onResult(boolean updated); }

  /**
   * Host-side actions this view cannot do itself, such as opening the store, settings, URLs and
   * calls. As a NavigationWidget.Callback it is also passed to the left and bottom widgets in
   * bind. release sets the reference to null; onNavigate and the band ad click check for that
   * before using it.
   */
  public abstract static class Controller extends NavigationWidget.Callback {

    public abstract void onBack();

    public abstract void reportPlace(Venue venue);

    public abstract void navigate(Location location);

    public abstract void openAd(app.model.Ad ad);

    public abstract void openStore();

    public abstract void onLandscapeChanged();

    public abstract void callNumber(String number);

    /**
     * Called with true when a walk route is drawn and with false when an active walk route is
     * removed.
     */
    public abstract void setWalking(boolean walking);

    public abstract void openAppSettings();

    public abstract void openUrl(String url);

    public abstract void onRated();

    /**
     * Called from the map-ready callback only after every map listener has been set.
     */
    public abstract void onMapReady();

    public abstract void onStandbyChanged();

    /**
     * Reached from the replace flow only when location permission is not denied, after this view
     * has closed the popup.
     */
    public abstract void startWalk(Venue venue);

  }

  private Controller controller;
  /**
   * Set in bind to true only when landscape mode is on in the config and the device is in
   * landscape; setLandscape changes it later. It chooses the side widget, the map padding side and
   * the popup and menu variants.
   */
  private boolean landscape = false;

  private LeftWidget leftWidget;
  private BottomWidget bottomWidget;
  private ViewGroup contentLayout;
  private FrameLayout mapLayout;
  private MapView mapView;
  private MessageView messageView;
  /**
   * Package-private so MapMoveAction can scroll the camera; null until onMapReady runs and again
   * after release.
   */
  GoogleMap map;
  private MapPresenter model;

  private BandAdWidget bandAdWidget;
  private SideButtonWidget filterButton;
  private SideButtonWidget sponsorButton;
  /**
   * Taken from the presenter in bind; their change events create and destroy the map widgets once
   * the map is ready.
   */
  private ObservableList<Venue> pushPinList;
  private ObservableList<PlaceCluster> clusterList;

  /**
   * One widget per venue or cluster, keyed by the item itself, so lookups on removal depend on the
   * items' equals and hashCode.
   */
  private Map<Venue, CubanoMapWidget> pushPinWidgets = new HashMap<>();
  private Map<PlaceCluster, ThirstyMapWidget> clusterWidgets = new HashMap<>();
  /**
   * Handed to every map widget; maps a marker id to the Venue or PlaceCluster behind it, so the
   * marker click listener can find the place.
   */
  private Map<String, PlaceBase> markerIds = new HashMap<>();

  /**
   * Handles pushPinList change events: each added venue gets a new widget on the map, and each
   * removed or cleared venue has its widget destroyed and forgotten. A listCleared event is
   * treated like a removal, so it has to carry the cleared items in getItems.
   */
  private Listener itemsListener = new Listener() {
    @SuppressWarnings("unchecked")
    @Override
    public void onEvent(Event event) {
      ObservableList.ChangeEvent changeEvent = (ObservableList.ChangeEvent) event;
      String name = event.getName();
      if ("itemsAdded".equals(name)) {
        for (Venue venue : (Collection<Venue>) changeEvent.getItems()) {
          // put replaces any widget already stored for an equal venue.
          pushPinWidgets.put(venue, new CubanoMapWidget(venue, map, markerIds));
        }
      } else if ("itemsRemoved".equals(name) || "listCleared".equals(name)) {
        for (Venue venue : (Collection<Venue>) changeEvent.getItems()) {
          CubanoMapWidget pushPinWidget = pushPinWidgets.get(venue);
          // A venue with no widget, for example one added before the listener was registered in
          // onMapReady, is skipped.
          if (pushPinWidget != null) {
            pushPinWidget.destroy();
            pushPinWidgets.remove(venue);
          }
        }
      }
    }
  };

  /**
   * Same lifecycle as itemsListener, but for clusters and their ThirstyMapWidget.
   */
  private Listener clusterListener = new Listener() {
    @SuppressWarnings("unchecked")
    @Override
    public void onEvent(Event event) {
      ObservableList.ChangeEvent changeEvent = (ObservableList.ChangeEvent) event;
      String name = event.getName();
      if ("itemsAdded".equals(name)) {
        for (PlaceCluster cluster : (Collection<PlaceCluster>) changeEvent.getItems()) {
          clusterWidgets.put(cluster, new ThirstyMapWidget(cluster, map, markerIds));
        }
      } else if ("itemsRemoved".equals(name) || "listCleared".equals(name)) {
        for (PlaceCluster cluster : (Collection<PlaceCluster>) changeEvent.getItems()) {
          ThirstyMapWidget clusterWidget = clusterWidgets.get(cluster);
          if (clusterWidget != null) {
            clusterWidget.destroy();
            clusterWidgets.remove(cluster);
          }
        }
      }
    }
  };

  /**
   * Fires on the presenter's locationChanged event; updatePosition ignores a location equal to the
   * last one shown.
   */
  private Listener locationListener = new Listener() {
    @Override
    public void onEvent(Event event) {
      updatePosition();
    }
  };

  /**
   * Reads the state from model.getState() rather than from the event, and runs the matching UI
   * step for it. The LOADED, UPDATED and INVALIDATE cases return early when the map is
   * unavailable.
   */
  private Listener modelStateListener = new Listener() {
    @Override
    public void onEvent(Event event) {
      LatLngBounds bounds;
      Projection projection;
      switch (model.getState()) {
        // A new initialization rebinds the side buttons to the presenter's filter tabs and closes
        // any open venue popup.
        case INITIALIZING:
          setupSideButtons();
          if (isPopupVisible()) {
            closePopup(null);
          }
          break;
        case INITIALIZED:
          // Startup chain: the configured messages come first. When MessageFilter reports
          // filtered, auto-location starts at once; otherwise the update check runs, then the rate
          // prompt may appear, and auto-location follows.
          MessageFilter.show(AppConfig.getConfigurationInfo().getMessages(),
              MainView.this.contentLayout, new MessageFilter.Callback() {
                @Override
                public void onFinished(boolean filtered) {
                  if (filtered) {
                    model.activateAutoLocation();
                  } else {
                    // The callback receives true only when the user answers NO to an optional
                    // update, and model.activateAutoLocation() follows. In the required-update
                    // case it is never called, so activateAutoLocation is not reached from here.
                    checkAppUpdate(new UpdateCallback() {
                      @Override
                      public void onResult(boolean updated) {
                        if (updated) {
                          model.activateAutoLocation();
                        } else {
                          // No optional update was declined, so the rate view may show;
                          // auto-location starts once it is answered or skipped.
                          showRateView(new RateCallback() {
                            @Override
                            public void onDone() {
                              closeRateView();
                              model.activateAutoLocation();
                            }
                          });
                        }
                      }
                    });
                  }
                }
              });
          break;
        case SHOW_LOADING:
          showLoading();
          break;
        case HIDE_LOADING:
          hideLoading();
          break;
        case SHOW_REFRESH:
          showRefresh();
          break;
        case HIDE_REFRESH:
          hideRefresh();
          break;
        case LOADED:
          // checkMapAvailable has already shown an error message when it returns false.
          if (!checkMapAvailable()) {
            return;
          }
          bounds = model.getBounds();
          if (bounds != null) {
            // newLatLngBounds with padding throws on a map that has not been laid out yet, so with
            // a zero width or height the camera stays put and visible items are not recomputed.
            if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
              break;
            }
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, MapUtils.largeSize));
            // The bounds used for filtering are the target bounds, while screen points come from
            // the current projection; onCameraIdle recomputes both once the camera stops.
            projection = map.getProjection();
            updateVisibleItems(projection, bounds);
          }
          break;
        case UPDATED:
          if (!checkMapAvailable()) {
            return;
          }
          if (isPopupVisible()) {
            closePopup(null);
          }
          // Refilters pushpins against the region visible right now, after any popup is closed,
          // and removes any drawn route.
          projection = map.getProjection();
          bounds = projection.getVisibleRegion().latLngBounds;
          updateVisibleItems(projection, bounds);
          clearPolylines();
          break;
        case INVALIDATE:
          if (!checkMapAvailable()) {
            return;
          }
          // Refreshes only the single venue the presenter flagged, then clears the flag so a later
          // INVALIDATE does not refresh it again.
          Venue selected = model.getAddedRestaurant();
          if (selected != null) {
            updateMarker(map.getProjection(), selected);
            model.setAddedRestaurant(null);
          }
          break;
        case ADD_WALK_ROUTE:
          // The order matters: the old popup and route go first, the host learns that walking
          // started, then the camera fits the destination and current location, and the route is
          // drawn last.
          if (isPopupVisible()) {
            closePopup(null);
          }
          clearPolylines();
          controller.setWalking(true);
          Venue destination = model.getWalkRouteRestaurant();
          Location location = model.getCurrentLocation();
          // A one-element list is passed, so the fitted bounds cover just the destination venue
          // and the user's location.
          bounds = MapUtils.getBoundsWithLocation(Arrays.asList(destination), location);
          map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, MapUtils.largeSize));
          AnalyticsManager.getInstance().addUserNote("Walk-" + destination.getBrandName());
          // The route color comes from the brand's snake-case name, so each brand draws its own
          // color.
          int color = MapUtils.getColorByName(destination.getBrand().getSnakeCaseName());
          drawRoute(color);
          break;
        case REMOVE_WALK_ROUTE:
          // Only when a walk is active is the walk venue cleared, the host told that walking
          // ended, and compassDegrees reset to its MIN_VALUE sentinel, which makes compassRunnable
          // go back to the pin icons. Polylines are cleared in every case.
          if (model.getWalkRouteRestaurant() != null) {
            model.showWalkRoute(null);
            controller.setWalking(false);
            compassDegrees = Integer.MIN_VALUE;
          }
          clearPolylines();
          break;
        case ADD_ITINERARY_ROUTE:
          // Itinerary routes always use dark gray; walk routes use the brand color.
          drawRoute(Color.DKGRAY);
          break;
        case REMOVE_ITINERARY_ROUTE:
          clearPolylines();
          break;
        case OPEN_MARKER:
          openMarkerPopup();
          break;
        case CLOSE_MARKER:
          closeMarkerPopup();
          break;
        case HIDE_MENU:
          closeMenu();
          break;
        case OPEN_NETWORK_ERROR:
          showNetworkError();
          break;
        case BROWSE_WEB_LINK:
          // The own service answered the search with a web page: it opens in the in-app browser.
          getContext().startActivity(new Intent(getContext(), WebBrowserActivity.class).putExtra("url", model.getWebLink()));
          break;
        case CLOSE_NETWORK_ERROR:
          closeNetworkError();
          break;
        case OPEN_SERVER_ERROR:
          showServerError();
          break;
        case CLOSE_SERVER_ERROR:
          closeServerError();
          break;
        case ADD_POSITION_MARKER:
          // Position and itinerary markers are kept in fields on this view, not in markerIds.
          addPositionMarker();
          break;
        case REMOVE_POSITION_MARKER:
          removePositionMarker();
          break;
        case ADD_ITINERARY_MARKER:
          addItineraryMarkers();
          break;
        case REMOVE_ITINERARY_MARKER:
          removeItineraryMarkers();
          break;
      }

    }
  };

  /**
   * Markers this view adds and removes itself; null means the marker is not on the map.
   */
  private Marker positionMarker = null;
  private Marker startMarker = null;
  private Marker finishMarker = null;
  /**
   * The animated current-location marker, created on the first location fix. While it is null,
   * showGps may show the GPS indicator and startCompass does nothing.
   */
  private Marker compassMarker = null;

  /**
   * Segments of the route drawn last, one Polyline per pair of consecutive route points; null
   * until drawRoute first runs.
   */
  private List<Polyline> polylines;

  /**
   * The location shown last; updatePosition skips a location equal to it.
   */
  private Location lastLocation = null;
  /**
   * Four animation frames each for the pin and the compass icon, all loaded on the first location
   * fix.
   */
  private BitmapDescriptor[] pinIcons = new BitmapDescriptor[4];
  private BitmapDescriptor[] compassIcons = new BitmapDescriptor[4];
  /**
   * Heading from setCompassDegrees; Integer.MIN_VALUE means no heading, which selects the pin
   * frames over the compass frames.
   */
  private int compassDegrees = Integer.MIN_VALUE;

  /**
   * Bound to the looper of the thread that constructs the view, so compassRunnable runs on that
   * thread.
   */
  private final Handler handler = new Handler();
  // Cycles the animated position icon; rotates it to the compass heading when one is known.
  private final Runnable compassRunnable = new Runnable() {
    // Index of the frame to show, advanced before each draw as 1, 2, 3, 0 and so on, so the first
    // tick shows frame 1.
    int iconIndex = 0;
    @Override
    public void run() {
      if (map == null) {
        return;
      }
      iconIndex = iconIndex < 3 ? iconIndex + 1 : 0;
      if (compassDegrees != Integer.MIN_VALUE) {
        compassMarker.setIcon(compassIcons[iconIndex]);
        // The camera bearing is subtracted so the icon points at the heading on a turned map: a
        // heading of 90 with a bearing of 30 gives a rotation of 60.
        compassMarker.setRotation(compassDegrees - map.getCameraPosition().bearing);
      } else {
        compassMarker.setIcon(pinIcons[iconIndex]);
      }
      // Re-posts itself every 375 ms until stopCompass removes it; once map is null it returns
      // without re-posting.
      handler.postDelayed(this, 375);
    }
  };

  /**
   * The network and server error views exist only while shown; a null field is what keeps the show
   * methods from stacking a second copy.
   */
  private MessageView networkErrorView;
  private MessageView serverErrorView;
  private LoadingRefreshView loadingRefreshView;
  private GpsView gpsView;
  private MessageView localizationErrorView;
  private MessageView localizationDeniedView;
  private WaitView waitView;
  private RateView rateView;
  /**
   * Kept after it is hidden; showMenu rebuilds it only when its unlock state or its orientation no
   * longer matches.
   */
  private MenuView menuView = null;
  /**
   * Reused across venues as long as its tablet mode matches landscape.
   */
  private PopupView pushPinPopup = null;
  private MarkerPopupView markerPopup = null;

  /**
   * Record the value last requested, so a repeated call with the same value does nothing.
   */
  private boolean localizationErrorVisible = false;
  private boolean localizationDeniedVisible = false;
  private boolean waitVisible = false;
  /**
   * Set by hideMap and cleared by showMap; while true, updateLayout does nothing.
   */
  private boolean hidden = false;

//----------------------------------------------------------------------------------------------------------------------

  public MainView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MainView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

//----------------------------------------------------------------------------------------------------------------------

  private boolean isMarkerPopupVisible() {
    return markerPopup != null && markerPopup.getVisibility() == View.VISIBLE;
  }

  /**
   * Removes the marker popup from mapView outright; CLOSE_MARKER lands here, including from the
   * popup's own onHidden.
   */
  private void closeMarkerPopup() {
    if (markerPopup != null) {
      mapView.removeView(markerPopup);
      markerPopup = null;
    }
  }

  /**
   * Rebuilds the edit-location popup on each call. It is added invisible, and after the next real
   * layout pass the camera scrolls so the edited venue sits centered across and 60% down the map
   * (70% in landscape). Only when that scroll ends is the popup filled. The venue comes from the
   * current EditSession, which must hold a Venue at that time.
   */
  private void openMarkerPopup() {
    if (markerPopup != null) {
      mapView.removeView(markerPopup);
    }
    markerPopup = (MarkerPopupView) View.inflate(MainView.this.getContext(), R.layout.marker_popup_view, null);
    markerPopup.setVisibility(INVISIBLE);
    mapView.addView(markerPopup);
    MapUtils.addLayoutListener(mapView, new ViewTreeObserver.OnGlobalLayoutListener() {
      int calls = 0;
      @Override
      public void onGlobalLayout() {
        // The first layout pass is skipped; the map size is only known afterwards.
        if (calls++ == 0) {
          return;
        }
        final Venue venue = (Venue) EditSession.getInstance().getPlace();
        LatLng pushPinLocation = MapUtils.toLatLng(venue.getLocation());
        Point pushPinPoint = map.getProjection().toScreenLocation(pushPinLocation);
        // Example: a 1000x1500 map in portrait gives the target point (500, 900); a venue drawn at
        // (700, 400) gives scrollBy(200, -500), which moves the venue onto that point.
        Point center = new Point(mapView.getWidth() / 2, (int) (mapView.getHeight() * (landscape ? 0.7 : 0.6)));
        map.animateCamera(CameraUpdateFactory.scrollBy(pushPinPoint.x - center.x, pushPinPoint.y - center.y), 300, new GoogleMap.CancelableCallback() {
              @Override
              public void onFinish() {
                markerPopup.setItem(venue, new MarkerPopupView.PopupListener() {
                  @Override
                  public void onHidden() {
                    // Hiding goes back through the presenter, whose CLOSE_MARKER state removes the
                    // popup from mapView.
                    model.setState(MapModelState.CLOSE_MARKER);
                  }

                  @Override
                  public void onGoBack() {
                    markerPopup.hide();
                    controller.onBack();
                  }

                  @Override
                  public void onSubmit() {
                    // The wait overlay covers the save and is removed on success and on error
                    // before anything else is shown.
                    setWaitVisible(true);
                    model.saveEdit(new MapPresenter.ResultCallback() {
                      @Override
                      public void onResult(Exception e) {
                        setWaitVisible(false);
                        if (e != null) {
                          // A GeocodeException opens the server error and any other exception the
                          // network error, both through presenter states so the matching overlay
                          // is shown.
                          model.setState(e instanceof GeocodeException ? MapModelState.OPEN_SERVER_ERROR : MapModelState.OPEN_NETWORK_ERROR);
                        } else {
                          markerPopup.hide();
                          // Clearing the session ends the edit before the thank-you message
                          // appears.
                          EditSession.setInstance(null);
                          messageView.showWithDefaultOptions(0, R.string.thankYou, R.string.underValidation, true, null);
                        }
                      }
                    });
                  }
                });
              }

              // A camera move that cuts the scroll short (the search's refit) still shows the popup.
              @Override public void onCancel() { onFinish(); }
            });
        MapUtils.removeLayoutListener(MainView.this.getRootView(), this);
      }
    });
  }

//----------------------------------------------------------------------------------------------------------------------
  private void setBandAdVisible(boolean visible, long delay) {
    // The band ad widget may be absent from the layout, in which case nothing happens; delay is
    // passed on to updateAd, 600 ms when it reappears with the map.
    if (bandAdWidget != null) {
      bandAdWidget.updateAd(visible, delay);
    }
  }
//----------------------------------------------------------------------------------------------------------------------

  final void openPopup(final Venue venue) {
    // Reuses the venue popup while its tablet mode still matches the orientation; otherwise the
    // old one is removed and a new one is inflated with a fresh listener. Package-private so
    // MapMoveCallback can open it once the scroll ends.
    if (pushPinPopup != null && pushPinPopup.isTabletMode() == landscape) {
      pushPinPopup.showPushPin(venue);
      return;
    }

    if (pushPinPopup != null) {
      mapLayout.removeView(pushPinPopup);
    }

    pushPinPopup = (PopupView) View.inflate(getContext(), R.layout.popup_view, null);
    pushPinPopup.setListener(new PopupView.PopupListener() {
      @Override
      public void onReplace(final Venue venue) {
        final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        if (analyticsManager.isGpsEnabled()) {
          messageView.showWithOptions(R.drawable.popup_gps, R.string.information, R.string.physicalPresence, R.string.quit, R.string._continue,
              R.drawable.button_icon_cross, R.drawable.button_icon_add, true, new MessageView.AnswerListener() {
                @Override
                public void onAnswer(MessageView.Answer answer) {
                  if (answer == MessageView.Answer.YES) {
                    // If the permission was denied, the controller opens the app settings.
                    // Otherwise this view closes the popup and starts the walk itself.
                    if (analyticsManager.isLocationPermissionDenied()) {
                      controller.openAppSettings();
                    } else {
                      closePopup(null);
                      controller.startWalk(venue);
                    }
                  }
                }
              });
        } else {
          messageView.showWithDefaultOptions(R.drawable.popup_gps, R.string.information, R.string.physicalPresence, true, null);
        }
      }

      @Override
      public void onWalk(final Venue venue) {
        model.showWalkRoute(venue);
      }

      @Override
      public void onOpenUrl(final String url) {
        controller.openUrl(url);
      }

      @Override
      public void onShown(final Venue venue) {
        // While the popup is up, every map gesture is off and the venue carries MarkerState.POPUP;
        // onHidden undoes both.
        map.getUiSettings().setAllGesturesEnabled(false);
        EnumSet<MarkerState> markerStates = venue.getMarkerStates();
        markerStates.add(MarkerState.POPUP);
        venue.setMarkerStates(markerStates);
      }

      @Override
      public void onDetails(final Venue venue) {
        messageView.showWithDefaultOptions(R.drawable.popup_hourglass, R.string.pending, R.string.underValidation, true, null);
      }

      @Override
      public void onHidden(final Venue venue) {
        map.getUiSettings().setAllGesturesEnabled(true);
        // onHidden may receive a null venue; gestures are turned back on anyway.
        if (venue != null) {
          EnumSet<MarkerState> markerStates = venue.getMarkerStates();
          markerStates.remove(MarkerState.POPUP);
          venue.setMarkerStates(markerStates);
        }
      }

      @Override
      public void onWarning(final Venue venue) {
        // The popup is dismissed first in every case. The texts then depend on the first flag
        // found, checked in the order CREATED, UPDATED, DELETED; only CREATED gets the warning
        // image, and the other two pass 0. With no flags, or none of these three, no message is
        // shown.
        pushPinPopup.dismiss();
        EnumSet<PlaceFlag> flags = venue.getStates();
        if (flags == null) {
          return;
        }
        int drawableId = 0;
        int titleId = 0;
        int detailsId = 0;
        int optionNoId = 0;
        int optionYesId = 0;
        if (flags.contains(PlaceFlag.CREATED)) {
          drawableId = R.drawable.popup_warning;
          titleId = R.string.locationToBeConfirmed;
          detailsId = R.string.locationAddedByUser;
          optionNoId = R.string.incorrect;
          optionYesId = R.string.correct;
        } else if (flags.contains(PlaceFlag.UPDATED)) {
          titleId = R.string.locationToBeConfirmed;
          detailsId = R.string.locationRelocatedByUser;
          optionNoId = R.string.incorrect;
          optionYesId = R.string.correct;
        } else if (flags.contains(PlaceFlag.DELETED)) {
          titleId = R.string.attention;
          detailsId = R.string.locationRemovedByUser;
          optionNoId = R.string.invalidate;
          optionYesId = R.string.confirm;
        } else {
          return;
        }
        messageView.showWithOptions(drawableId, titleId, detailsId,
            optionNoId, optionYesId, R.drawable.button_icon_no, R.drawable.button_icon_yes, true, new MessageView.AnswerListener() {
              @Override
              public void onAnswer(MessageView.Answer answer) {
                // NO reports the change as INVALIDATED and YES as VALIDATED; any other answer
                // sends no report.
                PlaceFlag result;
                if (answer == MessageView.Answer.NO) {
                  result = PlaceFlag.INVALIDATED;
                } else if (answer == MessageView.Answer.YES) {
                  result = PlaceFlag.VALIDATED;
                } else {
                  return;
                }
                setWaitVisible(true);
                model.reportRestaurant(venue, result, new MapPresenter.ResultCallback() {
                  @Override
                  public void onResult(Exception e) {
                    setWaitVisible(false);
                    if (e != null) {
                      model.setState(e instanceof GeocodeException ? MapModelState.OPEN_SERVER_ERROR : MapModelState.OPEN_NETWORK_ERROR);
                    } else {
                      messageView.showWithDefaultOptions(0, R.string.thankYou, R.string.underValidation, true, new MessageView.AnswerListener() {
                        @Override
                        public void onAnswer(MessageView.Answer answer) {
                          // updateStatus runs only once the thank-you message is answered, not as
                          // soon as the report returns.
                          pushPinPopup.updateStatus();
                        }
                      });
                    }
                  }
                });
              }
            });
      }

      @Override
      public void onRemove(final Venue venue) {
        pushPinPopup.dismiss();
        // The session is set before the controller is called, so it is already in place when
        // reportPlace runs.
        EditSession.setInstance(new EditSession(EditAction.REPORT, venue));
        controller.reportPlace(venue);
      }

      @Override
      public void onAdAction(final app.model.Ad ad) {
        controller.openAd(ad);
      }

      @Override
      public void onCall(final String number) {
        controller.callNumber(number);
      }

      @Override
      public void onNavigate(final Location location) {
        // Within this listener only onNavigate checks controller for null, so after release a
        // navigation tap does nothing.
        if (controller != null) {
          controller.navigate(location);
        }
      }

    });
    // The venue popup goes into mapLayout, while the marker popup goes into mapView.
    mapLayout.addView(pushPinPopup);
    pushPinPopup.showPushPin(venue);
  }

  private void openPushPin(Venue venue) {
    // The target point is centered across and 30% down the display, taken from display metrics
    // rather than the map size; on a 1080x1920 display it is (540, 576). A pin already exactly
    // there opens at once; otherwise any open popup closes first, then MapMoveAction scrolls the
    // map and opens the popup.
    Point pushPinPoint = map.getProjection().toScreenLocation(MapUtils.toLatLng(venue.getLocation()));
    Point center = new Point(MapUtils.displayMetrics.widthPixels / 2, (int) (MapUtils.displayMetrics.heightPixels * 0.3));
    if (pushPinPoint.equals(center)) {
      openPopup(venue);
    } else {
      runAfterPopupClosed(new MapMoveAction(this, pushPinPoint, center, venue));
    }
  }

//----------------------------------------------------------------------------------------------------------------------

  public boolean isMenuVisible() {
    return menuView != null && menuView.getVisibility() == View.VISIBLE;
  }

  private boolean isPopupVisible() {
    return pushPinPopup != null && pushPinPopup.getVisibility() == View.VISIBLE;
  }

//----------------------------------------------------------------------------------------------------------------------

  private void closeNetworkError() {
    if (networkErrorView != null) {
      mapLayout.removeView(networkErrorView);
      networkErrorView = null;
    }
  }
  
  private void showNetworkError() {
    // Shows one network error view at most; a call while one exists does nothing. Any answer
    // closes it and then requests the refresh button, both through presenter states.
    if (networkErrorView == null) {
      networkErrorView = (MessageView) View.inflate(getContext(), R.layout.message_view, null);
      mapLayout.addView(networkErrorView);
      networkErrorView.showWithDefaultOptions(R.drawable.popup_network, R.string.networkUnavailableTitle, R.string.networkUnavailableDescription, true, new MessageView.AnswerListener() {
            @Override
            public void onAnswer(MessageView.Answer answer) {
              model.setState(MapModelState.CLOSE_NETWORK_ERROR);
              model.setState(MapModelState.SHOW_REFRESH);
            }
          });
    }
  }

  private void closeServerError() {
    if (serverErrorView != null) {
      mapLayout.removeView(serverErrorView);
      serverErrorView = null;
    }
  }

  private void showServerError() {
    // Same pattern as showNetworkError with the server texts; both use the popup_network image.
    if (serverErrorView == null) {
      serverErrorView = (MessageView) View.inflate(getContext(), R.layout.message_view, null);
      mapLayout.addView(serverErrorView);
      serverErrorView.showWithDefaultOptions(R.drawable.popup_network, R.string.serverUnavailableTitle, R.string.serverUnavailableDescription, true, new MessageView.AnswerListener() {
            @Override
            public void onAnswer(MessageView.Answer answer) {
              model.setState(MapModelState.CLOSE_SERVER_ERROR);
              model.setState(MapModelState.SHOW_REFRESH);
            }
          });
    }
  }

//----------------------------------------------------------------------------------------------------------------------

  private void removeFromParent(View view) {
    // Detaches a view from whichever parent holds it, so callers need not know whether it sits in
    // mapView or mapLayout; a null or unattached view is ignored.
    if (view != null) {
      ViewGroup parent = (ViewGroup) view.getParent();
      if (parent != null) {
        parent.removeView(view);
      }
    }
  }

  private void removeItineraryMarkers() {
    // Each marker is null-checked on its own, so removing a partial set is fine.
    if (startMarker != null) {
      startMarker.remove();
      startMarker = null;
    }
    if (finishMarker != null) {
      finishMarker.remove();
      finishMarker = null;
    }
  }

  private void removePositionMarker() {
    if (positionMarker != null) {
      positionMarker.remove();
      positionMarker = null;
    }
  }

  private void setWaitVisible(boolean visible) {
    // Shows or removes the blocking wait view; a call that repeats the current value does nothing.
    // Hiding removes and drops the view, so the next show inflates a new one.
    if (waitVisible != visible) {
      if (visible) {
        if (waitView == null) {
          waitView = (WaitView) View.inflate(getContext(), R.layout.wait_view, null);
          mapLayout.addView(waitView);
        }
        waitView.show();
      } else {
        if (waitView != null) {
          waitView.hide();
          mapLayout.removeView(waitView);
          waitView = null;
        }
      }
      waitVisible = visible;
    }
  }

  private void drawRoute(int color) {
    // Draws the presenter's route as one geodesic Polyline per consecutive pair of points: n
    // points give n-1 segments, and fewer than two give none. The width is the shorter display
    // side divided by 80, so 1080x1920 gives 13 px.
    List<LatLng> points = model.getRoutePoints();
    int width = Math.min(MapUtils.displayMetrics.widthPixels,
            MapUtils.displayMetrics.heightPixels) / 80;
    polylines = new ArrayList<>();
    for (int i = 0; i < points.size() - 1; i++) {
      LatLng from = points.get(i);
      LatLng to = points.get(i + 1);

      Polyline polyline = map.addPolyline(new PolylineOptions()
              .add(new LatLng(from.latitude, from.longitude), new LatLng(to.latitude, to.longitude))
              .width(width)
              .color(color)
              .geodesic(true));
      polylines.add(polyline);
    }
  }

  private void clearPolylines() {
    // Removes each segment from the map and empties the list, keeping the list object; a null or
    // empty list is left alone.
    if (polylines != null && polylines.size() > 0) {
      for (Polyline polyline : polylines) {
        polyline.remove();
      }
      polylines.clear();
    }
  }

//----------------------------------------------------------------------------------------------------------------------

  private void hideLoading() {
    // Loading and refresh share one LoadingRefreshView; both hide methods call the same hide on
    // it.
    if (loadingRefreshView != null) {
      loadingRefreshView.hide();
    }
  }

  private void showLoading() {
    // Creates the shared view on first use; loading passes false to setRefreshEnabled and refresh
    // passes true.
    getLoadingRefreshView().setRefreshEnabled(false);
  }

//----------------------------------------------------------------------------------------------------------------------

  private void closeRateView() {
    if (rateView != null) {
      mapLayout.removeView(rateView);
      rateView = null;
    }
  }

  private void showRateView(final RateCallback callback) {
    // Shows the rate view only when RateHelper asks for a rating and no network or server error is
    // on screen; otherwise the callback runs at once. LATER schedules a reminder and any other
    // choice reports the rating to the controller; the callback runs after either. The view is not
    // removed here, so the callback in the INITIALIZED chain closes it.
    if (RateHelper.shouldAskForRating() && !model.isNetworkErrorVisible() && !model.isServerErrorVisible()) {
      rateView = (RateView) View.inflate(getContext(), R.layout.rate_view, null);
      mapLayout.addView(rateView);
      rateView.setRateListener(new RateView.RateListener() {
            @Override
            public void onRateChoice(RateView.RateChoice choice) {
              if (choice == RateView.RateChoice.LATER) {
                RateHelper.remindLater();
              } else {
                controller.onRated();
              }
              if (callback != null) {
                callback.onDone();
              }
            }
          });
    } else if (callback != null) {
      callback.onDone();
    }
  }

//----------------------------------------------------------------------------------------------------------------------

  private void hideRefresh() {
    if (loadingRefreshView != null) {
      loadingRefreshView.hide();
    }
  }

  private void showRefresh() {
    getLoadingRefreshView().setRefreshEnabled(true);
  }

//----------------------------------------------------------------------------------------------------------------------

  private void startCompass() {
    // Does nothing before the first location fix; updatePosition starts the animation itself once
    // the marker exists.
    if (compassMarker != null) {
      handler.post(compassRunnable);
    }
  }

  private void stopCompass() {
    // Cancels every pending run of compassRunnable on handler.
    handler.removeCallbacks(compassRunnable);
  }

//----------------------------------------------------------------------------------------------------------------------

  private void setupSideButtons() {

    // Binds the two side buttons to the presenter's filter tabs. Each click reruns the search over
    // pushpin states and the bounding rectangle, then sets LOADED so the camera refits and visible
    // items are recomputed.
    final TabItem secondaryFilter = model.getFavoritesFilter();
    final TabItem primaryFilter = model.getCategoryFilter();

    filterButton.bind(secondaryFilter, new SideButtonWidget.ClickListener() {
      @Override
      public void onClick() {
        // Turning favorites on first checks that at least one loaded venue matches. If none does,
        // a message is shown, the tab goes back to INACTIVE once it is answered, and no search
        // runs.
        if (secondaryFilter.getState() == TabState.ACTIVE) {
          final Set<String> favorites = AppConfig.getFavorites();
          if (!MapUtils.anyMatchCollection(model.getRestaurants(), new Predicate<Venue>() {
            @Override
            public boolean test(Venue venue) {
              // An absent or empty favorites set counts as matching every venue, so the check then
              // passes whenever any venue is loaded.
              return (favorites == null || favorites.size() == 0 || favorites.contains(venue.getBrandName()));
            }
          })) {
            messageView.showWithDefaultOptions(0, R.string.goodness, R.string.favoritesNotAround, true, new MessageView.AnswerListener() {
              @Override
              public void onAnswer(MessageView.Answer answer) {
                secondaryFilter.setState(TabState.INACTIVE);
              }
            });
            return;
          }
        }
        model.update(EnumSet.of(SearchMode.PUSH_PIN_STATE, SearchMode.BOUNDING_RECTANGLE));
        model.setState(MapModelState.LOADED);
      }
    });

    sponsorButton.bind(primaryFilter, new SideButtonWidget.ClickListener() {
      @Override
      public void onClick() {
        // With the sponsor filter on, the favorites tab becomes DISABLED unless it is hidden and
        // the band ad shows; turning it off restores INACTIVE and hides the ad.
        if (primaryFilter.getState() == TabState.ACTIVE) {
          if (secondaryFilter.getState() != TabState.HIDDEN) {
            secondaryFilter.setState(TabState.DISABLED);
          }
          setBandAdVisible(true, 0L);
          AnalyticsManager.getInstance().addUserNote("Campaign:ON");
        } else {
          if (secondaryFilter.getState() != TabState.HIDDEN) {
            secondaryFilter.setState(TabState.INACTIVE);
          }
          setBandAdVisible(false, 0L);
          AnalyticsManager.getInstance().addUserNote("Campaign:OFF");
        }
        model.update(EnumSet.of(SearchMode.PUSH_PIN_STATE, SearchMode.BOUNDING_RECTANGLE));
        model.setState(MapModelState.LOADED);
      }
    });
  }

//----------------------------------------------------------------------------------------------------------------------

  private LoadingRefreshView getLoadingRefreshView() {
    // Inflated once and centered in mapView as a square a fifth of mapLayout's shorter side, so
    // 1080x1600 gives 216 px. A click searches around the current camera target, and does nothing
    // before the map exists.
    if (loadingRefreshView == null) {
      loadingRefreshView = (LoadingRefreshView) View.inflate(getContext(), R.layout.loading_refresh_view, null);
      loadingRefreshView.setClickCallback(new LoadingRefreshView.ClickCallback() {
        @Override
        public void onClick() {
          if (map != null) {
            model.search(MapUtils.toLocation(map.getCameraPosition().target));
          }
        }
      });
      int size = Math.min(mapLayout.getWidth(), mapLayout.getHeight()) / 5;
      addMapView(loadingRefreshView, size, size);
    }
    return loadingRefreshView;
  }

//----------------------------------------------------------------------------------------------------------------------

  private void addMapView(View view, int width, int height) {
    // Centered over the map inside mapView, so the view moves with the map area and not with the
    // side widgets.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
    mapView.addView(view, layoutParams);
  }

//----------------------------------------------------------------------------------------------------------------------

  private void updateMarker(Projection projection, Venue pushPin) {
    // Recomputes one venue's screen point from its display location and asks its widget to redraw;
    // a venue with no widget only gets the new point.
    Point point = projection.toScreenLocation(MapUtils.toLatLng(pushPin.getDisplayLocation()));
    pushPin.setScreenPoint(point);
    CubanoMapWidget pushPinWidget = pushPinWidgets.get(pushPin);
    if (pushPinWidget != null) {
      pushPinWidget.refresh();
    }
  }

  private void updateVisibleItems(Projection projection, LatLngBounds bounds) {
    // Rebuilds the presenter's pushpin list in place from all loaded venues. Venues inside bounds
    // get a fresh screen point and are added; venues outside are marked EXCLUDED. The list from
    // getPushPins is cleared and refilled, then handed back through setPushPins.
    Point point;
    List<Venue> places = model.getRestaurants();
    ArrayList<Venue> filtered = model.getPushPins();

    filtered.clear();

    for (Venue venue : places) {

      EnumSet<MarkerState> states = venue.getMarkerStates();
      LatLng location = MapUtils.toLatLng(venue.getLocation());

      if (bounds.contains(location)) {

        point = projection.toScreenLocation(location);
        venue.setScreenPoint(point);
        // A venue coming back into view trades EXCLUDED for LOCKED; one leaving the view trades
        // LOCKED for EXCLUDED.
        if (states.contains(MarkerState.EXCLUDED)) {
          states.add(MarkerState.LOCKED);
          states.remove(MarkerState.EXCLUDED);
        }
        filtered.add(venue);

      } else {

        states.add(MarkerState.EXCLUDED);
        states.remove(MarkerState.LOCKED);

        venue.setMarkerStates(states);

      }
    }

    model.setPushPins(filtered);

  }

  private void addItineraryMarkers() {
    // The start is the saved departure place, or the current location when none is saved; the
    // finish is the saved arrival place. When either location or the map is missing, nothing is
    // drawn. Markers that already exist are moved rather than recreated.
    Location start;
    if (PlacePrefs.getDeparturePlace() != null) {
      start = PlacePrefs.getDeparturePlace().getLocation();
    } else {
      start = model.getCurrentLocation();
    }
    Location finish = PlacePrefs.getArrivalPlace().getLocation();
    if (start == null || finish == null || map == null) {
      return;
    }

    if (startMarker == null) {
      BitmapDescriptor startDrawable = BitmapDescriptorFactory.fromBitmap(MapUtils.decodeScaledBitmap(R.drawable.settings_start));
      startMarker = map.addMarker(new MarkerOptions()
              .position(MapUtils.toLatLng(start))
              .icon(startDrawable)
              .anchor(0.5f, 0.5f));
    } else {
      startMarker.setPosition(MapUtils.toLatLng(start));
    }

    if (finishMarker == null) {
      BitmapDescriptor finishDrawable = BitmapDescriptorFactory.fromBitmap(MapUtils.decodeScaledBitmap(R.drawable.settings_finish));
      finishMarker = map.addMarker(new MarkerOptions()
              .position(MapUtils.toLatLng(finish))
              .icon(finishDrawable)
              .anchor(0.5f, 0.5f));
    } else {
      finishMarker.setPosition(MapUtils.toLatLng(finish));
    }
  }

  private void addPositionMarker() {
    // Adds the position marker at the saved position place, or moves it there when it already
    // exists; without a location or a map nothing happens.
    Location location = PlacePrefs.getPositionPlace().getLocation();
    if (location == null || map == null) {
      return;
    }

    if (positionMarker == null) {
      BitmapDescriptor positionDrawable = BitmapDescriptorFactory.fromBitmap(MapUtils.decodeScaledBitmap(R.drawable.settings_position_dark));
      positionMarker = map.addMarker(new MarkerOptions()
              .position(MapUtils.toLatLng(location))
              .icon(positionDrawable)
              .anchor(0.5f, 0.5f));
    } else {
      positionMarker.setPosition(MapUtils.toLatLng(location));
    }
  }

  private void updatePosition() {
    // Acts only on a new non-null location while the map exists. The first fix loads the icon
    // frames, adds the marker, jumps the camera to zoom 12 on it and starts the animation; later
    // fixes just move the marker.
    Location location = model.getCurrentLocation();
    if (location != null && map != null && (lastLocation == null || !lastLocation.equals(location))) {
      lastLocation = location;
      if (compassMarker == null) {
        for (int i = 0; i < 4; i++) {
          // Frames are looked up by name with two-digit indexes, position_pin_00 to
          // position_pin_03 and position_compass_00 to position_compass_03; Locale.ENGLISH keeps
          // the digits ASCII in every device locale.
          pinIcons[i] = BitmapDescriptorFactory.fromBitmap(MapUtils.getBitmapByName(String.format(Locale.ENGLISH, "position_pin_%02d", i)));
          compassIcons[i] = BitmapDescriptorFactory.fromBitmap(MapUtils.getBitmapByName(String.format(Locale.ENGLISH, "position_compass_%02d", i)));
        }
        compassMarker = map.addMarker(new MarkerOptions()
                .position(MapUtils.toLatLng(lastLocation))
                .icon(pinIcons[0])
                .anchor(0.5f, 0.5f));
        // A failed camera move is printed and ignored, so the marker still appears and the
        // animation still starts.
        try {
          map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapUtils.toLatLng(lastLocation), 12));
        } catch (Exception e) {
          e.printStackTrace();
        }
        startCompass();
      } else {
        compassMarker.setPosition(MapUtils.toLatLng(location));
      }
    }
  }

//----------------------------------------------------------------------------------------------------------------------

  private void updateSideButtons() {
    // Replays the show of each visible side button after the map appears, and brings the band ad
    // back after 600 ms when the sponsor filter is active.
    if (sponsorButton.getVisibility() == VISIBLE) {
      sponsorButton.show();
    }
    if (filterButton.getVisibility() == VISIBLE) {
      filterButton.show();
    }
    if (model.getCategoryFilter().getState() == TabState.ACTIVE) {
      setBandAdVisible(true, 600L);
    }
  }

  private void updateLayout() {
    // Keeps leftWidget (landscape) or bottomWidget (portrait) in contentLayout and removes the
    // other, pads the visible map by 0.555 of a widget size, then reopens any open menu or popup
    // so it matches the orientation. Example: in landscape a bottomWidget height of 200 px gives a
    // left padding of 111 px.
    if (hidden) {
      return;
    }
    if (landscape) {
      if (mapLayout.getVisibility() == View.VISIBLE) {
        mapLayout.setPadding((int)(bottomWidget.getHeight() * 0.555), 0, 0, 0);
      }
      if (bottomWidget.getParent() != null) {
        contentLayout.removeView(bottomWidget);
      }
      bottomWidget.setVisibility(View.GONE);
      if (leftWidget.getParent() == null) {
        contentLayout.addView(leftWidget);
      }
      leftWidget.setVisibility(View.VISIBLE);
    } else {
      if (mapLayout.getVisibility() == View.VISIBLE) {
        mapLayout.setPadding(0, 0, 0, (int) (leftWidget.getWidth() * 0.555));
      }
      if (leftWidget.getParent() != null) {
        contentLayout.removeView(leftWidget);
      }
      leftWidget.setVisibility(View.GONE);
      if (bottomWidget.getParent() == null) {
        contentLayout.addView(bottomWidget);
      }
      bottomWidget.setVisibility(View.VISIBLE);
    }
    // Reopening rebuilds each overlay whose orientation variant is stale; openMarkerPopup also
    // replays its camera scroll.
    if (isMenuVisible()) {
      showMenu();
    }
    if (isPopupVisible()) {
      openPopup(pushPinPopup.getPushPin());
    }
    if (isMarkerPopupVisible()) {
      openMarkerPopup();
    }
  }

//----------------------------------------------------------------------------------------------------------------------

  public void pauseCompass() {
    // Host lifecycle hooks for the compass animation; resuming does nothing until the compass
    // marker exists.
    stopCompass();
  }

  public void resumeCompass() {
    startCompass();
  }

//----------------------------------------------------------------------------------------------------------------------

  public void showQuitDialog(MessageView.AnswerListener answerListener) {
    messageView.showWithOptions(R.drawable.popup_push_pin, R.string.attention,
            R.string.quitProcedure,
            R.string.quit, R.string.goBack, R.drawable.button_icon_cross, R.drawable.button_icon_add, true, answerListener);
  }

  public void checkAppUpdate(final UpdateCallback callback) {
    // Without a known update status, or while a network or server error is shown, there is no
    // prompt and the callback receives false at once.
    if (AppConfig.getUpdateStatus() == Availability.NOT_DEFINED || model.isNetworkErrorVisible() || model.isServerErrorVisible()) {
      if (callback != null) {
        callback.onResult(false);
      }
      return;
    }
    // A required update shows a message whose every answer opens the store, and the callback is
    // never run.
    if (AppConfig.getUpdateStatus() == Availability.REQUIRED) {
      messageView.showWithDefaultOptions(0, R.string.appUpdate, R.string.appUpdateRequired, false, new MessageView.AnswerListener() {
        @Override
        public void onAnswer(MessageView.Answer answer) {
          controller.openStore();
        }
      });
    } else {
      // Optional update: YES opens the store without calling back; NO dismisses the message and
      // reports true.
      messageView.showWithOptions(0, R.string.appUpdate, R.string.appUpdateConfirmation, R.string.no, R.string.yes, R.drawable.button_icon_no, R.drawable.button_icon_yes, false, new MessageView.AnswerListener() {
        @Override
        public void onAnswer(MessageView.Answer answer) {
          switch (answer) {
            case YES:
              controller.openStore();
              break;
            case NO:
              messageView.dismiss();
              if (callback != null) {
                callback.onResult(true);
              }
              break;
          }
        }
      });
    }
  }

  public void showGps() {
    // Shows the GPS indicator only after initialization and before any location fix, sized like
    // the loading view, and suppresses refresh. hideGps lifts the suppression in every case, even
    // when no indicator was shown.
    if (!model.isInitializing() && compassMarker == null) {
      if (gpsView == null) {
        gpsView = (GpsView) View.inflate(getContext(), R.layout.gps_view, null);
        int size = Math.min(mapLayout.getWidth(), mapLayout.getHeight()) / 5;
        addMapView(gpsView, size, size);
      }
      model.setRefreshSuppressed(true);
    }
  }

  public void hideGps() {
    if (gpsView != null) {
      removeFromParent(gpsView);
      gpsView = null;
    }
    model.setRefreshSuppressed(false);
  }

//----------------------------------------------------------------------------------------------------------------------

  public void showMenu() {
    // Rebuilds the menu when it is missing, when its unlock state differs from
    // Settings.isBeforeInfoDate, or when its orientation is stale, removing the old one first.
    // Every call brings it to the front and shows it.
    if (menuView == null || menuView.isUnlocked() != Settings.isBeforeInfoDate() || menuView.isLandscape() != landscape) {
      if (menuView != null) {
        mapLayout.removeView(menuView);
      }
      menuView = (MenuView) View.inflate(getContext(), R.layout.menu_view, null);
      menuView.attach(
          new MenuView.MenuListener() {
            @Override
            public void onItinerarySubmitted(Place departure, Place arrival) {
              model.setItinerary(departure, arrival);
            }

            @Override
            public void onConfirmed() {
            }

            @Override
            public void onPositionSubmitted(Place departure) {
              model.setPosition(departure);
            }

            @Override
            public void onStandbyChanged() {
              controller.onStandbyChanged();
            }

            @Override
            public void onItineraryButtonClick() {
              model.cancelItinerary();
            }

            @Override
            public void onRadiusChanged() {
              model.reload();
            }

            @Override
            public void onPositionButtonClick() {
              model.cancelPosition();
            }

            @Override
            public void onLandscapeChanged() {
              controller.onLandscapeChanged();
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onPurchaseError(Exception e) {
              // A null exception closes the menu; otherwise the response code chooses the message.
              if (e != null) {
                // Any other exception (a failed service call) counts as billing's general error, 6.
                int responseCode = e instanceof BillingManager.BillingException ? ((BillingManager.BillingException) e).getResponseCode() : 6;
                // Billing response codes
                switch (responseCode) {
                  // Codes -3 and 1 show the cancelled message, codes -2, -1, 7 and 8 the rejected
                  // message.
                  case -3:
                  case 1:
                    messageView.showWithDefaultOptions(0, R.string.information, R.string.transactionCancelled, true, null);
                    break;
                  case -2:
                  case -1:
                  case 7:
                  case 8:
                    messageView.showWithDefaultOptions(0, R.string.error, R.string.transactionRejected, true, null);
                    break;
                  default:
                    // Any other code is shown as a number in the transactionErrorCode format, for
                    // example 6 for an exception that did not come from billing.
                    messageView.showMessage(0, MapUtils.getString(R.string.error), String.format(MapUtils.getString(R.string.transactionErrorCode), responseCode), true, null);
                    break;
                }
              } else {
                closeMenu();
              }
            }

            @Override
            public boolean isItineraryButtonEnabled() {
              return model.isInMarkerItinerary();
            }

            @Override
            public boolean isPositionButtonEnabled() {
              return model.isInPositionItinerary();
            }

          });

      mapLayout.addView(menuView);
    }
    menuView.bringToFront();
    mapLayout.invalidate();
    menuView.show();
  }

  public void closeMenu() {
    if (menuView != null) {
      menuView.hide();
    }
  }

//----------------------------------------------------------------------------------------------------------------------

  public void showMap() {
    // Clears hidden, lays out, zeroes the map padding, then slides the side widget in over 800 ms
    // from its own size offscreen (left in landscape, below in portrait). The first updateLayout
    // may skip the padding because mapLayout is still invisible after hideMap, so the call when
    // the animation ends applies it once the widget is in place.
    hidden = false;
    updateLayout();
    mapLayout.setPadding(0, 0, 0, 0);
    mapLayout.setVisibility(View.VISIBLE);
    if (landscape) {
      TranslateAnimation anim = new TranslateAnimation(-leftWidget.getWidth(), 0.0f, 0.0f, 0.0f);
      anim.setDuration(800);
      anim.setFillAfter(true);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
          updateLayout();
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      leftWidget.startAnimation(anim);
    } else {
      TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, bottomWidget.getHeight(), 0.0f);
      anim.setDuration(800);
      anim.setFillAfter(true);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
          updateLayout();
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      bottomWidget.startAnimation(anim);
    }

    updateSideButtons();
  }

  public void hideMap() {
    // Sets hidden so updateLayout stops, hides the map, and parks the side widget offscreen with a
    // zero-length animation that setFillAfter keeps in place.
    hidden = true;
    mapLayout.setVisibility(View.INVISIBLE);
    if (landscape) {
      TranslateAnimation anim =
          new TranslateAnimation(-leftWidget.getWidth(), -leftWidget.getWidth(), 0.0f, 0.0f);
      anim.setDuration(0);
      anim.setFillAfter(true);
      leftWidget.startAnimation(anim);
    } else {
      TranslateAnimation anim =
          new TranslateAnimation(0.0f, 0.0f, bottomWidget.getHeight(), bottomWidget.getHeight());
      anim.setDuration(0);
      anim.setFillAfter(true);
      bottomWidget.startAnimation(anim);
    }
  }

//----------------------------------------------------------------------------------------------------------------------

  public void release() {
    // Undoes bind: drops the controller, releases both widgets, unregisters from the presenter and
    // both lists, clears the map listeners, the widget maps and markerIds, and detaches the venue
    // popup. The compass runnable stops on its own at its next tick, since map is then null.
    controller = null;
    if (leftWidget != null) {
      leftWidget.release();
    }
    if (bottomWidget != null) {
      bottomWidget.release();
    }
    if (model != null) {
      model.removeListener("locationChanged", locationListener);
      model.removeListener("modelStateChanged", modelStateListener);
      model = null;
    }
    if (pushPinList != null) {
      pushPinList.removeListener("itemsAdded", itemsListener);
      pushPinList.removeListener("itemsRemoved", itemsListener);
      pushPinList.removeListener("listCleared", itemsListener);
      pushPinList = null;
    }
    if (clusterList != null) {
      clusterList.removeListener("itemsAdded", clusterListener);
      clusterList.removeListener("itemsRemoved", clusterListener);
      clusterList.removeListener("listCleared", clusterListener);
      clusterList = null;
    }
    if (map != null) {
      map.setOnCameraIdleListener(null);
      map.setOnMarkerClickListener(null);
      map.setOnMapClickListener(null);
      map = null;
    }
    pushPinWidgets.clear();
    clusterWidgets.clear();
    markerIds.clear();
    if (pushPinPopup != null) {
      removeFromParent(pushPinPopup);
      pushPinPopup = null;
    }
    compassMarker = null;
  }

//----------------------------------------------------------------------------------------------------------------------

  public void bind(Controller controller, MapPresenter model) {

    // Must run once after inflation and before the other public methods, since it sets the
    // controller and presenter and looks up the child views they use. landscape is fixed here from
    // the config and device orientation; setLandscape changes it later.
    this.controller = controller;
    this.model = model;

    landscape = AppConfig.getLandscapeModeOn() && MapUtils.isLandscape();
    bandAdWidget = (BandAdWidget) findViewById(R.id.bandAdWidget);
    filterButton = (SideButtonWidget) findViewById(R.id.filterButton);
    sponsorButton = (SideButtonWidget) findViewById(R.id.sponsorButton);

    this.model.addListener("modelStateChanged", modelStateListener);
    this.model.addListener("locationChanged", locationListener);

    contentLayout = (ViewGroup) findViewById(R.id.contentLayout);
    mapLayout = (FrameLayout) findViewById(R.id.mapLayout);

    mapView = (MapView) findViewById(R.id.mapView);
    // The list listeners are registered only once the map exists, because every CubanoMapWidget
    // and ThirstyMapWidget is built with map. Items added earlier get no widget. pushPinList and
    // clusterList are assigned further down in bind, so they must be set before this callback runs.
    mapView.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        pushPinList.addListener("itemsAdded", itemsListener);
        pushPinList.addListener("itemsRemoved", itemsListener);
        pushPinList.addListener("listCleared", itemsListener);
        clusterList.addListener("itemsAdded", clusterListener);
        clusterList.addListener("itemsRemoved", clusterListener);
        clusterList.addListener("listCleared", clusterListener);
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
          @Override
          public void onCameraIdle() {
            Projection projection = map.getProjection();
            CameraPosition cameraPosition = map.getCameraPosition();
            // Each camera stop makes the map center the presenter's search location and refilters
            // the visible pushpins.
            MainView.this.model.setSearchLocation(MapUtils.toLocation(cameraPosition.target));
            LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
            updateVisibleItems(projection, bounds);
          }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
          @Override
          public boolean onMarkerClick(Marker clickedMarker) {
            String id = clickedMarker.getId();
            Object markerTag = markerIds.get(id);
            // The marker id is the only link back to the model: markerIds maps it to the
            // PlaceCluster or Venue that the map widgets registered.
            if (markerTag instanceof PlaceCluster) {
              final PlaceCluster clickedCluster = (PlaceCluster) markerTag;
              PopupView.DismissCallback callback = new PopupView.DismissCallback() {
                @Override
                public void onFinished() {
                  try {
                    // Zooms to the cluster's bounds once any popup has closed; an exception from
                    // the camera move is swallowed.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(clickedCluster.getBounds(), MapUtils.largeSize));
                  } catch (Exception ignore) {
                  }
                }
              };
              if (isPopupVisible()) {
                closePopup(callback);
              } else {
                callback.onFinished();
              }
            } else if (markerTag instanceof Venue) {
              Venue venue = (Venue) markerTag;
              // A venue marker goes through openPushPin, which centers the pin and opens its
              // popup.
              openPushPin(venue);
            } else {
              // A marker not found in markerIds zooms the camera in one step, after any popup
              // closes.
              PopupView.DismissCallback callback = new PopupView.DismissCallback() {
                @Override
                public void onFinished() {
                  map.animateCamera(CameraUpdateFactory.zoomIn());
                }
              };
              if (isPopupVisible()) {
                closePopup(callback);
              } else {
                callback.onFinished();
              }
            }
            // Returning true consumes the click, so the map's default marker behavior does not
            // run.
            return true;
          }
        });
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
          @Override
          public void onMapClick(LatLng latLng) {
            // A tap on empty map closes the menu and venue popup and dismisses the network error.
            if (isMenuVisible()) {
              closeMenu();
            }
            if (isPopupVisible()) {
              closePopup(null);
            }
            if (networkErrorView != null) {
              networkErrorView.dismiss();
            }
            // A tap on the map also ends a walk route that is shown.
            if (model.getWalkRouteRestaurant() != null) {
              model.setState(MapModelState.REMOVE_WALK_ROUTE);
            }
          }
        });

        // The controller hears about the map only after every map listener is in place.
        MainView.this.controller.onMapReady();
      }
    });

    bandAdWidget.setOnAdClickListener(new AdWidget.OnAdClickListener() {
      @Override
      public void onAdClick(app.model.Ad ad) {
        if (MainView.this.controller != null) {
          MainView.this.controller.openAd(ad);
        }
      }
    });
    // One MessageView for general prompts, added to contentLayout; the error and localization
    // messages use their own views in mapLayout.
    messageView = (MessageView) (View.inflate(getContext(), R.layout.message_view, null));
    contentLayout.addView(messageView);

    pushPinList = this.model.getRestaurants();
    clusterList = this.model.getClusters();

    leftWidget = (LeftWidget) findViewById(R.id.leftWidget);
    // Both widgets get the controller as their callback; only one is shown at a time, depending on
    // landscape.
    leftWidget.bindCallback(controller, true);
    bottomWidget = (BottomWidget) findViewById(R.id.bottomWidget);
    bottomWidget.bindCallback(controller, true);

    if (landscape) {
      bottomWidget.setVisibility(android.view.View.INVISIBLE);
      leftWidget.setVisibility(android.view.View.VISIBLE);
    } else {
      leftWidget.setVisibility(android.view.View.INVISIBLE);
      bottomWidget.setVisibility(android.view.View.VISIBLE);
    }

    // Initializes the Maps SDK; checkMapAvailable calls it again and treats a nonzero result as
    // unavailable.
    MapsInitializer.initialize(getContext());
  }

  public boolean checkMapAvailable() {
    // Returns false and shows an error message when the map is not ready yet or the SDK fails to
    // initialize.
    if (map == null || MapsInitializer.initialize(getContext()) > 0) {
      messageView.showWithDefaultOptions(0, R.string.error, R.string.mapUnavailableDescription, true, null);
      return false;
    }
    return true;
  }

//----------------------------------------------------------------------------------------------------------------------

  public boolean closeOverlays() {
    // Closes the venue popup and menu when either is visible and returns true; returns false when
    // neither was visible.
    if (isPopupVisible() || isMenuVisible()) {
      if (isPopupVisible()) {
        closePopup(null);
      }
      if (isMenuVisible()) {
        closeMenu();
      }
      return true;
    } else {
      return false;
    }
  }

  public void runAfterPopupClosed(PopupView.DismissCallback dismissCallback) {
    // dismissCallback must not be null, since it is called directly when the popup is not visible.
    if (isPopupVisible()) {
      closePopup(dismissCallback);
    } else {
      dismissCallback.onFinished();
    }
  }

  private void closePopup(PopupView.DismissCallback dismissCallback) {
    // dismissCallback may be null. A popup that exists but is hidden still goes through
    // dismissWithCallback; with no popup at all, a non-null callback runs at once.
    if (pushPinPopup != null) {
      pushPinPopup.dismissWithCallback(dismissCallback);
    } else if (dismissCallback != null) {
      dismissCallback.onFinished();
    }
  }

//----------------------------------------------------------------------------------------------------------------------

  public void setCompassDegrees(int degrees) {
    // Passing Integer.MIN_VALUE switches the animation back to the pin icons.
    this.compassDegrees = degrees;
  }

  public void setErrorLocalizationDeniedVisible(boolean visible) {
    // Acts only on a change of visible. Before Settings.isBeforeInfoDate turns false, an
    // information text is shown with backable true; after that, an error with backable false. An
    // answer removes the view but leaves the flag true, so showing it again needs a false call
    // first; hiding only dismisses it and keeps the view.
    if (localizationDeniedVisible != visible) {
      if (visible) {
        if (localizationDeniedView == null) {
          localizationDeniedView = (MessageView) View.inflate(getContext(), R.layout.message_view, null);
          mapLayout.addView(localizationDeniedView);
        }
        int titleId, detailsId;
        boolean backable;
        if (Settings.isBeforeInfoDate()) {
          titleId = R.string.information;
          detailsId = R.string.informationLocalizationDenied;
          backable = true;
        } else {
          titleId = R.string.error;
          detailsId = R.string.localizationDenied;
          backable = false;
        }
        localizationDeniedView.showWithDefaultOptions(R.drawable.popup_gps, titleId, detailsId, backable, new MessageView.AnswerListener() {
              @Override
              public void onAnswer(MessageView.Answer answer) {
                if (localizationDeniedView != null) {
                  mapLayout.removeView(localizationDeniedView);
                  localizationDeniedView = null;
                }
              }
            });
      } else if (localizationDeniedView != null) {
        localizationDeniedView.dismiss();
      }
      localizationDeniedVisible = visible;
    }
  }

  public void setErrorLocalizationVisible(boolean visible) {
    // Same flow as the denied-permission message, with the localization-disabled texts.
    if (localizationErrorVisible != visible) {
      if (visible) {
        if (localizationErrorView == null) {
          localizationErrorView = (MessageView) View.inflate(getContext(), R.layout.message_view, null);
          mapLayout.addView(localizationErrorView);
        }
        int titleId, detailsId;
        boolean backable;
        if (Settings.isBeforeInfoDate()) {
          titleId = R.string.information;
          detailsId = R.string.informationLocalizationDisabled;
          backable = true;
        } else {
          titleId = R.string.error;
          detailsId = R.string.localizationDisabled;
          backable = false;
        }
        localizationErrorView.showWithDefaultOptions(R.drawable.popup_gps, titleId, detailsId, backable, new MessageView.AnswerListener() {
              @Override
              public void onAnswer(MessageView.Answer answer) {
                if (localizationErrorView != null) {
                  mapLayout.removeView(localizationErrorView);
                  localizationErrorView = null;
                }
              }
            });
      } else if (localizationErrorView != null) {
        localizationErrorView.dismiss();
      }
      localizationErrorVisible = visible;
    }
  }

  public void setLandscape(boolean landscape) {
    // Lays out again only on an actual change of orientation.
    if (this.landscape != landscape) {
      this.landscape = landscape;
      updateLayout();
    }
  }

}
