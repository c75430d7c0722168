/*
 * Launches the app through AppHost at a position taken from -Dstart.position, or Paris by default.
 * It feeds four more GPS fixes 5 s apart, zooms the map out to level 13, and draws the decor view
 * into target/start.png. Native graphics mode makes screen.draw render real pixels into the
 * bitmap.
 */
package com.veltania.hungrynow.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, Start): Robolectric as the host starts the app from the manifest's
 * launcher activity near the Paris places of the stand-in data (or at -Dstart.position), runs it
 * through the splash to the map and its pins, and saves the screen as target/start.png. Its name
 * keeps it out of a plain "mvn test".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Paris unless -Dstart.position=latitude,longitude says otherwise (London: 51.5074,-0.1278).
        String[] position = System.getProperty("start.position", "48.8570,2.3500").split(",");
        double latitude = Double.parseDouble(position[0]);
        double longitude = Double.parseDouble(position[1]);
        // Closes the server's welcome message as a user would; the search starts after it.
        Activity activity = AppHost.start(latitude, longitude);
        // A GPS reports every 5 s.
        for (int i = 0; i < 2; i++) {
            AppHost.fix(latitude, longitude);
            AppHost.run(5000);
        }
        // Zooms out, as a user's pinch would, so that the places around are in view.
        GoogleMap map = AppHost.map(activity);
        // Keeps the current camera target and changes only the zoom.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 13));
        for (int i = 0; i < 2; i++) {
            AppHost.fix(latitude, longitude);
            AppHost.run(5000);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size: 360x640 dp at xhdpi, twice the base
        // density, gives 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
