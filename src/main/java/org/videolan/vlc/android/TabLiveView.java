/*
 * Plays a camera's live view through a local tunnel and overlays its controls. In onCreate the
 * order matters: the intent extras are read first, then the feature flags, then eight overlay
 * windows are created, wired and positioned. load starts LiveViewPlayer, which plays an RTSP URL
 * through MediaPlayer and also runs MotionJpegWorker. That worker polls single JPEG frames into an
 * overlay surface, and either source setting its flag counts as success. Background threads
 * (SocketWorker, PtzWorker, GetDidoMode, DetectPtzIdle, the split-mode and DIDO workers) use the
 * socket or HTTP and post message codes to mHandler, so views only change on the main thread.
 * isPause, the orientation and the feature flags together decide which overlays the show methods
 * make visible.
 */
package org.videolan.vlc.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almevio.cameraFunction.CameraFunction;
import com.almevio.common.HardCode;
import com.almevio.common.LogManager;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.DeviceStructure;
import com.almevio.deviceList.NewPwdList;
import com.almevio.p2pData.P2pConnectDialog;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.almevio.setting.CheckGoogleActivate;
import com.almevio.socket.MySocket;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.MediaPlayer;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;
import com.almevio.versionManagement.VersionFunction;
import com.almevio.voiceSender.VoiceSender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.videolan.libvlc.LibVLC;

/**
 * Implements P2pInterface only through getContext. As MediaPlayer's handler it receives the
 * playing, paused, stopped, end and error callbacks, which are the only places besides dispose and
 * p2pDisconnect that change isMediaPlayerPlaying.
 */
public class TabLiveView extends Activity implements P2pInterface, MediaPlayer.MediaPlayerHandler {
	/**
	 * Action that registerMessage listens for with GoogleAuthReceiver; the sender puts an
	 * "isSuccess" boolean extra on the intent.
	 */
	public static final String GOOGLE_AUTH_BROADCAST_ACTION = "org.videolan.vlc.android.googleAuthReceiver.BROADCAST_ACTION";
	/**
	 * Message codes sent to mHandler from worker threads; UiHandler maps each code to one activity
	 * method. The values only need to be distinct.
	 */
	private static final int MOTION_JPEG_STOP = 5;
	private static final int MOTION_JPEG_RESIZE_FULL = 6;
	private static final int DISABLE_PTZ = 7;
	private static final int HIDE_PTZ = 9;
	private static final int SHOW_SPLIT_MODE_IMAGE = 10;
	private static final int HIDE_SPLIT_MODE = 13;
	private static final int SHOW_DIDO_MODE = 14;
	private static final int HIDE_DIDO_MODE = 15;
	private static final int SET_DIDO_HIGH = 16;
	private static final int SET_DIDO_LOW = 17;
	
