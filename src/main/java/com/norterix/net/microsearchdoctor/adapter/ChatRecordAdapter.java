/*
 * Shows chat history rows with time, a sender or group name, a message preview and a head image.
 * getView inflates item_chat_record only when no view is recycled and caches its four children in
 * a ViewHodler tag. The message preview depends on message_type, and group_id decides between a
 * group or a single-doctor row. Head images for single-doctor rows load through the BitmapUtils
 * taken from BitmapHelp in the constructor.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.BitmapHelp;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatRecordAdapter extends BaseAdapter {

    private final ArrayList<HashMap<String, Object>> data;

    private final LayoutInflater inflater;
    private final BitmapUtils bitmapUtils;
    private final BitmapDisplayConfig bitmapDisplayConfig;

    public ChatRecordAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
        this.data = data;
        inflater = LayoutInflater.from(context);
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
        // Display settings that ask for RGB_565 bitmaps, which use two bytes per pixel instead of
        // four.
        bitmapDisplayConfig = new BitmapDisplayConfig();
        bitmapDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHodler hodler;
        if (convertView == null) {
            hodler = new ViewHodler();
            convertView = inflater.inflate(R.layout.item_chat_record, parent, false);
            hodler.doc_head_thumbnail = (ImageView) convertView.findViewById(R.id.iv_chat_record_head);
            hodler.add_time = (TextView) convertView.findViewById(R.id.tv_chat_record_time);
            hodler.doctor_name = (TextView) convertView.findViewById(R.id.tv_chat_record_name);
            hodler.message = (TextView) convertView.findViewById(R.id.tv_chat_record_message);
            convertView.setTag(hodler);
        } else {
            hodler = (ViewHodler) convertView.getTag();
        }
        // Every text view is written on each bind, so recycled rows never keep an earlier message.
        hodler.add_time.setText(DataUtils.getString(data.get(position),"add_time").toString().trim());

        String imgHead = DataUtils.getString(data.get(position),"doc_head_thumbnail").toString().trim();

        String group_id = DataUtils.getString(data.get(position),"group_id").toString().trim();
        String type = DataUtils.getString(data.get(position),"message_type").toString().trim();
        // Type "2" shows an image placeholder and "3" a voice placeholder. Any other type,
        // including an empty one, shows the message text itself.
        if ("2".equals(type)) {
            hodler.message.setText("[图片]");
        } else if ("3".equals(type)) {
            hodler.message.setText("[语音]");
        } else {
            hodler.message.setText(DataUtils.getString(data.get(position),"message").toString().trim());
        }


        // Any group_id other than "0" is treated as a group chat. It shows the group name and the
        // fixed group head drawable, and no head image is requested for it.
        if (!"0".equals(group_id)) {
            hodler.doctor_name.setText(DataUtils.getString(data.get(position),"group_name").toString().trim());
            hodler.doc_head_thumbnail.setImageResource(R.drawable.group_default_head);
        } else {
            hodler.doctor_name.setText(DataUtils.getString(data.get(position),"doctor_name").toString().trim());
            // A single-doctor row with no head URL falls back to the default drawable. Otherwise
            // the view could keep a recycled row's picture or the group head image.
            if (imgHead == null || "".equals(imgHead)) {
                hodler.doc_head_thumbnail.setImageResource(R.drawable.center_top_pic);
            } else {
                bitmapUtils.display(hodler.doc_head_thumbnail, imgHead);
            }
        }
        return convertView;
    }

    private static class ViewHodler {
        ImageView doc_head_thumbnail;
        TextView add_time;
        TextView doctor_name;
        TextView message;
    }
}
