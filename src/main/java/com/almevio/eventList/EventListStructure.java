/*
 * Holds one device's event lists as EventEntry items: the camera list and the Google list as
 * fetched, plus the merged list. The add methods build entries and append them in call order.
 */
package com.almevio.eventList;

import java.util.ArrayList;
import java.util.List;

public class EventListStructure {
	public String deviceUid;
	public String cameraType;
	public String user;
	public String password;
	//cameraList and googleList are the original list without combine
	public List<EventEntry> cameraList = new ArrayList<EventEntry>();
	public List<EventEntry> googleList = new ArrayList<EventEntry>();
	/**
	 * The caller fills this from the combiner result; the add methods never touch it.
	 */
	public List<EventEntry> combineList = new ArrayList<EventEntry>();
	public boolean needDownload;
	
	//inner class
	public class EventEntry{
		public String eventType;
		public String cameraFileName;
		public String googleFileName;
		public String remoteFilePath;
		public String localFilePath;
		public String subDir;
		public String supportSource;	//"IP_Camera", "Google"
		public String date;
	}
	
	//add into camera list
	public void addCameraDatum(String cameraFileName, String remoteFilePath, String localFilePath, String subDir, String supportSource, String date) {
		EventEntry datum = new EventEntry();
		datum.cameraFileName = cameraFileName;
		datum.remoteFilePath = remoteFilePath;
		datum.localFilePath = localFilePath;
		datum.subDir = subDir;
		datum.supportSource = supportSource;
		datum.date = date;
		cameraList.add(datum);
	}
	
	//add into google list
	public void addGoogleDatum(String googleFileName, String localFilePath, String subDir, String supportSource, String date) {
		// Google entries leave cameraFileName and remoteFilePath null, and camera entries leave
		// googleFileName null.
		EventEntry datum = new EventEntry();
		datum.googleFileName = googleFileName;
		//remoteFilePath no need
		datum.localFilePath = localFilePath;
		datum.subDir = subDir;
		datum.supportSource = supportSource;
		datum.date = date;
		googleList.add(datum);
	}
}
