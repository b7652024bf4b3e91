/*
 * Runs one P2P connect attempt for a device off the UI thread, showing a non-cancelable progress
 * dialog until it finishes. The background step loads the tunnel JNI library, validates the three
 * local port strings held in the shared P2pDataStructure, and asks it for the negotiation type.
 * Back on the UI thread, the attempt counts as connected only if all three ports survived
 * validation; otherwise a failure dialog appears and the cached config file is deleted. A
 * broadcast is sent in both cases.
 */
package com.almevio.p2pData;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.almevio.common.LogManager;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.MessageManagement;
import com.almevio.sva201.R;

import java.io.File;

import org.videolan.vlc.android.P2pInterface;

public class P2pConnectDialog extends AsyncTask<Void, Void, Void>
{
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, which both run on the UI thread, so
	 * it exists for the whole background step.
	 */
	ProgressDialog loginDialog;
	private final int cameraControlPort = 50000;
	public boolean isCancel = false;

	private Context context;
	private P2pDataStructure p2pData;
	private P2pInterface tabs;
	public static final String P2P_SERVICE_BROADCAST_ACTION = "org.videolan.vlc.android.p2pReceiver.BROADCAST_ACTION";

	/**
	 * Stays empty until getCachePath runs, and cleanCache deletes whatever path it holds.
	 */
	String cachePath = "";

	public P2pConnectDialog(P2pInterface tabs, P2pDataStructure p2pData)
	{
		context = tabs.getContext();
		this.tabs = tabs;
		this.p2pData = p2pData;
	}

	@Override
	protected void onPreExecute()
	{
		loginDialog = new ProgressDialog(context, R.style.Oem_dialog);

		loginDialog.setTitle(context.getString(R.string.p2pConnecting));
		loginDialog.setMessage(context.getString(R.string.wait));
		loginDialog.setIndeterminate(true);
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
		loginDialog.setCancelable(false);
		loginDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		System.loadLibrary("p2pTunnel-jni");

		// The cache path is only resolved when no RTSP port has been set yet, so ports already
		// assigned are kept.
		if (p2pData.rtspLocalPort == null)
		{
			getCachePath();

			// expected format: "rtsp:web:cameraControl"
			String localPort = null;
			if (localPort != null)
			{
				String ports[] = localPort.split(":");
				if (ports.length == 3)
				{
					p2pData.rtspLocalPort = ports[0];
					p2pData.webLocalPort = ports[1];
					p2pData.cameraControlLocalPort = ports[2];
				}
			}
		}

		// A port that is null or not numeric is reset to null, so onPostExecute only has to test
		// for null.
		if (!checkPort(p2pData.rtspLocalPort))
		{
			p2pData.rtspLocalPort = null;
		}
		if (!checkPort(p2pData.webLocalPort))
		{
			p2pData.webLocalPort = null;
		}
		if (!checkPort(p2pData.cameraControlLocalPort))
		{
			p2pData.cameraControlLocalPort = null;
		}

		// This must follow validation, because the negotiation type is only queried while
		// rtspLocalPort is non-null.
		p2pData.getNegotiationResult(p2pData.deviceUid);

		Log.d("P2pConnect", "Negotiation=" + p2pData.negotiationType);
		Log.d("P2pConnect", "rtspLocalPort=" + p2pData.rtspLocalPort);
		Log.d("P2pConnect", "webLocalPort=" + p2pData.webLocalPort);
		Log.d("P2pConnect", "cameraControlLocalPort=" + p2pData.cameraControlLocalPort);

		LogManager.addLog("p2p type: " + p2pData.negotiationType);
		LogManager.addLog("rtsp port: " + p2pData.rtspLocalPort);
		LogManager.addLog("web port: " + p2pData.webLocalPort);
		LogManager.addLog("socket port: " + p2pData.cameraControlLocalPort);
		return null;
	}

	@Override
	protected void onPostExecute(Void param)
	{
		loginDialog.dismiss();
		// Success needs all three ports; for example, a valid RTSP port with a null web port still
		// fails.
		if (p2pData.rtspLocalPort != null && p2pData.webLocalPort != null && p2pData.cameraControlLocalPort != null)
		{
			p2pData.isConnect = true;
			p2pData.startConnect = true;
			LogManager.addLog("p2p connect successfully");
		}
		else
		{
			showDialog();
			cleanCache();
		}
		// Sent after both success and failure, so listeners must read p2pData's flags to know
		// which happened.
		broadcastMessage();
	}

	private void broadcastMessage()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(P2P_SERVICE_BROADCAST_ACTION);
		context.sendBroadcast(broadcastIntent);
	}

	private void showDialog()
	{
		LogManager.addLog("p2p connect failed");
		DialogManagement mDialog = new DialogManagement(context, "Message", "P2P connecting failed.", "OK", MessageManagement.P2P_FAIL_NEGATIVE);
		mDialog.showDialog();
	}

	/**
	 * Accepts anything Integer.parseInt accepts: "554" gives true, while "abc" or null gives
	 * false, since parseInt throws NumberFormatException for both.
	 */
	private boolean checkPort(String strPort)
	{
		boolean checkPort = false;
		try
		{
			Integer.parseInt(strPort);
			checkPort = true;
		}
		catch (NumberFormatException nfe)
		{
			System.out.println("Could not parse " + nfe);
			checkPort = false;
		}

		return checkPort;
	}

	/**
	 * When external storage is not mounted, cachePath keeps its previous value.
	 */
	private void getCachePath()
	{
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			String cPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/Event_Backup/Log/";
			cachePath = cPath + "config_cache.dat";

		}
	}

	private void cleanCache()
	{
		File cacheFile = new File(cachePath);

		// Deletes only a regular file, so a directory at that path is left alone.
		if (cacheFile.exists() && cacheFile.isFile())
		{
			cacheFile.delete();
		}
	}

}
