/*
 * Binds each friend-search result map to a find_friends_item row showing name, region, sex and
 * head image. The Add button opens RequestValidateActivity with that row's user data. bindView
 * runs initVIew and then setData. The view and string fields are shared by every row, so each bind
 * must first re-point the views at the current convertView before filling them.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calreto.tools.DataUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.doctorcircle.RequestValidateActivity;

import java.util.HashMap;
import java.util.List;

public class AddFriendsAdapter extends BaseListAdapter<HashMap<String, Object>> {

    private ImageView iv_head;
    private TextView tv_name;
    private TextView tv_address;
    private TextView tv_add;
    private TextView tv_sex;
    private String user_id;
    private String user_name;
    private String region_name;
    private String age;
    private String sex;
    private String head_portrait_thumb;
    private String is_friend;

    public AddFriendsAdapter(Context context, List<HashMap<String, Object>> list) {
        super(context, list);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a null convertView inflates a new one, attached to
        // the parent later by the list.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.find_friends_item, parent, false);
        }
        initVIew(convertView);
        setData(position);
        return convertView;
    }

    private void initVIew(View convertView) {
        iv_head = ViewHolder.get(convertView, R.id.iv_head);
        tv_name = ViewHolder.get(convertView, R.id.tv_name);
        tv_address = ViewHolder.get(convertView, R.id.tv_address);
        tv_add = ViewHolder.get(convertView, R.id.tv_add);
        tv_sex = ViewHolder.get(convertView, R.id.tv_sex);
    }

    /**
     * Values are read through the key names as they stand, including "head_portrait_thmb" for the
     * head image.
     */
    private void setData(final int position) {
        user_name = DataUtils.getString(list.get(position), "user_name").toString().trim();
        region_name = DataUtils.getString(list.get(position), "region_name").toString().trim();
        sex = DataUtils.getString(list.get(position), "sex").toString().trim();
        head_portrait_thumb = DataUtils.getString(list.get(position), "head_portrait_thmb").toString().trim();
        tv_name.setText(user_name);
        tv_address.setText(region_name);
        tv_sex.setText(sex);
        // An empty URL sets the default drawable, so a recycled row never keeps the previous
        // user's picture.
        if (!"".equals(head_portrait_thumb)) {
            ImageLoader.getInstance().displayImage(head_portrait_thumb, iv_head);
        } else {
            iv_head.setImageResource(R.drawable.center_top_pic);
        }
        // A new listener replaces the old one on each bind. It reads the list at click time, so it
        // sends whatever entry sits at that position when clicked. The is_friend value is passed
        // as "has_add".
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(mContext, RequestValidateActivity.class);
                intent.putExtra("to_doc_id", DataUtils.getString(list.get(position), "user_id").toString());
                intent.putExtra("has_add", DataUtils.getString(list.get(position), "is_friend").toString());
                intent.putExtra("user_name", DataUtils.getString(list.get(position), "user_name").toString().trim());
                mContext.startActivity(intent);
            }
        });

    }
}
