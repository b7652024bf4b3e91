/*
 * Discovers cameras on the local network by sending one UDP search datagram to a broadcast or
 * configured address and collecting JSON replies on a background thread. The constructor reads the
 * target address from shared preferences and starts a 10-second search at once. find starts a new
 * search only after the previous thread has ended. Callers poll getIsRunning and read getResult,
 * which returns a JSON array string of replies with distinct sid values; the array grows while the
 * search runs.
 */
package com.almevio.addCamera;

import android.content.Context;

import com.almevio.common.HardCode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraFinder {
	private Finder finderThread = null;
	private String searchAddress;
	
	public CameraFinder(Context context) {
		// Falls back to the limited broadcast address when no search address has been saved.
		searchAddress = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("cameraSearchAddress", "255.255.255.255");
		find(10000);
	}
	
	public boolean getIsRunning() {
		return (finderThread != null && finderThread.isAlive());
	}
	
    public String getResult() {
    	// Reads the thread's latest published string, which stays "[]" until the first reply with
    	// a sid is parsed.
    	return finderThread.result;
    }
    
    public void find(int timeout) {
    	try {
	    	if (finderThread != null) {
	    		// A search still in progress is left alone, so a call during a search neither
	    		// restarts it nor extends its timeout.
	    		if (finderThread.isAlive())
	    			return;
	    		// The thread has already ended here, so join returns at once and only ensures its
	    		// work is finished before it is replaced.
	    		finderThread.join();
	    		finderThread = null;
	    	}
	    	finderThread = new Finder();
	    	finderThread.timeout = timeout;
	    	finderThread.start();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private class Finder extends Thread {
    	/**
    	 * Replaced with a freshly built string after each parsed reply, so a reader sees either
    	 * the previous array or the new one.
    	 */
    	public String result = "[]";
		public int timeout = 10000;
		public void run() {
	    	try {
	    		DatagramSocket udpSocket = new DatagramSocket();
	    		udpSocket.setBroadcast(true);
	    		byte[] sendBuffer = new byte[100];
	    		DatagramPacket pkt = new DatagramPacket(sendBuffer, sendBuffer.length);
	    		pkt.setAddress(InetAddress.getByName(searchAddress));
	    		pkt.setPort(HardCode.Variable.cameraControlPort);
	    		pkt.setData("SAT_CAMERA_SEARCH 1.0\r\n\r\n".getBytes());
	    		udpSocket.send(pkt);
	    		
	    		byte[] receiveBuffer = new byte[100];
	    		DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
	    		// A one-second receive timeout lets the loop re-check the overall deadline even
	    		// when no camera answers.
	    		udpSocket.setSoTimeout(1000);
	    		Set<String> cameraSids = new HashSet<String>();
	    		JSONArray cameras = new JSONArray();
	    		long begin, now;
	    		begin = (new Date()).getTime();
	    		now = begin;
	    		// now is sampled before the blocking receive, so the loop can run up to one
	    		// receive timeout past the deadline; with timeout 10000 a search lasts roughly 10
	    		// to 11 seconds.
	    		while (now - begin < this.timeout) {
	    			now = (new Date()).getTime();
	    			try {
	    				udpSocket.receive(receivePacket);
	    				String cameraData = new String(receiveBuffer, 0, receivePacket.getLength());
	    				System.out.println(cameraData);
	    				try {
	    					JSONObject camera = new JSONObject(cameraData);
	    					// Set.add returns false for a sid already seen, so repeated replies
	    					// from one camera are kept once; a reply that is not JSON or has no
	    					// sid throws JSONException and is skipped.
	    					if (cameraSids.add(camera.getString("sid")))
	    						cameras.put(camera);
	    					this.result = cameras.toString();
	    				} catch (JSONException e1) {}
	    			} catch (SocketTimeoutException e) {}
	    		}
	    		udpSocket.close();
	    	} 
	    	catch (Exception e) {e.printStackTrace();} 
	    }
    }
}
