/*
 * Plays a card-style flip between two views as an Android view animation, turning the content 180
 * degrees about its vertical axis with a perspective camera. The framework calls initialize first,
 * which stores the pivot and creates the Camera; applyTransformation then reads both on every
 * frame. At the halfway point it hides fromView, shows toView and shifts the angle back by 180
 * degrees, so the second half turns in from edge-on. RIGHT_TO_LEFT mirrors the angle.
 */
package app.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import app.animation.ViewFlip.FlipDirection;

public class FlipAnimation extends Animation 
{
  private final float fromDegrees;
  private final float toDegrees;
  private float pivotX;
  private float pivotY;
  private final FlipDirection direction;
  private Camera camera;
  private View fromView;
  private View toView;
  
  /**
   * Fixes the sweep at 0 to 180 degrees; the caller only picks the views, the direction and the
   * duration.
   */
  public FlipAnimation(View fromView, View toView, FlipDirection direction, int durationMillis) 
  {
    this.fromView = fromView;
    this.toView = toView;
    fromDegrees = 0;
    toDegrees = 180;
    this.direction = direction;
    setDuration(durationMillis);
    setFillAfter(false); 
    setInterpolator(new AccelerateInterpolator());  // slow to fast
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation transformation) 
  {
    // The angle grows linearly with the interpolated time, e.g. 0.25 gives 45 degrees.
    float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
    
    if (fromView != null && toView != null)
    {
      // Past the midpoint, 0.75 gives 135 - 180 = -45, so toView keeps turning toward flat at 0
      // instead of appearing mirrored.
      if (interpolatedTime >= 0.5f) 
      {
        degrees -= 180f;
        fromView.setVisibility(View.GONE);
        toView.setVisibility(View.VISIBLE);
      }
    }

    if (direction == FlipDirection.RIGHT_TO_LEFT) {
      degrees = -degrees;
    }

    final Matrix matrix = transformation.getMatrix();
    camera.save();

    camera.rotateY(degrees);
    // The rotation is written into the transformation's matrix; save and restore keep the camera
    // state from adding up across frames.
    camera.getMatrix(matrix);
    camera.restore();

    // Moving the pivot to the origin before the rotation and back after it makes the turn happen
    // about the view's centre rather than its left edge.
    matrix.preTranslate(-pivotX, -pivotY);
    matrix.postTranslate(pivotX, pivotY);
  }

  @Override
  public void initialize(int width, int height, int parentWidth, int parentHeight) 
  {
    super.initialize(width, height, parentWidth, parentHeight);
    pivotX = width / 2;
    pivotY = height / 2;
    camera = new Camera();
  }
}
