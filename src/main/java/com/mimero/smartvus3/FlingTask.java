package com.mimero.smartvus3;

import android.os.Handler;

import java.util.TimerTask;

final class FlingTask extends TimerTask {
    float currentVelocity;
    final float initialVelocity;
    final LoopView owner;

    FlingTask(LoopView loopview, float f) {
        owner = loopview;
        initialVelocity = f;
        currentVelocity = 2.1474836E9F;
    }

    public final void run() {
        if (currentVelocity == 2.1474836E9F) {
            if (Math.abs(initialVelocity) > 2000F) {
                if (initialVelocity > 0.0F) {
                    currentVelocity = 2000F;
                } else {
                    currentVelocity = -2000F;
                }
            } else {
                currentVelocity = initialVelocity;
            }
        }
        if ((Math.abs(currentVelocity) >= 0.0F) && (Math.abs(currentVelocity) <= 20F)) {
            owner.cancelScroll();
            owner.handler.sendEmptyMessage(2000);
            return;
        }
        int i = (int) ((currentVelocity * 10F) / 1000F);
        LoopView loopview = owner;
        loopview.scrollOffset = loopview.scrollOffset - i;
        if (!owner.loop) {
            float f1 = owner.itemHeight * owner.itemScale;
            if (owner.scrollOffset <= (int) ((float) (-owner.initPosition) * f1)) {
                currentVelocity = 40F;
                LoopView loopview1 = owner;
                loopview1.scrollOffset = (int) ((float) (-owner.initPosition) * f1);
            } else if (owner.scrollOffset >= (int) ((float) (owner.items.size() - 1 - owner.initPosition) * f1)) {
                LoopView loopview2 = owner;
                loopview2.scrollOffset = (int) ((float) (owner.items.size() - 1 - owner.initPosition) * f1);
                currentVelocity = -40F;
            }
        }
        if (currentVelocity < 0.0F) {
            currentVelocity = currentVelocity + 20F;
        } else {
            currentVelocity = currentVelocity - 20F;
        }
        owner.handler.sendEmptyMessage(1000);
    }
}