	/**
	 * Static, so one control socket outlives a single activity instance. SocketWorker creates it
	 * only while it is null and reconnects it otherwise; PtzWorker writes to it only while it
	 * reports connected.
	 */
	public static MySocket socket = null;
	VoiceSender voiceSender = null;
	/**
	 * Guard in mTouchListener against re-entering the ACTION_DOWN branch; it is set and cleared
	 * inside that one call.
	 */
	private static boolean isTouching = false;
	/**
	 * Pending restore of the shrunk snapshot view. mTouchListener reads its terminate flag: false
	 * means a restore is still waiting, true means it has already fired or was cancelled.
	 */
	static ResizeMotionJpegWorker resizeMotionJpegWorker = null;
	private CameraFunction cameraFunction;
	/**
	 * Size of the 4:3 box that setMotionJpegPos computes; getMotionJpeg scales every frame to
	 * exactly this size, and the position methods treat zero as "no snapshot view yet".
	 */
	int motionJpegWidth, motionJpegHeight;
	private LinearLayout mFunctionOverlay, mZoomOverlay, mCountDownOverlay, mMotionJpegOverlay;
	private LinearLayout mSplitModeOverlay, mDidoOverlay, mMarkZoneOverlay;
	private RelativeLayout mPtzControlOverlay;
	private WindowManager.LayoutParams functionParam, zoomParam, countDownParam, ptzControlParam;
	private WindowManager.LayoutParams motionJpegParam, splitModeParam, didoParam, markZoneParam;
	private Button mPtz, mVolume, mSnap, mMicrophone;
	private ImageButton mZoomIn, mZoomOut;
	private ImageButton mPtzLeftUp, mPtzUp, mPtzRightUp, mPtzLeft, mPtzHome, mPtzRight,
						mPtzLeftDown, mPtzDown, mPtzRightDown;
	private ImageButton mSplitMode, mDidoOn, mDidoOff;
	private TextView mCountDown;
	private RefreshReceiver refreshReceiver;
	private GoogleAuthReceiver googleAuthReceiver;
	private P2pDisconnectReceiver p2pDisconnectReceiver;
	private TabLiveViewReceiver serviceReceiver;
	/**
	 * Music stream volume saved on push-to-talk press and given back to the player on release.
	 */
	private int volume = 0;
	private SplitModeManager splitModeManager = null;
	/**
	 * True while ChangeSplitMode talks to the camera; the split button's touch listener consumes
	 * touches during that time, so a second change cannot start.
	 */
	boolean isChangingSplitMode = false;
	int splitModeTouchImage = 0;
	private Handler handler = new Handler();
	/**
	 * One permit, taken on microphone press and returned on release, so press and release are
	 * paired per gesture.
	 */
	private Semaphore mMicrophoneMutex = new Semaphore(1);
	/**
	 * Set first thing in onPause and cleared in onResume. The show methods check it to keep
	 * overlays hidden, and DetectPtzIdle's loop ends once it turns true.
	 */
	private boolean isPause = false;
	WebView webView;
	DeviceStructure deviceData;
	P2pDataStructure p2pData;
	SurfaceView surfaceMotionJpeg;
	SurfaceHolder surfaceHolderMotionJpeg;
	DetectPtzIdle detectPtzIdle;
    CountDownTimer countDownTimer;
	/**
	 * Built in a field initializer, so it runs during construction on the main thread and the
	 * Handler binds to the main looper; worker threads post here to touch views.
	 */
	private Handler mHandler = new UiHandler(this);
	/**
	 * Static nested class holding an explicit activity reference; handleMessage runs each code on
	 * the main thread and calls the matching activity method.
	 */
	private static class UiHandler extends Handler {
		private TabLiveView activity;
		public UiHandler(TabLiveView activity) {
			this.activity = activity;
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_PTZ:
				activity.mPtz.setBackgroundResource( R.drawable.ptz );
				activity.updatePtzZone(false);
				break;
			case DISABLE_PTZ:
				activity.mPtz.setBackgroundResource( R.drawable.ptz_disabled );
				activity.updatePtzZone(false);
				break;
			case MOTION_JPEG_STOP:
				// Cancels the snapshot timer and hides its overlay; sent for cloud sessions, for
				// an unknown camera prefix, or once the RTSP player is playing.
				activity.motionJpegWorker.dispose();
				break;
			case MOTION_JPEG_RESIZE_FULL:
				// Type 0 grows the snapshot surface back by 90 px; ResizeMotionJpegWorker posts
				// this after its delay.
				activity.resizeMotionJpeg(0);
				break;
			case SHOW_SPLIT_MODE_IMAGE:
				activity.changeSplitModeIcon();
				break;
			case HIDE_SPLIT_MODE:
				activity.showSplitMode(false);
				break;
			case SHOW_DIDO_MODE:
				activity.showDido(true);
				break;
			case HIDE_DIDO_MODE:
				activity.showDido(false);
				break;
			case SET_DIDO_HIGH:
				activity.setDido(true);
				break;
			case SET_DIDO_LOW:
				activity.setDido(false);
				break;
			}
		}
	};
	
	/**
	 * onCreate 
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order is required: getP2pData sets datumIndex and p2pData used by getCameraSupport, and
		// createOverlay must run before setFunction and setCountDown look views up in the
		// overlays. The last five calls start with every overlay hidden except the snapshot view.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_player);
		registerMessage();
		getP2pData();
		getAppSupport();
		getCameraSupport();
		createOverlay();
		setFunction();
		setCountDown();
		updatePtzZone(false);
		showFunction(false);
		setMotionJpegPos();
		showSplitMode(false);
		showDido(false);
	}
	
	/**
	 * Inflates eight layouts and adds each as its own non-focusable, translucent application
	 * window with wrap-content size. The set* Pos methods later change these LayoutParams and call
	 * updateViewLayout. onDestroy removes all eight, and any overlay added here must be removed
	 * there as well.
	 */
	private void createOverlay() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFunctionOverlay = (LinearLayout) inflater.inflate(R.layout.player_function, null);
		functionParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT );
		getWindowManager().addView( mFunctionOverlay, functionParam );
		
		mZoomOverlay = (LinearLayout) inflater.inflate(R.layout.zoom_control, null);
		zoomParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT );
		getWindowManager().addView( mZoomOverlay, zoomParam );
		
		mCountDownOverlay = (LinearLayout) inflater.inflate(R.layout.count_down_view, null);
		countDownParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT );
		getWindowManager().addView( mCountDownOverlay, countDownParam );
		
		mMotionJpegOverlay = (LinearLayout) inflater.inflate(R.layout.motion_jpeg, null);
		// Touches on the snapshot picture go to mTouchListener too, so tapping it brings the tabs
		// back just like tapping the player layout.
		mMotionJpegOverlay.setOnTouchListener(mTouchListener);
		motionJpegParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT );
		getWindowManager().addView( mMotionJpegOverlay, motionJpegParam );
		
		mSplitModeOverlay = (LinearLayout) inflater.inflate(R.layout.split_mode, null);
		splitModeParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT );
		getWindowManager().addView( mSplitModeOverlay, splitModeParam );
		
		mDidoOverlay = (LinearLayout) inflater.inflate(R.layout.dido_mode, null);
		didoParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT );
		getWindowManager().addView( mDidoOverlay, didoParam );
		
		mMarkZoneOverlay = (LinearLayout) inflater.inflate(R.layout.mark_zone, null);
		markZoneParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT );
		getWindowManager().addView( mMarkZoneOverlay, markZoneParam );
		
		mPtzControlOverlay = (RelativeLayout) inflater.inflate(R.layout.ptz_control, null);
		ptzControlParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT );
		getWindowManager().addView( mPtzControlOverlay, ptzControlParam );
		
	}
	
	/**
	 * Keeps a reference to the countdown text and starts hidden; newCountDownTimer and
	 * showCountDown make it visible later.
	 */
	private void setCountDown() {
		mCountDown = (TextView) mCountDownOverlay.findViewById(R.id.textViewCountDown);
		mCountDownOverlay.setVisibility(View.GONE);
	}
	
	/**
	 * The split button always gets looked up, but it gets listeners only when the splitModeEnable
	 * resource is "true"; otherwise it stays inert.
	 */
	private void setSplitModeFunction() {
		mSplitMode = (ImageButton) mSplitModeOverlay.findViewById(R.id.imageButtonSplitMode);
		if (splitModeEnable) {
			mSplitMode.setOnClickListener(mSplitModeListener);
			mSplitMode.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					// Returning true consumes the event, so no click is delivered while a split
					// change is in flight.
					if (isChangingSplitMode) {
						return true;
					} else {
						switch(event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// splitModeManager only exists after SocketWorker has connected
								// for a fisheye camera, so a press before that changes nothing
								// visible.
								if (splitModeManager != null && splitModeManager.splitData != null) {
									// Shows the pressed image of the current layout;
									// changeSplitModeIcon puts back buttonUpImage once the camera
									// has answered.
									mSplitMode.setBackgroundResource( splitModeManager.splitData.buttonDownImage );
								}
								break;
						}
					}
					return false;
				}
			});
		}
	}
	
	private void setDidoModeFunction() {
		if (didoModeEnable) {
			// Two-button style uses On and Off; single style hides On and uses Off alone, for
			// which ChangeDidoMode sends a different request.
			if (!didoModeSingle) {
				mDidoOn = (ImageButton) mDidoOverlay.findViewById(R.id.imageButtonDidoOn);
				mDidoOn.setOnClickListener(mDidoOnListener);
				mDidoOn.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						switch(event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// Only swaps the pressed image; returning false below lets the
								// click listener still fire.
								mDidoOn.setBackgroundResource( R.drawable.on_click );
								break;
							case MotionEvent.ACTION_UP:
								mDidoOn.setBackgroundResource( R.drawable.on );
								break;
						}
						return false;
					}
				});
			} else {
				mDidoOn = (ImageButton) mDidoOverlay.findViewById(R.id.imageButtonDidoOn);
				mDidoOn.setVisibility(View.GONE);
			}
		}
		// The Off button is wired even when DIDO is disabled; showDido then keeps the whole
		// overlay hidden, so it cannot be reached.
		mDidoOff = (ImageButton) mDidoOverlay.findViewById(R.id.imageButtonDidoOff);
		mDidoOff.setOnClickListener(mDidoOffListener);
		mDidoOff.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mDidoOff.setBackgroundResource( R.drawable.off_click );
						break;
					case MotionEvent.ACTION_UP:
						mDidoOff.setBackgroundResource( R.drawable.off );
						break;
				}
				return false;
			}
		});
	}
	
	/**
	 * Each function button is either wired to its listener or given a disabled image with dark
	 * grey text (0xff282828 is an opaque ARGB colour), depending on cameraFunction. PTZ and zoom
	 * pads are wired only when PTZ is enabled.
	 */
	private void setFunction() {
		setSplitModeFunction();
		setDidoModeFunction();
		mPtz = (Button) mFunctionOverlay.findViewById(R.id.buttonPtz);
		if (cameraFunction.ptzEnable) {
			mPtz.setOnClickListener(mPtzListener);
			setPtzFunction();
			setZoomFunction();
		} else {
			mPtz.setBackgroundResource(R.drawable.ptz_disabled);
			// A disabled button gets no listener, so tapping it does nothing.
			mPtz.setTextColor(0xff282828);
		}
		
		mVolume = (Button) mFunctionOverlay.findViewById(R.id.buttonVolume);
		if (cameraFunction.volumeEnable) {
			mVolume.setOnClickListener(mVolumeListener);
		} else {
			mVolume.setBackgroundResource(R.drawable.silent_disabled);
			mVolume.setTextColor(0xff282828);
		}
		
		mSnap = (Button) mFunctionOverlay.findViewById(R.id.buttonSnap);
		if (cameraFunction.snapEnable) {
			mSnap.setOnClickListener(mSnapListener);
			mSnap.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							mSnap.setBackgroundResource( R.drawable.snapshot_click );
							break;
						case MotionEvent.ACTION_UP:
							mSnap.setBackgroundResource( R.drawable.snapshot );
							break;
					}
					return false;
				}
			});
		} else {
			mSnap.setBackgroundResource(R.drawable.snapshot_disabled);
			mSnap.setTextColor(0xff282828);
		}
		
		mMicrophone = (Button) mFunctionOverlay.findViewById(R.id.buttonMicrophone);
		// microphoneModeSingle picks push-to-talk via the touch listener; otherwise the button
		// toggles through mMicrophoneListener. In push-to-talk style without audio the button
		// keeps its normal look but has no listener.
		if (microphoneModeSingle) {
			if (cameraFunction.audioEnable) {
				// Push-to-talk. On ACTION_DOWN it acquires mMicrophoneMutex, remembers the music
				// stream volume and mutes playback so the speaker does not feed back into the mic,
				// then enables voiceSender. On release, or a cancelled touch, it restores that volume
				// and sets needFlush.
				// A landscape layout is also treated as release, so every event in landscape
				// resets the microphone state. Returning false lets the normal click handling
				// continue.
				mMicrophone.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						try {
							AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								mMicrophoneMutex.acquire();
								mMicrophone.setBackgroundResource( R.drawable.microphone_click );
								isMicrophoneClick = true;
								volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
								if (mediaPlayer != null) {
									mediaPlayer.setAudioVolume( 0 );
								}
								voiceSender.isEnable = true;
							} else if (event.getAction() == MotionEvent.ACTION_UP 
								|| event.getAction() == MotionEvent.ACTION_CANCEL
								|| getOrientation() == Surface.ROTATION_90
								|| getOrientation() == Surface.ROTATION_270) {
								mMicrophone.setBackgroundResource( R.drawable.microphone );
								isMicrophoneClick = false;
								if (mediaPlayer != null) {
									mediaPlayer.setAudioVolume( volume );
								}
								if (voiceSender != null) {
									voiceSender.isEnable = false;
									voiceSender.needFlush = true;
								}
								mMicrophoneMutex.release();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return false;
					}
				});
			}
		} else {
			// Toggle style: each click flips voiceSender on or off, see mMicrophoneListener.
			if (cameraFunction.audioEnable) {
				mMicrophone.setOnClickListener(mMicrophoneListener);
			} else {
				mMicrophone.setBackgroundResource(R.drawable.microphone_disabled);
				mMicrophone.setTextColor(0xff282828);
			}
		}
		
		// Labels are shrunk to 9 (scaled pixels, the default unit of setTextSize) when the device
		// language is Japanese.
		if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
			mPtz.setTextSize(9);
			mVolume.setTextSize(9);
			mSnap.setTextSize(9);
			mMicrophone.setTextSize(9);
		}
	}
	
	/**
	 * Called only when PTZ is enabled; without the zoom feature both zoom buttons are removed from
	 * layout with GONE.
	 */
	private void setZoomFunction() {
		mZoomIn = (ImageButton) mZoomOverlay.findViewById(R.id.imageButtonZoomIn);
		mZoomOut = (ImageButton) mZoomOverlay.findViewById(R.id.imageButtonZoomOut);
		if (cameraFunction.zoomEnable) {
			// The click sends the zoom command; the touch listener only swaps the pressed image
			// and returns false so the click still happens.
			mZoomIn.setOnClickListener(mZoomInListener);
			mZoomIn.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							mZoomIn.setBackgroundResource( R.drawable.zoomin_click );
							break;
						case MotionEvent.ACTION_UP:
							mZoomIn.setBackgroundResource( R.drawable.zoomin );
							break;
					}
					return false;
				}
			});
			mZoomOut.setOnClickListener(mZoomOutListener);
			mZoomOut.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							mZoomOut.setBackgroundResource( R.drawable.zoomout_click );
							break;
						case MotionEvent.ACTION_UP:
							mZoomOut.setBackgroundResource( R.drawable.zoomout );
							break;
					}
					return false;
				}
			});
		} else {
			mZoomIn.setVisibility(View.GONE);
			mZoomOut.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Wires the nine direction buttons. Each click starts a PtzWorker with one command string (see
	 * the listeners near the end), and each touch listener swaps between the pressed and normal
	 * image, returning false so the click is still delivered.
	 */
	private void setPtzFunction() {
		mPtzLeftUp = (ImageButton) mPtzControlOverlay.findViewById(R.id.imageButtonPtzLeftUp);
		mPtzLeftUp.setOnClickListener(mPtzLeftUpListener);
		mPtzLeftUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPtzLeftUp.setBackgroundResource( R.drawable.left_up_click );
						break;
					case MotionEvent.ACTION_UP:
						mPtzLeftUp.setBackgroundResource( R.drawable.left_up );
						break;
				}
				return false;
			}
		});
		mPtzUp = (ImageButton) mPtzControlOverlay.findViewById(R.id.imageButtonPtzUp);
		mPtzUp.setOnClickListener(mPtzUpListener);
		mPtzUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPtzUp.setBackgroundResource( R.drawable.up_click );
						break;
					case MotionEvent.ACTION_UP:
						mPtzUp.setBackgroundResource( R.drawable.up );
						break;
				}
				return false;
			}
		});
		mPtzRightUp = (ImageButton) mPtzControlOverlay.findViewById(R.id.imageButtonPtzRightUp);
		mPtzRightUp.setOnClickListener(mPtzRightUpListener);
		mPtzRightUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPtzRightUp.setBackgroundResource( R.drawable.right_up_click );
						break;
					case MotionEvent.ACTION_UP:
						mPtzRightUp.setBackgroundResource( R.drawable.right_up );
						break;
				}
				return false;
			}
		});
		mPtzLeft = (ImageButton) mPtzControlOverlay.findViewById(R.id.imageButtonPtzLeft);
		mPtzLeft.setOnClickListener(mPtzLeftListener);
		mPtzLeft.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPtzLeft.setBackgroundResource( R.drawable.left_click );
						break;
					case MotionEvent.ACTION_UP:
						mPtzLeft.setBackgroundResource( R.drawable.left );
						break;
				}
				return false;
			}
		});
		mPtzHome = (ImageButton) mPtzControlOverlay.findViewById(R.id.imageButtonPtzHome);
		mPtzHome.setOnClickListener(mPtzHomeListener);
		mPtzHome.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPtzHome.setBackgroundResource( R.drawable.home_click );
						break;
					case MotionEvent.ACTION_UP:
						mPtzHome.setBackgroundResource( R.drawable.home );
						break;
				}
				return false;
			}
		});
		mPtzRight = (ImageButton) mPtzControlOverlay.findViewById(R.id.imageButtonPtzRight);
		mPtzRight.setOnClickListener(mPtzRightListener);
		mPtzRight.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPtzRight.setBackgroundResource( R.drawable.right_click );
						break;
					case MotionEvent.ACTION_UP:
						mPtzRight.setBackgroundResource( R.drawable.right );
						break;
				}
				return false;
			}
		});
		mPtzLeftDown = (ImageButton) mPtzControlOverlay.findViewById(R.id.imageButtonPtzLeftDown);
		mPtzLeftDown.setOnClickListener(mPtzLeftDownListener);
		mPtzLeftDown.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPtzLeftDown.setBackgroundResource( R.drawable.left_down_click );
						break;
					case MotionEvent.ACTION_UP:
						mPtzLeftDown.setBackgroundResource( R.drawable.left_down );
						break;
				}
				return false;
			}
		});
		mPtzDown = (ImageButton) mPtzControlOverlay.findViewById(R.id.imageButtonPtzDown);
		mPtzDown.setOnClickListener(mPtzDownListener);
		mPtzDown.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPtzDown.setBackgroundResource( R.drawable.down_click );
						break;
					case MotionEvent.ACTION_UP:
						mPtzDown.setBackgroundResource( R.drawable.down );
						break;
				}
				return false;
			}
		});
		mPtzRightDown = (ImageButton) mPtzControlOverlay.findViewById(R.id.imageButtonPtzRightDown);
		mPtzRightDown.setOnClickListener(mPtzRightDownListener);
		mPtzRightDown.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPtzRightDown.setBackgroundResource( R.drawable.right_down_click );
						break;
					case MotionEvent.ACTION_UP:
						mPtzRightDown.setBackgroundResource( R.drawable.right_down );
						break;
				}
				return false;
			}
		});
		
	}
	
	/**
	 * Undoes what load started so the next onResume can load again: stops snapshot polling, clears
	 * isSuccess and isMediaPlayerPlaying, destroys and drops the player, and ends voice sending.
	 * initMediaPlayer creates a new player on the next load.
	 */
	private void dispose() {
		if (motionJpegWorker != null) {
			motionJpegWorker.dispose();
			// Cleared after dispose because onResume and load skip loading while isSuccess is
			// true.
			motionJpegWorker.isSuccess = false;
		}
		if (mMotionJpegOverlay != null) {
			mMotionJpegOverlay.setVisibility(View.GONE);
		}
		isMediaPlayerPlaying = false;
		if (mediaPlayer != null) {
			mediaPlayer.destroy();
			mediaPlayer = null;
		}
		if (voiceSender != null) {
			// isTerminate is a static VoiceSender flag, so it signals termination class-wide
			// rather than to this one instance.
			VoiceSender.isTerminate = true;
			voiceSender = null;
		}
		Log.d("dispose", "dispose");
	}
	
	/**
	 * Registers four receivers, each with a single action; onDestroy unregisters the same four, so
	 * the two lists must stay in step.
	 */
	private void registerMessage() {
		//P2p ready receiver
		serviceReceiver = new TabLiveViewReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(P2pConnectDialog.P2P_SERVICE_BROADCAST_ACTION);
		registerReceiver(serviceReceiver, intentFilter);
		
		//Switch TabActivity receiver
		refreshReceiver = new RefreshReceiver();
		IntentFilter refreshFilter = new IntentFilter();
		refreshFilter.addAction(TabView.REFRESH_TAB_BROADCAST_ACTION);
		registerReceiver(refreshReceiver, refreshFilter);
		
		//GoogleAuthReceiver
		googleAuthReceiver = new GoogleAuthReceiver();
		IntentFilter googleAuthFilter = new IntentFilter();
		googleAuthFilter.addAction(GOOGLE_AUTH_BROADCAST_ACTION);
		registerReceiver(googleAuthReceiver, googleAuthFilter);
		
		//P2pDisconnectReceiver
		p2pDisconnectReceiver = new P2pDisconnectReceiver();
		IntentFilter p2pDisconnectFilter = new IntentFilter();
		p2pDisconnectFilter.addAction(TabView.P2P_DISCONNECT_BROADCAST_ACTION);
		registerReceiver(p2pDisconnectReceiver, p2pDisconnectFilter);
		
	}
	
	/**
	 * onPause 
	*/
	@Override
	protected void onPause() {
		// isPause is set before the show calls so each of them hides its overlay or returns early.
		// Clearing isGetDido ends the GetDidoMode polling loop after its current pass.
		isPause = true;
		stopCountdown();
		dispose();
		showFunction(false);
		showSplitMode(false);
		showDido(false);
		updatePtzZone(false);
		isGetDido = false;
		super.onPause();
	}

	/**
	 * onResume 
	*/
	@Override
	protected void onResume() {
		// Also called directly by RefreshReceiver and by the reconnect dialog. It reloads only
		// when neither the player nor the snapshot poller has succeeded; after onPause's dispose
		// both are false, so an ordinary resume always reloads. isGetDido is turned back on before
		// load starts a new poller.
		LogManager.addLog("live view onResume");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		isPause = false;
		isGetDido = true;
		// motionJpegWorker is created with the activity and never set to null, so this check
		// cannot hit a null worker.
		if (!isMediaPlayerPlaying && !motionJpegWorker.isSuccess) {
			showDido(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			TabView.newShowHideTabThread(this, true, 0);
			load();
			// In landscape the DIDO overlay is hidden again and the tabs are hidden after 3000,
			// leaving the picture uncovered.
			if (getOrientation() == Surface.ROTATION_90
				|| getOrientation() == Surface.ROTATION_270) {
				showDido(false);
				TabView.newShowHideTabThread(this, false, 3000);
			}
			super.onResume();
		} else {
			LogManager.addLog("live view, vlc is playing");
			super.onResume();
		}
	}

	/**
	 * onDestroy 
	*/
	@Override
	protected void onDestroy() {
		
		// Receivers are unregistered and every overlay window added in createOverlay is removed
		// before super.onDestroy, then any running countdown is cancelled.
		LogManager.addLog("live view, onDestory");
		
		//unregister receiver
		unregisterReceiver(serviceReceiver);
		unregisterReceiver(refreshReceiver);
		unregisterReceiver(googleAuthReceiver);
		unregisterReceiver(p2pDisconnectReceiver);
		
		//remove view
		getWindowManager().removeView(mPtzControlOverlay);
		getWindowManager().removeView(mFunctionOverlay);
		getWindowManager().removeView(mZoomOverlay);
		getWindowManager().removeView(mCountDownOverlay);
		getWindowManager().removeView(mMotionJpegOverlay);
		getWindowManager().removeView(mMarkZoneOverlay);
		getWindowManager().removeView(mSplitModeOverlay);
		getWindowManager().removeView(mDidoOverlay);
		
		stopCountdown();
		
		super.onDestroy();
	}
	
	/**
	 * Volume keys are handled here and return true, so the default key handling does not run. The
	 * mute icon follows the stream: raising from 0 shows the volume icon, and lowering from 1 (the
	 * press that will reach 0) shows the silent icon. For example, at level 1, VOLUME_DOWN sets
	 * isVolumeClick, shows silent, and the stream drops to 0.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
					isVolumeClick = false;
					if (mVolume != null) {
						mVolume.setBackgroundResource( R.drawable.volume );
					}
				}
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI); 
				break;
	
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 1) {
					isVolumeClick = true;
					if (mVolume != null) {
						mVolume.setBackgroundResource( R.drawable.silent );
					}
				}
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI); 
				break;
	
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}
	
	/**
	 * Landscape hides the function bar, countdown, split, DIDO, title and tabs; portrait shows
	 * them again, with split mode only for a "p02" UID prefix or a fisheye camera. In both cases
	 * the snapshot box is refitted and the player is asked to resize its surface.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showFunction(false);
			showCountDown(false);
			showSplitMode(false);
			showDido(false);
			if (titleTextView != null) {
				titleTextView.setVisibility(View.GONE);
			}
			TabView.newShowHideTabThread(this, false, 0);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			showFunction(true);
			showCountDown(true);
			if (p2pData.deviceUid.substring(0, 3).toLowerCase(Locale.US).equals("p02")
				|| cameraFunction.isFisheye) {
				showSplitMode(true);
			}
			showDido(true);
			if (titleTextView != null) {
				titleTextView.setVisibility(View.VISIBLE);
			}
			TabView.newShowHideTabThread(this, true, 0);
		}
		setMotionJpegPos();
		if (mediaPlayer != null) {
			mediaPlayer.postChangeSurfaceSize();
		}
	}
	
	/**
	 * Derives orientation from display size, not rotation: it returns only ROTATION_90 when the
	 * width exceeds the height and ROTATION_0 otherwise. For example, 1920x1080 gives ROTATION_90.
	 */
	private int getOrientation() {
		Resources res = getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		return metrics.widthPixels > metrics.heightPixels ? Surface.ROTATION_90
				: Surface.ROTATION_0;
	}
	
	/**
	 * Fits a 4:3 box to the screen. In portrait, a screen narrower than 4:3 keeps its width:
	 * 1080x1920 gives dar 0.5625, so the height becomes (int)(1080/1.333) = 810 and the box is
	 * 1080x810. In landscape the width is always derived from the height: 1920x1080 gives
	 * 1440x1080.
	 */
	private void setMotionJpegPos() {
		VersionFunction versionFunction = new VersionFunction();
		Point size = versionFunction.getSize(getWindowManager().getDefaultDisplay());
		int dw = size.x;
		int dh = size.y;
		double dar = (double)dw/dh;
		double ar = 4.0/3;
		
		if (getOrientation() == Surface.ROTATION_0
			|| getOrientation() == Surface.ROTATION_180) {
			if (dar < ar) {
				dh = (int)(dw / ar);
			} else {
				dw = (int)(dh * ar);
			}
		} else {
			dw = (int)(dh * ar);
		}
		
		motionJpegWidth = dw;
		motionJpegHeight = dh;
		
		// The surface buffer is fixed to the box size because MotionJpegTask draws each frame at
		// (0,0) already scaled to motionJpegWidth x motionJpegHeight.
		surfaceMotionJpeg = (SurfaceView) mMotionJpegOverlay.findViewById(R.id.surfaceViewMotionJpeg);
		surfaceHolderMotionJpeg = surfaceMotionJpeg.getHolder();
		surfaceHolderMotionJpeg.setFixedSize(dw, dh);
		ViewGroup.LayoutParams lp = surfaceMotionJpeg.getLayoutParams();
		lp.width = dw;
		lp.height = dh;
		surfaceMotionJpeg.setLayoutParams(lp);
		surfaceMotionJpeg.invalidate();
		
		motionJpegParam.width = dw;
		motionJpegParam.height = dh;
		// Resets any offset left by resizeMotionJpeg.
		motionJpegParam.x = 0;
		motionJpegParam.y = 0;
		getWindowManager().updateViewLayout(mMotionJpegOverlay, motionJpegParam);
		
	}

	/**
	 * Landscape only. Type 1 shrinks the snapshot surface by 90 px with a window offset of -90,
	 * and type 0 grows it by 90 with an offset of 90; any other type does nothing. mTouchListener
	 * calls type 1, and ResizeMotionJpegWorker later posts type 0.
	 */
	private void resizeMotionJpeg(int type) {
		if (getOrientation() == Surface.ROTATION_0
			|| getOrientation() == Surface.ROTATION_180) {
			return;
		}
		ViewGroup.LayoutParams lp = surfaceMotionJpeg.getLayoutParams();
		if (type == 0) {
			lp.height = lp.height + 90;
			motionJpegParam.height = lp.height;
			motionJpegParam.y = 90;
		} else if (type == 1) {
			lp.height = lp.height - 90;
			motionJpegParam.height = lp.height;
			motionJpegParam.y = -90;
		} else {
			return;
		}
		surfaceHolderMotionJpeg.setFixedSize(lp.width, lp.height);
		surfaceMotionJpeg.setLayoutParams(lp);
		surfaceMotionJpeg.invalidate();
		getWindowManager().updateViewLayout(mMotionJpegOverlay, motionJpegParam);
	}
	
	/**
	 * The PTZ pad, zoom buttons and mark zone always appear and disappear together through this
	 * method.
	 */
	private void updatePtzZone(boolean isShow) {
		showPtzControl(isShow);
		showZoomControl(isShow);
		showMarkZone(isShow);
	}
	
	/**
	 * Moves the PTZ pad up by half the tab height: 58 dp at density 2 is 116 px, so y = -58. The
	 * pad covers the picture, using the decoded video size while the player runs, otherwise the
	 * snapshot surface's laid-out size, otherwise 0x0. A ceiling-mounted camera in panorama mode
	 * gets double height.
	 */
	private void setPtzControlPos() {
		//get offset value
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int dpY = tabHeight;
		int pxY = (int) (dpY * dm.density);
		
		ptzControlParam.y = -pxY/2;
		
		//get MotionJpeg size
		int width = 0, height = 0;
		if (isMediaPlayerPlaying) {
			width = displayWidth;
			height = displayHeight;
		} else if (motionJpegWidth > 0 && motionJpegHeight > 0) {
			width = surfaceMotionJpeg.getWidth();
			height = surfaceMotionJpeg.getHeight();
		}
		
		//set width, height
		if (splitModeManager != null && splitModeManager.mountType.equals("ceiling")
			&& splitModeManager.displayMode.equals("panorama")) {
			height = height * 2;
		}
		
		//update view layout
		ptzControlParam.width = width;
		ptzControlParam.height = height;
		getWindowManager().updateViewLayout(mPtzControlOverlay, ptzControlParam);
	}
	
	/**
	 * Places the DIDO overlay toward the bottom: 58+49+26 = 133 dp above the screen's
	 * middle-to-bottom point. At 1920 px height and density 3 this gives 399 px, so y = 960-399 =
	 * 561. updateViewLayout throws IllegalArgumentException when the window is not attached, so
	 * the error is caught here.
	 */
	private void setDidoModePos() {
		VersionFunction versionFunction = new VersionFunction();
		Point size = versionFunction.getSize(getWindowManager().getDefaultDisplay());
		int dh = size.y;
		//get offset value
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int dpY = tabHeight + 49 + 26;
		int pxY = (int) (dpY * dm.density);
		//update view layout
		didoParam.y = dh/2 - pxY;
		didoParam.x = 0;
		try {
			getWindowManager().updateViewLayout(mDidoOverlay, didoParam);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same vertical offset as the DIDO overlay; only applied when split mode is enabled.
	 */
	private void setSplitModePos() {
		if (splitModeEnable) {
			VersionFunction versionFunction = new VersionFunction();
			Point size = versionFunction.getSize(getWindowManager().getDefaultDisplay());
			int dh = size.y;
			//get offset value
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int dpY = tabHeight + 49 + 26;
			int pxY = (int) (dpY * dm.density);
			//update view layout
			splitModeParam.y = dh/2 - pxY;
			getWindowManager().updateViewLayout(mSplitModeOverlay, splitModeParam);
		}
	}
	
	/**
	 * Sized from the same picture source as the PTZ pad; splitModeManager fills position and size
	 * in markZoneParam for the current layout before the half-tab shift. It needs splitModeManager
	 * to exist.
	 */
	private void setMarkZonePos() {
		//get offset value
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int dpY = tabHeight;
		int pxY = (int) (dpY * dm.density);
		
		//get MotionJpeg size
		int width = 0, height = 0;
		if (isMediaPlayerPlaying) {
			width = displayWidth;
			height = displayHeight;
		} else if (motionJpegWidth > 0 && motionJpegHeight > 0) {
			width = surfaceMotionJpeg.getWidth();
			height = surfaceMotionJpeg.getHeight();
		}
		
		//set width, height
		splitModeManager.setMarkZoneParam(width, height, markZoneParam);
		
		//shift up by half of the tab height
		markZoneParam.y -= pxY/2;
		
		//update view layout
		getWindowManager().updateViewLayout(mMarkZoneOverlay, markZoneParam);
		
	}
	
	/**
	 * Places the function bar 58+24 = 82 dp above the bottom half-height point. Run once, guarded
	 * by functionPosInit; setCountDownPos reads the resulting functionParam.y.
	 */
	private void setFunctionPos() {
		VersionFunction versionFunction = new VersionFunction();
		Point size = versionFunction.getSize(getWindowManager().getDefaultDisplay());
		int dh = size.y;
		//get offset value
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int dp = tabHeight + 24;
		int px = (int) (dp * dm.density);
		//update view layout
		functionParam.y = dh/2 - px;
		getWindowManager().updateViewLayout(mFunctionOverlay, functionParam);
		functionPosInit = true;
	}
	
	/**
	 * Adds to the current x and y instead of assigning them, so a second call would shift the zoom
	 * buttons twice; zoomPosInit keeps it to one call. For example, a 1080 px width at density 3
	 * gives pxX = 55*3 = 165 and x = 540-165 = 375.
	 */
	private void setZoomPos() {
		VersionFunction versionFunction = new VersionFunction();
		Point size = versionFunction.getSize(getWindowManager().getDefaultDisplay());
		int dw = size.x;
		int dh = size.y;
		//get offset value
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int dpY = tabHeight + 49 + 26;
		int pxY = (int) (dpY * dm.density);
		int dpX = 51 + 4;
		int pxX = (int) (dpX * dm.density);
		//update view layout
		zoomParam.y = zoomParam.y + dh/2 - pxY;
		zoomParam.x = zoomParam.x + dw/2 - pxX;
		getWindowManager().updateViewLayout(mZoomOverlay, zoomParam);
		zoomPosInit = true;
	}
	
	/**
	 * Visible only when asked, not paused, and split mode is enabled; the position is refreshed
	 * each time it is shown.
	 */
	private void showSplitMode(boolean isShow) {
		if (isPause) {
			mSplitModeOverlay.setVisibility(View.GONE);
			return;
		}
		int visibility;
		if (isShow && splitModeEnable) {
			setSplitModePos();
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		mSplitModeOverlay.setVisibility(visibility);
	}
	
	/**
	 * Runs on SHOW_SPLIT_MODE_IMAGE after the camera reports or changes its layout. It sets the
	 * PTZ icon to whether the new layout supports PTZ, shows the split button only in portrait,
	 * restores the released image, and re-lays the PTZ zone with the current isPtzClick so it
	 * matches the new layout.
	 */
	private void changeSplitModeIcon() {
		if (isPause) {
			mSplitModeOverlay.setVisibility(View.GONE);
			return;
		}
		if (splitModeEnable) {
			setSplitModePos();
			int visibility;
			if (splitModeManager.getSupportPtz()) {
				mPtz.setBackgroundResource(R.drawable.ptz);
			} else {
				mPtz.setBackgroundResource(R.drawable.ptz_disabled);
			}
			if (getOrientation() == Surface.ROTATION_90
				|| getOrientation() == Surface.ROTATION_270) {
				visibility = View.GONE;
			} else {
				visibility = View.VISIBLE;
			}
			mSplitModeOverlay.setVisibility(visibility);
			if (splitModeManager != null && splitModeManager.splitData != null) {
				mSplitMode.setBackgroundResource( splitModeManager.splitData.buttonUpImage );
			}
			updatePtzZone(isPtzClick);
		}
	}
	
	/**
	 * The mark zone exists only for a "p02" UID prefix or a fisheye camera; elsewhere it stays
	 * hidden even when asked to show.
	 */
	private void showMarkZone(boolean isShow) {
		if (isPause) {
			return;
		}
		int visibility;
		if (isShow && (p2pData.deviceUid.substring(0, 3).toLowerCase(Locale.US).equals("p02")
			|| cameraFunction.isFisheye)) {
			setMarkZonePos();
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		mMarkZoneOverlay.setVisibility(visibility);
	}
	
	/**
	 * Landscape always hides the overlay. In portrait it shows only when allowed, not paused, DIDO
	 * is enabled, and the last poll produced a value (didoMode non-null).
	 */
	private void showDido(boolean isShow) {
		Log.d("DIDO", "showDido(),"+isShow);
		if (isPause) {
			isShow = false;
		}
		if (!didoModeEnable) {
			isShow = false;
		}
		int visibility;
		if (getOrientation() == Surface.ROTATION_90
			|| getOrientation() == Surface.ROTATION_270) {
			visibility = View.GONE;
			mDidoOverlay.setVisibility(visibility);
			Log.d("DIDO", "overlay gone");
		} else if (isShow && didoMode != null) {
			setDidoModePos();
			visibility = View.VISIBLE;
			mDidoOverlay.setVisibility(visibility);
			Log.d("DIDO", "overlay visible");
		} else {
			visibility = View.GONE;
			mDidoOverlay.setVisibility(visibility);
			Log.d("DIDO", "overlay gone");
		}
		
	}
	
	/**
	 * The active image marks the state the camera last reported; in single style only the Off
	 * button changes.
	 */
	private void setDido(boolean isHigh) {
		if (didoModeEnable) {
			if (isHigh) {
				if (!didoModeSingle) {
					mDidoOn.setBackgroundResource(R.drawable.on_active);
				}
				mDidoOff.setBackgroundResource(R.drawable.off);
				Log.d("DIDO", "CHANGE ICON: HIGH");
			} else {
				if (!didoModeSingle) {
					mDidoOn.setBackgroundResource(R.drawable.on);
				}
				mDidoOff.setBackgroundResource(R.drawable.off_active);
				Log.d("DIDO", "CHANGE ICON: LOW");
			}
		}
	}
	
	/**
	 * While paused it returns without touching visibility; onPause has already hidden the pad via
	 * showFunction.
	 */
	private void showPtzControl(boolean isShow) {
		if (isPause) {
			return;
		}
		int visibility;
		if (isShow) {
			setPtzControlPos();
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		mPtzControlOverlay.setVisibility(visibility);
	}
	
	/**
	 * Positions once on first show, then only toggles visibility.
	 */
	private void showZoomControl(boolean isShow) {
		if (isPause) {
			return;
		}
		int visibility;
		if (isShow) {
			if (!zoomPosInit) {
				setZoomPos();
			}
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		mZoomOverlay.setVisibility(visibility);
	}
	
	/**
	 * While paused it hides the function bar and the four related overlays. A show request in
	 * landscape returns with nothing changed. In portrait it also brings back the PTZ pad and
	 * zoom, plus the mark zone for p02 or fisheye, when PTZ mode was on, without repositioning
	 * them.
	 */
	private void showFunction(boolean isShow) {
		if (isPause) {
			mSplitModeOverlay.setVisibility(View.GONE);
			mFunctionOverlay.setVisibility(View.GONE);
			mPtzControlOverlay.setVisibility(View.GONE);
			mZoomOverlay.setVisibility(View.GONE);
			mMarkZoneOverlay.setVisibility(View.GONE);
			return;
		}
		int visibility;
		if (isShow) {
			if (getOrientation() == Surface.ROTATION_90
				|| getOrientation() == Surface.ROTATION_270) {
				return;
			}
			if (!functionPosInit) {
				setFunctionPos();
			}
			visibility = View.VISIBLE;
			if (isPtzClick) {
				mPtzControlOverlay.setVisibility(View.VISIBLE);
				mZoomOverlay.setVisibility(View.VISIBLE);
				if (p2pData.deviceUid.substring(0, 3).toLowerCase(Locale.US).equals("p02")
					|| cameraFunction.isFisheye) {
					mMarkZoneOverlay.setVisibility(View.VISIBLE);
				}
			}
		} else {
			visibility = View.GONE;
			mPtzControlOverlay.setVisibility(View.GONE);
			mZoomOverlay.setVisibility(View.GONE);
			mMarkZoneOverlay.setVisibility(View.GONE);
		}
		mFunctionOverlay.setVisibility(visibility);
		
	}
	
	/**
	 * Returns the public DCIM path, or null after showing a "no SD card" dialog when external
	 * storage is not mounted; callers must check for null.
	 */
	private String getDcim() {
		String dcimPath = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dcimPath = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM).getAbsolutePath();
		} else {
			DialogManagement dialog = new DialogManagement(this, getString(R.string.message),  
					getString(R.string.noSdCard), getString(R.string.ok), null);
			dialog.showDialog();
		}
		return dcimPath;
	}
	
	/**
	 * Channel suffix for PTZ and zoom commands; without a split manager it is empty, so a command
	 * ends in a bare comma, for example "rpt,0,100,\n".
	 */
	private String getChannel() {
		if (splitModeManager != null) {
			return splitModeManager.getChannel();
		} else {
			return "";
		}
	}
	
	/**
	 * The address built here is only tested, never played; LiveViewPlayer builds the real one
	 * after the tunnel port is known. Returning while already playing or while snapshots succeed
	 * stops a second start. initMediaPlayer must run before the task, because doInBackground uses
	 * mediaPlayer.
	 */
	private void load() {
		
		String path = DeviceListStructure.deviceList.get(datumIndex).rtspUrlPrefix + 
				"127.0.0.1:" + p2pData.rtspLocalPort +
				DeviceListStructure.deviceList.get(datumIndex).rtspUrlLow; 
				
		if (path == null || path.length() <= 0) {
			return;
		}
		
		if (isMediaPlayerPlaying || motionJpegWorker.isSuccess) {
			return;
		}
		
		initMediaPlayer();
		new LiveViewPlayer().execute();
		
	}

	/**
	 * Shows a non-cancelable progress dialog, waits for the tunnel, starts the snapshot poller,
	 * player, socket, DIDO poller and voice sender, then waits for the first picture.
	 * onPostExecute sets up the controls or shows the failure dialog.
	 */
	class LiveViewPlayer extends AsyncTask<Void, Void, Void> {
		ProgressDialog loadingDialog;
		/**
		 * Reused as the counter for both waits in doInBackground.
		 */
		int count = 0;
		@Override
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(TabLiveView.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.streamBuffering));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			
			// The snapshot box is sized before the overlay is shown; mjEnable only decides whether
			// it is visible, and polling is still started in doInBackground.
			setMotionJpegPos();
			
			if (SVA200Activity.mjEnable) {
				mMotionJpegOverlay.setVisibility(View.VISIBLE);
			} else {
				mMotionJpegOverlay.setVisibility(View.GONE);
			}
		}
		  
		@Override
		protected Void doInBackground(Void... params) {
			deleteVlcLog();
			
			// Waits for the tunnel's RTSP port: count goes from 0 to 30 with a one-second sleep
			// each, so it gives up after 31 sleeps, about 31 s.
			int timeout = 30;
			while (p2pData.rtspLocalPort == null) {
				if (count <= timeout) {
					count++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					LogManager.addLog("live view, p2p connect failed in 30s");
					return null;
				}
			}
			
			//Set URL
			String path = null;
			// rtspQuality 1 selects the high stream and 2 the medium stream. Any other value uses
			// the low stream if it exists, else the motion-JPEG web URL, else the path stays null.
			// Each form is prefix + "user:pwd@" + camera IP + ":" + tunnel port + suffix.
			if (DeviceListStructure.deviceList.get(datumIndex).rtspQuality == 1) {
				path = DeviceListStructure.deviceList.get(datumIndex).rtspUrlPrefix + getVlcUserPwd() + "@" + 
						p2pData.cameraLocalIp + ":" + p2pData.rtspLocalPort +
						DeviceListStructure.deviceList.get(datumIndex).rtspUrlHigh; 
			} else if (DeviceListStructure.deviceList.get(datumIndex).rtspQuality == 2) {
				path = DeviceListStructure.deviceList.get(datumIndex).rtspUrlPrefix + getVlcUserPwd() + "@" + 
						p2pData.cameraLocalIp + ":" + p2pData.rtspLocalPort +
						DeviceListStructure.deviceList.get(datumIndex).rtspUrlMedium;
			} else if (DeviceListStructure.deviceList.get(datumIndex).rtspUrlLow != null) {
				path = DeviceListStructure.deviceList.get(datumIndex).rtspUrlPrefix + getVlcUserPwd() + "@" + 
						p2pData.cameraLocalIp + ":" + p2pData.rtspLocalPort +
						DeviceListStructure.deviceList.get(datumIndex).rtspUrlLow;
			} else if (DeviceListStructure.deviceList.get(datumIndex).motionJpegUrl != null) {
				path = DeviceListStructure.deviceList.get(datumIndex).webUrlPrefix + getVlcUserPwd() + "@" + 
						p2pData.cameraLocalIp + ":" + p2pData.webLocalPort +
						DeviceListStructure.deviceList.get(datumIndex).motionJpegUrl;
			}
			
			//credentials are left out of the log
			String logPath = path != null ? path.replace(getVlcUserPwd() + "@", "") : null;
			LogManager.addLog( "live view, path: " + logPath );
			
			//run motion jpeg
			motionJpegWorker.start();
			
			//read media
			ArrayList<MediaPlayer.Playback> playbacks = new ArrayList<MediaPlayer.Playback>();
			// A one-item playlist; its title is the device name, which mediaPlayerPlayOn shows in
			// the title view.
			playbacks.add(new MediaPlayer.Playback(p2pData.deviceName, path));
			if (mediaPlayer != null) {
				mediaPlayer.setPlaylist(playbacks, 0);
				mediaPlayer.start();
			}
			
			LogManager.addLog( "live view, readMedia: " + logPath );
			
			//set socket
			new SocketWorker().start();
			
			//set DIDO enable
			if (didoModeEnable) {
				// Started only when DIDO is enabled; it loops until onPause clears isGetDido.
				new GetDidoMode().start();
			}
			
			//set socket for voice sender
			if (cameraFunction.audioEnable) {
				// Passes the current isMicrophoneClick, so the sender starts enabled if the
				// microphone toggle was already on.
				voiceSender = new VoiceSender(p2pData.cameraLocalIp, p2pData.cameraControlLocalPort, isMicrophoneClick);
			}
			
			//wait for success
			count = 0;
			// Success wait: 90 for cloud sessions and 40 otherwise, checked once a second. With 40
			// it makes 41 checks, about 41 s, before giving up. Either the player's playing
			// callback or a drawn snapshot ends the wait.
			if (p2pData.negotiationType.contains("cloud")) {
				timeout = 90;
			} else {
				timeout = 40;
			}
			while (true) {
				if (isMediaPlayerPlaying || motionJpegWorker.isSuccess) {
					Log.d("VlcLiveDetection", "playing");
					LogManager.addLog("live view, images appear");
					return null;
				} else {
					if (count <= timeout) {
						Log.d("VlcLiveDetection", "cannot play "+count);
						count++;
					} else {
						return null;
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * On success the volume icon follows the current stream volume, the function bar is shown,
		 * and a countdown starts for limited session types. On failure it shows the tabs, stops
		 * the player, shows the timeout dialog, hides split and DIDO, and deletes the tunnel.
		 */
		protected void onPostExecute(Void result) {
			loadingDialog.dismiss();
			if (isMediaPlayerPlaying || motionJpegWorker.isSuccess) {
				AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
				int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (streamVolume > 0) {
					if (mVolume != null) {
						mVolume.setBackgroundResource(R.drawable.volume);
					}
				} else {
					if (mVolume != null) {
						mVolume.setBackgroundResource(R.drawable.silent);
					}
				}
				showFunction(true);
				//set countdown
				if (p2pData.negotiationType != null) {
					if (p2pData.negotiationType.contains("relay")) {
						// The relay limit is a string resource in seconds, converted to
						// milliseconds; a value of 0 or less means no countdown.
						int relayTimeLimit = Integer.valueOf(getString(R.string.relayTimeLimit)) * 1000;
						if (relayTimeLimit > 0) {
							newCountDownTimer(relayTimeLimit, getString(R.string.serverMode));
						}
					} else if (p2pData.negotiationType.contains("cloud")) {
						// Cloud sessions are limited to 3*60*1000 = 180000 ms.
						newCountDownTimer(3 * 60 * 1000, getString(R.string.cloudMode));
					}
				}
			} else {
				LogManager.addLog("live view, vlc plays failed");
				TabView.newShowHideTabThread(TabLiveView.this, true, 0);
				if (mediaPlayer != null) {
					mediaPlayer.stop();
				}
				showVlcPlayFailDialog();
				showSplitMode(false);
				showDido(false);
				if (p2pData != null) {
					p2pData.deleteP2p();
				}
			}
		}
	}

	/**
	 * Empties log_vlc.txt by opening it for writing and writing zero bytes, instead of deleting
	 * the file; it does nothing when storage is not mounted or the file is missing.
	 */
	private void deleteVlcLog() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Event_Backup/Log/"; 
			File file = new File(path + "log_vlc.txt");
			if (file.exists() && file.isFile()) {
				FileOutputStream erasor;
				try {
					erasor = new FileOutputStream(path + "log_vlc.txt");
					erasor.write(new String().getBytes());
					erasor.close();
					Log.d("deleteVlcLog", "deleteVlcLog");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Lets P2P code that holds this activity as a P2pInterface reach it as a Context.
	 */
	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * The launching intent must carry a serializable "p2pData" and normally "datumIndex" (default
	 * 1); deviceData caches the deviceList entry at that index.
	 */
	private void getP2pData() {
		
		Bundle bundle = this.getIntent().getExtras();
		p2pData = (P2pDataStructure) bundle.getSerializable("p2pData");
		datumIndex = bundle.getInt("datumIndex", 1);
		deviceData = DeviceListStructure.deviceList.get(datumIndex);
		
	}
	
	/***********************************************************
	 * App Support and Camera Feature
	 **********************************************************/
	private void getAppSupport() {
		
		//split mode enable
		if (getString(R.string.splitModeEnable).equals("true")) {
			// Each flag turns on only when its string resource is exactly "true"; any other value
			// leaves the false default.
			splitModeEnable = true;
		}
		
		//dido mode enable and button style
		if (getString(R.string.didoModeEnable).equals("true")) {
			didoModeEnable = true;
		}
		
		if (getString(R.string.didoModeSingle).equals("true")) {
			didoModeSingle = true;
		}
		
		//microphone button style
		if (getString(R.string.microphoneModeSingle).equals("true")) {
			microphoneModeSingle = true;
		}
		
	}
	
	/**
	 * Derives capabilities from the lower-cased feature string. PTZ needs both "pan" and "tilt". A
	 * p02 UID counts as fisheye regardless of features. Volume and snapshot are always on.
	 */
	private void getCameraSupport() {

		//Camera Support
		boolean ptzEnable = false, zoomEnable = false, volumeEnable = true, snapEnable = true;
		boolean audioEnable = false, isFisheye = false;
		String features = DeviceListStructure.deviceList.get(datumIndex).features.toLowerCase(Locale.US);
		
		if (features.contains("pan") && features.contains("tilt")) {
			ptzEnable = true;
		}
		
		if (features.contains("zoom")) {
			zoomEnable = true;
		}
		
		if (features.contains("audio")) {
			audioEnable = true;
		}
		
		if (features.contains("fisheye_multiwindow")
			|| p2pData.deviceUid.substring(0, 3).toLowerCase(Locale.US).equals("p02")) {
			isFisheye = true;
		}
		
		//Sharing Account
		if (deviceData.deviceMode == DeviceStructure.DeviceMode.DEVICE_MODE_SHARED) {
			//PTZ
			if (ptzEnable && getString(R.string.sharePtz).equals("true")) {
				ptzEnable = true;
			} else {
				ptzEnable = false;
			}
			//Zoom
			if (zoomEnable && getString(R.string.sharePtz).equals("true")) {
				zoomEnable = true;
			} else {
				zoomEnable = false;
			}
			//Audio
			if (audioEnable && getString(R.string.shareAudio).equals("true")) {
				audioEnable = true;
			} else {
				audioEnable = false;
			}
		}
		
		// Snapshot of the capabilities after the shared-account limits: in shared mode, PTZ and
		// zoom both depend on the sharePtz resource and audio on shareAudio. Every button setup
		// later reads this object.
		cameraFunction = new CameraFunction(ptzEnable, zoomEnable, volumeEnable, 
				snapEnable, audioEnable, isFisheye);
		
		LogManager.addLog( "live view, camera support (pt, zoom, audio, fisheye): " + 
				ptzEnable + ", " + zoomEnable + ", " + audioEnable + ", " + isFisheye );
		
	}
	
	
	/***********************************************************
	 * Get P2P, VLC, Socket
	 **********************************************************/
	private String getVlcUserPwd() {
		// Returns "user:password". A newer password stored in NewPwdList under the device MAC wins
		// over the one in p2pData; callers split the result on ':'.
		String newPwd = NewPwdList.checkNewPwd(p2pData.deviceMac);
		if (newPwd == null) {
			newPwd = p2pData.cameraUserId +":"+p2pData.cameraUserPwd;
		}
		return newPwd;
	}
	
	/**
	 * Up to 10 rounds, 3 s apart: creates the shared socket if it is null, returns at once if
	 * P2pManager is terminating, otherwise reconnects. On the first connected round, a fisheye
	 * camera gets a SplitModeManager, and if the camera's display mode is read, the split icon
	 * update is posted; then the loop ends.
	 */
	private class SocketWorker extends Thread {
		@Override
		public void run() {
			for(int i = 0; i < 10; i++) {
				if (socket == null && !P2pManager.isTerminate) {
					socket = new MySocket(p2pData.cameraLocalIp, Integer.parseInt(p2pData.cameraControlLocalPort));
				} else if (P2pManager.isTerminate) {
					return;
				} else if (!socket.isConnect()) {
					socket.connect();
				}
				if (!socket.isConnect()) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					LogManager.addLog( "live view, socket is connected" );
					if (cameraFunction.isFisheye) {
						if (splitModeManager == null) {
							splitModeManager = new SplitModeManager();
						}
						if (splitModeManager.getDisplayMode(socket)) {
							Message msg = mHandler.obtainMessage(SHOW_SPLIT_MODE_IMAGE); 
							mHandler.sendMessage(msg);
						}
					}
					break;
				}
			}
		}
	}

	
	/***********************************************************
	 * Alert Dialog
	 **********************************************************/
	private void showVlcPlayFailDialog() {
		// Not cancelable, so the user must press OK; the OK listener does nothing beyond
		// dismissing.
		AlertDialog dialog = getAlertDialog();
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * Build the buffering timeout AlertDialog
	 */
	private AlertDialog getAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Oem_dialog);
		builder.setTitle(getString(R.string.message));
		builder.setMessage(getString(R.string.bufferingTimeout));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
			}
		});
		return builder.create();
	}
	
	
	/***********************************************************
	 * P2P Disconnect
	 **********************************************************/
	private class P2pDisconnectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			p2pDisconnect();
		}
	}
	
	/**
	 * Stops the player, tears down the tunnel and countdown, then asks whether to reconnect.
	 */
	private void p2pDisconnect() {
		isMediaPlayerPlaying = false;
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		p2pData.deleteP2p();
		stopCountdown();
		askP2pReconnect();
	}
	
	/**
	 * OK calls onResume directly to go through the load path again; NO finishes the activity. The
	 * dialog cannot be cancelled, so one of the two must be chosen.
	 */
	private void askP2pReconnect() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Oem_dialog);
		builder.setTitle("Message");
		builder.setMessage("P2P is disconnected. Reconnect now?");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onResume();
			}
		});

		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		
		builder.create();
		builder.setCancelable(false);
		builder.show();
	}
	
	
	/***********************************************************
	 * GoogleAuth
	 **********************************************************/
	private class GoogleAuthReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as success.
			boolean isSuccess = intent.getBooleanExtra("isSuccess", true);
			showAuthFinishDialog(isSuccess);
		}
	}
	
	/**
	 * Only acts when webView is set. Success starts CheckGoogleActivate with the refresh id of
	 * deviceList entry 1; failure finishes the activity when OK is pressed.
	 */
	private void showAuthFinishDialog(final boolean isSuccess) {
		if (webView != null) {
			LogManager.addLog("live view, google auth: " + isSuccess);
			webView.setVisibility(View.GONE);
			AlertDialog.Builder builder = new AlertDialog.Builder(TabLiveView.this, R.style.Oem_dialog);
			builder.setTitle(getString(R.string.message));
			if (isSuccess) {
				builder.setMessage(getString(R.string.googleAuthSuccess));
			} else {
				builder.setMessage(getString(R.string.googleAuthFail));
			}
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					if (isSuccess) {
						new CheckGoogleActivate(TabLiveView.this, DeviceListStructure.deviceList.get(1).cloudRefreshId);
					} else {
						finish();
					}
				}
			});
			builder.create();
			builder.setCancelable(false);
			builder.show();
		}
	}
	
	
	/***********************************************************
	 * TabLiveViewReceiver, RefreshReceiver
	 **********************************************************/
	private class TabLiveViewReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only while the live tab is current. With a known RTSP port it loads and
			// connects the socket, and in landscape it hides the tabs after 3000; without a port
			// it only shows the tabs.
			if (TabView.currentTab.equals("live")) {
				if (p2pData != null && p2pData.rtspLocalPort != null) {
					load();
					new SocketWorker().start();
					if (getOrientation() == Surface.ROTATION_90
						|| getOrientation() == Surface.ROTATION_270) {
						TabView.newShowHideTabThread(TabLiveView.this, false, 3000);
					}
				} else {
					TabView.newShowHideTabThread(TabLiveView.this, true, 0);
				}
			}
		}
	}
	
	private class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-runs onResume when the "refreshTab" extra is "live", which reloads if nothing is
			// playing.
			if (intent.getStringExtra("refreshTab").equals("live")) {
				onResume();
			}
		}
	}

	
	/***********************************************************
	 * ResizeMotionJpegWorker
	 **********************************************************/
	private class ResizeMotionJpegWorker extends Thread {
		public boolean terminate = false;
		private int sleepTime;
		
		public ResizeMotionJpegWorker(Context context, int sleepTime) {
			this.sleepTime = sleepTime;
		}
		
		@Override
		public void run() {
			try {
				if (sleepTime > 0) {
					Thread.sleep(sleepTime);
				}
				if (!terminate) {
					Message msg = mHandler.obtainMessage(MOTION_JPEG_RESIZE_FULL); 
					mHandler.sendMessage(msg);
					terminate = true;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/***********************************************************
	 * DIDO mode
	 **********************************************************/
	private class ChangeDidoMode extends Thread {
		
		private String newModeParam;
		
		/**
		 * "0" maps to "low" and "1" to "high"; any other input leaves newModeParam null.
		 */
		public ChangeDidoMode(String newMode) {
			if (newMode.equals("0")) {
				newModeParam = "low";
			} else if (newMode.equals("1")) {
				newModeParam = "high";
			}
		}
		
		/**
		 * Posts a form to the camera's gpio.cgi with basic credentials when the user:password
		 * string has two parts. Two-button style sends triggerDO with the wanted level; single
		 * style always sends an active relay state whatever was requested. The icons are not
		 * changed here; they follow the next GetDidoMode poll.
		 */
		@Override
		public void run() {
			try {
				DefaultHttpClient client = new DefaultHttpClient();
				String[] userPwd = getVlcUserPwd().split(":");
				if (userPwd.length > 1) {
					String user = userPwd[0];
					String pwd = userPwd[1];
					CredentialsProvider credProvider = new BasicCredentialsProvider();
					credProvider.setCredentials(new AuthScope(
							AuthScope.ANY_HOST, AuthScope.ANY_PORT),
							new UsernamePasswordCredentials(user, pwd));
					client.setCredentialsProvider(credProvider);
				}
				HttpPost request = new HttpPost(
						"http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort
						+ "/cgi-bin/gpio.cgi");

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				if (!didoModeSingle) {
					params.add(new BasicNameValuePair("action", "triggerDO"));
					params.add(new BasicNameValuePair("status", newModeParam));
				} else { //Single
					params.add(new BasicNameValuePair("action", "setRelayOutputState"));
					params.add(new BasicNameValuePair("state", "active"));
				}
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				HttpResponse response = client.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200) {
					Log.d("ChangeDidoMode", "getStatusCode=" + statusCode);
					return;
				}
				String retSrc = EntityUtils.toString(response.getEntity());
				
				Log.d("ChangeDidoMode", "reply=" + retSrc);
			} catch (IllegalArgumentException e) {
				Log.e("ChangeDidoMode IllegalArgumentException", "" + e.getMessage());
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				Log.e("ChangeDidoMode ClientProtocolException", "" + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("ChangeDidoMode IOException", "" + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Polls the DIDO state every 2 s until onPause clears isGetDido; onResume sets it back, so the
	 * loop that load starts polls again. Only "1" counts as high; any other character shows low.
	 */
	class GetDidoMode extends Thread {
		@Override
		public void run() {
			// Each pass posts SHOW_DIDO_MODE and then SET_DIDO_HIGH or SET_DIDO_LOW only when a
			// state was parsed; a failed pass posts nothing and keeps the last icons.
			while (isGetDido) {
				getDidoMode();
				if (didoMode != null) {
					Message msg = mHandler.obtainMessage(SHOW_DIDO_MODE);
					mHandler.sendMessage(msg);
					if (didoMode.equals("1")) {
						msg = mHandler.obtainMessage(SET_DIDO_HIGH);
						mHandler.sendMessage(msg);
						Log.d("DIDO", "STATUS: HIGH");
					} else {
						msg = mHandler.obtainMessage(SET_DIDO_LOW);
						mHandler.sendMessage(msg);
						Log.d("DIDO", "STATUS: LOW");
					}
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Resets didoMode to null first, so any failure (non-200, exception, marker not found) leaves
	 * null. Otherwise it takes the single character right after "do1.status="; for example a reply
	 * containing "do1.status=1" gives "1".
	 */
	private void getDidoMode() {
		didoMode = null;
		String doString = "do1.status=";
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			String[] userPwd = getVlcUserPwd().split(":");
			if (userPwd.length > 1) {
				String user = userPwd[0];
				String pwd = userPwd[1];
				CredentialsProvider credProvider = new BasicCredentialsProvider();
				credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST,
						AuthScope.ANY_PORT), new UsernamePasswordCredentials(
						user, pwd));
				client.setCredentialsProvider(credProvider);
			}
			HttpGet request = new HttpGet("http://"
					+ p2pData.cameraLocalIp + ":" + p2pData.webLocalPort
					 + "/cgi-bin/gpio.cgi?action=get");

			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				Log.d("getDidoMode", "getStatusCode=" + statusCode);
				return;
			}
			String retSrc = EntityUtils.toString(response.getEntity());
			Log.d("getDidoMode", "reply=" + retSrc);
			int index = retSrc.indexOf(doString);
			if (index != -1) {
				didoMode = String.valueOf(retSrc.charAt(index + doString.length()));
			}
		} catch (IllegalArgumentException e) {
			Log.e("getDidoMode IllegalArgumentException", "" + e.getMessage());
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e("getDidoMode ClientProtocolException", "" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("getDidoMode IOException", "" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/*****************************************
	 * Do PTZ
	 *****************************************/
	private class PtzWorker extends Thread {
		private String command;
		public PtzWorker(String command) { 
			this.command = command;
			ptzIdleCount = 0;
		}
		
		@Override
		public void run() {
			if (socket != null && socket.isConnect()) {
				socket.sendMsg(command, false);
			}
		}
	}
	
	/**
	 * On press it shows the tabs. In landscape with snapshots shown (player not playing), it
	 * shrinks the picture by 90 px unless a restore is still pending, in which case that restore
	 * is cancelled because the picture is already shrunk. It then schedules a new restore and
	 * hides the tabs after 3000. Returning false leaves other handling untouched.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) { 
				if (isTouching) {
					return true;
				}
				isTouching = true;
				TabView.newShowHideTabThread(TabLiveView.this, true, 0);
				if (getOrientation() == Surface.ROTATION_90
					|| getOrientation() == Surface.ROTATION_270) {
					if (!isMediaPlayerPlaying) {
						if (resizeMotionJpegWorker != null && !resizeMotionJpegWorker.terminate) {
							resizeMotionJpegWorker.terminate = true;
						} else {
							resizeMotionJpeg(1);
						}
						resizeMotionJpegWorker = new ResizeMotionJpegWorker(TabLiveView.this, 3000);
						resizeMotionJpegWorker.start();
					}
					TabView.newShowHideTabThread(TabLiveView.this, false, 3000);
				}
				isTouching = false;
			}
			return false;
		}
	};
	
	
	/***********************************************************
	 * PTZ
	 **********************************************************/
	private boolean isPtzClick = false;
	/**
	 * Fisheye cameras step through numbered PTZ windows: from status 0, GetDisplayMode raises it
	 * to 1; later clicks count up to splitData.ptzMaxNum and then wrap to 0, which turns PTZ off.
	 * With ptzMaxNum 3 the labels go PTZ1, PTZ2, PTZ3 and then plain PTZ. Other cameras simply
	 * toggle the pad.
	 */
	private View.OnClickListener mPtzListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.d("TabLiveView", "mPtzListener onclick");
			if (cameraFunction.isFisheye) {
				if (splitModeManager != null && splitModeManager.getSupportPtz()) {
					ptzIdleCount = 0;
					if (splitModeManager.ptzStatus == 0) {
						new GetDisplayMode().start();
					} else {
						if (splitModeManager.ptzStatus >= splitModeManager.splitData.ptzMaxNum) {
							splitModeManager.ptzStatus = 0;
							isPtzClick = false;
							mPtz.setBackgroundResource(R.drawable.ptz);
							mPtz.setTextColor(0xffbbbdbf);
							mPtz.setText(getString(R.string.ptz));
						} else {
							splitModeManager.ptzStatus += 1;
							isPtzClick = true;
							mPtz.setBackgroundResource(R.drawable.ptz_click);
							mPtz.setTextColor(0xffffffff);
							mPtz.setText(getString(R.string.ptz) + Integer.toString(splitModeManager.ptzStatus));
						}
						showPtzControl(isPtzClick);
						showZoomControl(isPtzClick);
						showMarkZone(isPtzClick);
					}
				}
			} else {
				if (isPtzClick) {
					mPtz.setBackgroundResource(R.drawable.ptz);
					mPtz.setTextColor(0xffbbbdbf);
				} else {
					mPtz.setBackgroundResource(R.drawable.ptz_click);
					mPtz.setTextColor(0xffffffff);
				}
				showPtzControl(!isPtzClick);
				showZoomControl(!isPtzClick);
				showMarkZone(!isPtzClick);
				isPtzClick = !isPtzClick;
			}
		}
	};
	
	/**
	 * Reads the display mode over the socket off the main thread and posts the icon update. If the
	 * layout supports PTZ, it sets status 1, updates the pad and label on the UI thread, and
	 * starts the idle detector unless one is already alive.
	 */
	class GetDisplayMode extends Thread {
		@Override
		public void run() {
			if (splitModeManager.getDisplayMode(socket)) {
				Message msg = mHandler.obtainMessage(SHOW_SPLIT_MODE_IMAGE); 
				mHandler.sendMessage(msg);
			}
			if (splitModeManager.getSupportPtz()) {
				splitModeManager.ptzStatus += 1;
				isPtzClick = true;
				runOnUiThread(new Runnable() {
				    public void run() {
						updatePtzZone(true);
						mPtz.setBackgroundResource(R.drawable.ptz_click);
						mPtz.setTextColor(0xffffffff);
						mPtz.setText(getString(R.string.ptz) + Integer.toString(splitModeManager.ptzStatus));
				    }
				});
				if (detectPtzIdle == null || !detectPtzIdle.isAlive()) {
					detectPtzIdle = new DetectPtzIdle();
					detectPtzIdle.start();
				}
			}
		}
	}
	
	/**
	 * Counts idle seconds while not paused; after 60 one-second sleeps without a reset it turns
	 * PTZ mode off and posts HIDE_PTZ, then ends. Pausing also ends the loop.
	 */
	class DetectPtzIdle extends Thread {
		@Override
		public void run() {
			ptzIdleCount = 0;
			while (!isPause) {
				if (ptzIdleCount < 60) {
					ptzIdleCount++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					isPtzClick = false;
					splitModeManager.ptzStatus = 0;
					Message msg = mHandler.obtainMessage(HIDE_PTZ); 
					mHandler.sendMessage(msg);
					break;
				}
			}
		}
	}
	
	/**
	 * Seconds since the last PTZ action; reset by PtzWorker, mPtzListener and DetectPtzIdle and
	 * read only by DetectPtzIdle.
	 */
	private int ptzIdleCount = 0;
	boolean isGetDido = true;
	/**
	 * Tab bar height in dp; the position methods multiply it by the display density to get pixels.
	 */
	private int tabHeight = 58;
	
	private boolean zoomPosInit = false;
	private View.OnClickListener mZoomInListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The zoom command ends in "\r\n", while the pan/tilt commands below end in "\n".
			new PtzWorker("zoom,100,"+getChannel()+"\r\n").start();
		}
	};
	
	private View.OnClickListener mZoomOutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new PtzWorker("zoom,-100,"+getChannel()+"\r\n").start();
		}
	};
	
	private boolean functionPosInit = false;
	private View.OnClickListener mPtzLeftUpListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Relative move "rpt,<x>,<y>,<channel>": negative x is left and positive y is up, each
			// step ±100 or 0. Home uses the absolute "pt,0,0" form instead.
			new PtzWorker("rpt,-100,100,"+getChannel()+"\n").start();
		}
	};
	
	private View.OnClickListener mPtzUpListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new PtzWorker("rpt,0,100,"+getChannel()+"\n").start();
		}
	};
	
	private View.OnClickListener mPtzRightUpListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new PtzWorker("rpt,100,100,"+getChannel()+"\n").start();
		}
	};
	
	private View.OnClickListener mPtzLeftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new PtzWorker("rpt,-100,0,"+getChannel()+"\n").start();
		}
	};
	
	private View.OnClickListener mPtzHomeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new PtzWorker("pt,0,0,"+getChannel()+"\n").start();
		}
	};
			
	
	private View.OnClickListener mPtzRightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new PtzWorker("rpt,100,0,"+getChannel()+"\n").start();
		}
	};
	
	private View.OnClickListener mPtzLeftDownListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new PtzWorker("rpt,-100,-100,"+getChannel()+"\n").start();
		}
	};
	
	private View.OnClickListener mPtzDownListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new PtzWorker("rpt,0,-100,"+getChannel()+"\n").start();
		}
	};
	
	private View.OnClickListener mPtzRightDownListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new PtzWorker("rpt,100,-100,"+getChannel()+"\n").start();
		}
	};
	
	
	/***********************************************************
	 * Volume
	 **********************************************************/
	private boolean isVolumeClick = false;
	/**
	 * isVolumeClick true means muted. Muting saves the current music stream volume into
	 * LibVLC.defaultVolume and sets the player to 0; unmuting first refreshes defaultVolume from
	 * the stream unless that is 0, then applies it. The system stream volume itself is left alone.
	 */
	private View.OnClickListener mVolumeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (isVolumeClick) {
				mVolume.setBackgroundResource( R.drawable.volume );
				if (mediaPlayer != null) {
					int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (streamVolume != 0) {
						LibVLC.defaultVolume = streamVolume;
					}
					mediaPlayer.setAudioVolume( LibVLC.defaultVolume );
				}
			} else {
				mVolume.setBackgroundResource( R.drawable.silent );
				if (mediaPlayer != null) {
					LibVLC.defaultVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					mediaPlayer.setAudioVolume( 0 );
				}
			}
			isVolumeClick = !isVolumeClick;
		}
	};
	
	
	/***********************************************************
	 * Snapshot
	 **********************************************************/
	private View.OnClickListener mSnapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String dcimPath = getDcim();
			if (dcimPath != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
				String currentDateandTime = sdf.format(new Date());
				if (isMediaPlayerPlaying) {
					mediaPlayer.snapshot(dcimPath + "/" + currentDateandTime + ".png");
				} else {
					if (motionJpegWorker.snapshotBmp != null) {
						savePic(motionJpegWorker.snapshotBmp, dcimPath + "/" + currentDateandTime + ".png");
					}
				}
			}
		}
	};
	
	
	/***********************************************************
	 * Voice
	 **********************************************************/
	private boolean isMicrophoneClick = false;
	/**
	 * Toggle style: flips whether voiceSender streams audio and swaps the icon to match.
	 */
	private View.OnClickListener mMicrophoneListener  = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isMicrophoneClick) {
				mMicrophone.setBackgroundResource( R.drawable.microphone);
				voiceSender.isEnable = false;
			} else {
				mMicrophone.setBackgroundResource( R.drawable.microphone_click );
				voiceSender.isEnable = true;
			}
			isMicrophoneClick = !isMicrophoneClick;
		}
	};
	
	
	/***********************************************************
	 * Split Mode
	 **********************************************************/
	private View.OnClickListener mSplitModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (splitModeManager != null) {
				isChangingSplitMode = true;
				splitModeManager.ptzStatus = 0;
				isPtzClick = false;
				mPtz.setBackgroundResource(R.drawable.ptz);
				mPtz.setTextColor(0xffbbbdbf);
				mPtz.setText(getString(R.string.ptz));
				showPtzControl(isPtzClick);
				showZoomControl(isPtzClick);
				showMarkZone(isPtzClick);
				new ChangeSplitMode().start();
			}
		}
	};
	
	/**
	 * Sends the split change over HTTP off the main thread, clears the busy flag, and posts
	 * SHOW_SPLIT_MODE_IMAGE so the button shows the new layout's icon.
	 */
	private class ChangeSplitMode extends Thread {
		@Override
		public void run() {
			String urlHead = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort;
			String[] userPwd = getVlcUserPwd().split(":");
			String user = userPwd[0];
			String pwd = userPwd[1];
			splitModeManager.changeSplitMode(urlHead, user, pwd);
			isChangingSplitMode = false;
    		Message msg = mHandler.obtainMessage(SHOW_SPLIT_MODE_IMAGE); 
        	mHandler.sendMessage(msg);
		}
	}
	
	
	/***********************************************************
	 * DIDO Mode
	 **********************************************************/
	private View.OnClickListener mDidoOnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both DIDO buttons do nothing until a poll has read a state.
			if (didoMode != null) {
				new ChangeDidoMode("1").start();
			}
		}
	};
	
	private View.OnClickListener mDidoOffListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (didoMode != null) {
				new ChangeDidoMode("0").start();
			}
		}
	};
	
	
	/**
	 * Index into DeviceListStructure.deviceList for the camera shown; set from the intent in
	 * getP2pData.
	 */
	private int datumIndex = 1;
	boolean splitModeEnable = false;
	boolean didoModeEnable = false;
	boolean didoModeSingle = false;
	boolean microphoneModeSingle = false;
	/**
	 * Last character read after "do1.status=", or null when the last poll failed; only "1" counts
	 * as high.
	 */
	private String didoMode;
	@SuppressLint("SetJavaScriptEnabled")
	MotionJpegWorker motionJpegWorker = new MotionJpegWorker();
	private TextView titleTextView = null;
	private MediaPlayer mediaPlayer = null;
	/**
	 * Shared playback flag that the load, snapshot, PTZ and snapshot-saving code all read.
	 */
	boolean isMediaPlayerPlaying = false;
	/**
	 * Decoded video size from mediaPlayerSizeChange; used for the PTZ pad and mark zone while the
	 * player runs.
	 */
	int displayWidth = 0;
	int displayHeight = 0;
	
	@Override
	public void mediaPlayerPlayOn(final MediaPlayer.Playback playback) {
		// The player may call back off the main thread, so the title is set through runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				titleTextView.setText(playback.title);
			}
		});
	}
	@Override
	public void mediaPlayerPlaying() {
		isMediaPlayerPlaying = true;
	}
	@Override
	public void mediaPlayerPaused() {
		isMediaPlayerPlaying = false;
	}
	@Override
	public void mediaPlayerStopped() {
		isMediaPlayerPlaying = false;
	}
	@Override
	public void mediaPlayerEndReached() {
		isMediaPlayerPlaying = false;
	}
	@Override
	public void mediaPlayerEncounteredError() {
		isMediaPlayerPlaying = false;
	}
	@Override
	public void mediaPlayerSizeChange(int width, int height) {
		displayWidth = width;
		displayHeight = height;
	}
	
    /**
     * The player comes from MediaPlayer.getInstance and is attached to this layout and handler on
     * each load, because dispose drops the reference. The player layout also gets mTouchListener
     * so taps on the video show the tabs.
     */
    private void initMediaPlayer() {
		//set view
		titleTextView = (TextView)findViewById(R.id.playerTitleTextView);
		ViewGroup playerLayout = (ViewGroup)findViewById(R.id.playerLayout);
		playerLayout.setOnTouchListener(mTouchListener);
		if (getString(R.string.oemStyle).equals("true")) {
			playerLayout.setBackgroundColor(Color.parseColor( getString(R.color.oemBackgroundColor)) );
			titleTextView.setTextColor(Color.parseColor( getString(R.color.oemTextColor)) );
		}
		//init media player
		mediaPlayer = MediaPlayer.getInstance();
		mediaPlayer.setParentView(playerLayout, this);
		mediaPlayer.setMediaPlayerHandler(this);
    }
    
	/**
	 * PNG is lossless, so Bitmap.compress ignores the quality value 90. Failures are only logged.
	 */
	public static void savePic(Bitmap b, String strFileName) {
		try {
			FileOutputStream fos = new FileOutputStream(strFileName);
			if (null != fos) {
				b.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.flush();
				fos.close();
				LogManager.addLog( "live view, savePic success" );
			}
		} catch (FileNotFoundException e) {
			LogManager.addLog( "live view, savePic failed: " + e.toString() );
		} catch (IOException e) {
			LogManager.addLog( "live view, savePic failed: " + e.toString() );
		}
	}
	
	
	/***********************************************************
	 * Count Down
	 **********************************************************/
	private void newCountDownTimer(int limit, final String mode) {
		showCountDown(true);
		mCountDown.setTextColor(Color.RED);
		countDownTimer = new CountDownTimer(limit, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				mCountDown.setText(mode + millisUntilFinished / 1000 + "s");
			}
			
			@Override
			public void onFinish() {
				LogManager.addLog("live view, count down finish");
				if (motionJpegWorker != null) {
					motionJpegWorker.dispose();
				}
				if (mediaPlayer != null) {
					mediaPlayer.stop();
				}
				finish();
			}
		}.start();
	}
	
	/**
	 * Hiding always works; showing happens only in portrait and repositions the text each time.
	 */
	private void showCountDown(boolean isShow) {
		if (!isShow) {
			mCountDownOverlay.setVisibility(View.GONE);
		} else if (getOrientation() != Surface.ROTATION_90
			&& getOrientation() != Surface.ROTATION_270) {
			mCountDownOverlay.setVisibility(View.VISIBLE);
			setCountDownPos();
		}
	}
	
	/**
	 * Puts the countdown at the screen's left edge (x = -width/2) and 44 dp above the function
	 * bar. At density 3 that is 132 px above functionParam.y, so setFunctionPos must have run
	 * first.
	 */
	private void setCountDownPos() {
		VersionFunction versionFunction = new VersionFunction();
		Point size = versionFunction.getSize(getWindowManager().getDefaultDisplay());
		//get offset value
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int dpY = 44;
		int pxY = (int) (dpY * dm.density);
		//place above the function bar, at the left edge
		countDownParam.x = -size.x/2;
		countDownParam.y = functionParam.y - pxY;
		getWindowManager().updateViewLayout(mCountDownOverlay, countDownParam);
	}
	
	/**
	 * Does nothing when no timer runs, so onPause, onDestroy and p2pDisconnect can all call it.
	 */
	private void stopCountdown() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			mCountDownOverlay.setVisibility(View.GONE);
			countDownTimer = null;
		}
	}
	
	/**
	 * Snapshot poller state: a timer running MotionJpegTask, isStart while polling is wanted,
	 * isSuccess once a frame is drawn during that time, the last drawn bitmap for snapshots, and
	 * the time guard against older frames.
	 */
	private class MotionJpegWorker {
		Timer timer = null;
		/**
		 * Start time of the fetch whose frame was last drawn; a frame whose fetch started earlier
		 * is not drawn.
		 */
		Long imageTime = new Long(System.currentTimeMillis());
		/**
		 * Lets only one task draw at a time; a task that loses the compareAndSet throws its frame
		 * away.
		 */
		private AtomicBoolean isUpdating = new AtomicBoolean( false );
		boolean isSuccess = false;
		boolean isStart = false;
		private Bitmap snapshotBmp;
		
		public MotionJpegWorker() { }
		
		/**
		 * Cloud sessions never poll and post the stop message instead. Otherwise the URL is the
		 * camera's reported snapshot path, or a fixed path chosen by the three-character UID
		 * prefix. An unknown prefix posts stop; a known one polls at once and then every 1000 ms.
		 */
		public void start() {
			isStart = true;
			if (p2pData.negotiationType.contains("cloud")) {
				Message msg = mHandler.obtainMessage(MOTION_JPEG_STOP); 
				mHandler.sendMessage(msg);
			} else {
				timer = new Timer();
				String url = null;
				String company = p2pData.deviceUid.substring(0, 3).toLowerCase(Locale.US);
				
				if (p2pData.snapshotUrl != null) {
					url = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + p2pData.snapshotUrl;
				} else if (company.equals("a01")) {
					url = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + HardCode.Variable.amtkMotionJpeg;
				} else if (company.equals("z01")) {
					url = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + HardCode.Variable.zavioMotionJpeg;
				} else if (company.equals("g01")) {
					url = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + HardCode.Variable.gwinstekMotionJpeg;
				} else if (company.equals("a02")) {
					url = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + HardCode.Variable.assmanMotionJpeg;
				} else if (company.equals("p02")) {
					url = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + HardCode.Variable.pixordMotionJpeg;
				}
				
				if (url == null) {
					Message msg = mHandler.obtainMessage(MOTION_JPEG_STOP); 
					mHandler.sendMessage(msg);
				} else {
					timer.schedule(new MotionJpegTask(url), 0, 1000);
				}
				
				LogManager.addLog( "live view, motion jpeg url: " + url );
			}
		}
		
		/**
		 * Clearing isStart means a frame drawn after this cannot set isSuccess.
		 */
		public void dispose() {
			LogManager.addLog( "live view, motion jpeg dispose" );
			isStart = false;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			mMotionJpegOverlay.setVisibility(View.GONE);
		}
	}
	
	/**
	 * One poll: fetches a frame, then, if it holds the drawing guard, draws it when it is newer
	 * than the last drawn one and the surface can be locked. It marks success while started and
	 * keeps the bitmap for snapshots. Once the player is playing it posts MOTION_JPEG_STOP, so the
	 * snapshot view gives way to the video.
	 */
	class MotionJpegTask extends TimerTask {
		private String url;
		
		public MotionJpegTask(String url) {
			this.url = url;
		}
		
		@Override
		public void run() {
			// Taken before the fetch, so a fetch that started earlier but finished later is still
			// seen as older.
			Long tsLong = System.currentTimeMillis();
			Bitmap motionJpeg;
			motionJpeg = getMotionJpeg(url, p2pData.cameraUserId, p2pData.cameraUserPwd);
			if (motionJpegWorker.isUpdating.compareAndSet( false, true)) {
				if (motionJpeg != null && tsLong > motionJpegWorker.imageTime) {
					Canvas canvas = surfaceHolderMotionJpeg.lockCanvas();
					if (canvas != null) {
						motionJpegWorker.imageTime = tsLong;
						canvas.drawBitmap(motionJpeg, 0, 0, null);
						if (motionJpegWorker.isStart) {
							motionJpegWorker.isSuccess = true;
						}
						surfaceHolderMotionJpeg.unlockCanvasAndPost( canvas );
						motionJpegWorker.snapshotBmp = motionJpeg;
					}
				}
				motionJpegWorker.isUpdating.set(false);
				if (motionJpegWorker.timer != null && isMediaPlayerPlaying) {
					Message msg = mHandler.obtainMessage(MOTION_JPEG_STOP); 
					mHandler.sendMessage(msg);
				}
			}
		}
		
		/**
		 * Single HTTP GET with 4000 ms connect and read timeouts and basic credentials from
		 * p2pData, not NewPwdList. A 200 reply is decoded and scaled to the motion-JPEG box; any
		 * other status, decode failure or exception returns null, which the caller skips.
		 */
		private Bitmap getMotionJpeg(String url, String user, String pwd) {
			Bitmap retSrc = null;
			try {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 4000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 4000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				client.setParams(httpParameters);
				CredentialsProvider credProvider = new BasicCredentialsProvider();
				credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), 
						new UsernamePasswordCredentials(user, pwd));
				client.setCredentialsProvider(credProvider);
				HttpGet request = new HttpGet(url);
				HttpResponse response = client.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200) {
					retSrc = null;
				} else {
					InputStream is = response.getEntity().getContent();
					if (is != null) {
						retSrc = BitmapFactory.decodeStream(is);
					} 
					if (retSrc != null) {
						retSrc = Bitmap.createScaledBitmap(retSrc, motionJpegWidth, motionJpegHeight, true);
					}
				}
			} catch (IllegalArgumentException e) {
				retSrc = null;
			} catch (ClientProtocolException e) {
				retSrc = null;
			} catch (IOException e) {
				retSrc = null;
			}
			return retSrc;
		}
	}

}
