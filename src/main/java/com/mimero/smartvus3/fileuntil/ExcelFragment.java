/*
 * Shows the contents of one folder in a list backed by an ExcelFileAdapter. The folder comes from
 * setFile, which must be called before the view is created. onCreateView fills the adapter with
 * the list that FileUtils.listFilteredFiles returns for it. onStart casts the host to
 * MyFileActivity to show the folder name as the title, then reports this fragment as selected.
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

public class ExcelFragment extends Fragment {

    private ListView listView;
    private ExcelFileAdapter adapter;
    private View rootView;
    private Activity activity;

    private File file;
    private BackHandledInterface backHandler;

    public void setFile(File f){
        this.file = f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must implement BackHandledInterface, or creation fails here.
        if(!(getActivity() instanceof BackHandledInterface)){
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        } else {
            backHandler = (BackHandledInterface) getActivity();
        }
        activity = getActivity();
        // Made once per fragment instance, so the same adapter serves every view this fragment
        // builds.
        adapter = new ExcelFileAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.excel_view, container, false);

        listView = rootView.findViewById(R.id.excel_lv);
        listView.setAdapter(adapter);
        if(file!=null){
            List<File> files = FileUtils.listFilteredFiles(this.file);
            // A null result leaves the adapter's existing entries in place.
            if(files!=null) {
                // Cleared first because the adapter outlives each rebuilt view, and adding again
                // would list every file twice.
                adapter.clearFiles();
                adapter.addFiles(files);
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        ((MyFileActivity)activity).titleText.setText(file.getName());
        backHandler.setSelectedFragment(this);
    }
}
