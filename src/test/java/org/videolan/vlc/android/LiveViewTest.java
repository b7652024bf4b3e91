/*
 * Drives a camera's live view end to end: it logs in, opens a camera from DeviceList into
 * TabView's live tab, and checks what the user sees against what the servers inherited as sat and
 * cameras received. The helpers find views in the overlay windows held by the live view's window
 * manager, read which drawable a button shows, and list the RTSP streams LibVLC reported in its
 * log. Each test that opens a camera keeps its TabView in the tabs field, which turn() and the
 * back steps use; turn() passes a new configuration to TabView and to every tab activity.
 */
package org.videolan.vlc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.OptionSetting;
import com.almevio.deviceList.QualitySetting;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;
import com.almevio.sva201.SurfaceShadow;
import com.almevio.sva201.TabActivityShadows;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.videolan.libvlc.LibVLC;

import standin.CameraServer;

/** The live view of a camera, from the device list, against the SAT and camera stand-ins and the LibVLC stand-in. */
public class LiveViewTest extends AppRun
{

	/**
	 * Set by open() and used by later steps of the same test; it holds the last TabView opened.
	 */
	private TabView tabs;

	/** Taps the camera's row once it is online and returns its live view, the tab TabView opens on. */
	private TabLiveView open(DeviceList list, String name) throws Exception
	{
		ListView rows = list.getListView();
		waitUntil(() -> status(rows, name).equals(list.getString(R.string.p2pOnline)));
		tapRow(rows, rowOf(rows, name));
		tabs = next(list, TabView.class);
		// TabView.currentTab is a static field, so this checks the tab chosen by this open.
		assertEquals("live", TabView.currentTab);
		return (TabLiveView) tabs.getCurrentActivity();
	}

	private static String status(ListView rows, String name)
	{
		// Builds the row through the adapter, so the status can be read even for a row that is off
		// screen.
		return ((TextView) rows.getAdapter().getView(rowOf(rows, name), null, rows).findViewById(R.id.ItemWinStatus)).getText().toString();
	}

	/** The view with this id in the live view's overlay windows. */
	private static View overlay(TabLiveView live, int id)
	{
		// Returns the view from the first window that holds the id; if none holds it, the test
		// fails with the id's resource name.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(live.getWindowManager())).getViews())
		{
			View view = window.findViewById(id);
			if (view != null)
				return view;
		}
		throw new AssertionError("no overlay holds " + live.getResources().getResourceEntryName(id));
	}

	/** Waits until the live view reports the picture: the function bar shows. */
	private static void waitPlaying(TabLiveView live) throws InterruptedException
	{
		waitUntil(() -> overlay(live, R.id.buttonPtz).isShown());
	}

	private static String title(TabLiveView live)
	{
		return ((TextView) live.findViewById(R.id.playerTitleTextView)).getText().toString();
	}

	/** The drawable resource the view shows as its background or image. */
	private static int shown(View view)
	{
		// Prefers an ImageView's drawable and falls back to the background; getCreatedFromResId
		// gives the resource the drawable was loaded from, which the tests compare with R.drawable
		// values.
		return shadowOf(view instanceof ImageView && ((ImageView) view).getDrawable() != null ? ((ImageView) view).getDrawable() : view.getBackground())
				.getCreatedFromResId();
	}

	/** The streams the player put out video of, without their credentials. */
	private static List<String> played()
	{
		List<String> mrls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LibVLC"))
			if (item.msg.contains(" for rtsp://") && item.msg.startsWith("event 0x112"))
				mrls.add(item.msg.replaceFirst("^.* for rtsp://[^@]*@", "rtsp://"));
		return mrls;
	}

	/** Lets the host's main looper and the live view's threads run for a while. */
	private static void idle(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		// Measured on the wall clock, not the looper's, so the live view's own threads get real
		// time to run.
		waitUntil(() -> System.currentTimeMillis() >= end);
	}

	private static File[] dcimPictures()
	{
		// Only names of eight digits, a dash, six digits and .png count; listFiles gives null when
		// the folder is missing, which becomes an empty array.
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles((dir, name) -> name.matches("\\d{8}-\\d{6}\\.png"));
		return files == null ? new File[0] : files;
	}

	@Test
	public void aCameraOpensOnItsLiveTabAndPlays() throws Exception
	{
		TabLiveView live = open(logIn("demo", "demo1234"), "Front Door");
		// TabView holds three tabs, and at the default quality the player is given the camera's
		// low stream only.
		assertEquals(3, tabs.getTabWidget().getTabCount());
		waitPlaying(live);
		assertEquals("Front Door", title(live));
		assertEquals(Arrays.asList("rtsp://127.0.0.1:18554/video.h264.lo"), played());
	}

