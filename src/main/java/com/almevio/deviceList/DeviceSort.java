/*
 * Pairs a display name with a MAC string; sortByName orders by String.compareTo, so uppercase
 * letters sort before lowercase.
 */
package com.almevio.deviceList;

import java.util.Comparator;

public class DeviceSort {
	public String name;
	public String mac;
	
	public static Comparator<DeviceSort> sortByName = new Comparator<DeviceSort>() {
		public int compare(DeviceSort l, DeviceSort r) {
			return l.name.compareTo(r.name);
		}
	};
	
	public DeviceSort(String name, String mac) {
		this.name = name;
		this.mac = mac;
	}
}
