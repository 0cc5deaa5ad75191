/*
 * Binds the same kind of map rows as a list, but with an alternating background, a status line and
 * a tappable text view instead of a button. Rows are inflated once and their views kept in a
 * HoldView tag; each bind sets the background by position parity, writes the text fields and
 * colors the status from the "is_success" value. The status view's original text colors are saved
 * when the row is inflated so they can be restored for rows with no status. A tap starts
 * ClientDetailsActivity with fixed extras and a string-only copy of the row's map.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.db.CityDBManager;
import com.norterix.net.microsearchdoctor.order.ClientDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class TradeAdapter2 extends BaseAdapter {
	Context context;
	ArrayList<HashMap<String, Object>> datas;
	LayoutInflater layoutInflater;

	CityDBManager mDbManager;

	public TradeAdapter2(Context context, ArrayList<HashMap<String, Object>> datas) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView holdView;

		// Read before the recycle check; it is used only for binding the text fields below.
		HashMap<String, Object> map = datas.get(position);

		if (convertView == null) {
			holdView = new HoldView();
			convertView = layoutInflater.inflate(R.layout.item_trade2, null);
			holdView.aTvNum = (TextView) convertView.findViewById(R.id.tv_otem_trade_num2);
			holdView.aTvSex = (TextView) convertView.findViewById(R.id.tv_otem_trade_sex2);
			holdView.aTvPro = (TextView) convertView.findViewById(R.id.tv_otem_trade_project2);
			holdView.aTvCity = (TextView) convertView.findViewById(R.id.tv_otem_trade_city2);
			holdView.aTvBudget = (TextView) convertView.findViewById(R.id.tv_otem_trade_budget2);
			holdView.state = (TextView) convertView.findViewById(R.id.state2);
			// Saved once per inflated row, before any status color is applied, so it holds the
			// layout's own colors.
			holdView.stateColors = holdView.state.getTextColors();

			holdView.aBtnScanner = (TextView) convertView.findViewById(R.id.btn_item_trade_scanner2);

			convertView.setTag(holdView);
			// Parity is set on both branches because a reused view may come from a row of the
			// other parity; a view first inflated for position 0 and reused for position 3 must
			// switch from the even color to the odd one.
			if (position % 2 == 0) {
				convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
			} else {
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}

		} else {
			if (position % 2 == 0) {
				convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
			} else {
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			holdView = (HoldView) convertView.getTag();
		}
		// Rebind on every call so recycled rows open the item they now show
		holdView.aBtnScanner.setOnClickListener(new ClickListen(position));

		if (map.get("number") != null) {
			holdView.aTvNum.setText("编号：" + map.get("number").toString().trim());
		} else {
			holdView.aTvNum.setText("编号：");
		}
		if (map.get("sex") != null) {
			// A present sex or city is shown bare, with no label; the label appears only when the
			// value is missing.
			holdView.aTvSex.setText(map.get("sex").toString().trim());
		} else {
			holdView.aTvSex.setText("性别：");
		}
		if (map.get("city") != null) {
			holdView.aTvCity.setText(map.get("city").toString().trim());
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
		if (map.get("is_success") != null) {

			// The stored Object is compared with the String "1", so only a value equal to that
			// string counts as success; an Integer 1 or any other value, such as "0", goes to the
			// failure branch.
			if (map.get("is_success").equals("1")) {
				holdView.state.setText("状态：预约成功");
				holdView.state.setTextColor(Color.parseColor("#05785c"));
			} else {
				holdView.state.setText("状态：预约失败");
				holdView.state.setTextColor(Color.RED);
			}
		} else {
			holdView.state.setText("状态：");
			// Restores the saved colors, since a recycled row may still carry green or red from
			// its last status.
			holdView.state.setTextColor(holdView.stateColors);
		}
		return convertView;
	}

	/**
	 * Tied to one position when bound and reads the row from datas when tapped.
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
			HashMap<String, Object> map = new HashMap<String, Object>(datas.get(position));
			Log.d("ww", map.toString());
			Set<String> keys = map.keySet();
			// A copy of the row's map is converted to strings, so the adapter's own data stays.
			// Null becomes "null". Overwriting existing keys keeps the key-set iteration valid.
			for (String key : keys)
				map.put(key, "" + map.get(key));
			// The converted copy is sent, leaving the adapter's map with its original value types.
			mIntent.putExtra("map", map);
			context.startActivity(mIntent);
		}
	}

	/**
	 * aBtnScanner is a TextView here; it is clickable only through the listener set in getView.
	 */
	class HoldView {
		TextView aTvNum;
		TextView aTvSex;
		TextView aTvPro;
		TextView aTvCity;
		TextView aTvBudget;
		TextView state;
		ColorStateList stateColors;
		TextView aBtnScanner;
	}
}
