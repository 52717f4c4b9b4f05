/*
 * Handler that turns message codes into LoopView actions on its looper thread: 1000 redraws, 2000
 * starts a fling snap, 3000 reports the selected item; other codes are ignored.
 */
package com.mimero.smartvus3;

import android.os.Handler;
import android.os.Message;

final class LoopHandler extends Handler {
   final LoopView loopView;

   LoopHandler(LoopView loopView) {
      this.loopView = loopView;
   }

   public final void handleMessage(Message msg) {
      switch(msg.what) {
      case 1000:
         this.loopView.invalidate();
         return;
      case 2000:
         this.loopView.startSnap(LoopView.TouchAction.FLING);
         return;
      case 3000:
         this.loopView.dispatchSelected();
      default:
      }
   }
}
