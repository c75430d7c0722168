/*
 * Turns accelerometer and magnetometer readings into a compass heading in whole degrees and hands
 * it to an OrientationCallback. init looks up both sensors and calls start, which allocates the
 * matrix buffers and registers this listener. onSensorChanged keeps the latest reading of each
 * sensor and computes a heading once both are present. stop unregisters and clears all readings;
 * release also drops the sensors, so only init can start it again.
 */
package app.billing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class CompassSensor implements SensorEventListener {
  private Sensor accelerometer;
  private final OrientationCallback callback;
  private float[] gravity = null;
  private float[] geomagnetic = null;
  private int lastAzimuth = Integer.MIN_VALUE;
  private Sensor magnetometer;
  private float[] inclinationMatrix;
  private float[] orientation;
  private float[] rotationMatrix;
  private final SensorManager sensorManager;

  public CompassSensor(OrientationCallback value) {
    callback = value;
    sensorManager = (SensorManager)MapUtils.getContext().getSystemService(Context.SENSOR_SERVICE);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    int sensorType = event.sensor.getType();

    if (sensorType == Sensor.TYPE_ACCELEROMETER) {
      gravity = event.values;
    }

    if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
      geomagnetic = event.values;
    }

    // The buffers are null before start and after stop, so an event that arrives after
    // unregistering is ignored.
    if (rotationMatrix == null || inclinationMatrix == null) {
      return;
    }

    if (gravity == null || geomagnetic == null) {
      return;
    }

    // getRotationMatrix returns false when the readings give no usable rotation, for example in
    // free fall, and then nothing is reported.
    if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {
      if (orientation == null) {
        return;
      }

      SensorManager.getOrientation(rotationMatrix, orientation);
      // orientation[0] is in radians from -π to π, so azimuth runs from -180 to 180.
      int azimuth = Math.round((float)Math.toDegrees(orientation[0]));

      // Integer.MIN_VALUE marks that no azimuth has been reported yet
      if (lastAzimuth == Integer.MIN_VALUE || Math.abs(azimuth - lastAzimuth) >= 5) {
        // Only reported values move lastAzimuth, so slow drift adds up: with 10 reported, a later
        // 14 is dropped and 15 is reported.
        lastAzimuth = azimuth;
        callback.onAzimuthChanged(azimuth);
      }
    }
  }

  public void release() {
    if (sensorManager != null) {
      stop();
      accelerometer = null;
      magnetometer = null;
    }
  }

  public void start() {
    // Both sensors are null before init, after release, or when the device lacks one, and then
    // nothing is registered.
    if (accelerometer == null || magnetometer == null) {
      return;
    }

    rotationMatrix = new float[9];
    inclinationMatrix = new float[9];
    orientation = new float[3];
    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
  }

  public void init() {
    if (sensorManager != null) {
      accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
      start();
    }
  }

  public void stop() {
    if (accelerometer == null || magnetometer == null) {
      return;
    }

    sensorManager.unregisterListener(this, accelerometer);
    sensorManager.unregisterListener(this, magnetometer);
    rotationMatrix = null;
    inclinationMatrix = null;
    orientation = null;
    gravity = null;
    geomagnetic = null;
    lastAzimuth = Integer.MIN_VALUE;
  }

  public interface OrientationCallback {
    void onAzimuthChanged(int value);
  }
}
