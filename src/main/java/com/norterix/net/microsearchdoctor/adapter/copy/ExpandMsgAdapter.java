/*
 * Binds message records into expandable rows of item_expandmsg. The title and date stay visible,
 * while the content text and a strip of image thumbnails show only when the row is expanded.
 * Expansion is written back into the record's is_show entry in the shared list, so it survives
 * scrolling and view recycling. getView reads that entry on each bind, and the row's click
 * listener flips both the entry and the visible state, using the arrow text in tag_tv as the
 * current state. Tapping a thumbnail opens ShowWebImageActivity for that single image.
 */
package com.norterix.net.microsearchdoctor.adapter.copy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDUnitUtil;
import com.calreto.tools.DataUtils;
import com.calreto.tools.DateUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.view.ShowWebImageActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExpandMsgAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, Object>> list;
    /**
     * The constructor sets only the msd cache subdirectory on this loader and does not call
     * setBitmapShow.
     */
    FDImageLoader mImgloader;
    private Context context;

    public ExpandMsgAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
        this.mImgloader = FDImageLoader.getInstance(context);
        mImgloader.setImageSubDirInSDCard("msd");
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Map<String, Object> map = list.get(position);
        HoldlerView mHoldlerView;

        if (convertView == null) {
            mHoldlerView = new HoldlerView();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_expandmsg, null);

            mHoldlerView.parent_rl = (RelativeLayout) convertView.findViewById(R.id.parent_rl);
            mHoldlerView.expandmsg_title = (TextView) convertView.findViewById(R.id.expandmsg_tittle);
            mHoldlerView.expandmsg_content = (TextView) convertView.findViewById(R.id.expandmsg_content);
            mHoldlerView.tag_tv = (TextView) convertView.findViewById(R.id.tag_tv);
            mHoldlerView.image_lo = (LinearLayout) convertView.findViewById(R.id.image_lo);
            mHoldlerView.datetime = (TextView) convertView.findViewById(R.id.datetime);
            convertView.setTag(mHoldlerView);
            // Even positions are white and odd ones light grey, the reverse of the case list. Both
            // branches set it because a recycled row may come from a position of the other parity.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
            }
        } else {
            mHoldlerView = (HoldlerView) convertView.getTag();
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
            }
        }

        // A value shows only when it is present and not the empty String. Otherwise the
        // placeholder text is set, which also overwrites what a recycled row showed.
        if (map.get("title") != null && !"".equals(map.get("title"))) {
            mHoldlerView.expandmsg_title.setText(map.get("title").toString());
        } else {
            mHoldlerView.expandmsg_title.setText("暂无数据");
        }
        if (map.get("content") != null && !"".equals(map.get("content"))) {
            mHoldlerView.expandmsg_content.setText(map.get("content").toString());
        } else {
            mHoldlerView.expandmsg_content.setText("暂无数据");
        }
        if (map.get("datetime") != null && !"".equals(map.get("datetime"))) {
            // The stored value's string form goes to DateUtil.getDateByTimeMillis, and its result
            // is what the row displays.
            mHoldlerView.datetime.setText(DateUtil.getDateByTimeMillis(map.get("datetime").toString()));
        } else {
            mHoldlerView.datetime.setText("暂无数据");
        }
        if (map.get("imgpaths") != null && !"".equals(map.get("imgpaths"))) {
            // imgpaths holds comma-separated URLs; for example "a.jpg,b.jpg" gives two thumbnails
            // added left to right.
            String str = DataUtils.getString(map, "imgpaths");
            String str_array[] = str.split(",");

            // Clears the thumbnails left by the row's previous record before adding this one's;
            // the else branch clears them too when there are no images.
            mHoldlerView.image_lo.removeAllViews();
            for (final String str1 : str_array) {
                System.out.println(str1);


                ImageView img = new ImageView(context);
                // str1 is final for each loop pass, so each thumbnail opens only its own URL,
                // passed as a one-element list under the image extra.
                img.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ShowWebImageActivity.class);
                        ArrayList<String> msg = new ArrayList<String>();
                        msg.add(str1);
                        i.putExtra("image", msg);

                        context.startActivity(i);
                    }
                });
                // Each thumbnail is 60 dp square with a 5 dp left margin, converted to pixels for
                // the current screen density.
                android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams
                        (FDUnitUtil.dp2px(context, 60), FDUnitUtil.dp2px(context, 60));
                lp.setMargins(FDUnitUtil.dp2px(context, 5), 0, 0, 0);
                img.setLayoutParams(lp);
                img.setScaleType(ImageView.ScaleType.CENTER);

                mImgloader.displayImage(str1, img);
                mHoldlerView.image_lo.addView(img);
            }
        } else {
            mHoldlerView.image_lo.removeAllViews();
        }


        // Boolean.valueOf on the string form is true only for "true", ignoring case. That works
        // whether the stored value is a Boolean or a String; anything else counts as collapsed. On
        // bind this sets the content text's and the image row's visibility.
        if (map.get("is_show") != null && Boolean.valueOf(map.get("is_show") + "")) {
            mHoldlerView.tag_tv.setText("v");
            mHoldlerView.expandmsg_content.setVisibility(View.VISIBLE);
            mHoldlerView.image_lo.setVisibility(View.VISIBLE);
        } else {
            mHoldlerView.tag_tv.setText(">");
            mHoldlerView.expandmsg_content.setVisibility(View.GONE);
            mHoldlerView.image_lo.setVisibility(View.GONE);
        }
        // Captured for the listener, which must act on this row's holder as bound here.
        final HoldlerView view = mHoldlerView;
        // The row handles its own clicks, so toggling happens here and not through the list's item
        // click callback.
        convertView.setClickable(true);
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The arrow text is the state: ">" means collapsed and "v" expanded. Any other
                // text leaves the row unchanged.
                String tag_str = ((TextView) view.tag_tv).getText().toString();
                if (tag_str.equals(">")) {
                    // Writing to the list item keeps the expansion for later binds. The views
                    // themselves are updated directly, without rebinding the list.
                    list.get(position).put("is_show", true);
                    ((TextView) view.tag_tv).setText("v");
                    view.expandmsg_content.setVisibility(View.VISIBLE);
                    view.image_lo.setVisibility(View.VISIBLE);
                } else if (tag_str.equals("v")) {
                    list.get(position).put("is_show", false);
                    ((TextView) view.tag_tv).setText(">");
                    view.expandmsg_content.setVisibility(View.GONE);
                    view.image_lo.setVisibility(View.GONE);
                }
            }
        });
        convertView.setFocusable(false);

        return convertView;
    }

    public class HoldlerView {
        RelativeLayout parent_rl;
        TextView expandmsg_title;
        TextView expandmsg_content;
        LinearLayout image_lo;
        TextView tag_tv;
        TextView datetime;
        ImageView imageView1;
        ImageView imageView2;
        ImageView imageView3;
    }

}
