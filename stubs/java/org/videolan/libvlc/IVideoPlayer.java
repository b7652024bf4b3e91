// Stand-in for the native VLC player's org.videolan.libvlc.IVideoPlayer (libVLC for Android; the served
// libvlc-all has another API and native code only): the player reports the video size through it.
package org.videolan.libvlc;

public interface IVideoPlayer {

	/** Called off the UI thread when the video output knows its size. */
	void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
