package com.almevio.openId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.almevio.deviceList.DeviceList;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GoogleOpenIdTest extends AppRun
{
	@Test
	public void webSignInLogsInToTheSatAccount() throws Exception
	{
		launch();
		GoogleOpenId web = Robolectric.buildActivity(GoogleOpenId.class).setup().get();
		WebView view = (WebView) shadowOf(web).getContentView();
		String chooser = shadowOf(view).getLastLoadedUrl();
		assertTrue(chooser, chooser.startsWith("http://" + SVA200Activity.oemHost + "/google_openid.php?oem_id="));
		tapLink(view, chooser, showPage(view), "demo@example.com");
		showPage(view);
		next(web, DeviceList.class);
		assertEquals(SVA200Activity.googleLogin, SVA200Activity.loginType);
		assertEquals("demo", SVA200Activity.getUserName());
		assertEquals("demo1234", SVA200Activity.getPassword());
	}

	@Test
	public void googleAccountWithoutSatAccountIsToldOnTheLoginScreen() throws Exception
	{
		Activity login = launch();
		leave(login); // covered by the web sign-in, as the host does
		ActivityController<GoogleOpenId> openId = Robolectric.buildActivity(GoogleOpenId.class).setup();
		WebView view = (WebView) shadowOf(openId.get()).getContentView();
		String chooser = shadowOf(view).getLastLoadedUrl();
		tapLink(view, chooser, showPage(view), "bob@example.com");
		showPage(view);
		waitUntil(() -> openId.get().isFinishing());
		assertNull(shadowOf(openId.get()).getNextStartedActivity());
		openId.pause().stop(); // the host brings the login screen back
		comeBack(login);
		openId.destroy();
		assertEquals(login.getString(R.string.googleLoginFail), dialogMessage());
	}

	/** Taps the page's link with that text: the WebView goes there unless its client takes the URL. */
	private static void tapLink(WebView view, String pageUrl, String html, String text) throws Exception
	{
		Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(html);
		assertTrue(html, link.find());
		String url = new URL(new URL(pageUrl), link.group(1).replace("&amp;", "&")).toString();
		if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url))
			view.loadUrl(url);
	}
}
