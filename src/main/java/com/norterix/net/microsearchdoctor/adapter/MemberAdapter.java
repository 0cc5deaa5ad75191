/*
 * Shows members with checkboxes and tracks the picks in three string-keyed maps. ids and names
 * collect checked user ids and member names as boxes change. selects gets new keys only from
 * selectCheckedAll and holds a select-all state per id that overrides ids when a row is bound.
 * getView tags each checkbox with its row's id and position, then forces the shared listener to
 * run with the row's state. getIds and getNames hand back the live maps.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.db.CityDBManager;
import com.norterix.net.microsearchdoctor.order.ClientDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MemberAdapter extends BaseAdapter {
		Boolean flag;
		String userid;
		/**
		 * Caller's list, held without copying; the position tag on each checkbox indexes into it.
		 */
		ArrayList<HashMap<String, Object>> datas;
		LayoutInflater layoutInflater;
		Map<String, Boolean> ids;// 保存会员id信息
		Map<String, Boolean> names;// 保存会员名字信息
		Map<String, Boolean> selects;// 保存boolean信息
		CityDBManager mDbManager;
		Context context;
		FDImageLoader fdimage;

		public MemberAdapter(Context context, ArrayList<HashMap<String, Object>> trades2) {
			this.context = context;
			this.datas = trades2;
			layoutInflater = LayoutInflater.from(context);
			mDbManager = new CityDBManager(context);
			ids = new HashMap<String, Boolean>();
			names = new HashMap<String, Boolean>();
			selects = new HashMap<String, Boolean>();
			for (HashMap<String, Object> map : datas) {
				Object userid = map.get("user_id");
				if (userid != null && selects.containsKey(userid)) {
					selects.put(this.userid.toString(), false);
				}
			}
			fdimage = FDImageLoader.getInstance(context);
			fdimage.setImageSubDirInSDCard("msd");
			fdimage.setBitmapShow(true);
			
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

		/**
		 * Returns the live map, so later checkbox changes show in a map the caller already holds.
		 */
		public Map<String, Boolean> getIds() {
			return this.ids;
		}

		public Map<String, Boolean> getNames() {
			return names;
		}

		// 全选或者全不选
		public void selectCheckedAll(boolean isSelectAll) {
			// Rebuilds selects from scratch, giving each distinct non-null user_id the value
			// isSelectAll. ids and names are not touched here; only rows that getView binds
			// afterwards bring them in line, through the listener.
			selects.clear();
			for (HashMap<String, Object> map : datas) {
				Object userid = map.get("user_id");
				if (userid != null && !selects.containsKey(userid)) {
					selects.put(userid.toString(), isSelectAll);
				}
			}
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			HoldView holdView;
			if (convertView == null) {
				holdView = new HoldView();
				convertView = layoutInflater.inflate(R.layout.layout_expand_new_options_item, null);
				holdView.aTvName = (TextView) convertView.findViewById(R.id.name_tv);
				holdView.aTvSex = (TextView) convertView.findViewById(R.id.sex_tv);
				holdView.head = (ImageView) convertView.findViewById(R.id.head_iiv);
				holdView.cb = (CheckBox) convertView.findViewById(R.id.check_bg);
				//设置多选框的点击改变事件监听器
				holdView.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					// Created once per inflated view. It reads the id and position from the tags
					// set by the latest getView rather than from captured variables, so it stays
					// correct after recycling.
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// A check adds to ids and names, only when the id is not already in ids;
						// unchecking removes the id, and the name once no checked member shares it.
						String id = buttonView.getTag().toString().trim();
						String name = DataUtils.getString(datas.get((Integer) buttonView.getTag(R.id.check_bg)), "member_name").toString().trim();
						// Only ids already in selects are updated, so after selectCheckedAll a
						// later bind of this row shows the user's change, not the select-all
						// value.
						if (selects.containsKey(id)) {
							selects.put(id, isChecked);
						}
						if (isChecked) {
							if (!ids.containsKey(id)) {
								ids.put(id, true);
								names.put(name, true);
							}
						} else {
							ids.remove(id);
							names.remove(name);
							// Example: rows with ids 1 and 2 are both named Li and both checked.
							// Unchecking id 1 drops 1 from ids and Li from names; this loop then
							// finds id 2 still in ids with name Li and puts Li back.
							for (HashMap<String, Object> row : datas) {
								if (ids.containsKey(DataUtils.getString(row, "user_id").trim()) && name.equals(DataUtils.getString(row, "member_name").trim())) {
									names.put(name, true);
								}
							}
						}
						System.out.println(names);
						System.out.println();
					}
				});
				holdView.aTvPro = (TextView) convertView.findViewById(R.id.project_tv);
				convertView.setTag(holdView);
			} else {
				holdView = (HoldView) convertView.getTag();
			}
			HashMap<String, Object> map = datas.get(position);
			if (map.get("user_id") != null) {
				 // userid is an adapter field, overwritten by every bind.
				 userid = map.get("user_id").toString().trim();
				holdView.cb.setTag(userid);
				// The tags must be set before setChecked below, because the listener reads them
				// when it fires.
				holdView.cb.setTag(R.id.check_bg, position);
				// A select-all entry wins; otherwise the box shows whether the id is in ids.
				boolean select = selects.containsKey(userid) ? selects.get(userid) : ids.containsKey(userid);
				// Setting the opposite state first guarantees a change on the next call. The
				// listener then always fires with the final state and syncs ids, names and selects
				// for this row.
				holdView.cb.setChecked(!select);
				holdView.cb.setChecked(select);
			}
			if (map.get("member_name") != null) {
				holdView.aTvName.setText(map.get("member_name").toString().trim());
			} else {
				// Placeholder labels are shown when the name or sex is missing.
				holdView.aTvName.setText("ming：");
			}
			if (map.get("sex") != null) {
				holdView.aTvSex.setText(map.get("sex").toString().trim());
			} else {
				holdView.aTvSex.setText("性别：");
			}
			
			//显示头像
			if (map.get("member_portrait") == null || "".equals(map.get("member_portrait"))) {
				holdView.head.setImageResource( R.drawable.center_top_pic);
			}else{
				fdimage.displayImage( map.get("member_portrait").toString().trim() , holdView.head);
			}
			
			return convertView;
		}
		
		/**
		 * Starts ClientDetailsActivity for the row at the position given at construction, with
		 * type "1", isFormPerson "yes" and the row under the map key.
		 */
		class ClickListen implements View.OnClickListener {
			int position;
			public ClickListen(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				//进入客户详情页
				Intent intent = new Intent(context, ClientDetailsActivity.class);
				intent.putExtra("type", "1");
				intent.putExtra("isFormPerson", "yes");
				HashMap<String, Object> map = new HashMap<String, Object>(datas.get(position));
				Log.d("ww", map.toString());
				// Rewrites every value of a copy of the row to its string form, with null
				// becoming "null". The adapter's data stays as it is. Only existing keys are
				// replaced, so putting while iterating keySet does not throw.
				for (String key: map.keySet()) {
					map.put(key, map.get(key)+"");
				}
				Log.d("ww", map.toString());
				// After the loop every value is a String, so the HashMap goes in as a Serializable
				// extra.
				intent.putExtra("map", map);
				context.startActivity(intent);
			}
			
		}	
		
		/**
		 * Cached child views of one row, kept in the row view's tag.
		 */
		class HoldView {
			ImageView head;//客户头像
			CheckBox cb;//多选框
			TextView aTvName;//客户名字
			TextView aTvSex;//客户性别
			TextView aTvPro;//推荐项目
		}

	
}
