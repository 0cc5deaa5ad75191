/*
 * Shows the treatment steps of one case as a list inside the case detail screen. The layout is
 * inflated once in onCreate, kept in viewCaseDown, and returned again by onCreateView. Data is not
 * loaded at creation; it loads only when showData is called, which reads the "process" list from
 * the host activity's casemap and attaches a new ProjectAdapter. Each row shows a step's date, its
 * treatment text and a done or not-done marker chosen from its treatment_state.
 */
package com.norterix.net.microsearchdoctor.client;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class CaseProjectFragment extends BaseFragment {
	private ListView mLvProject;
	/**
	 * Root view, inflated at the first need and then reused. This lets onCreate and onCreateView
	 * share one view, and lets initView look up children before onCreateView has run.
	 */
	View viewCaseDown;
	/**
	 * Rows taken from the case's "process" entry. The field is null until showData runs, so the
	 * adapter must not be queried before then.
	 */
	private ArrayList<HashMap<String, Object>> projects;
	private ProjectAdapter projectAdapter;
	private CaseDetailActivity caseDetailActivity;
	private HashMap<String, Object> casemap;
	private HashMap<String, Object> map;
	private ImageView iv_item_head;
    private TextView name_tv;
    private TextView remindTime_tv;
    private TextView project_tv;
    private FDImageLoader mFdImageLoader;
    private TextView projectprogress_tv;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (viewCaseDown == null) {
			viewCaseDown = LayoutInflater.from(getActivity()).inflate(
					R.layout.fragment_caseproject, null);
		}
		// The host must be a CaseDetailActivity, or this cast throws ClassCastException. showData
		// later reads that activity's map and casemap fields.
		caseDetailActivity = (CaseDetailActivity) getActivity();
		// Gets the shared image loader for the host activity, sets it to show bitmaps, and sets
		// "msd" as its image subdirectory.
		mFdImageLoader = FDImageLoader.getInstance(caseDetailActivity);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		// Child views are looked up here, so initView depends on viewCaseDown having been inflated
		// just above.
		initView();
	}

	private void initView() {
		iv_item_head = (ImageView)viewCaseDown.findViewById(R.id.iv_item_head);//跟进人的头像
		remindTime_tv = (TextView)viewCaseDown.findViewById(R.id.remindTime_tv);
		projectprogress_tv = (TextView)viewCaseDown.findViewById(R.id.projectprogress_tv);

		mLvProject = (ListView) viewCaseDown
				.findViewById(R.id.lv_case_project);
	}

	@SuppressWarnings("unchecked")
	public void showData() {
		map = caseDetailActivity.map;
		casemap = caseDetailActivity.casemap;
		projects = (ArrayList<HashMap<String, Object>>) DataUtils.getArrayList(casemap, "process");
		System.out.println("process:::::"+projects.size());
		projectAdapter = new ProjectAdapter();
		mLvProject.setAdapter(projectAdapter);
		mLvProject.setFocusable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (viewCaseDown == null) {
			viewCaseDown = LayoutInflater.from(getActivity()).inflate(
					R.layout.fragment_caseproject, null);
		}
		return viewCaseDown;
	}

	class ProjectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return projects.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			return projects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Standard holder pattern. A new row inflates item_lv_project and caches its child
			// views in the tag, and a recycled row gets them back through getTag, so findViewById
			// runs only once per row view.
			HoldlerView mHoldlerView;
			HashMap<String, Object> map = getItem(position);
			if (convertView == null) {
				mHoldlerView = new HoldlerView();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_lv_project, null);
				mHoldlerView.imgpoit_iv = (ImageView) convertView
						.findViewById(R.id.imgpoit_iv);
				mHoldlerView.tv_item_project_time = (TextView) convertView
						.findViewById(R.id.tv_item_project_time);
				mHoldlerView.tv_item_project_treat = (TextView) convertView
						.findViewById(R.id.tv_item_project_treat);
				mHoldlerView.tv_item_project_state = (TextView) convertView
						.findViewById(R.id.tv_item_project_state);

				convertView.setTag(mHoldlerView);
			} else {
				mHoldlerView = (HoldlerView) convertView.getTag();
			}
			// A missing treatment_state counts as "0", so a step with only a date and treatment
			// gets the time1 icon and red "未完成". Values other than "1" or "0" leave the icon and
			// state text as they were on the recycled row.
			String treatment_state = "0";
			if (map.get("treatment_state") != null)
			{
				treatment_state = DataUtils.getString(map, "treatment_state")
				.trim();
			}
			
			if (treatment_state.equals("1")) {
				mHoldlerView.imgpoit_iv
						.setBackgroundResource(R.drawable.time2);
				mHoldlerView.tv_item_project_state.setTextColor(Color.rgb(0,
						152, 127));
				mHoldlerView.tv_item_project_state.setText("完成");
			} else if (treatment_state.equals("0")) {
				mHoldlerView.imgpoit_iv
						.setBackgroundResource(R.drawable.time1);
				mHoldlerView.tv_item_project_state.setTextColor(Color.rgb(232,
						0, 0));
				mHoldlerView.tv_item_project_state.setText("未完成");
			}
			// Date and treatment text are inserted into the lbl_time and lbl_heal format strings,
			// trimmed of surrounding whitespace.
			mHoldlerView.tv_item_project_time.setText(getString(R.string.lbl_time,
					DataUtils.getString(map, "date").trim()));
			mHoldlerView.tv_item_project_treat.setText(getString(R.string.lbl_heal,
					DataUtils.getString(map, "treatment").trim()));
			
			
			return convertView;
		}

		public class HoldlerView {
			/**
			 * 时间
			 */
			TextView tv_item_project_time;
			/**
			 * 状态
			 */
			TextView tv_item_project_state;
			/**
			 * 治疗详情
			 */
			TextView tv_item_project_treat;
			/**
			 * 治疗状态图标
			 */
			ImageView imgpoit_iv;

		}
	}

}
