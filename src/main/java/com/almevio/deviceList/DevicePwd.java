/*
 * Groups a MAC address string with a user name and password.
 */
package com.almevio.deviceList;

class DevicePwd {
	public String mac;
	public String user;
	public String pwd;
	
	public DevicePwd (String mac, String user, String pwd) {
		this.mac = mac;
		this.user = user;
		this.pwd = pwd;
	}
}
