/*
 * Holds one device's identity, credentials, cloud settings, ports, online flag and latest
 * snapshot. The constructor fills the identity, credential, cloud and port fields. The RTSP and
 * web URL fields stay null until set elsewhere, and mode, quality and the quality flag keep their
 * field defaults.
 */
package com.almevio.deviceList;

import android.graphics.Bitmap;

public class DeviceStructure { 
	public enum DeviceMode {
		DEVICE_MODE_NORMAL, 
		DEVICE_MODE_SHARED,
	}
	/**
	 * DEVICE_MODE_SHARED devices are left out of the delete list.
	 */
	public DeviceMode deviceMode = DeviceMode.DEVICE_MODE_NORMAL;

	public String deviceName;
    public String deviceUid;
	public String deviceMac;
	public String features;
    public String defaultId;
    public String defaultPw;
	public String cloudProvider;
	public String cloudClientId;
	public String cloudSecret;
	public String cloudRefreshId;

    public String model;
    public String manufacturer;
	public String deviceType;
	public String modelVersion;
	public String serviceType;

    public String rtspUrlPrefix;
	public String rtspUrlLow;
	public String rtspUrlMedium;
	public String rtspUrlHigh;

	public String webUrlPrefix;
	public String snapshotUrl;
	public String webSetting;
	public String linker;
	public String motionJpegUrl;

    public int rtspPort = 0;
    public int webPort = 0;
	public int cameraPort = 0;
	/**
	 * The delete list shows 1 as online and any other value as offline.
	 */
	public int deviceOnline = 0;
	public boolean rtspQualityEnabled = true;
		
	/**
	 * When this is null, the delete list shows a placeholder icon instead.
	 */
	public Bitmap snapshot;
	public int rtspQuality = 3;


	public DeviceStructure(String deviceName, String deviceUid, String deviceMac, String features, String defaultId, String defaultPw, String cloudProvider, String cloudClientId, String cloudSecret, String cloudRefreshId,
						   int rtspPort, int webPort, int cameraPort, int deviceOnline, String manufacturer, String model, String serviceType, String deviceType, String modelVersion) {
		this.deviceName = deviceName;
		this.deviceUid = deviceUid;
		this.deviceMac = deviceMac;
		this.features = features;
		this.defaultId = defaultId;
		this.defaultPw = defaultPw;
		this.cloudProvider = cloudProvider;
		this.cloudClientId = cloudClientId;
		this.cloudSecret = cloudSecret;
		this.cloudRefreshId = cloudRefreshId;
		this.rtspPort = rtspPort;
		this.webPort = webPort;
		this.deviceOnline = deviceOnline;

		this.cameraPort = cameraPort;
		this.model = model;
		this.manufacturer = manufacturer;
		this.deviceType = deviceType;
		this.modelVersion = modelVersion;
		this.serviceType = serviceType;
	}
}
