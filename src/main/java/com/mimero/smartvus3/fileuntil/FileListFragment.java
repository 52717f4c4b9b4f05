/*
 * Lists the app's CSV folder in a list for a host activity that must implement
 * BackHandledInterface. onCreate loads the files in the external files "/CSV" directory into a
 * FileListAdapter. onCreateView binds that adapter to the inflated list, and onStart sets the
 * activity title and registers this fragment with the host. The adapter is built in onCreate
 * because the lifecycle runs onCreate before onCreateView needs it.
 */
package com.mimero.smartvus3.fileuntil;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mimero.smartvus.cn.R;

import java.io.File;
import java.util.List;

public class FileListFragment extends Fragment {
    private Activity activity;
    private FileListAdapter adapter;
    private View rootView;
    private ListView listView;
    private BackHandledInterface host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checking here surfaces a wrong host when the fragment is created, before onStart uses
        // host.
        if (!(getActivity() instanceof BackHandledInterface)){
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        }else{
            this.host = (BackHandledInterface)getActivity();
        }

    activity = getActivity();
    adapter = new FileListAdapter(activity);
        String csvPath = activity.getExternalFilesDir(null)+"/CSV";
        List<File> files = FileUtils.listCsvFilesAt(csvPath);
        // Null means the folder is missing or holds no matching files, and the adapter then stays
        // empty.
        if (files != null){
            adapter.clearFiles();
            adapter.addFiles(files);
            ExcelFragment fragment = new ExcelFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.file_view,container,false);
        this.listView = rootView.findViewById(R.id.file_lv);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MyFileActivity)activity).titleText.setText(getString(R.string.file_browser));
        host.setSelectedFragment(this);
    }
}
