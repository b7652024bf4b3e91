package com.syvavio.sat;

/*
 * Stand-in for the Java side of the maker's P2P / cloud SDK (SatManager over the native
 * libp2pTunnel-jni, which cannot be had). It keeps the members the app calls, in the forms it
 * calls them:
 * - the SAT server address and the OEM id come from the Java system properties "sat.server"
 *   (default "127.0.0.1:80") and "sat.oem" (default ""); no licence file is read or written;
 * - the account's device entries, the peer connections, the tunnels and the Google Drive backup
 *   are asked of the SAT server stand-in (test scope: standin.SatServer) over HTTP, under
 *   /sat_sdk/..., signed like the app's own SAT requests (user, key = unix seconds,
 *   hash = md5(user + key + pwd));
 * - a tunnel does not carry data: the server answers with the loopback address and the ports where
 *   the camera stand-in listens for that device, and that is what the callers connect to.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SatManager implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int TIMEOUT = 5000;

	// The SDK is one per process, so its state is static and any copy of the object shares it.
	private static SatManager instance;
	private static String debugFile;
	private static String satServer = "";
	private static String oemId = "";
	private static String user = "";
	private static String pwd = "";
	private static boolean callerStarted = false;
	private static final Map<String, String> connected = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> tunnels = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> negotiation = new ConcurrentHashMap<String, String>();

	public SatManager(String licenseFile, String caFile) {
		instance = this;
	}

	public static SatManager getInstance() {
		return instance;
	}

	public static void setDebug(String logFile) {
		debugFile = logFile;
	}

	public void init() {
		satServer = System.getProperty("sat.server", "127.0.0.1:80");
		oemId = System.getProperty("sat.oem", "");
		log("init, server " + satServer + ", oem " + oemId);
	}

	public String getSatServer() {
		return satServer;
	}

	public String getOemId() {
		return oemId;
	}

	public void createSatRequest(String user, String pwd, String mac) {
		SatManager.user = user;
		SatManager.pwd = pwd;
		log("sat request, user " + user + ", mac " + mac);
	}

	/**
	 * The account's device entries as the JSON array text the server keeps; the server's error
	 * text (e.g. "wrong user or password") as it is; "" when the server cannot be reached.
	 */
	public String getDeviceEntryList() {
		byte[] reply = get("/sat_sdk/device_entry_list", signed());
		return reply == null ? "" : new String(reply, StandardCharsets.UTF_8);
	}

	public void initCaller(String cachePath) {
		callerStarted = true;
		log("caller started, cache " + cachePath);
	}

	/** "0" when the peer accepts the connection, else the reason. */
	public String callerConnect(String uid, String clientId, String secret, String refreshId) {
		if (!callerStarted) return "caller not started";
		JSONObject reply = getJson("/sat_sdk/connect", signed("uid", uid));
		if (reply == null) return "no reply from " + satServer;
		if (!"success".equals(reply.optString("status"))) return reply.optString("error_msg");
		connected.put(uid, uid);
		log("connected " + uid);
		return "0";
	}

	/** "rtspLocalPort:webLocalPort:cameraControlLocalPort:ip", or text holding "ERROR". */
	public String callerConnectTunnel(String uid, int rtspPort, int webPort, int cameraPort) {
		if (!connected.containsKey(uid)) return "ERROR: " + uid + " not connected";
		JSONObject reply = getJson("/sat_sdk/tunnel", signed("uid", uid, "rtsp", String.valueOf(rtspPort),
				"web", String.valueOf(webPort), "cm", String.valueOf(cameraPort)));
		if (reply == null) return "ERROR: no reply from " + satServer;
		if (!"success".equals(reply.optString("status"))) return "ERROR: " + reply.optString("error_msg");
		String result = reply.optString("rtsp") + ":" + reply.optString("web") + ":" + reply.optString("ctrl") + ":" + reply.optString("ip");
		tunnels.put(uid, result);
		negotiation.put(uid, reply.optString("negotiation"));
		log("tunnel " + uid + " " + result + " " + negotiation.get(uid));
		return result;
	}

	public String getTunnelState(String uid) {
		return tunnels.containsKey(uid) ? "true" : "false";
	}

	public String getNegotiationResult(String uid) {
		String type = negotiation.get(uid);
		return type == null ? "" : type;
	}

	public void callerDisconnect(String uid) {
		connected.remove(uid);
		tunnels.remove(uid);
		negotiation.remove(uid);
		log("disconnected " + uid);
	}

	public void stopCaller() {
		connected.clear();
		tunnels.clear();
		negotiation.clear();
		callerStarted = false;
		log("caller stopped");
	}

	/** "email:usedBytes:totalBytes" of the Drive bound by these cloud ids, else "". */
	public static String googleInfo(String clientId, String secret, String refreshId) {
		JSONObject reply = getJson("/sat_sdk/google_info", new String[] {"client_id", clientId, "secret", secret, "refresh_id", refreshId});
		if (reply == null || !"success".equals(reply.optString("status"))) return "";
		return reply.optString("email") + ":" + reply.optString("used") + ":" + reply.optString("total");
	}

	/**
	 * With no file name: the device's backup file names of the months start..end, joined by ':'
	 * ("" on error). With a file name: saves that file to localFilePath and returns "success",
	 * else the reason.
	 */
	public String googleBackup(String clientId, String secret, String refreshId, String fileName, String deviceUid,
			String localFilePath, String startYear, String startMonth, String endYear, String endMonth) {
		if (fileName == null || fileName.equals("")) {
			JSONObject reply = getJson("/sat_sdk/google_backup", new String[] {"client_id", clientId, "secret", secret,
					"refresh_id", refreshId, "uid", deviceUid, "start", startYear + startMonth, "end", endYear + endMonth});
			if (reply == null || !"success".equals(reply.optString("status"))) return "";
			return reply.optString("files");
		}
		byte[] file = get("/sat_sdk/google_backup", new String[] {"client_id", clientId, "secret", secret,
				"refresh_id", refreshId, "uid", deviceUid, "file", fileName});
		if (file == null) return "download failed: " + fileName;
		try {
			FileOutputStream out = new FileOutputStream(localFilePath);
			out.write(file);
			out.close();
		} catch (IOException e) {
			return "download failed: " + e.getMessage();
		}
		log("google download " + fileName + " to " + localFilePath);
		return "success";
	}

	private static String[] signed(String... more) {
		String key = String.valueOf(System.currentTimeMillis() / 1000);
		String[] params = new String[6 + more.length];
		params[0] = "user";
		params[1] = user;
		params[2] = "key";
		params[3] = key;
		params[4] = "hash";
		params[5] = md5(user + key + pwd);
		System.arraycopy(more, 0, params, 6, more.length);
		return params;
	}

	private static JSONObject getJson(String path, String[] params) {
		byte[] reply = get(path, params);
		if (reply == null) return null;
		try {
			return new JSONObject(new String(reply, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			return null;
		}
	}

	/** GET http://<sat.server><path>?<params>; the body on 200, else null. */
	private static byte[] get(String path, String[] params) {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			query.append(i == 0 ? "?" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], StandardCharsets.UTF_8).replace("+", "%20"));
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL("http://" + satServer + path + query).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != 200) {
				log(path + ": HTTP " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			log(path + ": " + e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private static String md5(String input) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes())) hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	private static synchronized void log(String message) {
		if (debugFile == null || !new File(debugFile).getParentFile().isDirectory()) return;
		try {
			FileWriter writer = new FileWriter(debugFile, true);
			writer.write(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date()) + " " + message + "\n");
			writer.close();
		} catch (IOException e) {
			// the log is best effort
		}
	}
}
