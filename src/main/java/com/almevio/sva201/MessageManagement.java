/*
 * Holds the fixed English texts for the app's message dialogs and input hints as public static
 * constants that other classes read directly. Most messages are a group of fields sharing a
 * prefix: TITLE, CONTENT, and POSITIVE and NEGATIVE button labels, where NEGATIVE is usually null.
 * Some groups lack some of these fields, and several CONTENT texts repeat word for word under
 * different names, each an independent field.
 */
package com.almevio.sva201;

/**
 * Has only static fields, so nothing depends on an instance of it.
 */
public class MessageManagement {
	// camera offline
	final public static String CAMERA_OFFLINE_TITLE = "Message";
	/**
	 * Fields set from string literals are compile-time constants that javac copies into each class
	 * reading them, so changing one needs those classes rebuilt; the null NEGATIVE fields are not
	 * constant expressions and are read at run time.
	 */
	final public static String CAMERA_OFFLINE_CONTENT = "Device is not online";
	final public static String CAMERA_OFFLINE_POSITIVE = "OK";
	/**
	 * "public static final" and "final public static" mean the same; modifier order has no effect.
	 */
	public static final String CAMERA_OFFLINE_NEGATIVE = null;

	// get satAccount
	final public static String GET_SAT_ACCOUNT_FAIL_TITLE = "Message";
	final public static String GET_SAT_ACCOUNT_FAIL_CONTENT = "Fail to sign in with Google.";
	final public static String GET_SAT_ACCOUNT_FAIL_POSITIVE = "OK";
	public static final String GET_SAT_ACCOUNT_FAIL_NEGATIVE = null;

	// accout not match
	final public static String ACCOUNT_NOT_MATCH_TITLE = "Notice";
	final public static String ACCOUNT_NOT_MATCH_CONTENT = "Account does not match.";
	final public static String ACCOUNT_NOT_MATCH_POSITIVE = "OK";
	public static final String ACCOUNT_NOT_MATCH_NEGATIVE = null;
	
	// need login
	final public static String NEED_LOGIN_TITLE = "Notice";
	/**
	 * The text carries the literal token %DEVICE_NAME; this class does no substitution, so any
	 * replacement happens where the string is used.
	 */
	final public static String NEED_LOGIN_CONTENT = "You got a notification from %DEVICE_NAME. Please login first.";
	final public static String NEED_LOGIN_POSITIVE = "OK";
	public static final String NEED_LOGIN_NEGATIVE = null;
	
	// no match device
	final public static String NO_MATCH_DEVICE_TITLE = "Notice";
	final public static String NO_MATCH_DEVICE_CONTENT = "Device does not match.";
	final public static String NO_MATCH_DEVICE_POSITIVE = "OK";
	public static final String NO_MATCH_DEVICE_NEGATIVE = null;
	
	// web connect failed
	final public static String WEB_CONNECT_FAIL_TITLE = "Message";
	/**
	 * Same wording as QRCODE_TIMEOUT_CONTENT, but the two are separate fields, so changing one
	 * leaves the other unchanged.
	 */
	final public static String WEB_CONNECT_FAIL_CONTENT = "Connecting failed. Please check your network connection and try again.";
	final public static String WEB_CONNECT_FAIL_POSITIVE = "OK";
	public static final String WEB_CONNECT_FAIL_NEGATIVE = null;

	// record disabled
	final public static String RECORD_DISABLE_TITLE = "Message";
	final public static String RECORD_DISABLE_CONTENT = "This function is not supported by the camera.";
	/**
	 * This group's positive label is YES, where the other groups use OK.
	 */
	final public static String RECORD_DISABLE_POSITIVE = "YES";
	public static final String RECORD_DISABLE_NEGATIVE = null;

	// check login failed
	final public static String CHECK_LOGIN_FAIL_TITLE = "Message";
	final public static String CHECK_LOGIN_FAIL_CONTENT = "Please confirm your username and password.";
	final public static String CHECK_LOGIN_FAIL_POSITIVE = "OK";
	public static final String CHECK_LOGIN_FAIL_NEGATIVE = null;
	
