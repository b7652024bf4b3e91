/*
 * Lets the user tick devices from the shared device list and delete them on the server. onCreate
 * and onResume both rebuild listViewData from DeviceListStructure.deviceList. Row clicks flip a
 * "checked" flag in each row map, and the delete button counts those flags before asking for
 * confirmation. Confirming runs DeleteTask, which sends one HTTP GET per ticked device off the UI
 * thread; on success it starts UpdateDeleteDevice and rebuilds the list, otherwise it shows a
 * failure dialog. Cancel opens DeviceList.
 */
package com.almevio.deviceList;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DeleteDevice extends ListActivity {

	private ListView listView ;
	/**
	 * One map per shown row, keyed "deviceName", "deviceUid", "snapshot", "imageType",
	 * "connectStatus" and, once clicked, "checked". Positions match list rows, not deviceList
	 * indices, because some devices are skipped.
	 */
	private ArrayList<HashMap<String, Object>> listViewData ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deleteview);
		listView = (ListView)findViewById(android.R.id.list);
		Button btnDelete = (Button)findViewById(R.id.btnDelete);
		Button btnCancel = (Button)findViewById(R.id.btnCancel);

		updateDeviceUi();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The checkbox is toggled here and its new state is stored in the row map. The
				// adapter redraws recycled row views from that "checked" value, so a state kept
				// only in the view would be lost on scroll.
				CheckBox select = (CheckBox)((ViewGroup)view).findViewById(R.id.checkBoxDelete);
				select.setChecked(!select.isChecked());
				listViewData.get(position).put("checked", select.isChecked());
			}
		});

		btnDelete.setOnClickListener(new OnOneOffClickListener(1000) {

			@Override
			public void onOneClick(View v) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(DeleteDevice.this, R.style.Oem_dialog);
				alertDialog.setTitle(getString(R.string.message));

				// With nothing ticked, only an info dialog is shown. Otherwise the positive button
				// carries the cancel label and does nothing, while the negative button carries the
				// ok label and starts the deletion.
				if(checkSelectCount() > 0)
				{
					alertDialog.setMessage(R.string.deleteConfirm);
					alertDialog.setPositiveButton(R.string.cancel, cancelClick);
					alertDialog.setNegativeButton(R.string.ok, okClick);

				}
				else
				{
					alertDialog.setMessage(R.string.autobindingNoSelect);
					alertDialog.setPositiveButton(R.string.ok, cancelClick);
				}

				alertDialog.show();
				reset();
			}
		});

		btnCancel.setOnClickListener(new OnOneOffClickListener(1000) {

			@Override
			public void onOneClick(View v) {
				Intent intent = new Intent(DeleteDevice.this, DeviceList.class);
				startActivity(intent);
				reset();
			}
		});
	}


	/**
	 * Counts rows whose "checked" value is Boolean.TRUE; rows never clicked have no such key and
	 * count as unticked.
	 */
	private int checkSelectCount()
	{
		int selectCount = 0;

		for(int i = 0; i < listViewData.size(); i++){
			if(Boolean.TRUE.equals(listViewData.get(i).get("checked")))
				selectCount ++;
		}

		return selectCount;
	}


	DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			DeleteTask deleteTask = new DeleteTask();
			deleteTask.execute();

		}
	};


	DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};


	/**
	 * status is written in doInBackground and read in onPostExecute, which AsyncTask runs on the
	 * UI thread after the background step ends.
	 */
	class DeleteTask extends AsyncTask<Void,Void,Void>{

		boolean status = false;

		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			status = deleteSelected();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(status) {
				UpdateDeleteDevice updateDeleteDevice = new UpdateDeleteDevice(DeleteDevice.this) ;
				updateDeleteDevice.execute() ;
				updateDeviceUi();
			}
			else
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(DeleteDevice.this, R.style.Oem_dialog);
				alertDialog.setTitle(getString(R.string.message));
				alertDialog.setMessage(R.string.deleteFail);
				alertDialog.setPositiveButton(R.string.ok, cancelClick);
				alertDialog.show();
			}
		}
	}


	/**
	 * Sends a delete request for each ticked row in order and stops at the first response that is
	 * not 200. The result is the status of the last request made, and it is false when nothing was
	 * ticked. An exception ends the loop and returns status as it stood, so an earlier success can
	 * still yield true.
	 */
	public boolean deleteSelected()
	{
		boolean status = false ;

		try {
			for(int i = 0; i < listViewData.size(); i++){
				if(Boolean.TRUE.equals(listViewData.get(i).get("checked"))) { // 判斷是否有選取
					String deviceUid = (String)listViewData.get(i).get("deviceUid");
					DefaultHttpClient hc ; 
					String strUrl;
					// The HTTPS form sends the user and password URL-encoded in the query. The
					// plain HTTP form instead sends the current Unix time in seconds as key, plus
					// the md5 helper's result over user name, key and password as hash; for
					// example, 12345678 ms gives key "12345".
					if (SVA200Activity.httpsEnable)
					{
						hc = MySSLSocketFactory.createMyHttpClient() ;
						strUrl = "https://"+SVA200Activity.satAddr+"/backstage_device.php?command=delete"
								+"&uid="+deviceUid
								+"&user="+Uri.encode(SVA200Activity.getUserName())
								+"&pwd="+Uri.encode(SVA200Activity.getPassword());
					}
					else 
					{
						hc = new DefaultHttpClient() ;
						String key = "" + (System.currentTimeMillis() / 1000L) ;

						String hash = SVA200Activity.md5(SVA200Activity.getUserName() + key + SVA200Activity.getPassword()) ;

						strUrl = "http://" + SVA200Activity.satAddr + "/backstage_device.php?command=delete"+
								"&uid="+deviceUid+
								"&user="+Uri.encode(SVA200Activity.getUserName())+
								"&key="+key+
								"&hash="+hash ;
					}

					// conn time out
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					int timeoutConnection = 5*1000;
					// Both the connect timeout and the read timeout are 5000 ms per request, set
					// on each new client before it executes.
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT)
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 5*1000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					hc.setParams(httpParameters);

					Log.d("DeleteDevice","delete uid=" +deviceUid);
					HttpGet req = new HttpGet(strUrl) ;
					HttpResponse res = hc.execute(req) ;
					status = true;
					if(res.getStatusLine().getStatusCode() != 200) {
						status = false;
						break ;
					}

				}
			}
		}
		catch(IllegalArgumentException e) {
			Log.e("DeleteDevice", "" + e.getMessage()) ;
			e.printStackTrace() ;
		}
		catch(IOException e) {
			Log.e("DeleteDevice", "" + e.getMessage()) ;
			e.printStackTrace() ;
		}
		return status;
	}


	/**
	 * Rebuilds listViewData from scratch, which clears all ticks, and installs a new adapter over
	 * it. Index 0 of deviceList is never shown. Entries whose name is the ADD_CAMERA or
	 * SHARED_CAMERA object by reference, shared-mode devices and "nvr" services are left out.
	 */
	public void updateDeviceUi(){
		GetDeviceList.isChange = false;
		int deviceCount = DeviceListStructure.deviceList.size();
		listViewData = new ArrayList<HashMap<String, Object>>();

		for(int i=1 ; i<deviceCount ; i++) { // index 0 is skipped

			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("deviceName", DeviceListStructure.deviceList.get(i).deviceName);
			map.put("connectStatus", "");
			map.put("deviceUid", DeviceListStructure.deviceList.get(i).deviceUid);

			if( DeviceListStructure.deviceList.get(i).deviceName == DeviceList.ADD_CAMERA ||
					DeviceListStructure.deviceList.get(i).deviceName == DeviceList.SHARED_CAMERA ||
					DeviceListStructure.deviceList.get(i).deviceMode == DeviceStructure.DeviceMode.DEVICE_MODE_SHARED ||
					DeviceListStructure.deviceList.get(i).serviceType.equals("nvr")){
			}
			else{
				// deviceOnline 1 shows the stored snapshot, or a camera icon id when that is null,
				// plus the P2P connection state. Any other value shows the grey icon and the
				// offline text. "imageType" tells the adapter whether "snapshot" holds a drawable
				// id or a Bitmap.
				if(DeviceListStructure.deviceList.get(i).deviceOnline == 1) {
					if(DeviceListStructure.deviceList.get(i).snapshot == null) {
						map.put("snapshot", R.drawable.icon_camera2);
						map.put("imageType", "int");
					}
					else {
						map.put("snapshot", DeviceListStructure.deviceList.get(i).snapshot);
						map.put("imageType", "bmp");
					}
					if(DeviceList.p2pManager.getConnectionStatus(DeviceListStructure.deviceList.get(i).deviceUid) == true) {
						map.put("connectStatus", getString(R.string.p2pOnline));
					}
					else {
						map.put("connectStatus", getString(R.string.p2pConnecting));
					}
				}
				else {
					map.put("snapshot", R.drawable.icon_camera_g_android2);
					map.put("imageType", "int");
					map.put("connectStatus", getString(R.string.p2pOffline));
				}

				listViewData.add(map);
			}
		}


		DeleteDeviceAdapter listItemAdapter = new DeleteDeviceAdapter(
				this, // context
				listViewData, // ArrayList<HashMap<String, Object>> data
				new String[]{"snapshot", "deviceName", "imageType", "connectStatus"},  // String[] from
				new int[]{R.id.snapshot, R.id.deviceName, R.id.imageType, R.id.connectStatus}  // int[] to
				);

		listView.setAdapter(listItemAdapter);
	}


	@Override
	protected void onResume() {
		// Portrait is requested and the list is rebuilt on every resume, which also clears any
		// ticks left from before.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		LogManager.addLog("Delete Device onResume");
		updateDeviceUi();
		super.onResume();
	}

}
