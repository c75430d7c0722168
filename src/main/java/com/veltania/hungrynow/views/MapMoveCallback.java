package com.veltania.hungrynow.views;

import com.google.android.gms.maps.GoogleMap;

class MapMoveCallback implements GoogleMap.CancelableCallback {
  final MapMoveAction action;

  MapMoveCallback(MapMoveAction action) {
    this.action = action;
  }

  @Override public void onCancel() {

  }

  @Override
  public void onFinish() {
    // The popup opens only in onFinish(); onCancel() does nothing.
    action.mainView.openPopup(action.venue);
  }
}
