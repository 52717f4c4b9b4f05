package com.mimero.smartvus3.swipe_list_view;

import android.widget.TextView;

import com.mimero.smartvus3.FrameData;

/** Views of one loin row (listview_item_loin). */
public class LoinItemHolder {
    public TextView idText, genderText, weightText, batchText, backfatText, loinDepthText, loinAreaText, farrowText, timeText;

    /** The area text that the viewer wrote into the trace's label when the outline was drawn ("--" when none). */
    public static String getArea(FrameData record) {
        String area = record.trace == null ? null : record.trace.getLabel();
        return area == null ? "--" : area;
    }
}
