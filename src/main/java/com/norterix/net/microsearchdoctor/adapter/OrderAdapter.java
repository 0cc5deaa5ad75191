/*
 * Fills each appointment row from a reply map. The member's thumbnail goes through the image
 * loader. The number, item, sex and age are shown as labelled texts. A red dot marks appointments
 * that are still unread. Row children are found through ViewHolder's tag cache. The unread check
 * reads a preferences file whose name is built from the logged-in phone number.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calreto.tools.DataUtils;
import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 预约订单列表：头像、编号、项目、性别、年龄；未读的预约显示红点
 */
public class OrderAdapter extends BaseListAdapter<Map<String, Object>> {
	private final FDImageLoader mFdImageLoader;

	public OrderAdapter(Context context, ArrayList<Map<String, Object>> list) {
		super(context, list);
		mFdImageLoader = FDImageLoader.getInstance(context);
		mFdImageLoader.setImageSubDirInSDCard("msd");
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_order, parent, false);
		}
		Map<String, Object> map = list.get(position);
		mFdImageLoader.displayImage(DataUtils.getString(map, "member_head_thumbnail"),
				(ImageView) ViewHolder.get(convertView, R.id.order_head_iv));
		((TextView) ViewHolder.get(convertView, R.id.order_number_tv)).setText("编号：" + DataUtils.getString(map, "rsv_sn"));
		((TextView) ViewHolder.get(convertView, R.id.order_project_tv)).setText("项目：" + DataUtils.getString(map, "appointment_item"));
		((TextView) ViewHolder.get(convertView, R.id.order_sex_tv)).setText("性别：" + DataUtils.getString(map, "sex"));
		((TextView) ViewHolder.get(convertView, R.id.age)).setText("年龄：" + DataUtils.getString(map, "rsv_age"));
		// 未读标记：<登录手机>_unread_appointemt 中该 rsv_sn 非空
		String phone = FDSharedPreferencesUtil.get(mContext, "login", "phone");
		// The file name is the phone followed by the suffix as spelled here, and the entry key is
		// this row's rsv_sn. For example, phone p and rsv_sn A1 read entry A1 from file
		// p_unread_appointemt.
		String unread = FDSharedPreferencesUtil.get(mContext, phone + "_unread_appointemt", DataUtils.getString(map, "rsv_sn"));
		// Only the exact empty string hides the dot; any other value read back shows it.
		ViewHolder.get(convertView, R.id.tv_unread_red).setVisibility("".equals(unread) ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