	// change password success
	final public static String CHANGE_PWD_SUCCESS_TITLE = "Message";
	final public static String CHANGE_PWD_SUCCESS_CONTENT = "Password changed.";
	final public static String CHANGE_PWD_SUCCESS_POSITIVE = "OK";
	public static final String CHANGE_PWD_SUCCESS_NEGATIVE = null;
	
	// change password fail
	final public static String CHANGE_PWD_FAIL_TITLE = "Message";
	/**
	 * This group stops at CONTENT: it has no POSITIVE or NEGATIVE field.
	 */
	final public static String CHANGE_PWD_FAIL_CONTENT = "Failed to change password.";
	
	// create success
	final public static String CREATE_SUCCESS_TITLE = "Message";
	final public static String CREATE_SUCCESS_CONTENT = "Account created.";
	final public static String CREATE_SUCCESS_POSITIVE = "OK";
	public static final String CREATE_SUCCESS_NEGATIVE = null;
	
	// create fail
	public static final String CREATE_FAIL_TITLE = "Message";
	/**
	 * Like CHANGE_PWD_FAIL, this group has only TITLE and CONTENT.
	 */
	public static final String CREATE_FAIL_CONTENT = "Failed to create account.";
	
	// create invalid pwd
	public static final String CREATE_INVALID_PWD_TITLE = "Message";
	public static final String CREATE_INVALID_PWD_CONTENT = "Please enter a valid password.";
	public static final String CREATE_INVALID_PWD_POSITIVE = "OK";
	public static final String CREATE_INVALID_PWD_NEGATIVE = null;
	
	// create invalid user
	public static final String CREATE_INVALID_USER_TITLE = "Message";
	public static final String CREATE_INVALID_USER_CONTENT = "Please enter a valid username.";
	public static final String CREATE_INVALID_USER_POSITIVE = "OK";
	public static final String CREATE_INVALID_USER_NEGATIVE = null;
	
	// password confirm error
	public static final String PWD_CONFIRM_ERROR_TITLE= "Message";
	/**
	 * Same text as PWD_DONT_MATCH_CONTENT further down; each is its own field.
	 */
	public static final String PWD_CONFIRM_ERROR_CONTENT = "Password does not match.";
	public static final String PWD_CONFIRM_ERROR_POSITIVE= "OK";
	public static final String PWD_CONFIRM_ERROR_NEGATIVE = null;
	
	// google auth success
	public static final String GOOGLE_AUTH_SUCCESS_TITLE = "Message";
	public static final String GOOGLE_AUTH_SUCCESS_CONTENT = "Authentication Success.";
	public static final String GOOGLE_AUTH_SUCCESS_POSITIVE = "OK";
	public static final String GOOGLE_AUTH_SUCCESS_NEGATIVE = null;
	
	// google auth fail
	public static final String GOOGLE_AUTH_FAIL_CONTENT = "Authentication Fail.";
	
	// ask unlink google
	public static final String ASK_UNLINK_GOOGLE_TITLE = "Message";
	public static final String ASK_UNLINK_GOOGLE_CONTENT = "Do you want to unlink current google account?";
	public static final String ASK_UNLINK_GOOGLE_POSITIVE = "OK";
	/**
	 * One of the two groups with a non-null NEGATIVE label; P2P_DISCONNECT is the other.
	 */
	public static final String ASK_UNLINK_GOOGLE_NEGATIVE = "Cancel";
	
	// download failed
	public static final String DOWNLOAD_FAIL_UNKNOWN_TITLE = "Message";
	public static final String DOWNLOAD_FAIL_UNKNOWN_CONTENT = "An error occurred. Please try again.";
	public static final String DOWNLOAD_FAIL_UNKNOWN_POSITIVE = "OK";
	public static final String DOWNLOAD_FAIL_UNKNOWN_NEGATIVE = null;
	
	// no sd card
	public static final String NO_SD_CARD_TITLE = "Message";
	/**
	 * The \n puts a line break into the text itself; LIVE_BUFFER_FAIL and VLC_PLAY_FAIL use the
	 * same form.
	 */
	public static final String NO_SD_CARD_CONTENT = "External SD card is needed.\nPlease insert SD card!";
	public static final String NO_SD_CARD_POSITIVE = "OK";
	public static final String NO_SD_CARD_NEGATIVE = null;

