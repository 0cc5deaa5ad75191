/*
 * Binds member rows to item views with a name, sex, portrait and checkbox, and tracks which
 * members are checked. Checking a box records its user id in ids and the member's name in names,
 * which callers read through getIds and getNames. getView restores each box from ids and then lets
 * the per-id choices that selectCheckedAll stores in selects override it. Because setChecked fires
 * the listener, ids and names change as rows are drawn. ClickListen opens ClientDetailsActivity
 * with a string copy of one row.
 */
package com.norterix.net.microsearchdoctor.friends.adapter;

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

public class AppointmentAdapter extends BaseAdapter {
	String userid;
	Boolean flag;
	Context context;
	LayoutInflater layoutInflater;
	ArrayList<HashMap<String, Object>> datas;
	/**
	 * Maps a user id to a forced checked state, filled by selectCheckedAll; an empty map means
	 * there is no override.
	 */
	Map<String, Boolean> selects;
	CityDBManager mDbManager;
	/**
	 * Checked user ids; only the keys matter, since the value put here is always true.
	 */
	Map<String, Boolean> ids;
	/**
	 * Names of checked members; a name stays here while at least one checked id maps to it.
	 */
	Map<String, Boolean> names;
	FDImageLoader fdimage;
	public AppointmentAdapter(Context context, ArrayList<HashMap<String, Object>> trades2) {
		this.context = context;
		datas = trades2;
		layoutInflater = LayoutInflater.from(context);
		mDbManager = new CityDBManager(context);
		ids = new HashMap<String, Boolean>();
		names = new HashMap<String, Boolean>();
		selects = new HashMap<String, Boolean>();
		for (HashMap<String, Object> map : datas) {
			Object id = map.get("user_id");
			if (id != null) {
				if (selects.containsKey(id)) {
					selects.put(userid.toString(), false);
				}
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
	 * Returns the live map, so the caller sees later checks and unchecks.
	 */
	public Map<String, Boolean> getIds() {
		return ids;
	}

	public Map<String, Boolean> getNames() {
		return names;
	}

	/**
	 * Replaces all overrides at once: every row with a user id gets isSelectAll. ids and names are
	 * not touched here. They follow only when getView sets the boxes; for example,
	 * selectCheckedAll(true) followed by showing row 4 checks that row and adds its id.
	 */
	public void selectCheckedAll(boolean isSelectAll) {
		selects.clear();
		for (HashMap<String, Object> map : datas) {
			Object id = map.get("user_id");
			if (id != null) {
				if (!selects.containsKey(id)) {
					selects.put(id.toString(), isSelectAll);
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView holdView;
		if (convertView == null) {
			holdView = new HoldView();
			convertView = layoutInflater.inflate(R.layout.layout_expand_new_options_item, null);
			holdView.aTvName=(TextView)convertView.findViewById(R.id.name_tv);
			holdView.aTvSex=(TextView)convertView.findViewById(R.id.sex_tv);
			holdView.head=(ImageView) convertView.findViewById(R.id.head_iiv);
			holdView.cb = (CheckBox) convertView.findViewById(R.id.check_bg);
			// Attached once per inflated view. The id is read from the checkbox tag, so the
			// listener follows whichever row the view is bound to at the moment.
			holdView.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					String id = buttonView.getTag().toString().trim();
					String name = nameOf(id);
					// setChecked in getView also fires this listener, so restoring a checked state
					// adds entries here too. Unchecking removes the id, and the name once no
					// checked member shares it.
					if (isChecked) {
						if (!ids.containsKey(id.toString())) {
							ids.put(id.toString(), true);
							names.put(name, true);
						}
					} else {
						ids.remove(id);
						if (!nameStillChecked(name)) {
							names.remove(name);
						}
					}
					System.out.println(names);
					System.out.println();
				}
			});
			holdView.aTvPro=(TextView)convertView.findViewById(R.id.project_tv);

			convertView.setTag(holdView);
		}else{
			holdView = (HoldView) convertView.getTag();
		}
		HashMap<String, Object> map=datas.get(position);
		if (map.get("user_id") != null) {
			// userid is a field, so after each call it holds the id of the last row bound.
			userid = map.get("user_id").toString().trim();
			holdView.cb.setTag(userid);
			// Each box is reset from ids because a recycled view keeps the checked state of its
			// previous row.
			holdView.cb.setChecked(ids.containsKey(userid));
			// An entry in selects wins over ids. After selectCheckedAll(false), a checked row is
			// first set checked and then unchecked, and the listener removes its id.
			if (selects.size() > 0) {
				if (selects.containsKey(userid)) {
					boolean sel = selects.get(userid);
					holdView.cb.setChecked(sel);
				}
			}
		}
		if (map.get("member_name") != null) {
			holdView.aTvName.setText(map.get("member_name").toString().trim());
		}else {
			holdView.aTvName.setText("ming："+"");
		}
		if (map.get("sex") != null) {
			holdView.aTvSex.setText(map.get("sex").toString().trim());
		}else {
			holdView.aTvSex.setText("性别："+"");		
		}
		// A missing or empty portrait shows the default drawable instead of loading an image.
		if (map.get("member_portrait")==null||"".equals(map.get("member_portrait"))){
			holdView.head.setImageResource(R.drawable.center_top_pic);
		}else {
			String image = map.get("member_portrait").toString().trim();
			fdimage.displayImage(image,holdView.head);
		}

		return convertView;
	}

	/**
	 * Searches the rows one by one by trimmed user id; the first match wins, and an unknown id
	 * returns an empty string.
	 */
	private String nameOf(String id) {
		for (HashMap<String, Object> map : datas) {
			Object uid = map.get("user_id");
			if (uid != null && uid.toString().trim().equals(id)) {
				return DataUtils.getString(map, "member_name").toString().trim();
			}
		}
		return "";
	}

	/**
	 * Calls nameOf for each checked id, so the cost grows with the number of checked ids times the
	 * number of rows. If ids 7 and 9 both map to "Li", unchecking 7 keeps "Li" because 9 still
	 * matches.
	 */
	private boolean nameStillChecked(String name) {
		for (String key : ids.keySet()) {
			if (nameOf(key).equals(name)) {
				return true;
			}
		}
		return false;
	}

	class HoldView {
		TextView aTvPro, aTvName, aTvSex;
		ImageView head;
		CheckBox cb;

	}

	/**
	 * Holds the row position given at construction, and the click uses that position even if the
	 * list has changed since then.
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
			 HashMap<String, Object> map = new HashMap<String, Object>(
			 datas.get(position));
			 Log.d("ww", map.toString());
			 // Every value is replaced by its string form in a copy of the row, so datas keeps its
			 // values: 5 becomes "5" and null becomes "null" only in the extra.
			 for (String key : map.keySet()) {
			 map.put(key, map.get(key) + "");
			 }
			 Log.d("ww", map.toString());
			 intent.putExtra("map", map);
			 context.startActivity(intent);
		}
	}
}
