/*
 * Runs the same chain of option screens against two camera families, chosen by the sat.oem
 * property. Each step is a static helper from that screen's own test, given the shared option
 * screen and the camera's MAC so that the camera server's stored settings can be checked. The
 * families differ in card sizes and in how the time zone reaches the camera.
 */
package com.almevio.deviceList;

import com.almevio.sva201.AppRun;

import org.junit.Test;

/** The camera options of the hi3510 camera and of the fisheye camera, each through its own CGI. */
public class CameraFamiliesTest extends AppRun
{

	@Test
	public void onCamRunsTheOptionJobs() throws Exception
	{
		System.setProperty("sat.oem", "H02");
		OptionSetting options = OptionSettingTest.switchesShowAndSet(logIn("alice", "alice5678"), "Porch", cameras, PORCH);
		// 15000000 KB, of which 12000000 KB free
		DeviceSdCardInfo sdCard = DeviceSdCardInfoTest.showsCard(options, "14.3 GiB", "2.9 GiB / 11.4 GiB");
		sdCard.finish();
		// The card screen must be finished and back on the options before the next helper opens
		// another row from them.
		back(sdCard, options);
		WarningSettingTest.rulesOn(options, cameras, PORCH);
		DateTimeSettingTest.ntpOffInTokyo(options, cameras, PORCH, "timeZone", "Asia/Tokyo");
		SystemSettingTest.rebootAndFlip(options, cameras, PORCH);
	}

	@Test
	public void fisheyeRunsTheOptionJobs() throws Exception
	{
		System.setProperty("sat.oem", "H03");
		OptionSetting options = OptionSettingTest.switchesShowAndSet(logIn("alice", "alice5678"), "Lobby", cameras, LOBBY);
		// 3800000 KB, of which 2900000 KB free
		DeviceSdCardInfo sdCard = DeviceSdCardInfoTest.showsCard(options, "3.6 GiB", "878.9 MiB / 2.8 GiB");
		sdCard.finish();
		back(sdCard, options);
		WarningSettingTest.rulesOn(options, cameras, LOBBY);
		// This family stores the zone as its table index (46 for Tokyo) under TimeZone, while the
		// other stores the zone name under timeZone.
		DateTimeSettingTest.ntpOffInTokyo(options, cameras, LOBBY, "TimeZone", String.valueOf(DateTimeSettingTest.TOKYO));
		SystemSettingTest.rebootAndFlip(options, cameras, LOBBY);
	}
}