	//buffer fail
	public static final String LIVE_BUFFER_FAIL_TITLE = "Message";
	public static final String LIVE_BUFFER_FAIL_CONTENT = "Buffering timeout.\nPlease check your network environment.";
	public static final String LIVE_BUFFER_FAIL_POSITIVE = "OK";
	public static final String LIVE_BUFFER_FAIL_NEGATIVE = null;
	
	// vlc play fail
	public static final String VLC_PLAY_FAIL_TITLE = "Message";
	/**
	 * Identical text to LIVE_BUFFER_FAIL_CONTENT, kept as a separate field.
	 */
	public static final String VLC_PLAY_FAIL_CONTENT = "Buffering timeout.\nPlease check your network environment.";
	public static final String VLC_PLAY_FAIL_POSITIVE = "OK";
	public static final String VLC_PLAY_FAIL_NEGATIVE = null;
	
	// event download fail
	public static final String EVENT_DOWNLOAD_FAIL_TITLE = "Message";
	/**
	 * Identical text to DOWNLOAD_FAIL_UNKNOWN_CONTENT, kept as a separate field.
	 */
	public static final String EVENT_DOWNLOAD_FAIL_CONTENT = "An error occurred. Please try again.";
	public static final String EVENT_DOWNLOAD_FAIL_POSITIVE = "OK";
	public static final String EVENT_DOWNLOAD_FAIL_NEGATIVE = null;
	
	// event can not get
	public static final String EVENT_CANNOT_GET_TITLE = "Message";
	public static final String EVENT_CANNOT_GET_CONTENT = "Cannot get event list.";
	public static final String EVENT_CANNOT_GET_POSITIVE = "OK";
	public static final String EVENT_CANNOT_GET_NEGATIVE = null;
	
	// p2p fail
	public static final String P2P_FAIL_TITLE = "Message";
	public static final String P2P_FAIL_CONTENT = "P2P connecting failed.";
	public static final String P2P_FAIL_POSITIVE = "OK";
	public static final String P2P_FAIL_NEGATIVE = null;
	
	// p2p disconnect
	public static final String P2P_DISCONNECT_TITLE = "Message";
	public static final String P2P_DISCONNECT_CONTENT = "P2P is disconnected. Reconnect now?";
	public static final String P2P_DISCONNECT_POSITIVE = "OK";
	/**
	 * NO is paired with OK as the answer to the reconnect question in the content.
	 */
	public static final String P2P_DISCONNECT_NEGATIVE = "NO";
	
	// QRCODE unknown problem
	public static final String QRCODE_UNKNOWN_TITLE = "Message";
	public static final String QRCODE_UNKNOWN_CONTENT = "Unknown problem.";
	public static final String QRCODE_UNKNOWN_POSITIVE = "OK";
	public static final String QRCODE_UNKNOWN_NEGATIVE = null;
	
	// QRCODE can not find right camera
	public static final String QRCODE_NO_MATCH_TITLE = "Message";
	/**
	 * The 30-second wait exists only in this text; nothing in this class measures time.
	 * QRCODE_CAM_DISCONNECTED_CONTENT repeats the same sentence.
	 */
	public static final String QRCODE_NO_MATCH_CONTENT = "Failed to connect to IP camera, please wait for 30 seconds then try again or reboot your IP camera and ensure your IP camera is online.";
	public static final String QRCODE_NO_MATCH_POSITIVE = "OK";
	public static final String QRCODE_NO_MATCH_NEGATIVE = null;
	
	// QRCODE already registered
	public static final String QRCODE_ACTIVATE_USED_TITLE = "Message";
	/**
	 * ACTIVATE_USED, AUTH_FAIL, INVALID_ACTIVATE and INVALID all carry this same text, so the text
	 * alone does not show which of those cases occurred.
	 */
	public static final String QRCODE_ACTIVATE_USED_CONTENT = "Invalid QR code.";
	public static final String QRCODE_ACTIVATE_USED_POSITIVE = "OK";
	public static final String QRCODE_ACTIVATE_USED_NEGATIVE = null;
	
