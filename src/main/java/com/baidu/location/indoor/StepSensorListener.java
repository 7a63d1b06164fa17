package com.baidu.location.indoor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Feeds the step detector: accelerometer samples go into linearAcceleration with gravity removed,
 * orientation samples into orientation (heading orientation[0] smoothed along the shorter arc, kept
 * in 0..360).
 */
class StepSensorListener implements SensorEventListener {

   private final StepDetector detector;

   StepSensorListener(StepDetector detector) {
      this.detector = detector;
   }

   @Override
   public void onSensorChanged(SensorEvent event) {
      float[] values = event.values;
      switch (event.sensor.getType()) {
         case Sensor.TYPE_ACCELEROMETER:
            this.detector.linearAcceleration = this.detector.removeGravity(values[0], values[1], values[2]);
            // The gravity estimate needs about 20 samples to settle; updateData(), getStates() and
            // getStepCount() wait for them.
            if (this.detector.warmUpSamples < 20) {
               ++this.detector.warmUpSamples;
            }
            break;
         case Sensor.TYPE_ORIENTATION:
            // Until the compass has given a reading, the new azimuth is taken as it is.
            double heading = this.detector.hasCompassReading() ? this.detector.interpolateHeading(this.detector.orientation[0], values[0], 0.3) : values[0];
            this.detector.orientation[0] = (heading + 360.0) % 360.0;
            this.detector.orientation[1] = values[1];
            this.detector.orientation[2] = values[2];
            // Ring of the last azimuthCount azimuths: compassReady stays false while the compass
            // reads only zeros, so steps are then reported only with a trusted gyro heading.
            this.detector.azimuths[this.detector.azimuthIndex] = values[0];
            this.detector.azimuthIndex = (this.detector.azimuthIndex + 1) % this.detector.azimuthCount;
            this.detector.compassReady = this.detector.hasCompassReading();
            break;
         default:
            break;
      }
   }

   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }
}
