/*
 * Fills a ListView from a list of row maps, reusing each row's inflated views through a holder
 * kept in the view's tag. getView looks up the map at the row's position, reads the icon id and
 * the text under the two keys given to the constructor, and sets them on the row's ImageView and
 * TextView.
 */
package com.almevio.eventList;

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
 * Rows of the event list: from[0] is the source icon (a drawable id) shown in to[0], from[1] the
 * event's text shown in to[1].
 */
public class EventListAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, Object>> mAppList;
	private Context mContext;
	private LayoutInflater mInflater;
	private int mResource;
	/**
	 * A single field shared across getView calls; it only carries the current row's views during
	 * one call.
	 */
	private eventViewHolder holder;
	private String[] keyString;
	private int[] valueViewID;

	private class eventViewHolder{
		ImageView eventIcon;
		TextView eventName;
	}

	public EventListAdapter(Context c, ArrayList<HashMap<String, Object>> appList, int resource, 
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
		// A recycled row already carries its holder in the tag, so findViewById runs only once per
		// inflated row.
		if(convertView != null){
			holder = (eventViewHolder)convertView.getTag();
		}else{
			// Inflated with no parent, so the row is not attached here; the ListView adds the
			// returned view itself.
			convertView = mInflater.inflate(mResource, null);
			holder = new eventViewHolder();
			holder.eventIcon = (ImageView)convertView.findViewById(valueViewID[0]);
			holder.eventName = (TextView)convertView.findViewById(valueViewID[1]);
			convertView.setTag(holder);
		}

		HashMap<String, Object> appInfo = mAppList.get(position);
		// For a null entry, the views are left as they are.
		if(appInfo != null) {
			// Every non-null row must hold an Integer under the icon key; the cast and unboxing
			// give no default value.
			int iconId = (Integer)appInfo.get(keyString[0]);
			holder.eventIcon.setImageResource(iconId);
			holder.eventName.setText((String)appInfo.get(keyString[1]));
		}
		return convertView;
	}
}
