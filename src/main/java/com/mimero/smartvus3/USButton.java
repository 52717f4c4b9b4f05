/*
 * Image button that turns a press and hold into a series of clicks: one on press, repeats while
 * held, and one on release. touchState records which phase caused each click, for a click handler
 * to read through takeTouchState. A background thread polls pressed and posts to a Handler, which
 * clicks on that Handler's thread.
 */
package com.mimero.smartvus3;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

public class USButton extends AppCompatImageButton implements View.OnTouchListener {

    /**
     * Volatile because the polling thread reads it while the touch thread writes it.
     */
    protected volatile boolean pressed = false;
    /**
     * Created without a Looper, so it binds to the thread that builds the view, and repeat clicks
     * run there.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            touchState = 2;
            performClick();
            super.handleMessage(msg);
        }
    };

    public USButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public USButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    /**
     * 1 for press, 2 for a repeat, 3 for release, 0 once taken.
     */
    protected int touchState = 0;
    /**
     * Clears after reading, so each click's phase is reported once.
     */
    public int takeTouchState() {
        int r = touchState;
        touchState = 0;
        return r;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                touchState = 1;

                performClick();

                new Thread() {
                    @Override
                    public void run() {
                        int i = 0;
                        while (pressed) {
                            i++;
                            // With 10 ms sleeps, the first repeat comes at i = 9, about 90 ms in,
                            // then roughly every 100 ms.
                            if (i % 10 == 9) {
                                Message message = new Message();
                                message.what = 0x1000;
                                handler.sendMessage(message);
                            }
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        super.run();
                    }
                }.start();

                break;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_UP:
                pressed = false;
                touchState = 3;

                performClick();

                break;

            // Other actions, such as a cancel, stop the repeat thread without a click and leave
            // touchState as it was.
            default:
                pressed = false;
                break;
        }
        // Every event is consumed, so the base view's own click handling never runs; clicks come
        // only from the performClick calls here.
        return true;
    }
}
