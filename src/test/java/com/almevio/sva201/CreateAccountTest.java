/*
 * Tests the account-creation screen, which is opened from the login screen's Create button. The
 * first test fills a valid form and ticks the privacy box. It expects a success dialog whose OK
 * closes the screen, the server to hold the new account's e-mail, and the login screen to come
 * back filled in and able to log in. The second test opens the privacy text, then walks each form
 * rule and a server refusal, each of which must produce exactly one dialog message.
 */
package com.almevio.sva201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.EditText;

import com.almevio.deviceList.DeviceList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CreateAccountTest extends AppRun
{
	/**
	 * Overwrites all four text fields on each call, so each check starts from a full new set of
	 * values; the privacy box is left as it was.
	 */
	private static void fill(Activity create, String user, String password, String confirm, String mail)
	{
		((EditText) create.findViewById(R.id.editTextCreateUser)).setText(user);
		((EditText) create.findViewById(R.id.editTextCreatePassword)).setText(password);
		((EditText) create.findViewById(R.id.editTextCreateConfirm)).setText(confirm);
		((EditText) create.findViewById(R.id.editTextCreateMail)).setText(mail);
	}

	/** Presses Apply and returns the message it leads to, closing that message. */
	private static String apply(Activity create) throws Exception
	{
		tap(create.findViewById(R.id.buttonCreateApply));
		// The message must be read before the dialog is closed; pressing the positive button
		// leaves the creation screen open for the next fill.
		String message = dialogMessage();
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		return message;
	}

	@Test
	public void createdAccountCanLogIn() throws Exception
	{
		Activity login = launch();
		login.findViewById(R.id.buttonCreate).performClick();
		CreateAccount create = next(login, CreateAccount.class);
		// Pauses the login screen while the form is used, so comeBack below resumes it as a return
		// from account creation.
		leave(login);
		fill(create, "bob_1", "bobpass", "bobpass", "bob+cam@example.com");
		((CheckBox) create.findViewById(R.id.checkBoxPrivacy)).performClick();
		tap(create.findViewById(R.id.buttonCreateApply));
		assertEquals(create.getString(R.string.accountCreated), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(create.isFinishing());
		// The '+' in the address reaches the server unchanged.
		assertEquals("bob+cam@example.com", sat.get("account.bob_1.email"));

		comeBack(login);
		// After creation the login fields hold the new name and password, so logging in needs no
		// typing.
		assertEquals("bob_1", ((EditText) login.findViewById(R.id.editName)).getText().toString());
		assertEquals("bobpass", ((EditText) login.findViewById(R.id.editPW)).getText().toString());
		tap(login.findViewById(R.id.buttonLogin));
		DeviceList list = next(login, DeviceList.class);
		// A new account has no cameras, so the list shows only the add-camera row.
		assertEquals(login.getString(R.string.addCamera), LoginTest.rows(list));
	}

	@Test
	public void formChecksAndServerRefusalShowTheirMessages() throws Exception
	{
		Activity login = launch();
		login.findViewById(R.id.buttonCreate).performClick();
		CreateAccount create = next(login, CreateAccount.class);

		tap(create.findViewById(R.id.textViewPrivacy));
		// Builds the expected text the same way the dialog does, by parsing the English privacy
		// asset as HTML, so the test does not fix its wording.
		InputStream in = create.getAssets().open("privacy/en");
		ByteArrayOutputStream privacy = new ByteArrayOutputStream();
		in.transferTo(privacy);
		in.close();
		assertEquals(Html.fromHtml(privacy.toString(StandardCharsets.UTF_8.name())).toString(), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		// Checks come in this order. An empty name gives inputUsername. An empty password with a
		// filled confirm gives passwordNotMatch. An empty mail gives inputValidEmail. A space in
		// the name gives inputValidUsername. The three-letter "bob" gives inputValidPassword.
		// Differing confirm gives passwordNotMatch. "bob@example" gives inputValidEmail. A valid
		// form with the box unticked gives need2checkPrivacy.
		fill(create, "", "bobpass", "bobpass", "bob@example.com");
		assertEquals(create.getString(R.string.inputUsername), apply(create));
		fill(create, "bob_1", "", "bobpass", "bob@example.com");
		assertEquals(create.getString(R.string.passwordNotMatch), apply(create));
		fill(create, "bob_1", "bobpass", "bobpass", "");
		assertEquals(create.getString(R.string.inputValidEmail), apply(create));
		fill(create, "bob 1", "bobpass", "bobpass", "bob@example.com");
		assertEquals(create.getString(R.string.inputValidUsername), apply(create));
		fill(create, "bob_1", "bob", "bob", "bob@example.com");
		assertEquals(create.getString(R.string.inputValidPassword), apply(create));
		fill(create, "bob_1", "bobpass", "bobpas5", "bob@example.com");
		assertEquals(create.getString(R.string.passwordNotMatch), apply(create));
		fill(create, "bob_1", "bobpass", "bobpass", "bob@example");
		assertEquals(create.getString(R.string.inputValidEmail), apply(create));
		fill(create, "bob_1", "bobpass", "bobpass", "bob@example.com");
		assertEquals(create.getString(R.string.need2checkPrivacy), apply(create));

		((CheckBox) create.findViewById(R.id.checkBoxPrivacy)).performClick();
		fill(create, "alice", "bobpass", "bobpass", "bob@example.com");
		// The server refuses "alice"; the message is accountCreateFail, a space, then the server's
		// reason.
		assertEquals(create.getString(R.string.accountCreateFail) + " Name already in use", apply(create));
		// After a refusal the screen stays open so the form can be corrected.
		assertFalse(create.isFinishing());
	}
}
