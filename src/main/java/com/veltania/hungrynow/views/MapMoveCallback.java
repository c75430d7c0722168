package com.veltania.hungrynow.views;

import com.google.android.gms.maps.GoogleMap;

class MapMoveCallback implements GoogleMap.CancelableCallback {
  final MapMoveAction action;

  MapMoveCallback(MapMoveAction action) {
    this.action = action;
  }

  @Override public void a() {

  }

  @Override
  public void b() {
    // The popup opens only in b(); a() does nothing.
    action.mainView.openPopup(action.venue);
  }
}
