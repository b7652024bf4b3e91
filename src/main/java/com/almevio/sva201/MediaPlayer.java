/*
 * Plays a playlist of titled MRLs through one shared libVLC instance, drawing into a SurfaceView
 * that it inflates into a parent view supplied by the caller, and sizes that view to match the
 * video's aspect ratio. The constructor starts a private looper thread, and start and stop post
 * their libVLC work to it so that those commands run one after another, while play, pause,
 * previous and next make their decisions on the calling thread. libVLC events arrive in
 * VlcEventHandler, which keeps the paused flag and forwards state changes to the registered
 * MediaPlayerHandler. Video dimensions arrive through setSurfaceSize and are applied on the UI
 * thread by changeSurfaceSize. setParentView must run before any method that touches libVlc or the
 * activity, and setPlaylist must run before start.
 */
package com.almevio.sva201;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.almevio.common.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class MediaPlayer implements IVideoPlayer {
	
	private static final String TAG = "MediaPlayer";
	
	/**
	 * Created on the first getInstance call and never cleared here, so every later activity gets
	 * this same object, along with its playlist, its last video size and its looper thread.
	 */
	private static MediaPlayer instance = null;
	
	private final boolean LIBVLC_VERBOSE_MODE = true;

	private View rootView;
	private SurfaceView vlcSurfaceView;
	private SurfaceHolder vlcSurfaceHolder;
	private FrameLayout mSurfaceFrame;
	
	private Activity activity;
	
	private LibVLC libVlc;
	
	private int videoWidth = 0;
	private int videoHeight = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mSarNum = 0;
    private int mSarDen = 0;

	private SURFACE_DISPLAY_MODE surfaceDisplayMode;
	
	private ViewGroup parentView = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this MediaPlayer,
	 * so libVLC events are handled on that thread; MediaPlayerActivity first calls getInstance
	 * from onCreate, which makes that the main thread.
	 */
	private Handler vlcEventHandler = new VlcEventHandler(this);
	
	/**
	 * Written only by VlcEventHandler; play() reads it to choose between resuming the current
	 * media and restarting it through start().
	 */
	private boolean isMediaPlayerPaused;
	
	private List<Playback> mediaPlaylist = null;
	/**
	 * -1 means no selection; emptyPlaylist treats any negative index as an empty playlist.
	 */
	private int currentMediaPlaylistIndex = -1;
	
	// Initialize the looper thread to handle all request
	LooperThread thread = new LooperThread();
	
	/**
	 * mHandler is assigned only once run() has started, so the constructor waits for it after
	 * thread.start() before anything can post to it.
	 */
	public class LooperThread extends Thread
	{
		public volatile Handler mHandler;

		@SuppressLint("HandlerLeak")
		public void run()
		{
			Looper.prepare();
			// Created after Looper.prepare so that it binds to this thread's looper; handleMessage
			// does nothing because only Runnables are posted to it.
			mHandler = new Handler()
			{
				public void handleMessage(Message msg)
				{
				}
			};
			Looper.loop();
		}
	}
	
	private SurfaceHolder.Callback vlcSurfaceHolderCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// Reattaches on every surface change and registers this object as the IVideoPlayer, so
			// libVLC reports video dimensions back through setSurfaceSize.
			libVlc.attachSurface(holder.getSurface(), MediaPlayer.this);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			libVlc.detachSurface();
		}
	};
	
	private MediaPlayer() {
		thread.start();
		// Spins until run() has published mHandler; because the field is volatile, this loop sees
		// the write.
		while (thread.mHandler == null) {
			Thread.yield();
		}
	}
	
	public static MediaPlayer getInstance() {
		// The lock makes concurrent first calls create only one instance; later calls find it
		// non-null and reuse it.
		synchronized(MediaPlayer.class) {
			if (instance == null) {
				instance = new MediaPlayer();
			}
		}
		return instance;
	}

	
	public void setParentView(ViewGroup parentView, Activity activity) {
		this.activity = activity;
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.layout_media_player, null);

		if (rootView != null) {
			// Detaches the inflated view from any previous parent, because addView below fails on
			// a view that already has one.
			if (rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
			
			// Order matters: activity is assigned first because both init methods read it, and
			// initPlayerView must set vlcSurfaceHolder before initVlc sets its format.
			initPlayerView();
			
			initVlc();
		}
		
		parentView.addView(rootView);
		this.parentView = parentView;
	}
	
    private void initPlayerView() {
        // find surface view
    	vlcSurfaceView = (SurfaceView) rootView.findViewById(R.id.player_surface);
    	vlcSurfaceHolder = vlcSurfaceView.getHolder();
    	vlcSurfaceHolder.setKeepScreenOn(true);
        // Surface lifecycle events drive libVLC's attach and detach, so video output only starts
        // once the surface exists.
        vlcSurfaceHolder.addCallback(vlcSurfaceHolderCallback);
        vlcSurfaceView.setVisibility(View.VISIBLE);
        
        mSurfaceFrame = (FrameLayout)rootView.findViewById(R.id.player_surface_frame);
        
        // On a new instance videoWidth is still 0, so changeSurfaceSize logs "Invalid surface
        // size" and returns without resizing anything.
        postChangeSurfaceSize();
    }

    private void initVlc() {
    	try {
			LibVLC.setContext(activity);
			libVlc = LibVLC.getInstance();
			
			Display display = activity.getWindowManager().getDefaultDisplay();
			int pixelFormat = display.getPixelFormat();
			vlcSurfaceHolder.setFormat(getFormat(pixelFormat));
			
			libVlc.setVerboseMode(LIBVLC_VERBOSE_MODE);
			
			// Larger network caching for S02 devices.
			if (SVA200Activity.oemId != null && SVA200Activity.oemId.startsWith("S02")) {
				libVlc.setNetworkCaching(2000);
			}
			
			libVlc.init(activity);
			// Runs only if init did not throw, so after a failure no libVLC events reach this
			// player.
			addVlcEventHandler();
		} catch (LibVlcException e) {
			// The failure is only logged; later calls go on using libVlc in whatever state it was
			// left.
			Log.e(TAG, "VLC initial failed: " + e.toString());
		}
    }
	
	// Map the display pixel format to the format used for the surface;
	// unknown formats are passed through unchanged.
	private int getFormat(int pixelFormat) {
		
		int actualFormat = pixelFormat;
		
		LogManager.addLog("PixelFormat=" + pixelFormat);
		
		// Only inputs 5, 22 and 32 to 36 are changed, with 32, 33 and 34 all mapping to 17; every
		// other case, listed or not, returns its input unchanged.
		switch(pixelFormat) {
			case 1:
				actualFormat = pixelFormat;
				break;
			case 2:
				actualFormat = pixelFormat;
				break;
			case 3:
				actualFormat = pixelFormat;
				break;
			case 4:
				actualFormat = pixelFormat;
				break;
			case 5:
				actualFormat = 1;
				break;
			case 6:
				actualFormat = pixelFormat;
				break;
			case 7:
				actualFormat = pixelFormat;
				break;
			case 16:
				actualFormat = pixelFormat;
				break;
			case 17:
				actualFormat = pixelFormat;
				break;
			case 20:
				actualFormat = pixelFormat;
				break;
			case 22:
				actualFormat = 20;
				break;
			case 32:
				actualFormat = 17;
				break;
			case 33:
				actualFormat = 17;
				break;
			case 34:
				actualFormat = 17;
				break;
			case 35:
				actualFormat = 16;
				break;
			case 36:
				actualFormat = 842094169;
				break;
		}
		
		return actualFormat;
	}

	private void addVlcEventHandler() {
		EventHandler em = EventHandler.getInstance();
		em.addHandler(vlcEventHandler);
	}
	
	private void removeVlcEventHandler() {
		EventHandler em = EventHandler.getInstance();
        em.removeHandler(vlcEventHandler);
	}


	
	/**
	 * Callbacks come from VlcEventHandler for state changes, from start for mediaPlayerPlayOn, and
	 * from changeSurfaceSize for the new surface size in pixels.
	 */
	public interface MediaPlayerHandler {
		public void mediaPlayerPlayOn(Playback currentPlayback);
		public void mediaPlayerSizeChange(int width, int height);
		public void mediaPlayerPlaying();
		public void mediaPlayerPaused();
		public void mediaPlayerStopped();
		public void mediaPlayerEndReached();
		public void mediaPlayerEncounteredError();
	}
	
	private MediaPlayerHandler mediaPlayerHandler;
	
	public void setMediaPlayerHandler(MediaPlayerHandler mediaPlayerHandler) {
		this.mediaPlayerHandler = mediaPlayerHandler;
	}
	
    private static class VlcEventHandler extends Handler {
    	
        private MediaPlayer mediaPlayer;
    	
        public VlcEventHandler(MediaPlayer mediaPlayer) {
        	this.mediaPlayer = mediaPlayer;
        }
    	
        @Override
        public void handleMessage(Message msg) {
            // libVLC puts the event code in the message bundle under the "event" key.
            int event = msg.getData().getInt("event");
            switch (event) {
	            case EventHandler.MediaPlayerPlaying:
	            	Log.d(TAG, "MediaPlayerPlaying");
	            	// Playing only clears the flag; listeners are told that playback has started
	            	// on the Vout event below.
	            	mediaPlayer.isMediaPlayerPaused = false;
	            	break;
	            case EventHandler.MediaPlayerPaused:
	            	Log.d(TAG, "MediaPlayerPaused");
	            	mediaPlayer.isMediaPlayerPaused = true;
	            	if (mediaPlayer.mediaPlayerHandler != null) {
	            		mediaPlayer.mediaPlayerHandler.mediaPlayerPaused();
	            	}
	            	break;
	            case EventHandler.MediaPlayerStopped:
	            	Log.d(TAG, "MediaPlayerStopped");
	            	mediaPlayer.isMediaPlayerPaused = false;
	            	if (mediaPlayer.mediaPlayerHandler != null) {
	            		mediaPlayer.mediaPlayerHandler.mediaPlayerStopped();
	            	}
	            	break;
	            case EventHandler.MediaPlayerEndReached:
	            	Log.d(TAG, "MediaPlayerEndReached");
	            	mediaPlayer.isMediaPlayerPaused = false;
	            	if (mediaPlayer.mediaPlayerHandler != null) {
	            		mediaPlayer.mediaPlayerHandler.mediaPlayerEndReached();
	            	}
	            	break;	
	            case EventHandler.MediaPlayerEncounteredError:
	            	Log.w(TAG, "MediaPlayerEncounteredError");
	            	mediaPlayer.isMediaPlayerPaused = false;
	            	if (mediaPlayer.mediaPlayerHandler != null) {
	            		mediaPlayer.mediaPlayerHandler.mediaPlayerEncounteredError();
	            	}
	            	break;
	            case EventHandler.MediaPlayerVout:
	            	Log.d(TAG, "MediaPlayerVout");
	            	if (mediaPlayer.mediaPlayerHandler != null) {
	            		mediaPlayer.mediaPlayerHandler.mediaPlayerPlaying();
	            	}
	            	break;
	            case EventHandler.MediaPlayerPositionChanged:
	                break;
	            default:
	            	// Any other event code is logged in hex and otherwise ignored.
	            	Log.w(TAG, "Unhandle VLC event 0x" + Integer.toHexString(event));
	                break;
            }
        }
    }

	/**
	 * writeToParcel and the Parcel constructor must keep the same field order, title first and
	 * then mrl.
	 */
	public static class Playback implements Parcelable {
	    public String title;
	    public String mrl;

	    public Playback(String title, String mrl) {
	        this.title = title;
	        this.mrl = mrl;
	    }

	    @Override
	    public String toString() {
	        return title + " [at] " + mrl;
	    }
	    
	    /* Parcelable implementation */
	    public static final Parcelable.Creator<Playback> CREATOR = new Parcelable.Creator<Playback>() {    	
	        public Playback createFromParcel(Parcel in) {
	            return new Playback(in);
	        }
	    	
	        public Playback[] newArray(int size) {
	            return new Playback[size];
	        }
	    };
	    
	    public Playback(Parcel in) {
		    this.title = in.readString();
		    this.mrl = in.readString();
	    }
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.title);
			dest.writeString(this.mrl);
		}
	}
	
	public void setPlaylist(List<Playback> mediaPlaylist, int currentMediaPlaylistIndex) {
		this.currentMediaPlaylistIndex = currentMediaPlaylistIndex;
		// Copies the list, so later changes to the caller's list do not change what plays; the
		// index is stored as given.
		this.mediaPlaylist = (mediaPlaylist != null) ? new ArrayList<Playback>(mediaPlaylist) : null;
	    if (this.mediaPlaylist != null) {
	    	Log.i(TAG, "Add " + this.mediaPlaylist.size() + " media(s) to playlist with index " + this.currentMediaPlaylistIndex);
	    } else {
	    	Log.w(TAG, "No playlist.");
	    }
	}
	
	private boolean emptyPlaylist() {
		// True when the list is null, the index is negative, or the list has no entries.
		return !validatePlaylist() || this.mediaPlaylist.size() == 0;
	}

    private boolean validatePlaylist() {
    	return (this.mediaPlaylist != null && this.currentMediaPlaylistIndex >= 0);
    }
	
	public void start() {
		Thread t = new Thread()
		{
			@Override
			public void run() {

				// This body runs on the looper thread, so playlist state is read there, after any
				// work posted earlier.
				if (emptyPlaylist()) return;
			
				// A length other than -1 means media is loaded, so it is stopped before the new
				// MRL is played.
				if (hasLoadedMedia()) {
					libVlc.stop();
				}
				
				Playback currentPlayback = mediaPlaylist.get(currentMediaPlaylistIndex);
				libVlc.setVolume(LibVLC.defaultVolume);
				libVlc.playMRL(currentPlayback.mrl);
				if (mediaPlayerHandler != null) {
					// Called on the looper thread, not the UI thread.
					mediaPlayerHandler.mediaPlayerPlayOn(currentPlayback);
				}
			
			}	
		};
		// Only the Runnable's run() is used: it is executed on the looper thread, and the Thread
		// object itself is never started.
		thread.mHandler.post(t);
	}
	
	//set the audio volume
	public void setAudioVolume(int volume) {
		libVlc.setAudioVolume(volume);
	}
	
	//snapshot function
	public int snapshot(String path) {
		return libVlc.snapshot(path);
	}

	//check if LibVLC has loaded the media
	private boolean hasLoadedMedia() {
		return (libVlc.getLength() != -1); 
	}


	
	public void previous() {
		if (emptyPlaylist()) return;
		// Wraps backward; with 3 entries, index 0 becomes 2, and index 2 becomes 1.
		currentMediaPlaylistIndex =
				(currentMediaPlaylistIndex <= 0) ?
						mediaPlaylist.size() - 1 :
						currentMediaPlaylistIndex - 1;
		start();
	}
	
	public void pause() {
		if (libVlc.isPlaying()) {
			libVlc.pause();
		}
	}
	
	public void play() {
		// After a pause event this resumes the same media; otherwise it replays the current
		// playlist entry from the start.
		if (isMediaPlayerPaused) {
			libVlc.play();
		} else {	
			start();
		}
	}
	
	public void next() {
		if (emptyPlaylist()) return;
		// Wraps forward; with 3 entries, index 2 becomes 0.
		currentMediaPlaylistIndex =
				(currentMediaPlaylistIndex == mediaPlaylist.size() - 1) ?
						0 :
						currentMediaPlaylistIndex + 1;
		start();
	}
	
	public void stop() {
		Thread t = new Thread()
		{
			@Override
			public void run() {
				if (libVlc != null) {
					
					// When network caching is in use, mute the output before stopping.
					if (libVlc.getNetworkCaching() > 0) {
						libVlc.setVolume(0);
					}
					libVlc.stop();
				}
			}	
		};
		// Queued behind any pending start, so a stop issued after a start takes effect after it.
		thread.mHandler.post(t);
	}

	/**
	 * Destroy playback object and remove it from parent view. This will stop
	 * playing back and destroy exist object. This function should be call when
	 * the object is no longer needed.
	 * 
	 */
	public void destroy() {
		// If setParentView ran, rootView is removed from that parent; otherwise it is detached
		// from whatever parent it has.
		if (parentView != null && rootView != null) {
			parentView.removeView(rootView);
			parentView = null;
		} else if (rootView != null) {
			if (rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		// stop only posts its work, so the event handler is removed before libVLC has actually
		// stopped.
		stop();
		removeVlcEventHandler();
	}

	@Override
	public void setSurfaceSize(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den) {
    	// The values are stored first so that changeSurfaceSize, running later on the UI thread,
    	// reads the new size.
    	videoWidth = width;
        videoHeight = height;
        mVideoVisibleHeight = visible_height;
        mVideoVisibleWidth = visible_width;
        mSarNum = sar_num;
        mSarDen = sar_den;
		
		postChangeSurfaceSize();
	}
	
	public void postChangeSurfaceSize() {
		// View layout changes must run on the UI thread, and setSurfaceSize may be called from
		// another thread.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				changeSurfaceSize();
			}
		});
	}
	
	private enum SURFACE_DISPLAY_MODE {
		SURFACE_ORIGINAL,
		SURFACE_FIT_HORIZONTAL,
		SURFACE_FIT_VERTICAL,
		SURFACE_FILL,
		SURFACE_16_9,
		SURFACE_4_3,
		SURFACE_BEST_FIT
	}

    private void changeSurfaceSize() {
    	
		int sw = activity.getWindow().getDecorView().getWidth();
		int sh = activity.getWindow().getDecorView().getHeight();
    	
    	detectOrientation();

    	boolean isSAVFixHorizontal = (surfaceDisplayMode == SURFACE_DISPLAY_MODE.SURFACE_FIT_HORIZONTAL);
    	
    	// Swap width and height when they do not match the current orientation.
		if (sw > sh && isSAVFixHorizontal || sw < sh && !isSAVFixHorizontal) {
			int tmp = sw;
			sw = sh;
			sh = tmp;
		}
    	
        int dw = sw;
        int dh = sh;

        // Guards the divisions below; a zero video size (nothing reported yet) leaves the layout
        // unchanged.
        if (dw * dh == 0 || videoWidth * videoHeight == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }

        // visible video width corrected by the sample aspect ratio
        double sar = (double) (mSarNum) / (double) mSarDen;
        double vw;
        double videoAR;
        // With a 4/3 sample ratio, a visible width of 720 gives vw = 960, and with a height of 576
        // videoAR = 960 / 576 ≈ 1.667.
        if (sar == 1.0) {
            vw = mVideoVisibleWidth;
            videoAR = (double) (mVideoVisibleWidth) / (double) (mVideoVisibleHeight);
        } else {
            vw = mVideoVisibleWidth * sar;
            videoAR = vw / mVideoVisibleHeight;
        }

        // compute the aspect ratio
        double screenAR = (double) dw / dh;

        // The mode is overwritten here, so the switch always takes the best-fit branch; the mode
        // from detectOrientation only affects the swap above.
        surfaceDisplayMode = SURFACE_DISPLAY_MODE.SURFACE_BEST_FIT;

        // compute the display aspect ratio
        double displayAR = videoAR;
        switch (surfaceDisplayMode) {
            case SURFACE_BEST_FIT:
                // For a 1080x1920 screen (screenAR 0.5625) and a 1280x720 video (videoAR ≈ 1.778),
                // dh = (int) (1080 / 1.778) = 607 and dw stays 1080.
                if (screenAR < videoAR)
                    dh = (int) (dw / videoAR);
                else
                    dw = (int) (dh * videoAR);
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = (int) (dw / videoAR); // horizontal
                break;
            case SURFACE_FIT_VERTICAL:
                dw = (int) (dh * videoAR); // vertical
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                displayAR = 16.0 / 9.0;
                if (screenAR < displayAR)
                    dh = (int) (dw / displayAR);
                else
                    dw = (int) (dh * displayAR);
                break;
            case SURFACE_4_3:
                displayAR = 4.0 / 3.0;
                if (screenAR < displayAR)
                    dh = (int) (dw / displayAR);
                else
                    dw = (int) (dh * displayAR);
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoVisibleHeight;
                dw = (int) vw;
                break;
        }

        // The buffer is sized to the full decoded frame, while the view sizes below scale it so
        // that only the visible part fills dw by dh.
        vlcSurfaceHolder.setFixedSize(videoWidth, videoHeight);

        ViewGroup.LayoutParams lp = vlcSurfaceView.getLayoutParams();
        if (videoWidth == mVideoVisibleWidth) {
            lp.width = dw;
        } else {
            // Enlarges the view by the ratio of the full width to the visible width; for example,
            // 1088 * 1080 / 1080 gives 1088.
            lp.width = videoWidth * dw / mVideoVisibleWidth;
        }
        if (videoHeight == mVideoVisibleHeight) {
            lp.height = dh;
        } else {
        	// Extend the surface view height by 10% on P02 devices.
        	if (SVA200Activity.oemId != null && SVA200Activity.oemId.startsWith("P02")) {
        		lp.height = (int) (videoHeight * dh / mVideoVisibleHeight * 1.1);
        	} else {
                // Integer arithmetic; 736 * 607 / 720 truncates 620.48 down to 620.
                lp.height = videoHeight * dh / mVideoVisibleHeight;
        	}
        }
        vlcSurfaceView.setLayoutParams(lp);
 	
        // The frame is set to exactly dw by dh, even when the surface view inside it is larger.
        lp = mSurfaceFrame.getLayoutParams();
        lp.width = dw;
        lp.height = dh;
        mSurfaceFrame.setLayoutParams(lp);

        vlcSurfaceView.invalidate();
        
        if (mediaPlayerHandler != null) {
        	// Listeners receive the frame size, not the surface view size.
        	mediaPlayerHandler.mediaPlayerSizeChange(dw, dh);
        }
    }
    
    private void detectOrientation() {
		Resources resources = activity.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		// Landscape metrics choose fit-vertical and portrait metrics choose fit-horizontal;
		// changeSurfaceSize uses this choice only to decide on the swap.
		if (metrics.widthPixels > metrics.heightPixels)
			surfaceDisplayMode = SURFACE_DISPLAY_MODE.SURFACE_FIT_VERTICAL;
		else
			surfaceDisplayMode = SURFACE_DISPLAY_MODE.SURFACE_FIT_HORIZONTAL;
    }
	
}
