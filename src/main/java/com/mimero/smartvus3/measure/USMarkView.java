/*
 * A view that draws a MarkSet and turns touches into figure points and selection. pendingFigure is
 * the figure being built: closable figures take points on down, move and up and are closed on up,
 * while others take one offset point per down. activeFigure is the last figure hit, which moves
 * can drag. setClickable after each down decides whether the rest of the gesture is consumed,
 * because super.onTouchEvent reports handling only for a clickable view. onLayout positions the
 * figure labels.
 */
package com.mimero.smartvus3.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.core.ProbeRenderer;

public class USMarkView extends View {
    public  MarkSet marks = new MarkSet();
    public  Figure  pendingFigure  = null;
    public  Figure  activeFigure = null;
    float textSize;

    /**
     * Returns no bitmap, so AreaFigure skips drawing its icon.
     */
    public static Bitmap createIcon(int kind, boolean highlight) {
        return null;
    }

    public USMarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public USMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 7 millimetres in pixels for this display; the three-argument constructor leaves it 0,
        // which makes the offset touch point equal to the raw one.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,7,getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        marks.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Labels start 40 pixels from the left at half the view's bottom coordinate, each 420 wide
        // and 160 apart; a bottom of 800 puts the first at y 400.
        FigureGroup.setLayoutBounds(new Figure.Bounds(40,bottom/2.0f,420,160));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        ProbeRenderer.FloatPoint point = new ProbeRenderer.FloatPoint(event.getX(),event.getY());
        // touch point shifted up and left so the finger does not cover it
        ProbeRenderer.FloatPoint pointFix = new ProbeRenderer.FloatPoint((float)(event.getX() - textSize*0.7),(float)(event.getY()-textSize*0.7));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float drawingPosY = event.getY();
                // An unfinished figure receives the point; otherwise the touch is used for
                // selection.
                if(pendingFigure != null && !pendingFigure.isComplete()) {
                    if (pendingFigure.isClosable()){
                        pendingFigure.addPoint(point);
                    } else{
                        // Non-closable figures take the offset point, so the mark lands 0.7 text
                        // sizes above and left of the finger.
                        pendingFigure.addPoint(pointFix);
                        invalidate();
                        if (pendingFigure.isComplete()) {
                            pendingFigure = null;
                        }
                        Mark hit = marks.hitTest(pointFix);

                        // kind 1 is a figure
                        if (hit != null && hit.getKind() == 1) {
                            activeFigure = (Figure)hit;
                        }
                    }
                }else {
                    // Clears every selection and highlight first, so only the newly hit mark stays
                    // marked.
                    marks.reset();
                    activeFigure = null;
                    Mark hit = marks.hitTest(point);
                    if (hit == null){
                        activeFigure = null;
                    }else if (hit.getKind() == 1) {
                        activeFigure = (Figure)hit;
                    } else if (hit.getKind() == 2) {
                        TextAnnotation ta = (TextAnnotation)hit;
                    }
                }
                invalidate();
                if (activeFigure == null) {
                    // An outline still being drawn keeps the gesture, so its MOVE and UP arrive.
                    if (pendingFigure == null
                            || pendingFigure.isClosable() && ((AreaFigure)pendingFigure).isClosed()) {
                        // When not clickable, super.onTouchEvent returns false and the later MOVE
                        // and UP of this gesture are not delivered.
                        setClickable(false);
                    } else {
                        setClickable(true);
                    }
                    break;
                }
                setClickable(true);
                activeFigure.getLabel();

                break;
            case MotionEvent.ACTION_UP:
                if(pendingFigure != null && pendingFigure.isClosable()) {
                    if (pendingFigure.isClosable()){
                        pendingFigure.addPoint(point);
                        ((AreaFigure)pendingFigure).close();
                        pendingFigure = null;
                    }
                }

                if (activeFigure != null) {
                    // A point off the view misses the figure's bounds, so this hitTest clears its
                    // selection.
                    activeFigure.hitTest(new ProbeRenderer.FloatPoint(-100,-100));
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The drag is in progress.
                if (pendingFigure != null && pendingFigure.isClosable()){
                    if (pendingFigure.isClosable()){
                        pendingFigure.addPoint(point);
                        invalidate();
                    }
                } else  if (activeFigure != null && activeFigure.getLabel() != null) {
                    // Drags move only a figure whose getLabel is non-null.
                    activeFigure.moveTo(event.getX(), event.getY());
                    invalidate();
                }
                break;

        }

        return super.onTouchEvent(event);
    }
}
