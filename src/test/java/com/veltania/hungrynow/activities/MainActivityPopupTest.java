/*
 * Checks a pin's popup and its three actions: a call intent with the place's number, a navigation
 * intent wrapped in a chooser, and a walking route on the map that a tap elsewhere removes. Before
 * launch the package manager gets an activity that handles geo views.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.views.PopupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityPopupTest {

    @Test
    public void aPinOpensItsPopupWhoseCallNavigateAndWalkButtonsWork() throws Exception {
        // CALL_PHONE is granted so that the phone button can start ACTION_CALL, which is asserted
        // below.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.apps.maps.Maps");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        // Registers the component with a VIEW filter on the geo scheme, so geo intents resolve in
        // Robolectric's package manager.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, geo);

        MainActivity activity = AppHost.start(48.8570, 2.3500);
        GoogleMap map = AppHost.map(activity);
        View mapView = activity.findViewById(R.id.mapView);
        Point pin = map.getProjection().toScreenLocation(new LatLng(48.85715, 2.3530));   // McDonald's
        AppHost.tap(mapView, pin.x, pin.y);
        AppHost.run(1000);

        ViewGroup mapLayout = (ViewGroup) activity.findViewById(R.id.mapLayout);
        // The popup is taken as mapLayout's last child, so it must be added after the layout's
        // other children.
        PopupView popup = (PopupView) mapLayout.getChildAt(mapLayout.getChildCount() - 1);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertTrue(((TextView) popup.findViewById(R.id.addressText)).getText().toString().contains("Rue de Rivoli"));
        // Expected about 220 m with 15 m allowed: 0.00015° of latitude is 17 m and 0.003° of
        // longitude here is about 220 m.
        assertEquals(220, popup.getPushPin().getDistance(), 15);
        // The distance image must carry a bitmap, not just a drawable with none.
        assertNotNull(((BitmapDrawable) ((ImageView) popup.findViewById(R.id.distanceImage)).getDrawable()).getBitmap());

        ShadowActivity shadow = shadowOf(activity);
        popup.findViewById(R.id.phoneButton).performClick();
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:01 99 00 01 01"), call.getData());

        popup.findViewById(R.id.flyDriveButton).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent navigate = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The navigation intent inside the chooser points at the pin, with five decimals.
        assertEquals("http://maps.google.com/maps?daddr=48.85715,2.35300", navigate.getDataString());

        popup.findViewById(R.id.walkButton).performClick();
        AppHost.run(1000);
        assertFalse(AppHost.shown(map, "polylines").isEmpty());
        // The walk replaces the popup: a polyline is drawn and the popup is gone.
        assertEquals(View.GONE, popup.getVisibility());

        // A tap on the map away from the pins ends the walk route.
        AppHost.tap(mapView, 10, 10);
        // A tap away from the pins removes every polyline.
        assertTrue(AppHost.shown(map, "polylines").isEmpty());
    }
}
