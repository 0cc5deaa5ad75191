/*
 * Feeds a Gallery with one image per list entry, loading each entry's rs URL through FDImageLoader
 * into a new ImageView.
 */
package com.norterix.net.microsearchdoctor.adapter.copy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class GalleryAdapter extends BaseAdapter{
	ArrayList<Map<String, Object>> list;
	FDImageLoader fdimage;
	Context context;
	public GalleryAdapter(Context context, ArrayList<Map<String, Object>> list) {
		this.context = context;
		this.list=list;
		fdimage = FDImageLoader.getInstance(context);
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
		// The rs value is cast to String, so each entry must hold a String or null under that key.
		String rs=(String) list.get(position).get("rs");
		// A new ImageView is created on every call and convertView is never reused.
		ImageView iv=new ImageView(this.context);
		fdimage.displayImage(rs, iv);
		iv.setScaleType(ImageView.ScaleType.CENTER);
		iv.setPadding(5, 0, 5, 0);
		// The 60 by 60 size and the padding of 5 are raw pixels, not dp, so the thumbnail's
		// physical size varies with screen density.
		iv.setLayoutParams(new Gallery.LayoutParams(60, 60));
		return iv;
	}

}
