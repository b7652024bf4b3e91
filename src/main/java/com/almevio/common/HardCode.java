/*
 * Groups fixed settings shared across the app: the port used as the destination of the UDP camera
 * search, a heartbeat interval, default login pairs and image paths for several camera vendors,
 * and a feedback upload path.
 */
package com.almevio.common;

public class HardCode {
	/**
	 * The port and interval are final constants, while the login and path strings are plain static
	 * fields that other code can reassign at run time, with every reader seeing the change.
	 */
	public static class Variable {
		//Port
		public static final int cameraControlPort = 50000;
		
		//P2P Code
		public static final int notifyHeartbeatInterval = 60000; //ms
		
		//For login
		public static String amtkUserId = "admin";
		public static String amtkUserPwd = "";
		
		public static String zavioUserId = "admin";
		public static String zavioUserPwd = "admin";
		
		public static String gwinstekUserId = "admin";
		public static String gwinstekUserPwd = "12345";
		
		public static String assmanUserId = "admin";
		public static String assmanUserPwd = "1234";
		
		public static String pixordUserId = "admin";
		public static String pixordUserPwd = "admin";
		
		//For streaming
		public static String amtkMotionJpeg = "/video.cgi?profile=2";
		public static String zavioMotionJpeg = "/cgi-bin/view/image?res=320x240";
		public static String gwinstekMotionJpeg = "/cgi-bin/snapshot.cgi";
		public static String assmanMotionJpeg = "/snapshot.jpg";
		public static String pixordMotionJpeg = "/cgi-bin/admin/presnapview.lua";
		
		//for feedback
		public static String feedback = "/p2p_diagnosis_submit.php";
	}
}
