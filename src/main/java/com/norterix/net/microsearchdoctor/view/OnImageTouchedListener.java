/*
 * Single no-argument callback for reacting to a touch on an image.
 */
package com.norterix.net.microsearchdoctor.view;

public interface OnImageTouchedListener 
{
	public void onImageTouched();
}
