/*
 * Shows an NVR's recordings as a folder tree and plays the one chosen. On resume, NvrListTask
 * finds the device's linker and its P2pDataStructure and waits up to 11 seconds for the tunnel. It
 * then fetches recording_time.cgi and fills NvrListStructure, adding one mjpeg.cgi playback per
 * snapshot slot. Item taps go down the tree through getChildList, and back goes up through
 * getParentList until that returns null. At a leaf, a video is downloaded to external storage and
 * played once DownloadReceiver reports success, while a snapshot slot streams from the device. The
 * activity swaps its content view between the list layout and the media player layout.
 */
package com.almevio.nvrList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.deviceList.DeviceListStructure;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.DownloadFile;
import com.almevio.sva201.MediaPlayer;
import com.almevio.sva201.MediaPlayerController;
import com.almevio.sva201.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.vlc.android.P2pInterface;
import org.videolan.vlc.android.TabView;

public class NvrList extends Activity implements P2pInterface, MediaPlayer.MediaPlayerHandler, MediaPlayerController.MediaPlayerControllerHandler {

	// Device Data
	private int datumIndex = 1;
	/**
	 * Index in DeviceListStructure.deviceList of the device whose deviceUid matches the linker;
	 * the same index selects the entry in P2pManager.p2pDataList.
	 */
	private int linkerIndex = 1;
	private String linker;
	String cameraMac;
	/**
	 * Linker connection data; its cameraLocalIp and webLocalPort go into every HTTP URL here, and
	 * only getLinker sets it.
	 */
	private P2pDataStructure p2pData;
	/**
	 * Playlist given to the player: one entry per snapshot slot, or the single local file entry
	 * that downloadRecording leaves after clearing it.
	 */
	private ArrayList<MediaPlayer.Playback> playbacks = new ArrayList<MediaPlayer.Playback>();
	/**
	 * Base URL ending in /cgi-bin/, built by getP2pData; the cgi names are appended to it.
	 */
	private String playPathHead;
	private NvrListStructure nvrList;
	private ListView listView;
	private DownloadReceiver downloadReceiver;
	/**
	 * Kept across pauses, so onResume can tell whether an earlier load is still running.
	 */
	private NvrListTask nvrListTask;
	
