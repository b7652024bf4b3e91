/*
 * Walks the user through adding a camera. A first screen leads either to a scan-or-manual choice
 * screen or, when the autoBindingEnable string resource is "true", to an automatic search list. A
 * QR scan result, or a URL built from a manually entered MAC and activation code, is handed to
 * RegisterCamera. For auto-binding, AutoSearch runs on a background thread, fills cameraList and
 * posts state codes to mHandler, which rebuilds the ListView on the UI thread. A window-manager
 * overlay holds the Advance and Bind buttons; Bind starts BindingCamera, which calls bindCamera
 * once per checked row and then reports success or lists the MACs that failed.
 */
package com.almevio.addCamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.common.MySSLSocketFactory;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.deviceList.DeviceList;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.R;
import com.almevio.sva201.RegisterCamera;
import com.almevio.sva201.SVA200Activity;
import com.almevio.versionManagement.VersionFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCamera extends Activity
{
	/**
	 * mac and activate are bound only in setUiManual, so they stay null until the manual screen
	 * has been shown.
	 */
	private EditText mac, activate;
	private Button next, scan, manual, cancel;
	private Button mAdvance, mBind;
	private LinearLayout mOverlay;
	private WindowManager.LayoutParams overlayParam;
	private TextView status;
	/**
	 * Set by the scan and manual listeners; exit() compares it by reference against typeQrcode,
	 * which works because only these two constant fields are ever assigned.
	 */
	private String registerType;
	private final String typeQrcode = "qrcode";
	private final String typeManual = "manual";

	/**
	 * matches() must cover the whole string, so "00A1B2C3D4E5" passes while "00:A1:B2:C3:D4:E5" or
	 * an 11-digit value fails.
	 */
	public final Pattern MAC_PATTERN = Pattern.compile("[a-fA-F0-9]{12,12}");
	/**
	 * Exactly twelve ASCII letters or digits; punctuation or any other length fails.
	 */
	public final Pattern ACTIVATE_PATTERN = Pattern.compile("[a-zA-Z0-9]{12,12}");
	/**
	 * Chooses, in onCreate and later steps, between the auto-binding search path and the
	 * scan/manual path.
	 */
	boolean autoBindingEnable = false;
	/**
	 * State codes passed from AutoSearch through mHandler to updateAutobindingUi.
	 */
	static final int UPDATE_DEVICE_UI_INIT = 0;
	static final int UPDATE_DEVICE_UI_ING = 1;
	static final int UPDATE_DEVICE_UI_END = 2;

	/**
	 * Created as an activity field, so it is bound to the UI thread and lets the AutoSearch thread
	 * trigger list rebuilds that touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DEVICE_UI_INIT:
				updateAutobindingUi(UPDATE_DEVICE_UI_INIT);
				break;
			case UPDATE_DEVICE_UI_ING:
				updateAutobindingUi(UPDATE_DEVICE_UI_ING);
				break;
			case UPDATE_DEVICE_UI_END:
				updateAutobindingUi(UPDATE_DEVICE_UI_END);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Re-fetched on every updateAutobindingUi call; BindingCamera reads the checked row positions
	 * from it.
	 */
	ListView cameraListView;
	/**
	 * Leaves the first screen: to the auto-binding search when enabled, otherwise to the
	 * scan/manual choice screen.
	 */
	private OnOneOffClickListener nextOnClickListener = new OnOneOffClickListener(1000) {
		@Override
		public void onOneClick(View v) {
			if (autoBindingEnable) setUiAutoBinding();
			else setUiStep2();

			reset();
		}
	};

	/**
	 * Shared by the cancel and back buttons of every screen; it closes the whole activity rather
	 * than stepping back one screen.
	 */
	private OnOneOffClickListener cancelOnClickListener = new OnOneOffClickListener(1000) {
		@Override
		public void onOneClick(View v) {
			finish();

			reset();
		}
	};

	/**
	 * Marks the QR route before launching the scanner so that exit() will close the activity
	 * afterwards.
	 */
	private OnOneOffClickListener scanOnClickListener = new OnOneOffClickListener(1000) {
		@Override
		public void onOneClick(View v) {
			registerType = typeQrcode;
			getQrcode();

			reset();
		}
	};

	private OnOneOffClickListener manualInputOnClickListener = new OnOneOffClickListener(1000) {
		@Override
		public void onOneClick(View v) {
			registerType = typeManual;
			setUiManual();

			reset();
		}
	};

	/**
	 * Validates the typed fields, normalises the MAC to upper case (for example "00a1b2c3d4e5"
	 * becomes "00A1B2C3D4E5") and sends a request URL to RegisterCamera.
	 */
	private OnOneOffClickListener manualRegisterOnClickListener = new OnOneOffClickListener(1000) {
		@Override
		public void onOneClick(View v) {
			String macAddress = mac.getText().toString();
			String activateCode = activate.getText().toString();

			if (checkInput(macAddress, activateCode)) {
				macAddress = macAddress.trim().toUpperCase();
				activateCode = activateCode.trim();
				String serverUrl = "http://";
				// The scheme follows the global httpsEnable flag; the host comes from
				// SVA200Activity.satAddr.
				if (SVA200Activity.httpsEnable) serverUrl = "https://";
				serverUrl += SVA200Activity.satAddr;
				// Without auto-binding the server gets the MAC plus activation code; with it, an
				// autobind command with fixed cid and oem_id U01 and the MAC as sid, and no
				// activation code.
				if (!autoBindingEnable) {
					serverUrl += "/backstage_device.php?command=active_device&mac_addr=" +
							macAddress + "&active_code=" + activateCode + "&com=nuuolink";
				}
				else {
					serverUrl += "/backstage_device.php?command=autobind&cid=U01&pid=CC&sid=" + macAddress + "&oem_id=U01";
				}
				register(serverUrl);
			}

			reset();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the exact text "true" enables auto-binding; any other value leaves it off.
		if (getString(R.string.autoBindingEnable).equals("true")) autoBindingEnable = true;
		setUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	protected void onDestroy() {
		// The overlay was added to the WindowManager apart from the content view, so it has to be
		// removed here explicitly, and only if createOverlay ran.
		if (isCreateOverlay) {
			getWindowManager().removeView(mOverlay);
		}

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setUi() {
		setContentView(R.layout.add_camera);

		next = (Button) findViewById(R.id.addCameraNext);
		cancel = (Button) findViewById(R.id.addCameraCancel);
		next.setOnClickListener(nextOnClickListener);
		cancel.setOnClickListener(cancelOnClickListener);

		// The null check comes first because oemId may be unset; only the M03 value changes the
		// title text.
		if (SVA200Activity.oemId != null) if (SVA200Activity.oemId.equals("M03")) {
			Button button = (Button) findViewById(R.id.buttonTitle);
			button.setText(getString(R.string.connectIpCameraM03));
		}
	}

	private void setUiStep2() {
		setContentView(R.layout.add_camera_2);

		cancel = (Button) findViewById(R.id.addCameraCancel);
		cancel.setOnClickListener(cancelOnClickListener);
		scan = (Button) findViewById(R.id.buttonScan);
		scan.setOnClickListener(scanOnClickListener);
		manual = (Button) findViewById(R.id.buttonManual);
		manual.setOnClickListener(manualInputOnClickListener);

		if (SVA200Activity.oemId != null) if (SVA200Activity.oemId.equals("M03")) {
			Button button = (Button) findViewById(R.id.buttonTitle);
			button.setText(getString(R.string.bindIpCameraM03));
		}
	}

	private void setUiManual() {
		setContentView(R.layout.add_camera_manual);

		cancel = (Button) findViewById(R.id.buttonBack);
		cancel.setOnClickListener(cancelOnClickListener);
		next = (Button) findViewById(R.id.buttonApply);
		next.setOnClickListener(manualRegisterOnClickListener);

		mac = (EditText) findViewById(R.id.editTextMac);
		mac.setText("");
		TextView textViewActivate = (TextView)findViewById(R.id.textViewActivate);
		activate = (EditText) findViewById(R.id.editTextActivate);
		// Hidden because checkInput does not check the activation code when auto-binding is on.
		if (autoBindingEnable) {
			textViewActivate.setVisibility(View.GONE);
			activate.setVisibility(View.GONE);
		}
		else activate.setText("");

		status = (TextView) findViewById(R.id.textViewStatus);
		status.setText("");
		mac.requestFocus();
	}

	private void setUiAutoBinding() {
		// The search thread starts before the content view exists; it posts results through
		// mHandler, so views are only touched on the UI thread.
		AutoSearch thread = new AutoSearch();
		thread.start();

		setContentView(R.layout.listview_margin_bottom);

		// INIT does not touch mBind, so it can run before createOverlay has bound the Bind button.
		updateAutobindingUi(UPDATE_DEVICE_UI_INIT);
		createOverlay();
		setOverlayPos();
	}

	/**
	 * Written by the AutoSearch thread and read by the UI thread and by BindingCamera; row
	 * positions in the list view equal indexes in this list.
	 */
	ArrayList<CameraStructure> cameraList = new ArrayList<CameraStructure>();
	/**
	 * Rebuilds the whole adapter on each call. INIT shows one "Searching..." row; ING shows one
	 * row per camera and makes Bind clickable; END shows a "No result." row and disables Bind when
	 * nothing was found, and otherwise returns early, keeping the last ING list.
	 */
	private void updateAutobindingUi(int status) {
		cameraListView = (ListView)findViewById(android.R.id.list);
		ArrayList<HashMap<String, Object>> remoteWindowItem = new ArrayList<HashMap<String, Object>>();

		if (status == UPDATE_DEVICE_UI_INIT) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemWinName", "Searching...");
			map.put("ItemImage", null);
			remoteWindowItem.add(map);
		}
		else if (status == UPDATE_DEVICE_UI_ING) {
			for(int i = 0; i < cameraList.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemWinName", cameraList.get(i).mac);
				map.put("ItemImage", R.drawable.icon_camera2);
				remoteWindowItem.add(map);
			}

			mBind.setClickable(true);
		}
		else {
			if (cameraList.size() < 1) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemWinName", "No result.");
				map.put("ItemImage", null);
				remoteWindowItem.add(map);

				mBind.setClickable(false);
			}
			else return;
		}

		// blank trailing row so the last camera is not hidden behind the overlay
		if (cameraList.size() > 7) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", null);
			map.put("ItemWinName", "");
			remoteWindowItem.add(map);
		}

		AutobindingListAdapter listItemAdapter = new AutobindingListAdapter(
			this, remoteWindowItem, R.layout.autobinding_item,
			new String[] {"ItemImage", "ItemWinName", "checkBox"},
			new int[] {R.id.ItemImage, R.id.ItemWinName, R.id.checkBox}
		);

		if (cameraListView != null) {
			// Multiple-choice mode makes the list track checked positions, which BindingCamera
			// clones and maps back onto cameraList by index.
			cameraListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			cameraListView.setAdapter(listItemAdapter);
			cameraListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Assumes the row layout's checkbox is its third child; a tap on the row flips
					// it.
					CheckBox checkBox = (CheckBox)((ViewGroup)view).getChildAt(2);
					checkBox.setChecked(!(checkBox.isChecked()));
				}
			});
		}
	}

	/**
	 * Starts an external scanner activity with request code 0; the scanned text comes back in
	 * onActivityResult.
	 */
	private void getQrcode() {
		Log.d("QRcode", "getQrcode");
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		this.startActivityForResult(intent, 0);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d("QRcode", "onActivityResult");

		// Only request code 0 from getQrcode is handled; a cancelled scan closes the activity, and
		// other result codes are ignored.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				// The scanned text is passed unchanged to RegisterCamera.
				register(contents);
			}
			else {
				if (resultCode == RESULT_CANCELED) {
					finish();
				}
			}
		}
	}

	private void register(String contents) {
		new RegisterCamera(this, contents).execute();
	}

	/**
	 * Returns false and shows a dialog for the first failure only; the MAC is checked first, and a
	 * null value fails its check.
	 */
	private boolean checkInput(String mac, String activate) {
		boolean result = true;

		if (mac == null || !MAC_PATTERN.matcher(mac).matches()) {
			result = false;

			showDialog(getString(R.string.message), getString(R.string.invalidMac), getString(R.string.ok), null);
		}
		else if (!autoBindingEnable) {
			if (activate == null || !ACTIVATE_PATTERN.matcher(activate).matches()) {
				result = false;

				showDialog(getString(R.string.message), getString(R.string.invalidActivate), getString(R.string.ok), null);
			}
		}

		return result;
	}

	private void showDialog(String dialogTitle, String dialogContent, String positiveDialogContent, String negativeDialogContent) {
		DialogManagement dialog = new DialogManagement(this, dialogTitle, dialogContent, positiveDialogContent, negativeDialogContent);
		dialog.showDialog();
	}

	/**
	 * Finishes the activity only on the QR route; after manual entry the activity stays open so
	 * the user can correct the input.
	 */
	public void exit() {
		if (registerType == typeQrcode) {
			finish();
		}
	}

	/**
	 * Guards onDestroy so it removes the overlay only after createOverlay has added it.
	 */
	boolean isCreateOverlay = false;
	/**
	 * Adds a full-width, wrap-content overlay window that is not focusable, so key input keeps
	 * going to the activity window underneath, then wires its buttons.
	 */
	private void createOverlay() {
		isCreateOverlay = true;

		mOverlay = (LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.autoinding_overlay, null);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.TYPE_APPLICATION,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSPARENT
		);

		// Kept so setOverlayPos can change y later; setOverlayPos must run after this assignment.
		overlayParam = params;
		this.getWindowManager().addView(mOverlay, params);

		setSettingFunction();
	}

	private void setOverlayPos() {
		VersionFunction versionFunction = new VersionFunction();
		Point size = versionFunction.getSize(getWindowManager().getDefaultDisplay());

		// Sets y to the display height reported by VersionFunction, then reapplies the layout so
		// the overlay moves.
		overlayParam.y = size.y;
		getWindowManager().updateViewLayout(mOverlay, overlayParam);
	}

	private void setSettingFunction() {
		mAdvance = (Button)mOverlay.findViewById(R.id.buttonAdvance);
		mAdvance.setOnClickListener(mAdvanceListener);

		mBind = (Button)mOverlay.findViewById(R.id.buttonBind);
		mBind.setOnClickListener(mBindListener);
		// Bind stays unclickable until the first ING update shows cameras, and goes back to
		// unclickable if the search ends empty.
		mBind.setClickable(false);
	}

	private OnOneOffClickListener mAdvanceListener = new OnOneOffClickListener(1000)
	{
		@Override
		public void onOneClick(View v)
		{
			// The overlay is only hidden here, not removed; it stays attached until onDestroy.
			mOverlay.setVisibility(View.GONE);
			setUiStep2();

			reset();
		}
	};

	private OnOneOffClickListener mBindListener = new OnOneOffClickListener(1000)
	{
		@Override
		public void onOneClick(View v)
		{
			new BindingCamera().execute();

			reset();
		}
	};

	/**
	 * Static, so it outlives this activity. It is cleared at the start of each binding run and
	 * then holds the MACs that bound successfully.
	 */
	public static List<String> addCameraList = new ArrayList<String>();

	private void checkOnline(String mac) {
		addCameraList.add(mac);
	}

	/**
	 * onPreExecute shows a blocking dialog and snapshots the checked rows on the UI thread,
	 * doInBackground binds each checked camera one at a time, and onPostExecute reports one of
	 * three outcomes.
	 */
	private class BindingCamera extends AsyncTask<Integer, Void, Void>
	{
		ProgressDialog bindingDialog;
		boolean showMsg = false;
		boolean isCancelled = false;
		boolean isCheck = false;
		boolean isBindFail = false;
		ArrayList<Boolean> statusList = new ArrayList<Boolean>();
		SparseBooleanArray checked;

		@Override
		protected void onPreExecute()
		{
			isCancelled = false;
			bindingDialog = new ProgressDialog(AddCamera.this, R.style.Oem_dialog);
			bindingDialog.setTitle("Binding camera");
			bindingDialog.setMessage(getString(R.string.wait));
			bindingDialog.setIndeterminate(true);
			bindingDialog.setCancelable(false);
			bindingDialog.show();
			// Cloned so the background loop reads a fixed copy instead of the live ListView state.
			checked = cameraListView.getCheckedItemPositions().clone();
		}

		@Override
		protected Void doInBackground(Integer... position)
		{
			addCameraList.clear();
			CameraStructure c;
			// Stops at cameraList.size(), so the blank padding row added after more than seven
			// cameras is never bound even if it is checked.
			for(int i = 0; i < cameraList.size(); i++) {
				if (checked.get(i)) {
					isCheck = true;
					c = cameraList.get(i);
					if (bindCamera(c.cid, c.pid, c.mac)) {
						c.status = "success";

						checkOnline(c.mac);
					}
					else {
						c.status = "fail";

						isBindFail = true;
					}
				}
			}
			// Raised only when at least one camera was bound in this run.
			if (addCameraList.size() > 0) DeviceList.checkDeviceOnline = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			bindingDialog.dismiss();

			// isCheck stays false when no row was checked, for example when Bind is pressed with
			// an empty selection.
			if (!isCheck) {
				DialogManagement dialog = new DialogManagement(AddCamera.this, getString(R.string.message), getString(R.string.autobindingNoSelect), getString(R.string.ok), null);
				dialog.showDialog();
			}
			else if (isBindFail) {
				String macFail = "";
				CameraStructure c;
				Iterator<CameraStructure> itr = cameraList.iterator();

				while (itr.hasNext()) {
					c = itr.next();
					if (c.status.equals("success")) {
						itr.remove();
					}
					else if (c.status.equals("fail")) {
						c.status = "idle";

						if (!macFail.equals("")) macFail += ", ";
						macFail += c.mac;
					}
				}

				updateAutobindingUi(UPDATE_DEVICE_UI_ING);

				DialogManagement dialog = new DialogManagement(AddCamera.this, getString(R.string.message), getString(R.string.autobindingFail).replace("$mac_address", macFail), getString(R.string.ok), null);
				dialog.showDialog();
			}
			else {
				// When every checked camera was bound, a non-cancelable dialog finishes the
				// activity on OK, and the device list is marked for a forced update.
				AlertDialog.Builder builder = new AlertDialog.Builder(AddCamera.this , R.style.Oem_dialog);
				String msg = getString(R.string.success);
				builder.setTitle(getString(R.string.message));
				builder.setMessage(msg);
				builder.setCancelable(false);
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton)
					{
						finish();
					}
				});

				builder.create().show();
				DeviceList.forceUpdate = true;
			}
		}
	}

	class CameraStructure{
		String uid;
		String cid;
		String pid;
		String mac;
		String status = "idle"; // idle ; success ; fail
		public CameraStructure(String uid, String cid, String pid, String mac){
			this.uid = uid;
			this.cid = cid;
			this.pid = pid;
			this.mac = mac;
		}
	}

	/**
	 * Polls the finder once a second while it runs and re-parses only when the raw result string
	 * changes. It adds entries that have an empty uid and cid U01, and sends END after the finder
	 * stops.
	 */
	class AutoSearch extends Thread{
		public void run(){
			CameraFinder finder = new CameraFinder(AddCamera.this);
			// Starting from "[]" means an empty result is never parsed.
			String result = "[]";
			Set<String> listed = new HashSet<String>(); // sids listed: each result of the finder holds every camera found so far
			cameraList.clear();

			while(finder.getIsRunning()){
				if(!finder.getResult().equals(result)){
					result = finder.getResult();

					if (!result.equals("[]")) {
						try
						{
							JSONArray jsonArray = new JSONArray(result);

							for (int i=0; i<jsonArray.length(); i++) {
								JSONObject device = jsonArray.getJSONObject(i);
								String uid = device.getString("uid");
								String cid = device.getString("cid");
								String pid = device.getString("pid");
								// The device's sid is stored as the camera's mac and becomes the
								// autobind sid later.
								String mac = device.getString("sid");

								if(uid.equals("")){
									if (cid.equals("U01") && listed.add(mac)) {
										CameraStructure camera = new CameraStructure(uid, cid, pid, mac);
										cameraList.add(camera);
									}
								}
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
						}

						// ING is sent only once at least one camera is known, so the
						// "Searching..." row stays until then or until END.
						if(cameraList.size() > 0){
							updateUi(UPDATE_DEVICE_UI_ING);
						}
					}
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			updateUi(UPDATE_DEVICE_UI_END);
			Log.d("AutoSearch", "result: " + finder.getResult());
		}

		private void updateUi(int status){
			Message msg = mHandler.obtainMessage(status);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns true only when the server answers HTTP 200 with a JSON status that is neither "null"
	 * nor "false". Over https the username and password are sent URL-encoded; over http the
	 * username, a seconds timestamp as key, and the md5 of username + timestamp + password are
	 * sent instead.
	 */
	private boolean bindCamera(String cid, String pid, String mac) {
		boolean result = true;

		DefaultHttpClient httpclient;
		HttpGet request;
		if (SVA200Activity.httpsEnable) {
			httpclient = MySSLSocketFactory.createMyHttpClient();
			request = new HttpGet("https://" + SVA200Activity.satAddr +
					"/backstage_device.php?command=autobind" +
					"&cid=" + cid +
					"&pid=" + pid +
					"&sid=" + mac +
					"&oem_id=" + cid +
					"&user=" + Uri.encode(SVA200Activity.getUserName()) +
					"&pwd=" + Uri.encode(SVA200Activity.getPassword())
			);
		}
		else {
			httpclient = new DefaultHttpClient();
			// Milliseconds are divided down to whole seconds, so a clock of 12345678 ms gives the
			// key "12345".
			Long tsLong = System.currentTimeMillis() / 1000;
			String ts = tsLong.toString();
			String hash = SVA200Activity.md5(SVA200Activity.getUserName() + ts + SVA200Activity.getPassword());
			request = new HttpGet("http://" + SVA200Activity.satAddr +
					"/backstage_device.php?command=autobind&cid=" + cid + "&pid=" + pid + "&sid=" + mac + "&oem_id=" + cid +
					"&user=" + Uri.encode(SVA200Activity.getUserName()) + "&key=" + ts + "&hash=" + hash
			);
		}

		HttpParams httpParameters = new BasicHttpParams();
		// Both connecting and waiting for data give up after 5000 ms each, which surfaces as an
		// IOException below.
		int timeoutConnection = 5 * 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 5 * 1000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		httpclient.setParams(httpParameters);

		try {
			HttpResponse response = httpclient.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			// getString turns a JSON boolean into text, so {"status":false} fails here, and a
			// missing status key throws and also fails.
			if (response.getStatusLine().getStatusCode() == 200 && retSrc != null) {
				try {
					JSONObject json = new JSONObject(retSrc);
					String status = json.getString("status");
					if (status != null && !status.equals("null") && !status.equals("false")) ;
					else result = false;
				}
				catch (JSONException e) {
					e.printStackTrace();
					result = false;
				}
			}
			else result = false;
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			result = false;
		}
		catch (IOException e1) {
			e1.printStackTrace();
			result = false;
		}

		return result;
	}
}
