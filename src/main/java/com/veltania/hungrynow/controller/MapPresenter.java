/*
 * Holds the state behind a restaurant map screen and reports changes as property-changed events on
 * the EventBus it extends. Device fixes arrive through onLocationUpdate and pick the closest
 * visible restaurant. After a large move or a reload, search starts the server, Google and OSM
 * lookups together, and onSearchResult merges each of their batches into restaurants. Restaurants
 * carry MarkerState flags (FILTERED, LOCKED, CLOSEST, CLUSTERED, EXCLUDED), and push pins handed
 * in by setPushPins are grouped by screen distance. Walking routes, driving itineraries and a
 * chosen position each clear the old itinerary and reload, and view-facing states go through
 * setState, which fires modelStateChanged.
 */
package com.veltania.hungrynow.controller;

import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.analytics.AnalyticsManager;
import app.places.PlacePrefs;
import app.util.ReverseGeocodeTask;
import app.util.GoogleGeocodeTask;
import app.util.Predicate;
import app.util.GeocodeException;
import app.util.CommonUtils;
import c.c.b.event.EventBus;
import c.c.b.event.BaseEvent;
import app.model2.PlaceCluster;
import app.model2.EditSession;
import app.model2.PlaceBase;
import app.model2.SearchMode;
import app.model2.MarkerState;
import app.model2.Place;
import app.model2.MapPlace;
import app.model2.PushPin;
import app.model2.PlaceFlag;
import app.model2.SearchArea;
import c.c.b.route.RouteTask;
import app.billing.ErrorCallback;
import app.billing.MapUtils;
import app.billing.MessageQueueRunner;
import app.billing.ObservableList;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.veltania.hungrynow.TabConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.SearchRequest;
import app.analytics.Settings;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.place.TabItem;
import com.veltania.hungrynow.place.TabState;
import com.veltania.hungrynow.place.Venue;
import com.veltania.hungrynow.place.MapProvider;
import com.veltania.hungrynow.network.NearbyPlacesSearch;
import com.veltania.hungrynow.network.OverpassPlacesTask;
import com.veltania.hungrynow.network.JsonPostTask;
import com.veltania.hungrynow.network.VenueFetchTask;
import com.veltania.hungrynow.network.PhotoUpload;
import com.veltania.hungrynow.network.PhotoUploadTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class MapPresenter extends EventBus
{
      /**
       * Log tag used for the unimplemented-provider message in onSearchResult.
       */
      private final static String TAG="c";


    /**
     * Last non-empty URL reported by the server search task; it is set just before BROWSE_WEB_LINK
     * is fired.
     */
    private String
            webLink;
    /**
     * searchLocation is set only from outside, through setSearchLocation, and is read by
     * updateRefreshButton and by refresh after a search with no results.
     */
    private Location
            lastLocation = null, //last accurate location
            searchLocation = null; //location while searching other positions
    /**
     * updateClusters also stores here the last push pin it moved off an overlapping neighbour.
     */
    private Venue
            addedRestaurant = null; //the new added restaurant
    /**
     * Compared by reference with AppConfig.getLastUpdate in refresh; reload stores a fresh Date,
     * so the next refresh always sees a difference.
     */
    private Date
            configDate = null;
    /**
     * noResults is set when a finished request recorded an empty area. While it is set, refresh
     * searches searchLocation instead, and search results stop adding BOUNDING_RECTANGLE.
     */
    private boolean
            noResults = false,
            filterForced;
    /**
     * Thresholds in metres: moves under 5 from lastLockedLocation are dropped, the closest
     * restaurant is recomputed after 10 from lastClosestLocation, and a new search starts after
     * 50000 from lastDownloadLocation.
     */
    private Location
            lastLockedLocation = null, //last location locked (needed to determine if it changed and if cluster recalculated)
            lastDownloadLocation = null, //last location the restaurants were downloaded for (needed to evaluate if they must be downloaded again)
            lastClosestLocation = null; //last location for which the closest restaurant was calculated
    /**
     * autoLocationActive is set only by activateAutoLocation; before that, onLocationUpdate routes
     * fixes to initialize. initializing stays true after a successful initialization.
     */
    private boolean
            autoLocationActive = false, //true once automatic location updates are active
            initializing = false; //true during first initialization
    /**
     * Camera rectangle; each change fires boundsChanged.
     */
    private LatLngBounds bounds;

    /**
     * Every merged restaurant from all providers; refresh empties it.
     */
    private final ObservableList<Venue> restaurants = new ObservableList<>();
    /**
     * Holds only clusters with two or more pins, kept across updateClusters calls so an equal
     * cluster that forms again reuses the existing object.
     */
    private final ObservableList<PlaceCluster> clusters = new ObservableList<PlaceCluster>();
    /**
     * Circles (centre, radius in metres) of requests that ended without results; the refresh
     * button stays hidden while searchLocation lies inside one.
     */
    private ArrayList<SearchArea> emptyAreas=new ArrayList<>();
    /**
     * Server places with a non-blank note, split by note length: notes under 20 characters go to
     * the OSM list, longer ones to the Google list. Later Google and OSM batches drop places whose
     * note matches one of these.
     */
    private List<Venue> knownGooglePlaces=new ArrayList<>();
    private List<Venue> knownOsmPlaces=new ArrayList<>();
    /**
     * Pins with screen positions handed in through setPushPins; clustering reads them, and refresh
     * empties the list in place.
     */
    ArrayList<Venue> pushPins=new ArrayList<>();
    private Venue closestRestaurant; // locked closest restaurant
    private PlaceCluster closestCluster; // excluded cluster item
    /**
     * Gets its items replaced at the end of each updateClusters call with the pins and clusters to
     * display.
     */
    private final MessageQueueRunner markerSet = new MessageQueueRunner();
    /**
     * Paired by index, the two arrays give eight nudge directions: east, west, north, south, then
     * the four diagonals. The index i%8 cycles through them.
     */
    private final int[] latitudeOffsets = new int[] {0, 0, 1, -1, 1, 1, -1, -1};
    private final int[] longitudeOffsets = new int[] {1, -1, 0, 0, 1, -1, 1, -1};
    /**
     * Only the latest value is held, so listeners read getState while they handle
     * modelStateChanged.
     */
    private MapModelState state;
    /**
     * When true, updateRefreshButton keeps the refresh button hidden.
     */
    private boolean refreshSuppressed;
    private boolean networkErrorVisible;
    /**
     * The category tab takes precedence over the favourites tab in getActiveFilter.
     */
    private TabItem categoryFilter=new TabItem();
    private TabItem favoritesFilter;
    private boolean serverErrorVisible;
    private boolean loadingVisible;
    private boolean refreshVisible;
    private Venue walkRouteRestaurant; // restaurant whose walking route is shown
    /**
     * The two itinerary flags select the search origin in refresh and the camera framing in
     * update.
     */
    private boolean inPositionItinerary, // in itinerary to position
            inMarkerItinerary; // in itinerary to marker
    /**
     * clearItinerary resets positionPlace and departure, but destination stays until setItinerary
     * replaces it.
     */
    private Place positionPlace, departure,
            destination; // destination for itinerary
    private String routeGeometry; // itinerary geometry
    /**
     * Decoded points of routeGeometry, shared by the walking route and the driving itinerary.
     */
    private List<LatLng> routePoints;


    /**
     * Both filter tabs start HIDDEN. loadFilterOptions can then switch the category tab on, and
     * refresh decides the favourites tab.
     */
    public MapPresenter()
    {
        categoryFilter.setState(TabState.HIDDEN);
        favoritesFilter =new TabItem();
        favoritesFilter.setState(TabState.HIDDEN);
    }

    /**
     * Single events for the view. For the loading, refresh, network error and server error pairs,
     * setState drops a repeat; every other value is always delivered.
     */
    public enum MapModelState {

        NOT_DEFINED,
        INITIALIZING,
        INITIALIZED,

        OPEN_NETWORK_ERROR,
        CLOSE_NETWORK_ERROR,
        OPEN_SERVER_ERROR,
        CLOSE_SERVER_ERROR,

        SHOW_LOADING,
        HIDE_LOADING,
        SHOW_REFRESH,
        HIDE_REFRESH,



        LOADED,
        UPDATED,
        INVALIDATE,


        ADD_WALK_ROUTE,
        REMOVE_WALK_ROUTE,
        ADD_ITINERARY_ROUTE,
        REMOVE_ITINERARY_ROUTE,

        OPEN_MARKER,
        CLOSE_MARKER,

        HIDE_MENU,

        ADD_POSITION_MARKER,
        REMOVE_POSITION_MARKER,
        ADD_ITINERARY_MARKER,
        REMOVE_ITINERARY_MARKER,


        BROWSE_WEB_LINK
    }




    /**
     * Undoes the walk route, position marker, itinerary route and itinerary marker in turn. Each
     * REMOVE state fires only for a part that is present, so nothing fires when no itinerary is
     * active. It does not reload; the public callers follow it with hideMenuAndReload.
     */
    private void clearItinerary()
    {
          // Cleared before the checks, so getReferenceLocation stops falling back to the old
          // position place.
          positionPlace=null;
        // Listeners end the walk mode while the walk destination is still readable.
        if (walkRouteRestaurant != null) {
            setState(MapModelState.REMOVE_WALK_ROUTE);
            walkRouteRestaurant = null;
        }

        if (this.inPositionItinerary) {

            setState(MapModelState.REMOVE_POSITION_MARKER);

            this.inPositionItinerary = false;
        }

        // The walking route also stores its geometry here, so clearing after a walk route fires
        // REMOVE_ITINERARY_ROUTE as well.
        if (this.routeGeometry != null)
        {
            setState(MapModelState.REMOVE_ITINERARY_ROUTE);

              routePoints=null;
            this.routeGeometry = null;
        }


           departure=null;
        if (this.inMarkerItinerary) {

            setState(MapModelState.REMOVE_ITINERARY_MARKER);

            this.inMarkerItinerary = false;
        }
    }


    /**
     * reload leads to refresh, which resets the lists and starts a search from the origin chosen
     * by the current itinerary mode.
     */
    private void hideMenuAndReload()
    {
         setState(MapModelState.HIDE_MENU);



        reload();
    }


        /**
         * Greedy, order-dependent clustering of the unfiltered push pins. Each pin joins the first
         * earlier cluster whose seed (its first member) lies within CLUSTER_RADIUS; otherwise it
         * seeds a new cluster. The result is then reconciled with the existing clusters list.
         */
        private void updateClusters()
    {
       // The refresh button is re-evaluated on every clustering pass.
       updateRefreshButton();


        ArrayList<PlaceCluster> tempFavouritesList=new ArrayList<>();


        // Filtered pins take no part in clustering and keep their current states.
        ArrayList<Venue> shownPushPins = CommonUtils.filter(getPushPins(), new Predicate<Venue>()
        {
            @Override
            public boolean test(Venue p) {
                return  ( !p.getMarkerStates().contains(MarkerState.FILTERED) );
            }
        });
        // i counts the shifted pins and picks the next nudge direction.
        int i=0;
        PlaceCluster temClosest=null;

        for (Venue d:shownPushPins)
        {
            // The closest pin gets a catch radius 1.5 times wider; for example, a smallSize of 40
            // gives 60, so it joins a nearby cluster more readily.
            boolean itemPin=d.getMarkerStates().contains(MarkerState.CLOSEST);

            boolean notAdded=true;

            for (PlaceCluster ctc:tempFavouritesList)
            {
                Venue t =(Venue) ctc.getFirst();

                if ( MapUtils.distance(d.getScreenPoint(), t.getScreenPoint())< ( itemPin?(MapUtils.smallSize*1.5):MapUtils.smallSize))
                {

                    Location loc1=d.getDisplayLocation();
                    Location loc5=t.getDisplayLocation();
                    // Pins under 10 metres apart on the ground have the joining pin's previous
                    // location nudged by 0.0001 degrees. The first shift (i=0) moves it east by
                    // 0.0001 of longitude, and the third (i=2) moves it north by 0.0001 of
                    // latitude. The pin is recorded as addedRestaurant and INVALIDATE fires.
                    if (CommonUtils.distanceMeters(loc5,loc1)<10)
                    {//too near: shift the marker
                        Location newLoc=new Location((String) null);
                        newLoc.setLatitude(loc1.getLatitude()+0.0001*latitudeOffsets[i%8]);
                        newLoc.setLongitude(loc1.getLongitude()+0.0001*longitudeOffsets[i%8]);



                        d.setPreviousLocation(newLoc);
                        setAddedRestaurant(d);
                        setState(MapModelState.INVALIDATE);
                        i++;
                    }


                    // Both the joining pin and the seed become CLUSTERED and lose LOCKED, which
                    // keeps them out of the LOCKED list built below.
                    EnumSet<MarkerState> itemSatus=d.getMarkerStates();

                    itemSatus.add(MarkerState.CLUSTERED);
                    itemSatus.remove( MarkerState.LOCKED);
                    d.setMarkerStates(itemSatus);

                    EnumSet<MarkerState> clusterSatus=t.getMarkerStates();

                    clusterSatus.add(MarkerState.CLUSTERED);
                    clusterSatus.remove( MarkerState.LOCKED);
                    t.setMarkerStates(clusterSatus);




                    ctc.addPoint(d);

                    // The closest pin becomes the cluster's tail, and its cluster becomes the
                    // candidate closest cluster.
                    if (itemPin)
                    {
                        ctc.setTail(d);
                        temClosest=  ctc;
                    }

                    notAdded=false;
                    break;
                }
            }


            // A pin that matched no seed starts a new visible, locked cluster; it stays single
            // unless a later pin joins it.
            if (notAdded)
            {
                  PlaceCluster ctc=new PlaceCluster(d);
                ctc.setMarkerStates(EnumSet.of(MarkerState.VISIBLE, MarkerState.LOCKED));



                if (itemPin)
                {
                    ctc.setTail(d);
                    temClosest=  ctc;
                }

                tempFavouritesList.add(ctc);
            }
        }


        ArrayList<Venue> favouriteList=getPushPins();



        MapUtils.sortItems(favouriteList);





        // Pins that still carry LOCKED after the pass start the list of items handed to markerSet.
        ArrayList<PlaceBase> problematicFavourites = CommonUtils.filter(favouriteList, new Predicate<PlaceBase>() {
            @Override
            public boolean test(PlaceBase p) {
                return  p.getMarkerStates().contains(MarkerState.LOCKED);
            }
        });

        ArrayList<PlaceCluster> clustersToDelete=new ArrayList<>();

        // Existing clusters are removed in two passes. One missing from the new result is first
        // marked EXCLUDED and unlocked, and is deleted only if it is still missing on the next
        // call. One that reappears is matched through remove (cluster equality), re-locked if it
        // had been excluded, and kept, so it is not added twice.
        for (PlaceCluster ctc:clusters) {

            PlaceBase favourite =ctc;

            EnumSet<MarkerState> itemSatus=favourite.getMarkerStates();

            if (!tempFavouritesList.remove(ctc)) {
                if (itemSatus.contains( MarkerState.EXCLUDED))
                {
                    clustersToDelete.add(ctc);
                }
                else
                {
                    itemSatus.add( MarkerState.EXCLUDED);
                    itemSatus.remove( MarkerState.LOCKED);
                    favourite.setMarkerStates(itemSatus);
                }
            }
            else
            {
                if (itemSatus.contains( MarkerState.EXCLUDED))
                {
                    itemSatus.add( MarkerState.LOCKED);
                    itemSatus.remove( MarkerState.EXCLUDED);
                    favourite.setMarkerStates(itemSatus);
                }
                // A kept cluster is displayed only while it is LOCKED.
                if (itemSatus.contains( MarkerState.LOCKED))
                {
                    problematicFavourites.add(favourite);
                }

            }
        }



        // New clusters left after the matching: those with two or more pins are added to clusters,
        // and single-member ones stand for a lone pin, which is displayed as that pin.
        ArrayList<PlaceCluster> onlyClusterList=new ArrayList<>();

        for (PlaceCluster ctc:tempFavouritesList)
        {
            if (ctc.size()>1)
            {
                onlyClusterList.add(ctc);
                problematicFavourites.add( ctc);
            }
            else
            {
                PlaceBase favourite = ctc.getFirst();

                EnumSet<MarkerState> itemSatus=favourite.getMarkerStates();

                // A lone pin that was CLUSTERED on an earlier pass gets LOCKED back and loses
                // CLUSTERED.
                if (itemSatus.contains( MarkerState.CLUSTERED))
                {
                    itemSatus.add( MarkerState.LOCKED);
                    itemSatus.remove( MarkerState.CLUSTERED);
                    favourite.setMarkerStates(itemSatus);
                }


                problematicFavourites.add(favourite);
            }
        }

        //add to the clusters
        clusters.removeAll(clustersToDelete);
        clusters.addAll(onlyClusterList);


        // A closest cluster is kept only when the closest pin shares its cluster with at least one
        // other pin; otherwise the closest cluster is cleared.
        if (temClosest!=null&&temClosest.size()>1)
        {
            setClosestCluster(temClosest);
        }
        else
        {
            setClosestCluster(null);
        }


        // markerSet's items are replaced with all the locked pins and clusters gathered above.
        markerSet.replaceItems(problematicFavourites);
    }

    /**
     * Applies a new location in three steps. It fires locationChanged, recomputes the closest
     * restaurant after 10 m of movement, and then either starts a search or only updates the pins.
     */
    private void onLocationChanged(Location a)
    {

        if (a==null)
        {
            return;
        }

        // Compared by reference, so passing the same Location object again fires nothing.
        if (lastLocation != a)
        {
            lastLocation =a;


            firePropertyChanged( "locationChanged");
        }





        Venue closest = null;

        // Stays NOT_DEFINED unless a restaurant nearer than the current closest is found; update
        // returns at once for NOT_DEFINED.
        SearchMode data = SearchMode.NOT_DEFINED;



        if (lastClosestLocation == null || CommonUtils.distanceMeters(a, lastClosestLocation) >= 10L) {

            // Seeded with the current closest restaurant. Its distance is recomputed in the loop
            // when it is unfiltered, so any nearer restaurant can displace it.
            closest = getClosestRestaurant(); // closest is the locked one



            for (Venue favourite : restaurants)
            {//find the closest among the visible (not filtered) restaurants


                if (favourite.getMarkerStates().contains( MarkerState.FILTERED))
                    continue;


                favourite.setDistance(CommonUtils.distanceMeters(a,favourite.getLocation()));


                if (closest == null || favourite.getDistance()<closest.getDistance())
                {
                    closest = favourite;
                    data = SearchMode.CLUSTERING;
                }

            }

            setClosestRestaurant(closest);

           lastClosestLocation = a;
        }



        // 50000 metres. A first fix with no download yet, or a jump of 60 km, starts a search,
        // while a 2 km walk only updates.
        if ((lastDownloadLocation == null || CommonUtils.distanceMeters(lastDownloadLocation, a) >= 50000L))
        {

            search(lastLocation);
            lastDownloadLocation = lastLocation;

        }
        else
        {//no server request made: only update the push pins

            // Only CLUSTERING or NOT_DEFINED reaches update here, and update acts only on
            // PUSH_PIN_STATE and BOUNDING_RECTANGLE.
            update(EnumSet.of(data));


        }

    }

    /**
     * Returns the brand ids to keep: the selected ids when the category tab is ACTIVE, else the
     * favourites when that tab is ACTIVE, else null. Callers treat null and an empty set alike as
     * no filter.
     */
    private Set<String> getActiveFilter()
    {


        if (categoryFilter.getState()==  TabState.ACTIVE)
            return AppConfig.getSelectedIds();
        else if (favoritesFilter.getState()==  TabState.ACTIVE)
            return AppConfig.getFavorites();
        else
            return null; //all

    }

    /**
     * Wraps the property name in a PropertyChangedEvent and dispatches it to the bus listeners.
     */
    private void firePropertyChanged(String property)
    {
        dispatch(new PropertyChangedEvent(property));
    }

    public ObservableList<PlaceCluster> getClusters()
    {


        return clusters;
    }



    /**
     * A fresh Date is never the same object that AppConfig.getLastUpdate returns, so the following
     * refresh always resets and searches. noResults is cleared so that search centres on the
     * reference location again.
     */
    public void reload()
    {

        configDate=new Date();
        noResults=false;
        refresh();

    }

    /**
     * Switches the closest cluster by identity. The new one ends with exactly LOCKED, VISIBLE and
     * CLOSEST, while the previous one keeps the states it had.
     */
    public void setClosestCluster(PlaceCluster a)
    {



        if (closestCluster != a)
        {
            closestCluster = a;

            if (closestCluster != null) {

                closestCluster.setMarkerStates(EnumSet.of(MarkerState.EXCLUDED));
            }



            if (closestCluster!=null)
                closestCluster.setMarkerStates(EnumSet.of(MarkerState.LOCKED, MarkerState.VISIBLE,MarkerState.CLOSEST));

        }
    }

    /**
     * Moves the CLOSEST flag by identity: the previous holder loses CLOSEST but keeps LOCKED, and
     * the new one gains LOCKED and CLOSEST. Passing null only demotes the previous holder, and
     * passing the same object again does nothing.
     */
    public void setClosestRestaurant(Venue a)
    {



        if (closestRestaurant != a)
        {


            if (closestRestaurant!=null)
            {
                EnumSet<MarkerState> state=closestRestaurant.getMarkerStates();
                state.add(MarkerState.LOCKED);
                state.remove(MarkerState.CLOSEST);

                closestRestaurant.setMarkerStates(state);

            }



            if (a!=null)
            {
                EnumSet<MarkerState> state=a.getMarkerStates();
                state.add(MarkerState.LOCKED);
                state.add(MarkerState.CLOSEST);
                a.setMarkerStates(state);

            }


            closestRestaurant= a;

        }
    }


    /**
     * Entry point for device fixes. A fix within 5 m of the last accepted one is dropped; for
     * example, a fix 3 m away is ignored, while one 6 m away is kept and becomes the new
     * reference. Until activateAutoLocation runs, each kept fix goes to initialize, which returns
     * at once while initializing is true.
     */
    public void onLocationUpdate(Location a)
    {

        if (lastLockedLocation!=null&&CommonUtils.distanceMeters(a,lastLockedLocation)< 5L)
            return;


        lastLockedLocation = a;


        if (!autoLocationActive)
            initialize(a, null);
        else
            onLocationChanged(a);
    }


    /**
     * Replaces the pin list by reference and reclusters at once.
     */
    public void setPushPins(ArrayList<Venue> points)
    {


        pushPins=points;

        updateClusters();


    }

    /**
     * Same steps as cancelPosition: clear every itinerary part, hide the menu and reload.
     */
    public void cancelItinerary()
    {
        clearItinerary();
        hideMenuAndReload();
    }

    /**
     * Requests a walking route from the last device location to the restaurant. The restaurant is
     * stored before the request, and a null one only clears the field without sending a request.
     */
    public void showWalkRoute(Venue a)
    {
        walkRouteRestaurant = a;


        if (a != null)
        {
            setState(MapModelState.SHOW_LOADING);


           new RouteTask("walking", AppConfig.getApiKey())
            {
                @Override
                protected void onPostExecute(String legsOrException)
                {
                    setState(MapModelState.HIDE_LOADING);

                    // The route text is kept as routeGeometry and decoded into routePoints before
                    // ADD_WALK_ROUTE, so listeners can read getRoutePoints. On failure, only
                    // HIDE_LOADING and a toast follow.
                    if (getError() == null&&legsOrException!=null)
                    {


                        routeGeometry = legsOrException;
                        routePoints =RouteTask.decodePolyline(legsOrException);
                        setState(MapModelState.ADD_WALK_ROUTE);



                    }
                    else
                        Toast.makeText(MapUtils.getContext(),  MapUtils.getString(R.string.itineraryError), Toast.LENGTH_LONG).show();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastLocation,a.getLocation());

        }


    }

  public void cancelPosition()
    {
       clearItinerary();




        hideMenuAndReload();
    }

    /**
     * Sends a report that carries only the restaurant id and the chosen report state in a fresh
     * Venue. The shown restaurant is marked PENDING only once the server accepts it, and the
     * callback gets null on success.
     */
    public void reportRestaurant(final Venue restaurant, PlaceFlag reportState, final ResultCallback callback)
    {
        AnalyticsManager session = AnalyticsManager.getInstance();
        // The report is stamped with the analytics session's last location and custom id, and gets
        // a fresh random id.
        PushPin report = new PushPin(session.getLastLocation());
        report.setId(UUID.randomUUID());
        // Only the restaurant id and the single report flag go into the Venue that is sent.
        MapPlace place = new Venue();
        place.setUuid(restaurant.getUuid());
        place.setStates(EnumSet.of(reportState));
        report.setPlace(place);
        report.setEmail(session.getCustomId());
        new JsonPostTask()
        {
            @Override
            protected void onPostExecute(Void result)
            {
                Exception error = getError();
                if (error == null)
                    restaurant.setStates(EnumSet.of(PlaceFlag.PENDING));

                if (callback != null)
                    callback.onResult(error);
            }
        }.execute(report);
    }

    /**
     * Saves the edit session in up to two requests. The session's push pin is posted first unless
     * it was already sent, and then the photo upload runs with that pin id. Only a successful
     * upload changes the list, swapping the original for a PENDING copy that becomes the closest
     * restaurant. Any failure reaches the callback as the error.
     */
    public void saveEdit(final ResultCallback callback)
    {
        final EditSession session = EditSession.getInstance();
        final Venue edited = (Venue) session.getPlace();
        final PhotoUploadTask updateTask = new PhotoUploadTask()
        {
            @Override
            protected void onPostExecute(Void result)
            {
                Exception error = getError();
                if (error == null)
                {
                    // A clone is shown instead of the edited object, whose marker states are reset
                    // to NOT_DEFINED.
                    Venue copy = (Venue) edited.clone();
                    copy.setStates(EnumSet.of(PlaceFlag.PENDING));
                    copy.setDistance(CommonUtils.distanceMeters(lastLocation, copy.getDisplayLocation()));
                    edited.setMarkerStates(EnumSet.of(MarkerState.NOT_DEFINED));

                    Venue original = (Venue) session.getOriginal();
                    if (original != null)
                        restaurants.removeAll(Arrays.asList(original));

                    copy.setMarkerStates(EnumSet.of(MarkerState.VISIBLE));
                    // VISIBLE is set first, so after setClosestRestaurant the copy carries
                    // VISIBLE, LOCKED and CLOSEST.
                    setClosestRestaurant(copy);

                    if (!restaurants.contains(copy))
                        restaurants.addAll(Arrays.asList(copy));
                }

                if (callback != null)
                    callback.onResult(error);
            }
        };
        // Built before the branch, so both paths upload the same pin id and photo bytes.
        final PhotoUpload request = new PhotoUpload(session.getPushPin().getId(), session.getPhotoBytes());

        if (!session.isSent())
        {//the report must be sent before the update
            new JsonPostTask()
            {
                @Override
                protected void onPostExecute(Void result)
                {
                    Exception error = getError();
                    if (error == null)
                    {
                        // Marked as sent before the upload, so a retry after a failed upload skips
                        // the post.
                        session.setSent(true);
                        updateTask.execute(request);
                    }
                    else
                    {
                        session.setSent(false);
                        if (callback != null)
                            callback.onResult(error);
                    }
                }
            }.execute(session.getPushPin());
        }
        else
            updateTask.execute(request);
    }

    /**
     * Reuses the cached last address while it lies within 50000 of the location. Otherwise it
     * geocodes, falling back to GoogleGeocodeTask when the first lookup fails or finds nothing.
     * The callback may get a null country code, and only the fallback's error is passed on.
     */
    private static void resolveCountry(final Location a, final CountryCallback cl)
    {
        // Distances are in metres, so the cached address serves within 50 km, and a location 60 km
        // away triggers a fresh lookup.
        if (Settings.getLocationInfo()==null||Settings.getLocationInfo().getLocation()==null||CommonUtils.distanceMeters(Settings.getLocationInfo().getLocation(),a)> 50000L)
        {

            new ReverseGeocodeTask()
            {
                @Override
                public void onPostExecute(Address addressOrException)
                {


                    // The fallback runs when the first lookup reports an error or returns no
                    // address.
                    if (getError()!=null||addressOrException==null)
                    {

                        new GoogleGeocodeTask() {
                            @Override
                            public void onPostExecute(Address address) {

                                // A null address gives a null country code, which is passed on
                                // with whatever error the fallback reported.
                                String countryCode= address!=null?address.getCountryCode():null;
                                if (cl!=null)
                                    cl.onCountry(countryCode, getError());
                            }
                        }.execute(a.getLatitude(), a.getLongitude());


                    }
                    else
                    {
                        String countryCode= addressOrException.getCountryCode();
                        if (cl!=null)
                            cl.onCountry(countryCode, null);
                    }
                }
            }.execute(a.getLatitude(), a.getLongitude());
        }
        else
        {//the cached address is near enough
            String countryCode=Settings.getLocationInfo()!=null?Settings.getLocationInfo().getCountryCode():null;

            if (cl!=null)
                cl.onCountry( countryCode, null);

        }

    }


    public void setRefreshSuppressed(boolean p) {
        refreshSuppressed=p;
    }

    /**
     * Read by updateRefreshButton, and by refresh after a request that ended without results.
     */
    public void setSearchLocation(Location a) {
        this.searchLocation=a;
    }

    /**
     * Order of preference: device location, then the chosen position place, then the itinerary
     * departure; null when none is known. Restaurant distances and camera framing depend on this
     * choice.
     */
    public Location getReferenceLocation() {
        if (this.lastLocation!=null)
            return this.lastLocation;
        if (this.positionPlace!=null)
            return this.positionPlace.getLocation();
        else if (this.departure!=null)
            return this.departure.getLocation();
        else
            return null;
    }



    /**
     * The flag is set before the reload, so refresh searches around positionPlace.
     */
    private void showPositionMarker()
    {


        inPositionItinerary = true;
        setState(MapModelState.ADD_POSITION_MARKER);


        hideMenuAndReload();
    }




    /**
     * A null destination, or the same destination object while an itinerary is shown, only hides
     * the menu. Otherwise the old itinerary is cleared and both places are stored in PlacePrefs.
     * The route starts from the departure if it has a location, else from the device location;
     * with neither, nothing starts.
     */
    public void setItinerary(Place departure, Place destination)
    {

        if (destination==null||( inMarkerItinerary&&this.destination==destination))
        {
            setState(MapModelState.HIDE_MENU);
            return;
        }

        clearItinerary();


        this.departure=departure;
        this.destination=destination;

        PlacePrefs.setDeparturePlace( departure);
        PlacePrefs.setArrivalPlace(this.destination);


        if (this.departure!=null &&this.departure.getLocation()!=null)
            startItinerary(this.departure.getLocation(), this.destination.getLocation());
        else
        {
            if (this.lastLocation!=null)
                startItinerary(this.lastLocation, this.destination.getLocation());
        }
    }



    /**
     * Uses the same guard as setItinerary. A new place replaces any itinerary, is stored in
     * PlacePrefs, and gets its marker shown, which reloads.
     */
    public void setPosition(Place a)
    {
        if (a==null||( inPositionItinerary&&positionPlace==a))
        {
            setState(MapModelState.HIDE_MENU);
            return;
        }


        clearItinerary();

        positionPlace = a;
        PlacePrefs.setPositionPlace( a);


        this.showPositionMarker();



    }

    public Venue getClosestRestaurant()
    {
        return closestRestaurant;
    }

    /**
     * The last device location, null until one is known.
     */
    /**
     * The page the own service answered the last search with, once BROWSE_WEB_LINK is set.
     */
    public String getWebLink()
    {
        return webLink;
    }

    public Location getCurrentLocation()
    {
        return lastLocation;
    }

    /**
     * Drops every listener, so a destroyed screen gets no more events.
     */
    public void destroy()
    {
        clearListeners();
    }

    public MapModelState getState()
    {
        return state;
    }

    public boolean isRefreshSuppressed()
    {
        return refreshSuppressed;
    }

    public ObservableList<Venue> getRestaurants()
    {
        return restaurants;
    }

    public List<LatLng> getRoutePoints()
    {
        return routePoints;
    }

    public TabItem getCategoryFilter()
    {
        return categoryFilter;
    }

    public TabItem getFavoritesFilter()
    {
        return favoritesFilter;
    }

    public LatLngBounds getBounds()
    {
        return bounds;
    }

    public ArrayList<Venue> getPushPins() {
        return pushPins;
    }

    public boolean isInitializing()
    {
        return initializing;
    }

    public boolean isNetworkErrorVisible()
    {
        return networkErrorVisible;
    }

    public boolean isInMarkerItinerary()
    {
        return inMarkerItinerary;
    }

    public boolean isLoadingVisible()
    {
        return loadingVisible;
    }

    /**
     * Refreshes AppConfig for the location while loading is shown. A call made while initializing
     * is true returns at once with the callback given null. initializing is reset only on error,
     * so after a success later calls also return early. The callback gets null in every case, and
     * failures show as OPEN_SERVER_ERROR for a GeocodeException, OPEN_NETWORK_ERROR otherwise.
     */
    public void initialize(Location loc, final ErrorCallback cl)
    {




        if (initializing)
        {
            if (cl != null) {

                cl.onError(null);
            }
            return;
        }

        initializing=true;

        // Stored even when null; locationChanged fires only for a real location.
        lastLocation = loc;
        if (loc != null)
        {


            firePropertyChanged("locationChanged");
        }


        setState(MapModelState.SHOW_LOADING);
        AppConfig.refreshWithLocation(loc, new AppConfig.ErrorCallback()
        {
            @Override
            public void onError(Exception error)
            {


                setState(MapModelState.HIDE_LOADING);

                if (error != null) {

                    initializing=false;
                    setState(error instanceof GeocodeException ? MapModelState.OPEN_SERVER_ERROR : MapModelState.OPEN_NETWORK_ERROR);
                }
                else
                {
                    setState(MapModelState.INITIALIZED);
                }

                if (cl != null)
                    cl.onError( null);

            }

        });
    }

    /**
     * Applies the current tab config to the category tab. The tab's state changes only while it is
     * HIDDEN, so a state set later is kept. When the tab turns ACTIVE, the favourites tab, if
     * shown, becomes DISABLED.
     */
    public void loadFilterOptions()
    {
        TabConfig options = AppConfig.getCurrentAdInfo();
        if (options != null)
        {
            // Selected first: only the image name fires an event, and listeners read both.
            categoryFilter.setSelected(options.isExternalImage());
            categoryFilter.setTabImageName(options.getTabImageName());

            if (categoryFilter.getState() == TabState.HIDDEN)
            {
                if (filterForced)
                    categoryFilter.setState(TabState.ACTIVE);
                else
                    categoryFilter.setState(options.getTabState());

                if (categoryFilter.getState() == TabState.ACTIVE)
                {
                    if (favoritesFilter.getState() != TabState.HIDDEN)
                        favoritesFilter.setState(TabState.DISABLED);

                    onFilterActivated(true);
                }
            }
        }
    }

    /**
     * Needs both ends. A pair closer than 1000 m, such as 800 m, only shows a toast and leaves the
     * itinerary flag off. Otherwise the marker flag is set before the driving route request; on
     * success the route is stored and the map reloads, so the next search carries the route
     * geometry.
     */
    private void startItinerary(Location s, Location d)
    {
        if (s==null||d==null)
            return;

        if (CommonUtils.distanceMeters(s,d)<1000)
        {//too close to the destination
            String marker = MapUtils.getString(R.string.departureArrivalTooClose);
            Toast.makeText(MapUtils.getContext(), marker, Toast.LENGTH_LONG).show();
            return;

        }

        inMarkerItinerary=true;
        setState(MapModelState.ADD_ITINERARY_MARKER);

        setState(MapModelState.SHOW_LOADING);


        new RouteTask("driving",AppConfig.getApiKey())
        {
            @Override
            protected void onPostExecute(String legsOrException)
            {
                setState(MapModelState.HIDE_LOADING);

                if (getError() == null&&legsOrException!=null)
                {


                    routeGeometry = legsOrException;
                    routePoints =RouteTask.decodePolyline(legsOrException);






                    setState(MapModelState.ADD_ITINERARY_ROUTE);

                    hideMenuAndReload();


                }
                else
                    Toast.makeText(MapUtils.getContext(),  MapUtils.getString(R.string.itineraryError), Toast.LENGTH_LONG).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s,d);

    }



    /**
     * Merges one provider batch into restaurants and settles the request's life cycle.
     * Intermediate Google batches only update the map. A final batch removes its provider from
     * pendingProviders, and once THIRD_OF_JULY and GOOGLE have both finished, the request ends
     * with an error state, an empty-area record, or neither.
     */
    private void onSearchResult(final SearchRequest aTask, List<Venue> favouriteList, final Exception error, MapProvider aTaskType, boolean isIntermediate) {


        if (favoritesFilter ==null)
        {
            return;
        }
        //add the restaurants

        if (favouriteList!=null)
        {

            ArrayList<Venue> toAdd=new ArrayList<>();
            List<Venue> currentPushPins=null;



            // The server batch (THIRD_OF_JULY) is merged whole, and its places with a note are
            // remembered by note length. For example, a 12-character note goes to knownOsmPlaces
            // and a 30-character note goes to knownGooglePlaces.
            if (aTaskType==MapProvider.THIRD_OF_JULY)
            {

                ArrayList<Venue> favourites=CommonUtils.filter(favouriteList, new Predicate<Venue>() {
                    @Override
                    public boolean test(Venue p) {
                        return (!CommonUtils.isBlank(p.getNote()));
                    }
                });

                for (int i=0; i < favourites.size(); i++)
                {
                    Venue f=    favourites.get(i);

                    if (f.getNote().length()<20)
                    {
                        if (!knownOsmPlaces.contains(f))
                            knownOsmPlaces.add(f);
                    }
                    else
                    {

                        if (!knownGooglePlaces.contains(f))
                            knownGooglePlaces.add(f);
                    }



                }
            }
            else
            {
                if (aTaskType== MapProvider.GOOGLE)
                    currentPushPins= knownGooglePlaces;
                else if (aTaskType == MapProvider.OPEN_STREET_MAP)
                    currentPushPins= knownOsmPlaces;
                else
                {
                    Log.e(TAG, "Not implemented task type: " + aTaskType);
                }

                // A Google or OSM place whose note equals that of a remembered server place is
                // dropped from the batch.
                for (final Venue pc:currentPushPins)
                {//remove those already found on the server


                    final Venue f= MapUtils.findFirstInCollection(favouriteList, new Predicate<Venue>() {
                        @Override
                        public boolean test(Venue p) {
                            String s=p.getNote();
                            return MapUtils.objectsEqual(s, pc.getNote());
                        }
                    });

                    if (f!=null)
                    {
                        favouriteList.remove(f);
                    }
                }

            }



            TabState status = categoryFilter.getState();

            // New results reactivate a DISABLED favourites tab unless the category tab is active.
            if (status != TabState.ACTIVE) {
                TabState favoritesStatus = favoritesFilter.getState();


                if (favoritesStatus == TabState.DISABLED)
                    favoritesFilter.setState(TabState.ACTIVE);
            }


            // Seeded with the current closest, so a batch replaces it only with something nearer.
            Venue closest =  getClosestRestaurant();

            for (final  Venue d:favouriteList)
            {

                // Places already held, or flagged EXCLUDED, are skipped.
                if (!restaurants.contains( d)  && !d.getStates().contains( PlaceFlag.EXCLUDED))
                {
                    if (aTaskType == MapProvider.OPEN_STREET_MAP)
                    {
                        // An OSM place is dropped when a held restaurant of the same brand,
                        // compared by reference, lies within 50 m of it; for example, an OSM entry
                        // 30 m from a known branch is dropped.
                        if (restaurants!=null&&MapUtils.anyMatchCollection(restaurants, new Predicate<Venue>() {
                            @Override
                            public boolean test(Venue p_) {

                                boolean g=p_.getBrand()==d.getBrand();
                                if (g!=true)
                                    return (false);

                                return CommonUtils.distanceMeters( p_.getLocation(),d.getLocation())<50L;
                            }
                        }))
                            continue;
                    }

                    // Measured from getReferenceLocation, which may be the position or departure
                    // place rather than the device.
                    d.setDistance((CommonUtils.distanceMeters(getReferenceLocation(),d.getLocation())));



                    //set status
                    if (getActiveFilter()!=null&&getActiveFilter().size()>0&&!getActiveFilter().contains(d.getBrandName()))
                    {
                        // A place whose brand name is outside a non-empty active filter is shown
                        // as filtered and never becomes the closest.
                        d.setMarkerStates(EnumSet.of(MarkerState.VISIBLE, MarkerState.FILTERED));
                    }
                    else
                    {
                        d.setMarkerStates(EnumSet.of(MarkerState.VISIBLE, MarkerState.LOCKED));

                        if (closest == null ||d.getDistance()<closest.getDistance())
                        {
                            closest = d;
                        }
                    }

                    toAdd.add(d);

                }
            }


            setClosestRestaurant(closest);


            // Added in one call, after the closest restaurant has been chosen.
            restaurants.addAll(toAdd);
        }

        // CLOSEST_PUSH_PIN and CLUSTERING are always requested. BOUNDING_RECTANGLE is added only
        // while noResults is false, and in that case the request is also marked framed.
        EnumSet<SearchMode> data = EnumSet.of(SearchMode.CLOSEST_PUSH_PIN, SearchMode.CLUSTERING);

        if (!noResults)
        {
            data.add( SearchMode.BOUNDING_RECTANGLE);
            aTask.framed = true;
        }

        // Each provider error overwrites the previous one, so the end of the request reports only
        // the last.
        if (error!=null)
            aTask.error=error;


        // Intermediate batches never touch pendingProviders.
        if (isIntermediate)
        {
            update(data);
            if (data.contains(SearchMode.BOUNDING_RECTANGLE))
                setState(MapModelState.LOADED);
            else
                setState(MapModelState.UPDATED);

        }
        else
        {
            update(data);


            // avoid concurrency among the tasks
            synchronized (aTask.pendingProviders)
            {


                // OSM is never pending, so its completion does not end the request. The request
                // ends when both the server and Google have finished.
                if (aTaskType!=MapProvider.OPEN_STREET_MAP)
                {
                    aTask.pendingProviders.remove( aTaskType);

                    if (aTask.pendingProviders.size() == 0)
                    {//only the last error is reported

                        if (aTask.error != null)
                            setState(aTask.error instanceof GeocodeException ? MapModelState.OPEN_SERVER_ERROR : MapModelState.OPEN_NETWORK_ERROR);
                        else if (!aTask.finished)
                        {

                            // Without an error and without finished set, the searched circle is
                            // recorded in emptyAreas and noResults is set. This keeps the refresh
                            // button hidden inside that circle and stops BOUNDING_RECTANGLE on
                            // later results.
                            setState(MapModelState.NOT_DEFINED);
                            emptyAreas.add(new SearchArea(aTask.location, aTask.radiusMeters));


                            noResults=true;

                        }


                    }

                    if (data.contains(SearchMode.BOUNDING_RECTANGLE))
                        setState(MapModelState.LOADED);
                    else
                        setState(MapModelState.UPDATED);
                }
                else
                {
                    // A batch that comes after the request has ended is placed as the request's
                    // own batches were: LOADED where they framed the camera, UPDATED otherwise.
                    if (aTask.pendingProviders.isEmpty())
                        setState(aTask.framed ? MapModelState.LOADED : MapModelState.UPDATED);
                    // In this handler, only an OSM result hides the loading indicator.
                    setState(MapModelState.HIDE_LOADING);
                }
            }


        }


    }

    /**
     * Acts only on PUSH_PIN_STATE, which reapplies the filter, recomputes the closest restaurant
     * and reclusters, and on BOUNDING_RECTANGLE, which reframes the camera. Other modes such as
     * CLUSTERING or CLOSEST_PUSH_PIN alone change nothing here, and exactly NOT_DEFINED returns at
     * once.
     */
    public void update(EnumSet<SearchMode> data)
    {

        if (data.equals(EnumSet.of(SearchMode.NOT_DEFINED)))
            return;

        if (data.contains(SearchMode.PUSH_PIN_STATE)) {

            Venue closest = null;

            for (Venue favourite : restaurants)
            {


                EnumSet<MarkerState> status = favourite.getMarkerStates();





                // A null or empty filter clears FILTERED; otherwise the brand name must be in the
                // set.
                if (getActiveFilter() == null||getActiveFilter().size()==0||getActiveFilter().contains(favourite.getBrandName()))
                {//no filter

                    if  (status.contains( MarkerState.FILTERED))
                    {
                        status.remove( MarkerState.FILTERED);


                        favourite.setMarkerStates(status);

                    }


                }
                else
                {//filter

                    if  (!status.contains( MarkerState.FILTERED))
                    {
                        status.add( MarkerState.FILTERED);

                        favourite.setMarkerStates(status);

                    }

                    continue;

                }

                // Compares the distances stored on the restaurants without recomputing them.
                if (closest == null || favourite.getDistance()<closest.getDistance())
                {
                    closest = favourite;

                }

            }


            setClosestRestaurant(closest);


            updateClusters();

        }

        // Framing needs a reference location and something to frame: a closest restaurant or an
        // active itinerary.
        if (data.contains(SearchMode.BOUNDING_RECTANGLE) && getReferenceLocation() != null && (getClosestRestaurant() != null ||inPositionItinerary||inMarkerItinerary))
        {//make the pivot point visible

            if (inPositionItinerary)
            {



                // Frames the closest restaurant together with the chosen position.
                setBounds(MapUtils.getBoundsWithLocation(Arrays.asList(getClosestRestaurant()),positionPlace.getLocation()));

            }
            else if (inMarkerItinerary)
            {//make the pivot point visible
                Location source;
                if (departure!=null)
                    source=departure.getLocation();
                else
                {
                    source=lastLocation;
                }
                // Frames the departure, or the device location when there is none, together with
                // the destination.
                Location[] pivots=new Location[]{source,destination.getLocation()};


               setBounds(MapUtils.getBoundsOf(pivots));
            }
            else
            {
                setBounds(MapUtils.getBoundsWithLocation(Arrays.asList(getClosestRestaurant()), getReferenceLocation()));
            }


        }





    }



    public Venue getAddedRestaurant()
    {
        return addedRestaurant;
    }

    public Venue getWalkRouteRestaurant()
    {
        return walkRouteRestaurant;
    }

    /**
     * When the config has changed since the last refresh, resets the favourites tab, all lists,
     * the closest marks and the download point, then fires INITIALIZING. It searches from an
     * origin picked by mode: the position place, the departure or reference location for an
     * itinerary, or else the reference location, or searchLocation after an empty result. Last,
     * OPEN_MARKER or CLOSE_MARKER follows, depending on whether an edit session exists.
     */
    public void refresh()
    {

        if (this.configDate != AppConfig.getLastUpdate())
        {

            TabState favoritesStatus;

            // Favourites tab: HIDDEN with no favourites, DISABLED while the category tab is
            // active, ACTIVE otherwise.
            if (AppConfig.getFavorites()  == null||AppConfig.getFavorites().size()<=0)
                favoritesStatus = TabState.HIDDEN;
            else
                {
                    if ((categoryFilter).getState() == TabState.ACTIVE)
                        favoritesStatus = TabState.DISABLED;
                    else
                        favoritesStatus = TabState.ACTIVE;
                }



            favoritesFilter.setState(favoritesStatus);






            restaurants.clear();
            clusters.clear();
            emptyAreas.clear();
            // pushPins is cleared in place, so the list last passed to setPushPins is emptied too.
            pushPins.clear();
            closestRestaurant = null;
            closestCluster = null;



            knownGooglePlaces.clear();
            knownOsmPlaces.clear();

            setState(MapModelState.INITIALIZING);

           // Cleared so that a later location change starts a fresh search, unless the plain-mode
           // branch below records a download point.
           lastDownloadLocation = null;



            if (this.inPositionItinerary)
                search(positionPlace.getLocation());
            else if (this.inMarkerItinerary)
            {
                Location origin;
                if (departure!=null)
                    origin=departure.getLocation();
                else
                {
                    origin=getReferenceLocation();
                }
                search(origin);
            }
            else if (this.configDate != null && getReferenceLocation() != null  &&autoLocationActive)
            {

                if (!noResults)

                {
                    search(getReferenceLocation());
                    lastDownloadLocation= getReferenceLocation();
                }
                else
                {
                    if (searchLocation!=null)
                        search( searchLocation);
                }

            }


            // Stored after the searches, so a second refresh with the same config only updates the
            // marker state.
            configDate = AppConfig.getLastUpdate();
        }

        if (EditSession.getInstance()!=null)
        {

            setState(MapModelState.OPEN_MARKER);

        }
        else
        {

            setState(MapModelState.CLOSE_MARKER);
        }

    }






    /**
     * Starts one search request at a location. It shows loading, resolves the country, then starts
     * the server, Google and OSM searches, all merged by onSearchResult. A null location does
     * nothing, and a failed country lookup hides loading and opens the matching error.
     */
    public void search(final Location aRefLocation)
    {

        if (aRefLocation==null)
            return;



       setState(MapModelState.SHOW_LOADING);

        //resolves the country of the reference location
        resolveCountry(aRefLocation,new CountryCallback()
        {
            @Override
            public void onCountry(String country, Exception  error)
            {
                if (error==null)
                {
                    final SearchRequest searchRequest = new SearchRequest(aRefLocation,country);
                    // Converts the configured radius by a factor of 1000 into metres; for example,
                    // 5 becomes 5000.
                    searchRequest.radiusMeters=AppConfig.getSearchRadius()*1000;


                    // During a driving itinerary, the route geometry travels with the request.
                    if (inMarkerItinerary)
                        searchRequest.message= routeGeometry;



                    AsyncTask<Void,Void,List<Venue>> serverTask=new VenueFetchTask(searchRequest)
                    {
                        @Override
                        protected void onPostExecute(List<Venue> favourites)
                        {

                            // A non-empty last URL is published as webLink before the batch is
                            // merged.
                            if (!TextUtils.isEmpty(getLastUrl()))
                            {
                                webLink =getLastUrl() ;
                                setState(MapModelState.BROWSE_WEB_LINK);

                            }
                            onSearchResult(searchRequest,favourites,getError(),MapProvider.THIRD_OF_JULY,false);

                            searchRequest.doneLatch.countDown();//always when finished

                        }
                    };


                    // The latches are created before their tasks start, so a fast callback never
                    // finds them null. doneLatch counts down once the server batch is merged, and
                    // readyLatch once Google's final batch is.
                    searchRequest.doneLatch=new CountDownLatch(1);



                    NearbyPlacesSearch googleSearch=new NearbyPlacesSearch(searchRequest, new NearbyPlacesSearch.SearchCallback()
                    {
                        @Override
                        public void onResult(boolean p, List<Venue> result, Exception  error1)
                        {


                            onSearchResult(searchRequest,result,error1,MapProvider.GOOGLE,p);
                            // Only the final Google batch (p false) counts down readyLatch;
                            // intermediate batches are merged and shown.
                            if (!p)
                                searchRequest.readyLatch.countDown();
                        }
                    });


                    searchRequest.readyLatch=new CountDownLatch(1);

                    LatLngBounds visibleRect=MapUtils.getBoundsAround(searchRequest.location,10);
                    AsyncTask<Void,Void,List<Venue>> osmTask=new OverpassPlacesTask(searchRequest,visibleRect)
                    {
                        @Override
                        protected void onPostExecute(List<Venue> favourites)
                        {
                            onSearchResult(searchRequest,favourites,getError(),MapProvider.OPEN_STREET_MAP,false);

                        }
                    };


                    // Only the server and Google are registered, before any task starts, so the
                    // request cannot look finished early; OSM results never end it.
                    searchRequest.pendingProviders.add(MapProvider.THIRD_OF_JULY);
                    searchRequest.pendingProviders.add( MapProvider.GOOGLE);




                    serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    googleSearch.startSearch();
                    osmTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                     setState(MapModelState.HIDE_LOADING);

                    setState((error instanceof GeocodeException) ?MapModelState.OPEN_SERVER_ERROR:MapModelState.OPEN_NETWORK_ERROR);
                }
            }
        });

    }


    public boolean isInPositionItinerary()
    {
        return inPositionItinerary;
    }

    /**
     * Switches onLocationUpdate from initialize to onLocationChanged, loads the filter tabs, and
     * replays the last location, which does nothing if none is known.
     */
    public void activateAutoLocation() {

        autoLocationActive=true;
        loadFilterOptions();
        onLocationChanged( lastLocation);
    }

    /**
     * Fires boundsChanged only for a different rectangle, compared with LatLngBounds.equals.
     */
    public void setBounds(LatLngBounds bounds)
    {
        if (this.bounds == null || !this.bounds.equals(bounds)) {
            this.bounds = bounds;
            firePropertyChanged( "boundsChanged");
        }
    }

    public void setAddedRestaurant(final Venue a) {
        this.addedRestaurant =a;
    }

    public void setLoadingVisible(boolean shown)
    {
        loadingVisible=shown;
    }

    /**
     * Records the state and fires modelStateChanged. For the visibility pairs, it first flips the
     * matching flag and returns without an event when the flag already has that value; for
     * example, a second SHOW_LOADING while loading is shown is dropped.
     */
    public void setState(MapModelState aMapModelState)
    {
        switch (aMapModelState)
        {


            case SHOW_LOADING:
                if (isLoadingVisible())
                    return;
                setLoadingVisible( true);
                break;
            case HIDE_LOADING:
                if (!isLoadingVisible())
                    return;
                if (isRefreshVisible())//refresh shown
                {
                    state = MapModelState.SHOW_REFRESH;
                    break;
                }
                setLoadingVisible( false);
                break;
            case SHOW_REFRESH:
                if (isRefreshVisible())
                    return;
                setRefreshVisible( true);
                break;
            case HIDE_REFRESH:
                if (!isRefreshVisible())
                    return;
                setRefreshVisible( false);
                break;


            case OPEN_NETWORK_ERROR:
                if (isNetworkErrorVisible())
                    return;
                setNetworkErrorVisible( true);
                break;
            case CLOSE_NETWORK_ERROR:
                if (!isNetworkErrorVisible())
                    return;
                setNetworkErrorVisible( false);
                break;
            case OPEN_SERVER_ERROR:
                if (isServerErrorVisible())
                    return;
                setServerErrorVisible( true);
                break;
            case CLOSE_SERVER_ERROR:
                if (!isServerErrorVisible())
                    return;
                setServerErrorVisible( false);
                break;
        }


        state = aMapModelState;
        firePropertyChanged( "modelStateChanged");
    }
    public void setNetworkErrorVisible(boolean isVibile)
    {
        networkErrorVisible=isVibile;
    }

    public boolean isRefreshVisible() {
        return refreshVisible;
    }

    public void setRefreshVisible(boolean isVisible) {
        refreshVisible =isVisible;
    }

    public boolean isServerErrorVisible() {
        return serverErrorVisible;
    }

    public void setServerErrorVisible(boolean isVisible) {
        serverErrorVisible =isVisible;
    }

    private void onFilterActivated( boolean shown)
    {

    }

        /**
         * Does nothing while loading is shown. Otherwise it shows refresh only when the reference
         * and search locations are known, refresh is not suppressed, no error panel is shown, no
         * driving itinerary is active, and searchLocation lies outside every empty area. For
         * example, a searchLocation 3 km from the centre of an empty 5000 m area keeps it hidden.
         */
        private void updateRefreshButton()
    {
        if (isLoadingVisible())
            return;

        if (getReferenceLocation() != null && searchLocation != null && !isRefreshSuppressed() &&!isNetworkErrorVisible()&&!isServerErrorVisible()&&!inMarkerItinerary
                && !MapUtils.anyMatchCollection(emptyAreas, new Predicate<SearchArea>()
                {
                    @Override
                    public boolean test(SearchArea p) {
                        return CommonUtils.distanceMeters(p.center, searchLocation)<p.radius;
                    }
                }))
            setState(MapModelState.SHOW_REFRESH);
        else
            setState(MapModelState.HIDE_REFRESH);
    }





    /**
     * Gets null on success, otherwise the failure.
     */
    public interface ResultCallback
    {
        void onResult(Exception error);
    }

    /**
     * countryCode may be null, and error is set only when a lookup failed.
     */
    private interface CountryCallback
    {
        void onCountry(String countryCode, Exception  error);
    }

    /**
     * Carries only the name of the changed property: locationChanged, boundsChanged or
     * modelStateChanged.
     */
    public static class PropertyChangedEvent extends BaseEvent
    {

        public PropertyChangedEvent(String property) {
            super(property);
        }


    }




}
