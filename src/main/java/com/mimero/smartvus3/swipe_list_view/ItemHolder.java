package com.mimero.smartvus3.swipe_list_view;

import android.widget.TextView;

/** Views of one pregnancy-state row (listview_item_pregstate). */
public class ItemHolder {
    public TextView idText, genderText, weightText, batchText, farrowText, stateText, noteText, timeText;
}