	/**
	 * Layout and loading are left to onResume, which follows every onCreate and every return from
	 * a pause.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Paired with unregisterReceiver in onPause; a new receiver is made on each resume.
	 */
	private void registerMessage() {
		downloadReceiver = new DownloadReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadFile.DOWNLOAD_SERVICE_BROADCAST_ACTION);
		registerReceiver(downloadReceiver, intentFilter);
	}
	
	/**
	 * Clears the state of a previous load; datumIndex goes back to its default until getP2pData
	 * reads it from the intent.
	 */
	private void initData() {
		nvrList = null;
		p2pData = null;
		datumIndex = 1;
		linker = null;
		playbacks.clear();
		playPathHead = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerMessage();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Setting the layout on every resume replaces any player layout that load left on screen.
		setContentView(R.layout.listview);
		listView = (ListView) findViewById(android.R.id.list);
		// A load still running from before the pause goes on and fills this list; the state is
		// wiped here, not in onPause, where that load may still be using it.
		if (nvrListTask == null || nvrListTask.getStatus() == AsyncTask.Status.FINISHED) {
			initData();
			nvrList = new NvrListStructure();
			nvrListTask = new NvrListTask();
			nvrListTask.execute();
		}
	}
	
	/**
	 * Runs the three connection steps off the UI thread, each only if the one before succeeded,
	 * and records each result in a flag for onPostExecute.
	 */
	class NvrListTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog loadingDialog;
		boolean isSuccess = false;
		boolean isNvr = false;
		boolean isConnectTunnel = false;
		
		@Override
		protected void onPreExecute() {
			// Cannot be cancelled, so the screen stays blocked until onPostExecute dismisses it.
			loadingDialog = new ProgressDialog(NvrList.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.loading));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
		    loadingDialog.setCancelable(false);
		    loadingDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			isNvr = getP2pData();
			if (isNvr) {
				isConnectTunnel = checkNvrP2p();
				if (isConnectTunnel) {
					// Snapshot ranges are cut into 2-minute slots.
					isSuccess = getNvrList(2);					
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			loadingDialog.dismiss();
			// Any failed step gives the same connection-failure dialog; on success the top level
			// of the tree is shown with folder icons.
			if (isNvr && isConnectTunnel && isSuccess) {
				NvrAdapter adapter = new NvrAdapter(NvrList.this, nvrList.getCurrentList(), NvrAdapter.ImageType.DIR);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(onItemClickListener);
			} else {
				DialogManagement dialog = new DialogManagement(NvrList.this, getString(R.string.message), getString(R.string.connectFail), getString(R.string.ok), null);
				dialog.showDialog();
			}
		}
		
	}
	
	/**
	 * Asks for recording ranges from 1970 up to now, as 14 digits in yyyyMMddHHmmss form in the
	 * default time zone, for this camera's MAC. Returns true only for HTTP 200 with a body that
	 * parses; a network, JSON or date error gives false.
	 */
	private boolean getNvrList(int interval) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String currentDateandTime = sdf.format(new Date());
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet request = new HttpGet(DeviceListStructure.deviceList.get(datumIndex).webUrlPrefix + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + "/cgi-bin/recording_time.cgi?start=19700101000000&end=" + currentDateandTime + "&mac=" + cameraMac);
		try {
			HttpResponse response = httpclient.execute(request);
			String retSrc= EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() == 200) {
				if (retSrc != null) {
					try {
						// The recording type comes from a substring match over the whole body, not
						// from a JSON field.
						if (retSrc.contains("filename")) {
							nvrList.recordingType = NvrListStructure.RecordingType.VIDEO;
							getVideoRecordingList(retSrc, sdf);
						} else {
							nvrList.recordingType = NvrListStructure.RecordingType.SNAPSHOT;
							getSnapshotRecordingList(retSrc, sdf, interval);

						}
						return true;
						
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Expects a JSON array of objects whose start and end are in yyyyMMddHHmmss form. Each range
	 * becomes interval-minute slots, and each slot is added to nvrList along with an mjpeg.cgi
	 * playback built from that slot's start and end strings.
	 */
	private void getSnapshotRecordingList(String retSrc, SimpleDateFormat sdf, int interval) throws JSONException, ParseException {
		JSONArray ary= new JSONArray(retSrc);
		for (int i = 0; i < ary.length(); ++i) {
			JSONObject obj= ary.getJSONObject(i);
			String start = obj.getString("start");
			String end = obj.getString("end");
			Calendar timeLineEndCalendar = Calendar.getInstance();
			timeLineEndCalendar.setTime(sdf.parse(end));
			Date timeLineStartDate = sdf.parse(start);
			Calendar timeLineStartCalendar = Calendar.getInstance();
			timeLineStartCalendar.setTime(timeLineStartDate);
			
			NvrStructure ns = new NvrStructure(timeLineStartCalendar, interval);
			nvrList.addItem(ns);
			MediaPlayer.Playback p = new MediaPlayer.Playback(ns.getStartString(), playPathHead + "mjpeg.cgi?mac=" + cameraMac + "&start=" + ns.getStartString() + "&end=" + ns.getEndString());
			playbacks.add(p);
			
			// Split the remaining time range into slots of the given interval
			timeLineStartCalendar.set(Calendar.SECOND, 0);
			timeLineStartCalendar.add(Calendar.MINUTE, interval);
			// A slot is added only if it ends before the range end. For example, start 10:00:30,
			// end 10:07:00 and interval 2 give slots at 10:00:30, 10:02 and 10:04; the 10:06 slot
			// would end at 10:08, so the loop stops there.
			while (true) {
				// Clones make sure each NvrStructure gets a calendar other than the one this loop
				// keeps advancing.
				Calendar timeLineGapStart  = (Calendar) timeLineStartCalendar.clone();
				Calendar timeLineGapEnd  = (Calendar) timeLineGapStart.clone();
				timeLineGapEnd.add(Calendar.MINUTE, interval);
				if (timeLineGapEnd.compareTo(timeLineEndCalendar) >= 0) {
					break;
				}
				timeLineStartCalendar.add(Calendar.MINUTE, interval);
				ns = new NvrStructure(timeLineGapStart, interval);
				nvrList.addItem(ns);
				p = new MediaPlayer.Playback(ns.getStartString(), playPathHead + "mjpeg.cgi?mac=" + cameraMac + "&start=" + ns.getStartString() + "&end=" + ns.getEndString());
				playbacks.add(p);
				
			}
		}
		
	}
	
	/**
	 * Expects a JSON array of objects with start and filename. Each becomes one tree item that
	 * carries its filename; no playback is added, because a video is played from its downloaded
	 * file.
	 */
	private void getVideoRecordingList(String retSrc, SimpleDateFormat sdf) throws JSONException, ParseException {
		JSONArray ary= new JSONArray(retSrc);
		for (int i = 0; i < ary.length(); ++i) {
			JSONObject obj= ary.getJSONObject(i);
			String start = obj.getString("start");
			String filename = obj.getString("filename");
			
			Date timeLineStartDate = sdf.parse(start);
			Calendar timeLineStartCalendar = Calendar.getInstance();
			timeLineStartCalendar.setTime(timeLineStartDate);
			
			NvrStructure ns = new NvrStructure(timeLineStartCalendar, filename);
			nvrList.addItem(ns);
		}
	}
	
	/**
	 * Reads datumIndex from the launching intent, with 1 as the default. Fails when the device has
	 * no linker or the linker is not in the device list. On success it sets cameraMac and
	 * playPathHead, so it must run before any URL is built.
	 */
	private boolean getP2pData() {

		datumIndex = getIntent().getExtras().getInt("datumIndex", 1);
		boolean isNvr = getLinker();
		if (!isNvr) {
			return false;
		}
		getCameraMac();
		playPathHead = DeviceListStructure.deviceList.get(datumIndex).webUrlPrefix + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + "/cgi-bin/";
		return true;
	}
	
	/**
	 * Takes the first device whose deviceUid equals the linker and uses the same index into
	 * P2pManager.p2pDataList.
	 */
	private boolean getLinker() {
		if (DeviceListStructure.deviceList.get(datumIndex).linker == null || DeviceListStructure.deviceList.get(datumIndex).linker.equals("") ) {
			return false;
		} else {
			linker = DeviceListStructure.deviceList.get(datumIndex).linker;
			for (int i = 0; i < DeviceListStructure.deviceList.size(); i++) {
				if (DeviceListStructure.deviceList.get(i).deviceUid.equals(linker)) {
					linkerIndex = i;
					p2pData = P2pManager.p2pDataList.get(linkerIndex);
					return true;
				}
			}
		}
		return false;
	}
	
	private void getCameraMac() {
		
		cameraMac = DeviceListStructure.deviceList.get(datumIndex).deviceMac;
	}
	
	/**
	 * Polls the shared isConnectTunnel flag once a second on the background thread. Count runs
	 * from 0 to 10 with a sleep each time, so it gives up after about 11 seconds without a tunnel;
	 * an interrupt only cuts one sleep short.
	 */
	private boolean checkNvrP2p() {
		int count = 0;
		while (!p2pData.isConnectTunnel) {
			if (count > 10) {
				return false;
			}
			count ++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * The tapped row's text is the key for going down a level. At a leaf, a video is downloaded or
	 * played locally and a snapshot plays the playbacks entry at getIndex; otherwise the child
	 * level is shown, with file icons when its children are leaves.
	 */
	AdapterView.OnItemClickListener onItemClickListener =  new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			final String item = (String) parent.getItemAtPosition(position);
			// A file tapped before whose download failed is still the current node: its folder is showing.
			if (nvrList.isCurrentNodeLeaf())
				nvrList.getParentList();
			ArrayList<String> list = nvrList.getChildList(item);
			
			if (nvrList.isCurrentNodeLeaf()) {
				if (nvrList.recordingType == NvrListStructure.RecordingType.VIDEO) {
					downloadRecording(nvrList.getIndex());
				} else {
					load(nvrList.getIndex());
				}
				
			} else {
				NvrAdapter.ImageType imageType;
				if (nvrList.isChildNodeLeaf()) {
					imageType = NvrAdapter.ImageType.FILE;
				} else {
					imageType = NvrAdapter.ImageType.DIR;
				}
				NvrAdapter adapter = new NvrAdapter(NvrList.this, list, imageType);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Goes up one tree level; when getParentList returns null, the activity closes as usual. The
	 * list layout is set again because the player layout may be on screen, and the player is
	 * destroyed once the list is back.
	 */
	@Override
	public void onBackPressed() {
		ArrayList<String> list = nvrList.getParentList();
		if (list == null) {
			super.onBackPressed();
			return;
		}
		setContentView(R.layout.listview);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The new layout holds a new ListView, so the adapter and click listener have to be
		// attached again.
		listView = (ListView) findViewById(android.R.id.list);
		NvrAdapter.ImageType imageType;
		if (nvrList.isChildNodeLeaf()) {
			imageType = NvrAdapter.ImageType.FILE;
		} else {
			imageType = NvrAdapter.ImageType.DIR;
		}
		NvrAdapter adapter = new NvrAdapter(NvrList.this, list, imageType);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(onItemClickListener);
		if (mediaPlayer != null) {
			mediaPlayer.destroy();
			mediaPlayer = null;
		}
	}

	// NVR Media Player 
	private TextView titleTextView = null;
	private MediaPlayer mediaPlayer = null;
	private MediaPlayerController mediaPlayerController = null;
	/**
	 * Static, so it is shared by every instance; it is set only while one ACTION_DOWN is being
	 * handled.
	 */
	private static boolean isTouching = false;
	/**
	 * On touch down, shows the tab bar; returning false leaves the event to other handlers.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				if (isTouching) {
					return true;
				}
				isTouching = true;
				TabView.newShowHideTabThread(NvrList.this, true, 0);
				// In landscape the tab bar is shown and then hidden again after 3 seconds.
				if(getOrientation() == Surface.ROTATION_90 || getOrientation() == Surface.ROTATION_270){
					TabView.newShowHideTabThread(NvrList.this, false, 3000);
				}
				isTouching = false;
			}
			return false;
		}
		
	};
	/**
	 * Required by P2pInterface; returns the activity itself.
	 */
	@Override
	public Context getContext() {
		return this;
	}
	
	/**
	 * Passes the new orientation to rotate, which changes the views in place without reloading the
	 * player.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		rotate(newConfig);
	}
	
	
	/**
	 * The receiver registered in onResume is unregistered here, so the two calls stay paired;
	 * state is kept for a load still running and wiped by onResume before it reloads the list.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(downloadReceiver);
		if (mediaPlayer != null) {
			// The list layout replaces the player layout before the player is released.
			setContentView(R.layout.listview);
			mediaPlayer.destroy();
			mediaPlayer = null;
		}
		super.onPause();
	}
	
	/**
	 * Builds the download URL and a target path, Event_Backup/NVR/<mac>/<filename>, under external
	 * storage. The playlist is then reset to this one local file, which plays at once if it
	 * exists, or after DownloadFile reports success through DownloadReceiver.
	 */
	private void downloadRecording(int index) {
		NvrStructure ns = nvrList.getNvrStructure(index);
		String url = playPathHead + "download_video_recording.cgi?start=" + ns.getStartString() + "&mac=" + cameraMac + "&filename=" + ns.getFilename();
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Event_Backup/NVR/" + cameraMac;
		File dir = new File(filePath);
		if ( !dir.exists() || !dir.isDirectory() ) {
			dir.mkdirs();
		}
		filePath += "/" + ns.getFilename();
		// The filename comes from the device, so the path is refused unless its canonical form
		// lies under dir.
		if (!isInsideFolder(dir, new File(filePath))) {
			DialogManagement dialog = new DialogManagement(NvrList.this, getString(R.string.message), getString(R.string.errorOccur), getString(R.string.ok), null);
			dialog.showDialog();
			return;
		}
		playbacks.clear();
		MediaPlayer.Playback p = new MediaPlayer.Playback(ns.getFilename(), "file://" + filePath);
		playbacks.add(p);
		File f = new File(filePath);
		if (f.exists() && f.isFile()) {
			// Already downloaded, play the local copy
			load(0);
		} else {
			new DownloadFile(this, "IP_Camera", url, filePath, ns.getFilename(), null, null, p2pData).execute();
		}
	}
	
	/**
	 * Compares canonical paths, adding a trailing separator to the base: for base /x/a, the path
	 * /x/a/f passes and /x/ab/f fails. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Reads the downloadSuccess extra: three failure codes show an error or no-SD-card dialog, and
	 * any other value counts as success and plays playlist entry 0, the downloaded file.
	 */
	private class DownloadReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("downloadSuccess").equals("downaload_fail")) {
					DialogManagement dialog = new DialogManagement(NvrList.this, getString(R.string.message), getString(R.string.errorOccur), getString(R.string.ok), null);
					dialog.showDialog();
			}
			else if (intent.getStringExtra("downloadSuccess").equals("no_sd_card")) {
					DialogManagement dialog = new DialogManagement(NvrList.this, getString(R.string.message), getString(R.string.noSdCard), getString(R.string.ok), null);
					dialog.showDialog();
			}
			else if (intent.getStringExtra("downloadSuccess").equals("unknown_fail")) {
					DialogManagement dialog = new DialogManagement(NvrList.this, getString(R.string.message), getString(R.string.errorOccur), getString(R.string.ok), null);
					dialog.showDialog();
			}
			else {
				load(0);
			}
		}
	}
	
	/**
	 * Switches to the player layout, allows sensor rotation, and in landscape hides the tab bar
	 * after 3 seconds. The views can be found only after setContentView, and the player starts
	 * only once its playlist and controller are set.
	 */
	private void load(int index) {
		setContentView(R.layout.activity_media_player);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if(getOrientation() == Surface.ROTATION_90 || getOrientation() == Surface.ROTATION_270){
			TabView.newShowHideTabThread(this, false, 3000);
		}
		initUi();
		initMediaPlayer(index);
		initMediaPlayerController();
		mediaPlayer.start();
	}
	
	private void initUi() {
		titleTextView = (TextView) findViewById(R.id.playerTitleTextView);
	}
	
	private void initMediaPlayer(int index) {
		ViewGroup playerLayout = (ViewGroup) findViewById(R.id.playerLayout);
		playerLayout.setOnTouchListener(mTouchListener);
		// The player is attached to this layout and reports back through this activity's
		// MediaPlayerHandler methods.
		mediaPlayer = MediaPlayer.getInstance();
		mediaPlayer.setParentView(playerLayout, this);
		mediaPlayer.setMediaPlayerHandler(this);
		preparePlaylist(index);
	}
	
	private void preparePlaylist(int playlistIndex) {
		mediaPlayer.setPlaylist(playbacks, playlistIndex);
	}
	
	private void initMediaPlayerController() {
		ViewGroup controllerLayout = (ViewGroup) findViewById(R.id.controllerLayout);
		mediaPlayerController = new MediaPlayerController(this);
		// The controller gets a parent view only for snapshot playback, whose playlist holds many
		// slots; a downloaded video's playlist holds one entry.
		if (nvrList != null && nvrList.recordingType == NvrListStructure.RecordingType.SNAPSHOT) {
			mediaPlayerController.setParentView(controllerLayout);
		}
		mediaPlayerController.setMediaPlayerControllerHandler(this);
	}

	/**
	 * The title is set through runOnUiThread, so this callback works from any thread.
	 */
	@Override
	public void mediaPlayerPlayOn(MediaPlayer.Playback playback) {
		final MediaPlayer.Playback pb = playback;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				titleTextView.setText(pb.title);
			}
		});

	}

	/**
	 * These callbacks keep the controller's play/pause button in step with the player; only
	 * mediaPlayerPlaying passes true.
	 */
	@Override
	public void mediaPlayerPlaying() {
		mediaPlayerController.switchPlayAndPauseButton(true);
	}

	@Override
	public void mediaPlayerPaused() {
		mediaPlayerController.switchPlayAndPauseButton(false);
	}

	@Override
	public void mediaPlayerStopped() {
		mediaPlayerController.switchPlayAndPauseButton(false);
	}

	@Override
	public void mediaPlayerEndReached() {
		mediaPlayerController.switchPlayAndPauseButton(false);
	}

	@Override
	public void mediaPlayerEncounteredError() {
		
	}

	@Override
	public void mediaPlayerSizeChange(int width, int height) {
		
	}

	/**
	 * Controller buttons go to the player, which steps through the playlist set in
	 * preparePlaylist.
	 */
	@Override
	public void previous() {
		mediaPlayer.previous();
	}

	@Override
	public void pause() {
		mediaPlayer.pause();

	}

	@Override
	public void play() {
		mediaPlayer.play();
	}

	@Override
	public void next() {
		mediaPlayer.next();
	}
	
	/**
	 * Landscape hides the tab bar, controller and title at once, and portrait shows them again.
	 * The null checks cover a rotation while the list, not the player, is on screen. The player
	 * then resizes its surface for the new shape.
	 */
	private void rotate(Configuration newConfig)
	{
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			TabView.newShowHideTabThread(this, false, 0);
			if(mediaPlayerController != null)
			{
				mediaPlayerController.hide();
			}
			
			if(titleTextView != null)
			{
				titleTextView.setVisibility(View.GONE);
			}
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			TabView.newShowHideTabThread(this, true, 0);
			if(mediaPlayerController != null)
			{
				mediaPlayerController.show();
			}
			if(titleTextView != null)
			{
				titleTextView.setVisibility(View.VISIBLE);
			}
		}
		
		if(mediaPlayer != null)
			mediaPlayer.postChangeSurfaceSize();
	}
	
	/**
	 * Returns the display rotation constant, not Configuration.orientation; callers treat
	 * ROTATION_90 and ROTATION_270 as landscape.
	 */
	@SuppressWarnings("deprecation")
	private int getOrientation(){
		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getRotation();
	}
	
	
}
