/*
 * Binds patient follow-up records to rows of activity_clientinterview_item, showing the avatar,
 * name, medical number, sex, phone and the first treatment step of each record. Rows are striped
 * by position parity and recycled through HoldlerView. Each row's follow-up button carries its
 * record in a tag, so the click handler can start FollowUpActivity with that record's fields.
 * Avatars are loaded through the FDImageLoader instance set up in the constructor.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.client.FollowUpActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SeaarchInterviewAdapter extends BaseAdapter {
    private final Context context;
    FDImageLoader mFdImageLoader;
    private final ArrayList<HashMap<String, Object>> list;
    private static final Integer STATUS_EXPIRED = 1;
    private static final String RED_PATTERN = "<font color=\"red\">%s</font>";
    String data;

    public SeaarchInterviewAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
        // Turns on bitmap display and sets the "msd" SD-card subdirectory on the loader instance
        // that getInstance returns.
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        HoldlerView mHoldlerView;
        final HashMap<String, Object> map = list.get(position);
        // A new view has its holder built once here; a recycled view takes its holder back from
        // the tag.
        if (convertView == null) {
            mHoldlerView = new HoldlerView();
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_clientinterview_item, null);
            mHoldlerView.aNum = (TextView) convertView.findViewById(R.id.number);

            mHoldlerView.ivHead = (ImageView) convertView.findViewById(R.id.iv_item_head);

            mHoldlerView.aTvName = (TextView) convertView.findViewById(R.id.tv_case_name);
            //性别
            mHoldlerView.mSex = (TextView) convertView.findViewById(R.id.seex);
            mHoldlerView.aTvPhone = (TextView) convertView.findViewById(R.id.tv_phone);
            mHoldlerView.aTreatment_time = (TextView) convertView.findViewById(R.id.treatment_time);
            mHoldlerView.suifangsendbtn = (ImageView) convertView.findViewById(R.id.sfang);
            //回访描述
            mHoldlerView.suifangcontent = (TextView) convertView.findViewById(R.id.suifangcontent);
            mHoldlerView.style_iv = (TextView) convertView.findViewById(R.id.suifangcontent);

            convertView.setTag(mHoldlerView);

            // Even positions get light grey and odd positions white, so 0 gives #f4f4f4 and 1
            // gives #FFFFFF. The colour is set in both branches because a recycled view may still
            // carry the other colour.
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
        // A missing thumbnail falls back to the bundled picture, so a recycled row does not keep
        // another patient's avatar.
        if (map.get("member_head_thumbnail") != null) {
            mFdImageLoader.displayImage(map.get("member_head_thumbnail").toString().trim(), mHoldlerView.ivHead);
        } else {
            mHoldlerView.ivHead.setImageResource(R.drawable.center_top_pic);
        }
        // Each text is cleared when its key is missing, for the same recycling reason.
        if (map.get("member_name") != null) {
            mHoldlerView.aTvName.setText("姓名:  " + map.get("member_name").toString().trim());
        } else {
            mHoldlerView.aTvName.setText("");
        }

        String treatDesc = "";
        mHoldlerView.suifangsendbtn.setImageResource(R.drawable.project_aweak);
        // Only the first entry of "process" is used; a missing or empty list leaves the
        // description and treatDesc empty.
        ArrayList<HashMap<String, Object>> li = (ArrayList<HashMap<String, Object>>) map.get("process");
        HashMap<String, Object> map2 = null;
        if (li != null && li.size() > 0) {
            map2 = li.get(0);
        }
        // The ternary yields null when there is no first entry, so this one check covers both a
        // missing entry and a missing "proceeding".
        if ((map2 != null ? map2.get("proceeding") : null) != null) {
            mHoldlerView.suifangcontent.setText(map2.get("proceeding").toString().trim());
            treatDesc = map2.get("proceeding").toString().trim();
            data = map2.get("treatment_time").toString().trim();
        } else {
            mHoldlerView.suifangcontent.setText("");
        }
        if (map.get("medical_sn") != null) {
            mHoldlerView.aNum.setText("编号：" + map.get("medical_sn").toString().trim());
        } else {
            mHoldlerView.aNum.setText("");
        }
        if (map.get("sex") != null) {
            mHoldlerView.mSex.setText("性别：" + map.get("sex").toString().trim());
        } else {
            mHoldlerView.mSex.setText("");
        }
        if (map.get("phone") != null) {
            mHoldlerView.aTvPhone.setText("电话：" + map.get("phone").toString().trim());
            String phoneNum = map.get("phone").toString().trim();
        } else {
            mHoldlerView.aTvPhone.setText("");
        }

        // The tag bundles the row's record with its treatment text, so the listener reads values
        // from the view that was clicked.
        final Map<String, Object> btnDataMap = new HashMap<>();
        btnDataMap.put("data", map);
        btnDataMap.put("treat", treatDesc);
        mHoldlerView.suifangsendbtn.setTag(btnDataMap);
        mHoldlerView.suifangsendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag was built as a HashMap above, so this cast holds.
                HashMap<String, Object> dataMap = (HashMap<String, Object>) v.getTag();
                if (dataMap != null) {
                    String treatString = (String) dataMap.get("treat");
                    HashMap<String, Object> currentMap = (HashMap<String, Object>) dataMap.get("data");
                    // Only the follow-up button's id is handled; the listener is attached to no
                    // other view.
                    switch (v.getId()) {
                        case R.id.sfang:
                            Intent intent = new Intent(context, FollowUpActivity.class);
                            // Every record field read here with toString must be present, or the
                            // click throws a NullPointerException: phone, member_name, sex,
                            // address, medical_sn and member_head_thumbnail.
                            intent.putExtra("phone", currentMap.get("phone").toString().trim());
                            intent.putExtra("style", "1");
                            intent.putExtra("name", currentMap.get("member_name").toString().trim());
                            intent.putExtra("data", "");
                            intent.putExtra("stream", treatString);
                            intent.putExtra("sex", currentMap.get("sex").toString().trim());
                            intent.putExtra("address", currentMap.get("address").toString().trim());
                            intent.putExtra("medical_sn", currentMap.get("medical_sn").toString().trim());
                            intent.putExtra("head", currentMap.get("member_head_thumbnail").toString().trim());
                            intent.putExtra("itmes", "");
                            context.startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        if (map.get("status") != null) {
            STATUS_EXPIRED.equals(map.get("status"));
        }
        DataUtils.getString(map, "date");
        DataUtils.getString(map, "project_process");
        return convertView;
    }

    /**
     * Caches one row's child views, so findViewById runs only when a row is first inflated.
     */
    public class HoldlerView {
        TextView aNum;

        TextView aTvName; //姓名
        /**
         * 性别
         */
        TextView mSex;
        TextView aTvPhone;

        TextView aTreatment_time;
        ImageView ivHead;

        /**
         * 回访按钮
         */
        ImageView suifangsendbtn;
        /**
         * 回访的内容
         */
        TextView suifangcontent;
        TextView style_iv;

    }
}
