package com.mimero.smartvus3.swipe_list_view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.List;
import java.util.WeakHashMap;

/**
 * List adapter whose rows show a menu of action views (edit, delete) when swiped left; a swipe to
 * the right hides it again. Subclasses build each row in getView and call bindPosition, resetMenu
 * and addMenuItem on it. The row's root view must be a horizontal LinearLayout; the menu is added
 * at its end.
 */
public abstract class SwipeListAdapter<T> extends BaseAdapter {

    public interface OnItemSwipeListener {
        void onItemSwipe(int position, View itemView);
    }

    public interface OnItemActionListener {
        void onItemAction(int position, View childView);
    }

    protected Context context;
    private List<T> data;
    private OnItemSwipeListener swipeListener;
    private OnItemActionListener actionListener;
    private final WeakHashMap<View, Integer> positions = new WeakHashMap<>();
    private final WeakHashMap<View, LinearLayout> menus = new WeakHashMap<>();

    public SwipeListAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setOnItemSwipeListener(OnItemSwipeListener listener) {
        swipeListener = listener;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        actionListener = listener;
    }

    /** Ties the row to its list position and lets a horizontal swipe open or close its menu. */
    public void bindPosition(View itemView, final int position) {
        positions.put(itemView, position);
        final int slop = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
        itemView.setOnTouchListener(new View.OnTouchListener() {
            float downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    float dx = event.getX() - downX;
                    if (dx < -slop) {
                        showMenu(v, true);
                        if (swipeListener != null) swipeListener.onItemSwipe(position, v);
                    } else if (dx > slop) {
                        showMenu(v, false);
                    }
                }
                return true;
            }
        });
    }

    /** Hides the row's menu and removes its action views. */
    public void resetMenu(View itemView) {
        LinearLayout menu = menus.get(itemView);
        if (menu != null) {
            menu.removeAllViews();
            menu.setVisibility(View.GONE);
        }
    }

    /** Adds an action view to the row's menu; a click on it reports its row and the view itself. */
    public void addMenuItem(final View itemView, View child) {
        LinearLayout menu = menus.get(itemView);
        if (menu == null) {
            menu = new LinearLayout(context);
            menu.setOrientation(LinearLayout.HORIZONTAL);
            menu.setVisibility(View.GONE);
            ((ViewGroup) itemView).addView(menu, new ViewGroup.LayoutParams(-2, -1));
            menus.put(itemView, menu);
        }
        menu.addView(child);
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer position = positions.get(itemView);
                if (actionListener != null && position != null) actionListener.onItemAction(position, v);
            }
        });
    }

    private void showMenu(View itemView, boolean show) {
        LinearLayout menu = menus.get(itemView);
        if (menu != null) menu.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
