/*
 * Binds review-message maps to activity_item_review_msg rows showing reviewer name, review id,
 * reviewer id, content and time. A review whose content equals "approve" is drawn as a like.
 * bindView refreshes the shared view fields with initVIew before setData fills them. Swapping that
 * order would write one row's data into the views of the previously bound row.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;

import java.util.HashMap;
import java.util.List;

public class ApproveAdapter extends BaseListAdapter<HashMap<String, Object>> {

    private ImageView img_like_icon;
    private TextView review_item_nickname_txt;
    private TextView textView1;
    private TextView review_doc_id;
    private TextView review_id_txt;
    private TextView review_time_txt;
    private TextView review_item_content_txt;
    private String nickname;
    private String review_time;
    private String review_content;
    private String review_user_id;
    private String content_id;
    private String review_id;
    /**
     * The content text that marks a review as a like rather than a written comment.
     */
    private final String APPROVE = "approve";

    public ApproveAdapter(Context context, List<HashMap<String, Object>> list) {
        super(context, list);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.activity_item_review_msg, parent, false);
        }
        initVIew(convertView);
        setData(position);
        return convertView;
    }

    private void initVIew(View convertView) {
        img_like_icon = ViewHolder.get(convertView, R.id.img_like_icon);
        review_item_nickname_txt = ViewHolder.get(convertView, R.id.review_item_nickname_txt);
        textView1 = ViewHolder.get(convertView, R.id.textView1);
        review_doc_id = ViewHolder.get(convertView, R.id.review_doc_id);
        review_id_txt = ViewHolder.get(convertView, R.id.review_id_txt);
        review_item_content_txt = ViewHolder.get(convertView, R.id.review_item_content_txt);
        review_time_txt = ViewHolder.get(convertView, R.id.review_time_txt);
    }

    /**
     * Every row sets all five text views, so a recycled row keeps no stale text. The reviewer id
     * goes into review_doc_id.
     */
    private void setData(final int position) {
        nickname = DataUtils.getString(list.get(position), "review_user_name").toString().trim();
        review_time = DataUtils.getString(list.get(position), "review_time").toString().trim();
        review_content = DataUtils.getString(list.get(position), "review_content").toString().trim();
        review_user_id = DataUtils.getString(list.get(position), "review_user_id").toString().trim();
        review_id = DataUtils.getString(list.get(position), "review_id").toString().trim();
        review_item_nickname_txt.setText(nickname);
        review_id_txt.setText(review_id);
        review_item_content_txt.setText(review_content);
        review_time_txt.setText(review_time);
        review_doc_id.setText(review_user_id);

        // The comparison is exact and made after trimming, so " approve " counts as a like but
        // "Approve" does not. Both branches set all four visibilities because a recycled view
        // keeps whatever visibility the row before it had.
        if (review_content.equals(APPROVE)) {
            review_item_nickname_txt.setVisibility(View.VISIBLE);
            img_like_icon.setVisibility(View.VISIBLE);
            textView1.setVisibility(View.GONE);
            review_item_content_txt.setVisibility(View.GONE);
        } else {
            review_item_nickname_txt.setVisibility(View.VISIBLE);
            img_like_icon.setVisibility(View.GONE);
            textView1.setVisibility(View.VISIBLE);
            review_item_content_txt.setVisibility(View.VISIBLE);
        }
    }

}
