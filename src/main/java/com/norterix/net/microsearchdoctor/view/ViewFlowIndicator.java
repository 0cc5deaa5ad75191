package com.norterix.net.microsearchdoctor.view;

/**
 * An indicator driven by a ViewFlow. It gets scroll positions and view-switch callbacks.
 */
public interface ViewFlowIndicator extends ViewFlow.ViewSwitchListener {

	/**
	 * Set the current ViewFlow. This method is called by the ViewFlow when the
	 * Indicator is attached to it.
	 */
	public void setViewFlow(ViewFlow view);
	
	/**
	 * Called when the ViewFlow scrolls, with the new and old scroll positions.
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);
}
