package com.almevio.addCamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the found cameras: from[0] is the camera icon (a drawable id) shown in to[0], from[1]
 * the text shown in to[1], to[2] the CheckBox that shows the row's check in the ListView, which
 * AddCamera reads. A row without an icon
 * ("Searching...", "No result.", the blank last row) is no camera: it shows no CheckBox and
 * cannot be clicked.
 */
public class AutobindingListAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, Object>> mAppList;
	private Context mContext;
	private LayoutInflater mInflater;
	private int mResource;
	private cameraViewHolder holder;
	private String[] keyString;
	private int[] valueViewID;

	private class cameraViewHolder{
		ImageView cameraIcon;
		TextView cameraName;
		CheckBox checkBox;
	}

	public AutobindingListAdapter(Context c, ArrayList<HashMap<String, Object>> appList, int resource, 
			String[] from, int[] to){
		mAppList = appList;
		mContext = c;
		mResource = resource;
		mInflater = (LayoutInflater)mContext.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		keyString = new String[from.length];
		valueViewID = new int[to.length];
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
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

	/**
	 * Only rows whose map holds an icon id are cameras. Null maps and text-only rows cannot be
	 * clicked, so they can never be checked.
	 */
	@Override
	public boolean isEnabled(int position) {
		HashMap<String, Object> appInfo = mAppList.get(position);
		return appInfo != null && appInfo.get(keyString[0]) != null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds its views in its tag. A new row is inflated and its views
		// are looked up only once.
		if(convertView != null){
			holder = (cameraViewHolder)convertView.getTag();
		}else{
			convertView = mInflater.inflate(mResource, null);
			holder = new cameraViewHolder();
			holder.cameraIcon = (ImageView)convertView.findViewById(valueViewID[0]);
			holder.cameraName = (TextView)convertView.findViewById(valueViewID[1]);
			holder.checkBox = (CheckBox)convertView.findViewById(valueViewID[2]);
			convertView.setTag(holder);
		}

		HashMap<String, Object> appInfo = mAppList.get(position);
		if(appInfo != null) {
			Integer iconId = (Integer)appInfo.get(keyString[0]);
			holder.cameraName.setText((String)appInfo.get(keyString[1]));
			// The check state lives in the ListView, not in the row map, so a recycled row must be
			// reset from it every time.
			holder.checkBox.setChecked(((ListView) parent).isItemChecked(position));
			if (iconId != null) {
				holder.cameraIcon.setImageResource(iconId);
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				// Cleared so that a recycled row does not keep the icon of the camera it showed
				// before.
				holder.cameraIcon.setImageDrawable(null);
				holder.checkBox.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
}