	@Test
	public void aCameraThatDoesNotAnswerTimesOutAndARetryNegotiatesAgain() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		waitUntil(() -> status(list.getListView(), "Front Door").equals(list.getString(R.string.p2pOnline)));
		// Counted before the cameras stop, so the last assertion shows at least one new tunnel
		// request after the failure.
		int tunnels = sat.requests("/sat_sdk/tunnel"); // the session dropped at the failure is negotiated anew, during the wait or at the retry
		cameras.stop();
		TabLiveView live = open(list, "Front Door");
		idle(20000); // the live view waits 41 s for a picture
		assertEquals(live.getString(R.string.bufferingTimeout), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		// After the timeout dialog the function bar stays hidden, since no picture came.
		assertFalse(overlay(live, R.id.buttonPtz).isShown());

		cameras = CameraServer.start(sat);
		// Tapping the third tab is the retry; it must reach playing against the restarted camera
		// server.
		tap(tabs.getTabWidget().getChildAt(2));
		waitPlaying(live);
		assertTrue(sat.requests("/sat_sdk/tunnel") > tunnels);
	}

	@Test
	public void thePreviewDrawsTheCamerasSnapshotsAndAloneCountsAsPlaying() throws Exception
	{
		// Hall has a high stream only: at the low quality the player is given no stream
		TabLiveView live = open(logIn("alice", "alice5678"), "Hall");
		waitPlaying(live);
		assertEquals("Hall", title(live));
		// No stream was played, yet waitPlaying passed: the preview's snapshots alone bring up the
		// function bar.
		assertEquals(Arrays.asList(), played());
		View preview = overlay(live, R.id.surfaceViewMotionJpeg);
		assertTrue(preview.isShown());
		Bitmap frame = ((SurfaceShadow) Shadow.extract(preview)).frame();
		assertNotNull(frame);
		// SurfaceShadow sizes its buffer from a fixed size if one is set, else from the view, so
		// matching sizes show the frame was drawn at the view's size.
		assertEquals(preview.getWidth(), frame.getWidth());
		assertEquals(preview.getHeight(), frame.getHeight());
	}

	@Test
	public void qualityOffersTheCamerasStreamsAndTheLiveViewPlaysTheChosenOne() throws Exception
	{
		// an OEM build whose cameras with extra settings have their quality among the camera options
		System.setProperty("sat.oem", "H02");
		DeviceList list = logIn("demo", "demo1234");
		ListView rows = list.getListView();

		// getChildAt uses the adapter position as a child index, which holds only while the list
		// shows its first rows.
		tap(rows.getChildAt(rowOf(rows, "Garage")).findViewById(R.id.imageViewQuality));
		OptionSetting options = next(list, OptionSetting.class);
		waitUntil(() -> options.getListView().getAdapter() != null);
		// Row 5 of the options opens QualitySetting, as the next call checks.
		tapRow(options.getListView(), 5);
		QualitySetting garage = next(options, QualitySetting.class);
		CheckedTextView medium = (CheckedTextView) garage.findViewById(R.id.checkedTextViewMedium);
		// For Garage, medium cannot be chosen and is greyed, high can be chosen, and low is the
		// current choice.
		assertFalse(medium.isClickable());
		assertEquals(Color.GRAY, medium.getCurrentTextColor());
		assertTrue(garage.findViewById(R.id.checkedTextViewHigh).isClickable());
		assertTrue(((CheckedTextView) garage.findViewById(R.id.checkedTextViewLow)).isChecked());
		// Two back presses return through OptionSetting to the device list.
		garage.onBackPressed();
		back(garage, options);
		options.onBackPressed();
		back(options, list);

		tap(rows.getChildAt(rowOf(rows, "Front Door")).findViewById(R.id.imageViewQuality));
		QualitySetting frontDoor = next(list, QualitySetting.class);
		assertTrue(frontDoor.findViewById(R.id.checkedTextViewMedium).isClickable());
		tap(frontDoor.findViewById(R.id.checkedTextViewHigh));
		tap(frontDoor.findViewById(R.id.buttonApply));
		back(frontDoor, list);
		// The choice is kept in MyPrefsFile under deviceData as a JSON array; its first entry is
		// Front Door's, and choosing High stored quality 1.
		JSONArray kept = new JSONArray(list.getSharedPreferences("MyPrefsFile", 0).getString("deviceData", ""));
		assertEquals("Z01K7Q4M2P8X", kept.getJSONObject(0).getString("uid"));
		assertEquals(1, kept.getJSONObject(0).getInt("quality"));

		waitPlaying(open(list, "Front Door"));
		// Opening Front Door afterwards plays its high stream.
		assertEquals(Arrays.asList("rtsp://127.0.0.1:18554/video.h264.hi"), played());
	}

