/*
 * Keeps the app-wide device list as one static ArrayList that other screens read by index. The
 * field-by-field addDatum appends the device as given. The object overload first fills in default
 * credentials by UID prefix.
 */
package com.almevio.deviceList;

import com.almevio.common.HardCode;

import java.util.ArrayList;

public class DeviceListStructure {
	public static ArrayList<DeviceStructure> deviceList = new ArrayList<DeviceStructure>();

	public static void addDatum(String deviceName, String deviceUid, String deviceMac, String features, String defaultId, String defaultPw, String cloudProvider, String cloudClientId, String cloudSecret, String cloudRefreshId,
								int rtspPort, int webPort, int cameraPort, int deviceOnline, String manufacturer, String model, String serviceType, String deviceType, String modelVersion) {
		deviceList.add(new DeviceStructure(deviceName, deviceUid, deviceMac, features, defaultId, defaultPw, cloudProvider, cloudClientId, cloudSecret, cloudRefreshId,
				rtspPort, webPort, cameraPort, deviceOnline, manufacturer, model, serviceType, deviceType, modelVersion));
	}

	public static void addDatum(DeviceStructure deviceData) {
		// Defaults apply only when both id and password are empty and the UID has more than three
		// characters. The first three characters, lowercased, pick the pair; for example, "Z01ABC"
		// gives "z01". Other prefixes keep empty credentials, and the passed object itself is
		// changed.
		if (deviceData.defaultId.equals("") && deviceData.defaultPw.equals("")) {
			if (deviceData.deviceUid.length() > 3) {
				String company = deviceData.deviceUid.substring(0, 3).toLowerCase();
				if (company.equals("a01")) {
					deviceData.defaultId = HardCode.Variable.amtkUserId;
					deviceData.defaultPw = HardCode.Variable.amtkUserPwd;
				}
				else if (company.equals("z01")) {
					deviceData.defaultId = HardCode.Variable.zavioUserId;
					deviceData.defaultPw = HardCode.Variable.zavioUserPwd;
				}
				else if (company.equals("g01")) {
					deviceData.defaultId = HardCode.Variable.gwinstekUserId;
					deviceData.defaultPw = HardCode.Variable.gwinstekUserPwd;
				}
				else if (company.equals("p02")) {
					deviceData.defaultId = HardCode.Variable.pixordUserId;
					deviceData.defaultPw = HardCode.Variable.pixordUserPwd;
				}
			}
		}
		deviceList.add(deviceData);
	}
}
