/*
 * Backs a settings list where each row shows an item's name and, depending on its type, either an
 * image or a switch. Rows are inflated once and reused through a holder kept in the view's tag,
 * which getView loads into the shared holder field before filling it from the list item. Switch
 * rows carry the item name as the switch's tag, and one click listener passes that name to the
 * hosting SystemSetting activity, so the context given to the constructor must be that activity.
 */
package com.almevio.deviceList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.almevio.common.OnOneOffClickListener;
import com.almevio.sva201.R;

import java.util.List;

public class SystemSettingAdapter extends BaseAdapter {
	List<SystemSetting.SystemListItem> list;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Overwritten on every getView call; it only holds the row currently being bound.
	 */
	private buttonViewHolder holder;

	public SystemSettingAdapter(Context context,
			List<SystemSetting.SystemListItem> list) {
		this.context = context;
		this.list = list;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after removeItem.
		return position;
	}

	/**
	 * Changes the list passed to the constructor, which the caller also holds, then redraws the
	 * rows.
	 */
	public void removeItem(int location) {
		list.remove(location);
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView != null) {
			holder = (buttonViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.option_item, null);
			holder = new buttonViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.itemName);
			holder.image = (ImageView) convertView.findViewById(R.id.itemImage);
			holder.mySwitch = (Switch) convertView.findViewById(R.id.itemSwitch);
			// Attached once per inflated row; one listener serves every row because it reads the
			// item name from the clicked switch's tag.
			holder.mySwitch.setOnClickListener(mySwitchOnClickListener);
			convertView.setTag(holder);
		}
		
		SystemSetting.SystemListItem item = list.get(position);
		if (item != null) {
			holder.name.setText(item.name);
			if(item.itemType == OptionSetting.ItemType.IMAGE) {
				holder.image.setImageResource(item.imageSource);
				// A recycled row may have hidden its image for a switch item, so each kind shows
				// its own widget again and hides the other.
				holder.image.setVisibility(View.VISIBLE);
				holder.mySwitch.setVisibility(View.GONE);
			} else {
				holder.image.setVisibility(View.GONE);
				holder.mySwitch.setVisibility(View.VISIBLE);
				// The listener reports this tag, so it must be set on every bind or a reused
				// switch would report the previous item's name.
				holder.mySwitch.setTag(item.name);
				holder.mySwitch.setChecked(item.switchOn);
			}
		}

		return convertView;
	}

	private class buttonViewHolder {
		TextView name;
		ImageView image;
		Switch mySwitch;
	}

	private OnOneOffClickListener mySwitchOnClickListener = new OnOneOffClickListener(1000) {
		public void onOneClick(View v) {
			((SystemSetting) context).mySwitchClickFunction(String.valueOf(v.getTag()));
			reset();
		}
	};

}
