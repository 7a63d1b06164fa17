package com.baidu.location.indoor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.baidu.location.indoor.mapversion.a_2;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class o {
   Timer a;
   private boolean e;
   int v;
   int w;
   private final long j;
   boolean k;
   private boolean l;
   private boolean m;
   volatile int n;
   private int o;
   private float[] p;
   float[] q;
   double[] r;
   private int s;
   private double[] t;
   private int u;
   private double[] x;
   private int y;
   private long B;
   private int C;
   private int D;
   private double E;
   private double F;
   private double G;
   private double H;
   private double I;
   private double J;
   private double K;
   private int L;
   private float M;
   int N;
   int O;
   double[] P;
   boolean Q;
   private double R;
   private String S;
   public SensorEventListener b;
   private double z;
   private int A;
   SensorManager d;
   private int f;
   private Sensor g;
   Sensor h;
   private Sensor i;
   private a c;

   /**
    * Interpolates between two headings in degrees along the shorter arc. For example, a(350, 10,
    * 0.5) turns delta -340 into +20 and returns 360. The result is not wrapped back into 0..360.
    */
   private double a(double start, double end, double ratio) {
      double delta = end - start;
      if (delta < -180.0) {
         delta += 360.0;
      } else if (delta > 180.0) {
         delta -= 360.0;
      }

      return start + ratio * delta;
   }

   static double access$3300(o detector, double start, double end, double ratio) {
      return detector.a(start, end, ratio);
   }

   // Sample variance of the given values.
   private double a(double[] data) {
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

      // Divides by n - 1. Here the window length s is always 31, so the divisor is never zero.
      --n;
      return sumSquares / (double)n;
   }

   private void a(double magnitude) {
      // Ring of the last six magnitudes. After each write, y stays in 0..5 and points at the
      // oldest slot.
      this.x[this.y % 6] = magnitude;
      ++this.y;
      this.y %= 6;
   }

   private synchronized void a(int states) {
      this.o = states | this.o;
   }

   // Low-pass filter keeps the gravity estimate; the result is the acceleration without it.
   private float[] a(float ax, float ay, float az) {
      float[] result = new float[3];
      // Gravity estimate with weight 0.8 on the old value.
      this.p[0] = this.p[0] * 0.8F + ax * 0.19999999F;
      this.p[1] = this.p[1] * 0.8F + ay * 0.19999999F;
      this.p[2] = this.p[2] * 0.8F + 0.19999999F * az;
      result[0] = ax - this.p[0];
      result[1] = ay - this.p[1];
      result[2] = az - this.p[2];
      return result;
   }

   static float[] access$4200(o detector, float ax, float ay, float az) {
      return detector.a(ax, ay, az);
   }

   /**
    * True when any of the five previous magnitudes is more than threshold above the newest one,
    * which is a drop after a peak. Adding 12 keeps the index non-negative, e.g. y=0, i=5 gives
    * slot 0.
    */
   private boolean b(double threshold) {
      for(int i = 1; i <= 5; ++i) {
         double delta = this.x[(this.y - 1 - i + 6 + 6) % 6] - this.x[(this.y - 1 + 6) % 6];
         if (delta > threshold) {
            return true;
         }
      }

      return false;
   }

   public o(Context context, a listener) {
      this(context, 1);
      this.c = listener;
   }

   /**
    * True if any of the first N entries of P is above 1e-7.
    */
   final boolean i() {
      boolean nonZero = false;

      for(int i = 0; i < this.N; ++i) {
         if (this.P[i] > 1.0E-7) {
            nonZero = true;
            break;
         }
      }

      return nonZero;
   }

   // Builds a string of '0'/'1' flags telling which of the listed sensor types the device has.
   private void j() {
      try {
         List deviceSensors = this.d.getSensorList(-1);
         HashMap sensorPairs = new HashMap();
         sensorPairs.put(Sensor.TYPE_ACCELEROMETER, 0);
         sensorPairs.put(Sensor.TYPE_LINEAR_ACCELERATION, 1);
         sensorPairs.put(Sensor.TYPE_GRAVITY, 2);
         sensorPairs.put(Sensor.TYPE_GYROSCOPE, 3);
         sensorPairs.put(Sensor.TYPE_MAGNETIC_FIELD, 4);
         sensorPairs.put(Sensor.TYPE_ROTATION_VECTOR, 5);
         sensorPairs.put(Sensor.TYPE_PRESSURE, 6);
         if (Build.VERSION.SDK_INT >= 18) {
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

         String mask = new String(availabilityMask);
         this.S = mask;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void k() {
      this.k = false;
   }

   final void l() {
      // Does nothing until v reaches 20. c() and d() use the same threshold.
      if (this.v >= 20) {
         long now = System.currentTimeMillis();
         float[] acceleration = new float[3];
         // Copies q and r so this pass reads one consistent sample.
         System.arraycopy(this.q, 0, acceleration, 0, 3);
         double[] magFields = new double[3];
         System.arraycopy(this.r, 0, magFields, 0, 3);
         double accelNorm = Math.sqrt(acceleration[0] * acceleration[0] + acceleration[1] * acceleration[1] + acceleration[2] * acceleration[2]);
         this.t[this.u] = accelNorm;
         this.a(accelNorm);
         ++this.D;
         // Tracks the max and min magnitude since the last step. G starts at 100 so the first
         // sample lowers it.
         if (accelNorm > this.F) {
            this.F = accelNorm;
         } else if (accelNorm < this.G) {
            this.G = accelNorm;
         }

         ++this.u;
         if (this.u == this.s) {
            this.u = 0;
            double motionEnergy = this.a(this.t);
            // Every 31 samples: stays still (n=0) only if already still and the variance is below
            // 0.3. This branch never moves n from 1 back to 0. a(0) leaves o unchanged, and a(1)
            // sets its bit 0.
            if (this.n == 0 && motionEnergy < 0.3) {
               this.a(0);
               this.n = 0;
            } else {
               this.a(1);
               this.n = 1;
            }
         }

         // A step needs at least A ms (440) since the last one and a drop from a peak larger than
         // z (1.6).
         if (now - this.B > (long)this.A && this.b(this.z)) {
            ++this.C;
            this.B = now;
            double trustedHeading = magFields[0];
            double headingBase = magFields[0];
            boolean headingTrusted = false;
            if (this.k && this.l && a_2.b()) {
               double gyroHeading = a_2.c()[0];
               // A NaN or negative gyro heading falls back to the magnetic one.
               if (Double.isNaN(gyroHeading) || gyroHeading < 0.0) {
                  gyroHeading = magFields[0];
               }

               headingBase = gyroHeading;
               headingTrusted = true;
            }

            double stepScale;
            // Step length is K times the fourth root of (max - min), clamped to [H, J]. For
            // example, a range of 16 gives 2 * 0.42 = 0.84. If D is 40 or more, H is used.
            if (this.D < 40 && this.D > 0) {
               this.I = Math.sqrt(Math.sqrt(this.F - this.G)) * this.K;
               if (this.I > this.J) {
                  stepScale = this.J;
                  this.I = stepScale;
               } else if (this.I < this.H) {
                  stepScale = this.H;
                  this.I = stepScale;
               }
            } else {
               stepScale = this.H;
               this.I = stepScale;
            }

            // A single wrap, so the result is in 0..360 only when headingBase + M lies within
            // -360..720.
            trustedHeading = headingBase + (double)this.M;
            if (trustedHeading > 360.0) {
               trustedHeading -= 360.0;
            }

            if (trustedHeading < 0.0) {
               trustedHeading += 360.0;
            }

            // Restarts the window at the current sample, which counts as one.
            this.D = 1;
            this.F = accelNorm;
            this.G = accelNorm;
            this.R = trustedHeading;
            // The step count and R update even when the listener is not called.
            if (this.Q || headingTrusted) {
               this.c.a(this.I, trustedHeading);
            }
         }

      }
   }

   public void a() {
      if (!this.e) {
         if (this.g != null) {
            try {
               this.d.registerListener(this.b, this.g, this.f);
            } catch (Exception sensorException) {
               // A failed registration clears k, so the gyro heading is not used.
               this.k();
            }

            // The timer runs only when the accelerometer exists. It starts after 500 ms and
            // repeats every 30 ms.
            this.a = new Timer("UpdateData", false);
            q_2 task = new q_2(this);
            this.a.schedule(task, 500L, 30L);
            this.e = true;
         }

         if (this.h != null) {
            try {
               this.d.registerListener(this.b, this.h, this.f);
            } catch (Exception sensorException) {
               this.k();
            }
         }

      }
   }

   public void a(boolean enabled) {
      this.l = enabled;
      // The first enable after each start sets k again, so the gyro heading is used. b() resets m.
      if (enabled && !this.m) {
         this.k = true;
         this.m = true;
      }

   }

   public void b() {
      if (this.e) {
         try {
            this.d.unregisterListener(this.b);
         } catch (Exception ignored) {
         }

         // Stops a_2 if it is active, before the timer is cancelled.
         if (a_2.b()) {
            a_2.a();
         }

         this.a.cancel();
         this.a.purge();
         this.a = null;
         this.e = false;
         this.m = false;
      }

   }

   private o(Context context, int samplingRate) {
      this.j = 30L;
      this.k = true;
      this.l = false;
      this.m = false;
      this.n = 1;
      this.o = 1;
      this.p = new float[3];
      this.q = new float[]{0.0F, 0.0F, 0.0F};
      this.r = new double[]{0.0D, 0.0D, 0.0D};
      this.s = 31;
      this.t = new double[this.s];
      this.u = 0;
      this.x = new double[6];
      this.y = 0;
      this.B = 0L;
      this.C = 0;
      this.D = 0;
      this.E = 0.0D;
      this.F = 0.0D;
      this.G = 100.0D;
      this.H = 0.5D;
      this.I = this.H;
      this.J = 0.85D;
      this.K = 0.42D;
      this.L = -1;
      this.M = 0.0F;
      this.N = 20;
      this.O = 0;
      this.P = new double[this.N];
      this.Q = false;
      this.R = -1.0D;
      this.S = null;
      this.b = new p(this);
      this.z = 1.6D;
      this.A = 440;

      try {
         // Sensor types 1, 3 and 4 are the accelerometer, orientation and gyroscope. Any exception
         // here is swallowed and leaves the sensors null.
         this.d = (SensorManager)context.getSystemService("sensor");
         this.f = samplingRate;
         this.g = this.d.getDefaultSensor(1);
         this.h = this.d.getDefaultSensor(3);
         if (a_2.b()) {
            this.i = this.d.getDefaultSensor(4);
         }

         this.j();
      } catch (Exception ignored) {
      }
   }

   public synchronized int c() {
      // Returns 1 until 20 samples have been seen.
      if (this.v < 20) {
         return 1;
      } else {
         return this.o;
      }
   }

   public synchronized int d() {
      // Returns -1 until warmed up, otherwise the step count.
      if (this.v < 20) {
         return -1;
      } else {
         return this.C;
      }
   }

   public double e() {
      return this.R;
   }

   public synchronized void f() {
      this.o = 0;
   }

   public boolean g() {
      return this.l;
   }

   protected String h() {
      return this.S;
   }

   public interface a {
      void a(double stepLength, double heading);
   }
}
