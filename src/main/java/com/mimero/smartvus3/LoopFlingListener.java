/*
 * Gesture listener that passes only the vertical fling velocity to its LoopView's startFling and
 * returns true to claim the fling.
 */
package com.mimero.smartvus3;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class LoopFlingListener extends GestureDetector.SimpleOnGestureListener {
   final LoopView loopView;

   LoopFlingListener(LoopView loopView) {
      this.loopView = loopView;
   }

   @Override
   public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      this.loopView.startFling(velocityY);
      return true;
   }
}
