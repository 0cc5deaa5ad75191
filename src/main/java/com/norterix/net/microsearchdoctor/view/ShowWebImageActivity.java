/*
 * Pages through the image URLs from the "image" extra in an MViewPager, with one item view
 * inflated up front per URL, each holding a DDScaleView. The pager adapter registers itself as the
 * FDImageLoader listener and asks the loader to display a URL whenever its page is instantiated.
 * It then hands the returned bitmap to that page's DDScaleView and resets it. The DDScaleView
 * click callback finishes the activity. When "isDownload" is true, every page also shows a button
 * that saves that page's image to the gallery. viewPager is static, and onDestroy clears it only
 * while it still belongs to this instance.
 */
package com.norterix.net.microsearchdoctor.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.listener.FDImageLoaderListener;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ShowWebImageActivity extends Activity implements DDScaleView.DDScaleViewListener ,View.OnClickListener {
    static final int VISIBLE = 0x7b;
    /**
     * Gesture modes held in mode by the single-image touch handler: DRAG after one finger goes
     * down, ZOOM after a second finger goes down at least 10 px from the first.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    public boolean isDownload = false;
    int currentPage;
    public static boolean doubleClickFlag = false;
    /**
     * Finger spacing when the second finger went down; the pinch scale is the current spacing
     * divided by this.
     */
    private float oldDist;
    /**
     * Screen width divided by the loaded bitmap's width; a 1080 px screen and a 540 px wide bitmap
     * give 2.0.
     */
    float wBi;
    float hImg;
    int width = 0;
    int height = 0;
    /**
     * One slot per URL of the "image" list, sized in onCreate.
     */
    View views[];
    /**
     * URLs from the "image" extra; index i here matches views[i] and list.get(i).
     */
    ArrayList<String> picSrc;
    /**
     * Same item views in the same order; the adapter counts pages and hands out views from this
     * list.
     */
    ArrayList<View> list;
    public static MViewPager viewPager;
    private final TextView imageTextView = null;
    private final String imagePath = null;

    private int mode = 0;
    /**
     * Current image transform in the touch handler; savedMatrix is the copy taken when a gesture
     * starts, so each move is applied to that copy instead of piling up.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();
    private final PointF start = new PointF();
    private final PointF mid = new PointF();
    int start_distanceX = 0;
    int last_distanceX = 0;
    int start_distanceY = 0;
    int last_distanceY = 0;
    /**
     * Times of the last down and up; an up less than 2000 ms after the down finishes the activity.
     */
    long startTime = 0;
    long lastTime = 0;
    int countTouch = 0;
    FDImageLoader fdImageLoader;
    private final ZoomableImageView imageView = null;
    int countStart = 0;


    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_webimage);
        // The extras must exist and hold an ArrayList<String> under "image"; views is sized from
        // it.
        picSrc = (ArrayList<String>) getIntent().getExtras().get("image");
        views = new View[picSrc.size()];
        isDownload = getIntent().getBooleanExtra("isDownload",isDownload);
        fdImageLoader = FDImageLoader.getInstance(this);
        // Loader settings are applied before the adapter's first displayImage call.
        fdImageLoader.setImageSubDirInSDCard("msd");
        fdImageLoader.setImageUpperLimitPix(800);
        fdImageLoader.setBitmapShow(true);
        // Display size in pixels; width is used later to scale bitmaps to the screen width.
        width = getWindowManager().getDefaultDisplay().getWidth();
        height = getWindowManager().getDefaultDisplay().getHeight();
        list = new ArrayList<View>();
        viewPager = (MViewPager) findViewById(R.id.vp_show_wb);

        for (int i = 0; i < picSrc.size(); i++) {
            // Inflated with no parent, so that the adapter can attach and detach each view as its
            // page comes and goes.
            views[i] = LayoutInflater.from(this).inflate(R.layout.item_vp_detail, null);
            DDScaleView imageViewAds = (DDScaleView) views[i].findViewById(R.id.ddsv);
            imageViewAds.setDDScaleViewListener(this);

            if(isDownload) {
                Button btn_image_download = (Button) views[i].findViewById(R.id.btn_image_download);
                btn_image_download.setVisibility(View.VISIBLE);
                btn_image_download.setOnClickListener(this);
                // The tag holds the page index, so downloadImage can find the URL with
                // picSrc.get(tag).
                btn_image_download.setTag(i);
            }
            list.add(views[i]);
        }
        // The adapter's constructor registers it as the loader listener, and getCount reads list,
        // so this must come after the loop has filled list.
        viewPager.setAdapter(new MyPagerAdapter());
        viewPager.setOnPageChangeListener(new AddChangeListen());


        // Requires at least one URL; an empty list makes get(0) throw here.
        Log.d("hh", "图片链接::" + picSrc.get(0));
    }

    /**
     * Works on the page in currentPage: sets a click listener, sets a loader listener that scales
     * the bitmap to the screen width, requests the image, and, for a single image only, adds a
     * drag and pinch-zoom touch handler.
     */
    void loadData() {
        DDScaleView imageViewAds = ((DDScaleView) views[currentPage].findViewById(R.id.ddsv));
        imageViewAds.setClickable(true);
        imageViewAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Finishes only while the last page is shown; with 3 images, that is when
                // currentPage is 2.
                if (currentPage == picSrc.size() - 1) {
                    finish();
                }
            }
        });
        if (picSrc != null && picSrc.size() > 0 && picSrc.get(currentPage) != null) {
            Log.d("hh", "广告、：" + picSrc.get(currentPage));
            fdImageLoader.setFDImageLoaderListener(new FDImageLoaderListener() {

                @Override
                public void bitmap(Bitmap arg0, String arg1) {

                }

                @Override
                public void bitmap(Bitmap arg0, View arg1) {
                    ImageView imageView = (ImageView) arg1;
                    Bitmap ap = null;

                    // Example: on a 1080 px screen, a 540x360 bitmap gives wBi 2.0, and
                    // createBitmap returns about 1080x720 pixels, shown centred at WRAP_CONTENT
                    // size.
                    float wImg = arg0.getWidth();
                    hImg = arg0.getHeight();
                    wBi = width / wImg;
                    ViewGroup.LayoutParams params = arg1.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                    Log.d("hh", "：：：" + wImg + "," + hImg);
                    Log.d("hh", "图片比列：：：" + wBi);
                    Log.d("hh", "图片宽高：：：" + hImg * wBi + "," + params.width);

                    Matrix matrix = new Matrix();
                    matrix.setScale(wBi, wBi);
                    ap = Bitmap.createBitmap(arg0, 0, 0, (int) wImg, (int) hImg, matrix, true);
                    imageView.setLayoutParams(params);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageBitmap(ap);
                }

            });
            fdImageLoader.displayImage(picSrc.get(currentPage), imageViewAds);
        }
        if (picSrc.size() == 1) {
            imageViewAds.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageView view = (ImageView) v;
                    view.setScaleType(ImageView.ScaleType.MATRIX);
                    // Masking removes the pointer index bits, so second-finger events match
                    // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {

                        case MotionEvent.ACTION_DOWN:

                            savedMatrix.set(matrix);
                            start.set(event.getX(), event.getY());
                            mode = DRAG;

                            startTime = System.currentTimeMillis();
                            start_distanceX = (int) event.getX();
                            start_distanceY = (int) event.getY();
                            Log.d("hh", "imageview   ACTION_DOWN");
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Below 10 px of spacing no zoom starts, which also keeps a tiny
                            // oldDist from producing a huge scale later.
                            oldDist = spacing(event);
                            if (oldDist > 10f) {
                                savedMatrix.set(matrix);
                                midPoint(mid, event);
                                mode = ZOOM;
                                Log.d("hh", "imageview    ACTION_POINTER_DOWN");
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            lastTime = System.currentTimeMillis();
                            mode = NONE;
                            Log.d("hh", "imageview   ACTION_UP");
                            last_distanceX = (int) event.getX();
                            last_distanceY = (int) event.getY();
                            // Any gesture whose up comes within 2 s of its down, whether a tap,
                            // drag or pinch, closes the activity.
                            if (lastTime - startTime < 2000) {
                                finish();

                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (mode == DRAG) {
                                matrix.set(savedMatrix);
                                // The offset is measured from the down point and applied to the
                                // saved copy, so the image follows the finger instead of drifting
                                // further on each move.
                                matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create
                                // the
                                // transformation
                                // in
                                // the
                                // matrix
                                // of
                                // points
                            } else if (mode == ZOOM) {
                                float newDist = spacing(event);
                                if (newDist > 10f) {
                                    matrix.set(savedMatrix);
                                    // Example: fingers 100 px apart at the second down and 200 px
                                    // apart now give a scale of 2, centred on their first
                                    // midpoint.
                                    float scale = newDist / oldDist;
                                    matrix.postScale(scale, scale, mid.x, mid.y); // create
                                    // the
                                    // transformation
                                    // in
                                    // the
                                    // matrix
                                    // of
                                    // scale
                                }
                            }
                            Log.d("hh", "imageview    ACTION_MOVE");
                            break;
                        default:
                            break;
                    }
                    Log.d("hh", "imageview    setImageMatrix");
                    // Perform the transformation
                    view.setImageMatrix(matrix);
                    countTouch = 1;
                    // Returning true consumes the down, so the view keeps receiving the rest of
                    // the gesture.
                    return true; // indicate event was handled
                }

                // Straight-line distance between pointers 0 and 1; it is called only once a second
                // pointer is down. A dx of 3 and dy of 4 give 5.
                private float spacing(MotionEvent event) {
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);
                    return FloatMath.sqrt(x * x + y * y);
                }

                // Sets point to the average of the first two pointers' positions.
                private void midPoint(PointF point, MotionEvent event) {
                    float x = event.getX(0) + event.getX(1);
                    float y = event.getY(0) + event.getY(1);
                    point.set(x / 2, y / 2);
                }
            });
        }
    }

    /**
     * Reads the URL's content as a stream, builds a Drawable from it, and closes the stream in
     * finally even when decoding throws.
     */
    public static Drawable loadImageFromUrl(String url) throws IOException {
        URL m = new URL(url);
        InputStream i = (InputStream) m.getContent();
        try {
            Drawable d = Drawable.createFromStream(i, "src");
            return d;
        } finally {
            i.close();
        }
    }

    /**
     * Only onPageSelected does anything: it records the shown page in currentPage, which loadData
     * and its click listener read.
     */
    class AddChangeListen implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            currentPage = arg0;

        }
    }

    class MyPagerAdapter extends PagerAdapter implements FDImageLoaderListener {

        public MyPagerAdapter() {
            fdImageLoader.setFDImageLoaderListener(this);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return (arg0) == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pViewPager = ((ViewPager) container);
            View view = list.get(position);
            DDScaleView dd = (DDScaleView) view.findViewById(R.id.ddsv);
            // The view stays in list after removal, so when the page returns, instantiateItem
            // re-adds it and loads its image again.
            dd.release();
            pViewPager.removeView(view);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager pViewPager = ((ViewPager) container);
            View view = list.get(position);
            // The loader is given the page root, not the DDScaleView, so the bitmap callback
            // receives that root back.
            fdImageLoader.displayImage(picSrc.get(position),view);
            pViewPager.addView(view);
            return view;
        }

        @Override
        public void bitmap(Bitmap bitmap, View view) {
            // Finds the page's DDScaleView under the root passed to displayImage, gives it the
            // bitmap, then resets it.
            DDScaleView sourceView = (DDScaleView) view.findViewById(R.id.ddsv);
            sourceView.setBitmap(bitmap);
            sourceView.reset();
        }


        @Override
        public void bitmap(Bitmap bitmap, String url) {

        }

    }

    /**
     * DDScaleView's click callback closes the viewer.
     */
    @Override
    public void click() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have put its own pager in the static field, so it is
        // cleared only when it still holds this activity's pager.
        if (viewPager != null && viewPager.getContext() == this) {
            viewPager = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_image_download:
                downloadImage(v);
                break;
        }
    }

    /**
     * Saves the page's image from the file path the loader returns for its URL. Gallery insertion
     * uses the current time as the title, a null result shows failure, and on success a scan of
     * the DCIM/msd folder is requested.
     */
    private void downloadImage(View v) {
        // Unboxes the Integer page index set as the tag in onCreate.
        int tag = (int) v.getTag();
        String url = picSrc.get(tag);
        String path = fdImageLoader.getPath(url);

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");// 设置日期格式
        Date date = new Date(System.currentTimeMillis()); //获取当前时间
        String title = sdf.format(date);
        String saved = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, title, "");
        if (saved == null) {
            FDToastUtil.show(this, "下载失败");
            return;
        }
        // 最后通知图库更新
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(this, new String[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/" + "msd"}, null, null);
            FDToastUtil.show(this, "下载成功");
        } else {
            MediaScannerConnection.scanFile(this, new String[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/" + "msd"}, null, null);
            FDToastUtil.show(this, "下载成功");
        }
    }
}
