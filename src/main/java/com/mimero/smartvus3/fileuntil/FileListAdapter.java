/*
 * Lists folders, one row per folder, with a name and a delete button hidden until the row is
 * swiped. A leftward move of more than 100 pixels shows the row's delete button, and a rightward
 * move of the same size hides it. swipedButton keeps the last button shown so that the next
 * touch-down on any row hides it again. A tap, meaning a touch that ends less than 100 pixels
 * sideways from its start, replaces file_fragment_layout with one shared ExcelFragment and hands
 * it the tapped folder. touchStartX is one field shared by all rows.
 */
package com.mimero.smartvus3.fileuntil;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mimero.smartvus.cn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
    private Context context;

    private List<File> files = new ArrayList<>();
    private float touchStartY;
    private float touchStartX = 0;

    /**
     * A single ExcelFragment is reused for every folder tapped; only its folder changes.
     */
    private ExcelFragment fileFragment;

    /**
     * Delete button most recently shown by a swipe; cleared from view on the next ACTION_DOWN.
     */
    private Button swipedButton = null;

    public FileListAdapter(Context context) {
        super();
        this.context = context;
        fileFragment = new ExcelFragment();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addFiles(List<File> files) {
        this.files.addAll(files);
    }

    public  void clearFiles(){
        this.files.clear();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FileViewHolder viewHolder;

        View v;
        if (convertView == null) {
            viewHolder = new FileViewHolder();
            v = View.inflate(context, R.layout.file_item, null);
            viewHolder.nameText = v.findViewById(R.id.file_name);
            viewHolder.deleteButton = v.findViewById(R.id.file_btn_delete);
            v.setTag(viewHolder);
        } else {
            viewHolder = (FileViewHolder) convertView.getTag();
            v = convertView;
        }
        // rebound on every call so a recycled row deletes the folder it currently shows
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole folder is removed on disk through FileUtils, then dropped from the
                // list, and the list is redrawn to match.
                FileUtils.deleteDirectory(files.get(position));
                files.remove(position);
                FileListAdapter.this.notifyDataSetChanged();
                // The row view is recycled for the next folder, so the button is closed here or it
                // would stay open there.
                viewHolder.deleteButton.setVisibility(View.GONE);
            }
        });
        viewHolder.nameText.setText(files.get(position).getName());
        // Being clickable, the view consumes ACTION_DOWN, so this listener keeps receiving the
        // MOVE and UP events of the same touch.
        v.setClickable(true);
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        if (null != swipedButton) {
                            swipedButton.setVisibility(View.GONE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        final float moveX = Math.abs(touchStartX - event.getX());
                        // Vertical travel is ignored: a touch from x=200 to x=260 (60) opens the
                        // folder, one from x=200 to x=50 (150) does not.
                        if (moveX < 100) {
                            FragmentTransaction transaction = ((Activity)context).getFragmentManager()
                                    .beginTransaction();
                            transaction.replace(R.id.file_fragment_layout, fileFragment);
                            transaction.addToBackStack("");
                            transaction.commitAllowingStateLoss();
                            // The commit is only queued, so the folder is set before
                            // ExcelFragment's onCreateView lists it.
                            fileFragment.setFile(files.get(position));
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moving right by more than 100 pixels hides the button; e.g. a start at
                        // x=100 and a move to x=250 gives 150.
                        final float moveXm = event.getX() - touchStartX;
                        if (moveXm > 100) {
                            viewHolder.deleteButton.setVisibility(View.GONE);
                        }
                        // Moving left by more than 100 pixels shows it and records it, e.g. from
                        // x=300 to x=180 gives 120.
                        final float moveXx = touchStartX - event.getX();
                        if (moveXx > 100) {
                            viewHolder.deleteButton.setVisibility(View.VISIBLE);
                            swipedButton = viewHolder.deleteButton;
                        }
                        break;
                }
                // Returning false lets the view's own touch handling run as well.
                return false;
            }
        });
        return v;
    }

    private class FileViewHolder {
        public TextView nameText;
        public Button deleteButton;
    }
}
