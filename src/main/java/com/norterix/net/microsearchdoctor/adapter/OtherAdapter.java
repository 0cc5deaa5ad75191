/*
 * Binds a list of bid-request maps to rows of R.layout.item_other, and opens
 * ClientDetailsBuyActivity with a row's map when that row's buy button is clicked. The constructor
 * sets up the shared FDImageLoader. It also resolves one city name from the city_id saved in the
 * "msd" preferences, and getView prints that name on every row. getView reuses rows through a
 * HoldlerView tag, fills each text view from map keys with empty fallbacks, and picks the bid
 * display by comparing my_bid with latest_bid.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.calreto.tools.BitmapUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.db.CityDBManager;
import com.norterix.net.microsearchdoctor.order.ClientDetailsBuyActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class OtherAdapter  extends BaseAdapter{
	/**
	 * Owned by the caller; on a buy click, the values of the clicked map are overwritten in place
	 * with their string forms.
	 */
	private ArrayList<HashMap<String, Object>> list;
	private Context context;
	FDImageLoader mFdImageLoader ;
	/**
	 * Looked up once in the constructor, so a city saved to preferences later only shows in a
	 * newly created adapter.
	 */
	String city_name;
	CityDBManager mDbManager;
	public OtherAdapter(Context context,ArrayList<HashMap<String, Object>> list) {
		super();
		this.context = context;
		this.list = list;
		mFdImageLoader= FDImageLoader.getInstance(context);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		mDbManager = new CityDBManager(context);
		String  city_id = FDSharedPreferencesUtil.get(context,"msd", "city_id");
		city_name = mDbManager.getCityNameByAreaId(city_id);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> map = list.get(position);
		HoldlerView mHoldlerView = null;
		// References are looked up only when a row is inflated; a recycled convertView already
		// carries its HoldlerView tag.
		if (convertView == null) {
			mHoldlerView = new HoldlerView();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_other, null);
			mHoldlerView.other_head_iv = (ImageView) convertView.findViewById(R.id.other_head_iv);
			mHoldlerView.other_number_tv =  (TextView) convertView.findViewById(R.id.other_number_tv);
			mHoldlerView.other_sex_tv =  (TextView) convertView.findViewById(R.id.other_sex_tv);
			mHoldlerView.other_project_tv =  (TextView) convertView.findViewById(R.id.other_project_tv);
			mHoldlerView.other_city_tv =  (TextView) convertView.findViewById(R.id.other_city_tv);
			mHoldlerView.other_budget = (TextView) convertView.findViewById(R.id.other_budget);
			mHoldlerView.other_tv_price = (TextView) convertView.findViewById(R.id.other_tv_price);
			mHoldlerView.other_tv_mine_price1= (TextView) convertView.findViewById(R.id.other_tv_mine_price1);
			mHoldlerView.other_tv_mine_price = (TextView) convertView.findViewById(R.id.other_tv_mine_price);
			mHoldlerView.other_tv_mine_price2 = (TextView) convertView.findViewById(R.id.other_tv_mine_price2);
			mHoldlerView.other_buy_btn = (Button) convertView.findViewById(R.id.other_buy_btn);
			// Replaces the button background with the drawable BitmapUtil.newSelector builds from
			// it; this runs only at inflation, so a recycled row does not get it applied a second
			// time.
			mHoldlerView.other_buy_btn.setBackgroundDrawable(BitmapUtil.newSelector(context,mHoldlerView.other_buy_btn.getBackground()));
			convertView.setTag(mHoldlerView);
		}else {
			mHoldlerView = (HoldlerView) convertView.getTag();
		}
		
		// Every view below is set in both branches because a recycled row still shows the previous
		// item's values until they are overwritten; the head image gets a displayImage call even
		// without a thumbnail.
		if (map.get("member_head_thumbnail")!= null) {
			mFdImageLoader.displayImage(map.get("member_head_thumbnail").toString().trim(), mHoldlerView.other_head_iv);
		}else {
			mFdImageLoader.displayImage("", mHoldlerView.other_head_iv);
		}
		if (map.get("appointment_number") != null) {
			mHoldlerView.other_number_tv.setText("编号："+map.get("appointment_number").toString().trim());
		}else {
			mHoldlerView.other_number_tv.setText("编号：");
		}
		if (map.get("appointment_sex") != null) {
			mHoldlerView.other_sex_tv.setText("性别："+map.get("appointment_sex").toString().trim());
		}else {
			mHoldlerView.other_sex_tv.setText("性别：");
		}
			mHoldlerView.other_city_tv.setText("城市："+city_name);
		if (map.get("appointment_item") != null) {
			mHoldlerView.other_project_tv.setText("项目："+map.get("appointment_item").toString().trim());
		}else {
			mHoldlerView.other_project_tv.setText("项目：");
		}
		if (map.get("budget") != null) {
			mHoldlerView.other_budget.setText("预算："+map.get("budget").toString().trim());
		}else {
			mHoldlerView.other_budget.setText("预算：");
		}
		if (map.get("latest_bid") != null) {
			mHoldlerView.other_tv_price.setText(""+map.get("latest_bid").toString().trim());
		}else {
			mHoldlerView.other_tv_price.setText("");
		}
		// Three cases. Both bids present and equal after trimming (for example my_bid "300 " and
		// latest_bid "300") shows the red latest-bid notice and hides the price and its suffix.
		// Both present but different ("250" against "300") shows the grey label with "250". Only
		// my_bid, or neither, shows the grey label with my_bid or an empty price. Visibility is
		// set in every branch because a recycled row may have these views hidden.
		if (map.get("my_bid") != null && map.get("latest_bid") != null ) {
								 if(map.get("my_bid").toString().trim().equals(map.get("latest_bid").toString().trim())){ 
									 mHoldlerView.other_tv_mine_price1.setText("您是最新出价"); 
									 mHoldlerView.other_tv_mine_price1.setTextColor(Color.RED); 
									 mHoldlerView.other_tv_mine_price.setVisibility(View.GONE); 
									 mHoldlerView.other_tv_mine_price2.setVisibility(View.GONE); 
								 }else{ 
									 mHoldlerView.other_tv_mine_price1.setText("您的出价：");
									 mHoldlerView.other_tv_mine_price1.setTextColor(Color.GRAY);
									 mHoldlerView.other_tv_mine_price.setText(""+map.get("my_bid").toString());
									 mHoldlerView.other_tv_mine_price.setVisibility(View.VISIBLE); 
		 							 mHoldlerView.other_tv_mine_price2.setVisibility(View.VISIBLE);
								  } 
		}else if (map.get("my_bid") != null) {
			mHoldlerView.other_tv_mine_price1.setText("您的出价：");
			mHoldlerView.other_tv_mine_price1.setTextColor(Color.GRAY); 
			mHoldlerView.other_tv_mine_price.setText(""+map.get("my_bid").toString());
			mHoldlerView.other_tv_mine_price.setVisibility(View.VISIBLE); 
			mHoldlerView.other_tv_mine_price2.setVisibility(View.VISIBLE); 
		}else {
			mHoldlerView.other_tv_mine_price1.setText("您的出价：");
			mHoldlerView.other_tv_mine_price1.setTextColor(Color.GRAY); 
			mHoldlerView.other_tv_mine_price.setText("");
			mHoldlerView.other_tv_mine_price.setVisibility(View.VISIBLE); 
			mHoldlerView.other_tv_mine_price2.setVisibility(View.VISIBLE); 
		}
		// A new listener is attached on each bind, so a click uses the map of the item this row
		// shows now, captured through the final local.
		mHoldlerView.other_buy_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,ClientDetailsBuyActivity.class);
				Log.d("ww", map.toString());
				// Turns every value into "" + value, so 5 becomes "5" and a null value becomes
				// "null". Only existing keys are put, so changing values while iterating keySet is
				// allowed. The shared map is changed, so the adapter's list keeps the strings.
				for(String ss:map.keySet()){
					map.put(ss, ""+map.get(ss));
				}
				// HashMap is Serializable, so putExtra stores the whole map under "map".
				intent.putExtra("map", map);
				
				context.startActivity(intent);
				
			}
		});
		// Keeping the button and the row unfocusable lets the ListView still receive row clicks
		// with a button inside the row.
		mHoldlerView.other_buy_btn.setFocusable(false);
		convertView.setFocusable(false);
		return convertView;
	}
	/**
	 * Caches a row's child views; it is stored as the row's tag and read back when the row is
	 * recycled.
	 */
	public class HoldlerView{
		ImageView other_head_iv;
		TextView other_project_tv,other_number_tv,other_sex_tv,other_city_tv,other_budget;
		TextView other_tv_price,other_tv_mine_price,other_tv_mine_price1,other_tv_mine_price2 ;
		Button other_buy_btn;
	}
}
