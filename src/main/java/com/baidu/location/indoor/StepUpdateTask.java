package com.baidu.location.indoor;

import java.util.TimerTask;

/**
 * Timer task of StepDetector: every 30 ms it runs one step-detection pass over the latest sensor
 * sample.
 */
class StepUpdateTask extends TimerTask {

   private final StepDetector detector;

   StepUpdateTask(StepDetector detector) {
      this.detector = detector;
   }

   @Override
   public void run() {
      this.detector.updateData();
   }
}
