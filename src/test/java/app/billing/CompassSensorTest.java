/*
 * Feeds made-up accelerometer and magnetometer readings through Robolectric's sensor manager
 * shadow to a CompassSensor, and records each azimuth its callback reports. Both sensor types are
 * registered in setUp, before init runs. Readings reach whatever listeners init registered, and
 * release must stop them arriving. Headings are expected in whole degrees, with turns of under
 * five degrees not reported.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class CompassSensorTest {

    private ShadowSensorManager sensors;
    private final List<Integer> headings = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Registers the two sensor types whose readings the test sends.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    private void send(int type, float x, float y, float z) {
        // Each event carries a fresh sensor of the given type and three axis values, and reaches
        // the listeners at once, since the assertions run without idling.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(type)).setValues(new float[] {x, y, z}).build());
    }

    @Test
    public void reportsTheHeadingOfAFlatDeviceAndOnlyChangesOfFiveDegrees() {
        CompassSensor compass = new CompassSensor(new CompassSensor.OrientationCallback() {
            @Override
            public void onAzimuthChanged(int value) {
                headings.add(value);
            }
        });
        compass.init();

        // Gravity lies along z alone: the device is flat, screen up.
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        // The device's top points to magnetic north.
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40);
        // Turned 3 degrees: too small to report.
        send(Sensor.TYPE_MAGNETIC_FIELD, (float) (-30 * Math.sin(Math.toRadians(3))), (float) (30 * Math.cos(Math.toRadians(3))), -40);
        // Turned a quarter to the right: the device's top points east.
        send(Sensor.TYPE_MAGNETIC_FIELD, -30, 0, -40);

        // Only the first reading and the quarter turn are reported: 0, then 90.
        assertEquals(2, headings.size());
        assertEquals(0, (int) headings.get(0));
        assertEquals(90, (int) headings.get(1));

        compass.release();
        // This reading would be a 90-degree change back to 0, so it would be reported if release
        // had left the listeners registered.
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40);
        assertEquals(2, headings.size());
    }
}
