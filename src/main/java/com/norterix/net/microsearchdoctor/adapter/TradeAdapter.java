/*
 * Turns a list of string-keyed maps into list rows that show a number, sex, project, bid, city and
 * budget, each read from the map by key and put after a fixed label. getView inflates the row
 * layout only for a new row and keeps its views in a HoldView stored as the view's tag, so a
 * recycled row skips the lookups. Each row's button gets a ClickListen tied to that row's
 * position. A tap starts ClientDetailsActivity with two fixed extras and a copy of that row's map
 * in which every value is a string.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.db.CityDBManager;
import com.norterix.net.microsearchdoctor.order.ClientDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class TradeAdapter extends BaseAdapter {

	Context context;
	/**
	 * The caller's list itself, not a copy; each position passed to getView and ClickListen
	 * indexes into it.
	 */
	ArrayList<HashMap<String, Object>> datas;
	LayoutInflater layoutInflater;
	CityDBManager mDbManager;

	public TradeAdapter(Context context, ArrayList<HashMap<String, Object>> datas) {
		this.context = context;
		this.datas = datas;
		this.layoutInflater = LayoutInflater.from(context);
		mDbManager = new CityDBManager(context);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever rows are inserted or removed earlier
		// in the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView holdView;
		if (convertView == null) {
			holdView = new HoldView();
			convertView = layoutInflater.inflate(R.layout.item_trade, null);
			holdView.aTvNum = (TextView) convertView
					.findViewById(R.id.tv_otem_trade_num);
			holdView.aTvSex = (TextView) convertView
					.findViewById(R.id.tv_otem_trade_sex);
			holdView.aTvPro = (TextView) convertView
					.findViewById(R.id.tv_otem_trade_project);
			holdView.aTvPrice = (TextView) convertView
					.findViewById(R.id.tv_otem_trade_price);
			holdView.aTvCity = (TextView) convertView
					.findViewById(R.id.tv_otem_trade_city);
			holdView.aTvBudget = (TextView) convertView
					.findViewById(R.id.tv_otem_trade_budget);

			holdView.aBtnScanner = (Button) convertView
					.findViewById(R.id.btn_item_trade_scanner);

			// The holder stored here is what the else branch reads back when the view is reused.
			convertView.setTag(holdView);
		} else {
			holdView = (HoldView) convertView.getTag();
		}
		// Rebind on every call so recycled rows open the item they now show
		holdView.aBtnScanner.setOnClickListener(new ClickListen(position));

		HashMap<String, Object> map = datas.get(position);

		// Each field sets text on both branches, so a recycled row never keeps the previous row's
		// value; a present value is turned to a string and trimmed, e.g. " 12 " is shown as the
		// label followed by 12.
		if (map.get("number") != null) {
			holdView.aTvNum.setText("编号：" + map.get("number").toString().trim());
		} else {
			holdView.aTvNum.setText("编号：");
		}
		if (map.get("my_bid") != null) {
			holdView.aTvPrice.setText("我的竞价：" + map.get("my_bid").toString().trim()
					+ "元");
		} else {
			// With no bid the currency suffix still appears, after a space.
			holdView.aTvPrice.setText("我的竞价："+" 元");
		}
		
		if (map.get("sex") != null) {
			holdView.aTvSex.setText("性别：" + map.get("sex").toString().trim());
		} else {
			holdView.aTvSex.setText("性别：");
		}
		if (map.get("city") != null) {
			holdView.aTvCity.setText("城市："
					+ map.get("city").toString().trim());
		} else {
			holdView.aTvCity.setText("城市：");
		}
		
		if (map.get("project_name") != null) {
			holdView.aTvPro.setText("项目："
					+ map.get("project_name").toString().trim());
		} else {
			holdView.aTvPro.setText("项目：");
		}

		if (map.get("budget") != null) {
			holdView.aTvBudget.setText("预算：" + map.get("budget").toString().trim());
		} else {
			holdView.aTvBudget.setText("预算：");
		}
		return convertView;
	}

	/**
	 * Holds only the position and reads the row from datas at click time, so the map sent is
	 * whatever sits at that index when tapped.
	 */
	class ClickListen implements View.OnClickListener {

		int position;

		public ClickListen(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent mIntent;

			mIntent = new Intent(context, ClientDetailsActivity.class);
			mIntent.putExtra("type", "1");
			mIntent.putExtra("isFormPerson", "yes");
			// HashMap is Serializable, so after conversion the map can be put into the Intent as
			// one extra, and the receiver gets only string values.
			HashMap<String, Object> map = new HashMap<String, Object>(datas.get(position));
			Log.d("ww", map.toString());
			Set<String> keys = map.keySet();
			// Every value in a copy of the row's map is replaced by its string form, so the
			// adapter's own data stays. A null value becomes the text "null". Only existing
			// keys are overwritten, which is not a structural change, so iterating the key set
			// stays valid.
			for (String key : keys)
				map.put(key, "" + map.get(key));
			Log.d("ww", map.toString());
			mIntent.putExtra("map", map);
			context.startActivity(mIntent);
		}
	}

	/**
	 * Caches the row's child views so getView looks them up once per inflated row.
	 */
	class HoldView {
		TextView aTvNum;
		TextView aTvSex;
		TextView aTvPro;
		TextView aTvPrice;
		TextView aTvCity;
		TextView aTvBudget;
		Button aBtnScanner;
	}
}
