/*
 * Exposes the photo and brand of the shared EditSession and stores a downscaled photo together
 * with the last known location.
 */
package com.veltania.hungrynow.controller;

import android.graphics.Bitmap;

import app.analytics.AnalyticsManager;
import app.model2.EditSession;
import c.c.b.event.EventBus;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.place.Venue;

public class PhotoPresenter extends EventBus {
    public Bitmap getPhoto() {
        EditSession session = EditSession.getInstance();
        if (session != null) {
            return session.getPhoto();
        }
        return null;
    }


    public Brand getBrand() {
        EditSession session = EditSession.getInstance();
        if (session != null) {
            return ((Venue)session.getPlace()).getBrand();
        }
        // Without a session the brand falls back to Brand.NOT_DEFINED rather than null.
        return Brand.NOT_DEFINED;
    }

    public void setPhoto(Bitmap bitmap) {
        EditSession session = EditSession.getInstance();
        if (session != null) {
            // shrink by 3/4 steps until the width is at most 1280
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            // Integer steps truncate, so 4000x3000 becomes 3000x2250, 2250x1687, 1687x1265 and
            // finally 1265x948, keeping roughly the aspect ratio.
            while (w > 1280) {
                w = w * 3 / 4;
                h = h * 3 / 4;
            }
            session.setPhoto(Bitmap.createScaledBitmap(bitmap, w, h, false));
            // The location is recorded at the moment the photo is set.
            session.setLocation(AnalyticsManager.getInstance().getLastLocation());
        }
    }
}
