/*
 * Binds a list of user rows, each a map with user_id, member_name, sex and member_portrait, to
 * checkbox items and records which users are checked. The caller's list is kept by reference, so
 * the adapter shows whatever rows it holds when the list view next asks. Each inflated view gets
 * one checkbox listener, and it writes into ids (keyed by user_id) and names (keyed by
 * member_name); callers read both live through getIds and getNames. selectCheckedAll fills
 * selects, which then overrides each checkbox as rows are bound. The nested click listener opens a
 * detail screen for one row.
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

public class ConsultAdapter extends BaseAdapter {
    ArrayList<HashMap<String, Object>> datas;// 适配器的数据源
    CityDBManager mDbManager;

    Context context;
    LayoutInflater layoutInflater;// LayoutInflater将xml布局文件转为View对象
    /**
     * User ids of checked rows. Values are always true, so only the keys carry meaning.
     */
    Map<String, Boolean> ids;
    /**
     * Member names of checked rows, one entry per distinct name. Values are always true.
     */
    Map<String, Boolean> names;
    /**
     * Per-user override set by selectCheckedAll. While it is non-empty, it decides a bound row's
     * checkbox for the users it holds, after ids has set it.
     */
    Map<String, Boolean> selects;
    FDImageLoader fdimage;

    public ConsultAdapter(Context context, ArrayList<HashMap<String, Object>> trades2) {
        this.context = context;// 上下文环境
        this.datas = trades2;// 数据源
        this.layoutInflater = LayoutInflater.from(context);

        // DB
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
        //显示的图片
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
        // The row position doubles as the id, so an id follows the position and not the user when
        // datas is reordered.
        return position;
    }

    /**
     * Returns the live field rather than a copy, so later checkbox changes show up in what the
     * caller holds.
     */
    public Map<String, Boolean> getIds() {
        return ids;
    }

    public Map<String, Boolean> getNames() {
        return names;
    }

    /**
     * 选择全部
     *
     * @param isSelectAll
     */
    public void selectCheckedAll(boolean isSelectAll) {
        // Clearing first drops entries for users no longer in datas. Only selects changes here;
        // ids and names catch up when getView rebinds a row and its checkbox flips state.
        selects.clear();
        for (HashMap<String, Object> map : datas) {
            Object userid = map.get("user_id");
            // Keys are the string form of user_id, so two rows with user_id 7 leave the single
            // entry 7 mapped to isSelectAll.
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
            // With no parent given, the root layout parameters of the item layout are not applied.
            convertView = layoutInflater.inflate(R.layout.layout_expand_new_options_item, null);
            holdView.aTvName = (TextView) convertView.findViewById(R.id.name_tv);
            holdView.aTvSex = (TextView) convertView.findViewById(R.id.sex_tv);
            holdView.head = (ImageView) convertView.findViewById(R.id.head_iiv);
            holdView.cb = (CheckBox) convertView.findViewById(R.id.check_bg);

            // The listener is attached once per inflated view. It reads its row through
            // holdView.position and the checkbox tag, and both are rewritten on every bind, so a
            // recycled view acts for the row it currently shows.
            holdView.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    String id = buttonView.getTag().toString().trim();
                    String name = DataUtils.getString(datas.get(holdView.position), "member_name").toString().trim();
                    // Unchecking drops the id, and the name once no checked user shares it. names is
                    // keyed by member name, so two users with the same name share one entry.
                    if (isChecked && !ids.containsKey(id)) {
                        // Re-checking an id already in ids leaves both maps as they are.
                        ids.put(id, true);
                        names.put(name, true);
                    } else if (!isChecked) {
                        ids.remove(id);
                        names.remove(name);
                        // Example: users 3 and 8 are both named X and both checked. Unchecking 3
                        // removes X, then this scan finds 8 still in ids with that name and puts X
                        // back.
                        for (HashMap<String, Object> row : datas) {
                            if (ids.containsKey(DataUtils.getString(row, "user_id").trim()) && name.equals(DataUtils.getString(row, "member_name").trim())) {
                                names.put(name, true);
                            }
                        }
                    }
                    System.out.println(names);
                    System.out.println();
                }

            });
            holdView.aTvPro = (TextView) convertView.findViewById(R.id.project_tv);
            // The holder is stored on the view, so a recycled view skips inflation and the
            // lookups.
            convertView.setTag(holdView);
        } else {// 否则表示有重用的View
            holdView = (HoldView) convertView.getTag();
        }

        final HashMap<String, Object> map = datas.get(position);
        // This has to be written before setChecked below. setChecked fires the listener when the
        // state changes, and the listener reads the row through this position.
        holdView.position = position;
        //加载数据
        if (map.get("user_id") != null) {
            userid = map.get("user_id").toString()
                    .trim();
            // The tag is set before setChecked for the same reason: the listener takes its user id
            // from the tag.
            holdView.cb.setTag(userid);
            // The checkbox first shows whether ids holds the user; after selectCheckedAll, selects
            // decides.
            holdView.cb.setChecked(ids.containsKey(userid));
            // Example: after selectCheckedAll(false), a user in ids is first shown checked, then
            // the entry false unchecks the box, and the listener removes the id.
            if (selects.size() > 0) {
                if (selects.containsKey(userid)) {
                    // Every value comes from a primitive boolean, so unboxing here never meets
                    // null.
                    boolean select = selects.get(userid);
                    holdView.cb.setChecked(select);
                }
            }
        }

        // Missing name or sex gets a fixed label, so a recycled view never keeps the previous
        // row's text.
        if (map.get("member_name") != null) {
            holdView.aTvName.setText(map.get("member_name").toString()
                    .trim());
        } else {
            holdView.aTvName.setText("ming：");
        }
        if (map.get("sex") != null) {
            holdView.aTvSex.setText(map.get("sex").toString()
                    .trim());
        } else {
            holdView.aTvSex.setText("性别：");
        }

        // A null or empty portrait shows the default picture. Setting an image on every bind also
        // replaces the one a recycled view still shows.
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
     * Click handler bound to one row position; it opens the detail screen with that row's data.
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
            // Values are replaced in a copy of the row, so datas keeps its values: 5
            // becomes "5" and null becomes "null". Replacing values of existing keys during keySet
            // iteration makes no structural change.
            for (String key : map.keySet())
                map.put(key, "" + map.get(key));
            Log.d("ww", map.toString());
            // HashMap is Serializable, so the whole map travels as one extra under the key map.
            intent.putExtra("map", map);
            context.startActivity(intent);
        }
    }

    Boolean flag;
    /**
     * Scratch holder for the user id of the row most recently bound in getView.
     */
    String userid;

}
