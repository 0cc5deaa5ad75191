/*
 * Displays one DDObject on a black background and lets the user pan, pinch-zoom and tap it. On the
 * first draw with an object, the view's size is recorded and init fits the image to the narrower
 * side. Touch events change the object's position and scale and then invalidate. restoreInitScale
 * and restoreInitPosition do their work on new threads and post to the handler, which redraws this
 * view and ShowWebImageActivity's viewPager. ShowWebImageActivity.doubleClickFlag is set while a
 * pan or pinch is in progress and cleared when a pan hits an edge or the handler runs.
 */
package com.norterix.net.microsearchdoctor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Timer;

@SuppressLint({ "WrongCall", "ViewConstructor", "DrawAllocation", "HandlerLeak" })
public class DDScaleView extends ImageView {
	// screen size
	float WIDTH;
	float HEIGHT;
	// Set after the first draw with an object, so init runs only once per view even if setBitmap
	// is called later.
	boolean isGotScreenSize;

	int count;

	long firClick;
	long secClick;

	// last time touch point X
	float lastTouchX;
	// last time touch point Y
	float lastTouchY;
	// current time touch point X
	float currtTouchX;
	// current time touch point Y
	float currentTouchY;
	// compat previous position
	float lastPosX;
	float lastPosY;

	// current position
	float currtPosX;
	// current position
	float currtPosY;
	// DDObject which represents the image
	DDObject object;
	// compat distance between 2 fingers
	float lastLen;
	
	DDScaleViewListener ddScaleViewListener;

