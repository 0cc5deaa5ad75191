/*
 * Adapts a list of string-keyed row maps to a list view of members' case records, one row layout
 * per map. The constructor sets up FDImageLoader once. getView then reuses or inflates a row,
 * fills the avatar and three labelled fields, and wires the detail icon to lookCaseDetail.
 * lookCaseDetail starts LookCaseHistoryActivity with four of the row's values. The caller's list
 * is kept by reference, not copied.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.emr.LookCaseHistoryActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ImportEMRAdapter extends BaseAdapter {
	/**
	 * Positions passed to getItem, getView and lookCaseDetail index straight into this list.
	 */
	private final ArrayList<HashMap<String, Object>> list;
	final private Context context;
	FDImageLoader mFdImageLoader;

	public ImportEMRAdapter(Context context,
			ArrayList<HashMap<String, Object>> hashlist2) {
		this.context = context;
		this.list = hashlist2;
		// The loader is told to show bitmaps and to keep its files in an "msd" subdirectory before
		// any row is bound.
		mFdImageLoader = FDImageLoader.getInstance(context);
		mFdImageLoader.setBitmapShow(true);//显示图片
		mFdImageLoader.setImageSubDirInSDCard("msd");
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

	/**
	 * The row must hold non-null case_history_id, member_head_thumbnail, member_name and sex,
	 * since toString is called on each; the values are trimmed before they go into the intent.
	 */
	public void lookCaseDetail(int position) {
		Intent it = new Intent(context, LookCaseHistoryActivity.class);
		it.putExtra("medical_record_id",list.get(position).get("case_history_id").toString().trim());
		it.putExtra("member_head_thumbnail", list.get(position).get("member_head_thumbnail").toString().trim());
		it.putExtra("name", list.get(position).get("member_name").toString().trim());
		it.putExtra("sex",  list.get(position).get("sex").toString().trim());
		context.startActivity(it);
		
	}
	@Override
	public View getView( int position, View view, ViewGroup parent) {
		HoldlerView holder;
		HashMap<String, Object> mp = list.get(position);
		// A null view means there is nothing to recycle, so the row is inflated and its child
		// views are cached in a holder kept as the tag.
		if (view == null) {
			holder = new HoldlerView();
			view = LayoutInflater.from(context).inflate(
					R.layout.activity_importemr_item, null);
			holder.aTprogeress = (TextView) view.findViewById(R.id.progress);
			holder.ivHead = (ImageView) view.findViewById(R.id.iv_item_head);
			holder.aTvName = (TextView) view.findViewById(R.id.name);
			holder.aTproject = (TextView) view.findViewById(R.id.project);
			holder.aTreatment_time = (TextView) view.findViewById(R.id.treatment_time);
			holder.lookDetail=(ImageView) view.findViewById(R.id.lookDetail_tv);
			view.setTag(holder);
		} else {
			holder = (HoldlerView) view.getTag();
		}
		
		// The listener is replaced on every bind, so a recycled row's icon opens the position it
		// now shows.
		holder.lookDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lookCaseDetail(position);
				
			}
		});
		String url = DataUtils.getString(mp, "member_head_thumbnail");
		// A null or empty URL falls back to the default drawable, which also clears an avatar left
		// by a recycled row.
		if (!TextUtils.isEmpty(url)) {
			mFdImageLoader.displayImage(url, holder.ivHead);
		}else{
			holder.ivHead.setImageResource(R.drawable.center_top_pic);
		}
		
		// Missing fields are set to empty text so nothing stale survives recycling; present ones
		// are trimmed and get a fixed label prefix.
		if (mp.get("member_name") != null) {
			holder.aTvName.setText(mp.get("member_name").toString().trim());
		} else {
			holder.aTvName.setText("");
		}
		if (mp.get("project_process") != null) {
			holder.aTprogeress.setText("进程："
					+ mp.get("project_process").toString().trim());
		} else {
			holder.aTprogeress.setText("");
		}
		if (mp.get("appointment_item") != null) {
			holder.aTproject.setText("项目："
					+ mp.get("appointment_item").toString().trim());
		} else {
			holder.aTproject.setText("");
		}
		if (mp.get("treatment_time") != null) {
			holder.aTreatment_time.setText("治疗时间："
					+ mp.get("treatment_time").toString().trim());
		} else {
			holder.aTreatment_time.setText("");
		}
		return view;
	}

	/**
	 * Holds one inflated row's child views; an instance lives in each row view's tag.
	 */
	public class HoldlerView {
		ImageView ivHead ;// 客户头像
		// 客户名字
		TextView aTvName ;
		// 进程
		TextView aTprogeress;
		// 项目
		TextView aTproject ;
		TextView aTreatment_time;
		ImageView lookDetail;
	}
}
