/*
 * Exports a CSV through RecordDatabase into the app's external CSV folder and appends two
 * hand-made rows. It then walks MyFileActivity's three lists by tapping rows: folders, then files
 * in a folder, then the rows of a file. Along the way it checks how rows are bound, shares the
 * file, and deletes the file and then the folder. row() binds a view straight from a list's
 * adapter, and tap() sends a touch pair and idles the looper, so each step sees the list the last
 * tap opened.
 */
package com.mimero.smartvus3.fileuntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mimero.smartvus.cn.R;
import com.mimero.smartvus3.RecordDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

@RunWith(RobolectricTestRunner.class)
public class MyFileActivityTest {
    private MyFileActivity activity;

    /** The row view of a list, as the adapter binds it. */
    private View row(int listId, int position) {
        ListView list = activity.findViewById(listId);
        // A null convertView makes the adapter build a fresh view, so no earlier binding shows
        // through.
        return list.getAdapter().getView(position, null, list);
    }

    private void tap(View row) {
        long t = SystemClock.uptimeMillis();
        // A down, then an up 50 ms later and 2 pixels to the side, makes a short tap rather than a
        // long press or a drag.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 12, 10, 0));
        // Lets the click that the view posts on the up event run before the next lookup.
        ShadowLooper.idleMainLooper();
    }

    /** What the revert button's super.onBackPressed does on a device; Robolectric's only finishes. */
    private void back() {
        // popBackStackImmediate goes back one fragment at once, returning the screen to the
        // previous list.
        activity.getFragmentManager().popBackStackImmediate();
    }

    @Test
    public void listsShowsSharesAndDeletesAnExportedCsv() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new RecordDatabase(context).exportCsv("herd");
        // Takes the first entry each time, expecting exportCsv to make one folder holding one
        // file.
        File folder = new File(context.getExternalFilesDir(null), "CSV").listFiles()[0];
        File csv = folder.listFiles()[0];
        // a row with a twelfth field, and a short row after it
        Files.write(csv.toPath(), "A1,F,90,B1,2.0mm,3.0mm,4.0,--,1,2026-01-02,fed,extra\r\nA2,M\r\n".getBytes(),
                StandardOpenOption.APPEND);

        activity = Robolectric.buildActivity(MyFileActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(folder.getName(), ((TextView) row(R.id.file_lv, 0).findViewById(R.id.file_name)).getText());
        tap(row(R.id.file_lv, 0));
        assertEquals(csv.getName(), ((TextView) row(R.id.excel_lv, 0).findViewById(R.id.excel_name)).getText());
        tap(row(R.id.excel_lv, 0));
        TextView cell = row(R.id.csv_data_lv, 0).findViewById(R.id.csv_data_note);
        // Row 0, as written by exportCsv, is expected to show the note_db string in its note cell.
        assertEquals(context.getString(R.string.note_db), cell.getText().toString());
        ListView table = activity.findViewById(R.id.csv_data_lv);
        // Row 1 is the appended twelve-field row; its note is the eleventh field, "fed", so the
        // twelfth field is left out.
        View longRow = table.getAdapter().getView(1, null, table);
        assertEquals("fed", ((TextView) longRow.findViewById(R.id.csv_data_note)).getText().toString());
        // a recycled row view keeps none of the longer row's fields
        View shortRow = table.getAdapter().getView(2, longRow, table);
        assertEquals("M", ((TextView) shortRow.findViewById(R.id.csv_data_sex)).getText().toString());
        assertEquals("", ((TextView) shortRow.findViewById(R.id.csv_data_note)).getText().toString());

        activity.findViewById(R.id.file_share).performClick();
        // The share goes out wrapped in a chooser, whose EXTRA_INTENT holds the send intent
        // itself.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's FileProvider authority rather than a plain
        // file path.
        assertEquals("com.mimero.smartvus.cn.fileprovider", uri.getAuthority());

        // Back from the rows to the file list, whose delete button removes the CSV.
        back();
        row(R.id.excel_lv, 0).findViewById(R.id.excel_btn_delete).performClick();
        assertFalse(csv.exists());
        // Back again to the folder list, so the folder can be deleted once its file is gone.
        back();
        row(R.id.file_lv, 0).findViewById(R.id.file_btn_delete).performClick();
        assertFalse(folder.exists());
    }
}
