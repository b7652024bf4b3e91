/*
 * Draws each row of the delete list from the row maps the activity passes in, reusing inflated row
 * views through a tag holder. The key and id arrays are copied and read by position: 0 is the
 * image, 1 the name, 2 the image type and 3 the status text. The id at position 2 is never looked
 * up. The data list itself is not copied, so removeItem also removes the row from the caller's
 * list.
 */
package com.almevio.deviceList;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.almevio.sva201.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DeleteDeviceAdapter extends BaseAdapter {

	private LayoutInflater mInflater; // 得到一个LayoutInfalter使用layout中定义文件
	private String[] listItemKey;
	private int[] listItemValue;
	private ArrayList<HashMap<String, Object>> listData;

	public DeleteDeviceAdapter(Context context, ArrayList<HashMap<String, Object>> listData, String[] listItemKey, int[] listItemValue) {
		this.listData = listData;
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listItemKey = new String[listItemKey.length];
		this.listItemValue = new int[listItemValue.length];
		System.arraycopy(listItemKey, 0, this.listItemKey, 0, listItemKey.length);
		System.arraycopy(listItemValue, 0, this.listItemValue, 0, listItemValue.length);
	}

	/**
	 * 绑定列表项控件的ViewHolder
	 */
	private class buttonViewHolder {
		ImageView snapshot;
		TextView deviceName;
		TextView connectStatus;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void removeItem(int index){
		listData.remove(index);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView already carries its holder as the tag; only a fresh inflation
		// looks the views up by id.
		buttonViewHolder holder;
		if(convertView != null){
			holder = (buttonViewHolder) convertView.getTag();
		}
		else
		{ 
			convertView = mInflater.inflate(R.layout.deleteitem, null);
			holder = new buttonViewHolder();
			holder.snapshot = (ImageView)convertView.findViewById(listItemValue[0]);//R.id.snapshot
			holder.deviceName = (TextView)convertView.findViewById(listItemValue[1]);//R.id.deviceName
			holder.connectStatus = (TextView)convertView.findViewById(listItemValue[3]); //R.id.connectStatus
			convertView.setTag(holder);
		}

		HashMap<String, Object> item = listData.get(position);
		if(item !=null) {
			String deviceName = (String)item.get(listItemKey[1]);
			String connectStatus = (String)item.get(listItemKey[3]);

			String type = (String)item.get(listItemKey[2]);
			// "int" means the snapshot value is an Integer drawable id; any other type is cast to
			// Bitmap.
			if(type.equals("int")){
				int drawableId = (Integer)item.get(listItemKey[0]); 

				holder.snapshot.setImageDrawable(holder.snapshot.getResources().getDrawable(drawableId)); 
			}
			else {
				Bitmap snapshot = (Bitmap)item.get(listItemKey[0]);
				holder.snapshot.setImageBitmap(snapshot);
			}

			holder.deviceName.setHeight(50);
			holder.deviceName.setGravity(Gravity.BOTTOM);
			holder.deviceName.setText(deviceName);
			// The checkbox below is set from the map on every call, so a recycled view never shows
			// the tick of its previous row. Rows without "checked" show unticked.
			holder.connectStatus.setText(connectStatus); 
			((CheckBox)convertView.findViewById(R.id.checkBoxDelete)).setChecked(Boolean.TRUE.equals(item.get("checked")));

		}

		return convertView;
	}
}
