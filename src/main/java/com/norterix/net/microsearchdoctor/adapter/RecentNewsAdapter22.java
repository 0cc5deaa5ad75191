/*
 * Backs a list of posts, each a map of string keys to values, and binds every row to a header,
 * text, a grid of picture thumbnails, a list of reviews, and delete and review buttons. getView
 * fills a recycled row, then hands the same map to the grid, review and delete helpers. These
 * helpers attach listeners that open a confirmation dialog or a popup and send a request through
 * NetManagement. Each request carries the client key, device id, token and doctor id that getData
 * caches from shared preferences under "msd". Response handlers update the post map or the shared
 * list, then call refersh so the ListView redraws.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.friends.Add_Friend_Info_Activity;
import com.norterix.net.microsearchdoctor.friends.Chat;
import com.norterix.net.microsearchdoctor.friends.img.ImagePagerActivity;
import com.norterix.net.microsearchdoctor.util.ListViewX;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RecentNewsAdapter22 extends BaseAdapter {
    /**
     * Rows shown by the adapter. The constructor replaces this initial empty list with the
     * caller's list itself, so removals made here also show in the caller's list.
     */
    public List<Map<String, Object>> hashMaps = new ArrayList<Map<String, Object>>();
    /**
     * Keys read from each post map. The review keys point into the maps held in the list stored
     * under REVIEWS.
     */
    private final String CONTENT_ID = "content_id";
    private final String CONTENT = "content";
    private final String ADD_TIME = "add_time";
    private final String DOCTOR_NAME = "doctor_name";
    private final String DOCTOR_ID = "doctor_id";
    private final String HEAD_PORTRAIT_THMB = "head_portrait_thmb";
    private final String PIC = "pic";
    private final String PIC_THUMB = "pic_thumb";
    private final String REVIEW_CONTENT = "review_content";
    private final String REVIEW_TIME = "review_time";
    private final String REVIEW_DOCTOR_NAME = "review_doctor_name";
    private final String CONTENT_PIC_LIST = "content_pic";
    private final String REVIEWS = "reviews";
    private final String REVIEW_ID = "review_id";
    Context context;

    private final FDImageLoader mFdImageLoader;

    private NetManagement netManagement;

    private final Handler mHandler;
    /**
     * Width passed in by the caller, used only to size the picture thumbnails in
     * setImgesToGridView.
     */
    int w;

    /**
     * Keeps the caller's list as the data and sets up the shared image loader to cache under the
     * msd folder on the SD card. It then calls getData so the credential fields are filled before
     * any row is bound.
     */
    public RecentNewsAdapter22(Context context,
                               List<Map<String, Object>> publishList, int _w) {
        this.context = context;
        this.w = _w;
        this.hashMaps = publishList;
        this.netManagement = NetManagement.getNetManagement();
        mFdImageLoader = FDImageLoader.getInstance(context);
        mFdImageLoader.setBitmapShow(true);
        mFdImageLoader.setImageSubDirInSDCard("msd");
        this.context = context;
        this.netManagement = NetManagement.getNetManagement();
        mHandler = callBackDeletePublishInfo;
        getData();
    }

    /**
     * Final stage of a post delete: the wrapper handler made in deleteInfo forwards every message
     * here, after it has removed the row on success. As the log lines show, codes 2001, 2002 and
     * 2003 are handled as request sent, response received and request failed.
     */
    Handler callBackDeletePublishInfo = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2001:

                    Log.d("", "send request delete content");
                    break;
                case 2002:

                    Log.d("", "send request delete content success");
                    Map<String, Object> data = (Map<String, Object>) msg.obj;
                    // Success needs state to equal 10001 exactly. Any other value is reported as a
                    // failure, and a reply with no state throws a NullPointerException here.
                    if (data.get("state").equals("10001")) {

                        FDToastUtil.show(context, "删除信息成功。");
                        // Only redraws; the wrapper handler has already taken the row out of
                        // hashMaps.
                        refersh();
                    } else {
                        Log.d("", "send request delete content failure");
                        FDToastUtil.show(context, "删除信息失败。");
                    }

                    break;
                case 2003:
                    Log.d("", "send request delete content failure");
                    FDToastUtil.show(context, "删除信息失败。");
                    break;
                default:
                    break;
            }
            // Returning false lets Handler carry on to its own handleMessage, which does nothing
            // for this plain Handler.
            return false;
        }
    });

    @Override
    public int getCount() {
        return hashMaps.size();
    }

    @Override
    public Object getItem(int position) {
        return hashMaps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when a post is removed.
        return position;
    }

    /**
     * Fills the grid under a post with its pictures from the content_pic list, or hides the grid
     * when that list is missing or empty. Any exception is printed and swallowed, such as a
     * ClassCastException when content_pic holds another type. The grid is then left as the
     * recycled row had it.
     */
    public void setImgesToGridView(GridView imgesGridView, final Context context, final Map<String, Object> map) {

        try {

            final List<HashMap<String, Object>> imges = (List<HashMap<String, Object>>) map.get(CONTENT_PIC_LIST);
            if (imges != null && imges.size() > 0) {
                imgesGridView.setVisibility(View.VISIBLE);
                int size = imges.size();
                // Trimmed picture addresses in grid order, so a tap at grid position p opens the
                // viewer at arr[p].
                final String[] arr = new String[size];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = DataUtils.getString(imges.get(i), PIC).toString()
                            .trim();
                }
                imgesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        imageBrower(position, arr);
                    }
                });

                imgesGridView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return imges.size();
                    }

                    @Override
                    public HashMap<String, Object> getItem(int position) {
                        return imges.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView,
                                        ViewGroup parent) {
                        ViewHolder holder = null;
                        if (convertView == null) {
                            holder = new ViewHolder();
                            convertView = LayoutInflater.from(context).inflate(
                                    R.layout.item_publish_img_gv, parent, false);
                            holder.imageView = (ImageView) convertView
                                    .findViewById(R.id.item_publish_img_iv);

                            convertView.setTag(holder);
                        } else {
                            holder = (ViewHolder) convertView.getTag();
                        }
                        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
                        // Three square cells fit across the width less 60 pixels. With w = 720,
                        // each cell is (720 - 60) / 3 = 220 pixels high and wide.
                        int h = (RecentNewsAdapter22.this.w - 60) / 3;
                        rl.height = h;
                        rl.width = h;

                        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        holder.imageView.setLayoutParams(rl);
                        String picString = DataUtils
                                .getString(imges.get(position), PIC).toString()
                                .trim();

                        // An empty address leaves the recycled ImageView showing whatever it
                        // showed before.
                        if (picString != null && !"".equals(picString)) {
                            mFdImageLoader.displayImage(picString, holder.imageView);
                        }

                        return convertView;
                    }
                });
            } else {
                imgesGridView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the full-screen viewer with every picture address of the post and the index of the
     * tapped one.
     */
    private void imageBrower(int position, String[] urls) {
        Intent intent = new Intent(context, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        context.startActivity(intent);
    }

    /**
     * Binds the post's REVIEWS list to the inner list through a SimpleAdapter, and shows the
     * review background only when that list has entries. The click listener and the review button
     * listener are attached even when there are no reviews.
     */
    public void setReviewToListView(ListViewX reviewListView,
                                    final LinearLayout review_bg_layout, final Map<String, Object> map,
                                    Context context, final int position, View view) {

        final List<HashMap<String, Object>> reviewData = (List<HashMap<String, Object>>) map.get(REVIEWS);

        if (reviewData != null) {
            if (reviewData.size() > 0) {
                SimpleAdapter reviewAdapter;

                int reviewResource = R.layout.activity_item_review_msg;

                // Keys and view ids pair up by index, so review_doctor_id fills
                // R.id.review_doc_id; changing one array means changing the other in step.
                String[] reviewFrom = {"review_doctor_name", "review_content",
                        "review_id", "review_time", "review_doctor_id"};

                int[] reviewTo = {R.id.review_item_nickname_txt,
                        R.id.review_item_content_txt, R.id.review_id_txt,
                        R.id.review_time_txt, R.id.review_doc_id};

                reviewAdapter = new SimpleAdapter(context, reviewData,
                        reviewResource, (String[]) reviewFrom, reviewTo);
                reviewListView.setAdapter(reviewAdapter);
                // The list view keeps a handle to the same review list the adapter shows.
                reviewListView.setTag(reviewData);
                reviewListView.setVisibility(View.VISIBLE);
                review_bg_layout.setVisibility(View.VISIBLE);
            } else {
                review_bg_layout.setVisibility(View.GONE);
                reviewListView.setVisibility(View.GONE);
            }
        } else {
            review_bg_layout.setVisibility(View.GONE);
            reviewListView.setVisibility(View.GONE);
        }
        reviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int p,
                                    long id) {
                // The ids are read back from the tapped row's text views rather than from
                // reviewData, so both views must stay in the item layout.
                TextView review_doc_id = (TextView) view
                        .findViewById(R.id.review_doc_id);

                TextView review_id_txt = (TextView) view
                        .findViewById(R.id.review_id_txt);

                String doctor_id = review_doc_id.getText().toString();
                String review_id = review_id_txt.getText().toString();

                // Only the author of a review can start its deletion: doc_id is the doctor id
                // cached from preferences, so a tap on a review by anyone else does nothing.
                if (doc_id.equals(doctor_id)) {
                    deleteReview(review_bg_layout, review_id, reviewData,
                            position);
                }

            }
        });
        // view is the whole post row, where the review button is looked up.
        registReviewListener(context, view, map, reviewData, position);
    }

    // 得到当前用户的请求参数
    public List<String> getUserInfo(Context context) {
        // The order client_key, device_id, token, doc_id matches the first four query names in
        // deleteInfo, which appends the value to delete as a fifth entry. The list is built anew
        // on each call, so appending to it affects only the caller.
        String client_key = "YOUR_CLIENT_KEY";
        String device_id = FDSharedPreferencesUtil.get(this.context, "msd",
                "device_id");
        String token = FDSharedPreferencesUtil.get(context, "msd", "token");
        String doc_id = FDSharedPreferencesUtil.get(context,
                "msd", "doc_id");

        List<String> list = new ArrayList<String>();
        list.add(client_key);
        list.add(device_id);
        list.add(token);
        list.add(doc_id);
        return list;
    }

    /**
     * 刷新数据
     */
    public void refersh() {
        notifyDataSetChanged();
    }

    /**
     * 删除动态数据
     *
     * @param intefaceURL     调用的接口URL
     * @param param_removeId  要删除数据的参数名
     * @param param_removeVal 要删除数据的参数值
     */
    public void deleteInfo(final String intefaceURL,
                           final String param_removeId, final String param_removeVal) {
        // Nothing is sent unless the user confirms; cancelling only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("确定删除吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Names and values line up by index, five of each: the four credentials from
                // getUserInfo, then param_removeId paired with param_removeVal.
                String[] query_name = new String[]{"client_key", "device_id",
                        "token", "doc_id", param_removeId};
                List<String> strings = getUserInfo(context);
                strings.add(param_removeVal);
                String[] query_data = strings.toArray(new String[0]);

                String dialogText = "";
                String url = intefaceURL;
                // With five values, size - 2 is the stored doctor id and size - 1 is the value to
                // delete.
                int size = strings.size();
                for (int i = 0; i < hashMaps.size(); i++) {
                    Map<String, Object> map = hashMaps.get(i);
                    Object doctor_id = map.get("doctor_id");
                    Object content_id = map.get("content_id");
                    // The post must belong to the stored doctor and carry the requested content
                    // id. Because equals is called on a String, the map values must be Strings
                    // with the same text for a match.
                    if (strings.get(size - 2).equals(doctor_id) && strings.get(size - 1).equals(content_id)) {
                        // The row is removed only once the server reports success. The list is
                        // then redrawn by the success branch of callBackDeletePublishInfo.
                        final Map<String, Object> target = map;
                        netManagement.getJson(context,
                                new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        // Removal happens before the message is forwarded, so the
                                        // refersh in callBackDeletePublishInfo redraws a list that
                                        // already lacks the post. A 2002 reply whose state is not
                                        // 10001 leaves the list unchanged.
                                        if (msg.what == 2002 && "10001".equals(((Map<String, Object>) msg.obj).get("state"))) {
                                            hashMaps.remove(target);
                                        }
                                        callBackDeletePublishInfo.dispatchMessage(msg);
                                    }
                                }, query_name, query_data,
                                url, dialogText);

                        // Only the first matching post is sent for deletion.
                        break;
                    }
                }

            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }


    /**
     * Shows the delete button only on posts whose doctor_id equals the stored doc_id. When no
     * doc_id is stored, the visibility left by a recycled row stays as it was.
     */
    public void deletePublishInfo(View view, final Map<String, Object> map) {
        Button delete_publish = (Button) view
                .findViewById(R.id.item_delete_publish_btn);
        String doc_id = FDSharedPreferencesUtil.get(view.getContext(),
                "msd", "doc_id");
        Object currentDoctor = map.get("doctor_id");
        if (doc_id != null) {
            delete_publish.setVisibility(doc_id.equals(currentDoctor) ? View.VISIBLE
                    : View.GONE);
        }

        // The post map travels on the button's tag, so the listener reads the map of the row the
        // button shows now, not one captured earlier.
        delete_publish.setTag(map);
        delete_publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> data;
                try {
                    data = (Map<String, Object>) v.getTag();
                    if (data == null) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
                Object object = data.get("content_id");
                String current_doc_id = FDSharedPreferencesUtil.get(v.getContext(),
                        "msd", "doc_id");
                // Ownership is checked again at click time, against the stored doc_id, before the
                // confirmation dialog opens.
                if (current_doc_id != null && object != null) {
                    if (current_doc_id.equals(data.get("doctor_id"))) {
                        String intefaceURL = Interfaces.DELETE_CONTENT;
                        String paramName = "content_id";
                        String paramValue = object.toString();
                        deleteInfo(intefaceURL, paramName, paramValue);
                    }
                }
            }
        });
    }

    /**
     * Reuses a recycled row through its HoldView tag, then binds the post at position. The name,
     * time and content keys must be present, since toString on a missing value throws.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HoldView holdView = null;
        if (convertView == null) {
            holdView = new HoldView();
            convertView = View.inflate(context,
                    R.layout.activity_publish_list_item, null);
            holdView.head_img = (ImageView) convertView
                    .findViewById(R.id.head_img_iv);
            holdView.nickname = (TextView) convertView
                    .findViewById(R.id.nickname_number_txt);
            holdView.publish_date = (TextView) convertView
                    .findViewById(R.id.publish_date_txt);
            holdView.content = (TextView) convertView
                    .findViewById(R.id.content_txt);
            convertView.setTag(holdView);
            holdView.reviewListView = (ListViewX) convertView
                    .findViewById(R.id.review_list_lv);
            holdView.imageGridView = (GridView) convertView
                    .findViewById(R.id.content_imgs_gv);

            holdView.review_bg_LinearLayout = (LinearLayout) convertView
                    .findViewById(R.id.review_list_lv＿bg);

        } else {
            holdView = (HoldView) convertView.getTag();
        }

        // The parent's context shadows the field for this row's listeners and helpers.
        final Context context = parent.getContext();
        final Map<String, Object> map = hashMaps.get(position);

        Object headImgUri = map.get(HEAD_PORTRAIT_THMB);
        // Posts with no head picture get a fixed drawable, so a recycled row never keeps another
        // doctor's picture.
        if (headImgUri != null && !"".equals(headImgUri)) {
            mFdImageLoader.displayImage(headImgUri.toString(), holdView.head_img);
        } else {
            holdView.head_img.setImageResource(R.drawable.center_top_pic);
        }
        holdView.head_img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Expects a doc_id to be stored. Tapping one's own picture does nothing.
                String self_id = FDSharedPreferencesUtil.get(context,
                        "msd", "doc_id").toString().trim();
                String friend_id = DataUtils.getString(map, "doctor_id").toString().trim();
                String is_friend = DataUtils.getString(map, "is_friend").toString().trim();

                if (!self_id.equals(friend_id)) {
                    // An is_friend of 1 opens a chat with the author. Any other value opens the
                    // add-friend screen and passes that value along as has_add.
                    if ("1".equals(is_friend)) {

                        Intent intent = new Intent(context, Chat.class);
                        intent.putExtra("friend_id", friend_id);
                        intent.putExtra("friend_name",
                                DataUtils.getString(map, "doctor_name").toString().trim());
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context,
                                Add_Friend_Info_Activity.class);
                        intent.putExtra("has_add", is_friend);
                        intent.putExtra("friend_id", DataUtils.getString(map, "doctor_id"));
                        context.startActivity(intent);
                    }
                }
            }
        });
        holdView.nickname.setText(map.get(DOCTOR_NAME).toString());
        holdView.publish_date.setText(map.get(ADD_TIME).toString());
        holdView.content.setText(map.get(CONTENT).toString());

        //加载内容图片
        setImgesToGridView(holdView.imageGridView, context, map);
        //加载评论数据
        setReviewToListView(holdView.reviewListView,
                holdView.review_bg_LinearLayout, map, context,
                position, convertView);
        // Runs last so the delete button's visibility and tag match this row's post.
        deletePublishInfo(convertView, map);
        return convertView;
    }

    /**
     * Attaches a listener to the row's review button that opens a bottom popup with a text box.
     * Sending stores the review parameters in adapter fields and calls publishReview.
     */
    private void registReviewListener(final Context context, View view,
                                      final Map<String, Object> map,
                                      final List<HashMap<String, Object>> reviewData,
                                      final int position) {

        // The field is overwritten on each call, so it refers to the button of the row bound most
        // recently.
        review_btn = (Button) view.findViewById(R.id.review_btn);
        review_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View contentView = LayoutInflater.from(context).inflate(
                        R.layout.publish_review, null);

                Button btn_send = (Button) contentView
                        .findViewById(R.id.btn_publish_review);

                final EditText et_review_content = (EditText) contentView
                        .findViewById(R.id.et_review_content);

                // A focusable popup with a transparent background, so touches outside close it and
                // the input area resizes above the keyboard.
                final PopupWindow popupWindow = new PopupWindow(contentView,
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        true);
                popupWindow.setBackgroundDrawable(new PaintDrawable(
                        Color.TRANSPARENT));
                popupWindow.setOutsideTouchable(true);
                popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                // 延迟弹出软键盘
                final Timer timer = new Timer();
                // The keyboard is toggled 100 milliseconds after the popup is shown, and then the
                // one-shot timer is cancelled.
                timer.schedule(new TimerTask() {
                    public void run() {

                        ((InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                                .toggleSoftInput(
                                        0,
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                        timer.cancel();
                    }
                }, 100);

                btn_send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // lastClick is shared by all rows and allows one send per 2000
                        // milliseconds. A tap at 5000 after one at 4000 gives 1000, which is not
                        // over 2000, so it is ignored and the popup stays open.
                        if (System.currentTimeMillis() - lastClick > 2000) {

                            // The time is stamped before the empty check, so an empty submit also
                            // starts the wait.
                            lastClick = System.currentTimeMillis();
                            String content = et_review_content.getText()
                                    .toString().trim();
                            if ("".equals(content)) {
                                FDToastUtil.show(context, "评论的内容不能为空");
                            } else {
                                // 评论参数
                                content_doc_id = map.get(DOCTOR_ID)
                                        .toString();
                                // These fields must all be set before publishReview runs, because
                                // it reads them rather than taking them as arguments.
                                content_id = map.get(CONTENT_ID)
                                        .toString();
                                review_map = map;
                                review_content = content;
                                publishReview("", reviewData, position);
                                popupWindow.dismiss();
                            }
                        }
                    }
                });

            }

        });
    }


    /**
     * 读取保存的用户数据
     */
    private void getData() {
        // Reloads the credentials from shared preferences. publishReview and deleteReview call it
        // before each request, so changed preferences take effect without a new adapter.
        this.client_key = "YOUR_CLIENT_KEY";
        this.device_id = FDSharedPreferencesUtil.get(context,
                "msd", "device_id");
        this.token = FDSharedPreferencesUtil.get(context, "msd",
                "token");
        this.doc_id = FDSharedPreferencesUtil.get(context,
                "msd", "doc_id");
    }

    /**
     * Sends a review for the post in review_map, using the parameters held in the fields set by
     * the send button.
     */
    private void publishReview(String text,
                               final List<HashMap<String, Object>> reviewData, int position) {

        // Names and values pair by index, seven of each.
        String[] names = new String[]{"client_key", "device_id", "token",
                "content_doc_id", "doc_id", "content_id", "review_content"};

        getData();
        String[] data = new String[]{client_key, device_id, token,
                content_doc_id, doc_id, content_id, review_content};

        // A new handler per request keeps its own review list and post map, so replies to requests
        // from different rows do not mix.
        PublishHandler handler = new PublishHandler();
        handler.setData(reviewData, position);
        handler.row = review_map;

        netManagement.getJson(context, handler, names, data,
                Interfaces.REVIEW, text);

    }

    /**
     * Handles the reply to a review request. On success, it turns the reply map into a review
     * entry and attaches it to the post map.
     */
    private class PublishHandler extends Handler {

        private List<HashMap<String, Object>> reviewData;
        private int position;
        private Map<String, Object> row;

        public void setData(List<HashMap<String, Object>> reviewData,
                            int position) {

            this.reviewData = reviewData;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 2002:

                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    String state = result.get("state").toString().trim();
                    if (state != null && !"".equals(state)) {

                        // Because contains is used, -10001 must be ruled out explicitly: 10001
                        // counts as success and -10001 does not.
                        if (state.contains("10001") && !state.contains("-10001")) {
                            FDToastUtil.show(context, "评论成功");
                            // The reply map itself becomes the review row, given the name stored
                            // under doc_name so the list shows the author.
                            result.put(REVIEW_DOCTOR_NAME, FDSharedPreferencesUtil
                                    .get(context, "msd", "doc_name"));
                            result.put(REVIEW_DOCTOR_NAME, FDSharedPreferencesUtil
                                    .get(context, "msd", "doc_name"));

                            List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();

                            Object reviewTime = result.get("review_time");
                            if (reviewTime != null) {
                                SimpleDateFormat format = new SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm");
                                // review_time arrives in seconds and is scaled to milliseconds, so
                                // 60 becomes 60000 before formatting. A value that is not a whole
                                // number throws NumberFormatException.
                                String date = format.format(new Date(Long
                                        .parseLong(reviewTime.toString()) * 1000));

                                result.put("review_time", date);
                            }

                            temp.add(result);

                            // reviewData is the list the SimpleAdapter already shows, so appending
                            // to it and storing it under REVIEWS keeps both in step. With no list
                            // yet, a new one-element list is stored.
                            if (reviewData != null) {

                                reviewData.addAll(temp);
                                // row is the post map the review was sent for.
                                row.put(REVIEWS, reviewData);
                                refersh();
                            } else {

                                row.put(REVIEWS, temp);

                                refersh();
                            }
                        } else if (state.contains("-10001")) {
                            Log.d("ReviewHandler", "参数不完整");

                        } else if (state.contains("-10002")) {
                            System.out.println("安全验证失败");
                            Log.d("ReviewHandler", "安全验证失败");

                        } else if (state.contains("-10003")) {
                            Log.d("ReviewHandler", "系统错误，请稍后重试！");

                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Asks for confirmation, then sends the review id with the credentials. DeleteHandler is built
     * before the dialog, so it captures the post at position at that moment.
     */
    private void deleteReview(LinearLayout review_bg_layout, final String review_id,
                              final List<HashMap<String, Object>> reviewData, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("确定删除吗？");
        final DeleteHandler deleteHandler = new DeleteHandler(review_bg_layout,
                reviewData, position, review_id);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String[] names = new String[]{"client_key", "device_id",
                        "token", "doc_id", "review_id"};
                getData();
                String[] data = new String[]{client_key, device_id, token,
                        doc_id, review_id};

                // DeleteHandler reads the reply with toString and searches that text for the state
                // codes.
                netManagement.getString(context, deleteHandler, names, data,
                        Interfaces.DELETE_REVIEW, null);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Shared state for the review flow, written by the send button and getData and read by
     * publishReview and deleteReview.
     */
    private Button review_btn;
    private String content_doc_id;
    private String content_id;
    private String doc_id;
    private String device_id;
    private String client_key;
    private String token;
    private String review_content;
    private Map<String, Object> review_map;
    long lastClick = 0;// 记录上次点击的时间

    /**
     * Views of one post row, kept in the row's tag so getView skips the lookups on reuse.
     */
    class HoldView {
        ImageView head_img;
        TextView nickname;
        TextView content;
        TextView publish_date;
        ListViewX reviewListView;
        GridView imageGridView;
        LinearLayout review_bg_LinearLayout;

    }

    /**
     * Handles the reply to a review delete by removing every review with the deleted id from the
     * post's list.
     */
    private class DeleteHandler extends Handler {

        private final List<HashMap<String, Object>> reviewData;
        private final int position;
        private final Map<String, Object> row;
        private final String review_id;
        LinearLayout review_bg_layout;

        public DeleteHandler(LinearLayout review_bg_layout,
                             List<HashMap<String, Object>> reviewData, int position,
                             String review_id) {
            this.reviewData = reviewData;
            this.position = position;
            // The post map is taken from hashMaps at construction, so the entry at that position
            // is the one updated when the reply arrives.
            this.row = hashMaps.get(position);
            this.review_id = review_id;
            this.review_bg_layout = review_bg_layout;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2002:
                    String state = msg.obj.toString();

                    if (state != null && !"".equals(state)) {

                        if (state.contains("10001") && !state.contains("-10001")) {
                            FDToastUtil.show(context, "删除成功");
                            List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
                            // Iterating over a copy lets entries be removed from reviewData
                            // without a ConcurrentModificationException. Each review entry needs a
                            // review_id, or toString throws.
                            temp.addAll(reviewData);
                            for (HashMap<String, Object> map : temp) {
                                if (map.get(REVIEW_ID).toString()
                                        .equals(review_id)) {
                                    reviewData.remove(map);
                                }
                            }
                            // refersh makes getView rebuild this row's review list from the
                            // updated REVIEWS entry.
                            row.put(REVIEWS, reviewData);

                            // 评论为零时改变布局
                            if (reviewData.size() > 0) {
                                review_bg_layout.setVisibility(View.VISIBLE);
                            } else {
                                review_bg_layout.setVisibility(View.GONE);
                            }
                            refersh();

                        } else if (state.contains("-10001")) {
                            Log.d("DeleteHandler", "参数不完整");

                        } else if (state.contains("-10002")) {
                            Log.d("DeleteHandler", "安全验证失败");

                        } else if (state.contains("-10003")) {
                            Log.d("DeleteHandler", "系统错误，请稍后重试！");

                        }

                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds the one ImageView of a picture cell for reuse.
     */
    private static class ViewHolder {
        ImageView imageView;
    }

}
