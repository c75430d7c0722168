/*
 * Fades a map marker by animating its alpha property linearly, in from 0 up to the desired alpha
 * over 600 ms, or out from the desired alpha down to 0 over 500 ms. Each call starts its own
 * animator and returns at once.
 */
package app.animation;

import android.animation.ObjectAnimator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.Marker;

public class MarkerFader
{
  public static void fadeIn(Marker marker, float desiredAlpha)
  {
    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(marker, "alpha", new float[] { 0.0F, desiredAlpha });
    alphaAnimator.setInterpolator(new LinearInterpolator());
    alphaAnimator.setDuration(600L);
    alphaAnimator.start();
  }

  public static void fadeOut(Marker marker, float desiredAlpha)
  {
    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(marker, "alpha", new float[] { desiredAlpha, 0.0F });
    alphaAnimator.setInterpolator(new LinearInterpolator());
    alphaAnimator.setDuration(500L);
    alphaAnimator.start();
  }
}