	@Test
	public void snapshotsSaveThePictureUnderDcimOrSayThereIsNoSdCard() throws Exception
	{
		DeviceList list = logIn("alice", "alice5678");
		TabLiveView live = open(list, "Lobby");
		waitPlaying(live);
		tap(overlay(live, R.id.buttonSnap));
		// External storage is not mounted at first, so the snapshot gives the noSdCard dialog and
		// writes nothing.
		assertEquals(live.getString(R.string.noSdCard), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, dcimPictures().length);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(overlay(live, R.id.buttonSnap));
		waitUntil(() -> dcimPictures().length == 1);
		BufferedImage player = ImageIO.read(dcimPictures()[0]);
		assertEquals(640, player.getWidth()); // the player's frame
		// Deleted so the later wait for one picture counts only the preview's snapshot.
		assertTrue(dcimPictures()[0].delete());

		tabs.onBackPressed();
		back(tabs, list);
		live = open(list, "Hall");
		waitPlaying(live);
		Bitmap frame = ((SurfaceShadow) Shadow.extract(overlay(live, R.id.surfaceViewMotionJpeg))).frame();
		tap(overlay(live, R.id.buttonSnap));
		waitUntil(() -> dcimPictures().length == 1);
		BufferedImage preview = ImageIO.read(dcimPictures()[0]);
		// With no stream playing, the snapshot is taken from the preview, at the size of its last
		// frame.
		assertEquals(frame.getWidth(), preview.getWidth());
		assertEquals(frame.getHeight(), preview.getHeight());
	}

	@Test
	public void ptzArrowsHomeAndZoomGoToTheCameraOverTheControlSocket() throws Exception
	{
		TabLiveView live = open(logIn("demo", "demo1234"), "Front Door");
		waitPlaying(live);
		// TabLiveView.socket is static; the arrows are tapped only once it is connected.
		waitUntil(() -> TabLiveView.socket != null && TabLiveView.socket.isConnect());
		assertFalse(overlay(live, R.id.imageButtonPtzUp).isShown());
		tap(overlay(live, R.id.buttonPtz));
		// Turning PTZ on swaps the button to ptz_click and shows the arrows and zoom buttons.
		assertEquals(R.drawable.ptz_click, shown(overlay(live, R.id.buttonPtz)));
		assertTrue(overlay(live, R.id.imageButtonPtzUp).isShown());
		assertTrue(overlay(live, R.id.imageButtonZoomIn).isShown());

		int[] buttons = {R.id.imageButtonPtzLeftUp, R.id.imageButtonPtzUp, R.id.imageButtonPtzRightUp, R.id.imageButtonPtzLeft, R.id.imageButtonPtzHome,
				R.id.imageButtonPtzRight, R.id.imageButtonPtzLeftDown, R.id.imageButtonPtzDown, R.id.imageButtonPtzRightDown, R.id.imageButtonZoomIn,
				R.id.imageButtonZoomOut};
		for (int i = 0; i < buttons.length; i++)
		{
			int sent = i + 1;
			// Each click waits for its own command to arrive, so the camera's list follows the
			// order of the buttons.
			overlay(live, buttons[i]).performClick();
			waitUntil(() -> cameras.received(FRONT_DOOR).size() == sent);
		}
		assertEquals(Arrays.asList("rpt,-100,100,", "rpt,0,100,", "rpt,100,100,", "rpt,-100,0,", "pt,0,0,", "rpt,100,0,", "rpt,-100,-100,", "rpt,0,-100,",
				"rpt,100,-100,", "zoom,100,", "zoom,-100,"), cameras.received(FRONT_DOOR));
		// The settings agree with relative moves summed after home sets 0,0: pan 100-100+100 =
		// 100, tilt -100-100-100 = -300, zoom 100-100 = 0.
		assertEquals("100", cameras.setting(FRONT_DOOR, "pan"));
		assertEquals("-300", cameras.setting(FRONT_DOOR, "tilt"));
		assertEquals("0", cameras.setting(FRONT_DOOR, "zoom"));

		tap(overlay(live, R.id.buttonPtz));
		assertFalse(overlay(live, R.id.imageButtonPtzUp).isShown());
	}

