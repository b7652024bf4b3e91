package com.almevio.deviceList;

class DevicePwd {
	public String mac;
	public String user;
	public String pwd;
	
	public DevicePwd (String m, String u, String p) {
		mac = m;
		user = u;
		pwd = p;
	}
}
