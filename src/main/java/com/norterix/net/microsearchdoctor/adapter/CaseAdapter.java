/*
 * Adapts a list of case maps into item_find_case rows showing the member's head image, name,
 * treatment time and appointment item, on alternating grey and white backgrounds. getView caches
 * the four child views in a HoldlerView stored as the row's tag and reuses it when a row is
 * recycled. An image loader is set up in the constructor and draws head images from URLs.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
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

import java.util.ArrayList;
import java.util.HashMap;

public class CaseAdapter extends BaseAdapter {

    private final Context context;

    /**
     * Compared with Integer.equals, so only a status value that is an Integer 1 counts as expired;
     * a Long 1 or the string "1" does not.
     */
    private static final Integer STATUS_EXPIRED = 1;
    /**
     * Format string that wraps the date in a red font tag for Html.fromHtml.
     */
    private static final String RED_PATTERN = "<font color=\"red\">%s</font>";
    private final ArrayList<HashMap<String, Object>> list;

    FDImageLoader mFdImageLoader;

    public CaseAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
        // The loader's display and storage settings are applied once here, before any row asks for
        // an image.
        mFdImageLoader = FDImageLoader.getInstance(context);
        mFdImageLoader.setBitmapShow(true);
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HoldlerView mHoldlerView;
        HashMap<String, Object> map = list.get(position);
        if (convertView == null) {
            mHoldlerView = new HoldlerView();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_find_case, null);
            mHoldlerView.ivHead = (ImageView) convertView.findViewById(R.id.iv_item_head);
            mHoldlerView.aTvName = (TextView) convertView.findViewById(R.id.tv_case_name);
            mHoldlerView.aTvTime = (TextView) convertView.findViewById(R.id.tv_case_time);
            mHoldlerView.aTvProject = (TextView) convertView.findViewById(R.id.tv_case_project);
            convertView.setTag(mHoldlerView);
            // The background depends on position, not on the view, so it is set in both branches.
            // A view first used at position 0 (grey) and reused at position 3 must be turned white
            // again.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        } else {
            mHoldlerView = (HoldlerView) convertView.getTag();
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }

        String headUrl = DataUtils.getString(map, "member_head_thumbnail");
        if (!TextUtils.isEmpty(headUrl)) {
            mFdImageLoader.displayImage(headUrl, mHoldlerView.ivHead);
        } else {
            mHoldlerView.ivHead.setImageResource(R.drawable.center_top_pic);
        }

        // A missing name clears the text so a recycled row does not show the previous member.
        if (map.get("member_name") != null) {
            mHoldlerView.aTvName.setText(map.get("member_name").toString().trim());
        } else {
            mHoldlerView.aTvName.setText("");
        }

        boolean is_expired = false;
        if (map.get("status") != null) {
            is_expired = STATUS_EXPIRED.equals(map.get("status"));
        }

        // Example: status 1 with date "D" gives the treatment-time label followed by <font
        // color="red">D</font>, which Html.fromHtml renders in red.
        String content = DataUtils.getString(map, "date");

        // expired dates are shown in red
        String timeContent = "治疗时间：" + (is_expired ? String.format(RED_PATTERN, content) : content);
        mHoldlerView.aTvTime.setText(Html.fromHtml(timeContent));
        String project = "项目：" + DataUtils.getString(map, "appointment_item");
        mHoldlerView.aTvProject.setText(project);

        DataUtils.getString(map, "project_process");
        return convertView;
    }

    public class HoldlerView {
        ImageView ivHead;
        TextView aTvName;
        TextView aTvTime;
        TextView aTvProject;
    }

}
