/*
 * Lets implementers hand an Android Context to code that only holds this interface.
 */
package org.videolan.vlc.android;

import android.content.Context;

public interface P2pInterface {
	public Context getContext();
}