	@Test
	public void volumeMutesAndRestoresThePlayer() throws Exception
	{
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Set before the live view opens; the level read after playing is the one unmuting must
		// bring back.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0); // the phone's music volume is up
		TabLiveView live = open(logIn("demo", "demo1234"), "Front Door");
		waitPlaying(live);
		int music = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertEquals(R.drawable.volume, shown(overlay(live, R.id.buttonVolume)));

		tap(overlay(live, R.id.buttonVolume));
		// Muting sets LibVLC's volume to 0 and shows the silent icon; the next tap restores the
		// level read before.
		assertEquals(0, LibVLC.getInstance().getVolume());
		assertEquals(R.drawable.silent, shown(overlay(live, R.id.buttonVolume)));

		tap(overlay(live, R.id.buttonVolume));
		assertEquals(music, LibVLC.getInstance().getVolume());
		assertEquals(R.drawable.volume, shown(overlay(live, R.id.buttonVolume)));
	}

	@Test
	public void theMicrophoneSendsULawAudioToTheCameraWhileOn() throws Exception
	{
		TabLiveView live = open(logIn("demo", "demo1234"), "Front Door");
		waitPlaying(live);
		// the sender opens with one silent packet of 8000 samples
		waitUntil(() -> cameras.audioBytes(FRONT_DOOR) == 8000);
		idle(1000);
		// A second later there are still 8000 bytes: with the microphone off nothing follows the
		// opening packet.
		assertEquals(8000, cameras.audioBytes(FRONT_DOOR));

		tap(overlay(live, R.id.buttonMicrophone));
		assertEquals(R.drawable.microphone_click, shown(overlay(live, R.id.buttonMicrophone)));
		// With the microphone on, at least two more packets arrive, 24000 bytes in all.
		waitUntil(() -> cameras.audioBytes(FRONT_DOOR) >= 8000 * 3);

		tap(overlay(live, R.id.buttonMicrophone));
		assertEquals(R.drawable.microphone, shown(overlay(live, R.id.buttonMicrophone)));
		idle(1000);
		long sent = cameras.audioBytes(FRONT_DOOR);
		idle(1000);
		// Off again: the count stops growing and stays a whole number of 8000-byte packets.
		assertEquals(sent, cameras.audioBytes(FRONT_DOOR));
		assertEquals(0, sent % 8000);
	}

	@Test
	public void didoButtonsFollowAndSetTheCamerasOutput() throws Exception
	{
		TabLiveView live = open(logIn("demo", "demo1234"), "Lobby");
		waitPlaying(live);
		waitUntil(() -> overlay(live, R.id.imageButtonDidoOn).isShown());
		// The first state comes from the camera's output: Off shows active, On does not.
		waitUntil(() -> shown(overlay(live, R.id.imageButtonDidoOff)) == R.drawable.off_active);
		assertEquals(R.drawable.on, shown(overlay(live, R.id.imageButtonDidoOn)));

		// Tapping On sets the camera's do1 to 1, and the buttons swap their active icons.
		tapUntilTaken(overlay(live, R.id.imageButtonDidoOn), () -> "1".equals(cameras.setting(LOBBY, "do1")));
		waitUntil(() -> shown(overlay(live, R.id.imageButtonDidoOn)) == R.drawable.on_active);
		assertEquals(R.drawable.off, shown(overlay(live, R.id.imageButtonDidoOff)));

		tapUntilTaken(overlay(live, R.id.imageButtonDidoOff), () -> "0".equals(cameras.setting(LOBBY, "do1")));
		waitUntil(() -> shown(overlay(live, R.id.imageButtonDidoOff)) == R.drawable.off_active);
	}

	/**
	 * Taps as a user would until the camera takes it: the status poll clears the state while it
	 * asks the camera, and a tap in that moment is ignored (TabLiveView's DIDO listeners).
	 */
	private static void tapUntilTaken(View button, BooleanSupplier taken) throws Exception
	{
		// Up to five taps, each given up to 4 s to be taken; the loop stops as soon as taken
		// holds, and the final waitUntil waits once more.
		for (int tries = 0; tries < 5 && !taken.getAsBoolean(); tries++)
		{
			tap(button);
			long end = System.currentTimeMillis() + 4000;
			while (!taken.getAsBoolean() && System.currentTimeMillis() < end)
				Thread.sleep(50);
		}
		waitUntil(taken);
	}

