/*
 * Touch contract: consumes MotionEvents, reports whether scaling is under way, and passes gestures
 * on to an OnGestureListener.
 */
package com.norterix.net.microsearchdoctor.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    public boolean onTouchEvent(MotionEvent ev);

    public boolean isScaling();

    public void setOnGestureListener(OnGestureListener listener);
}
