/*
 * Feeds a ListView with the rows of a parsed CSV file, one row per list item. Each row is a list
 * of string fields. Field i goes into the i-th text view of the csvdata_item layout, in the fixed
 * order built in getView. Text views are found once per inflated item and cached in a
 * CsvViewHolder stored as the view's tag, so recycled items skip findViewById.
 */
package com.mimero.smartvus3.fileuntil;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mimero.smartvus.cn.R;

import java.util.ArrayList;
import java.util.List;

public class CsvDataAdapter extends BaseAdapter {
	private Context context;

	/**
	 * Each inner list is one CSV line split into fields; rows may hold different numbers of
	 * fields.
	 */
	private List<List<String>> rows = new ArrayList<>();

	public CsvDataAdapter(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Appends without calling notifyDataSetChanged, so a list that already shows rows must be
	 * notified by the caller.
	 */
	public void addRows(List<List<String>> rowList){
		rows.addAll(rowList);
	}

	public  void clearRows(){
		rows.clear();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled convertViews always carry a CsvViewHolder tag, because this method alone
		// inflates items and sets that tag.
		CsvViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new CsvViewHolder();
			convertView = View.inflate(context, R.layout.csvdata_item, null);
			viewHolder.idText = convertView.findViewById(R.id.csv_data_id);
			viewHolder.sexText = convertView.findViewById(R.id.csv_data_sex);
			viewHolder.weightText = convertView.findViewById(R.id.csv_data_weight);
			viewHolder.batchText = convertView.findViewById(R.id.csv_data_batch);
			viewHolder.backfatText = convertView.findViewById(R.id.csv_data_backfat);
			viewHolder.loinDepthText = convertView.findViewById(R.id.csv_data_loindepth);
			viewHolder.loinAreaText = convertView.findViewById(R.id.csv_data_loinarea);
			viewHolder.pregnancyText = convertView.findViewById(R.id.csv_data_pregstate);
			viewHolder.farrowText = convertView.findViewById(R.id.csv_data_farrow);
			viewHolder.dateText = convertView.findViewById(R.id.csv_data_date);
			viewHolder.noteText = convertView.findViewById(R.id.csv_data_note);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CsvViewHolder) convertView.getTag();
		}
		// The list order fixes the column mapping: field 0 goes to the id text, field 1 to sex, up
		// to field 10 for the note.
		List<TextView> views = new ArrayList<>();
		views.add(viewHolder.idText);
		views.add(viewHolder.sexText);
		views.add(viewHolder.weightText);
		views.add(viewHolder.batchText);
		views.add(viewHolder.backfatText);
		views.add(viewHolder.loinDepthText);
		views.add(viewHolder.loinAreaText);
		views.add(viewHolder.pregnancyText);
		views.add(viewHolder.farrowText);
		views.add(viewHolder.dateText);
		views.add(viewHolder.noteText);

		// One field per view: a view past the row's last field is cleared, so a recycled row keeps
		// no earlier text, and fields past the eleventh are not shown.
		for (int i = 0; i < views.size(); i++) {
			// For example, the row ["A12","F","118"] fills id, sex and weight and leaves the other
			// eight views empty.
			views.get(i).setText(i < rows.get(position).size() ? rows.get(position).get(i) : "");
		}
		
		return convertView;
	}

	private class CsvViewHolder {
		TextView idText;
		TextView sexText;
		TextView weightText;
		TextView batchText;
		TextView backfatText;
		TextView loinDepthText;
		TextView loinAreaText;
		TextView pregnancyText;
		TextView farrowText;
		TextView dateText;
		TextView noteText;
	}
}
