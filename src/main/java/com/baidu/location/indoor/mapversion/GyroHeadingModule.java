package com.baidu.location.indoor.mapversion;

/**
 * The gyroscope heading module that StepDetector asks for a trusted heading. Nothing in this
 * project starts it, so it reports itself not running and gives no heading; StepDetector then uses
 * the compass heading.
 */
public class GyroHeadingModule {

   // Whether the module is running.
   public static boolean isRunning() {
      return false;
   }

   // Heading in degrees at index 0; NaN means none.
   public static double[] getHeading() {
      return new double[]{Double.NaN, Double.NaN, Double.NaN};
   }

   // Stops the module; there is nothing running to stop.
   public static void stop() {
   }
}
