/*
 * Carries out the Cgi operations for a camera by sending HTTP GET requests to CGI paths under
 * urlHead, with the device's defaultId and defaultPw passed to HttpQuery.httpGet. A null reply
 * counts as a connection failure and is reported through the argument's showConnectFail flag.
 * Callers read results back from the same argument object. Getters scan the newline-separated
 * reply for a key and test that line for an on-value. Toggle setters invert arg.isEnable on
 * failure, so it returns to the value the caller had before toggling.
 */
package com.almevio.deviceList;

import com.almevio.common.HttpQuery;
import com.almevio.common.StorageUtil;
import com.almevio.deviceList.OptionSettingInterface.Cgi;
import com.almevio.deviceList.OptionSettingInterface.EnableArg;
import com.almevio.deviceList.OptionSettingInterface.SdCardArg;
import com.almevio.deviceList.OptionSettingInterface.TimeZoneArg;

public class SmaxOperation implements Cgi
{
	String urlHead;
	DeviceStructure device;
	
	public SmaxOperation(String urlHead, DeviceStructure device)
	{
		this.urlHead = urlHead;
		this.device = device;
	}
	
	@Override
	public void getOsd(EnableArg arg)
	{
		// Same group as getFlipStatus; only the first line containing "OverlayDate=" is used. If
		// no line matches, arg.isEnable keeps the value it came in with.
		String url = urlHead + "cgi/admin/param.cgi?action=list&group=ImageSource.IO.Sensor";		
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);   
    	
