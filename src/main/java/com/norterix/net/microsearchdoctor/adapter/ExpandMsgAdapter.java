/*
 * Shows message rows whose content and image strip expand and collapse on tap. getView fills a
 * recycled HoldlerView with title, content, formatted date and one thumbnail per comma-separated
 * image path, then sets the expanded or collapsed look from the row's "is_show" value. The row
 * click handler flips that look and writes "is_show" back into the shared list, so a row scrolled
 * away and rebound comes back in the state the user left it. Tapping a thumbnail opens
 * ShowWebImageActivity with that single path.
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
    private final Context context;
    private final ArrayList<HashMap<String, Object>> list;
    FDImageLoader mImgloader;
    public ExpandMsgAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
        // Images go to the "msd" sub-directory, as in the other adapters here; unlike
        // ClientInterviewAdapter this one does not call setBitmapShow.
        mImgloader = FDImageLoader.getInstance(context);
        //设定图片保存的SD卡目录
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
        Map<String, Object> map= list.get(position);
        HoldlerView mHoldlerView;
        if(convertView == null){
            mHoldlerView = new HoldlerView();
            convertView=LayoutInflater.from(context).inflate(R.layout.item_expandmsg, parent, false);
            mHoldlerView.parent_rl = (RelativeLayout) convertView.findViewById(R.id.parent_rl);
            mHoldlerView.expandmsg_title = (TextView) convertView.findViewById(R.id.expandmsg_tittle);
            mHoldlerView.expandmsg_content = (TextView) convertView.findViewById(R.id.expandmsg_content);
            mHoldlerView.tag_tv = (TextView) convertView.findViewById(R.id.tag_tv);
            mHoldlerView.image_lo = (LinearLayout) convertView.findViewById(R.id.image_lo);
            
            mHoldlerView.datetime = (TextView) convertView.findViewById(R.id.datetime);
            convertView.setTag(mHoldlerView);
            if (position % 2 == 0) //奇偶数值显示背景颜色区分
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            else
                convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
        }else{
            mHoldlerView = (HoldlerView) convertView.getTag();
            // Reapplied for recycled views, since they may come from a row of the other parity;
            // here even positions are white and odd ones #f4f4f4, the reverse of
            // ClientInterviewAdapter.
            if (position % 2 == 0) //奇偶数值显示背景颜色区分
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            else
                convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
        }
        // Null and an empty String both show the "暂无数据" placeholder; the empty check uses equals,
        // so a whitespace-only value is shown as it is.
        if(map.get("title") != null){
            if(!"".equals(map.get("title"))){
                mHoldlerView.expandmsg_title.setText(map.get("title").toString());
            }else{
                mHoldlerView.expandmsg_title.setText("暂无数据");
            }
        }else{
            mHoldlerView.expandmsg_title.setText("暂无数据");
        }
        if(map.get("content") != null){
            if(!"".equals(map.get("content"))){
                mHoldlerView.expandmsg_content.setText(map.get("content").toString());
            }else{
                mHoldlerView.expandmsg_content.setText("暂无数据");
            }
        }else{
            mHoldlerView.expandmsg_content.setText("暂无数据");
        }
        if(map.get("datetime") != null){
            if(!"".equals(map.get("datetime"))){
                // The value's string form is handed to DateUtil for formatting into the displayed
                // date.
                mHoldlerView.datetime.setText(DateUtil.getDateByTimeMillis(map.get("datetime").toString()));
            }else{
                mHoldlerView.datetime.setText("暂无数据");
            }
        }else{
            mHoldlerView.datetime.setText("暂无数据");
        }
        if(map.get("imgpaths") != null){
            if(!"".equals(map.get("imgpaths"))){
                // Paths are split on commas, e.g. "a.jpg,b.jpg" gives two thumbnails; String.split
                // drops trailing empty strings, so "a.jpg," gives one.
                String[] imglist = DataUtils.getString(map, "imgpaths").split(",");
                // Cleared first because a recycled row may still hold another row's thumbnails,
                // which would otherwise pile up with the new ones.
                mHoldlerView.image_lo.removeAllViews();
                // Each path is final so its click listener opens the image it was created for.
                for(final String path:imglist){
                    System.out.println(path);
                    ImageView img = new ImageView(context);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(context, ShowWebImageActivity.class);
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(path);
                            // The extra is a one-element ArrayList, so the viewer receives only
                            // the tapped picture.
                            intent.putExtra("image", list);
                            context.startActivity(intent);
                        }
                    });

                    // Sizes are converted from dp, giving 60dp square thumbnails with a 5dp left
                    // gap at any screen density.
                    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(FDUnitUtil.dp2px(context, 60),FDUnitUtil.dp2px(context, 60));
                    lp.setMargins(FDUnitUtil.dp2px(context, 5), 0, 0, 0);
                    img.setLayoutParams(lp);
                    img.setScaleType(ImageView.ScaleType.CENTER);
                    mImgloader.displayImage(path, img);
                    mHoldlerView.image_lo.addView(img);
                }
            }else{
                mHoldlerView.image_lo.removeAllViews();
            }
        }else{
            mHoldlerView.image_lo.removeAllViews();
        }
        if(map.get("is_show") != null){
            // Boolean.valueOf on the string form is true only for "true" in any letter case, so a
            // Boolean true or the text "TRUE" expands the row and any other value collapses it.
            if(Boolean.valueOf(""+map.get("is_show"))){
                mHoldlerView.tag_tv.setText("v");
                mHoldlerView.tag_tv.setBackgroundResource(R.drawable.looking_down);
                mHoldlerView.expandmsg_content.setVisibility(View.VISIBLE);
                mHoldlerView.image_lo.setVisibility(View.VISIBLE);
            }else{
                mHoldlerView.tag_tv.setText(">");
                mHoldlerView.tag_tv.setBackgroundResource(R.drawable.looking);
                mHoldlerView.expandmsg_content.setVisibility(View.GONE);
                mHoldlerView.image_lo.setVisibility(View.GONE);
            }
        }else{
            mHoldlerView.tag_tv.setText(">");
            mHoldlerView.tag_tv.setBackgroundResource(R.drawable.looking);
            mHoldlerView.expandmsg_content.setVisibility(View.GONE);
            mHoldlerView.image_lo.setVisibility(View.GONE);
        }
        // The tap handler covers the whole row, not only the arrow.
        convertView.setClickable(true);
        final HoldlerView view = mHoldlerView;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow text doubles as the state: ">" means collapsed and "v" expanded, and
                // any other text makes the tap do nothing.
                String tag = view.tag_tv.getText().toString();
                if(tag.equals(">")){
                    // Writing "is_show" back to the map at the captured position is what lets
                    // getView restore this state after the view is recycled.
                    list.get(position).put("is_show", true);
                    view.tag_tv.setText("v");
                    view.tag_tv.setBackgroundResource(R.drawable.looking_down);
                    view.expandmsg_content.setVisibility(View.VISIBLE);
                    view.image_lo.setVisibility(View.VISIBLE);
                }else if(tag.equals("v")){
                    list.get(position).put("is_show", false);
                    view.tag_tv.setText(">");
                    view.tag_tv.setBackgroundResource(R.drawable.looking);
                    view.expandmsg_content.setVisibility(View.GONE);
                    view.image_lo.setVisibility(View.GONE);
                }
            }
        });
        convertView.setFocusable(false);
        return convertView;
    }
    public class HoldlerView{
        RelativeLayout parent_rl;
        TextView expandmsg_content,expandmsg_title,datetime,tag_tv;
        LinearLayout image_lo;
        ImageView imageView1,imageView2,imageView3;
    }
}
