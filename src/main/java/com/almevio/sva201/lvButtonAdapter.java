/*
 * A list adapter binds each row from a HashMap to an icon, a name and a status view, using key and
 * view-id arrays given to the constructor. Key positions mean: 0 icon, 1 name, 2 icon type, 3
 * status. Device rows get a quality button, which is active when the device offers more than one
 * RTSP stream URL. Tapping it either opens quality settings directly or, when options are enabled
 * and the device lists certain features, sets a camera type and starts CheckOnline. CheckOnline
 * waits for a P2P connection before opening an OEM-specific option screen. Placeholder rows for
 * adding a camera, a shared camera or an empty name get no button, and shared camera rows are
 * disabled.
 */
package com.almevio.sva201;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceStructure;
import com.almevio.deviceList.OptionSetting;
import com.almevio.deviceList.OptionSetting2;
import com.almevio.deviceList.OptionSettingInterface;
import com.almevio.deviceList.OptionSettingInterface.CameraType;
import com.almevio.deviceList.QualitySetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class lvButtonAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, Object>> mAppList;
	private Context mContext;
	private LayoutInflater mInflater;
	private buttonViewHolder holder;
	/**
	 * Parallel to keyString by index; getView reads view ids 0, 1 and 3.
	 */
	private String[] keyString;
	private int[] valueViewID;

	/**
	 * Cached child views stored in each row's tag, so recycled rows skip the findViewById lookups.
	 */
	private class buttonViewHolder{
		ImageView appIcon;
		TextView appName;
		TextView appStatus;
	}

	public lvButtonAdapter(Context c, ArrayList<HashMap<String, Object>> appList, int resource, 
			String[] from, int[] to){
		mAppList = appList;
		mContext = c;
		mInflater = (LayoutInflater)mContext.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		keyString = new String[from.length];
		valueViewID = new int[to.length];
		// The arrays are copied, so later changes by the caller do not affect the adapter.
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
		
		// The isOptionEnable field is declared lower down, but its initializer still runs before
		// this constructor body, so it starts false and only this line can set it true.
		if (mContext.getString(R.string.optionEnable).equals("true")) {
			isOptionEnable = true;
		}
	}

	@Override
	public int getCount() {
		return mAppList.size();
	}
	

	@Override
	public Object getItem(int position) {
		return mAppList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		boolean enable = true;
		HashMap<String, Object> appInfo = mAppList.get(position);
		if(appInfo != null) {
			String aname = (String)appInfo.get(keyString[1]);
		    if (aname.equals(DeviceList.SHARED_CAMERA)) {
		    	enable = false;
		    }
		}
		return enable;
	}
	
    public void removeItem(int position){
		mAppList.remove(position);
		notifyDataSetChanged();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view brings its own holder from its tag; the holder field always refers to
		// the row being bound.
		if(convertView != null){
			holder = (buttonViewHolder)convertView.getTag();
		}else{
			convertView = mInflater.inflate(R.layout.lvitem, null);
			holder = new buttonViewHolder();
			holder.appIcon = (ImageView)convertView.findViewById(valueViewID[0]);
			holder.appName = (TextView)convertView.findViewById(valueViewID[1]);
			holder.appStatus = (TextView)convertView.findViewById(valueViewID[3]);
			convertView.setTag(holder);
		}

		HashMap<String, Object> appInfo = mAppList.get(position);
		if(appInfo != null) {
			String aname = (String)appInfo.get(keyString[1]);
			String astatus = (String)appInfo.get(keyString[3]);

			// The icon type "int" means key 0 holds a drawable resource id; any other value means
			// it holds a Bitmap.
			String adrawabletype=(String)appInfo.get(keyString[2]);
			if(adrawabletype.equals("int")){
				int iconId = (Integer)appInfo.get(keyString[0]);
				holder.appIcon.setImageDrawable(holder.appIcon.getResources().getDrawable(iconId));
			}else {
				Bitmap bitmap = (Bitmap)appInfo.get(keyString[0]);
				holder.appIcon.setImageBitmap(bitmap);
			}
			
			holder.appName.setText(aname);
			holder.appStatus.setText(astatus);
			
			final ImageView imageQuality = (ImageView) convertView.findViewById(R.id.imageViewQuality);
			TextView textName = (TextView) convertView.findViewById(R.id.ItemWinName);
			TextView textStatus = (TextView) convertView.findViewById(R.id.ItemWinStatus);			
			
			// Listeners are cleared because a recycled view may still carry the handlers of a
			// device row.
			if (aname.equals(DeviceList.ADD_CAMERA) || aname.equals(DeviceList.SHARED_CAMERA) || aname.equals("")) {
					imageQuality.setImageResource(R.drawable.transparent);
					imageQuality.setOnClickListener(null);
					imageQuality.setOnTouchListener(null);
					imageQuality.setClickable(false);
					textStatus.setHeight(0);
					textStatus.setGravity(Gravity.BOTTOM);
					textStatus.setVisibility(View.GONE);
					textName.setHeight(50);
					textName.setGravity(Gravity.BOTTOM);
			} else {
				// Visibility and height are restored because a recycled view may have been a
				// placeholder row with its status hidden.
				textName.setHeight(50);
				textName.setGravity(Gravity.BOTTOM);
				textStatus.setMinHeight(0);
				textStatus.setMaxHeight(Integer.MAX_VALUE);
				textStatus.setVisibility(View.VISIBLE);
	    		// Device rows must store their DeviceStructure under the key "device".
	    		final DeviceStructure deviceStructure = (DeviceStructure) mAppList.get(position).get("device");
				if (checkQualityEnable(deviceStructure)) {
					imageQuality.setImageResource(R.drawable.quality);
					imageQuality.setOnClickListener(new View.OnClickListener() {
				    	public void onClick(View view) {
				    		final String uid = deviceStructure.deviceUid;
				    		if (uid != null && !uid.equals("")) {
				    			if (!isOptionEnable) {
					    			startAc(QualitySetting.class, uid);
				    			} else {
				    				// Features are lower-cased with Locale.US. Fisheye takes
				    				// precedence over on_cam, and a device with only
				    				// extra-settings is treated as COMMON.
				    				String features = deviceStructure.features.toLowerCase(Locale.US);
				    				if (features.contains("extra-settings") || features.contains("fisheye_multiwindow") || features.contains("on_cam")) {
				    					if (features.contains("fisheye_multiwindow")) {
				    						OptionSettingInterface.setCameraType(CameraType.FISHEYE);
				    					} else if (features.contains("on_cam")) {
				    						OptionSettingInterface.setCameraType(CameraType.ON_CAM);
				    					} else {
				    						OptionSettingInterface.setCameraType(CameraType.COMMON);
				    					}
				    					
				    					// Only a deviceOnline value of 1 counts as online; an
				    					// offline device skips the connection wait and gets the
				    					// offline message.
				    					boolean deviceOnline = true;
				    					if (deviceStructure.deviceOnline != 1) {
				    						deviceOnline = false;
				    					}
				    					new CheckOnline(uid, deviceOnline).execute();				    					
				    				} else {
				    					startAc(QualitySetting.class, uid);
				    				}
				    			}
				    		}
				    	}
					});
					imageQuality.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View view, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									imageQuality.setImageResource(R.drawable.quality_click);
									break;
								case MotionEvent.ACTION_UP:
									imageQuality.setImageResource(R.drawable.quality);
									break;
							default:
								break;
							}
							// Returning false lets the click listener still receive the tap after
							// the image is swapped.
							return false;
						}
					});
				} else {
					imageQuality.setImageResource(R.drawable.quality_disabled);
					imageQuality.setOnTouchListener(null);
					// The disabled icon stays clickable, but taps do nothing.
					imageQuality.setOnClickListener(new View.OnClickListener() {
				    	public void onClick(View view) {
				    	}
					});
				}
		    }    
	    }
		return convertView;
	}
	
	
	/**
	 * Shows a blocking progress dialog while waiting for the P2P connection to this uid, then
	 * opens the option screen or shows an error.
	 */
	private class CheckOnline extends AsyncTask<Integer, Void, Void> {
		boolean isConnected = false;
		boolean deviceOnline = false;
		String uid;
		
		public CheckOnline(String uid, boolean deviceOnline) {
			this.uid = uid;
			this.deviceOnline = deviceOnline;
		}

		ProgressDialog connectingDialog;
		
	    @Override
		protected void onPreExecute() {
	    	connectingDialog = new ProgressDialog(mContext, R.style.Oem_dialog);
	    	connectingDialog.setTitle(mContext.getString(R.string.p2pConnecting));
	    	connectingDialog.setMessage(mContext.getString(R.string.wait));
	    	connectingDialog.setIndeterminate(true);
	    	connectingDialog.setCancelable(false);
	    	connectingDialog.show();
		}
	    
	    @Override
		protected Void doInBackground(Integer... position) {
	    	int count = 0;
	    	checkConnection();
	    	// After the first check, up to 11 more checks 1 second apart, so about 11 seconds at
	    	// most; the loop does not run for offline devices.
	    	while (deviceOnline && count < 11 && !isConnected) {
	    		try {
    				Thread.sleep(1000);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
	    		count++;
    			checkConnection();
	    	}
	    	
			return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	connectingDialog.dismiss();
	    	// Checked in order: offline, then connected, then failure. A connected device whose
	    	// oemId is not H02, H03 or S02 gets neither a screen nor a message.
	    	if (!deviceOnline) {					    					
	    		DialogManagement dialog = new DialogManagement(mContext, mContext.getString(R.string.message), mContext.getString(R.string.deviceOffline), mContext.getString(R.string.ok), null);
	    		dialog.showDialog();
	    	} else if (isConnected) {
	    		if (SVA200Activity.oemId != null &&
	    				(SVA200Activity.oemId.equals("H02") || SVA200Activity.oemId.equals("H03"))) {
			    	startAc(OptionSetting.class, uid);
	    		} else if ("S02".equals(SVA200Activity.oemId)) {
					startAc(OptionSetting2.class, uid);
	    		}
	    	} else {
	    		DialogManagement dialog = new DialogManagement(mContext, mContext.getString(R.string.message), mContext.getString(R.string.connectFail), mContext.getString(R.string.ok), null);
	    		dialog.showDialog();
	    	}
	    }
	    
		/**
		 * With no P2P manager the device always counts as not connected, so the wait runs its full
		 * count.
		 */
		private void checkConnection() {
			if (DeviceList.p2pManager != null) {
				if (DeviceList.p2pManager.getConnectionStatus(uid)) {
					isConnected = true;
				} else {
					isConnected = false;
				}
			} else {
				isConnected = false;
			}
		}
	}
	
	/**
	 * The target activity receives the device uid as the "uid" extra.
	 */
	private void startAc(Class<?> cls, String uid) {
		Intent intent = new Intent(mContext, cls);
		intent.putExtra("uid", uid);
    	mContext.startActivity(intent);
	}
	
	private boolean isOptionEnable = false;
	
	/**
	 * For example, with rtspQualityEnabled set, a high URL, a low URL and a null medium URL, the
	 * count is 2 and the button is enabled; with only a high URL it stays disabled.
	 */
	private boolean checkQualityEnable(DeviceStructure deviceStructure) {
		boolean isEnable = false;
	    
		// enabled only when more than one stream quality is available
	    if (deviceStructure.rtspQualityEnabled) {
			int qualityNum = 0;
			if (deviceStructure.rtspUrlHigh != null && !deviceStructure.rtspUrlHigh.equals("")) {
				qualityNum ++;
			}
			if (deviceStructure.rtspUrlMedium != null && !deviceStructure.rtspUrlMedium.equals("")) {
				qualityNum ++;
			}
			if (deviceStructure.rtspUrlLow != null && !deviceStructure.rtspUrlLow.equals("")) {
				qualityNum ++;
			}
			
			if (qualityNum > 1) {
				isEnable = true;
			}
	    }
		return isEnable;
	}
}