		if(ret != null)
		{
			String[] params = ret.split("\n");		
			
			for(int i=0;i<params.length;i++)
			{	
				if(params[i].contains("OverlayDate="))
				{
					arg.isEnable = params[i].contains("on");    
					break;
				}			
			}        	
		}
		else
		{
			arg.showConnectFail = true;
		}		
	}	

	@Override
	public void getMotionDetection(EnableArg arg)
	{
		String url = urlHead + "cgi/motion/md.cgi?action=listall";		
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);   
    	
		if(ret != null)
		{
			String[] params = ret.split("\n");		
			
			for(int i=0;i<params.length;i++)
			{	
				if(params[i].contains("motiondetection="))
				{
					// Substring test, so "motiondetection=1" gives true and "motiondetection=0"
					// gives false.
					arg.isEnable = params[i].contains("1");    
					break;
				}			
			}        	
		}
		else
		{
			arg.showConnectFail = true;
		}
	}

	@Override
	public void getScheduleRecording(EnableArg arg)
	{
		String url = urlHead + "cgi/admin/recording.cgi?action=alllist";		
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		
		if(ret != null)
		{
			String[] params = ret.split("\n");		
			
			for(int i=0;i<params.length;i++)
			{	
				if(params[i].contains("Enabled="))
				{
					// "Enabled=enable" gives true. "Enabled=disable" gives false, because neither
					// the capitalised key nor "disable" contains the lowercase "enable".
					arg.isEnable = params[i].contains("enable");    
					break;
				}			
			}      
		}
		else
		{
			arg.showConnectFail = true;
		}
	}

	@Override
	public void setOsd(EnableArg arg)
	{		
		String state = arg.isEnable ? "on" : "off";		
		String url = urlHead + "cgi/admin/param.cgi?action=update&group=ImageSource.IO.Sensor&OverlayDate=" + state;		 
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		
		if(ret == null)
		{
			// The request did not get through, so the caller's toggle is undone: a caller that set
			// isEnable to true gets false back along with the failure flag.
			arg.isEnable = !arg.isEnable;
			arg.showConnectFail = true;
		}
	}

	@Override
	public void setMotionDetection(EnableArg arg)
	{
		String state = arg.isEnable ? "yes" : "no";
		String url = urlHead + "cgi/motion/md.cgi?action=motiondetection&enable=" + state;		 
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		
		if(ret == null)
		{
			arg.isEnable = !arg.isEnable;
			arg.showConnectFail = true;
		}
	}

	@Override
	public void setScheduleRecording(EnableArg arg)
	{
		String state = arg.isEnable ? "enable" : "disable";
		String url = urlHead + "cgi/admin/recording.cgi?action=update&Enabled=" + state;
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		
		if(ret == null)
		{
			arg.isEnable = !arg.isEnable;
			arg.showConnectFail = true;
		}
	}
	
	@Override
	public void getDeviceSdCardInfo(SdCardArg arg)
	{
		String url = urlHead + "sdcard.cgi?action=status&";
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
    	// The status reply only has to contain "1" to count as a card. Otherwise hasSdCard is left
    	// unchanged and no space request is sent.
    	if(ret == null)
    	{
    		arg.showConnectFail = true;
    	}
    	else if(ret.contains("1"))
    	{	
    		arg.hasSdCard = true;
    		
    		url = urlHead + "sdcard.cgi?action=space&";
        	ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
        	if(ret == null)
        	{
        		arg.showConnectFail = true;
        	}
        	else
        	{
	        	// Expects at least three "|"-separated fields in KB. For "1000|400|600",
	        	// capacitySum comes from 1000 and capacityStatus shows the formatted second and
	        	// third values joined by " / ". Fewer fields throw ArrayIndexOutOfBoundsException.
	        	String[] temp = ret.trim().split("\\|");     	
	        	arg.capacitySum = StorageUtil.humanReadableByteCount( StorageUtil.kb2byte(temp[0]), false);
	        	arg.capacityStatus = StorageUtil.humanReadableByteCount( StorageUtil.kb2byte(temp[1]), false) + " / " + StorageUtil.humanReadableByteCount( StorageUtil.kb2byte(temp[2]), false);
        	}
    	}   
	}
	
	@Override
	public void getDateTime(TimeZoneArg arg)
	{
		String url = urlHead + "cgi/admin/param.cgi?action=list&group=Time";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		
		if(ret == null)
		{
			arg.showConnectFail = true;
		}
		else
		{
			String[] temp = ret.trim().split("\n");   	    	
	    	arg.dateTime = temp[1].replace("ServerDate=", "") + " " + temp[2].replace("ServerTime=", "");
	    		    	
	    	if(temp[3].replace("SyncSource=", "").contains("NTP"))
	    		arg.isNtp = true;
	    	else
	    		arg.isNtp = false;
    		    		    	
	    	String timeZone = temp[4].replace("TimeZone=", "");	
	    	arg.timeZoneIndex = Integer.valueOf(timeZone);
		}
	}
	
	@Override
	public void setDateTime(TimeZoneArg arg)
	{		
		// SyncSource and TimeZone go in one request; for isNtp true and index 5 the query ends
		// "&SyncSource=NTP&TimeZone=5". Unlike the toggle setters, nothing in arg is reverted on
		// failure.
		String syncSource = arg.isNtp ? "NTP" : "manually";        	    	
    	syncSource = syncSource + "&TimeZone=" + arg.timeZoneIndex;    	
    	String url = urlHead + "cgi/admin/param.cgi?action=update&group=Time&SyncSource=" + syncSource;    	    	
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw, 30000);
		if(ret == null)
		{
			arg.showConnectFail = true;
		}
	}
	
	@Override
	public void getFlipStatus(EnableArg arg)
	{
		String url = urlHead + "cgi/admin/param.cgi?action=list&group=ImageSource.IO.Sensor";		
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);

		if(ret != null)
		{
			String[] params = ret.split("\n");		
			
			for(int i=0;i<params.length;i++)
			{	
				if(params[i].contains("Flip="))
				{
					arg.isEnable = params[i].contains("on");    
					break;
				}			
			}        	
		}
		else
		{
			arg.showConnectFail = true;
		}		
	}
	
	@Override
	public void setFlipStatus(EnableArg arg)
	{		
		String state = arg.isEnable ? "on" : "off";		
		String url = urlHead + "cgi/admin/param.cgi?action=update&group=ImageSource.IO.Sensor&Flip=" + state;		 
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		
		if(ret == null)
		{
			arg.isEnable = !arg.isEnable;
			arg.showConnectFail = true;
		}
	}
	
	@Override
	public void reboot(EnableArg arg)
	{
		// Only the failure flag is set; isEnable is neither read nor changed.
		String url = urlHead + "cgi/admin/restart.cgi";	
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		
		if(ret == null)
		{			
			arg.showConnectFail = true;
		}	
	}
	
	@Override
	public void getWarningSetting(EnableArg arg)
	{
		String url = urlHead + "cgi/event/schedule.cgi?action=alllist";		
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);   
    	
		if(ret != null)
		{
			String[] params = ret.split("\n");		
			
			for(int i=0;i<params.length;i++)
			{	
				if(params[i].contains("Enable="))
				{
					arg.isEnable = params[i].contains("1");    
					break;
				}			
			}        	
		}
		else
		{
			arg.showConnectFail = true;
		}
	}
	
	@Override
	public void setWarningSetting(EnableArg arg)
	{
		String state = arg.isEnable ? "1" : "0";
		// Always targets the schedule named MD1; "1" enables it and "0" disables it.
		String url = urlHead + "cgi/event/schedule.cgi?action=update&Name=MD1&Enable=" + state;		 
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		
		if(ret == null)
		{
			arg.isEnable = !arg.isEnable;
			arg.showConnectFail = true;
		}
	}
}
