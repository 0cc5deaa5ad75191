/*
 * Shows a message list in which each item picks one of two row layouts by its "who" value and
 * shows text or an image by its "msg_type" value. A row is recycled only when the type stored
 * under the R.id.action_settings tag matches the type needed; otherwise a new row is inflated.
 * Type 2 rows also show a send state. A click on their retry icon is passed back by position
 * through ReferingAdapterListener, which the owner sets with setReferingAdapterListener.
 */
package com.norterix.net.microsearchdoctor.adapter.copy;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.view.ShowWebImageActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ReferingAdapter extends BaseAdapter {
	Context context;
	ArrayList<HashMap<String, Object>> data;
	LayoutInflater layoutInflater;
	FDImageLoader fdImageLoader;
	/**
	 * Read once in the constructor and used as the head image of every type 2 row.
	 */
	private final String doc_head;
	private ReferingAdapterListener referingAdapterListener;

	public ReferingAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		super();
		this.context = context;
		this.data = data;
		layoutInflater = LayoutInflater.from(context);
		fdImageLoader = FDImageLoader.getInstance(context);
		fdImageLoader.setImageSubDirInSDCard("calreToDoctor");
		fdImageLoader.setDefaultImage(R.drawable.center_top_pic);
		fdImageLoader.setBitmapShow(true);
		fdImageLoader.setImageUpperLimitPix(500);
		doc_head= FDSharedPreferencesUtil.get(context, "msd", "head_thumbnail");
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Requires a non-null "who" entry. "1" gives type 1 and any other value, such as "2", gives
	 * type 2, so loadItemView never reaches its default case.
	 */
	public int getItemType(int position) {
		String who_who = data.get(position).get("who").toString();
		if ("1".equals(who_who))
			return 1;
		else
			return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemType(position);
		convertView = loadItemView(type, convertView);
		// The tag is a HoldView for both types, because loadItemView sets one in each case.
		HoldView holdView = (HoldView) convertView.getTag();

		// 加载文字或图片数据
		if (data.get(position).get("msg_type").equals("1")) {
			// Only type 1 rows have imgView; in type 2 rows it is null, so these checks skip the
			// image there.
			if (holdView.imgView != null)
				holdView.imgView.setVisibility(View.GONE);
			holdView.textView.setVisibility(View.VISIBLE);
			holdView.textView.setText(DataUtils.getString(data.get(position), "message"));
		} else if (data.get(position).get("msg_type").equals("2")) {
			if (holdView.imgView != null) {
				holdView.imgView.setVisibility(View.VISIBLE);
				fdImageLoader.displayImage(DataUtils.getString(data.get(position), "message"), holdView.imgView);
				// The URL is kept on the view itself, so the click reads it from the clicked view
				// and passes it as a one-element list under "image".
				holdView.imgView.setTag(DataUtils.getString(data.get(position), "message"));
				holdView.imgView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ShowWebImageActivity.class);
						ArrayList<String> list = new ArrayList<String>();
						list.add(v.getTag().toString());
						intent.putExtra("image", list);
						context.startActivity(intent);
						
					}
				});
			}
			holdView.textView.setVisibility(View.GONE);
		}

		// 加载头像
		if (holdView.headImgView != null) {
			fdImageLoader.displayImage(doc_head, holdView.headImgView);
		}

		// 加载状态
		if (type == 2) {
			final int state = DataUtils.getInt(data.get(position), "state");
			if (state == 4) {// 发送中
				convertView.findViewById(R.id.fl).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.pb).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.heavy_iv).setVisibility(View.GONE);
			} else if (state == 3) {// 发送失败
				convertView.findViewById(R.id.fl).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.pb).setVisibility(View.GONE);
				convertView.findViewById(R.id.heavy_iv).setVisibility(View.VISIBLE);
				// Captures this bind's position; with no listener set, the click does nothing.
				convertView.findViewById(R.id.heavy_iv).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (referingAdapterListener != null) {
							referingAdapterListener.reSend(position);
						}
					}
				});
			} else {
				convertView.findViewById(R.id.fl).setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	private View loadItemView(int type, View convertView) {
		if (convertView == null)
			convertView = loadItemView(type);
		else {
			// Compares the stored Integer tag with the boxed type. For example, a recycled type 1
			// row offered for a type 2 item fails the check, and a type 2 row is inflated instead.
			if (!convertView.getTag(R.id.action_settings).equals(type))
				convertView = loadItemView(type);
		}
		return convertView;
	}

	public View loadItemView(int type) {
		View convertView = null;
		switch (type) {
		case 1:
			// 病人
			convertView = layoutInflater.inflate(R.layout.item_from_message1, null);
			HoldView holdView = new HoldView();
			holdView.textView = (TextView) convertView.findViewById(R.id.from_message_tv);
			holdView.imgView = (ImageView) convertView.findViewById(R.id.from_message_iv);
			holdView.member_head_iv = (ImageView) convertView.findViewById(R.id.member_head_iv);
			holdView.member_head_iv.setImageResource(R.drawable.center_top_pic);
			convertView.setTag(holdView);
			break;
		case 2:
			// 医生
			convertView = layoutInflater.inflate(R.layout.item_to_message, null);
			HoldView holdViewTo = new HoldView();
			holdViewTo.textView = (TextView) convertView.findViewById(R.id.to_message_tv);
			holdViewTo.headImgView = (ImageView) convertView.findViewById(R.id.doctor_head_iv);
			holdViewTo.headImgView.setImageResource(R.drawable.back);
			convertView.setTag(holdViewTo);
			break;

		default:
			break;
		}
		// Uses a separate key so the type does not replace the HoldView stored with setTag.
		convertView.setTag(R.id.action_settings, type);
		return convertView;
	}

	/**
	 * 设置回调
	 * 
	 * @param referingAdapterListener
	 */
	public void setReferingAdapterListener(ReferingAdapterListener referingAdapterListener) {
		this.referingAdapterListener = referingAdapterListener;
	}

	class HoldView {
		ImageView headImgView;
		TextView textView;
		ImageView imgView;
		ImageView member_head_iv;
	}

	public interface ReferingAdapterListener {
		void reSend(int position);
	}
}
