/*
 * Shows one CSV file as a list of rows. The file comes from setFile, which must be called before
 * the view is created. onCreateView reads the file line by line into field lists for a
 * CsvDataAdapter. onStart and onStop cast the host to MyFileActivity to set the title and current
 * file and to show or hide the share button. onCreate requires a host that implements
 * BackHandledInterface, and onStart reports this fragment through it.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvViewFragment extends Fragment {

    private ListView listView;
    private CsvDataAdapter adapter;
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
        // Fails at creation if the host cannot take the back-handling callback, rather than later
        // in onStart.
        if(!(getActivity() instanceof BackHandledInterface)){
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        } else {
            backHandler = (BackHandledInterface) getActivity();
        }

        activity = getActivity();

        // The adapter is made once per fragment instance, so it outlives each view that
        // onCreateView builds.
        adapter = new CsvDataAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.csvdata_view, container, false);

        listView = rootView.findViewById(R.id.csv_data_lv);
        listView.setAdapter(adapter);

        if(file != null){
            List<List<String>> rows = new ArrayList<>();

            try {
                InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(
                        file));
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line;
                List<String> row;
                while ((line = reader.readLine()) != null) {
                    // Split on commas first; String.split drops trailing empty fields, so "a,b,,"
                    // gives [a, b].
                    row = Arrays.asList(line.split(","));
                    // A line with no comma comes back as a single field, so it is split again on
                    // semicolons, e.g. "a;b;c" gives [a, b, c]; an empty line stays as one empty
                    // field.
                    if (row.size() <= 1) {
                        row = Arrays.asList(line.split(";"));
                    }
                    rows.add(row);
                }
                inputStreamReader.close();
                reader.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Needed because the adapter survives when the fragment's view is rebuilt, and adding
            // again would duplicate every row.
            adapter.clearRows();
            adapter.addRows(rows);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        ((MyFileActivity)activity).titleText.setText(file.getName());
        ((MyFileActivity)activity).setCurrentFile(file);
        ((MyFileActivity)activity).shareButton.setVisibility(View.VISIBLE);
        // Tells the host the CSV view is in front, which makes the revert button visible.
        backHandler.setSelectedFragment(this);
    }

    @Override
    public void onStop() {
        ((MyFileActivity)activity).setCurrentFile(null);
        ((MyFileActivity)activity).shareButton.setVisibility(View.INVISIBLE);
        super.onStop();
    }
}
