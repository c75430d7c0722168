/*
 * Scrolls the map by the offset between a venue's screen point and a target point, then opens the
 * venue's popup through MapMoveCallback.
 */
package com.veltania.hungrynow.views;

import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.veltania.hungrynow.place.Venue;

class MapMoveAction implements PopupView.DismissCallback {

  final MainView mainView;
  final Point start;
  final Point end;
  final Venue venue;

  MapMoveAction(MainView mainView, Point start, Point end, Venue venue) {
    this.mainView = mainView;
    this.start = start;
    this.end = end;
    this.venue = venue;
  }

  @Override
  public void onFinished() {
    // scrollBy(start minus end) moves start onto end: (700, 400) to (540, 576) scrolls by (160,
    // -176).
    mainView.map.animateCamera(CameraUpdateFactory.scrollBy(start.x - end.x, start.y - end.y), 300, new MapMoveCallback(this));
  }
}
