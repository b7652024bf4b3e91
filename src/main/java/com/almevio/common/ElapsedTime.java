/*
 * Records wall-clock seconds for the steps of opening a camera's live view and playing a
 * downloaded event, then logs the gaps between them. init must run before any compute method,
 * because the fields start null and the comparisons unbox them. setActionTs stamps one field per
 * enum constant. Each compute method logs differences only for stamps that are set, and
 * computeEvent then clears every stamp through init, ending one measurement cycle.
 */
package com.almevio.common;

public class ElapsedTime {
	public static Long clickCameraTs, p2pStartTs, p2pConnectedTs, startMotionJpegTs, 
		firstMotionJpegTs, firstDrowCanvasTs, startLiveVlcTs, 
		liveVlcPlayTs, eventStartDownloadTs, eventDownloadEndTs, 
		eventVlcPlayTs, eventVlcEndTs;

	public static enum actionType {
		clickCamera, p2pStart, p2pFinish, startMotionJpeg, firstMotionJpeg, 
		firstDrowCanvas, startLiveVlc, liveVlcPlay, eventStartDownload, 
		eventDownloadEnd, eventVlcPlay, eventVlcEnd
	};
	
	public static void init() {
		// -1 marks a step not yet reached; the compute methods treat any value not above zero as
		// missing.
		clickCameraTs = -1L; 
		p2pStartTs = -1L; 
		p2pConnectedTs = -1L;
		startMotionJpegTs = -1L; 
		firstMotionJpegTs = -1L; 
		firstDrowCanvasTs = -1L;
		startLiveVlcTs = -1L; 
		liveVlcPlayTs = -1L;
		eventStartDownloadTs = -1L; 
		eventDownloadEndTs = -1L;
		eventVlcPlayTs = -1L; 
		eventVlcEndTs = -1L;
	}
	
	public static void setActionTs(actionType type) {
		// Whole seconds since the epoch, so every logged gap is in seconds and two steps within
		// the same second show 0.
		Long tsLong = System.currentTimeMillis()/1000;
		if (type == actionType.clickCamera)
			clickCameraTs = tsLong;
		else if (type == actionType.p2pStart)
			p2pStartTs = tsLong;
		else if (type == actionType.p2pFinish)
			p2pConnectedTs = tsLong;
		else if (type == actionType.startMotionJpeg)
			startMotionJpegTs = tsLong;
		else if (type == actionType.firstMotionJpeg)
			firstMotionJpegTs = tsLong;
		else if (type == actionType.firstDrowCanvas)
			firstDrowCanvasTs = tsLong;
		else if (type == actionType.startLiveVlc)
			startLiveVlcTs = tsLong;
		else if (type == actionType.liveVlcPlay)
			liveVlcPlayTs = tsLong;
		else if (type == actionType.eventStartDownload)
			eventStartDownloadTs = tsLong;
		else if (type == actionType.eventDownloadEnd)
			eventDownloadEndTs = tsLong;
		else if (type == actionType.eventVlcPlay)
			eventVlcPlayTs = tsLong;
		else if (type == actionType.eventVlcEnd)
			eventVlcEndTs = tsLong;
	}
	
	public static void computeLive() {
		// Each gap is measured from the camera click, and a missing step logs -1 instead; for
		// example a click at 100 and a first picture at 103 logs "Get First PIC 3".
		if (clickCameraTs > 0) {
			if (p2pStartTs > 0)
				LogManager.addLog("P2P Start " + (p2pStartTs-clickCameraTs));
			else
				LogManager.addLog("P2P Start -1");

			if (p2pConnectedTs > 0)
				LogManager.addLog("P2P Connect " + (p2pConnectedTs-clickCameraTs));
			else
				LogManager.addLog("P2P Connect -1");

			if (firstMotionJpegTs > 0)
				LogManager.addLog("Get First PIC " + (firstMotionJpegTs-clickCameraTs));
			else
				LogManager.addLog("Get First PIC -1");

			if (firstDrowCanvasTs > 0)
				LogManager.addLog("Canvas Show " + (firstDrowCanvasTs-clickCameraTs));
			else
				LogManager.addLog("Canvas Show -1");
		}
	}

	public static void computeLiveVlc() {
		if (clickCameraTs > 0) {
			if (liveVlcPlayTs > 0)
				LogManager.addLog("VLC " + (liveVlcPlayTs-clickCameraTs));
			else
				LogManager.addLog("VLC -1");
		}
	}
	
	public static void computeDownload(String downloadType) {
		// Both stamps must be set and the end must not precede the start, so a negative download
		// time is never logged.
		if (eventStartDownloadTs > 0 && eventDownloadEndTs > 0 && 
				eventDownloadEndTs >= eventStartDownloadTs) {
			LogManager.addLog("ElapsedTime, "+downloadType+", event download time: " + (eventDownloadEndTs-eventStartDownloadTs));
		}
	}
	
	public static void computeEvent() {
		if (eventVlcEndTs > 0 && eventVlcPlayTs > 0 && 
				eventVlcEndTs >= eventVlcPlayTs)
			LogManager.addLog("ElapsedTime, event play time: " + (eventVlcEndTs-eventVlcPlayTs));
		// Clears all stamps, including the live-view ones, so the next measurement starts from
		// nothing.
		init();
	}
}
