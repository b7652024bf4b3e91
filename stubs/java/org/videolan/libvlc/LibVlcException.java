// Stand-in for the native VLC player's org.videolan.libvlc.LibVlcException (libVLC for Android; the
// served libvlc-all has another API and native code only).
package org.videolan.libvlc;

public class LibVlcException extends Exception {

	public LibVlcException(String message) {
		super(message);
	}
}
