package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Letter-grouped doctor rows (keys letter, doc_name, region_name, head_portrait_thumb). A row
 * shows its letter as a section header when the letter is set and differs from the row above:
 * contact lists (type 1) set it on each section's first row only, member lists (type 2) on every
 * row. The filter keeps the rows whose name contains the typed text or whose section letter is
 * the typed text; it refills the list given at construction, so that list always holds the rows
 * shown.
 */
public class ColleageAdapter extends BaseAdapter implements Filterable {

	private final LayoutInflater inflater;
	private final int resource;
	private final ArrayList<HashMap<String, Object>> list;
	/** Every row, as the list held them at construction. */
	private final ArrayList<HashMap<String, Object>> copyList;
	private final ImageUtils imageUtils;
	private Filter filter;

	public ColleageAdapter(Context context, int resource,
			ArrayList<HashMap<String, Object>> list, int type) {
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.list = list;
		this.copyList = new ArrayList<HashMap<String, Object>>(list);
		this.imageUtils = new ImageUtils(context, R.drawable.default_avatar);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(resource, parent, false);
		}
		HashMap<String, Object> map = list.get(position);
		TextView header = (TextView) convertView.findViewById(R.id.header);
		String letter = DataUtils.getString(map, "letter");
		if (letter.length() > 0 && (position == 0
				|| !letter.equals(DataUtils.getString(list.get(position - 1), "letter")))) {
			header.setText(letter);
			header.setVisibility(View.VISIBLE);
		} else {
			header.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(DataUtils.getString(map, "doc_name"));
		((TextView) convertView.findViewById(R.id.region_name)).setText(DataUtils.getString(map, "region_name"));
		imageUtils.displayImage(DataUtils.getString(map, "head_portrait_thumb"),
				(ImageView) convertView.findViewById(R.id.avatar));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
					ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
					String section = "";
					for (HashMap<String, Object> map : copyList) {
						String letter = DataUtils.getString(map, "letter");
						if (letter.length() > 0) {
							section = letter;
						} else {
							map.put("letter", section);
						}
						if (text.length() == 0 || section.equalsIgnoreCase(text)
								|| DataUtils.getString(map, "doc_name").toLowerCase(Locale.getDefault()).contains(text)) {
							rows.add(map);
						}
					}
					FilterResults results = new FilterResults();
					results.values = rows;
					results.count = rows.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					list.clear();
					list.addAll((ArrayList<HashMap<String, Object>>) results.values);
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
