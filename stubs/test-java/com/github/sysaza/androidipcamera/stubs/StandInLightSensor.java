/*
 * Stand-in: the device's ambient light sensor for the app under Robolectric. It is a Robolectric
 * shadow of android.hardware.SensorManager (over Robolectric's own) with a light sensor whose
 * level, in lux, the runner or a test sets; like an on-change sensor it reports the current level
 * to each listener that registers, and each new level to all of them.
 */
package com.github.sysaza.androidipcamera.stubs;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@Implements(SensorManager.class)
public class StandInLightSensor extends ShadowSensorManager {
    /** The light level now, in lux (daylight indoors until set). */
    private static volatile float lux = 300f;

    private static Sensor sensor;

    /** Gives the device its light sensor. */
    public static void install() {
        lux = 300f;
        sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadow().addSensor(sensor);
    }

    /** The light level changes: every listener of the light sensor is told. */
    public static void setLux(float value) {
        lux = value;
        shadow().sendSensorEventToListeners(event(), sensor);
    }

    public static float getLux() {
        return lux;
    }

    @Implementation
    @Override
    protected boolean registerListener(SensorEventListener listener, Sensor registered, int rate) {
        boolean ok = super.registerListener(listener, registered, rate);
        if (ok && registered == sensor) {
            listener.onSensorChanged(event());
        }
        return ok;
    }

    private static SensorEvent event() {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {lux})
                .setTimestamp(System.nanoTime()).build();
    }

    private static StandInLightSensor shadow() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }
}
