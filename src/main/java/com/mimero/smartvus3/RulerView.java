package com.mimero.smartvus3;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Numeric ruler over the kept frames: the picker's items are the values min, min + step ... max,
 * and the listener gets the value under the centre tick.
 */
public class RulerView extends PlayPickerView {

    public interface OnValueChangeListener {
        void onValueChanged(float value);
    }

    private OnValueChangeListener valueListener;
    private float min = 0;
    private float step = 1;
    private boolean editable = true;

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(String item, int index) {
                if (valueListener != null) {
                    valueListener.onValueChanged(min + index * step);
                }
            }
        });
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        valueListener = listener;
    }

    /**
     * Sets the values from min to max by step and moves to value; animate eases the wheel there.
     */
    public void setRange(float value, float min, float max, float step, boolean animate) {
        this.min = min;
        this.step = step;
        List<String> items = new ArrayList<>();
        for (float v = min; v <= max; v += step) {
            items.add(String.valueOf(v));
        }
        setData(items);
        moveTo(value, animate, false);
    }

    /**
     * With notify the listener gets the value: at once, or when an animated move settles.
     */
    public void moveTo(float value, boolean animate, boolean notify) {
        select(Math.round((value - min) / step), animate);
        if (notify && !animate && valueListener != null) {
            valueListener.onValueChanged(value);
        }
    }

    /**
     * Stops any scrolling and leaves the wheel on its value.
     */
    public void reset() {
        stop();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        setClickable(editable && isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setClickable(enabled && editable);
    }
}
