/*
 * Binds the caller's trade list to R.layout.item_trade rows, showing number, own bid, sex, city,
 * project and budget, with empty fallbacks when a key is missing. Rows are reused through a
 * HoldView tag, and each bind gives the row's button a ClickListen holding the current position. A
 * click opens ClientDetailsActivity with fixed "type" and "isFormPerson" extras and the item's
 * map, after turning every value in the map into a string.
 */
package com.norterix.net.microsearchdoctor.adapter.copy;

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

public class TradeAdapter extends BaseAdapter {
	ArrayList<HashMap<String, Object>> datas;
	LayoutInflater layoutInflater;
	Context context;
	CityDBManager mDbManager;

	public TradeAdapter(Context context, ArrayList<HashMap<String, Object>> datas) {
		this.context = context;
		this.datas = datas;
		layoutInflater = LayoutInflater.from(context);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView holdView = null;
		if (convertView == null) {
			holdView = new HoldView();
			convertView = layoutInflater.inflate(R.layout.item_trade, null);
			holdView.aTvNum = (TextView) convertView.findViewById(R.id.tv_otem_trade_num);
			holdView.aTvSex = (TextView) convertView.findViewById(R.id.tv_otem_trade_sex);
			holdView.aTvPro = (TextView) convertView.findViewById(R.id.tv_otem_trade_project);
			holdView.aTvPrice = (TextView) convertView.findViewById(R.id.tv_otem_trade_price);
			holdView.aTvCity = (TextView) convertView.findViewById(R.id.tv_otem_trade_city);
			holdView.aTvBudget = (TextView) convertView.findViewById(R.id.tv_otem_trade_budget);
			holdView.aBtnScanner = (Button) convertView.findViewById(R.id.btn_item_trade_scanner);
			convertView.setTag(holdView);
		} else {
			holdView = (HoldView) convertView.getTag();
		}
		// Set on every bind, not only on inflation, so a recycled button opens the item now shown
		// at this position.
		holdView.aBtnScanner.setOnClickListener(new ClickListen(position));
		HashMap<String, Object> map = datas.get(position);
		if (map.get("number") != null) {
			holdView.aTvNum.setText("编号：" + map.get("number").toString().trim());
		} else {
			holdView.aTvNum.setText("编号：");
		}
		if (map.get("my_bid") != null) {
			holdView.aTvPrice.setText("我的竞价：" + map.get("my_bid").toString().trim() + "元");
		} else {
			// Without my_bid the label keeps its currency suffix and shows no amount.
			holdView.aTvPrice.setText("我的竞价： 元");
		}
		if (map.get("sex") != null) {
			holdView.aTvSex.setText("性别：" + map.get("sex").toString().trim());
		} else {
			holdView.aTvSex.setText("性别：");
		}
		if (map.get("city") != null) {
			holdView.aTvCity.setText("城市：" + map.get("city").toString().trim());
		} else {
			holdView.aTvCity.setText("城市：");
		}
		if (map.get("project_name") != null) {
			holdView.aTvPro.setText("项目：" + map.get("project_name").toString().trim());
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

	class HoldView {
		TextView  aTvNum, aTvSex, aTvPro, aTvPrice, aTvCity, aTvBudget;

		Button aBtnScanner;
	}

	/**
	 * Keeps only the position and looks the map up in datas at click time, so it sees whatever
	 * item sits at that index then.
	 */
	class ClickListen implements View.OnClickListener {
		int position;

		public ClickListen(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ClientDetailsActivity.class);
			intent.putExtra("type", "1");
			intent.putExtra("isFormPerson", "yes");
			HashMap<String, Object> map = datas.get(position);
			Log.d("ww", map.toString());
			// Each value becomes "" + value, so 300 becomes "300" and null becomes "null". Only
			// existing keys are put, so iterating keySet is allowed, and the converted values stay
			// in datas.
			for (String ss : map.keySet()) {
				map.put(ss, "" + map.get(ss));
			}
			Log.d("ww", map.toString());
			// HashMap is Serializable, so the whole converted map travels as the "map" extra.
			intent.putExtra("map", map);
			context.startActivity(intent);

		}
	}
}
