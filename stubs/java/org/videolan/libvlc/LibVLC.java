// Stand-in for the native VLC player's org.videolan.libvlc.LibVLC (libVLC for Android; the served
// libvlc-all has another API and native code only). It decodes nothing: it opens the MRL's source (a
// TCP connect to an rtsp:// or http(s):// MRL's host and port, or the local file of a file:// MRL or
// path) on a thread of its own, then plays it as a frame of FRAME_WIDTH x FRAME_HEIGHT: Playing, the
// size to the attached IVideoPlayer, Vout; EncounteredError when the source cannot be opened;
// EndReached when a file has played FILE_PLAY_TIME_MS. Events go out through EventHandler.
package org.videolan.libvlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public class LibVLC {

	private static final String TAG = "LibVLC";

	private static final int FRAME_WIDTH = 640;
	private static final int FRAME_HEIGHT = 480;
	private static final int CONNECT_TIMEOUT_MS = 3000;
	private static final long FILE_PLAY_TIME_MS = 3000;
	private static final long TICK_MS = 100;
	private static final int SNAPSHOT_COLOR = Color.rgb(0x30, 0x50, 0x70);

	private enum PlayerState { IDLE, OPENING, PLAYING, PAUSED, STOPPED, ENDED, ERROR }

	/** Volume given to each new playback by the app. */
	public static int defaultVolume = 100;

	private static LibVLC instance = null;

	private volatile boolean initialized = false;
	private boolean verbose = false;
	private int networkCaching = 0;
	private int volume = 100;

	private PlayerState state = PlayerState.IDLE;
	private String mrl = null;
	private long length = -1;
	private boolean hasVout = false;
	private Playback current = null;
	private IVideoPlayer videoPlayer = null;

	private LibVLC() {
	}

	// The native player writes its log to the file this option names; the stand-in writes none.
	public static void setLogPath(String logOption) {
	}

	// The native player reads its settings through this context; the stand-in has none to read.
	public static void setContext(Context context) {
	}

	public static LibVLC getInstance() throws LibVlcException {
		synchronized (LibVLC.class) {
			if (instance == null)
				instance = new LibVLC();
		}
		return instance;
	}

	public synchronized void setVerboseMode(boolean verbose) {
		this.verbose = verbose;
	}

	public synchronized void setNetworkCaching(int networkCaching) {
		this.networkCaching = networkCaching;
	}

	public synchronized int getNetworkCaching() {
		return networkCaching;
	}

	/** May be called again on an initialised instance. */
	public synchronized void init(Context context) throws LibVlcException {
		if (context == null)
			throw new LibVlcException("LibVLC init: no context");
		initialized = true;
	}

	public void attachSurface(Surface surface, IVideoPlayer player) {
		boolean sizeKnown;
		synchronized (this) {
			videoPlayer = player;
			sizeKnown = hasVout;
		}
		// A surface that arrives while video plays learns the size at once.
		if (sizeKnown && player != null)
			player.setSurfaceSize(FRAME_WIDTH, FRAME_HEIGHT, FRAME_WIDTH, FRAME_HEIGHT, 1, 1);
	}

	public synchronized void detachSurface() {
		videoPlayer = null;
	}

	/** Returns at once; the source is opened and played on a thread of its own. */
	public synchronized void playMRL(String mrl) {
		endCurrent();
		this.mrl = mrl;
		length = isNetwork(mrl) ? 0 : FILE_PLAY_TIME_MS;
		state = PlayerState.OPENING;
		current = new Playback(mrl);
		current.start();
	}

	public synchronized void stop() {
		boolean active = (state == PlayerState.OPENING || state == PlayerState.PLAYING || state == PlayerState.PAUSED);
		endCurrent();
		state = PlayerState.STOPPED;
		if (active)
			post(EventHandler.MediaPlayerStopped);
	}

	public synchronized void pause() {
		if (state == PlayerState.PLAYING) {
			state = PlayerState.PAUSED;
			post(EventHandler.MediaPlayerPaused);
		}
	}

	/** Resumes a paused media; a stopped, ended or failed one is played again from its start. */
	public synchronized void play() {
		if (state == PlayerState.PAUSED) {
			state = PlayerState.PLAYING;
			post(EventHandler.MediaPlayerPlaying);
		} else if (state != PlayerState.OPENING && state != PlayerState.PLAYING && mrl != null) {
			playMRL(mrl);
		}
	}

	public synchronized boolean isPlaying() {
		return state == PlayerState.PLAYING;
	}

	/** -1 until a media was given; 0 for a live stream; the play time of a file, in ms. */
	public synchronized long getLength() {
		return length;
	}

	public synchronized int setVolume(int volume) {
		// The volume is only stored here and no sound plays, unlike libVLC, which sets the audio
		// output's volume.
		this.volume = volume;
		return 0;
	}

	public synchronized void setAudioVolume(int volume) {
		this.volume = volume;
	}

	public synchronized int getVolume() {
		return volume;
	}

	/** Writes the current frame to path as a PNG: 0 on success, -1 when no video plays or on error. */
	public int snapshot(String path) {
		synchronized (this) {
			if (!hasVout || path == null)
				return -1;
		}
		Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
		// The snapshot is one flat colour, unlike libVLC, which writes the picture on screen.
		frame.eraseColor(SNAPSHOT_COLOR);
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			return frame.compress(Bitmap.CompressFormat.PNG, 100, out) ? 0 : -1;
		} catch (IOException e) {
			Log.w(TAG, "snapshot " + path + ": " + e);
			return -1;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			frame.recycle();
		}
	}

	// Caller holds the lock.
	private void endCurrent() {
		if (current != null)
			current.interrupt();
		current = null;
		hasVout = false;
	}

	// Caller holds the lock.
	private void post(int event) {
		if (verbose)
			Log.d(TAG, "event 0x" + Integer.toHexString(event) + " for " + mrl);
		EventHandler.getInstance().callback(event);
	}

	private static boolean isNetwork(String mrl) {
		if (mrl == null)
			return false;
		String m = mrl.toLowerCase(Locale.US);
		return m.startsWith("rtsp://") || m.startsWith("http://") || m.startsWith("https://");
	}

	/** Opens the MRL's source: true when its server accepts a connection or its file exists. */
	private static boolean open(String mrl) {
		if (mrl == null)
			return false;
		int schemeEnd = mrl.indexOf("://");
		if (schemeEnd < 0)
			return new File(mrl).isFile();
		String scheme = mrl.substring(0, schemeEnd).toLowerCase(Locale.US);
		String rest = mrl.substring(schemeEnd + 3);
		if (scheme.equals("file"))
			return new File(rest).isFile();

		int defaultPort;
		if (scheme.equals("rtsp"))
			defaultPort = 554;
		else if (scheme.equals("http"))
			defaultPort = 80;
		else if (scheme.equals("https"))
			defaultPort = 443;
		else
			return false;

		// authority = [user[:password]@]host[:port], up to the path or query
		int authorityEnd = rest.length();
		for (char c : new char[] { '/', '?', '#' }) {
			int i = rest.indexOf(c, rest.lastIndexOf('@') + 1);
			if (i >= 0 && i < authorityEnd)
				authorityEnd = i;
		}
		String hostPort = rest.substring(0, authorityEnd);
		hostPort = hostPort.substring(hostPort.lastIndexOf('@') + 1);
		String host = hostPort;
		int port = defaultPort;
		int colon = hostPort.lastIndexOf(':');
		if (colon >= 0 && hostPort.indexOf(']', colon) < 0) {
			host = hostPort.substring(0, colon);
			try {
				port = Integer.parseInt(hostPort.substring(colon + 1));
			} catch (NumberFormatException e) {
				return false;
			}
		}
		if (host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);
		if (host.length() == 0 || port <= 0 || port > 65535)
			return false;

		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			return true;
		} catch (IOException e) {
			Log.w(TAG, "cannot open " + scheme + "://" + host + ":" + port + ": " + e);
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** One playback of one MRL; its events stop as soon as another playback or stop() replaces it. */
	private final class Playback extends Thread {

		private final String mrl;

		Playback(String mrl) {
			super("LibVLC playback");
			this.mrl = mrl;
			setDaemon(true);
		}

		@Override
		public void run() {
			if (!initialized) {
				finish(PlayerState.ERROR, EventHandler.MediaPlayerEncounteredError);
				return;
			}
			boolean opened = open(mrl);
			IVideoPlayer player;
			synchronized (LibVLC.this) {
				if (current != this)
					return;
				if (!opened) {
					state = PlayerState.ERROR;
					post(EventHandler.MediaPlayerEncounteredError);
					return;
				}
				state = PlayerState.PLAYING;
				post(EventHandler.MediaPlayerPlaying);
				hasVout = true;
				player = videoPlayer;
			}
			// The video output reports its size before it announces itself.
			if (player != null)
				player.setSurfaceSize(FRAME_WIDTH, FRAME_HEIGHT, FRAME_WIDTH, FRAME_HEIGHT, 1, 1);
			synchronized (LibVLC.this) {
				if (current != this)
					return;
				post(EventHandler.MediaPlayerVout);
			}
			if (isNetwork(mrl))
				return; // a live stream plays until stopped

			long played = 0;
			while (played < FILE_PLAY_TIME_MS) {
				try {
					Thread.sleep(TICK_MS);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (LibVLC.this) {
					if (current != this)
						return;
					if (state == PlayerState.PLAYING)
						played += TICK_MS;
				}
			}
			finish(PlayerState.ENDED, EventHandler.MediaPlayerEndReached);
		}

		private void finish(PlayerState end, int event) {
			synchronized (LibVLC.this) {
				if (current != this)
					return;
				state = end;
				hasVout = false;
				post(event);
			}
		}
	}
}
