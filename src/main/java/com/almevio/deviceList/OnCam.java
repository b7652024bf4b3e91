/*
 * Reads and changes camera settings by sending HTTP GETs to CGI paths under urlHead, using the
 * device's default id and password. Getters scan the response text for a marker or a regex and
 * fill the passed argument object. Setters put the requested state into the query string. A null
 * response is treated as a connection failure: showConnectFail is set, and most setters also
 * invert isEnable so it again matches what the camera still holds. Time zones are converted
 * between camera zone names and a list index through a map that is rebuilt on every conversion.
 */
package com.almevio.deviceList;

import com.almevio.common.HttpQuery;
import com.almevio.common.StorageUtil;
import com.almevio.deviceList.OptionSettingInterface.Cgi;
import com.almevio.deviceList.OptionSettingInterface.EnableArg;
import com.almevio.deviceList.OptionSettingInterface.SdCardArg;
import com.almevio.deviceList.OptionSettingInterface.TimeZoneArg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnCam implements Cgi {
	/**
	 * Paths are appended straight after this prefix, so it must end with a separator for the URLs
	 * to be well formed.
	 */
	String urlHead;
	DeviceStructure device;
	
	public OnCam(String urlHead, DeviceStructure device) {
		this.urlHead = urlHead;
		this.device = device;
	}
	
	public void getOsd(EnableArg arg) {
		String url = urlHead + "cgi-bin/hi3510/getosdattr.cgi";
		// A null result only sets showConnectFail, and isEnable keeps whatever value the caller
		// passed in.
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if(ret == null) {
			arg.showConnectFail = true;
		} else if(ret.contains("var show_0=\"1\"")) {
			arg.isEnable = true;
		} else {
			arg.isEnable = false;
		}
	}
	
	public void getMotionDetection(EnableArg arg) {
		String url = urlHead + "cgi-bin/hi3510/getmdalarm.cgi?-aname=record";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if(ret == null) {
			arg.showConnectFail = true;
		} else if(ret.contains("md_record_switch=\"on\";")) {
			arg.isEnable = true;
		} else {
			arg.isEnable = false;
		}
	}
	
	public void getScheduleRecording(EnableArg arg) {
		String url = urlHead + "cgi-bin/hi3510/getschedule.cgi?-type=event&-ename=md";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if(ret == null) {
			arg.showConnectFail = true;
		} else {
			// etm may be 0, 1 or 2, and only 2 counts as enabled. A value of 1 reads as disabled,
			// and setScheduleRecording writes only 2 or 0.
			Pattern p = Pattern.compile("var etm=\"([012])\";" , Pattern.DOTALL);
			Matcher m = p.matcher(ret);	
			if(m.find()) {
				if(m.group(1).equals("2")) {
					arg.isEnable = true;
				} else {
					arg.isEnable = false;
				}
			} else {
				// A response with no etm value is handled like a failed call: isEnable is inverted
				// from the caller's value and the failure flag is set.
				arg.isEnable = !arg.isEnable;
				arg.showConnectFail = true;
			}
		}
	}
	
	public void setOsd(EnableArg arg) {
		String s = arg.isEnable ? "show" : "hide";
		String url = urlHead + "web/cgi-bin/hi3510/param.cgi?&cmd=showosdtime&-act=" + s;
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if(ret == null) {
			// On failure the flag is flipped back, as SmaxOperation does, so the caller's UI state
			// reverts to what the camera still has.
			arg.isEnable = !arg.isEnable;
			arg.showConnectFail = true;
		}
	}
	
	public void setMotionDetection(EnableArg arg) {
		String s = arg.isEnable ? "on" : "off";
		String url = urlHead + "cgi-bin/hi3510/setmdalarm.cgi?cururl=document.URL&-aname=record&-switch=" + s;
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if(ret == null) {
			arg.isEnable = !arg.isEnable;
			arg.showConnectFail = true;
		}
	}
	
	public void setScheduleRecording(EnableArg arg) {
		// These are the same values getScheduleRecording reads back, with "2" as on.
		String s = arg.isEnable ? "2" : "0";
		String url = urlHead + "web/cgi-bin/hi3510/param.cgi?cmd=setschedule&-type=event&-ename=md&-etm=" + s;
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if(ret == null) {
			arg.isEnable = !arg.isEnable;
			arg.showConnectFail = true;
		}
	}
	
	public void getDeviceSdCardInfo(SdCardArg arg) {
		String url = urlHead + "web/cgi-bin/hi3510/param.cgi?cmd=getsdcareInfo";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if(ret == null) {
			arg.showConnectFail = true;
		} else {
			// Each number must be followed by a space before its closing quote. DOTALL lets the .*
			// span line breaks between the free and total fields.
			Pattern p = Pattern
					.compile("sdfreespace=\"(\\d+) \";.*sdtotalspace=\"(\\d+) \";",
							Pattern.DOTALL);
			Matcher m = p.matcher(ret);
			// If the pattern is not found, or free space is 0, no field of arg is changed, so
			// hasSdCard keeps its prior value.
			if (m.find()) {
				if(Integer.valueOf(m.group(1)) > 0) {
					arg.hasSdCard = true;
					// Both values are in kilobytes and are converted to bytes only for display.
					// With free 1000 and total 4000, used is 3000.
					int used = Integer.valueOf(m.group(2)) - Integer.valueOf(m.group(1));
					arg.capacitySum = StorageUtil.humanReadableByteCount(StorageUtil.kb2byte(m.group(2)), false);
					// The status string is "used / free", not "used / total". The total is shown
					// separately in capacitySum.
					arg.capacityStatus = StorageUtil.humanReadableByteCount(StorageUtil.kb2byte(String.valueOf(used)), false)
							+ " / " + StorageUtil.humanReadableByteCount(StorageUtil.kb2byte(m.group(1)), false);
				}
			}
		}
	}
	
	public void getDateTime(TimeZoneArg arg) {
		String url = urlHead + "cgi-bin/hi3510/getservertime.cgi";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
		} else {
			// The 14 time digits are later cut as 4+2+2+2+2+2 into year/month/day
			// hour:minute:second. autoupdate must be 0 or 1, or the whole match fails.
			Pattern p = Pattern.compile("" +
					"var time=\"(\\d{14})\";" +
					".*var timeZone=\"(.+)\";" +
					".*var tz=.*" +
					"var autoupdate=\"([01])\";" +
					"", Pattern.DOTALL);
			Matcher m = p.matcher(ret);	
			// On no match, arg is left unchanged and no failure is flagged.
			if(m.find()) {
				String time = m.group(1);
				String timeZone = m.group(2);
				// Zone names not in the map give index 0.
				arg.timeZoneIndex = timeZone2index(timeZone);
				arg.isNtp = m.group(3).equals("1");
				arg.dateTime = time.substring(0, 4) + "/" + time.substring(4, 6) + "/" + time.substring(6, 8) + " "
						+ time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12);
			}
		}
	}
	
	public void setDateTime(TimeZoneArg arg) {
		// The index is looked up first. If no name carries that index, a name with the same
		// whole-hour gmt offset is used instead.
		String newTimeZone = index2timeZone(arg.timeZoneIndex, arg.gmt);
		String s = arg.isNtp ? "1" : "0";
		String url = urlHead + "cgi-bin/hi3510/setservertime.cgi?cururl=document.URL&-timezone=" + newTimeZone + "&-autoupdate=" + s;
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if(ret == null) {
			// Only the failure flag is set here; the values requested in arg are left as they are.
			arg.showConnectFail = true;
		}
	}

	/**
	 * Returns the index stored for an exact name match, otherwise 0.
	 */
	private int timeZone2index(String timeZone) {
		int ret = 0;
		Map<String, CameraTimeZone> convertMap = prepareConvertMap();
		if(convertMap.containsKey(timeZone)) {
			ret = convertMap.get(timeZone).index;
		}
		return ret;
	}
	/**
	 * Several names share an index; for example 5 is held by Denver, Tegucigalpa and Phoenix.
	 * Which name is returned then depends on HashMap iteration order. Some indices have no name at
	 * all. Index 6 with gmt -7 finds no index match and falls back to the last -7 name seen.
	 */
	private String index2timeZone(int index, int gmt) {
		String ret = null;
		String backupTimeZone = null;
		Map<String, CameraTimeZone> convertMap = prepareConvertMap();
		Iterator<Entry<String, CameraTimeZone>> iter = convertMap.entrySet().iterator();
		while(iter.hasNext()) {
			Entry<String, CameraTimeZone> entry = iter.next();
			String key = entry.getKey();
			CameraTimeZone cameraTimeZone = entry.getValue();
			// Only a break here skips the fallback, and the backup is read only when no index
			// matched.
			if(cameraTimeZone.index == index) {
				ret = key;
				break;
			}
			if(cameraTimeZone.gmt == gmt) {
				backupTimeZone = key;
			}
		}
		if(ret == null) {
			ret = backupTimeZone;
		}
		return ret;
	}
	/**
	 * Pairs a whole-hour UTC offset with the index exchanged through TimeZoneArg.timeZoneIndex.
	 */
	class CameraTimeZone {
		int gmt;
		int index;
		public CameraTimeZone(int gmt, int index) {
			this.gmt = gmt;
			this.index = index;
		}
	}
	/**
	 * Built as a new map on each call. Offsets hold whole hours only, and indices have gaps, such
	 * as 6, 9, 11, 12 and 14.
	 */
	private Map<String, CameraTimeZone> prepareConvertMap() {
		Map<String, CameraTimeZone> convertMap = new HashMap<String, CameraTimeZone>();
		// for camera
		convertMap.put("Etc/GMT-12",					new CameraTimeZone(-12, 0));
		convertMap.put("Pacific/Apia",					new CameraTimeZone(-11, 1));
		convertMap.put("Pacific/Honolulu",				new CameraTimeZone(-10, 2));
		convertMap.put("America/Anchorage",				new CameraTimeZone(-9,  3));
		convertMap.put("America/Los_Angeles",			new CameraTimeZone(-8,  4));
		convertMap.put("America/Denver",				new CameraTimeZone(-7,  5));
		convertMap.put("America/Tegucigalpa",			new CameraTimeZone(-7,  5));
		convertMap.put("America/Phoenix",				new CameraTimeZone(-7,  5));
		convertMap.put("America/Winnipeg",				new CameraTimeZone(-6,  7));
		convertMap.put("America/Mexico_City",			new CameraTimeZone(-6,  8));
		convertMap.put("America/Chicago",				new CameraTimeZone(-6,  8));
		convertMap.put("America/Costa_Rica",			new CameraTimeZone(-6,  8));
		convertMap.put("America/Indianapolis",			new CameraTimeZone(-5, 10));
		convertMap.put("America/New_York",				new CameraTimeZone(-5, 10));
		convertMap.put("America/Bogota",				new CameraTimeZone(-5, 10));
		convertMap.put("America/Santiago",				new CameraTimeZone(-4, 15));
		convertMap.put("America/Caracas",				new CameraTimeZone(-4, 13));
		convertMap.put("America/Montreal",				new CameraTimeZone(-4, 15));
		convertMap.put("America/St_Johns",				new CameraTimeZone(-3, 16));
		convertMap.put("America/Thule",					new CameraTimeZone(-3, 17));
		convertMap.put("America/Buenos_Aires",			new CameraTimeZone(-3, 17));
		convertMap.put("America/Sao_Paulo",				new CameraTimeZone(-3, 17));
		convertMap.put("Atlantic/South_Georgia",		new CameraTimeZone(-2, 18));
		convertMap.put("Atlantic/Cape_Verde",			new CameraTimeZone(-1, 19));
		convertMap.put("Atlantic/Azores",				new CameraTimeZone(-1, 19));
		convertMap.put("Europe/Dublin",					new CameraTimeZone( 0, 20));
		convertMap.put("Africa/Casablanca",				new CameraTimeZone( 0, 20));
		convertMap.put("Europe/Amsterdam",				new CameraTimeZone( 1, 22));
		convertMap.put("Europe/Belgrade",				new CameraTimeZone( 1, 23));
		convertMap.put("Europe/Brussels",				new CameraTimeZone( 1, 24));
		convertMap.put("Europe/Warsaw",					new CameraTimeZone( 1, 24));
		convertMap.put("Africa/Lagos",					new CameraTimeZone( 1, 24));
		convertMap.put("Europe/Athens",					new CameraTimeZone( 2, 26));
		convertMap.put("Europe/Bucharest",				new CameraTimeZone( 2, 27));
		convertMap.put("Africa/Cairo",					new CameraTimeZone( 2, 28));
		convertMap.put("Africa/Harare",					new CameraTimeZone( 2, 29));
		convertMap.put("Europe/Helsinki",				new CameraTimeZone( 2, 30));
		convertMap.put("Asia/Jerusalem",				new CameraTimeZone( 2, 30));
		convertMap.put("Asia/Baghdad",					new CameraTimeZone( 3, 32));
		convertMap.put("Asia/Kuwait",					new CameraTimeZone( 3, 32));
		convertMap.put("Europe/Moscow",					new CameraTimeZone( 3, 33));
		convertMap.put("Africa/Nairobi",				new CameraTimeZone( 3, 34));
		convertMap.put("Asia/Tehran",					new CameraTimeZone( 3, 34));
		convertMap.put("Asia/Dubai",					new CameraTimeZone( 4, 35));
		convertMap.put("Asia/Baku",						new CameraTimeZone( 4, 36));
		convertMap.put("Asia/Kabul",					new CameraTimeZone( 4, 36));
		convertMap.put("Asia/Yekaterinburg",			new CameraTimeZone( 5, 37));
		convertMap.put("Asia/Karachi",					new CameraTimeZone( 5, 38));
		convertMap.put("Asia/Calcutta",					new CameraTimeZone( 5, 39));
		convertMap.put("Asia/Katmandu",					new CameraTimeZone( 5, 39));
		convertMap.put("Asia/Almaty",					new CameraTimeZone( 6, 40));
		convertMap.put("Asia/Dhaka",					new CameraTimeZone( 6, 40));
		convertMap.put("Asia/Colombo",					new CameraTimeZone( 6, 40));
		convertMap.put("Asia/Rangoon",					new CameraTimeZone( 6, 40));
		convertMap.put("Asia/Bangkok",					new CameraTimeZone( 7, 41));
		convertMap.put("Asia/Krasnoyarsk",				new CameraTimeZone( 7, 41));
		convertMap.put("Asia/Hong_Kong",				new CameraTimeZone( 8, 42));
		convertMap.put("Asia/Irkutsk",					new CameraTimeZone( 8, 42));
		convertMap.put("Asia/Kuala_Lumpur",				new CameraTimeZone( 8, 42));
		convertMap.put("Australia/Perth",				new CameraTimeZone( 8, 43));
		convertMap.put("Asia/Taipei",					new CameraTimeZone( 8, 45));
		convertMap.put("Asia/Tokyo",					new CameraTimeZone( 9, 46));
		convertMap.put("Asia/Seoul",					new CameraTimeZone( 9, 47));
		convertMap.put("Asia/Yakutsk",					new CameraTimeZone( 9, 48));
		convertMap.put("Australia/Adelaide",			new CameraTimeZone( 9, 48));
		convertMap.put("Australia/Brisbane",			new CameraTimeZone(10, 49));
		convertMap.put("Australia/Sydney",				new CameraTimeZone(10, 49));
		convertMap.put("Pacific/Guam",					new CameraTimeZone(10, 51));
		convertMap.put("Australia/Hobart",				new CameraTimeZone(10, 52));
		convertMap.put("Asia/Vladivostok",				new CameraTimeZone(10, 53));
		convertMap.put("Asia/Magadan",					new CameraTimeZone(11, 54));
		convertMap.put("Pacific/Auckland",				new CameraTimeZone(12, 55));
		convertMap.put("Pacific/Fiji",					new CameraTimeZone(12, 56));
		convertMap.put("Pacific/Tongatapu",				new CameraTimeZone(12, 56));
		return convertMap;
	}
	
	public void getFlipStatus(EnableArg arg) {
		String url = urlHead + "web/cgi-bin/hi3510/getvdisplayattr.cgi?&-flip=&-mirror";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if(ret == null) {
			arg.showConnectFail = true;
		} else {
		    // The query asks for both flip and mirror, but only the flip value decides isEnable.
		    if(ret.contains("flip=\"on\"")) {
		    	arg.isEnable = true;
		    } else {
		    	arg.isEnable = false;
		    }
		}
	}

	public void setFlipStatus(EnableArg arg) {
		String s = arg.isEnable ? "on" : "off";
		String url = urlHead + "cgi-bin/hi3510/setvdisplayattr.cgi?&-flip=" + s;
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if(ret == null) {
			arg.isEnable = !arg.isEnable;
			arg.showConnectFail = true;
		}
	}

	public void reboot(EnableArg arg) {
		String url = urlHead + "web/cgi-bin/hi3510/reboot.cgi?&-return=1";
		// The response is discarded, and arg is never updated, so a failed reboot is not reported.
		HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
	}
	
	public void getWarningSetting(EnableArg arg) {
		String url = urlHead + "web/cgi-bin/hi3510/param.cgi?cmd=getmdattr";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
		} else if(ret.contains("MdbEnable=\"1\"")) {
			arg.isEnable = true;
		} else {
			arg.isEnable = false;
		}
	}
	
	public void setWarningSetting(EnableArg arg) {
		String s = arg.isEnable ? "1" : "0";
		// Only the failure flag is set on error. Unlike the other toggles, isEnable is not
		// inverted back, so the caller keeps the requested state.
		String url = urlHead + "web/cgi-bin/hi3510/param.cgi?cmd=setmdattr&-name=1&-chn=1&-enable=" + s;
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if(ret == null) {
			arg.showConnectFail = true;
		}
	}
}
