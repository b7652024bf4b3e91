/*
 * Keeps a process-wide, static list of user and password pairs keyed by MAC address. addNewPwd
 * overwrites a matching entry instead of appending, so entries added only through it stay one per
 * MAC.
 */
package com.almevio.deviceList;

import java.util.ArrayList;

public class NewPwdList {
	public static ArrayList<DevicePwd> newPwdList = new ArrayList<DevicePwd>();
	
	public static void addNewPwd(String mac, String user, String pwd) {
		//Update pwd if exist
		for(int i = 0; i < newPwdList.size(); i++)
			if(newPwdList.get(i).mac.equals(mac)) {
				newPwdList.get(i).user = user;
				newPwdList.get(i).pwd = pwd;
				return;
			}
		//Or, add new pwd
		newPwdList.add(new DevicePwd(mac, user, pwd));
	}
	
	/**
	 * Returns the pair as "user:pwd" for the first matching MAC, or null when the MAC has no
	 * entry.
	 */
	public static String checkNewPwd(String mac) {
		for(int i = 0; i < newPwdList.size(); i++)
			if(newPwdList.get(i).mac.equals(mac))
				return newPwdList.get(i).user + ":" + newPwdList.get(i).pwd;
		return null;
	}
	
	public static void clearPwd(String mac) {
		for(int i = 0; i < newPwdList.size(); i++)
			if(newPwdList.get(i).mac.equals(mac)) {
				// Only the first matching entry is removed, and the break stops the loop from
				// skipping the element that shifts into index i.
				newPwdList.remove(i);
				break;
			}
	}
}
