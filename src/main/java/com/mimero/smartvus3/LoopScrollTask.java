/*
 * Animates LoopView toward a target offset on a timer. Each run adds a step to
 * loopView.scrollOffset and posts MSG_ITEM_CHANGED. When nothing remains, it cancels the scroll
 * and posts MSG_SCROLLED.
 */
package com.mimero.smartvus3;

import java.util.TimerTask;

/**
 * Smooth scrolling task: each run moves a tenth of the remaining distance, at least one step.
 */
final class LoopScrollTask extends TimerTask {
	final LoopView loopView;
	int total;
	int remaining;

	int step;

    LoopScrollTask(LoopView loopview, int distance)  {
        loopView = loopview;
        total = distance;
        remaining = Integer.MAX_VALUE;
        step = 0;
    }

    @Override
    public final void run()
    {
        if(remaining == Integer.MAX_VALUE)
        {
            remaining = total;
        }
        // The first run replaces the MAX_VALUE marker with total; remaining 25 then gives step 2,
        // while 5 rounds to 0 and becomes 1, and -5 becomes -1, so remaining shrinks to exactly
        // zero.
        step = (int)(remaining * 0.1F);
        if(step == 0)
        {
            if(remaining < 0)
                step = -1;
            else
                step = 1;
        }
        if(Math.abs(remaining) <= 0)
        {
            loopView.cancelScroll();
            loopView.handler.sendEmptyMessage(MSG_SCROLLED);
        } else
        {
            loopView.scrollOffset += step;
            loopView.handler.sendEmptyMessage(MSG_ITEM_CHANGED);
            remaining -= step;
        }
    }

	private static final int MSG_ITEM_CHANGED = 1000;
	private static final int MSG_SCROLLED = 3000;
}
