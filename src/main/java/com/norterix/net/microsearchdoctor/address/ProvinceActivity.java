/*
 * Runs a three-step region picker in one ListView. The rows for the current level come from the
 * city database, and their name fields fill the adapter's string list. The id of the tapped row
 * selects the next level's query. The level field and the rows list always describe what is on
 * screen, so each tap is read against them.
 */
package com.norterix.net.microsearchdoctor.address;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.db.CityDBManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择地区: one list that shows the provinces, then the cities of the tapped province, then the
 * areas of the tapped city. Tapping an area returns result code 10010 with its area_id as "id".
 */
public class ProvinceActivity extends Activity implements OnItemClickListener {
	/**
	 * This value is sent as the result code in place of RESULT_OK, so the caller must compare
	 * against it.
	 */
	private static final int RESULT_AREA = 10010;
	/** 1 provinces, 2 cities, 3 areas. */
	private int level = 1;
	private ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
	private final ArrayList<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private CityDBManager db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_province);
		db = new CityDBManager(this);
		ListView list = (ListView) findViewById(R.id.province_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		show(1, db.getRovinceList());
	}

	/**
	 * Sets the level and the rows before refreshing, because the click handler reads both to
	 * decide what a tap means. names is the adapter's own backing list, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	private void show(int level, ArrayList<HashMap<String, Object>> rows) {
		this.level = level;
		this.rows = rows;
		names.clear();
		for (HashMap<String, Object> row : rows) {
			names.add(DataUtils.getString(row, "name"));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String rowId = DataUtils.getString(rows.get(position), "id");
		if (level == 1) {
			show(2, db.getCityList(rowId));
		} else if (level == 2) {
			show(3, db.getAreaList(rowId));
		} else {
			Intent intent = new Intent();
			intent.putExtra("id", rowId);
			setResult(RESULT_AREA, intent);
			finish();
		}
	}
}
