/*
 * Holds one bitmap with a center position, uniform scale and rotation angle, and draws it through
 * a matrix built from those values.
 */
package com.norterix.net.microsearchdoctor.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class DDObject {
	// scale
	float scale = 1f;
	// position
	float posX;
	float posY;
	// angle
	float angle;
	// width & height
	float scaledWidth;
	float scaledHeight;
	// bitmap
	Bitmap bitmap;
	// matrix
	Matrix matrix;
	
	static final int VISIABLE=1;
	static final int INVISIABLE=0;
	
	/**
	 * Only VISIABLE makes onDraw paint the bitmap; any other value hides it.
	 */
	int visiable = VISIABLE;

	public DDObject(Bitmap bitmap) {
		this.bitmap = bitmap;
		matrix = new Matrix();
	}

	/**
	 * Expects x and y relative to the bitmap's top-left corner and ignores angle and position,
	 * e.g. with a 200 px wide bitmap at scale 2, x from 0 to 400 counts as a hit.
	 */
	public boolean isHitObject(float x, float y) {
		if (x >= 0 && x <= getScaledWidth()) {
			if (y >= 0 && y <= getScaledHeight()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scales first, then translates so the scaled bitmap's center lands on posX/posY, then rotates
	 * about that center, e.g. a 200 px wide bitmap at scale 2 with posX 300 gets left edge 100.
	 */
	public void onDraw(Canvas canvas) {
		float left = posX - getScaledWidth() / 2;
		float top = posY - getScaledHeight() / 2;
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate(left, top);
		matrix.postRotate(angle, posX, posY);
		
		if(getVisiable() == VISIABLE)
			try
			{
				canvas.drawBitmap(getBitmap(), matrix, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	public Matrix getMatrix() {
		return this.matrix;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public float getPosX() {
		return posX;
	}

	public void setPosX(float posX) {
		this.posX = posX;
	}

	public float getPosY() {
		return posY;
	}

	public void setPosY(float posY) {
		this.posY = posY;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	/**
	 * Computed from the bitmap and scale on each call; the stored scaledWidth field is not read
	 * here.
	 */
	public float getScaledWidth() {
		return bitmap.getWidth() * scale;
	}

	public void setScaledWidth(float scaledWidth) {
		this.scaledWidth = scaledWidth;
	}

	public float getScaledHeight() {
		return bitmap.getHeight() * scale;
	}

	public void setScaledHeight(float scaledHeight) {
		this.scaledHeight = scaledHeight;
	}

	public int getVisiable()
	{
		return visiable;
	}

	public void setVisiable(int visiable)
	{
		this.visiable = visiable;
	}
}
