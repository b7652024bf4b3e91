/*
 * Holds everything known about one P2P device: its identity, its remote ports, cloud and camera
 * credentials, and the local tunnel ports that P2pConnectDialog validates. It also wraps the
 * SatManager singleton for negotiation lookup, disconnect and server URL queries. Each wrapper
 * checks for a null manager first.
 */
package com.almevio.p2pData;

import com.syvavio.sat.SatManager;
import com.almevio.common.LogManager;

import java.io.Serializable;

public class P2pDataStructure implements Serializable
{
	public boolean startConnect = false;
	public boolean isConnect = false;
	public boolean isConnectTunnel = false;
	public boolean isOnline = false;

	public String deviceName;
	public String deviceUid;
	public String deviceMac;
	public int deviceRtspPort;
	public int deviceWebPort;
	public int deviceCameraPort;
	public String licenseFile;
	private String localMac;

	public String cloudClientId;
	public String cloudSecret;
	public String cloudRefreshId;

	public String cameraUserId;
	public String cameraUserPwd;

	/**
	 * Written by getNegotiationResult and stays null whenever no RTSP tunnel port exists.
	 */
	public String negotiationType;
	/**
	 * These three local ports are kept as strings and set to null when they are absent or fail
	 * validation.
	 */
	public String rtspLocalPort;
	public String webLocalPort;
	public String cameraControlLocalPort;
	public SatManager satManager;

	public String snapshotUrl;
	public String serviceType;

	public String cameraLocalIp;

	public P2pDataStructure(String deviceName, String deviceUid, String deviceMac, int deviceRtspPort, int deviceWebPort, int deviceCameraPort, String licenseFile, String localMac, String cloudClientId, String cloudSecret,
			String cloudRefreshId, String cameraUserId, String cameraUserpwd, boolean isOnline, String snapshotUrl, String serviceType)
	{
		this.deviceName = deviceName;
		this.deviceUid = deviceUid;
		this.deviceMac = deviceMac;
		this.deviceRtspPort = deviceRtspPort;
		this.deviceWebPort = deviceWebPort;
		this.deviceCameraPort = deviceCameraPort;
		this.licenseFile = licenseFile;
		this.localMac = localMac;

		this.cloudClientId = cloudClientId;
		this.cloudSecret = cloudSecret;
		this.cloudRefreshId = cloudRefreshId;

		this.cameraUserId = cameraUserId;
		this.cameraUserPwd = cameraUserpwd;
		
		this.isOnline = isOnline;

		// Every instance gets the same shared SatManager singleton.
		satManager = SatManager.getInstance();

		this.snapshotUrl = snapshotUrl;
		this.serviceType = serviceType;

	}

	public void deleteP2p()
	{
		// P2pManager's tunnel check sees the dropped tunnel and disconnects the entry, which makes
		// it connect and tunnel again.
		if (satManager != null)
		{
			satManager.callerDisconnect(deviceUid);
		}
		// Clearing the ports makes the next connect attempt go through its lookup path again and
		// fail unless they are set anew.
		rtspLocalPort = null;
		webLocalPort = null;
		cameraControlLocalPort = null;
	}

	public void getNegotiationResult(String target_uid)
	{
		// Both conditions are needed; missing either one sets negotiationType to null rather than
		// leaving an old value.
		if (satManager != null && rtspLocalPort != null)
		{
			negotiationType = satManager.getNegotiationResult(target_uid);
		}
		else
		{
			negotiationType = null;
		}

		LogManager.addLog("P2pDataStructure, negotiationType=" + negotiationType);
	}

	public String getSatServer()
	{
		// Returns null when there is no manager.
		String sat_url = null;
		if (satManager != null)
		{
			sat_url = satManager.getSatServer();
		}
		return sat_url;
	}
}
