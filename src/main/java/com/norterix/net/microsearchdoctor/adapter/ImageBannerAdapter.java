/*
 * Feeds an endlessly scrolling ad banner: getCount reports Integer.MAX_VALUE whenever there is at
 * least one ad, and getView maps each position onto the list with position modulo the ad count.
 * Each banner image is loaded with Universal Image Loader, and tapping it opens BannerWebActivity
 * with that ad's link and title.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.home.AdList;
import com.norterix.net.microsearchdoctor.home.BannerWebActivity;

import java.util.List;

public class ImageBannerAdapter extends BaseAdapter {
    private Context context;
    private List<AdList> imgBannerList;
    private LayoutInflater mInflater;
    private int count;

    public ImageBannerAdapter(Context context, List<AdList> imgBannerList) {
        init(context, imgBannerList);
    }

    private void init(Context context, List<AdList> imgBannerList) {
        this.context = context;
        this.imgBannerList = imgBannerList;
        mInflater = LayoutInflater.from(context);
        // The ad count is taken once here, so later changes to the list's size do not reach
        // getCount or the wraparound in getView.
        count = imgBannerList.size();
    }

    public int getCount() {
        // Returning 0 for an empty list keeps getView from being called, where position % count
        // would divide by zero.
        return count > 0 ? Integer.MAX_VALUE : 0;
    }

    public Object getItem(int position) {
        return imgBannerList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_image_item, parent,false);
            viewHolder.iv_ad = (ImageView) convertView.findViewById(R.id.banner_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if(imgBannerList != null){
            AdList adList;
            // With 3 ads, position 7 gives 7 % 3 = 1, the second ad, so the ads repeat in order
            // for as far as the user scrolls.
            adList = imgBannerList.get(position % count);
            final String pic_url = adList.getAd_pic();
            final String title = adList.getIndex_title();
            final String url = adList.getIndex_url();

            if (!TextUtils.isEmpty(pic_url)) {
                viewHolder.iv_ad.setTag(pic_url);
            }
            ImageLoader.getInstance().displayImage(pic_url, viewHolder.iv_ad);
            
            // The listener is attached only when the image's tag holds this URL, which the step
            // above ensures for a non-empty URL; pic_url must be non-null, since equals is called
            // on it.
            if (pic_url.equals(viewHolder.iv_ad.getTag())) {
                viewHolder.iv_ad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, BannerWebActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", title);
                        context.startActivity(intent);
                    }
                });
            }
        }
        return convertView;
    }

    public class ViewHolder {
        ImageView iv_ad;
    }

}
