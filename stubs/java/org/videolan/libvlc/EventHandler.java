// Stand-in for the native VLC player's org.videolan.libvlc.EventHandler (libVLC for Android; the served
// libvlc-all has another API and native code only). Event numbers are libVLC's (libvlc_event_e).
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends each player event to every registered Handler as a Message whose data Bundle holds the event
 * number under "event". The message runs on that Handler's own Looper (the main looper for handlers
 * made on the UI thread), whatever thread the player posts from.
 */
public class EventHandler {

	public static final int MediaPlayerPlaying = 0x104;
	public static final int MediaPlayerPaused = 0x105;
	public static final int MediaPlayerStopped = 0x106;
	public static final int MediaPlayerEndReached = 0x109;
	public static final int MediaPlayerEncounteredError = 0x10a;
	public static final int MediaPlayerPositionChanged = 0x10c;
	public static final int MediaPlayerVout = 0x112;

	private static final EventHandler instance = new EventHandler();

	private final List<Handler> handlers = new ArrayList<Handler>();

	private EventHandler() {
	}

	public static EventHandler getInstance() {
		return instance;
	}

	public synchronized void addHandler(Handler handler) {
		if (!handlers.contains(handler))
			handlers.add(handler);
	}

	public synchronized void removeHandler(Handler handler) {
		handlers.remove(handler);
	}

	/**
	 * Only the event number goes out, unlike libVLC, whose callback also passes the event's data
	 * Bundle.
	 */
	synchronized void callback(int event) {
		for (Handler h : handlers) {
			Bundle b = new Bundle();
			b.putInt("event", event);
			Message msg = Message.obtain(h);
			msg.setData(b);
			h.sendMessage(msg);
		}
	}
}
