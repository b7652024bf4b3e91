/*
 * Shows the logged-in account's cameras and routes taps, menu items and notification commands to
 * the matching screens. onCreate starts the shared P2pManager once, binds listViewData to an
 * lvButtonAdapter and registers a broadcast receiver. updateDeviceUi rebuilds the rows from
 * DeviceListStructure.deviceList; it is called on resume, on the broadcast, and from the
 * background tasks. Two static flags, forceUpdate and checkDeviceOnline, are set elsewhere and
 * used up in onResume, where they choose between a single reload through UpdateDevice and repeated
 * polling through CheckDeviceOnline.
 */
package com.almevio.deviceList;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.almevio.addCamera.AddCamera;
import com.almevio.common.LogManager;
import com.almevio.common.Logout2root;
import com.almevio.p2pData.P2pManager;
import com.almevio.setting.InfoSystem;
import com.almevio.setting.Setting;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;
import com.almevio.sva201.lvButtonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.videolan.vlc.android.TabView;

/**
 * The device list every login lands on: one row per DeviceListStructure.deviceList entry, same index.
 */
public class DeviceList extends ListActivity {

	public static String ADD_CAMERA;
	/**
	 * Compared with deviceName in updateDeviceUi: a device with this name gets a transparent icon
	 * and no status text.
	 */
	public static String SHARED_CAMERA;
	/**
	 * Static, so it outlives this activity; updateDeviceUi checks it for null before asking for a
	 * connection status.
	 */
	public static P2pManager p2pManager = null;
	public static boolean forceUpdate = false;
	public static boolean checkDeviceOnline = false;
	// milliseconds
	public static int liveConnectingTimeout = 30000;

	/**
	 * Any broadcast of this action makes the receiver redraw the list from the current deviceList.
	 * The receiver is registered without a permission in onCreate and removed in onDestroy.
	 */
	private static final String UPDATE_DEVICE_ACTION = "com.syvavio.deviceList.updateDeviceReceiver.BROADCAST_ACTION";

	/**
	 * Menu item ids; onOptionsItemSelected dispatches on these values.
	 */
	private static final int MENU_SETTING = Menu.FIRST;
	private static final int MENU_DELETE = Menu.FIRST + 1;
	private static final int MENU_REFRESH = Menu.FIRST + 2;

