/*
 * Works like the ad banner adapter but for bundled drawable resource ids, with no click handling.
 * The banner seems endless because getCount returns Integer.MAX_VALUE for a non-empty list and
 * each position wraps to position modulo the list size.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norterix.net.microsearchdoctor.R;

import java.util.List;

public class ImageBannerNullAdapter extends BaseAdapter {
    private Context context;
    private List<Integer> imgBannerList;
    private LayoutInflater mInflater;
    private int count;
    
    public ImageBannerNullAdapter(Context context, List<Integer> imgBannerList) {
        init(context, imgBannerList);
    }
    
    private void init(Context context, List<Integer> imgBannerList) {
        this.context = context;
        this.imgBannerList = imgBannerList;
        mInflater = LayoutInflater.from(context);
        // Captured once, so the wrap in getView keeps using the size the list had at construction.
        count = imgBannerList.size();
        
    }
    
    @Override
    public int getCount() {
        // Zero for an empty list keeps getView from being called, so the modulo in it never
        // divides by zero.
        return count > 0 ? Integer.MAX_VALUE : 0;
    }
    
    @Override
    public Object getItem(int position) {
        return imgBannerList.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_image_item,parent, false);
            viewHolder.iv_ad = (ImageView) convertView
                    .findViewById(R.id.banner_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if(imgBannerList != null){
            // With 2 drawables, position 5 shows 5 % 2 = 1, the second image.
            viewHolder.iv_ad.setImageResource(imgBannerList.get(position % count));
        }
        return convertView;
    }
    
    public class ViewHolder {
        ImageView iv_ad;
    }
    
}
