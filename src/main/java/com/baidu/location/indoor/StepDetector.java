package com.baidu.location.indoor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.baidu.location.indoor.mapversion.GyroHeadingModule;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class StepDetector {
   Timer timer;
   private boolean started;
   int warmUpSamples;
   int w;
   private final long j;
   boolean gyroHeadingAllowed;
   private boolean gyroHeadingEnabled;
   private boolean enabledSinceStart;
   volatile int motionState;
   private int states;
   private float[] gravity;
   float[] linearAcceleration;
   double[] orientation;
   private int windowSize;
   private double[] magnitudeWindow;
   private int windowIndex;
   private double[] recentMagnitudes;
   private int recentIndex;
   private long lastStepTime;
   private int stepCount;
   private int samplesSinceStep;
   private double E;
   private double maxMagnitude;
   private double minMagnitude;
   private double minStepLength;
   private double stepLength;
   private double maxStepLength;
   private double stepLengthFactor;
   private int L;
   private float headingOffset;
   int azimuthCount;
   int azimuthIndex;
   double[] azimuths;
   boolean compassReady;
   private double lastHeading;
   private String sensorMask;
   public SensorEventListener sensorListener;
   private double dropThreshold;
   private int minStepInterval;
   SensorManager sensorManager;
   private int samplingRate;
   private Sensor accelerometer;
   Sensor orientationSensor;
   private Sensor gyroscope;
   private OnStepListener listener;

   /**
    * Interpolates between two headings in degrees along the shorter arc. For example,
    * interpolateHeading(350, 10, 0.5) turns delta -340 into +20 and returns 360. The result is not
    * wrapped back into 0..360.
    */
   double interpolateHeading(double start, double end, double ratio) {
      double delta = end - start;
      if (delta < -180.0) {
         delta += 360.0;
      } else if (delta > 180.0) {
         delta -= 360.0;
      }

      return start + ratio * delta;
   }

   // Sample variance of the given values.
   private double variance(double[] data) {
      int n = data.length;
      int index = 0;
      double sumSquares = 0.0;
      double sum = 0.0;

      for (int k = 0; k < n; ++k) {
         sum += data[k];
      }

      double mean = sum / (double)n;

      for (; index < n; ++index) {
         sumSquares += (data[index] - mean) * (data[index] - mean);
      }

      // Divides by n - 1. Here the window length windowSize is always 31, so the divisor is never
      // zero.
      --n;
      return sumSquares / (double)n;
   }

   private void addRecentMagnitude(double magnitude) {
      // Ring of the last six magnitudes. After each write, recentIndex stays in 0..5 and points at
      // the oldest slot.
      this.recentMagnitudes[this.recentIndex % 6] = magnitude;
      ++this.recentIndex;
      this.recentIndex %= 6;
   }

   private synchronized void addStates(int states) {
      this.states = states | this.states;
   }

   // Low-pass filter keeps the gravity estimate; the result is the acceleration without it.
   float[] removeGravity(float ax, float ay, float az) {
      float[] result = new float[3];
      // Gravity estimate with weight 0.8 on the old value.
      this.gravity[0] = this.gravity[0] * 0.8F + ax * 0.19999999F;
      this.gravity[1] = this.gravity[1] * 0.8F + ay * 0.19999999F;
      this.gravity[2] = this.gravity[2] * 0.8F + 0.19999999F * az;
      result[0] = ax - this.gravity[0];
      result[1] = ay - this.gravity[1];
      result[2] = az - this.gravity[2];
      return result;
   }

   /**
    * True when any of the five previous magnitudes is more than threshold above the newest one,
    * which is a drop after a peak. Adding 12 keeps the index non-negative, e.g. recentIndex=0, i=5
    * gives slot 0.
    */
   private boolean droppedFromPeak(double threshold) {
      for(int i = 1; i <= 5; ++i) {
         double delta = this.recentMagnitudes[(this.recentIndex - 1 - i + 6 + 6) % 6] - this.recentMagnitudes[(this.recentIndex - 1 + 6) % 6];
         if (delta > threshold) {
            return true;
         }
      }

      return false;
   }

   public StepDetector(Context context, OnStepListener listener) {
      this(context, SensorManager.SENSOR_DELAY_GAME);
      this.listener = listener;
   }

   /**
    * True if any of the first azimuthCount entries of azimuths is above 1e-7.
    */
   final boolean hasCompassReading() {
      boolean nonZero = false;

      for(int i = 0; i < this.azimuthCount; ++i) {
         if (this.azimuths[i] > 1.0E-7) {
            nonZero = true;
            break;
         }
      }

      return nonZero;
   }

   // Builds a string of '0'/'1' flags telling which of the listed sensor types the device has.
   private void readSensorMask() {
      try {
         List deviceSensors = this.sensorManager.getSensorList(Sensor.TYPE_ALL);
         HashMap sensorPairs = new HashMap();
         sensorPairs.put(Sensor.TYPE_ACCELEROMETER, 0);
         sensorPairs.put(Sensor.TYPE_LINEAR_ACCELERATION, 1);
         sensorPairs.put(Sensor.TYPE_GRAVITY, 2);
         sensorPairs.put(Sensor.TYPE_GYROSCOPE, 3);
         sensorPairs.put(Sensor.TYPE_MAGNETIC_FIELD, 4);
         sensorPairs.put(Sensor.TYPE_ROTATION_VECTOR, 5);
         sensorPairs.put(Sensor.TYPE_PRESSURE, 6);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The mask has 9 flags on API 18 and later, otherwise 7.
            sensorPairs.put(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 7);
            sensorPairs.put(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, 8);
         }

         int length = sensorPairs.size();
         char[] availabilityMask = new char[length];

         for(int i = 0; i < length; ++i) {
            availabilityMask[i] = '0';
         }

         for (Object item : deviceSensors) {
            Sensor sensor = (Sensor) item;
            int type = sensor.getType();
            if (sensorPairs.get(type) == null) {
               continue;
            }

            int index = (Integer) sensorPairs.get(type);
            if (index < length) {
               availabilityMask[index] = '1';
            }
         }

         this.sensorMask = new String(availabilityMask);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void disableGyroHeading() {
      this.gyroHeadingAllowed = false;
   }

   final void updateData() {
      // Does nothing until warmUpSamples reaches 20. getStates() and getStepCount() use the same
      // threshold.
      if (this.warmUpSamples >= 20) {
         long now = System.currentTimeMillis();
         float[] acceleration = new float[3];
         // Copies linearAcceleration and orientation so this pass reads one consistent sample.
         System.arraycopy(this.linearAcceleration, 0, acceleration, 0, 3);
         double[] magFields = new double[3];
         System.arraycopy(this.orientation, 0, magFields, 0, 3);
         double accelNorm = Math.sqrt(acceleration[0] * acceleration[0] + acceleration[1] * acceleration[1] + acceleration[2] * acceleration[2]);
         this.magnitudeWindow[this.windowIndex] = accelNorm;
         this.addRecentMagnitude(accelNorm);
         ++this.samplesSinceStep;
         // Tracks the max and min magnitude since the last step. minMagnitude starts at 100 so the
         // first sample lowers it.
         if (accelNorm > this.maxMagnitude) {
            this.maxMagnitude = accelNorm;
         } else if (accelNorm < this.minMagnitude) {
            this.minMagnitude = accelNorm;
         }

         ++this.windowIndex;
         if (this.windowIndex == this.windowSize) {
            this.windowIndex = 0;
            double motionEnergy = this.variance(this.magnitudeWindow);
            // Every 31 samples: stays still (motionState=0) only if already still and the variance
            // is below 0.3. This branch never moves motionState from 1 back to 0. addStates(0)
            // leaves states unchanged, and addStates(1) sets its bit 0.
            if (this.motionState == 0 && motionEnergy < 0.3) {
               this.addStates(0);
               this.motionState = 0;
            } else {
               this.addStates(1);
               this.motionState = 1;
            }
         }

         // A step needs at least minStepInterval ms (440) since the last one and a drop from a
         // peak larger than dropThreshold (1.6).
         if (now - this.lastStepTime > (long)this.minStepInterval && this.droppedFromPeak(this.dropThreshold)) {
            ++this.stepCount;
            this.lastStepTime = now;
            double trustedHeading = magFields[0];
            double headingBase = magFields[0];
            boolean headingTrusted = false;
            if (this.gyroHeadingAllowed && this.gyroHeadingEnabled && GyroHeadingModule.isRunning()) {
               double gyroHeading = GyroHeadingModule.getHeading()[0];
               // A NaN or negative gyro heading falls back to the magnetic one.
               if (Double.isNaN(gyroHeading) || gyroHeading < 0.0) {
                  gyroHeading = magFields[0];
               }

               headingBase = gyroHeading;
               headingTrusted = true;
            }

            double stepScale;
            // Step length is stepLengthFactor times the fourth root of (max - min), clamped to
            // [minStepLength, maxStepLength]. For example, a range of 16 gives 2 * 0.42 = 0.84. If
            // samplesSinceStep is 40 or more, minStepLength is used.
            if (this.samplesSinceStep < 40 && this.samplesSinceStep > 0) {
               this.stepLength = Math.sqrt(Math.sqrt(this.maxMagnitude - this.minMagnitude)) * this.stepLengthFactor;
               if (this.stepLength > this.maxStepLength) {
                  stepScale = this.maxStepLength;
                  this.stepLength = stepScale;
               } else if (this.stepLength < this.minStepLength) {
                  stepScale = this.minStepLength;
                  this.stepLength = stepScale;
               }
            } else {
               stepScale = this.minStepLength;
               this.stepLength = stepScale;
            }

            // A single wrap, so the result is in 0..360 only when headingBase + headingOffset lies
            // within -360..720.
            trustedHeading = headingBase + (double)this.headingOffset;
            if (trustedHeading > 360.0) {
               trustedHeading -= 360.0;
            }

            if (trustedHeading < 0.0) {
               trustedHeading += 360.0;
            }

            // Restarts the window at the current sample, which counts as one.
            this.samplesSinceStep = 1;
            this.maxMagnitude = accelNorm;
            this.minMagnitude = accelNorm;
            this.lastHeading = trustedHeading;
            // The step count and lastHeading update even when the listener is not called.
            if (this.compassReady || headingTrusted) {
               this.listener.onStep(this.stepLength, trustedHeading);
            }
         }

      }
   }

   public void start() {
      if (!this.started) {
         if (this.accelerometer != null) {
            try {
               this.sensorManager.registerListener(this.sensorListener, this.accelerometer, this.samplingRate);
            } catch (Exception sensorException) {
               // A failed registration clears gyroHeadingAllowed, so the gyro heading is not used.
               this.disableGyroHeading();
            }

            // The timer runs only when the accelerometer exists. It starts after 500 ms and
            // repeats every 30 ms.
            this.timer = new Timer("UpdateData", false);
            StepUpdateTask task = new StepUpdateTask(this);
            this.timer.schedule(task, 500L, 30L);
            this.started = true;
         }

         if (this.orientationSensor != null) {
            try {
               this.sensorManager.registerListener(this.sensorListener, this.orientationSensor, this.samplingRate);
            } catch (Exception sensorException) {
               this.disableGyroHeading();
            }
         }

      }
   }

   public void setGyroHeadingEnabled(boolean enabled) {
      this.gyroHeadingEnabled = enabled;
      // The first enable after each start sets gyroHeadingAllowed again, so the gyro heading is
      // used. stop() resets enabledSinceStart.
      if (enabled && !this.enabledSinceStart) {
         this.gyroHeadingAllowed = true;
         this.enabledSinceStart = true;
      }

   }

   public void stop() {
      if (this.started) {
         try {
            this.sensorManager.unregisterListener(this.sensorListener);
         } catch (Exception ignored) {
         }

         // Stops GyroHeadingModule if it is active, before the timer is cancelled.
         if (GyroHeadingModule.isRunning()) {
            GyroHeadingModule.stop();
         }

         this.timer.cancel();
         this.timer.purge();
         this.timer = null;
         this.started = false;
         this.enabledSinceStart = false;
      }

   }

   private StepDetector(Context context, int samplingRate) {
      this.j = 30L;
      this.gyroHeadingAllowed = true;
      this.gyroHeadingEnabled = false;
      this.enabledSinceStart = false;
      this.motionState = 1;
      this.states = 1;
      this.gravity = new float[3];
      this.linearAcceleration = new float[]{0.0F, 0.0F, 0.0F};
      this.orientation = new double[]{0.0D, 0.0D, 0.0D};
      this.windowSize = 31;
      this.magnitudeWindow = new double[this.windowSize];
      this.windowIndex = 0;
      this.recentMagnitudes = new double[6];
      this.recentIndex = 0;
      this.lastStepTime = 0L;
      this.stepCount = 0;
      this.samplesSinceStep = 0;
      this.E = 0.0D;
      this.maxMagnitude = 0.0D;
      this.minMagnitude = 100.0D;
      this.minStepLength = 0.5D;
      this.stepLength = this.minStepLength;
      this.maxStepLength = 0.85D;
      this.stepLengthFactor = 0.42D;
      this.L = -1;
      this.headingOffset = 0.0F;
      this.azimuthCount = 20;
      this.azimuthIndex = 0;
      this.azimuths = new double[this.azimuthCount];
      this.compassReady = false;
      this.lastHeading = -1.0D;
      this.sensorMask = null;
      this.sensorListener = new StepSensorListener(this);
      this.dropThreshold = 1.6D;
      this.minStepInterval = 440;

      try {
         // Any exception here is swallowed and leaves the sensors null.
         this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
         this.samplingRate = samplingRate;
         this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
         this.orientationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
         if (GyroHeadingModule.isRunning()) {
            this.gyroscope = this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
         }

         this.readSensorMask();
      } catch (Exception ignored) {
      }
   }

   public synchronized int getStates() {
      // Returns 1 until 20 samples have been seen.
      if (this.warmUpSamples < 20) {
         return 1;
      } else {
         return this.states;
      }
   }

   public synchronized int getStepCount() {
      // Returns -1 until warmed up, otherwise the step count.
      if (this.warmUpSamples < 20) {
         return -1;
      } else {
         return this.stepCount;
      }
   }

   public double getLastHeading() {
      return this.lastHeading;
   }

   public synchronized void clearStates() {
      this.states = 0;
   }

   public boolean isGyroHeadingEnabled() {
      return this.gyroHeadingEnabled;
   }

   protected String getSensorMask() {
      return this.sensorMask;
   }

   public interface OnStepListener {
      void onStep(double stepLength, double heading);
   }
}
