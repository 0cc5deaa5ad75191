/*
 * Binds case records, each a HashMap keyed by field name, into item_find_case rows. Each row shows
 * a head thumbnail, the member name, the treatment date and the appointment item. The date turns
 * red when the record's status marks it as expired. The adapter reads the caller's list in place.
 * Views are looked up once per inflated row and cached in a holder stored as the view's tag, and
 * each bind rewrites every field, so a recycled row keeps nothing from its earlier record.
 */
package com.norterix.net.microsearchdoctor.adapter.copy;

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

/**
 * 案例适配器
 */
public class CaseAdapter extends BaseAdapter {
    /**
     * Html.fromHtml renders this as red text, and %s receives the raw date string.
     */
    private static final String RED_PATTERN = "<font color=\"red\">%s</font>";
    /**
     * The comparison uses Integer.equals, so a row is marked only when its status is an Integer
     * equal to 1; a Long 1 or the String "1" does not match.
     */
    private static final Integer STATUS_EXPIRED = 1;


    private ArrayList<HashMap<String, Object>> list;
    private Context context;

    /**
     * Instance returned by getInstance for this context; the constructor sets it to show bitmaps
     * and cache under the msd subdirectory.
     */
    FDImageLoader mFdImageLoader;

    public CaseAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;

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

        HashMap<String, Object> map = list.get(position);
        HoldlerView mHoldlerView;

        if (convertView == null) {
            mHoldlerView = new HoldlerView();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_find_case, null);

            mHoldlerView.ivHead = (ImageView) convertView.findViewById(R.id.iv_item_head);
            mHoldlerView.aTvName = (TextView) convertView.findViewById(R.id.tv_case_name);
            mHoldlerView.aTvTime = (TextView) convertView.findViewById(R.id.tv_case_time);
            mHoldlerView.aTvProject = (TextView) convertView.findViewById(R.id.tv_case_project);

            convertView.setTag(mHoldlerView);
            // Even positions get light grey and odd ones white. The recycled branch sets the
            // colour again because a reused row may have been bound at a position of the other
            // parity.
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

        String thumbnailUrl = DataUtils.getString(map, "member_head_thumbnail");
        // An empty or missing URL falls back to the bundled account drawable, which also replaces
        // any image left from the row's previous use.
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            mFdImageLoader.displayImage(thumbnailUrl, mHoldlerView.ivHead);
        } else {
            mHoldlerView.ivHead.setImageResource(R.drawable.account);
        }

        if (map.get("member_name") != null) {
            mHoldlerView.aTvName.setText(map.get("member_name").toString().trim());
        } else {
            mHoldlerView.aTvName.setText("");
        }


        boolean markRed = false;
        // A missing status leaves markRed false, so the date shows in the normal colour.
        if (map.get("status") != null) {
            markRed = STATUS_EXPIRED.equals(map.get("status"));
        }

        String date = DataUtils.getString(map, "date");
        // With status 1, the date is wrapped in RED_PATTERN after the label and shows red;
        // otherwise the plain date follows the label.
        mHoldlerView.aTvTime.setText(Html.fromHtml("治疗时间：" + (markRed ? String.format(RED_PATTERN, date) : date)));

        mHoldlerView.aTvProject.setText("项目：" + DataUtils.getString(map, "appointment_item"));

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
