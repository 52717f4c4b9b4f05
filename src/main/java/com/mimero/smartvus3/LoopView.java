/*
 * Draws a list of strings as a vertical wheel and lets the user scroll it by touch. Each visible
 * row is placed on an arc, squashed by the sine of its angle, and clipped at two divider lines so
 * that the part inside the band uses the selected paint. Touch moves change scrollOffset directly.
 * Flings and snaps run as fixed-delay tasks on a single-thread executor. onDraw derives
 * currentIndex from initPosition and scrollOffset, and it records selectedIndex from the row
 * inside the band. Row colours depend on channelMode, selectedChannel and neighbors, which
 * setChannelSelection sets. setItems must run before touch or measuring, because computeLayout
 * returns early on null items and the non-loop move clamp reads items.size().
 */
package com.mimero.smartvus3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LoopView extends View {

    // 基础配置
    Context context;
    /**
     * Holds pixels, not dp: setTextSize stores size times display density, so the default 16 at
     * density 2.0 gives 32.
     */
    int textSize;               // 普通文本大小
    ItemSelectListener listener;     // 文本选择监听

    // 滚动辅助
    Handler handler;
    /**
     * Defaults to 9; onDraw declares a local String array with the same name, so inside onDraw the
     * count is read as this.visibleItems.
     */
    int visibleItems;       // 当前view中可见的item个数
    /**
     * Row pitch everywhere in the scroll, snap and tap maths is itemHeight * itemScale, e.g. 20 *
     * 2.0 = 40 px.
     */
    float itemScale;      // item高度(直径)= 字体高度(直径) * lineSpacingMultiplier
    /**
     * Pixels scrolled, growing when the finger moves up; it may be negative, and with loop off
     * onTouchEvent keeps it within the first and last item.
     */
    int scrollOffset;       // 偏移量,参考值为 currentItemPosition * itemScale * itemHeight
    /**
     * Overwritten on every computeLayout and every onDraw, so setting it directly has no lasting
     * effect.
     */
    int currentIndex;       // 当前选中的item position,范围为 0 ~ items.size()-1
    private GestureDetector gestureDetector;
    /**
     * One thread, so at most one fling or snap task runs at a time; onDetachedFromWindow shuts it
     * down and onAttachedToWindow recreates it.
     */
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the running fling or snap task; cancelScroll clears it so each new task replaces
     * the old one.
     */
    private ScheduledFuture<?> scrollTask;
    /**
     * -1 means unset; computeLayout then picks the middle item when looping, or item 0 otherwise.
     */
    int initPosition;
    boolean loop;               // 是否可循环滚动


    // 绘制元素
    Paint normalPaint;
    Paint selectedPaint;
    Paint hintPaint;
    Paint dividerPaint;

    // 颜色相关
    int selectedColor;          // 被选中item文字颜色
    int normalColor;            // 普通item文字颜色
    int secondaryColor;         // 次要文字颜色
    int optionColor;            // 被选选项颜色
    int altOptionColor;         // 其他选项颜色
    int highlightColor;         // 高亮颜色
    int dividerColor;           // 分割线颜色

    // 尺寸与边距
    int maxTextWidth;           // x轴方向最大字符宽度
    /**
     * Same value for every row, because measureText measures a fixed sample string rather than
     * each item.
     */
    int itemHeight;             // y轴方向单个item的最大高度
    int contentWidth;           // View内容宽度
    int measuredHeight;         // View高度
    /**
     * Derived in computeLayout as arcLength / PI, so the half circle of this radius spans
     * arcLength.
     */
    int radius;                 // 中心弧半径
    int arcLength;              // 第1条线到第8条线的弧长
    int topLineY;               // 第1条线的y坐标
    int centerBottomY;          // 第5条线的y坐标
    int leftPadding = 0;            // 文本左侧padding
    int rightPadding = 0;           // 文本右侧padding

    // 数据状态
    List<String> items;        // 数据列表
    /**
     * Set in onDraw with items.indexOf, so for duplicate strings it holds the first match.
     */
    private int selectedIndex;      // 被选中的item index
    boolean channelMode = false;                  // 通道选择模式
    /**
     * Pixels still to travel when snapping; the tap branch of onTouchEvent and startSnap set it,
     * and LoopScrollTask receives it.
     */
    private int flingOffset = 0;            // 惯性滑动偏移量
    private float lastTouchY;               // 上一次触摸Y坐标
    long lastDownTime = 0;                  // 上次按下时间
    /**
     * Compared against the text after the last space of each row to colour that row red.
     */
    int selectedChannel = 1;                     // 当前选中通道
    int scrolledCount;                      // 滚动过的item数量
    /**
     * Numbers whose rows get highlightColor outside channel mode; setChannelSelection fills it
     * with at most two values.
     */
    List<Integer> neighbors = new ArrayList<>();

    // 触摸动作类型
    public enum TouchAction {
        CLICK,
        FLING,
        DAGGLE
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // ========== 初始化 ==========

    /**
     * 根据 "CHANNEL X" 文本得到通道序号（A~D 对应 0~3），无法识别时返回 -1
     */
    private int getChannelIndex(String item) {
        // The text after "CHANNEL " must be exactly A, B, C or D; anything else, an item without
        // "CHANNEL " included, gives -1.
        if (!item.contains("CHANNEL ")) {
            return -1;
        }
        // The offset 8 is the length of "CHANNEL ", so "CHANNEL B" leaves "B" and returns 1.
        String channel = item.substring(item.indexOf("CHANNEL ") + 8);
        if (channel.equals("A")) {
            return 0;
        }
        if (channel.equals("B")) {
            return 1;
        }
        if (channel.equals("C")) {
            return 2;
        }
        if (channel.equals("D")) {
            return 3;
        }
        return -1;
    }

    /**
     * Order matters: the paints must exist before setTextSize writes to them, and textSize is 0
     * until that last call.
     */
    private void init(Context context) {
        this.context = context;
        handler = new LoopHandler(this);
        gestureDetector = new GestureDetector(context, new LoopFlingListener(this));
        // Without long-press detection, a held finger still reaches the drag handling in
        // onTouchEvent.
        gestureDetector.setIsLongpressEnabled(false);

        // 设置默认值
        itemScale = 2.0F;
        loop = true;
        visibleItems = 9;
        this.textSize = 0;

        // 颜色初始化
        selectedColor = 0xff313131;
        dividerColor = 0xffc5c5c5;
        highlightColor = 0xffffa500;
        secondaryColor = 0xff99ccff;
        altOptionColor = 0xff003399;
        normalColor = 0xffccff99;
        optionColor = 0xff009933;

        // 滚动偏移初始化
        scrollOffset = 0;
        initPosition = -1;

        initPaints();
        // Converts 16 through the display density and applies it to the normal and selected
        // paints.
        setTextSize(16F);
    }

    /**
     * 初始化画笔
     */
    private void initPaints() {
        // 普通文字（主要/可选文字）
        normalPaint = new Paint();
        normalPaint.setColor(normalColor);
        normalPaint.setAntiAlias(true);
        normalPaint.setTypeface(Typeface.MONOSPACE);
        normalPaint.setTextSize(this.textSize);

        // 提示文字（次要文字）
        hintPaint = new Paint();
        hintPaint.setColor(secondaryColor);
        hintPaint.setAntiAlias(true);
        hintPaint.setTypeface(Typeface.MONOSPACE);
        hintPaint.setTextSize(this.textSize);

        // 选中项文字
        selectedPaint = new Paint();
        selectedPaint.setColor(selectedColor);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setTextScaleX(1.1f);
        selectedPaint.setTypeface(Typeface.MONOSPACE);
        selectedPaint.setTextSize(this.textSize);

        // 分割线
        dividerPaint = new Paint();
        dividerPaint.setColor(dividerColor);
        dividerPaint.setAntiAlias(true);
        // 使用软件绘制层（API 11+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Switches the whole view to a software layer, not just these paints.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * 计算文字尺寸
     */
    private void measureText() {
        Rect bounds = new Rect();
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);

            // 计算最大宽度
            selectedPaint.getTextBounds(item, 0, item.length(), bounds);
            int width = bounds.width();
            if (width > maxTextWidth) {
                maxTextWidth = width;
            }

            // 计算最大高度（使用"星期"作为示例）
            selectedPaint.getTextBounds("星期", 0, 2, bounds);
            int height = bounds.height();
            if (height > itemHeight) {
                itemHeight = height;
            }
        }
    }

    /**
     * 计算布局参数
     */
    private void computeLayout() {
        if (this.items == null) {
            return;
        }

        // 计算文字尺寸
        measureText();

        // 计算总弧长: 第1条线到第8条线之间的弧长
        arcLength = (int) (itemHeight * itemScale * (visibleItems - 1));

        // 计算内容高度(view总高度)
        measuredHeight = (int) ((arcLength * 2) / Math.PI);

        // 计算半径
        radius = (int) (arcLength / Math.PI);

        // 计算内容宽度(view宽度)
        int measuredWidth = (int) (maxTextWidth * 0.05);
        if (measuredWidth + 1 > rightPadding) {
            rightPadding = measuredWidth + 1;
        }

        contentWidth = maxTextWidth + leftPadding + rightPadding;

        // 计算第1条线和第5条线的y坐标
        topLineY = (int) ((measuredHeight - itemHeight * itemScale) / 2.0F);
        centerBottomY = (int) ((measuredHeight + itemHeight * itemScale) / 2.0f);

        // 初始化锁定值
        if (this.initPosition == -1) {
            if (this.loop) {
                // The middle for an odd or even count, e.g. 5 items give 3 and 4 items give 2.
                this.initPosition = (this.items.size() + 1) / 2;
            } else {
                this.initPosition = 0;
            }
        }
        // Runs on every onMeasure, so each layout pass puts currentIndex back at initPosition
        // until the next draw.
        this.currentIndex = this.initPosition;
    }

    // ========== 滚动控制 ==========

    public void cancelScroll() {
        // 检查 scrollTask 不为空且未被取消
        if (scrollTask != null && !scrollTask.isCancelled()) {
            scrollTask.cancel(true);
            scrollTask = null;
        }
    }

    /** The scroll thread ends with the view's window and starts again when it is attached. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the running scroll task and the thread; later schedule calls on this executor
        // would be rejected until the view is attached again.
        executor.shutdownNow();
    }

    /**
     * Runs SelectRunnable on the view's thread after 200 ms, and only when a listener is set.
     */
    protected final void dispatchSelected() {
        if (this.listener != null) {
            this.postDelayed(new SelectRunnable(this), 200);
        }
    }

    /**
     * Returns this view's own field instead of any padding set on the View, so layout padding
     * attributes are not used here.
     */
    @Override
    public int getPaddingLeft() {
        return leftPadding;
    }

    @Override
    public int getPaddingRight() {
        return rightPadding;
    }

    /**
     * Returns an index into items, not the text; it is -1 if the centre row was a padding row that
     * items does not contain.
     */
    public final int getSelectedItem() {
        return this.selectedIndex;
    }

    /**
     * The FlingTask first runs at once and then repeats 20 ms after each run ends, until it is
     * cancelled.
     */
    protected final void startFling(float velocityY) {
        cancelScroll();
        scrollTask = this.executor.scheduleWithFixedDelay(new FlingTask(this, velocityY), 0, 20, TimeUnit.MILLISECONDS);
    }

    /**
     * selection is 1-based. Outside channel mode, neighbors become the items just before and after
     * it, e.g. 1 gives [2], items.size() gives [size - 1] and 5 gives [4, 6].
     */
    public void setChannelSelection(boolean isChannelMode, int selection) {
        this.selectedChannel = selection;        // 当前选中的通道
        this.channelMode = isChannelMode;      // 通道模式

        if (isChannelMode) {
            String from = this.items.get(selection - 1);
            // Integer.parseInt throws NumberFormatException if the text after "CHANNEL " is not a
            // number.
            this.selectedChannel = Integer.parseInt(from.substring(from.indexOf("CHANNEL ") + 8));
            if (selection <= 8) {
                this.neighbors.clear();
                return;
            } else {
                // Remaps high selections, e.g. with 20 items selection 15 becomes 13 - 5 = 8,
                // giving neighbors 7 and 9.
                selection = 13 - (this.items.size() - selection);
            }
        }

        if (selection == 1) {
            this.neighbors.clear();
            this.neighbors.add(selection + 1);
        } else if (selection == this.items.size()) {
            this.neighbors.clear();
            this.neighbors.add(selection - 1);
        } else {
            this.neighbors.clear();
            this.neighbors.add(selection - 1);
            this.neighbors.add(selection + 1);
        }
    }

    /**
     * computeLayout only chooses a start when initPosition is -1, so calling this after setItems
     * keeps the middle start chosen for looping.
     */
    public final void disableLoop() {
        this.loop = false;
    }

    // ========== 滚动处理 ==========

    void startSnap(TouchAction action) {
        cancelScroll();
        if (action == TouchAction.FLING || action == TouchAction.DAGGLE) {
            float itemGroupHeight = itemScale * itemHeight;
            float remainder = this.scrollOffset % itemGroupHeight;
            // Java's % keeps the sign of scrollOffset, so adding the pitch first folds negative
            // offsets into 0 to pitch.
            int consistentRemainder = (int) ((remainder + itemGroupHeight) % itemGroupHeight);
            this.flingOffset = consistentRemainder;
            if (consistentRemainder > itemGroupHeight / 2.0f) {
                this.flingOffset = (int) (itemGroupHeight - consistentRemainder);
            } else {
                this.flingOffset = -consistentRemainder;
            }
        }
        // The snap task first runs at once and then repeats every 10 ms after each run, with the
        // computed distance.
        this.scrollTask = this.executor.scheduleWithFixedDelay(new LoopScrollTask(this, this.flingOffset), 0L, 10, TimeUnit.MILLISECONDS);
    }

    // ========== 绘制逻辑 ==========

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.items == null) return;

        String[] visibleItems = new String[this.visibleItems];
        // Integer cast truncates toward zero, so -95 / 40 gives -2, not -3.
        this.scrolledCount = (int) (this.scrollOffset / (this.itemScale * itemHeight));
        // Binds as initPosition + (scrolledCount % size). Example with 10 items, initPosition 5
        // and scrolledCount -7: the result is -2, which wraps to 8 when looping and is clamped to
        // 0 otherwise.
        this.currentIndex = this.initPosition + this.scrolledCount % this.items.size();

        // 确保索引有效
        if (!this.loop) {
            if (this.currentIndex < 0) {
                this.currentIndex = 0;
            }
            if (this.currentIndex > this.items.size() - 1) {
                this.currentIndex = this.items.size() - 1;
            }
        } else {
            if (this.currentIndex < 0) {
                this.currentIndex = this.items.size() + this.currentIndex;
            }
            if (this.currentIndex > this.items.size() - 1) {
                this.currentIndex -= this.items.size();
            }
        }

        // 获取当前可见项的偏移
        int currentOffset = (int) (this.scrollOffset % (this.itemScale * itemHeight));

        // 构建可见项列表
        for (int i = 0; i < this.visibleItems; i++) {
            // Centres the window on currentIndex: with 9 rows, slot 4 is currentIndex and slots 0
            // and 8 are four rows away.
            int index = this.currentIndex - (this.visibleItems / 2 - i);
            if (this.loop) {
                if (index < 0) {
                    index += this.items.size();
                }
                if (index > this.items.size() - 1) {
                    index -= this.items.size();
                }
                visibleItems[i] = this.items.get(index);
            } else if (index < 0) {
                // Without looping, slots past either end become empty strings instead of wrapping.
                visibleItems[i] = "";
            } else if (index > this.items.size() - 1) {
                visibleItems[i] = "";
            } else {
                visibleItems[i] = this.items.get(index);
            }
        }

        int textX;

        // 绘制分割线 
        textX = this.leftPadding;
        canvas.drawLine(0.0f, (float) this.topLineY, (float) this.contentWidth, (float) this.topLineY, this.dividerPaint);
        canvas.drawLine(0.0f, (float) this.centerBottomY, (float) this.contentWidth, (float) this.centerBottomY, this.dividerPaint);

        // 绘制每个可见项
        for (int i = 0; i < this.visibleItems; i++) {
            canvas.save();

            // Shadows the field: from here on, itemHeight is the row pitch, while this.itemHeight
            // is the text height.
            float itemHeight = this.itemHeight * this.itemScale;
            // Maps the slot to an angle along the arc. With pitch 40, arcLength 320 and no offset,
            // slot 4 gives PI/2 (angle 0, the centre), while slots 0 and 8 give 0 and PI and are
            // skipped by the check below.
            double radian = (i * itemHeight - currentOffset) * Math.PI / this.arcLength;
            float angle = (float) (90.0 - radian / Math.PI * 180.0);
            // 只绘制位于可见半圆内的项
            if (!(angle >= 90.0F) && !(angle <= -90.0F)) {
                // With radius 101, text height 20 and radian PI/2, this gives 101 - 0 - 10 = 91,
                // which lies inside the band from 81 to 121 and so takes the centre branch.
                int translateY = (int) (this.radius - this.radius * Math.cos(radian) - Math.sin(radian) * this.itemHeight / 2.0D);
                canvas.translate(0.0f, translateY);
                // Squashes the row vertically by sin(radian), so rows near the top and bottom of
                // the wheel look compressed.
                canvas.scale(1.0f, (float) Math.sin(radian));

                // A row crossing the top divider is drawn twice: above the line with normalPaint
                // and below it with selectedPaint, each clipped to its side.
                if (translateY <= this.topLineY && this.itemHeight + translateY >= this.topLineY) {
                    // 跨越上分割线的项
                    canvas.save();
                    canvas.clipRect(0, 0, this.contentWidth, this.topLineY - translateY);

                    // Colour order: a row ending in " " plus selectedChannel is red; in channel
                    // mode a row is dimmed when empty or numbered above 13; otherwise the
                    // getChannelIndex match is red. Outside channel mode, a neighbors match then
                    // overrides with highlightColor.
                    if (visibleItems[i].endsWith(" " + this.selectedChannel)) {
                        this.normalPaint.setColor(0xffff0000);
                    } else if (this.channelMode) {
                        if (visibleItems[i] == null) return;
                        if (visibleItems[i].isEmpty() ||
                                Integer.parseInt(visibleItems[i].substring(visibleItems[i].indexOf("CHANNEL ") + 8)) > 13) {
                            this.normalPaint.setColor(this.secondaryColor);
                        } else {
                            this.normalPaint.setColor(this.normalColor);
                        }
                    } else {
                        if (getChannelIndex(visibleItems[i]) == this.selectedChannel) {
                            this.normalPaint.setColor(0xffff0000);
                        } else {
                            this.normalPaint.setColor(this.normalColor);
                        }
                    }

                    if (!this.channelMode) {
                        for (Integer item : this.neighbors) {
                            if (visibleItems[i].endsWith(" " + item)) {
                                this.normalPaint.setColor(this.highlightColor);
                            }
                        }
                    }
                    // Drawn at the unscaled text height as its baseline, relative to the
                    // translated and scaled canvas.
                    canvas.drawText(visibleItems[i], (float) textX, (float) this.itemHeight, this.normalPaint);
                    canvas.restore();
                    canvas.save();
                    canvas.clipRect(0, this.topLineY - translateY, this.contentWidth, (int) itemHeight);

                    if (visibleItems[i].endsWith(" " + this.selectedChannel)) {
                        this.selectedPaint.setColor(0xffff0000);
                    } else if (this.channelMode) {
                        if (visibleItems[i] == null) return;
                        if (visibleItems[i].isEmpty() ||
                                Integer.parseInt(visibleItems[i].substring(visibleItems[i].indexOf("CHANNEL ") + 8)) > 13) {
                            this.selectedPaint.setColor(this.secondaryColor);
                        } else {
                            this.selectedPaint.setColor(this.normalColor);
                        }
                    } else {
                        if (getChannelIndex(visibleItems[i]) == this.selectedChannel) {
                            this.selectedPaint.setColor(0xffff0000);
                        } else {
                            this.selectedPaint.setColor(this.normalColor);
                        }
                    }

                    if (!this.channelMode) {
                        for (Integer item : this.neighbors) {
                            if (visibleItems[i].endsWith(" " + item)) {
                                this.selectedPaint.setColor(this.highlightColor);
                            }
                        }
                    }
                    canvas.drawText(visibleItems[i], (float) textX, (float) this.itemHeight, this.selectedPaint);
                    canvas.restore();

                } else if (translateY <= this.centerBottomY && this.itemHeight + translateY >= this.centerBottomY) {
                    // 跨越下分割线的项
                    canvas.save();
                    canvas.clipRect(0, 0, this.contentWidth, this.centerBottomY - translateY);

                    if (visibleItems[i].endsWith(" " + this.selectedChannel)) {
                        this.selectedPaint.setColor(0xffff0000);
                    } else if (this.channelMode) {
                        if (visibleItems[i] == null) return;
                        if (visibleItems[i].isEmpty() ||
                                Integer.parseInt(visibleItems[i].substring(visibleItems[i].indexOf("CHANNEL ") + 8)) > 13) {
                            this.selectedPaint.setColor(this.secondaryColor);
                        } else {
                            this.selectedPaint.setColor(this.normalColor);
                        }
                    } else {
                        if (getChannelIndex(visibleItems[i]) == this.selectedChannel) {
                            this.selectedPaint.setColor(0xffff0000);
                        } else {
                            this.selectedPaint.setColor(this.normalColor);
                        }
                    }

                    if (!this.channelMode) {
                        for (Integer item : this.neighbors) {
                            if (visibleItems[i].endsWith(" " + item)) {
                                this.selectedPaint.setColor(this.highlightColor);
                            }
                        }
                    }
                    canvas.drawText(visibleItems[i], (float) textX, (float) this.itemHeight, this.selectedPaint);
                    canvas.restore();
                    canvas.save();
                    canvas.clipRect(0, this.centerBottomY - translateY, this.contentWidth, (int) itemHeight);

                    if (visibleItems[i].endsWith(" " + this.selectedChannel)) {
                        this.normalPaint.setColor(0xffff0000);
                    } else if (this.channelMode) {
                        if (visibleItems[i] == null) return;
                        if (visibleItems[i].isEmpty() ||
                                Integer.parseInt(visibleItems[i].substring(visibleItems[i].indexOf("CHANNEL ") + 8)) > 13) {
                            this.normalPaint.setColor(this.secondaryColor);
                        } else {
                            this.normalPaint.setColor(this.normalColor);
                        }
                    } else {
                        if (getChannelIndex(visibleItems[i]) == this.selectedChannel) {
                            this.normalPaint.setColor(0xffff0000);
                        } else {
                            this.normalPaint.setColor(this.normalColor);
                        }
                    }

                    if (!this.channelMode) {
                        for (Integer item : this.neighbors) {
                            if (visibleItems[i].endsWith(" " + item)) {
                                this.normalPaint.setColor(this.highlightColor);
                            }
                        }
                    }
                    canvas.drawText(visibleItems[i], (float) textX, (float) this.itemHeight, this.normalPaint);
                    canvas.restore();

                } else if (translateY >= this.topLineY && this.itemHeight + translateY <= this.centerBottomY) {
                    // 两条分割线之间的选中项
                    canvas.clipRect(0, 0, this.contentWidth, (int) itemHeight);

                    if (visibleItems[i].endsWith(" " + this.selectedChannel)) {
                        this.selectedPaint.setColor(0xffff0000);
                    } else if (this.channelMode) {
                        if (visibleItems[i] == null) return;
                        if (visibleItems[i].isEmpty() ||
                                Integer.parseInt(visibleItems[i].substring(visibleItems[i].indexOf("CHANNEL ") + 8)) > 13) {
                            this.selectedPaint.setColor(this.altOptionColor);
                        } else {
                            this.selectedPaint.setColor(this.optionColor);
                        }
                    } else {
                        if (getChannelIndex(visibleItems[i]) == this.selectedChannel) {
                            this.selectedPaint.setColor(0xffff0000);
                        } else {
                            this.selectedPaint.setColor(this.optionColor);
                        }
                    }

                    if (!this.channelMode) {
                        for (Integer item : this.neighbors) {
                            if (visibleItems[i].endsWith(" " + item)) {
                                this.selectedPaint.setColor(this.highlightColor);
                            }
                        }
                    }
                    canvas.drawText(visibleItems[i], (float) textX, (float) this.itemHeight, this.selectedPaint);
                    // Records the centre row as the selection on every frame; only this branch
                    // updates selectedIndex.
                    this.selectedIndex = this.items.indexOf(visibleItems[i]);

                } else {
                    // 分割线以外的项
                    canvas.clipRect(0, 0, this.contentWidth, (int) itemHeight);

                    if (visibleItems[i].endsWith(" " + this.selectedChannel)) {
                        this.normalPaint.setColor(0xffff0000);
                    } else if (this.channelMode) {
                        if (visibleItems[i] == null) return;
                        if (visibleItems[i].isEmpty() ||
                                Integer.parseInt(visibleItems[i].substring(visibleItems[i].indexOf("CHANNEL ") + 8)) > 13) {
                            this.normalPaint.setColor(this.secondaryColor);
                        } else {
                            this.normalPaint.setColor(this.normalColor);
                        }
                    } else {
                        if (getChannelIndex(visibleItems[i]) == this.selectedChannel) {
                            this.normalPaint.setColor(0xffff0000);
                        } else {
                            this.normalPaint.setColor(this.normalColor);
                        }
                    }

                    if (!this.channelMode) {
                        for (Integer item : this.neighbors) {
                            if (visibleItems[i].endsWith(" " + item)) {
                                this.normalPaint.setColor(this.highlightColor);
                            }
                        }
                    }
                    canvas.drawText(visibleItems[i], (float) textX, (float) this.itemHeight, this.normalPaint);
                }
            }
            // Matches the save at the top of the loop, including rows skipped by the angle check.
            canvas.restore();
        }
    }

    /**
     * Ignores the parent's measure specs; the size comes only from the text metrics and
     * visibleItems.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        computeLayout();
        this.setMeasuredDimension(this.contentWidth, this.measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        float itemHeight = itemScale * this.itemHeight;

        switch (event.getAction()) {
            // Touching stops any running fling or snap, and the time recorded here separates a tap
            // from a drag on release.
            case MotionEvent.ACTION_DOWN:
                this.lastDownTime = System.currentTimeMillis();
                cancelScroll();
                this.lastTouchY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Uses raw screen Y, so moving the finger up by 10 px adds 10 to scrollOffset.
                float dy = this.lastTouchY - event.getRawY();
                this.lastTouchY = event.getRawY();
                this.scrollOffset = (int) (this.scrollOffset + dy);

                if (!this.loop) {
                    // Non-loop bounds keep the first and last item reachable, e.g. initPosition 0,
                    // 10 items and pitch 40 give 0 to 360.
                    float top = (float) (-this.initPosition) * itemHeight;
                    float bottom = (float) (this.items.size() - 1 - this.initPosition) * itemHeight;
                    if ((float) this.scrollOffset < top) {
                        this.scrollOffset = (int) top;
                    } else {
                        if ((float) this.scrollOffset > bottom) {
                            this.scrollOffset = (int) bottom;
                        }
                    }
                }
                break;

            // Release or cancel that the detector did not take as a fling: it snaps to the tapped
            // row or to the nearest row.
            default:
                if (!handled) {
                    float yPos = event.getY();
                    // Inverts the arc placement from onDraw. With radius 101 and pitch 40, a tap
                    // at y 101 gives acos(0) = PI/2, so 158.6 + 20 = 178.6, row 4, and 4 - 4 = 0
                    // rows from the centre.
                    double arcRatio = Math.acos((this.radius - yPos) / this.radius);
                    double arcCenterPos = (double) this.radius * arcRatio + (double) (itemHeight / 2.0F);
                    float remainder = (float) this.scrollOffset % itemHeight;
                    float consistentRemainder = (remainder + itemHeight) % itemHeight;
                    int itemPosition = (int) ((double) ((int) (arcCenterPos / (double) itemHeight) - this.visibleItems / 2));
                    this.flingOffset = (int) ((float) itemPosition * itemHeight - consistentRemainder);

                    // DAGGLE makes startSnap recompute flingOffset to the nearest row, so the tap
                    // offset only applies to a CLICK.
                    TouchAction action = (System.currentTimeMillis() - this.lastDownTime > 120L)
                            ? TouchAction.DAGGLE
                            : TouchAction.CLICK;
                    this.startSnap(action);
                }
                break;
        }

        // Redraws after every event, so finger moves show at once.
        invalidate();
        return true;
    }

    // ========== Setter方法 ==========

    // 初始化锁定值
    public final void setInitPosition(int position) {
        this.initPosition = position;
    }

    /**
     * Stores the caller's list reference and recomputes the metrics, but does not request a new
     * layout, so the view size changes only on the next measure pass.
     */
    public final void setItems(List<String> items) {
        this.items = items;
        computeLayout();
        invalidate();
    }

    public final void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Sizes of zero or below are ignored. The stored text metrics are not remeasured here and
     * never shrink.
     */
    public final void setTextSize(float size) {
        if (size > 0.0F) {
            // 按屏幕密度换算字体大小
            float density = this.context.getResources().getDisplayMetrics().density;
            this.textSize = (int) (density * size);
            this.normalPaint.setTextSize(this.textSize);
            this.selectedPaint.setTextSize(this.textSize);
        }
    }
}
