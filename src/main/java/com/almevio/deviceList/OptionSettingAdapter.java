/*
 * Binds the settings screen's row list to option_item views, showing an arrow image for IMAGE rows
 * and a switch for SWITCH rows. Views are reused through a holder stored in each view's tag.
 * Switch taps reach the owning activity as the row label, through one listener shared by all
 * switches.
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

public class OptionSettingAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * The same list object the activity rebuilds. getCount and getView read it live.
	 */
	List<OptionSetting.OptionListItem> list;
	
	// buttonViewHolder object
	private buttonViewHolder holder;
	
	private Context context;

	public OptionSettingAdapter(Context context, List<OptionSetting.OptionListItem> list){
		this.context = context;
		this.list = list;
		inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public  Object getItem(int position){
		return list.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	/**
	 * Removes the row from the shared list, so the activity's list loses it too.
	 */
	public void removeItem(int position){
		list.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A recycled view already carries its holder and listener in its tag, so only new views
		// look up their children and attach the listener.
		if (convertView != null){
			holder = (buttonViewHolder) convertView.getTag();
		}else{
			convertView = inflater.inflate(R.layout.option_item, null);
			holder = new buttonViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.itemName);
			holder.image = (ImageView) convertView.findViewById(R.id.itemImage);
			holder.mySwitch = (Switch) convertView.findViewById(R.id.itemSwitch);
			holder.mySwitch.setOnClickListener(mySwitchOnClickListener);
			convertView.setTag(holder);
		}
		
		OptionSetting.OptionListItem item = list.get(position);		
		if(item != null){
			holder.name.setText(item.name);
			if(item.itemType == OptionSetting.ItemType.IMAGE){
				holder.image.setImageResource(item.imageSource);
				// A recycled view may come from the other kind of row, so each kind shows its own
				// widget again and hides the other.
				holder.image.setVisibility(View.VISIBLE);
				holder.mySwitch.setVisibility(View.GONE);
			}else {
				holder.image.setVisibility(View.GONE);
				holder.mySwitch.setVisibility(View.VISIBLE);
				// The label is stored on the switch so the click listener can tell which setting
				// was tapped.
				holder.mySwitch.setTag(item.name);
				// The checked state is set from the item on every bind, so a recycled switch never
				// keeps another row's state.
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

	/**
	 * One listener is shared by every switch. It casts context to OptionSetting, so this adapter
	 * works only when that activity is its context.
	 */
	private OnOneOffClickListener mySwitchOnClickListener = new OnOneOffClickListener(1000){
		@Override
		public void onOneClick(View v) {
			((OptionSetting)context).mySwitchClickFunction(String.valueOf(v.getTag()));
			reset();
		}		
	};
}