	// QRCODE auth fail
	public static final String QRCODE_AUTH_FAIL_TITLE = "Message";
	public static final String QRCODE_AUTH_FAIL_CONTENT = "Invalid QR code.";
	public static final String QRCODE_AUTH_FAIL_POSITIVE = "OK";
	public static final String QRCODE_AUTH_FAIL_NEGATIVE = null;
	
	// QRCODE register success
	public static final String QRCODE_SUCCESS_TITLE = "Message";
	public static final String QRCODE_SUCCESS_CONTENT = "Registered successfully.";
	public static final String QRCODE_SUCCESS_POSITIVE = "OK";
	public static final String QRCODE_SUCCESS_NEGATIVE = null;
	
	// QRCODE cameraInfo activate invalid
	public static final String QRCODE_INVALID_ACTIVATE_TITLE = "Message";
	public static final String QRCODE_INVALID_ACTIVATE_CONTENT = "Invalid QR code.";
	public static final String QRCODE_INVALID_ACTIVATE_POSITIVE = "OK";
	public static final String QRCODE_INVALID_ACTIVATE_NEGATIVE = null;
	
	// QRCODE camera disconnected
	public static final String QRCODE_CAM_DISCONNECTED_TITLE = "Message";
	public static final String QRCODE_CAM_DISCONNECTED_CONTENT = "Failed to connect to IP camera, please wait for 30 seconds then try again or reboot your IP camera and ensure your IP camera is online.";
	public static final String QRCODE_CAM_DISCONNECTED_POSITIVE = "OK";
	public static final String QRCODE_CAM_DISCONNECTED_NEGATIVE = null;
	
	// QRCODE timeout
	public static final String QRCODE_TIMEOUT_TITLE = "Message";
	/**
	 * Same wording as WEB_CONNECT_FAIL_CONTENT, kept as a separate field.
	 */
	public static final String QRCODE_TIMEOUT_CONTENT = "Connecting failed. Please check your network connection and try again.";
	public static final String QRCODE_TIMEOUT_POSITIVE = "OK";
	public static final String QRCODE_TIMEOUT_NEGATIVE = null;
	
	// QRCODE invalid
	public static final String QRCODE_INVALID_TITLE = "Message";
	public static final String QRCODE_INVALID_CONTENT = "Invalid QR code.";
	public static final String QRCODE_INVALID_POSITIVE = "OK";
	public static final String QRCODE_INVALID_NEGATIVE = null;
	
	// password not match
	public static final String PWD_DONT_MATCH_CONTENT = "Password does not match.";
	
	// other edit text hint
	public static final String HINT_USERNAME = "Username";
	/**
	 * These loose strings follow no group pattern: two input hints and two validation texts with
	 * no title or button labels.
	 */
	public static final String HINT_PASSWORD = "Password";
	public static final String CREATE_EMPTY_USER_CONTENT = "Please input username.";
	public static final String CREATE_INVALID_EMAIL_CONTENT = "Please enter a valid email address.";
	
	// feedback message
	public static final String FEEDBACK_SUCCESS_TITLE = "Message";
	public static final String FEEDBACK_SUCCESS_CONTENT = "Success";
	/**
	 * The feedback groups define no NEGATIVE field at all, unlike the groups above, where it is
	 * present and null.
	 */
	public static final String FEEDBACK_SUCCESS_POSITIVE = "OK";
	
	public static final String FEEDBACK_FAIL_TITLE = "Message";
	public static final String FEEDBACK_FAIL_CONTENT = "Failed to send feedback";
	public static final String FEEDBACK_FAIL_POSITIVE = "OK";
	
	// app version invalid
	public static final String VERSION_INVALID_TITLE = "Message";
	public static final String VERSION_INVALID_CONTENT = "haha";
	/**
	 * Like the feedback groups, this one has no NEGATIVE field.
	 */
	public static final String VERSION_INVALID_POSITIVE = "OK";
}
