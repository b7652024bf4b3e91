/*
 * Sets the OEM id before launch, then waits until the login screen's static oemHost is filled with
 * the host the local server gives.
 */
package com.almevio.common;

import static org.junit.Assert.assertEquals;

import com.almevio.sva201.AppRun;
import com.almevio.sva201.SVA200Activity;

import org.junit.Test;

public class OemHostTest extends AppRun
{
	@Test
	public void oemIdGetsItsHostFromTheServer() throws Exception
	{
		System.setProperty("sat.oem", "T01");
		launch();
		waitUntil(() -> SVA200Activity.oemHost != null);
		assertEquals("localhost:80", SVA200Activity.oemHost);
	}
}
