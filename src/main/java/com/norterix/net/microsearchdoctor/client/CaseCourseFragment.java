/*
 * Shows one case's member details and a grid of its pictures inside CaseDetailActivity. onCreate
 * inflates the layout once, binds the views and prepares the shared FDImageLoader. showData runs
 * later and does the filling: it reads the activity's map for member fields and casemap for the
 * "pics" list, sets the texts, sizes the grid to hold every row and attaches ImgAdapter.
 * ImgAdapter loads each entry's small_pic, and a tap opens ShowWebImageActivity with that entry's
 * big_pic. showData depends on the views and loader set in onCreate, so it must run after
 * onCreate.
 */
package com.norterix.net.microsearchdoctor.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDUnitUtil;
import com.calreto.tools.DataUtils;
import com.calreto.tools.DisplayMetricsUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.view.ShowWebImageActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class CaseCourseFragment extends BaseFragment {

    HashMap<String, Object> casemap;
    private CaseDetailActivity caseDetailActivity;
    private View viewCaseDown;
    private ImageView iv_item_head;
    private TextView name_tv, remindTime_tv ,project_tv, projectprogress_tv;
    FDImageLoader mFdImageLoader;
    HashMap<String, Object> map;
    ImgAdapter imgAdapter;
    GridView mGvImg;
    /**
     * Screen width in pixels, read in onCreate; both the grid height and the adapter's cell size
     * are derived from it.
     */
    int width;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inflated here rather than in onCreateView so that the child views can be
        // looked up and kept in fields as soon as the fragment is created.
        if (viewCaseDown == null) {
            viewCaseDown = LayoutInflater.from(getActivity()).inflate(
                    R.layout.fragment_caseimg, null);
        }
        // The cast means this fragment only works when hosted by CaseDetailActivity; showData
        // reads that activity's public maps.
        caseDetailActivity = (CaseDetailActivity) getActivity();
		mFdImageLoader = FDImageLoader.getInstance(caseDetailActivity);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
        iv_item_head = (ImageView) viewCaseDown.findViewById(R.id.iv_item_head);
        name_tv = (TextView) viewCaseDown.findViewById(R.id.nickname_number_txt);
        remindTime_tv = (TextView) viewCaseDown.findViewById(R.id.remindTime_tv);
        project_tv = (TextView) viewCaseDown.findViewById(R.id.project_tv);
        projectprogress_tv = (TextView) viewCaseDown.findViewById(R.id.projectprogress_tv);
        width =  DisplayMetricsUtil.getWidth(getActivity());
        mGvImg = (GridView)viewCaseDown.findViewById(R.id.gv_caseimg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // If onCreate already inflated the view, the same instance is returned, so the fields
        // bound in onCreate still point at the views on screen.
        if (viewCaseDown == null) {
            viewCaseDown = LayoutInflater.from(getActivity()).inflate(
                    R.layout.fragment_caseimg, null);
        }
        return viewCaseDown;
    }


    /**
     * Picture entries from casemap's "pics"; each entry needs "small_pic" and "big_pic" values for
     * the adapter.
     */
    ArrayList<HashMap<String, Object>> imgs;
    public void showData() {
         // Reads the activity's current maps on each call, so a response that replaces casemap is
         // picked up here.
         map = caseDetailActivity.map;
         casemap = caseDetailActivity.casemap;
        imgs = (ArrayList<HashMap<String, Object>>) DataUtils.getArrayList(casemap,
                "pics");
        mFdImageLoader.displayImage(DataUtils.getString(map,"member_head_thumbnail").trim(), iv_item_head);
        name_tv.setText("姓名："+DataUtils.getString(map, "member_name").trim());
        remindTime_tv.setText("提醒时间："+DataUtils.getString(map, "date").trim());
        project_tv.setText("项目："+DataUtils.getString(map, "appointment_item").trim());
        projectprogress_tv.setText("项目进程："+DataUtils.getString(map, "project_process").trim());


        /**
         * 处理gridview
         */
        int item_w = (width - FDUnitUtil.dp2px(getActivity(), 100))/2;
        // Cells keep a 270:180 aspect ratio. Example with width 1080 and 3 px per dp: item_w =
        // (1080 - 300) / 2 = 390, so item_h = 390 * 180 / 270 = 260.
        int item_h = item_w*180/270;
        // Row height adds 35dp to the cell height; in the example above, 260 + 105 = 365.
        int i = item_h + FDUnitUtil.dp2px(getActivity(), 35);
        int h ;
        // Rows are counted for two pictures per row, rounding up. With 4 pictures, h = 2 * 365 +
        // 30 = 760; with 5, h = 3 * 365 + 30 = 1125.
        if(imgs.size()%2 == 0){
            h = imgs.size()/2*i+30;
        }else{
            h = (imgs.size()/2+1)*i+30;
        }
        // The height is fixed explicitly because the grid is given the full height of all its rows
        // instead of scrolling on its own.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, h);
        mGvImg.setLayoutParams(lp);
        imgAdapter = new ImgAdapter();
        mGvImg.setAdapter(imgAdapter);
        mGvImg.setFocusable(false);
    }

    class ImgAdapter extends BaseAdapter{
        /**
         * Uses the same cell size formula as showData, so the cells match the row height used to
         * size the grid.
         */
        int w = (width - FDUnitUtil.dp2px(getActivity(), 100))/2;
        int h = w*180/270;
        int p15 = FDUnitUtil.dp2px(getActivity(), 15);
        @Override
        public int getCount() {
            return imgs.size();
        }

        @Override
        public Object getItem(int position) {
            return imgs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            HoldView holdView ;
            // A new cell is inflated and sized only when no recycled view is offered; a recycled
            // cell keeps its HoldView and layout params through the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_gv_img, null);
                holdView = new HoldView();
                holdView.imageView = (ImageView)convertView.findViewById(R.id.iv_gv_img);
                System.out.println("width:"+width);
                System.out.println("w:"+w);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
                lp.setMargins(p15, p15, p15, p15);
                holdView.imageView.setLayoutParams(lp);
                convertView.setTag(holdView);
            }else {
                holdView = (HoldView) convertView.getTag();
            }
            // The entry's small_pic is loaded into the cell; toString fails if an entry lacks the
            // key.
            mFdImageLoader.displayImage(imgs.get(position).get("small_pic").toString().trim(), holdView.imageView);
            // The listener is replaced on every bind so that a recycled cell opens the picture at
            // its current position.
            holdView.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),ShowWebImageActivity.class);
                    ArrayList<String> list = new ArrayList<String>();
                    // The viewer gets a one-element list holding only the tapped picture's big_pic
                    // URL.
                    list.add(imgs.get(position).get("big_pic").toString().trim());
                    intent.putExtra("image",list);
                    startActivity(intent);
                }
            });

            return convertView;
        }
        class HoldView{
            ImageView imageView;
        }
    }


}
