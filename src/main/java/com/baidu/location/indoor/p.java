package com.baidu.location.indoor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Feeds the step detector o: accelerometer samples go into q with gravity removed, orientation
 * samples into r (heading r[0] smoothed along the shorter arc, kept in 0..360).
 */
class p implements SensorEventListener {

   private final o a;

   p(o detector) {
      this.a = detector;
   }

   @Override
   public void onSensorChanged(SensorEvent event) {
      float[] values = event.values;
      switch (event.sensor.getType()) {
         case Sensor.TYPE_ACCELEROMETER:
            this.a.q = o.access$4200(this.a, values[0], values[1], values[2]);
            // The gravity estimate needs about 20 samples to settle; l(), c() and d() wait for them.
            if (this.a.v < 20) {
               ++this.a.v;
            }
            break;
         case Sensor.TYPE_ORIENTATION:
            // Until the compass has given a reading, the new azimuth is taken as it is.
            double heading = this.a.i() ? o.access$3300(this.a, this.a.r[0], values[0], 0.3) : values[0];
            this.a.r[0] = (heading + 360.0) % 360.0;
            this.a.r[1] = values[1];
            this.a.r[2] = values[2];
            // Ring of the last N azimuths: Q stays false while the compass reads only zeros, so
            // steps are then reported only with a trusted gyro heading.
            this.a.P[this.a.O] = values[0];
            this.a.O = (this.a.O + 1) % this.a.N;
            this.a.Q = this.a.i();
            break;
         default:
            break;
      }
   }

   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }
}
