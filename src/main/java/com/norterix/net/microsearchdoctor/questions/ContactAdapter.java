package com.norterix.net.microsearchdoctor.questions;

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
 * Letter-grouped contact rows (keys letter, user_name, user_address, user_head_image): a row shows
 * its letter as a section header when it differs from the row above, which util.Sidebar scrolls
 * to. The filter keeps the rows whose name or phone contains the typed text; it works over the
 * rows the callers last put in their list, and refills that list, so the list always holds the
 * rows shown.
 */
public class ContactAdapter extends BaseAdapter implements Filterable {

	private final LayoutInflater inflater;
	private final int resource;
	private final ArrayList<HashMap<String, Object>> list;
	/** Every row the caller put in the list, and the rows the filter shows. */
	private ArrayList<HashMap<String, Object>> all = new ArrayList<HashMap<String, Object>>(),
			shown = new ArrayList<HashMap<String, Object>>();
	private final ImageUtils imageUtils;
	private Filter filter;

	public ContactAdapter(Context context, int resource, ArrayList<HashMap<String, Object>> list) {
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.list = list;
		this.imageUtils = new ImageUtils(context, R.drawable.center_top_pic);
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
		((TextView) convertView.findViewById(R.id.name)).setText(DataUtils.getString(map, "user_name"));
		((TextView) convertView.findViewById(R.id.region_name)).setText(DataUtils.getString(map, "user_address"));
		imageUtils.displayImage(DataUtils.getString(map, "user_head_image"),
				(ImageView) convertView.findViewById(R.id.avatar));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					synchronized (ContactAdapter.this) {
						if (!list.equals(shown)) {
							all = new ArrayList<HashMap<String, Object>>(list);
						}
					}
					String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
					ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
					for (HashMap<String, Object> map : all) {
						if (DataUtils.getString(map, "user_name").toLowerCase(Locale.getDefault()).contains(text)
								|| DataUtils.getString(map, "phone").contains(text)) {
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
					synchronized (ContactAdapter.this) {
						list.clear();
						list.addAll((ArrayList<HashMap<String, Object>>) results.values);
						shown = new ArrayList<HashMap<String, Object>>(list);
					}
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
