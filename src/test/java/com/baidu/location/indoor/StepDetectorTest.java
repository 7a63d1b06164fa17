package com.baidu.location.indoor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.bratatro.citygroup.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The step detector as a caller runs it: the device's accelerometer and compass send samples, and
 * its own timer looks at the latest one every 30 ms (first after 500 ms). A step here is a jolt of
 * the phone, then a burst of still samples that lets the gravity estimate settle.
 */
public class StepDetectorTest extends AppTestBase {
    private static final float GRAVITY = 9.81f;
    private final BlockingQueue<double[]> reported = new LinkedBlockingQueue<>();
    private SensorManager sensors;
    private Sensor accelerometer;
    private StepDetector detector;

    @Before
    public void startDetector() {
        Context context = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(compass);
        detector = new StepDetector(context, (stepLength, heading) -> reported.add(new double[]{stepLength, heading}));
        detector.start();
        shadowOf(sensors).sendSensorEventToListeners(event(compass, 90f, 0f, 0f), compass);
    }

    @After
    public void stopDetector() {
        detector.stop();
    }

    private static SensorEvent event(Sensor sensor, float... values) {
        return SensorEventBuilder.newBuilder(sensor, values).build();
    }

    private void accelerate(float up) {
        shadowOf(sensors).sendSensorEventToListeners(event(accelerometer, 0f, 0f, GRAVITY + up), accelerometer);
    }

    private void lieStill(int samples) {
        for (int i = 0; i < samples; i++) accelerate(0f);
    }

    /** One step under the detector's own timer: a jolt held while the timer looks, then the phone settles. */
    private double[] step(float jolt) throws InterruptedException {
        accelerate(jolt);
        Thread.sleep(600);
        lieStill(20);
        double[] step = reported.poll(3, TimeUnit.SECONDS);
        assertNotNull("a step was reported", step);
        return step;
    }

    /** The rules below run the timer's pass updateData() by hand, one call per 30 ms tick, for exact timing. */
    private void stopTimer() {
        detector.timer.cancel();
    }

    private void tick(int times) {
        for (int i = 0; i < times; i++) detector.updateData();
    }

    private double[] swingByHand(float jolt) {
        accelerate(jolt);
        tick(1);
        lieStill(20);
        tick(1);
        return reported.poll();
    }

    @Test
    public void walkCountsStepsWithTheirLengthAndHeading() throws Exception {
        lieStill(20);
        Thread.sleep(500);   // the timer's first pass
        for (int i = 0; i < 3; i++) {
            double[] step = step(10f);
            assertTrue("length " + step[0], step[0] > 0.5 && step[0] < 0.85);
            assertEquals(90.0, step[1], 1e-9);
        }
        assertEquals(3, detector.getStepCount());
        assertEquals(90.0, detector.getLastHeading(), 1e-9);

        detector.stop();
        assertFalse(shadowOf(sensors).hasListener(detector.sensorListener));
        // Samples that still reach the listener go uncounted: the timer is gone.
        detector.sensorListener.onSensorChanged(event(accelerometer, 0f, 0f, GRAVITY + 10f));
        Thread.sleep(300);
        detector.sensorListener.onSensorChanged(event(accelerometer, 0f, 0f, GRAVITY));
        Thread.sleep(300);
        assertEquals(3, detector.getStepCount());
        assertTrue(reported.isEmpty());
    }

    @Test
    public void theFirstTwentySamplesAreWarmUp() {
        stopTimer();
        lieStill(18);
        accelerate(10f);
        tick(3);
        assertEquals(-1, detector.getStepCount());
        lieStill(1);   // the twentieth sample: the jolt drops, but the passes before it saw nothing
        tick(3);
        assertEquals(0, detector.getStepCount());
        assertTrue(reported.isEmpty());

        assertNotNull(swingByHand(10f));
        assertEquals(1, detector.getStepCount());
    }

    @Test
    public void aDropWithin440msOfTheLastStepIsNoStep() throws Exception {
        stopTimer();
        lieStill(20);
        assertNotNull(swingByHand(10f));
        assertNull(swingByHand(10f));
        tick(5);   // the drop has left the last six samples the detector compares
        assertEquals(1, detector.getStepCount());

        Thread.sleep(450);
        assertNotNull(swingByHand(10f));
        assertEquals(2, detector.getStepCount());
    }

    @Test
    public void stepLengthFollowsTheSwingWithinHalfAndPoint85() throws Exception {
        stopTimer();
        lieStill(20);
        assertEquals(0.708, swingByHand(10f)[0], 1e-3);   // 0.42 * 8.07^(1/4)
        Thread.sleep(450);
        assertEquals(0.85, swingByHand(30f)[0], 1e-9);    // 0.42 * 24^(1/4) = 0.93
        Thread.sleep(450);
        assertEquals(0.5, swingByHand(2.4f)[0], 1e-9);    // 0.42 * 1.86^(1/4) = 0.49, the drop still a step
        tick(40);   // 40 passes (1.2 s) without a step: the next one takes the shortest length
        Thread.sleep(450);
        assertEquals(0.5, swingByHand(30f)[0], 1e-9);
    }
}
