/*
 * Supplies a Gallery with one 60 by 60 pixel ImageView per list entry, loading the entry's "rs"
 * value through FDImageLoader into its "msd" sub-directory.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class GalleryAdapter extends BaseAdapter {
    Context context;
    FDImageLoader fdimage;
    ArrayList< Map<String , Object>> list;

    public GalleryAdapter(Context context, ArrayList< Map<String , Object>> list) {
        this.context = context;
        this.list = list;
        fdimage=FDImageLoader.getInstance(context);
        fdimage.setImageSubDirInSDCard("msd");
        fdimage.setBitmapShow(true);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // The cast requires "rs" to hold a String; any other type throws ClassCastException.
        String rs=(String)list.get(position).get("rs");
        // A new ImageView is built on every call and convertView is never reused.
        ImageView iv = new ImageView(context);
        fdimage.displayImage(rs, iv);
        iv.setScaleType(ImageView.ScaleType.CENTER);
        iv.setPadding(5, 0, 5, 0);
        // Gallery.LayoutParams takes raw pixels here, so the cell size does not scale with screen
        // density.
        ViewGroup.LayoutParams lp = new Gallery.LayoutParams(60,60);
        iv.setLayoutParams(lp);
        return iv;
    }

}
