/*
 * Lists the settings entries as ListItem objects, each carrying its own action, and shows them
 * through SettingListAdapter. Clicks are resolved by position against the same list, so rows and
 * actions stay aligned only while the adapter is built from it in order. onResume rebuilds the
 * adapter so that the firmware row's update count is current. It also opens the firmware update
 * screen once when the launching intent carries the "FWUP" command.
 */
package com.almevio.setting;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Setting extends ListActivity {

	List<ListItem> list = new ArrayList<ListItem>();
	InfoSystem infoSystem;
	/**
	 * Row of the firmware update entry, used only to place the update count badge.
	 */
	int fwUpdateIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		infoSystem = new InfoSystem(this);
		infoSystem.start();

		setContentView(R.layout.listview);
		setList();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	};

	private void setList(){

		list.add(new ListItem( getString(R.string.satAccountSetting) ) {
			@Override
			public void execute() {
				// Opens a screen only for the two known login types; any other value does nothing.
				if (SVA200Activity.loginType.equals("SAT_LOGIN"))
					openActivity(SatSetting.class);
				else if (SVA200Activity.loginType.equals("GOOGLE_LOGIN"))
					openActivity(UnlinkGoogle.class);
			}
		});

		if (SVA200Activity.googleEnable) {
			list.add(new ListItem( getString(R.string.googleAccountSetting) ) {
				@Override
				public void execute() {
					openActivity(GoogleInfo.class);
				}
			});

			// Firmware update follows account, the optional Google entry and notices, so its index
			// is 3 with the Google row and 2 without it.
			fwUpdateIndex = 3;
		}else {
			fwUpdateIndex = 2;
		}

		list.add(new ListItem( getString(R.string.noticeSetting)) {
			@Override
			public void execute() {
				openActivity(NotificationSetting.class);
			}
		});
		list.add(new ListItem( getString(R.string.firmwareUpdate) ) {
			@Override
			public void execute() {
				openActivity(FirmwareUpdate.class);
			}
		});
		list.add(new ListItem( getString(R.string.versionInfo) ) {
			@Override
			public void execute() {
				openActivity(VersionInfo.class);
			}
		});
		list.add(new ListItem( getString(R.string.contactUs) ) {
			@Override
			public void execute() {
				sendMail();
			}
		});
		list.add(new ListItem( getString(R.string.support) ) {
			@Override
			public void execute() {
				openActivity(Feedback.class);
			}
		});
	}

	private void openActivity(Class<?> c){
		Intent intent = new Intent(this, c);
		startActivity(intent);
	}

	public void setSettingList() {
		ListView listView = (ListView) findViewById(android.R.id.list);
		ArrayList<HashMap<String, Object>> remoteWindowItem = new ArrayList<HashMap<String, Object>>();

		// Only the row at fwUpdateIndex gets FirmwareUpdate.getDeviceNum(); every other row gets
		// 0.
		for (int i=0; i<list.size();i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemName", list.get(i).name);
			map.put("itemImage", R.drawable.enter);
			if (i == fwUpdateIndex)
				map.put("updateNumber", FirmwareUpdate.getDeviceNum());
			else
				map.put("updateNumber", 0);
			remoteWindowItem.add(map);
		}
		SettingListAdapter listItemAdapter = new SettingListAdapter(this,
				remoteWindowItem, R.layout.lvitem, new String[] { "itemImage",
						"itemName", "updateNumber" }, new int[] {
						R.id.itemImage, R.id.itemName, R.id.updateNumber});
		listView.setAdapter(listItemAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The adapter rows were built from list in the same order, so position indexes this list
		// directly.
		ListItem item = list.get(position);
		item.execute();
	}

	private void sendMail() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.supportMailAddress)});
	    startActivity(i);
	}

	@Override
	protected void onResume() {
		super.onResume();

		setSettingList();

		checkNotification();
	}

	private void checkNotification(){
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			String cmd = extras.getString("cmd");

			if (cmd != null && cmd.equals("FWUP")) {
				// getExtras returns a copy, so the cleared command must be written back into the
				// intent. This keeps later resumes from reopening firmware update.
				extras.putString("cmd", null);
				getIntent().putExtras(extras);
				Intent intent = new Intent(this, FirmwareUpdate.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * A row's label plus the action run when it is tapped.
	 */
	abstract class ListItem {
		String name;
		public ListItem(String name){
			this.name = name;
		}

		public abstract void execute();

	}


}
