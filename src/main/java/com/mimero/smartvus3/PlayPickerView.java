/*
 * Draws a horizontal picker of tick marks, one per item in a string list, with a fixed blue mark
 * at the centre for the selected index and fading marks on either side. Touches go through a
 * GestureDetector: a drag shifts a pixel offset and steps the index every half item, and a fling
 * starts ScrollThread to step the index off the UI thread. After a slower release, a Timer task
 * eases the offset back to zero. Both animations post messages to the handler, which clamps the
 * index, notifies the OnSelectListener and redraws.
 */
package com.mimero.smartvus3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayPickerView extends View {

    // 上下文
    private Context context;
    // data list
    private List<String> items;
    public static interface OnSelectListener {
        void onSelect(String item, int index);
    }

    private OnSelectListener selectListener;
    private Timer scrollTimer;

    private float lastTouchX;
    private int selectedIndex = 0;
    /**
     * The centre mark's alpha runs from alphaMin to alphaMax with distance, and side marks run
     * from 0 to alphaMax minus alphaMin.
     */
    private float alphaMax = 250;
    private float alphaMin = 100;

    private int textColor = 16777215;

    private float cellWidth;

    // 文字自动居中，Y轴的基线位置
    private float textBaseline;

    //文字画笔
    private Paint paint;

    // 转轮滑动距离
    private float offset = 0;

    /**
     * A quarter of viewWidth divided by visibleCount, set in onMeasure. One item step is 3.5 times
     * this: 70 px for a 400 px wide view with 5 visible.
     */
    private float itemSpacing;

    //滚动线程
    private ScrollThread scrollThread;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                // Each 10 ms tick moves offset 3 px toward zero, and under 3 px it snaps to 0,
                // cancels the task and notifies. From 20 the ticks give 17, 14, 11, 8, 5, 2, then
                // 0 on the seventh tick.
                case 101:
                    // flinging
                    if(Math.abs(offset) < 3){
                        offset = 0;
                        if(scrollTimerTask!=null){
                            scrollTimerTask.cancel();
                            scrollTimerTask = null;
                            notifySelected();
                        }
                    }else{
                        offset = offset - offset / Math.abs(offset) *3;
                    }
                    break;
                case 102:
                    // A fling ends here, not in the thread itself: once remainingSteps goes
                    // negative, or the index leaves the list, the thread is stopped and offset
                    // cleared. The index is then clamped into 0 to size-1 before notifying.
                    if(selectedIndex < 0 || selectedIndex > items.size()-1
                            || remainingSteps < 0){
                        remainingSteps = 0;
                        offset = 0;
                        if(scrollThread !=null){
                            scrollThread.setStopped(true);
                            scrollThread = null;

                        }
                    }

                    if (selectedIndex < 0){
                        selectedIndex = 0;
                    }

                    if (selectedIndex > items.size()-1){
                        selectedIndex = items.size()-1;
                    }

                    notifySelected();
                    break;

                default:
                    return;
            }
            invalidate();
        }
    };

    // 点击和滚动事件
    GestureDetector gestureDetector;

    private boolean clickable = true;
    /**
     * Non-null only while a snap-back runs; every start cancels the previous task first, so one
     * task ticks at a time.
     */
    private ScrollTimerTask scrollTimerTask;

    /**
     * 可视化个数
     */
    private int visibleCount = 5;

    public PlayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initState();
    }

    private void initState(){
        scrollTimer = new Timer();
        items = new ArrayList<>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        initGesture();
    }

    // Layout信息
    private int viewWidth;
    private int viewHeight;

    private float flingVelocity = 0;
    /**
     * False until the first onMeasure; onDraw skips drawing before that, while the sizes are still
     * zero.
     */
    private boolean ready = false;
    private float remainingSteps = 0.0f;
    /**
     * Milliseconds ScrollThread sleeps between steps. It is reset to 20 at each fling and raised
     * to 30 once fewer than 10 steps remain.
     */
    private float frameDelay = 20.0f;

    /**
     * Runs off the UI thread and moves selectedIndex one item per loop in the fling direction,
     * holding at the ends. Rendering and clamping are left to the 102 handler. The stopped flag is
     * read before and after each sleep, so a stopped thread steps no more.
     */
    class ScrollThread extends Thread {
        volatile boolean stopped = false;
        boolean forward;

        public ScrollThread(boolean forward){
            this.forward = forward;
        }

        public void setStopped(boolean stopped){
            this.stopped = stopped;
        }

        @Override
        public void run() {
            float origSteps = remainingSteps;
            while(!stopped){
                try {
                    Thread.sleep((long) frameDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(stopped){
                    break;
                }

                // Forward, from a leftward fling, moves toward the last item. Each move alternates
                // offset between zero and half a step, so successive frames show the marks centred
                // and then part way. At an end the index holds and offset is left unchanged.
                if(forward){
                    if(selectedIndex < (items.size()-1)){
                        selectedIndex += 1;
                        if(offset != 0){
                            offset = 0;
                        }else{
                            offset = - 1 * 3.5f * itemSpacing / 2;
                        }
                    }

                }else{
                    if (selectedIndex > 0){
                        selectedIndex -= 1;
                        if(offset != 0){
                            offset = 0;
                        }else{
                            offset = 1 * 3.5f * itemSpacing / 2;
                        }
                    }
                }

                // Steps keep counting down at an end, so the thread keeps posting until
                // remainingSteps turns negative and the 102 handler stops it.
                remainingSteps -= 1;
                if(remainingSteps < 10){
                    frameDelay = 30;
                }else if(remainingSteps < 5){
                    frameDelay = 40;
                }


                Message msg = handler.obtainMessage();
                msg.what = 102;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 快速滑动
     *
     * @param velocity x方向的速度
     */
    private void startFling(final float velocity) {

        // The velocity is GestureDetector's x speed in pixels per second, giving one item per 100
        // px/s and at most 50. For -2300 the wheel moves forward 23 items; a fraction such as 0.5
        // still gives one move before going negative.
        flingVelocity =velocity;

        boolean forward = flingVelocity<0;
        flingVelocity = Math.abs(flingVelocity);
        remainingSteps = flingVelocity /100;

        if (remainingSteps > 50) {
            remainingSteps = 50;
        }

        // 一些必要的启动检查
        if (remainingSteps <= 0) {
            offset = 0;
            invalidate();
            return;
        }

        // A fling toward an end already reached only recentres the offset.
        if(forward){
            if(selectedIndex>=items.size()-1){
                offset = 0;
                invalidate();
                return;
            }
        }else{
            if (selectedIndex <= 0){
                offset = 0;
                invalidate();
                return;
            }
        }

        // The previous fling thread is told to stop before a new one starts.
        if(scrollThread != null){
            scrollThread.setStopped(true);
            scrollThread = null;
        }

        frameDelay = 20.0f;
        scrollThread = new ScrollThread(forward);
        scrollThread.start();
    }

    /**
     * 滑动事件开始
     * @param event
     */
    private void onDragStart(MotionEvent event) {
        // A new touch halts both animations but keeps the current offset, so the drag continues
        // from what is on screen.
        if(scrollTimerTask!=null){
            scrollTimerTask.cancel();
            scrollTimerTask = null;
        }

        if(scrollThread!=null){
            scrollThread.setStopped(true);
            scrollThread = null;
        }
        lastTouchX = event.getX();
    }

    /**
     * 滑动事件
     * @param event
     */
    private void onDragMove(MotionEvent event) {
        float x = event.getX();
        float dx = x - lastTouchX;
        // Offset wraps by a full step once it passes half a step, and the index moves one place
        // the other way. With a 70 px step, offset 40 becomes -30 and the index falls by one. At
        // either end the offset still wraps but the index holds.
        offset += dx;

        if(offset>(3.5f * itemSpacing)/2){
            if(selectedIndex>0){
                selectedIndex--;
            }
            offset -= 3.5f * itemSpacing;
            notifySelected();

        }else if(offset < -3.5f*itemSpacing/2){
            if(selectedIndex<items.size()-1){
                selectedIndex++;
            }
            offset += 3.5f * itemSpacing;
            notifySelected();

        }
        lastTouchX = event.getX();
        invalidate();
    }

    /**
     * 滑动事件结束
     * @param event
     */
    private void onDragEnd(MotionEvent event){
        // onTouchEvent passes ACTION_UP to the GestureDetector first, so a fling thread already
        // exists by the time this runs, and the snap-back is then skipped.
        if(Math.abs(offset)<0.0001){
            offset = 0;
            return;
        }
        if(scrollThread!=null)
            return;
        if(scrollTimerTask!=null){
            scrollTimerTask.cancel();
            scrollTimerTask = null;
        }
        scrollTimerTask = new ScrollTimerTask(handler);
        scrollTimer.schedule(scrollTimerTask, 0, 10);

    }

    /**
     * 通知监听者选择事件
     */
    private void notifySelected() {
        // Listeners hear nothing while the list holds fewer than two items.
        if(selectListener != null && items != null &&items.size()>1){
            selectListener.onSelect(items.get(selectedIndex), selectedIndex);
        }
    }

    private float computeScale(float total, float current) {
        // One minus the squared ratio, floored at 0: scale 1 at current 0, 0.75 at half of total,
        // 0 at total or beyond.
        float scale = (float) (1 - Math.pow(current / total, 2));
        return scale < 0 ? 0 : scale;
    }

    private void drawWheel(Canvas canvas){

        // The centre mark fades as offset grows and vanishes at half the view width.
        float scale = computeScale(viewWidth/2.0f,offset);
        float size = 40.0f * MyApplication.getSpScale();
        paint.setTextSize(size);
        paint.setColor(Color.parseColor("#3366ff"));
        // Center alpha spans alphaMin to alphaMax: 250 at offset 0. Set after the colour, which
        // would replace it.
        paint.setAlpha((int) ((alphaMax - alphaMin) * scale + alphaMin));

        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Subtracting the midpoint of the font's top and bottom puts the glyph's vertical centre
        // on the view's middle.
        textBaseline = (float) ((float) (viewHeight / 2.0) - (fontMetrics.bottom / 2.0 + fontMetrics.top / 2.0));

        canvas.drawText("|", (float) (viewWidth / 2.0), textBaseline, paint);

        // Half the visible count rounded up, so 3 for 5. Left marks run from the selected item
        // itself back toward the first item, and right marks cover up to wheelWide minus 1 items
        // after it. For 10 items at index 9, no right marks are drawn.
        int wheelWide = (visibleCount +1)/2;
        int start = selectedIndex < wheelWide ? selectedIndex +1 : wheelWide;
        for (int x1 = 0; x1 < start; x1++) {
            drawItem(canvas, x1, -1);
        }

        if (items.size() - selectedIndex <= wheelWide){
            wheelWide = items.size() - selectedIndex;
        }

        for (int y = 1; y < wheelWide; y++) {
            drawItem(canvas, y, 1);
        }
    }

    private void drawItem(Canvas canvas, int position, int i){
        // Left marks land at centre minus position steps, right marks at centre plus them, both
        // shifted the same way by offset. At offset 0 in a 400 px view with a 70 px step, position
        // 2 sits 140 px out with alpha 150 × 0.51, or 76.
        float realScale = position * itemSpacing*3.5f + offset * i;

        float scale = computeScale(viewWidth / 2.0f, realScale);
        float size = 24.0f * MyApplication.getSpScale();

        paint.setColor(textColor);
        paint.setTextSize(size);
        paint.setAlpha((int) ((alphaMax - alphaMin) * scale));

        float x = (float) (viewWidth / 2.0 + i * realScale);

        // The position-0 mark is skipped while it lies exactly on the centre, where the blue mark
        // is already drawn.
        if(x==viewWidth/2.0f){
            return;
        }

        float y = (float) (viewHeight / 2.0);

        canvas.drawText("|", x, (float) (y - (paint.getFontMetricsInt().bottom / 2.0 + paint.getFontMetricsInt().top / 2.0)), paint);
    }

    /**
     * 初始化手势识别
     */
    protected void initGesture(){
        gestureDetector = new GestureDetector(context, new
                GestureListener());
        setClickable(true);
        setLongClickable(true);
    }

    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public GestureListener(){

        }

        @Override
        public boolean onDown(MotionEvent e) {
            onDragStart(e);
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            onDragMove(e2);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startFling(velocityX);
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(ready == true){
            drawWheel(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        cellWidth = viewWidth/(visibleCount*2.0f);
        itemSpacing = cellWidth/2.0f;
        ready = true;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With clicking off, touches are swallowed. Returning true in every case keeps the rest of
        // the gesture coming to this view.
        if(!clickable){
            return true;
        }
        gestureDetector.onTouchEvent(event);
        if(event.getAction() == MotionEvent.ACTION_UP){
            onDragEnd(event);
        }
        return true;
    }

    class ScrollTimerTask extends TimerTask{
        Handler handler;

        public ScrollTimerTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            Message msg = handler.obtainMessage();
            msg.what = 101;
            handler.sendMessage(msg);
        }
    }
    /**
     * drawWheel reads this on every draw, but itemSpacing takes it up only at the next onMeasure.
     */
    public void setmCount(int value){
        visibleCount = value;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        this.clickable = clickable;
    }

    /**
     * Selects index without notifying at once. With animate the wheel eases in from one step
     * away on the snap-back timer, which notifies when it settles.
     */
    public void select(int index, boolean animate){
        stop();
        // Easing in from one full step takes 24 ticks of 10 ms for a 70 px step before offset
        // reaches 0.
        offset = animate && index != selectedIndex ? Math.signum(index - selectedIndex) * 3.5f * itemSpacing : 0;
        selectedIndex = index;
        if(offset != 0){
            scrollTimerTask = new ScrollTimerTask(handler);
            scrollTimer.schedule(scrollTimerTask, 0, 10);
        }
        invalidate();
    }

    /**
     * Ends any fling or snap-back and centres the selected item.
     */
    public void stop(){
        if(scrollTimerTask!=null){
            scrollTimerTask.cancel();
            scrollTimerTask = null;
        }
        if(scrollThread!=null){
            scrollThread.setStopped(true);
            scrollThread = null;
        }
        offset = 0;
        invalidate();
    }

    /** The snap-back timer's thread ends with the view's window and starts again when it is attached. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrollTimer == null) {
            scrollTimer = new Timer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
        // A cancelled Timer accepts no new tasks, so the field is cleared and onAttachedToWindow
        // makes a new one; stop() runs first so nothing keeps stepping.
        scrollTimer.cancel();
        scrollTimer = null;
    }

    public void setData(List<String> datas){
        this.items = datas;
        // New data selects the last item and redraws without notifying the listener.
        selectedIndex=datas.size()-1;
        invalidate();
    }
}
