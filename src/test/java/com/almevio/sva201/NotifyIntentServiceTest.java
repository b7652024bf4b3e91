/*
 * Launches the login screen, takes the service intent it starts and runs NotifyIntentService by
 * hand, then checks its heartbeat broadcasts beat by beat. StepClock holds each sleep on the
 * service's worker thread until the test releases a permit, and asleepFor shows how long the
 * blocked sleep asks for.
 */
package com.almevio.sva201;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Config(shadows = NotifyIntentServiceTest.StepClock.class)
public class NotifyIntentServiceTest extends AppRun
{
	/**
	 * Robolectric's clock, except that SystemClock.sleep on an IntentService's worker thread waits until the
	 * test lets that time pass, so a service that sleeps between beats runs beat by beat.
	 */
	@Implements(SystemClock.class)
	public static class StepClock extends ShadowPausedSystemClock
	{
		/**
		 * Starts with no permits: each release() lets exactly one blocked sleep go on.
		 */
		static final Semaphore passes = new Semaphore(0);
		/**
		 * Written by the worker thread and read by the test thread; 0 means no sleep is blocked.
		 */
		static volatile long asleepFor = 0;

		@Implementation
		protected static void sleep(long millis)
		{
			if (Thread.currentThread().getName().startsWith("IntentService["))
			{
				asleepFor = millis;
				passes.acquireUninterruptibly();
				asleepFor = 0;
			}
			// Every sleep still advances the paused clock by millis, which is why uptime moves by
			// exactly 60000 for each released beat.
			ShadowPausedSystemClock.sleep(millis);
		}
	}

	static List<String> heartbeats()
	{
		List<String> beats = new ArrayList<String>();
		// Copied first, since the service's thread may send more broadcasts while the list is
		// read.
		for (Intent sent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()))
		{
			if (sent.getAction() != null && sent.getAction().endsWith("_HEARTBEAT"))
				beats.add(sent.getAction());
		}
		return beats;
	}

	@Test
	public void loginScreenStartsTheMinuteHeartbeat() throws Exception
	{
		launch();
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotifyIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric records a started service without running it, so the test builds the service
		// from that intent and starts it itself.
		Robolectric.buildService(NotifyIntentService.class, started).create().startCommand(0, 1);

		String gtalk = "com.google.android.intent.action.GTALK_HEARTBEAT";
		String mcs = "com.google.android.intent.action.MCS_HEARTBEAT";
		waitUntil(() -> StepClock.asleepFor > 0);
		assertEquals(Arrays.asList(gtalk, mcs), heartbeats());
		assertEquals(60000, StepClock.asleepFor);

		long before = SystemClock.uptimeMillis();
		// One permit lets exactly one 60000 ms sleep pass; the service then sends the next two
		// heartbeats and blocks again.
		StepClock.passes.release();
		waitUntil(() -> heartbeats().size() == 4 && StepClock.asleepFor > 0);
		assertEquals(Arrays.asList(gtalk, mcs, gtalk, mcs), heartbeats());
		assertEquals(60000, SystemClock.uptimeMillis() - before);
	}
}
