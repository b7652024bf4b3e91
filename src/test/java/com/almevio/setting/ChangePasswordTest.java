package com.almevio.setting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.deviceList.DeviceList;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import org.junit.Test;

public class ChangePasswordTest extends AppRun
{
	/** Logs in as demo (remembered) and opens Setting, Account. */
	private Activity openAccountSetting(Activity login) throws Exception
	{
		((CheckBox) login.findViewById(R.id.cbRemember)).performClick();
		typeLogin(login, "demo", "demo1234");
		DeviceList list = next(login, DeviceList.class);
		leave(login);
		Setting setting = openSettings(list);
		ListView rows = setting.getListView();
		View account = rows.getAdapter().getView(0, null, rows);
		assertEquals(setting.getString(R.string.satAccountSetting), ((TextView) account.findViewById(R.id.itemName)).getText().toString());
		rows.performItemClick(account, 0, 0);
		return next(setting, SatSetting.class);
	}

	private static void type(Activity satSetting, String password, String confirm)
	{
		((EditText) satSetting.findViewById(R.id.editTextPassword)).setText(password);
		((EditText) satSetting.findViewById(R.id.editTextConfirm)).setText(confirm);
	}

	@Test
	public void changedPasswordIsTheOnlyOneThatLogsIn() throws Exception
	{
		Activity satSetting = openAccountSetting(launch());
		assertEquals("demo", ((EditText) satSetting.findViewById(R.id.editTextUser)).getText().toString());
		type(satSetting, "new_pass1", "new_pass1");
		tap(satSetting.findViewById(R.id.buttonApply));
		assertEquals(satSetting.getString(R.string.passwordChanged), dialogMessage());
		assertEquals("new_pass1", sat.get("account.demo.pwd"));
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		Activity login = next(satSetting, SVA200Activity.class);
		assertEquals("demo", ((EditText) login.findViewById(R.id.editName)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.editPW)).getText().toString());
		typeLogin(login, "demo", "demo1234");
		assertEquals(login.getString(R.string.loginFail), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		((EditText) login.findViewById(R.id.editPW)).setText("new_pass1");
		tap(login.findViewById(R.id.buttonLogin));
		next(login, DeviceList.class);
	}

	@Test
	public void mismatchedOrBadlyFormedPasswordIsRefused() throws Exception
	{
		Activity satSetting = openAccountSetting(launch());
		type(satSetting, "new_pass1", "new_pass2");
		tap(satSetting.findViewById(R.id.buttonApply));
		assertEquals(satSetting.getString(R.string.passwordNotMatch), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		type(satSetting, "new pass", "new pass");
		tap(satSetting.findViewById(R.id.buttonApply));
		assertEquals(satSetting.getString(R.string.passwordNotMatch), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("demo1234", sat.get("account.demo.pwd"));
	}
}
