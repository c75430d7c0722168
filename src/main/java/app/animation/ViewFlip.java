/*
 * Flips a single view into place with a property animation on rotationY, from edge-on at -90
 * degrees to flat at 0 over 400 ms. Both public entry points lead to startFlip, which sets a
 * camera distance based on density, picks the turn's sign from the direction and tells an optional
 * listener when the animation ends. Unlike FlipAnimation, no second view is swapped in.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class ViewFlip
{
  public enum FlipDirection
  {
    LEFT_TO_RIGHT, 
    RIGHT_TO_LEFT;
  }

  public static interface FlipListener
  {
    public void onFinished(boolean wasFlipped);
  }

  public static void flip(View view, WindowManager windowManager, FlipDirection direction)
  {
    flipWithCallback(view, windowManager, direction, null);
  }

  /**
   * The listener may be null; flip passes null for exactly that reason.
   */
  public static void flipWithCallback(View view, WindowManager windowManager, FlipDirection direction, FlipListener listener)
  {
    startFlip(-90.0F, 0.0F, direction, view, windowManager, listener, 400);
  }

  /**
   * Turns the view about its vertical axis; RIGHT_TO_LEFT turns the other way, as in FlipAnimation.
   */
  private static void startFlip(float fromDegrees, float toDegrees, FlipDirection direction, View view, WindowManager windowManager, final FlipListener listener, int duration)
  {
    // With RIGHT_TO_LEFT the range -90 to 0 becomes 90 to 0, so the view turns in from the other
    // side.
    float sign = direction == FlipDirection.RIGHT_TO_LEFT ? -1.0F : 1.0F;
    // The camera distance follows the screen density, so the perspective looks the same on every
    // screen.
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    view.setCameraDistance(8000 * metrics.density);

    ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotationY", sign * fromDegrees, sign * toDegrees);
    animator.setDuration(duration);
    animator.addListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationEnd(Animator animation)
      {
        // The end callback always reports true, so wasFlipped cannot tell a cancelled run from a
        // finished one.
        if (listener != null)
          listener.onFinished(true);
      }
    });
    animator.start();
  }
}