	@Test
	public void fisheyeSplitModesChangeOnTheCameraAndPtzDrivesEachPane() throws Exception
	{
		TabLiveView live = open(logIn("alice", "alice5678"), "Hall");
		waitPlaying(live);
		View split = overlay(live, R.id.imageButtonSplitMode);
		View ptz = overlay(live, R.id.buttonPtz);
		// the control socket's status: a ceiling mount showing the original picture, no PTZ in it
		waitUntil(() -> split.isShown() && shown(split) == R.drawable.display_original);
		assertEquals(R.drawable.ptz_disabled, shown(ptz));

		// Each tap moves from original to panorama360 to quad and sets the camera's displaymode;
		// PTZ becomes available from panorama on.
		tap(split);
		waitUntil(() -> shown(split) == R.drawable.display_panorama360);
		assertEquals("panorama", cameras.setting(HALL, "displaymode"));
		assertEquals(R.drawable.ptz, shown(ptz));
		tap(split);
		waitUntil(() -> shown(split) == R.drawable.display_quad);
		assertEquals("quad", cameras.setting(HALL, "displaymode"));

		// PTZ steps through the four panes, each its own channel, then turns off
		for (int pane = 1; pane <= 4; pane++)
		{
			// In quad mode each PTZ tap moves to the next pane, labelled ptz plus its number, and
			// a right arrow sends that pane's channel, pane - 1: pane 1 sends "rpt,100,0,0", pane
			// 4 "rpt,100,0,3".
			String label = live.getString(R.string.ptz) + pane;
			tap(ptz);
			waitUntil(() -> ((Button) ptz).getText().toString().equals(label));
			int sent = cameras.received(HALL).size();
			overlay(live, R.id.imageButtonPtzRight).performClick();
			waitUntil(() -> cameras.received(HALL).size() > sent);
			assertEquals("rpt,100,0," + (pane - 1), cameras.received(HALL).get(sent));
		}
		// A fifth tap ends PTZ; the move made in pane 4 is kept on the camera as pan.3.
		tap(ptz);
		assertEquals(live.getString(R.string.ptz), ((Button) ptz).getText().toString());
		assertFalse(overlay(live, R.id.imageButtonPtzRight).isShown());
		assertEquals("100", cameras.setting(HALL, "pan.3"));
	}