	// Scale that fits the image to the view; panning is allowed only above it, and pinching below
	// it snaps back to it.
	float initScale;
	// Running pinch scale, seeded from the object's scale when a second finger goes down.
	float dragScale = 0;
	// Runs on the thread that created the view, so the redraw requested by the background threads
	// happens there.
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			ShowWebImageActivity.doubleClickFlag = false;
			if (ShowWebImageActivity.viewPager != null) {
				ShowWebImageActivity.viewPager.invalidate();
			}
			invalidate();
		}
	};
	Timer timer = new Timer();

	public DDScaleView(Context ctx) {
		super(ctx);
	}

	boolean flagForMoving = false;

	public DDScaleView(Context ctx, Bitmap bitmap) {
		super(ctx);
		object = new DDObject(bitmap);
	}

	public DDScaleView(Context ctx, AttributeSet attr) {
		super(ctx, attr);
	}

	public void setBitmap(Bitmap bitmap) {
		object = new DDObject(bitmap);
		invalidate();
	}

	public DDObject getDDObject() {
		return this.object;
	}

	// Recycles the bitmap and drops the object, after which onDraw paints only black and
	// onTouchEvent returns false.
	public void release() {
		if (object != null) {
			if (object.getBitmap() != null && !object.getBitmap().isRecycled()) {
				object.getBitmap().recycle();
			}
			object = null;
		}
	}
	
	// Does nothing until init has computed initScale.
	public void reset(){
		if(initScale != 0){
			object.setScale(initScale);
			object.setPosX(WIDTH / 2);
			object.setPosY(HEIGHT / 2);
		}
	}

	// Centers the image and picks a scale that fills the shorter view side, e.g. a 1080×1920 view
	// and a 540 px wide bitmap at scale 1 give initScale 1 × 1080 / 540 = 2.
	protected void init() {
		if (object != null) {
			object.setPosX(WIDTH / 2);
			object.setPosY(HEIGHT / 2);
			if (WIDTH < HEIGHT) {
				initScale = object.getScale() * WIDTH / object.getScaledWidth();
			} else {
				initScale = (object.getScale() * HEIGHT) / object.getScaledHeight();
			}
			object.setScale(initScale);
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.drawColor(Color.BLACK);
		// getWidth and getHeight are read here rather than in a constructor because the view has
		// its laid-out size only by the time it draws.
		if (!isGotScreenSize && object != null) {
			WIDTH = getWidth();
			HEIGHT = getHeight();
			init();
			isGotScreenSize = true;
		}
		if (object != null)
		{
			object.onDraw(canvas);  
		}
	}

	float downX=0,downY=0;
	public boolean onTouchEvent(MotionEvent event) {
		if (object != null) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				if (event.getPointerCount() == 1) {
					flagForMoving = false;
					lastTouchX = x;
					lastTouchY = y;
					lastPosX = object.getPosX();
					lastPosY = object.getPosY();
					
					System.out.println("down");
					downX = event.getX();
					downY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				this.object.getScale();
				// A release within 5 px of the press on both axes counts as a tap; downX/downY are
				// then zeroed.
				if (Math.abs(event.getX() - downX)<5 && Math.abs(event.getY() - downY) <5 && ddScaleViewListener!=null) 
				{
					ddScaleViewListener.click();
				}
				
				downX=0;
				downY=0;
				break;
			case MotionEvent.ACTION_MOVE:
				flagForMoving = true;
				// One-finger dragging moves the image only while it is zoomed past the fit scale,
				// offsetting from the position saved at ACTION_DOWN.
				if (event.getPointerCount() == 1
						&& object.getScale() > initScale) {
					ShowWebImageActivity.doubleClickFlag = true;
					object.setPosX(lastPosX + x - lastTouchX);
					object.setPosY(lastPosY + y - lastTouchY);
					// Keeps the image covering the view horizontally, e.g. with WIDTH 1080 and a
					// scaled width of 2000, posX stays between 80 and 1000. Hitting an edge clears
					// the flag and redraws the pager.
					if (object.getPosX() - object.getScaledWidth() / 2 > 0) {
						object.setPosX(object.getScaledWidth() / 2);
						ShowWebImageActivity.doubleClickFlag = false;
						ShowWebImageActivity.viewPager.invalidate();
					}
					if (object.getPosX() + object.getScaledWidth() / 2 < WIDTH) {
						object.setPosX(WIDTH - object.getScaledWidth() / 2);
						ShowWebImageActivity.doubleClickFlag = false;
						ShowWebImageActivity.viewPager.invalidate();
					}
				} else if (event.getPointerCount() == 2) {
					ShowWebImageActivity.doubleClickFlag = true;

					float currLenOf2Point = getLenOf2Point(event.getX(0),
							event.getY(0), event.getX(1), event.getY(1));
					// Finger-distance changes of 2 px or less are ignored, but lastLen is still
					// updated. Otherwise the scale grows by the change divided by 500, e.g.
					// fingers moving from 300 to 400 px apart add 0.2. The scale is applied only
					// while it stays above 0.2.
					if (Math.abs(lastLen - currLenOf2Point) > 2) {
						dragScale += ((currLenOf2Point - lastLen) / 500);
						if (dragScale > 0.2f)
						{
							this.object.setScale(dragScale);
						}
					}

					lastLen = currLenOf2Point;
				}
				break;
			// Saves the starting finger distance and scale so the pinch arithmetic starts from the
			// current zoom.
			case MotionEvent.ACTION_POINTER_DOWN:
				lastLen = getLenOf2Point(event.getX(0), event.getY(0),
						event.getX(1), event.getY(1));
				dragScale = this.object.getScale();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				restoreInitScale();
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			}
		} else
			return false;
		invalidate();
		return true;
	}

	// When a pinch ends below the fit scale, init is rerun on a new thread and the handler is
	// asked to redraw.
	public void restoreInitScale()
	{
		if (dragScale<initScale)
		{
			new Thread()
			{
				public void run() {
					super.run();
					
					init();
					handler.sendEmptyMessage(0);
				};
			}.start();
			
		}
	}
	
	// Clamps both axes so the image edges are not pulled inside the view, using the same rule as
	// panning, then posts a redraw.
	public void restoreInitPosition()
	{
		new Thread()
		{
			public void run() {
				super.run();
				if (object.getPosX() - object.getScaledWidth() / 2 > 0) {
					object.setPosX(object.getScaledWidth() / 2);
				}
				if (object.getPosX() + object.getScaledWidth() / 2 < WIDTH) {
					object.setPosX(WIDTH - object.getScaledWidth() / 2);
				}

				if (object.getPosY() - object.getScaledHeight() / 2 > 0) {
					object.setPosY(object.getScaledHeight() / 2);
				}
				if (object.getPosY() + object.getScaledHeight() / 2 < HEIGHT) {
					object.setPosY(HEIGHT - object.getScaledHeight() / 2);
				}  
				handler.sendEmptyMessage(0); 
			};
		}.start();
	}
	
	 /**
	   * 计算2点之间的距离
	   */
	public static float getLenOf2Point(float x1, float y1, float x2, float y2) {
		float offsetX = x1 - x2;
		float offsetY = y1 - y2;
		// Euclidean distance, e.g. points (0, 0) and (3, 4) give 5.
		float len = FloatMath.sqrt(offsetX * offsetX + offsetY * offsetY);
		return len;
	}
	
	public void setDDScaleViewListener(DDScaleViewListener ddScaleViewListener) {
		this.ddScaleViewListener = ddScaleViewListener;
	}
	
	public interface DDScaleViewListener{
		public void click();
	}
}
