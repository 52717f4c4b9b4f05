/*
 * Hosts the file browser as a window sized to part of the screen, with its fragments swapped
 * inside file_fragment_layout. It starts on a FileListFragment. Fragments report themselves
 * through setSelectedFragment, which shows the revert button on every fragment except the root
 * list. CsvViewFragment stores the file it shows through setCurrentFile. The share button sends
 * that file through a chooser, and back presses are ignored while the root list is in front.
 */
package com.mimero.smartvus3.fileuntil;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.mimero.smartvus.cn.R;

import java.io.File;

public class MyFileActivity extends Activity implements View.OnClickListener ,
        BackHandledInterface {

    private ImageView revertButton;
    /**
     * Protected so the fragments in this package can set the title and show or hide the share
     * button directly.
     */
    protected TextView titleText;
    protected ImageButton shareButton;

    private FileListFragment fileListFragment;

    private Fragment currentFragment;
    /**
     * Non-null only while a CSV file is on screen; the share button does nothing while it is null.
     */
    private File currentFile ;

    private void initViews() {
        revertButton = findViewById(R.id.file_revert);
        revertButton.setOnClickListener(this);
        titleText = findViewById(R.id.file_preview);
        shareButton = findViewById(R.id.file_share);
        shareButton.setOnClickListener(this);
        fileListFragment = new FileListFragment();
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.file_fragment_layout, fileListFragment);
        // The root list's transaction is also on the back stack, so popping it would leave the
        // container empty; onBackPressed blocks that.
        transaction.addToBackStack("");
        transaction.commitAllowingStateLoss();
    }

    /**
     * A null or missing file only shows a toast; otherwise a content URI from the same
     * FileProvider authority is sent as CSV through a chooser.
     */
    public static void shareFile(Context context, File file) {
        if (file == null || !file.exists()) {
            Toast.makeText(context, context.getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
            return;
        }else {

            Intent share = new Intent(Intent.ACTION_SEND);
            Uri data = FileProvider.getUriForFile(context,
                    "com.mimero.smartvus.cn.fileprovider", file);
            share.putExtra(Intent.EXTRA_STREAM, data);
            share.setType("text/comma-separated-values");
            // setFlags replaces all flags, so it must come before addFlags or the read grant would
            // be lost.
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(share, context.getString(R.string.share_file)));
        }
    }

    @Override
    public void setSelectedFragment(Fragment selectedFragment) {

        currentFragment = selectedFragment;

        // Identity check, so only the instance created in initViews counts as the root.
        if(selectedFragment == fileListFragment){
            revertButton.setVisibility(View.INVISIBLE);
        }else{
            revertButton.setVisibility(View.VISIBLE);
        }
    }

    public void setCurrentFile(File currentFile) {
        this.currentFile = currentFile;
    }

    @Override
    public void onBackPressed() {
        // While the root list is in front, back does nothing, so the list is never popped and the
        // activity is not closed by back.
        if(currentFragment == fileListFragment){
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.file_share:
               if(currentFile != null){
                   shareFile(MyFileActivity.this,currentFile);
               }
                break;
            case R.id.file_revert:
                // The revert button shares the back logic, including the block on the root list.
                this.onBackPressed();
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_activity);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        // For example, a display 1920 pixels tall gives a window 1152 pixels high, and 1080 pixels
        // wide gives 702.
        p.height = (int) (display.getHeight() * 0.6);   //高度设置为屏幕的0.6
        p.width = (int) (display.getWidth() * 0.65);    //宽度设置为屏幕的0.65
        getWindow().setAttributes(p);     //设置生效
        getWindow().setBackgroundDrawableResource(R.drawable.file_shape_background);
        // Called after setContentView, because the view lookups in initViews need the inflated
        // layout.
        initViews();
    }

}
