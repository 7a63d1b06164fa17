package com.baidu.location.indoor;

import java.util.TimerTask;

/**
 * Timer task of o: every 30 ms it runs one step-detection pass over the latest sensor sample.
 */
class q_2 extends TimerTask {

   private final o a;

   q_2(o detector) {
      this.a = detector;
   }

   @Override
   public void run() {
      this.a.l();
   }
}
