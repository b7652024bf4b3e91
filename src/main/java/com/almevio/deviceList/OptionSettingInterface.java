/*
 * Chooses which camera command implementation the settings screens use and defines the argument
 * objects passed to it. The static cameraType, set through setCameraType, decides what create
 * returns. Each Cgi method receives an argument object, and callers read the result fields and
 * showConnectFail from that same object after the call.
 */
package com.almevio.deviceList;

public class OptionSettingInterface {
	/**
	 * Null until setCameraType runs. Null and COMMON both make create return the default
	 * implementation.
	 */
	public static CameraType cameraType;
	
	/**
	 * Returns a new object on every call; OptionSetting keeps the first one it gets.
	 */
	public static Cgi create(String urlHead, DeviceStructure device){
		if(cameraType == CameraType.FISHEYE){
			return new PixordFisheye(urlHead, device);
		}else if(cameraType == CameraType.ON_CAM){
			return new OnCam(urlHead, device);
		}
		return new SmaxOperation(urlHead, device);
	}
	
	public static void setCameraType(CameraType type){
		cameraType = type;
	}
	
	public enum CameraType{
		COMMON,
		FISHEYE,
		ON_CAM,
	}
	
	public interface Cgi{
		void getOsd(EnableArg arg);
		void setOsd(EnableArg arg);
		
		void getMotionDetection(EnableArg arg);
		void setMotionDetection(EnableArg arg);
		
		void getScheduleRecording(EnableArg arg);
		void setScheduleRecording(EnableArg arg);
		
		void getDateTime(TimeZoneArg arg);
		void setDateTime(TimeZoneArg arg);
		
		void getWarningSetting(EnableArg arg);
		void setWarningSetting(EnableArg arg);
		
		void getDeviceSdCardInfo(SdCardArg arg);		
		void getFlipStatus(EnableArg arg);
		void setFlipStatus(EnableArg arg);
		
		void reboot(EnableArg arg);
	}
	
	/**
	 * The constructor seeds isEnable with the caller's current value, which the call may replace.
	 */
	public static class EnableArg{
		boolean showConnectFail = false;
		boolean isEnable = false;
		 public EnableArg(boolean _isEnable){
			 isEnable = _isEnable;
		 }
	}

	public static class TimeZoneArg{
		boolean showConnectFail = false;
		String dateTime;
		int gmt;
		int timeZoneIndex;
		boolean isNtp = false;
	}

	public static class SdCardArg{
		boolean showConnectFail = false;
		String capacitySum;
		String capacityStatus;
		boolean hasSdCard = false;
	}
}
