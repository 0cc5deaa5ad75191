package com.norterix.net.microsearchdoctor.photoview.gestures;

/**
 * Callbacks for drag, fling and scale gestures
 */
public interface OnGestureListener {

    public void onDrag(float dx, float dy);

    public void onFling(float startX, float startY, float velocityX, float velocityY);

    /**
     * The focus point is given as focusX and focusY.
     */
    public void onScale(float scaleFactor, float focusX, float focusY);
}
