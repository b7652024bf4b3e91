/*
 * An adapter that binds a caller-owned list of maps, with keys name, mac, version, online,
 * buttonString and clickable, to firmware_item rows, each with an install button. A button click,
 * or updateAll for every online item not yet requested, marks the item's map as not clickable with
 * the install label and calls update(mac) on the hosting context. Both paths cast the context to
 * FirmwareUpdate, so the adapter must be created with one.
 */
package com.almevio.setting;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.almevio.common.OnOneOffClickListener;
import com.almevio.sva201.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FirmwareAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The caller's list itself; removeItem and the install paths change it in place.
	 */
	private ArrayList<HashMap<String, Object>> itemList;
	private Context mContext;
	/**
	 * Shared across getView calls and rebound to each row in turn, hence the captured copy in the
	 * click listener.
	 */
	private buttonViewHolder holder;
	/**
	 * The online label that an item's "online" text must equal exactly for updateAll to include
	 * it.
	 */
	private String onlineString;

	public FirmwareAdapter(Context c, ArrayList<HashMap<String, Object>> list) {
		onlineString = c.getString(R.string.p2pOnline);
		itemList = list;
		mContext = c;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return itemList.size();
	}

	public Object getItem(int position) {
		return itemList.get(position);
	}

	/**
	 * The id is the position, so after removeItem every later row's id shifts down by one.
	 */
	public long getItemId(int position) {
		return position;
	}

	public void removeItem(int position) {
		itemList.remove(position);
		notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		// A recycled row brings back the holder stored in its tag at creation, skipping the
		// lookups.
		if (convertView != null) {
			holder = (buttonViewHolder) convertView.getTag();
		}
		else {
			convertView = mInflater.inflate(R.layout.firmware_item, null);

			holder = new buttonViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.mac = (TextView) convertView.findViewById(R.id.mac);
			holder.mac.setTextColor(Color.GRAY);
			holder.version = (TextView) convertView.findViewById(R.id.version);
			holder.version.setTextColor(Color.GRAY);
			holder.online = (TextView) convertView.findViewById(R.id.online);
			holder.online.setTextColor(Color.GRAY);
			holder.button = (Button) convertView.findViewById(R.id.button);

			convertView.setTag(holder);
		}

		HashMap<String, Object> info = itemList.get(position);
		if (info != null) {
			holder.name.setText((String) info.get("name"));
			holder.mac.setText((String) info.get("mac"));
			holder.version.setText((String) info.get("version"));
			holder.online.setText((String) info.get("online"));
			holder.button.setText((String) info.get("buttonString"));
			// Each item must hold a non-null Boolean under "clickable", since unboxing null here
			// would throw.
			holder.button.setEnabled((Boolean) info.get("clickable"));

			// keep this row's holder; the field points at whichever row was bound last
			final buttonViewHolder rowHolder = holder;
			holder.button.setOnClickListener(new OnOneOffClickListener(1000) {
				public void onOneClick(View v) {
					// The item is fetched again by position when the button is clicked, not
					// captured when the row is bound.
					String mac = (String) itemList.get(position).get("mac");
					// The map records the request so the row stays disabled when it is rebound and
					// updateAll skips it.
					itemList.get(position).put("clickable", false);
					update(rowHolder, mac);
					reset();
				}
			});
		}

		return convertView;
	}

	private void update(buttonViewHolder holder, String mac) {
		// The disabled button marks the install as already requested, so a repeated click will
		// not send the same MAC twice; the item's "clickable" does so for a later updateAll.
		if (holder.button.isEnabled()) {
			holder.button.setEnabled(false);
			holder.button.setText(mContext.getString(R.string.fwBtnInstall));
			// update() on FirmwareUpdate receives one MAC for each request.
			FirmwareUpdate context = (FirmwareUpdate)(mContext);
			context.update(mac);
		}
	}

	public void updateAll() {
		for (int i = 0; i < itemList.size(); i++) {
			HashMap<String, Object> info = itemList.get(i);
			// An item is included only if its online text exactly matches the online label and
			// its install is not requested yet.
			if (info.get("online").equals(onlineString) && (Boolean) info.get("clickable")) {
				// Only the maps change here; notifyDataSetChanged below makes the views rebind and
				// pick up the new label and disabled state.
				info.put("clickable", false);
				info.put("buttonString", mContext.getString(R.string.fwBtnInstall));
				((FirmwareUpdate) mContext).update((String) info.get("mac"));
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Caches one row's views; it is stored as the row's tag so recycled rows can reuse it.
	 */
	private class buttonViewHolder {
		TextView version;
		TextView mac;
		TextView name;
		TextView online;
		Button button;
	}
}
