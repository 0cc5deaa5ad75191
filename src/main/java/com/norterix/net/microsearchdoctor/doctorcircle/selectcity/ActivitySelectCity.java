/*
 * A two-level picker shown in one ListView. The field rows holds the province list first and then
 * that province's cities, and cities records which level is showing. List position p reads
 * rows.get(p - 1), because position 0 is the fixed "不限" entry.
 */
package com.norterix.net.microsearchdoctor.doctorcircle.selectcity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norterix.net.microsearchdoctor.db.CityDBManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择城市：先列省份，再列该省城市；首行“不限”。选定后以结果码 99 返回 lngCityName 与 cityid（不限为空串）。
 */
public class ActivitySelectCity extends Activity implements AdapterView.OnItemClickListener {
	private ListView listView;
	private ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
	/**
	 * False while provinces are shown. Once it is true, any tap ends the activity with a result.
	 */
	private boolean cities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		listView.setOnItemClickListener(this);
		setContentView(listView);
		show(new CityDBManager(this).getRovinceList());
	}

	private void show(ArrayList<HashMap<String, Object>> list) {
		rows = list;
		ArrayList<String> names = new ArrayList<String>();
		names.add("不限");
		for (HashMap<String, Object> row : rows) {
			names.add(String.valueOf(row.get("name")));
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A province tap swaps in its cities and returns. Example: position 3 loads the cities for
		// the id in rows.get(2). "不限" at either level, or any city, falls through to the result.
		if (position > 0 && !cities) {
			cities = true;
			show(new CityDBManager(this).getCityList(String.valueOf(rows.get(position - 1).get("id"))));
			return;
		}
		Intent data = new Intent();
		// On the province level only "不限" gets here, so both extras are "" in that case.
		data.putExtra("lngCityName", position == 0 ? "" : String.valueOf(rows.get(position - 1).get("name")));
		data.putExtra("cityid", position == 0 ? "" : String.valueOf(rows.get(position - 1).get("id")));
		setResult(99, data);
		finish();
	}
}
