/*
 * Shows a list of recorded events fetched over a peer-to-peer connection and plays the chosen
 * event video in an embedded player inside the same activity. onResume registers broadcast
 * receivers, starts a background query that waits for the connection and fills `event`, then
 * rebuilds the list adapter. Tapping an item picks a source (cloud or camera), and playback then
 * opens a local file, streams an rtsp URL, or starts a download whose completion broadcast comes
 * back here to play the saved file. The content view swaps between the list and the player layout,
 * tracked by inListView, and dispose tears playback down on back, pause, refresh or destroy.
 * Player callbacks keep isMediaPlayerPlaying current, and both the buffering watcher and the
 * stream time limit read it.
 */
package org.videolan.vlc.android;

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
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.common.LogManager;
import com.almevio.eventList.EventListAdapter;
import com.almevio.eventList.EventListManager;
import com.almevio.eventList.EventListStructure;
import com.almevio.p2pData.P2pConnectDialog;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.setting.GoogleInfo;
import com.almevio.socket.MySocket;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.DownloadFile;
import com.almevio.sva201.MediaPlayer;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TabEventList extends Activity implements P2pInterface, MediaPlayer.MediaPlayerHandler {

	/**
	 * Set around the tab show/hide calls in mTouchListener; static, so it is shared by every
	 * instance of this activity.
	 */
	private static boolean isTouching = false;
	
	private ListView eventListView;
	private TabEventListReceiver p2pServiceReceiver;
	private DownloadEventReceiver downloadServiceReceiver;
	private VlcListenReceiver vlcListenReceiver;
	private RefreshReceiver refreshListenReceiver;
	private P2pDataStructure p2pData;
	private EventListStructure event;
	/**
	 * Limits how long an rtsp stream may play; null whenever no limit is running.
	 */
	CountDownTimer countDownTimer;
	/**
	 * True while the list is the content view, false while the player layout is shown; onKeyDown
	 * and onConfigurationChanged branch on it.
	 */
	private boolean inListView = true;
	
	private ImageButton mReplay;
	private LinearLayout mReplayOverlay;
	private WindowManager.LayoutParams replayParam;
	
	/**
	 * Becomes true after the first createOverlay, so the overlay window is added only once and
	 * onDestroy removes it only if it was added.
	 */
	private boolean isCreateReplay = false;
	
	/**
	 * Hides the replay button and starts the player's current one-item playlist again.
	 */
	private View.OnClickListener mReplayListener = new View.OnClickListener() {
		public void onClick(View view) {    
			mReplayOverlay.setVisibility(View.GONE);
			if(mediaPlayer != null){
				mediaPlayer.start();
			}
       	 }
	};
	
	/**
	 * On each touch down on the player, shows the tab bar at once and, in a 90 or 270 degree
	 * rotation, schedules hiding it again after 3000 ms; returning false leaves the touch
	 * unconsumed.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if(isTouching)
					return true;
				isTouching = true;
				TabView.newShowHideTabThread(TabEventList.this, true, 0);
				if(getOrientation() == Surface.ROTATION_90 || getOrientation() == Surface.ROTATION_270)
					TabView.newShowHideTabThread(TabEventList.this, false, 3000); 
				isTouching = false;
			}
				return false;
		}
	};
	
	private String replayPath = null;
	/**
	 * Index into event.combineList of the last tapped row, -1 until a row is tapped; the source
	 * dialog and showEventVideo read it.
	 */
	private int clickEventInd = -1;		
	private TextView titleTextView = null;
	private MediaPlayer mediaPlayer = null;
	/**
	 * Set true by mediaPlayerPlaying and false by the pause, stop, error and end callbacks and by
	 * dispose; the VlcEventDetection background loop polls it.
	 */
	boolean isMediaPlayerPlaying = false;
	/**
	 * Latest video size reported through mediaPlayerSizeChange.
	 */
	int displayWidth = 0;
	int displayHeight = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Built in code and kept for the activity's whole life so it can be put back as the
		// content view after playback.
		eventListView = new ListView(TabEventList.this);
		setContentView(eventListView);		
		inListView = true;
		// p2pData comes from the launching intent; GetEventList, load and checkP2pConnect all
		// depend on it.
		getP2pData();
	}
	
	/**
	 * Adds a floating replay button window above the activity, hidden until playback ends or the
	 * time limit runs out; FLAG_NOT_FOCUSABLE keeps key input such as back going to the activity.
	 */
	private void createOverlay(){
		if(!isCreateReplay){
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mReplayOverlay = (LinearLayout) inflater.inflate(R.layout.replay, null);
			replayParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSPARENT);			
			
			// Added to the window manager rather than a layout, so it survives the setContentView
			// swaps between list and player; that is why onDestroy removes it separately.
			getWindowManager().addView(mReplayOverlay, replayParam);
			mReplay = (ImageButton) mReplayOverlay.findViewById(R.id.imageButtonReplay);
			mReplay.setOnClickListener(mReplayListener);
			mReplayOverlay.setVisibility(View.GONE);
		}	
		isCreateReplay = true;
	}
	
	/**
	 * Stops and releases playback without changing the content view; callers that want the list
	 * back swap it in themselves.
	 */
	private void dispose() {		
		// Locks portrait again, since load switched to sensor orientation for playback.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (mediaPlayer != null) {
			mediaPlayer.destroy();
			// Clearing the reference makes the next load call initMediaPlayer again and ends the
			// VlcEventDetection polling loop.
			mediaPlayer = null;
		}
		if (mReplayOverlay != null){
			mReplayOverlay.setVisibility(View.GONE);
		}
		if(countDownTimer != null){
			countDownTimer.cancel();
			countDownTimer = null;
		}
		isMediaPlayerPlaying = false;
	}	
	
	private void registerMessage(){
		// onResume run again while resumed (refresh, reconnect) keeps the receivers it has; onPause
		// unregisters them and clears p2pServiceReceiver.
		if(p2pServiceReceiver != null)
			return;
		p2pServiceReceiver = new TabEventListReceiver();	 	        
        IntentFilter p2pFilter = new IntentFilter(P2pConnectDialog.P2P_SERVICE_BROADCAST_ACTION);
        registerAppReceiver(p2pServiceReceiver, p2pFilter);
        
        downloadServiceReceiver = new DownloadEventReceiver();	 	        
        IntentFilter downloadFilter = new IntentFilter(DownloadFile.DOWNLOAD_SERVICE_BROADCAST_ACTION);
        registerAppReceiver(downloadServiceReceiver, downloadFilter);
        
        vlcListenReceiver = new VlcListenReceiver();	 	        
        IntentFilter vlcListenFilter = new IntentFilter(VlcDetection.VLC_LISTENER_BROADCAST_ACTION);
        registerAppReceiver(vlcListenReceiver, vlcListenFilter);
        
        refreshListenReceiver = new RefreshReceiver();	 	        
        IntentFilter refreshFilter = new IntentFilter(TabView.REFRESH_TAB_BROADCAST_ACTION);
        registerAppReceiver(refreshListenReceiver, refreshFilter);
	}	
	
	/**
	 * On API 33 and later the receivers are registered as not exported, so other apps cannot send
	 * to them; older versions use the plain call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the player is shown stops playback, returns to the list with tabs visible and
        // consumes the key; every other case goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !inListView) {
        	dispose();
        	setContentView(eventListView);
            inListView = true;
            TabView.newShowHideTabThread(TabEventList.this, true, 0);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
	
	@Override
	protected void onPause() {
		LogManager.addLog("event list, onPause");
		// Clearing p2pServiceReceiver after unregistering lets the next registerMessage register
		// all four receivers again.
		unregisterReceiver(p2pServiceReceiver);
		unregisterReceiver(downloadServiceReceiver);
		unregisterReceiver(vlcListenReceiver);
		unregisterReceiver(refreshListenReceiver);
		p2pServiceReceiver = null;
		// Playback stops whenever the activity leaves the foreground.
		dispose();
		super.onPause();
	}
		
	/**
	 * Also called directly by the reconnect dialog and the refresh receiver, so it must cope with
	 * running while already resumed.
	 */
	protected void onResume() {	
		LogManager.addLog("event list, onResume");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		registerMessage();	
		getEventList();
		// Shows the list from whatever `event` holds now, empty when it is null; GetEventList
		// rebuilds it again when its query finishes.
		updateEventList();
		TabView.newShowHideTabThread(TabEventList.this, true, 0);
		super.onResume();
	}
	
	protected void onDestroy() {
    	LogManager.addLog("event list, onDestory");
		dispose();
    	// The overlay exists in the window manager only if createOverlay ran.
    	if(isCreateReplay)
			getWindowManager().removeView(mReplayOverlay);
    	super.onDestroy();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In the player, landscape hides the tab bar and portrait shows it; while the list is
		// shown the tabs are left as they are.
		if(!inListView){
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		        TabView.newShowHideTabThread(TabEventList.this, false, 0);    
		    else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		        TabView.newShowHideTabThread(TabEventList.this, true, 0); 		    
		}
		// Lets the player resize its video surface to the new window shape.
		if(mediaPlayer != null)
			mediaPlayer.postChangeSurfaceSize();		
	}
	
	/**
	 * Returns the display rotation as one of the Surface.ROTATION_ constants, not a Configuration
	 * orientation.
	 */
	private int getOrientation() {
		WindowManager wm = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getRotation();
	}
	
	/**
	 * Swaps in the player layout, allows sensor rotation, plays the path, then starts the
	 * buffering watcher and makes sure the replay overlay exists; a null or empty path does
	 * nothing.
	 */
	private void load(String path) {
		if (path != null && path.length() > 0) {
			setContentView(R.layout.activity_media_player);
			inListView = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			if(getOrientation() == Surface.ROTATION_90 || getOrientation() == Surface.ROTATION_270)
				TabView.newShowHideTabThread(TabEventList.this, false, 3000);  
			LogManager.addLog("event list, vlc load: "+path);
			// Runs after setContentView because initMediaPlayer finds the player views in the new
			// layout.
			if (mediaPlayer == null) {
				initMediaPlayer();
			}
			if (path.matches("^rtsp.*")){
				replayPath = path;
				if(p2pData.negotiationType.contains("relay"))
					newCountDownTimer(120000);
				else if(p2pData.negotiationType.contains("cloud"))
					newCountDownTimer(180000);	
			}
			else
				replayPath = ("file://" + path);
			String temp[] = path.split("/");
			ArrayList<MediaPlayer.Playback> playbacks = new ArrayList<MediaPlayer.Playback>();
			playbacks.add(new MediaPlayer.Playback(temp[temp.length-1], replayPath));
			// A one-item playlist starting at index 0.
			mediaPlayer.setPlaylist(playbacks, 0);
			mediaPlayer.start();
			// The watcher runs alongside start and reports failure if playing is not seen in time.
			new VlcEventDetection().execute();
			createOverlay();
		}
	}
	
	private void newCountDownTimer(int limit){
		// A limit left from a stream that failed to buffer would stop this one early.
		if(countDownTimer != null)
			countDownTimer.cancel();
		// Ticks every 1000 ms but only onFinish does any work.
		countDownTimer = new CountDownTimer(limit, 1000) {
			public void onTick(long millisUntilFinished) {
			}
			// On expiry the player is stopped, and the replay button appears only if
			// isMediaPlayerPlaying is still true at that point.
			public void onFinish() {
				LogManager.addLog("event list, count down finish");
				mediaPlayer.stop();				
				if(isMediaPlayerPlaying)
					mReplayOverlay.setVisibility(View.VISIBLE);
				countDownTimer = null;
			}
	    }.start();
	}
	
	private void getEventList(){ 
		new GetEventList().execute();
	}
	
	/**
	 * Prefers an existing local file; otherwise, when a download is needed, streams an rtsp
	 * downloadPath or starts DownloadFile, whose broadcast later calls back here with needDownload
	 * false and the saved path. If neither applies nothing happens.
	 */
	private void playEventVideo(boolean needDownload, String downloadType, String downloadPath,
			String filePath, String fileName, String user, String password) {
		if (filePath != null) {
			File localFile = new File(filePath);
			// A missing path or a directory falls through to the download branch.
			if (localFile.exists() && localFile.isFile()){
				Log.d("playEventVideo", "file exist:"+filePath);
				load(filePath);
    			return;
			}else{
				LogManager.addLog("event list, play inexist file: "+filePath);
				Log.d("playEventVideo", "file inexist:"+filePath);
			}
    	}
    	if (needDownload == true){
    		// rtsp remote paths are streamed instead of downloaded.
    		if(downloadPath != null && downloadPath.matches("^rtsp.*")){
    			load(downloadPath);  			    		
    		}else{
    			new DownloadFile(TabEventList.this, downloadType, downloadPath,
						filePath, fileName, user, password, p2pData).execute();     
    		}    		
    	}
    }

	/**
	 * Builds one row per combined entry with a source icon, the formatted label and a fixed "int"
	 * value for the third column; a null `event` gives an empty list. The click listener reads
	 * `event` at click time, so it follows later query results.
	 */
	private void setEventListItem() {
		ArrayList<HashMap<String, Object>> eventListItem = new ArrayList<HashMap<String, Object>>();
		if(event == null)
			Log.d("TabEventList", "event == null");
		else{
			for (int i = 0; i < event.combineList.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Icons: a null source with Google enabled gets the drive icon, "both" the both
				// icon, "Google" the drive icon, and any other value the camera icon.
				if(event.combineList.get(i).supportSource == null && SVA200Activity.googleEnable)
					map.put("ItemImage", R.drawable.film_drive);
				else if(event.combineList.get(i).supportSource.equals("both"))
					map.put("ItemImage", R.drawable.film_both);
				else if(event.combineList.get(i).supportSource.equals("Google"))
					map.put("ItemImage", R.drawable.film_drive);
				else
					map.put("ItemImage", R.drawable.film_cam);
				map.put("ItemWinName", formatDate(event.combineList.get(i)));
				map.put("ItemCloseWin", "int");
				eventListItem.add(map);
			}
		}
		EventListAdapter listItemAdapter = new EventListAdapter(TabEventList.this, eventListItem,
				R.layout.lvitem, new String[] { "ItemImage", "ItemWinName", "ItemCloseWin" }, new int[] {
						R.id.ItemImage, R.id.ItemWinName, R.id.ItemCloseWin });
		eventListView.setAdapter(listItemAdapter);
		eventListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row whose cameraFileName equals GoogleInfo.activateGoogle is a prompt entry
				// that opens the GoogleInfo activity instead of playing anything.
				if(event.combineList.get(position).cameraFileName != null
						&& event.combineList.get(position).cameraFileName.equals(GoogleInfo.activateGoogle)){//handle enable googlefile
					LogManager.addLog("event list, click enable google");
					Intent intent = new Intent(TabEventList.this, GoogleInfo.class);
					startActivity(intent);
				}else{
					clickEventInd = position;			
					String sourceType = event.combineList.get(position).supportSource; 	
					// "both" lets the user choose the source; a single source sets subDir
					// directly, and any other value does nothing.
					if(sourceType.equals("both"))
						showEventSourceDialog();
					else if(sourceType.equals("Google")){	
						event.combineList.get(clickEventInd).subDir = "Google";						
						showEventVideo();  
					}else if(sourceType.equals("IP_Camera")){
						event.combineList.get(clickEventInd).subDir = "IP_Camera";						
						showEventVideo();  
					}
				}
			}
		});
 		// When the oemStyle string resource is "true", the list background is taken from a color
 		// resource read as a string and parsed.
 		if(getString(R.string.oemStyle).equals("true")){
 			eventListView.setBackgroundColor(Color.parseColor(getString(R.color.oemBackgroundColor)));
 		}
	}

	/**
	 * An empty date falls back to the camera file name, then the Google file name, then "Unknown".
	 * A 14-character date is read as year, month, day, hour, minute, second, so "12345678901234"
	 * becomes "1234/56/78 90:12:34"; any other length is returned unchanged.
	 */
	private String formatDate(EventListStructure.EventEntry entry){
    	if(entry == null)
    		return "";
    	if (entry.date == null||entry.date.equals("")) {
			if(entry.cameraFileName != null && !entry.cameraFileName.equals(""))
				return entry.cameraFileName;
			else if(entry.googleFileName != null && !entry.googleFileName.equals(""))
				return entry.googleFileName;
			else
				return "Unknown";
		}
		else if(entry.date.length() == 14)
			return entry.date.substring(0, 4) + "/" + entry.date.substring(4, 6) + "/" + entry.date.substring(6, 8) + " " + entry.date.substring(8, 10) + ":" +
					entry.date.substring(10, 12) + ":" + entry.date.substring(12, 14);
		else
			return entry.date;
    }
	   
	/**
	 * The positive (cloud) button picks Google and the neutral (camera) button picks IP_Camera;
	 * each stores the choice in the tapped entry's subDir and then plays it.
	 */
	private void showEventSourceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(TabEventList.this, R.style.Oem_dialog);
        builder.setTitle(getString(R.string.eventPlaybackFrom));
        builder.setPositiveButton(getString(R.string.cloud), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {    
				event.combineList.get(clickEventInd).subDir = "Google";
				showEventVideo();
			}
        });        
        builder.setNeutralButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				event.combineList.get(clickEventInd).subDir = "IP_Camera";
				showEventVideo();
			}
        });
        builder.create();
        builder.show();
	}
	  
	private void showEventVideo(){
		if(checkP2pConnect()){
			// The local path template holds the placeholder "syvavio_event_source", swapped for the
			// chosen subDir ("Google" or "IP_Camera") so each source downloads into its own
			// folder.
			String filePath = event.combineList.get(clickEventInd).localFilePath.replaceAll("syvavio_event_source", event.combineList.get(clickEventInd).subDir);
			// The Google source uses googleFileName; every other source uses cameraFileName.
			String fileName;
			if(event.combineList.get(clickEventInd).subDir.equals("Google"))
				fileName = event.combineList.get(clickEventInd).googleFileName;
			else
				fileName = event.combineList.get(clickEventInd).cameraFileName;
			// needDownload, user and password apply to the whole list; the remote path and local
			// path are per entry.
			playEventVideo(event.needDownload, event.combineList.get(clickEventInd).subDir,
					event.combineList.get(clickEventInd).remoteFilePath,
					filePath, fileName, event.user, event.password);
		}
	}
	
	/**
	 * Called from onResume and after each query, so the list always goes back on screen after the
	 * adapter is rebuilt.
	 */
	private void updateEventList() {
		setEventListItem();		
		setContentView(eventListView);
		inListView = true;
	}
	
	private void showGetEventFailDialog() {
		DialogManagement dialog = new DialogManagement(this, getString(R.string.message), getString(R.string.cannotGetEvent),
				getString(R.string.ok), null);
       	dialog.showDialog();
	}
	
	public Context getContext() {
	    return this;
	}
	
	/**
	 * If the "p2pData" extra is absent, p2pData stays null and GetEventList waits out its full
	 * timeout.
	 */
	private void getP2pData() {
    	Bundle extras = getIntent().getExtras();
    	p2pData = (P2pDataStructure) extras.getSerializable("p2pData"); 
    }
	
	/**
	 * Empties the IP_Camera, Google and NVR folders under Event_Backup on external storage;
	 * static, so it can run without an instance.
	 */
	public static void deleteDownloadFile(){
		File root = Environment.getExternalStorageDirectory(); 
		if (root != null) {					
			String filePath = root.getAbsolutePath() + "/Event_Backup/"; 
			delFile(filePath+"IP_Camera");
			delFile(filePath+"Google");
			delFile(filePath+"NVR");
		}
	}
	
	/**
	 * Recurses into subdirectories and deletes regular files, leaving the directories themselves
	 * in place; a missing path or one that is not a directory is ignored.
	 */
	private static void delFile(String dirPath){
		File downloadDir = new File(dirPath);
		if (downloadDir.exists() && downloadDir.isDirectory()) {	
			String path[] = downloadDir.list();		
			for (int i = 0; i < path.length; i++) {
				File tempPath = new File(dirPath +"/"+ path[i]);
				if (tempPath.isDirectory()){					
					delFile(tempPath.getAbsolutePath());	
				}
				else{					
					File file = new File(downloadDir, path[i]);
					file.delete(); 
				}						
			}
		}	
	}
	
	/**
	 * On a p2p service broadcast while the event tab is current, queries the list again if
	 * webLocalPort is known; otherwise it only shows the tab bar.
	 */
	private class TabEventListReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if(TabView.currentTab.equals("event")){
	            if(p2pData != null && p2pData.webLocalPort != null){
	                getEventList();
	            }else{
	            	TabView.newShowHideTabThread(TabEventList.this, true, 0);
	            }
	        }
	    }
	}
	
	/**
	 * Shows a non-cancelable progress dialog, waits for the connection, opens the shared control
	 * socket if none exists, fetches the list into `event`, then rebuilds the list and reports a
	 * null result.
	 */
	class GetEventList extends AsyncTask<Void, Void, Void> {
		ProgressDialog loadingDialog;
		@Override
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(TabEventList.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.queryEvent));
			loadingDialog.setMessage(getString(R.string.wait));	
			loadingDialog.setIndeterminate(true);     
			loadingDialog.setCancelable(false);
			loadingDialog.show();	
		}
		@Override
		protected Void doInBackground(Void... sParam) {
			int timeout = 30;
			int count = 0;
			// Sleeps once per second while count runs from 0 through 30, so it gives up after
			// about 31 seconds and leaves `event` as it was.
			while(p2pData == null || p2pData.rtspLocalPort == null){			//wait up to 30s for the p2p connection
				if(count <= timeout) {
					count++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					LogManager.addLog("event list, p2p connect failed in 30s");
					return null;
				}
			}
			// The control socket is a static field on TabLiveView shared with that tab, created
			// here only when absent.
			if (TabLiveView.socket == null)
				TabLiveView.socket = new MySocket(p2pData.cameraLocalIp, Integer.parseInt(p2pData.cameraControlLocalPort));
			event = EventListManager.getEventList("", p2pData);
			return null;
		} 
		@Override
		protected void onPostExecute(Void result) { 
			loadingDialog.dismiss();
			if(event == null)
				showGetEventFailDialog();
			// The list is rebuilt even after a failure, showing nothing when `event` is null.
			updateEventList();	
			TabView.newShowHideTabThread(TabEventList.this, true, 0);
		}
	}
		
	/**
	 * OK hides the replay button and puts the list back as the content view.
	 */
	private void showVlcPlayFailDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(TabEventList.this, R.style.Oem_dialog);
        builder.setTitle(getString(R.string.message));
        builder.setMessage(getString(R.string.bufferingTimeout));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {    
				mReplayOverlay.setVisibility(View.GONE);
				setContentView(eventListView);
				inListView = true;				
			}
        });
        builder.create().show();
	}
	
	/**
	 * Returns true only when p2pData exists and reports isConnect; otherwise it deletes any
	 * existing p2p session, asks to reconnect and returns false so nothing plays.
	 */
	private boolean checkP2pConnect(){
		if(p2pData != null){
			if(p2pData.isConnect)
				return true;
			p2pData.deleteP2p();
			askP2pReconnect();
		}else
			askP2pReconnect();
		return false;
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must pick OK, which runs onResume again, or NO,
	 * which finishes the activity.
	 */
	private void askP2pReconnect(){
		AlertDialog.Builder builder = new AlertDialog.Builder(TabEventList.this, R.style.Oem_dialog);
        builder.setTitle("Message");
        builder.setMessage("P2P is disconnected. Reconnect now?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {    
				LogManager.addLog("event list, re-connect p2p");
				// Reconnecting reruns onResume, which queries the event list again.
				onResume();
			}
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {    
				LogManager.addLog("event list, don't connect p2p");
				finish();
			}
        });
        builder.create();
        builder.setCancelable(false);
        builder.show();
	}
	
	/**
	 * Three downloadSuccess codes show failure messages; any other value, including a missing one,
	 * counts as success and plays the filePath extra.
	 */
	private class DownloadEventReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(TabView.currentTab.equals("event")){
	    		if("downaload_fail".equals(intent.getStringExtra("downloadSuccess"))){
	    			DialogManagement dialog = new DialogManagement(TabEventList.this, getString(R.string.message), getString(R.string.errorOccur),
	    					getString(R.string.ok), null);
		        	dialog.showDialog();					
		        }else if("no_sd_card".equals(intent.getStringExtra("downloadSuccess"))){
		        	DialogManagement dialog = new DialogManagement(TabEventList.this, getString(R.string.message), getString(R.string.noSdCard),
							getString(R.string.ok), null);
		        	dialog.showDialog();	
		        }else if("unknown_fail".equals(intent.getStringExtra("downloadSuccess"))){
		        	DialogManagement dialog = new DialogManagement(TabEventList.this, getString(R.string.message), getString(R.string.errorOccur),
							getString(R.string.ok), null);
		        	dialog.showDialog();	
		        }else{
			        String filePath = intent.getStringExtra("filePath"); 
			        playEventVideo(false,null,null,filePath,null,null,null);
		        }
	    	}
	    }
	}
	
	/**
	 * Any broadcast on the VLC listener action while the event tab is current counts as a playback
	 * failure.
	 */
	private class VlcListenReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(TabView.currentTab.equals("event")){
	    		Log.d("VlcListenReceiver","Video play failed");
	    		showVlcPlayFailDialog();
	    	}
	    }
	}
	
	/**
	 * Refresh requests for other tabs arrive on the same action and are ignored here.
	 */
	private class RefreshReceiver extends BroadcastReceiver{
	    @Override
	    public void onReceive(Context context, Intent intent) {	
	    	if("event".equals(intent.getStringExtra("refreshTab"))){
	    		// Refresh tears down playback and reruns onResume, which queries the list again.
	    		dispose();
	    		onResume();
	    	}
	    }
	}
	
	/**
	 * Polls once per second and stops when playing is seen, when the player is gone, or once count
	 * passes 5 (about six seconds); if nothing is playing by then it shows the tabs, stops the
	 * player and shows the failure dialog.
	 */
	class VlcEventDetection extends AsyncTask<Void, Void, Void> {			
		ProgressDialog loadingDialog;
		int count = 0;
		@Override
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(TabEventList.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.streamBuffering));
			loadingDialog.setMessage(getString(R.string.wait));	
			loadingDialog.setIndeterminate(true);     
			loadingDialog.setCancelable(false);
			loadingDialog.show();	
		}

		@Override
		protected Void doInBackground(Void... params) {
			while(mediaPlayer != null) {
				if(isMediaPlayerPlaying){
					Log.d("VlcEventDetection","playing");
					LogManager.addLog("event list, vlc loads successfully");
					break;
				}
				if(count > 5)
					break;
				count++;
				Log.d("VlcEventDetection","cannot play");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) { 
			loadingDialog.dismiss();
			if(!isMediaPlayerPlaying){
				LogManager.addLog("event list, vlc loads failed");
				TabView.newShowHideTabThread(TabEventList.this, true, 0);
				if(mediaPlayer != null)
					mediaPlayer.stop();
				showVlcPlayFailDialog(); 
			}			
		}
	}
	
	/**
	 * Takes the shared player instance from getInstance, attaches it to the player layout now on
	 * screen, and registers this activity for its callbacks.
	 */
	private void initMediaPlayer() {
		titleTextView = (TextView) findViewById(R.id.playerTitleTextView);
		ViewGroup playerLayout = (ViewGroup) findViewById(R.id.playerLayout);
		playerLayout.setOnTouchListener(mTouchListener);		
		mediaPlayer = MediaPlayer.getInstance();
		mediaPlayer.setParentView(playerLayout, TabEventList.this);
		mediaPlayer.setMediaPlayerHandler(this);
		
	}
	
	@Override
	public void mediaPlayerPlayOn(final MediaPlayer.Playback playback) {
		runOnUiThread(new Runnable() {
			public void run() {
				titleTextView.setText(playback.title);
			}
		});
	}
	
	/**
	 * VlcEventDetection and the time limit read this flag to tell whether playback started.
	 */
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

	/**
	 * When playback ends while playing, shows the replay button, cancels any time limit and clears
	 * the playing flag.
	 */
	@Override
	public void mediaPlayerEndReached() {
		if(isMediaPlayerPlaying)
			mReplayOverlay.setVisibility(View.VISIBLE);
		if(countDownTimer != null){
			countDownTimer.cancel();
			countDownTimer = null;
		}		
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
}
