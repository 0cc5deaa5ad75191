/*
 * Lets a pull-to-refresh container ask its content view whether it may be pulled down or up.
 */
package com.norterix.net.microsearchdoctor.view.pulltorefresh;

public interface Pullable {
	boolean canPullDown();

	boolean canPullUp();
}