	@Test
	public void relayAndCloudSessionsCountDownAndCloseTheScreenAtZero() throws Exception
	{
		// the SAT server reaches Front Door through its cloud, Garage through its relay
		sat.put("camera." + FRONT_DOOR + ".link", "cloud");
		DeviceList list = logIn("demo", "demo1234");
		TabLiveView live = open(list, "Garage");
		waitPlaying(live);
		TextView countDown = (TextView) overlay(live, R.id.textViewCountDown);
		assertTrue(countDown.isShown());
		// The countdown starts red between 170 and 189 seconds, for example serverMode followed by
		// "178s".
		assertTrue(countDown.getText().toString(), countDown.getText().toString().matches(live.getString(R.string.serverMode) + "1[78]\\ds"));
		assertEquals(Color.RED, countDown.getCurrentTextColor());
		// Advancing the main looper 170 s brings it to one digit (178 becomes 8); 11 s more pass
		// zero, and TabView finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170));
		assertTrue(countDown.getText().toString(), countDown.getText().toString().matches(live.getString(R.string.serverMode) + "\\ds"));
		assertFalse(tabs.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(tabs.isFinishing());
		back(tabs, list);

		live = open(list, "Front Door");
		waitPlaying(live);
		countDown = (TextView) overlay(live, R.id.textViewCountDown);
		assertTrue(countDown.getText().toString(), countDown.getText().toString().matches(live.getString(R.string.cloudMode) + "1[78]\\ds"));
	}

	@Test
	public void landscapeHidesTheBarsAndPortraitBringsThemBackWithTheVideosAspectKept() throws Exception
	{
		TabLiveView live = open(logIn("demo", "demo1234"), "Front Door");
		waitPlaying(live);
		View frame = live.findViewById(R.id.player_surface_frame);
		// The width is set only after a layout pass; the frame keeps 4:3 to within 0.01.
		waitUntil(() -> frame.getLayoutParams().width > 0);
		int portraitWidth = frame.getLayoutParams().width;
		assertEquals(4.0 / 3, (double) frame.getLayoutParams().width / frame.getLayoutParams().height, 0.01);

		// Landscape hides the tabs, the function bar and the title, and resizes the frame while
		// keeping 4:3.
		turn("land");
		waitUntil(() -> tabs.getTabWidget().getVisibility() == View.GONE);
		assertFalse(overlay(live, R.id.buttonPtz).isShown());
		assertEquals(View.GONE, live.findViewById(R.id.playerTitleTextView).getVisibility());
		waitUntil(() -> frame.getLayoutParams().width != portraitWidth);
		assertEquals(4.0 / 3, (double) frame.getLayoutParams().width / frame.getLayoutParams().height, 0.01);

		turn("port");
		waitUntil(() -> tabs.getTabWidget().getVisibility() == View.VISIBLE);
		assertTrue(overlay(live, R.id.buttonPtz).isShown());
		assertEquals(View.VISIBLE, live.findViewById(R.id.playerTitleTextView).getVisibility());
		assertEquals(4.0 / 3, (double) frame.getLayoutParams().width / frame.getLayoutParams().height, 0.01);
	}

	@Test
	public void leavingWhileTheLiveViewWaitsForAPictureAndComingBackPlaysAndFollowsTheOutputAgain() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		waitUntil(() -> status(list.getListView(), "Lobby").equals(list.getString(R.string.p2pOnline)));
		cameras.stop();
		TabLiveView live = open(list, "Lobby");
		// The app goes to the background while still waiting; the timeout dialog still comes up
		// and is dismissed.
		leave(tabs); // while the buffering dialog still shows
		idle(20000); // the live view waits 41 s for a picture
		assertEquals(live.getString(R.string.bufferingTimeout), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		turn("land"); // the phone turns while the app is away
		turn("port");

		cameras = CameraServer.start(sat);
		// Back in front with the cameras up again, the live view plays and shows the output's
		// state again.
		comeBack(tabs);
		waitPlaying(live);
		waitUntil(() -> overlay(live, R.id.imageButtonDidoOn).isShown());
		waitUntil(() -> shown(overlay(live, R.id.imageButtonDidoOff)) == R.drawable.off_active);
	}

	@Test
	public void aControlPortThatAnswersLateIsConnectedOnALaterTryAndPtzWaitsForIt() throws Exception
	{
		// the tunnels' control ends lead where no camera listens yet
		sat.put("camera." + LOBBY + ".tunnel", "14554:14080:14999");
		sat.put("camera." + HALL + ".tunnel", "23554:23080:23999");
		DeviceList list = logIn("alice", "alice5678");
		TabLiveView live = open(list, "Lobby");
		waitPlaying(live);
		List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		try (ServerSocket control = new ServerSocket(14999, 5, InetAddress.getLoopbackAddress()))
		{
			// Accepts each connection and reads its lines on a thread of its own; closing the
			// socket at the end of the try makes accept throw and ends the loop.
			new Thread(() -> {
				try
				{
					while (true)
					{
						BufferedReader in = new BufferedReader(new InputStreamReader(control.accept().getInputStream(), StandardCharsets.ISO_8859_1));
						new Thread(() -> in.lines().forEach(lines::add)).start();
					}
				}
				catch (IOException e)
				{
					// the test is over
				}
			}).start();
			// the microphone's sender opens with a silent packet; the fisheye asks for its display mode
			waitUntil(() -> lines.contains("audio,8000") && lines.contains("status"));
		}
		tabs.onBackPressed();
		back(tabs, list);

		// a fisheye's PTZ knows its panes from the control socket: until then a tap does nothing
		live = open(list, "Hall");
		waitPlaying(live);
		// Hall's control end, 23999, has no listener, so PTZ never learns the panes and a tap
		// leaves the label and arrows unchanged.
		tap(overlay(live, R.id.buttonPtz));
		assertEquals(live.getString(R.string.ptz), ((Button) overlay(live, R.id.buttonPtz)).getText().toString());
		assertFalse(overlay(live, R.id.imageButtonPtzUp).isShown());
	}

	/** The user turns the phone: the host hands the new configuration to TabView and to its tab activities. */
	private void turn(String orientation)
	{
		// "+" adds the orientation to the current qualifiers; the new configuration goes to
		// TabView, then to each tab's controller, and the main looper then runs what they posted.
		RuntimeEnvironment.setQualifiers("+" + orientation);
		Configuration configuration = RuntimeEnvironment.getApplication().getResources().getConfiguration();
		tabs.onConfigurationChanged(configuration);
		for (ActivityController<? extends Activity> child : TabActivityShadows.children(tabs))
			child.configurationChange(configuration);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
