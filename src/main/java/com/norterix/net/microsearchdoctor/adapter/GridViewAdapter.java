/*
 * Fills a grid with one cell per map, showing its "sub_name" value in the btn_item TextView, using
 * the mInflater and list it inherits from BaseListAdapter.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;

import java.util.HashMap;
import java.util.List;

public class GridViewAdapter extends BaseListAdapter<HashMap<String,Object>>{
    /**
     * Holds the view of the cell being bound, reassigned on every bindView call.
     */
    private TextView btn_item;

    public GridViewAdapter(Context context, List<HashMap<String, Object>> list) {
        super(context, list);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.subject_gridview, parent,false);
        }
        // initVIew must run before setData, since setData writes to the view that initVIew looks
        // up.
        initVIew(convertView);
        setData(position);
        return convertView;
    }

    private void initVIew(View convertView) {
        btn_item = ViewHolder.get(convertView,R.id.btn_item);
    }
    
    private void setData(int position){
        btn_item.setText(DataUtils.getString(list.get(position), "sub_name"));
    }
}
