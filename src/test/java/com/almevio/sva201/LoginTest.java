package com.almevio.sva201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.deviceList.DeviceList;

import org.junit.Test;

public class LoginTest extends AppRun
{
	@Test
	public void loginShowsTheAccountsCameras() throws Exception
	{
		Activity login = launch();
		typeLogin(login, " demo ", "demo1234");
		DeviceList list = next(login, DeviceList.class);
		ListView rows = list.getListView();
		waitUntil(() -> rows.getAdapter().getCount() > 1);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
		{
			android.view.View row = rows.getAdapter().getView(i, null, rows);
			names.append(((TextView) row.findViewById(R.id.ItemWinName)).getText()).append('|');
		}
		System.out.println(names);
		assertTrue(names.toString(), names.toString().contains("Shared Camera"));
	}
}
