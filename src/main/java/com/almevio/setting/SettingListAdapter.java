/*
 * Fills the settings ListView from row maps, reusing inflated views through a holder kept in each
 * row's tag. getView reads an icon id, a name and a count from the row's map using the three keys
 * given to the constructor. It sets the icon and the name, and shows the count only when it is
 * positive.
 */
package com.almevio.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the settings list: from[0] is an icon (a drawable id) shown in to[0], from[1] the row's
 * name shown in to[1], from[2] a count shown in to[2] only when it is above 0.
 */
public class SettingListAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, Object>> mAppList;
	private Context mContext;
	private LayoutInflater mInflater;
	private int mResource;
	/**
	 * A single field shared across getView calls; it only carries the current row's views during
	 * one call.
	 */
	private settingViewHolder holder;
	private String[] keyString;
	private int[] valueViewID;

	private class settingViewHolder{
		ImageView itemIcon;
		TextView itemName;
		TextView updateNumber;
	}

	public SettingListAdapter(Context c, ArrayList<HashMap<String, Object>> appList, int resource, 
			String[] from, int[] to){
		mAppList = appList;
		mContext = c;
		mResource = resource;
		mInflater = (LayoutInflater)mContext.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Copies of the constructor arrays, so later changes to the caller's arrays do not change
		// which keys and views are used.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its holder in the tag, so the three findViewById lookups
		// run only once per inflated row.
		if(convertView != null){
			holder = (settingViewHolder)convertView.getTag();
		}else{
			convertView = mInflater.inflate(mResource, null);
			holder = new settingViewHolder();
			holder.itemIcon = (ImageView)convertView.findViewById(valueViewID[0]);
			holder.itemName = (TextView)convertView.findViewById(valueViewID[1]);
			holder.updateNumber = (TextView)convertView.findViewById(valueViewID[2]);
			convertView.setTag(holder);
		}

		HashMap<String, Object> appInfo = mAppList.get(position);
		if(appInfo != null) {
			int iconId = (Integer)appInfo.get(keyString[0]);
			// Every non-null row must hold an Integer under the count key, so a row with nothing
			// to show has to store 0 rather than leave the key out.
			int number = (Integer)appInfo.get(keyString[2]);
			holder.itemIcon.setImageResource(iconId);
			holder.itemName.setText((String)appInfo.get(keyString[1]));
			// For example, 3 shows "3", while 0 or a negative value sets the view to GONE. The
			// VISIBLE call restores a recycled row that hid its count before.
			if (number > 0) {
				holder.updateNumber.setText(String.valueOf(number));
				holder.updateNumber.setVisibility(View.VISIBLE);
			} else {
				holder.updateNumber.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
}
