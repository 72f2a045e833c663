/*
 * Sensor listener that hands one reading to a waiting thread. It stores the first value of an
 * event in slot 0 of the shared array and counts down the latch, so a thread blocked on the latch
 * can then read values[0].
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.concurrent.CountDownLatch;

import kotlin.collections.ArraysKt;

public final class SensorValueCapture implements SensorEventListener {
    public final Float[] values;
    public final CountDownLatch latch;

    public SensorValueCapture(Float[] values, CountDownLatch latch) {
        this.values = values;
        this.latch = latch;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        sensorEvent.getClass();
        float[] readings = sensorEvent.values;
        readings.getClass();
        Float first = ArraysKt.firstOrNull(readings);
        if (first != null) {
            float floatValue = first;
            // Events that are empty, NaN, infinite or negative leave the latch untouched, so the
            // waiter keeps waiting.
            if (Math.abs(floatValue) <= Float.MAX_VALUE && floatValue >= 0.0f) {
                this.values[0] = first;
                this.latch.countDown();
            }
        }
    }
}
