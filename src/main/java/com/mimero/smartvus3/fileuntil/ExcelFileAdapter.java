/*
 * Lists the files of one folder, one row per file, with a name and a delete button hidden until
 * the row is swiped. A leftward move of more than 100 pixels shows the row's delete button, and a
 * rightward move of the same size hides it. swipedButton remembers the last button shown, so the
 * next touch on any row hides it. A tap, meaning a touch that ends less than 100 pixels sideways
 * from where it began, replaces file_fragment_layout with one shared CsvViewFragment and gives it
 * the tapped file. The touch start point is a single field shared by all rows.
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

public class ExcelFileAdapter extends BaseAdapter {
    private Context context;

    private List<File> files = new ArrayList<>();
    private float touchStartY;
    private float touchStartX = 0;

    private CsvViewFragment csvFragment;

    /**
     * Last delete button a swipe revealed; each new ACTION_DOWN hides it, so at most one stays
     * open between touches.
     */
    private Button swipedButton = null;

    public ExcelFileAdapter(Context context) {
        super();
        this.context = context;
        // One fragment instance serves every tap; each tap only changes its file.
        csvFragment = new CsvViewFragment();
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
        final ExcelViewHolder viewHolder;

        View v;
        if (convertView == null) {
            viewHolder = new ExcelViewHolder();
            v = View.inflate(context, R.layout.excel_item, null);
            viewHolder.nameText = v.findViewById(R.id.excel_name);
            viewHolder.deleteButton = v.findViewById(R.id.excel_btn_delete);
            v.setTag(viewHolder);
        }else {
            viewHolder = (ExcelViewHolder) convertView.getTag();
            v = convertView;
        }
        // rebound on every call so a recycled row deletes the file it currently shows
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The file is deleted on disk and dropped from the list, and notifyDataSetChanged
                // makes the list rebind its rows to the shorter list.
                FileUtils.deleteFile(files.get(position));
                files.remove(position);
                ExcelFileAdapter.this.notifyDataSetChanged();
                // Hidden because this row view will be rebound to another file, which would
                // otherwise show with the button already open.
                viewHolder.deleteButton.setVisibility(View.GONE);
            }
        });
        viewHolder.nameText
                .setText(files.get(position).getName());
        // A clickable view consumes ACTION_DOWN in its own onTouchEvent, which keeps the later
        // MOVE and UP events coming to this listener.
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
                        // Only horizontal travel counts: a touch starting at x=300 and ending at
                        // x=250 (50) opens the file, while ending at x=150 (150) counts as a swipe
                        // and opens nothing.
                        if (moveX < 100) {
                            FragmentTransaction transaction = ((Activity)context).getFragmentManager()
                                    .beginTransaction();
                            transaction.replace(R.id.file_fragment_layout, csvFragment);
                            transaction.addToBackStack("");
                            transaction.commitAllowingStateLoss();
                            // The commit only schedules the transaction, so this setFile still
                            // runs before the fragment's onCreateView reads the file.
                            csvFragment.setFile(files.get(position));
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // From a start at x=100, moving to x=250 gives 150 and hides the button;
                        // from x=300 to x=180 gives 120 below and shows it.
                        final float moveXm = event.getX() - touchStartX;
                        if (moveXm > 100) {
                            viewHolder.deleteButton.setVisibility(View.GONE);
                        }
                        final float moveXx = touchStartX - event.getX();
                        if (moveXx > 100) {
                            viewHolder.deleteButton.setVisibility(View.VISIBLE);
                            swipedButton = viewHolder.deleteButton;
                        }
                        break;
                }
                // Returning false hands the event on to the view's own touch handling.
                return false;
            }
        });
        return v;
    }

    private class ExcelViewHolder {
        public TextView nameText;
        public Button deleteButton;
    }
}
