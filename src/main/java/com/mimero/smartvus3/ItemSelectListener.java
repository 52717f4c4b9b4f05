/*
 * Callback that receives the index of an item when it is selected.
 */
package com.mimero.smartvus3;

public interface ItemSelectListener {
   void onItemSelected(int index);
}