	/**
	 * The adapter is given this instance; updateDeviceUi clears and refills it rather than
	 * replacing it, so the adapter keeps seeing the current rows.
	 */
	private ArrayList<HashMap<String, Object>> listViewData = new ArrayList<HashMap<String, Object>>();
	private lvButtonAdapter listItemAdapter;
	private UpdateDeviceReceiver updateDeviceReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);

		// one manager for the whole login; Logout2root stops it and sets it back to null
		if (p2pManager == null) {
			p2pManager = new P2pManager(getApplicationContext());
			p2pManager.start();
		}

		// Keys and view ids are parallel arrays. updateDeviceUi stores "int" under ItemCloseWin
		// when ItemImage holds a drawable id, and "bmp" when ItemImage holds the device's
		// snapshot.
		listItemAdapter = new lvButtonAdapter(
				this,
				listViewData,
				R.layout.lvitem,
				new String[]{"ItemImage", "ItemWinName", "ItemCloseWin", "ItemWinStatus"},
				new int[]{R.id.ItemImage, R.id.ItemWinName, R.id.ItemCloseWin, R.id.ItemWinStatus}
				);
		setListAdapter(listItemAdapter);

		updateDeviceReceiver = new UpdateDeviceReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UPDATE_DEVICE_ACTION);
		// Registered for the activity's whole life, not only while it is resumed, so a broadcast
		// also rebuilds the list while another screen is on top.
		registerReceiver(updateDeviceReceiver, intentFilter);

		// checkNotification clears the notification extras on the intent, so a notification is
		// acted on only once.
		checkNotification();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume, so the list is portrait whatever the previous screen allowed.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		LogManager.addLog("DeviceList onResume");

		if (checkDeviceOnline) {
			// the bound cameras are watched until online; this also reloads the list
			checkDeviceOnline = false;
			// Dropping forceUpdate here means a pending plain reload is skipped when both flags
			// are set, since CheckDeviceOnline reloads the list anyway.
			forceUpdate = false;
			new CheckDeviceOnline().execute();
		}
		else if (forceUpdate) {
			forceUpdate = false;
			// UpdateDevice runs in the background. updateDeviceUi below shows the current data at
			// once, and the reloaded data arrives later.
			new UpdateDevice(this).execute();
		}

		updateDeviceUi();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(updateDeviceReceiver);
		super.onDestroy();
	}

	public void updateDeviceUi() {
		// Cleared here, so CheckDeviceOnline's progress step redraws only when a later
		// GetDeviceList run sets the flag again.
		GetDeviceList.isChange = false;
		listViewData.clear();

		for (int i = 0; i < DeviceListStructure.deviceList.size(); i++) {
			DeviceStructure device = DeviceListStructure.deviceList.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("ItemWinName", device.deviceName);
			map.put("device", device);
			map.put("ItemWinStatus", "");

			// Index 0 always gets the add-camera icon and no status text, whatever its device
			// fields hold; its deviceName is still used as the row text.
			if (i == 0) {
				map.put("ItemImage", R.drawable.icon_add_camera);
				map.put("ItemCloseWin", "int");
			}
			else if (device.deviceName.equals(SHARED_CAMERA)) {
				map.put("ItemImage", R.drawable.transparent);
				map.put("ItemCloseWin", "int");
			}
			else if (device.deviceOnline == 1) {
				// With no snapshot yet, the generic camera icon is used; otherwise the snapshot
				// object itself is stored, and ItemCloseWin becomes "bmp".
				if (device.snapshot == null) {
					map.put("ItemImage", R.drawable.icon_camera2);
					map.put("ItemCloseWin", "int");
				}
				else {
					map.put("ItemImage", device.snapshot);
					map.put("ItemCloseWin", "bmp");
				}
				// The status text depends on whether P2pManager holds a connection to deviceUid.
				// For example, a camera with deviceOnline 1 but no P2P link yet shows
				// p2pConnecting.
				if (p2pManager != null && p2pManager.getConnectionStatus(device.deviceUid)) {
					map.put("ItemWinStatus", getString(R.string.p2pOnline));
				}
				else {
					map.put("ItemWinStatus", getString(R.string.p2pConnecting));
				}
			}
			else {
				// Any deviceOnline other than 1, such as 0, is treated as offline and gets the
				// grey icon and p2pOffline.
				map.put("ItemImage", R.drawable.icon_camera_g_android2);
				map.put("ItemCloseWin", "int");
				map.put("ItemWinStatus", getString(R.string.p2pOffline));
			}

			listViewData.add(map);
		}

		// The receiver, onResume and the AsyncTask's progress and post steps all call
		// updateDeviceUi on the UI thread, which this call needs.
		listItemAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Position equals the deviceList index, because updateDeviceUi adds exactly one row per
		// device, in order.
		if (position == 0) {
			startActivity(new Intent(this, AddCamera.class));
		}
		else {
			openDevice(position);
		}
	}

	private void openDevice(int index) {
		// Only online devices open. TabView receives the list index as datumIndex, not the device
		// object.
		if (DeviceListStructure.deviceList.get(index).deviceOnline == 1) {
			Intent intent = new Intent(this, TabView.class);
			intent.putExtra("datumIndex", index);
			startActivity(intent);
		}
		else {
			new DialogManagement(this, getString(R.string.message), getString(R.string.deviceOffline), getString(R.string.ok), null).showDialog();
		}
	}

	/**
	 * A login started from a notification hands on its device and command, as NotificationProcess does.
	 */
	private void checkNotification() {
		Bundle bundle = getIntent().getExtras();
		// Only a launch intent carrying isNotification=true is handled; every other launch returns
		// here.
		if (bundle == null || !bundle.getBoolean("isNotification", false)) return;

		String deviceUid = bundle.getString("deviceUid");
		String cmd = bundle.getString("cmd");

		// The flag and values are cleared on the intent, so reaching checkNotification again with
		// this intent does nothing.
		bundle.putBoolean("isNotification", false);
		bundle.putString("deviceUid", null);
		bundle.putString("cmd", null);
		getIntent().putExtras(bundle);

		// DVEV and DOOR open the device with the matching uid, and INUP opens Setting with cmd
		// FWUP; any other cmd does nothing beyond the clearing above.
		if ("DVEV".equals(cmd) || "DOOR".equals(cmd)) {
			int index = -1;
			for (int i = 0; i < DeviceListStructure.deviceList.size(); i++) {
				// If deviceUid is null, equals is false for every device, index stays -1, and the
				// deviceNotMatch dialog is shown.
				if (DeviceListStructure.deviceList.get(i).deviceUid.equals(deviceUid)) {
					index = i;
					break;
				}
			}
			if (index == -1) {
				new DialogManagement(this, getString(R.string.notice), getString(R.string.deviceNotMatch), getString(R.string.ok), null).showDialog();
			}
			else {
				openDevice(index);
			}
		}
		else if ("INUP".equals(cmd)) {
			InfoSystem.resetInfoSystemTime();
			Intent intent = new Intent(this, Setting.class);
			intent.putExtra("cmd", "FWUP");
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SETTING, Menu.NONE, R.string.setting);
		menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.deleteCamera);
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SETTING:
				startActivity(new Intent(this, Setting.class));
				return true;
			case MENU_DELETE:
				startActivity(new Intent(this, DeleteDevice.class));
				return true;
			case MENU_REFRESH:
				// A manual refresh always reloads, regardless of forceUpdate.
				new UpdateDevice(this).execute();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not finish this activity directly; it hands over to Logout2root.
		new Logout2root(this);
	}

	private class UpdateDeviceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateDeviceUi();
		}
	}

	/**
	 * Reloads the list until every camera bound in AddCamera is online: 10 tries, 3 s apart,
	 * as RegisterCamera does for one camera.
	 */
	private class CheckDeviceOnline extends AsyncTask<Void, Void, Void> {
		/**
		 * A copy of the MACs that AddCamera collected. The shared list is cleared on the UI thread
		 * in onPreExecute, so later bindings start a fresh list.
		 */
		List<String> macList;
		WifiManager wifiMan;

		@Override
		protected void onPreExecute() {
			macList = new ArrayList<String>(AddCamera.addCameraList);
			AddCamera.addCameraList.clear();
			wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// At most 10 rounds: 10 logins with 9 sleeps of 3 s between them, so about 27 s plus
			// request time when a camera never comes online.
			for (int count = 0; count < 10; count++) {
				// Each round logs in again with the stored credentials, which refreshes
				// DeviceListStructure.deviceList.
				GetDeviceList task = new GetDeviceList(DeviceList.this, SVA200Activity.getUserName(), SVA200Activity.getPassword(), wifiMan, false, SVA200Activity.loginType);
				task.login();
				// publishProgress lets onProgressUpdate redraw on the UI thread while this loop
				// keeps running.
				publishProgress();

				if (isAllOnline()) break;

				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			LogManager.addLog("DeviceList, checkDeviceOnline end");
			return null;
		}

		/**
		 * Returns true when every collected MAC matches, ignoring case, a device with deviceOnline
		 * == 1. An empty macList returns true at once, so the loop stops after the first login.
		 */
		private boolean isAllOnline() {
			for (String mac : macList) {
				boolean isOnline = false;
				for (int i = 0; i < DeviceListStructure.deviceList.size(); i++) {
					DeviceStructure device = DeviceListStructure.deviceList.get(i);
					if (device.deviceMac.equalsIgnoreCase(mac) && device.deviceOnline == 1) {
						isOnline = true;
						break;
					}
				}
				if (!isOnline) return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Redraws only when the last GetDeviceList run set isChange; updateDeviceUi clears it
			// again.
			if (GetDeviceList.isChange) updateDeviceUi();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Always redraws at the end, whether or not every camera came online.
			updateDeviceUi();
		}
	}
}
