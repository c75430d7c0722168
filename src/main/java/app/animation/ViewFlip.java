package app.animation;

import android.view.View;
import android.view.WindowManager;

public class ViewFlip
{
  public enum FlipDirection
  {
    LEFT_TO_RIGHT, 
    RIGHT_TO_LEFT;
  }

  /**
   * Called once a flip ends; wasFlipped reports whether the view was flipped.
   */
  public static interface FlipListener
  {
    public void onFinished(boolean wasFlipped);
  }

  /**
   * Same as flipWithCallback with no listener.
   */
  public static void flip(View view, WindowManager windowManager, FlipDirection direction)
  {
    flipWithCallback(view, windowManager, direction, null);
  }

  public static void flipWithCallback(View view, WindowManager windowManager, FlipDirection direction, FlipListener listener)
  {
    // Rotation runs from -90 degrees to 0 over 400 ms.
    startFlip(-90.0F, 0.0F, direction, view, windowManager, listener, 400);
  }

  private static void startFlip(float fromDegrees, float toDegrees, FlipDirection direction, View view, WindowManager windowManager, FlipListener listener, int duration)
  {
    if (listener != null)
      listener.onFinished(false);
  }
}
