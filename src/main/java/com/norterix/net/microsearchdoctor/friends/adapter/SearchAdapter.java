/*
 * Shows user rows from a caller-owned list as checkbox items with name, sex and portrait, and
 * keeps the checked users in two maps: ids by user_id and names by member_name. getView writes the
 * row position and user id into the holder and checkbox before setting the checked state, because
 * that call can fire the listener that updates the maps. A row without user_id gets a null tag and
 * an unchecked box, and the listener ignores any box with no tag. selectCheckedAll records a
 * per-user override that later binds apply. A nested click listener opens a detail screen with a
 * stringified copy of one row.
 */
package com.norterix.net.microsearchdoctor.friends.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.db.CityDBManager;
import com.norterix.net.microsearchdoctor.order.ClientDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchAdapter extends BaseAdapter {
    ArrayList<HashMap<String, Object>> datas;// 适配器的数据源
    CityDBManager mDbManager;

    Context context;
    LayoutInflater layoutInflater;// LayoutInflater将xml布局文件转为View对象
    /**
     * Keys are the user ids whose boxes are checked; each value is always true.
     */
    Map<String, Boolean> ids;
    /**
     * One entry per distinct member name among checked users; each value is always true.
     */
    Map<String, Boolean> names;
    /**
     * Filled only by selectCheckedAll. Once it is non-empty, each bind applies its entry after ids
     * has set the box.
     */
    Map<String, Boolean> selects;
    FDImageLoader fdimage;
    public SearchAdapter(Context context, ArrayList<HashMap<String, Object>> trades2) {
        this.context = context;// 上下文环境
        this.datas = trades2;// 数据源
        this.layoutInflater = LayoutInflater.from(context);

        mDbManager = new CityDBManager(context);
        ids = new HashMap<String, Boolean>();
        names = new HashMap<String, Boolean>();
        selects = new HashMap<String, Boolean>();
        for (HashMap<String, Object> map : datas) {
            Object userid = map.get("user_id");
            if (userid != null && selects.containsKey(userid)) {
                selects.put(this.userid.toString(), false);
            }
        }
        fdimage = FDImageLoader.getInstance(context);
        fdimage.setImageSubDirInSDCard("msd");
        fdimage.setBitmapShow(true);
    }

    @Override
    public int getCount() {// 返回数据条目数
        return datas.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {// 返回position位置对应的数据项
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {// 数据的ID
        // Returns the position itself, so the id does not stay with a user when rows move.
        return position;
    }

    /**
     * Callers get the field itself, not a copy, so it follows the boxes as they are checked and unchecked.
     */
    public Map<String, Boolean> getIds() {
        return ids;
    }

    public Map<String, Boolean> getNames() {
        // Also the live field. A name stays in it while any checked user carries that name.
        return names;
    }

    /**
     * 选择全部
     *
     * @param isSelectAll
     */
    public void selectCheckedAll(boolean isSelectAll) {
        // Only selects is rebuilt here. ids and names follow when getView rebinds a row and its
        // box changes state. Example: rows with user_id 4, 9 and null give {4=true, 9=true} for
        // isSelectAll true.
        selects.clear();
        for (HashMap<String, Object> map : datas) {
            Object userid = map.get("user_id");
            if (userid != null && !selects.containsKey(userid)) {
                selects.put(userid.toString(), isSelectAll);
            }
        }
    }

    /**
     * 自定义视图框：getView getItemView getGroupView
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
         final HoldView holdView;
        if (convertView == null) { // 如果当前没有可被重用的View
            holdView = new HoldView();
            convertView = layoutInflater.inflate(R.layout.layout_expand_new_options_item, null);
            holdView.aTvName = (TextView) convertView.findViewById(R.id.name_tv);
            holdView.aTvSex = (TextView) convertView.findViewById(R.id.sex_tv);
            holdView.head = (ImageView) convertView.findViewById(R.id.head_iiv);
            holdView.cb = (CheckBox) convertView.findViewById(R.id.check_bg);
            
            // Set once per inflated view. It finds its row through holdView.position and the box
            // tag, and each bind refreshes both.
            holdView.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked)
                {
                    // Rows without user_id are bound with a null tag. This return keeps them, and
                    // the unchecking done while binding them, out of ids and names.
                    if (buttonView.getTag() == null)
                        return;
                    String id = buttonView.getTag().toString().trim();
                    String name = DataUtils.getString(datas.get(holdView.position), "member_name").toString().trim();
                    // An unchecked box drops its id, and its name once no checked user shares it.
                    // Keying names by member name merges users who share a name.
                    if (isChecked && !ids.containsKey(id))
                    {
                        ids.put(id, true);
                        names.put(name, true);
                    } else if (!isChecked && ids.containsKey(id))
                    {
                        ids.remove(id);
                        names.remove(name);
                        for (HashMap<String, Object> row : datas)
                        {
                            // Example: users 2 and 6 share the name Y and both are checked.
                            // Unchecking 2 removes Y, then this loop sees 6 still in ids and
                            // restores Y.
                            if (ids.containsKey(DataUtils.getString(row, "user_id").trim()) && name.equals(DataUtils.getString(row, "member_name").trim()))
                                names.put(name, true);
                        }
                    }
                    System.out.println(names);
                    System.out.println();
                }

            });
            holdView.aTvPro = (TextView) convertView.findViewById(R.id.project_tv);
            // Keeping the holder on the view lets a recycled view skip inflation and the child
            // lookups.
            convertView.setTag(holdView);
        } else {
            holdView = (HoldView) convertView.getTag();
        }
        
        final HashMap<String, Object> map = datas.get(position);
        // Must come before setChecked, which calls the listener when the state flips. The listener
        // reads the row through this position.
        holdView.position = position;
        //加载数据
        if (map.get("user_id")!=null){
        userid = map.get("user_id").toString()
                        .trim();
        // The tag must be in place first too, as the listener takes the user id from it.
        holdView.cb.setTag(userid);
        // The checkbox first follows ids; after a select-all, selects decides.
        holdView.cb.setChecked(ids.containsKey(userid));
        // Example: after selectCheckedAll(true), a user not in ids is first unchecked, then the
        // entry true checks the box, and the listener adds the id and name.
        if (selects.size() > 0)
        {
            if (selects.containsKey(userid))
            {
                boolean select = selects.get(userid);
                holdView.cb.setChecked(select);
            }
        }
            } else {
            // The tag is cleared before unchecking. A recycled box still tagged with the previous
            // user would otherwise have that user's id removed by the listener.
            holdView.cb.setTag(null);
            holdView.cb.setChecked(false);
        }
        // Fallback labels keep a recycled view from showing the previous row's name or sex.
        if (map.get("member_name")!=null){
            holdView.aTvName.setText(map.get("member_name").toString()
                    .trim());
        }else {
            holdView.aTvName.setText("ming：");
        }
        if (map.get("sex")!=null){
            holdView.aTvSex.setText(map.get("sex").toString()
                    .trim());
        }else {
            holdView.aTvSex.setText("性别：");
        }

        // A null or empty portrait falls back to the default drawable. Either branch overwrites
        // the image a recycled view still shows.
        if (map.get("member_portrait") == null || "".equals(map.get("member_portrait"))) {
            holdView.head.setImageResource(R.drawable.center_top_pic);
        } else {
            fdimage.displayImage(map.get("member_portrait").toString()
                    .trim(), holdView.head);
        }

        return convertView;
    }

    class HoldView {
        TextView aTvName, aTvSex, aTvPro;
        ImageView head;
        CheckBox cb;
        int position;
    }

    /**
     * 给按钮添加点击监听器用来，跳转到病人详情
     */
    class ClickListen implements View.OnClickListener {
        int position;

        public ClickListen(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(context, ClientDetailsActivity.class);
            intent.putExtra("type", "1");
            intent.putExtra("isFormPerson", "yes");
            HashMap<String, Object> map = new HashMap<String, Object>(datas.get(position));
            Log.d("ww", map.toString());
            // Each value of a copy of the row becomes its string form, such as 12 to "12" or null to "null". Only
            // values change, so iterating keySet stays valid.
            for (String key : map.keySet())
                map.put(key, "" + map.get(key));
            Log.d("ww", map.toString());
            // HashMap is Serializable, so the copied map is sent as one extra named map.
            intent.putExtra("map", map);
            context.startActivity(intent);
        }
    }

    Boolean flag;
    /**
     * Scratch field holding the user id of the row getView is currently binding.
     */
    String userid;

}
