package com.mimero.smartvus3;

final class SelectRunnable implements Runnable {
   final LoopView loopView;

   SelectRunnable(LoopView loopView) {
      this.loopView = loopView;
   }

   /**
    * Reads the selection when run, not when posted. listener must be set by then.
    */
   public final void run() {
      loopView.listener.onItemSelected(loopView.getSelectedItem());
   }
}
