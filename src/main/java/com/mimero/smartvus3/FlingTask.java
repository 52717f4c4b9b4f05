/*
 * Animates a fling on a LoopView as a repeating timer task. Each run moves the owner's
 * scrollOffset by a step taken from the current velocity, slows the velocity by 20 and posts
 * message 1000 to the owner's handler. Once the speed is at most 20, the run cancels the scroll
 * and posts 2000 instead.
 */
package com.mimero.smartvus3;

import android.os.Handler;

import java.util.TimerTask;

final class FlingTask extends TimerTask {
    float currentVelocity;
    final float initialVelocity;
    final LoopView owner;

    FlingTask(LoopView loopview, float velocity) {
        owner = loopview;
        initialVelocity = velocity;
        // MAX_VALUE marks that the first run has not yet clamped the velocity to ±2000.
        currentVelocity = Integer.MAX_VALUE;
    }

    public final void run() {
        if (currentVelocity == Integer.MAX_VALUE) {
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
        // Example: a velocity of 2000 gives a 20-pixel step, and the speed falls by 20 on each
        // run.
        int step = (int) ((currentVelocity * 10F) / 1000F);
        owner.scrollOffset = owner.scrollOffset - step;
        if (!owner.loop) {
            float itemSpan = owner.itemHeight * owner.itemScale;
            if (owner.scrollOffset <= (int) (-owner.initPosition * itemSpan)) {
                // At either end the offset is pinned and the velocity set to ±40, which the decay
                // below turns into ±20, so the next run stops.
                currentVelocity = 40F;
                owner.scrollOffset = (int) (-owner.initPosition * itemSpan);
            } else if (owner.scrollOffset >= (int) ((owner.items.size() - 1 - owner.initPosition) * itemSpan)) {
                owner.scrollOffset = (int) ((owner.items.size() - 1 - owner.initPosition) * itemSpan);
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
