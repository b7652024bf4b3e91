package standin;

/*
 * Stand-in for the IP cameras the app reaches through the P2P tunnel (the SatManager stand-in hands
 * the app 127.0.0.1 and the camera.<MAC>.tunnel ports of sat-data.properties as the tunnel's local
 * ends). In-process, on 127.0.0.1, one set of listeners per camera with stand-in ports:
 * - web port (HTTP): the snapshot of its maker (uid prefix) and of its WBSS / WBMJ entries, the
 *   event files it recorded, and the settings CGIs of its family as the app chooses it
 *   (lvButtonAdapter, OptionSettingInterface): Chicony XML behind a cookie login when the app's OEM
 *   is S02 (system property sat.oem), hi3510 "var x=..." for on_cam, key=value lines (SmaxOperation,
 *   PixordFisheye) for the others; a fisheye (fisheye_multiwindow or a p02 uid, as TabLiveView
 *   decides) also has display modes (fe.cgi) and a digital output (gpio.cgi). HTTP Basic with the
 *   camera's account, as GetDeviceList derives it, or camera.<MAC>.account;
 * - rtsp port: accepts connections (the LibVLC stand-in only connects);
 * - control port (MySocket, VoiceSender): the text lines "rpt" / "pt" / "zoom" (PTZ), "status",
 *   "recording" / "door" (event list), "update" (firmware: its version becomes the SAT server's
 *   device_models_version of the camera) and u-law "audio,<n>" packets;
 * - the LAN search (CameraFinder, UDP port 50000): cameras with camera.<MAC>.search answer.
 * The camera whose own access point the phone is on (IpCamWifiSetting), at 127.0.0.2 (the DHCP gateway a run
 * gives the phone's Wi-Fi): it sees the networks of ap.networks=<ssid>/<signal %>/<security>,... and keeps the
 * network it is given. Port 80: ips (listwifiap.cgi, setwifiattr.cgi) and Chicony (CameraLogin cookie, ScanAP
 * with RSSI = signal / 20, CloudmodeInfo / CloudmodeSetup in their XOR 0x80 + checksum form, RemoteControl
 * GOCLOUD / LOGOUT); port 8080: diy8c (the same CGIs as forms, a network's three vars on one line).
 * Settings, events, PTZ position and DIDO state are held in memory per camera from the start.
 * Camera data: the SAT server's (values the SAT changes, e.g. owner, are read at each request), and
 *   events=<minutes ago>[.<ext>][@<apartment>],...   recorded events (ext mp4 unless given)
 *   sdcard=<total KB>/<free KB>                       its SD card (none without)
 *   account=<id>:<pw>                                 its account, where it is not the default
 *   search=<cid> <pid>                                answers the LAN search
 *   mount=wall|ceiling                                a fisheye's mount
 *   nvr=<NVR MAC>                                     the NVR that records it
 *   recorded=<minutes ago>/<minutes long>,...         its recordings on that NVR
 *   recorded_as=video|snapshot                        kept as video files or as snapshots (MJPEG)
 * An NVR (a device with a WBNV entry) answers, without an account as NvrList asks, the CGIs
 * recording_time.cgi, mjpeg.cgi and download_video_recording.cgi for the cameras it records.
 */

import static standin.SatServer.json;
import static standin.SatServer.md5;
import static standin.SatServer.params;
import static standin.SatServer.quote;
import static standin.SatServer.readAll;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CameraServer {
	private static final String LOOPBACK = "127.0.0.1";
	private static final String AP = "127.0.0.2";
	private static final int SEARCH_PORT = 50000;
	private static final String EVENT_DIR = "/sd/event/";
	// uid prefix, snapshot path, default account (HardCode.Variable)
	private static final String[][] MAKERS = {{"a01", "/video.cgi", "admin:"}, {"z01", "/cgi-bin/view/image", "admin:admin"},
			{"g01", "/cgi-bin/snapshot.cgi", "admin:12345"}, {"a02", "/snapshot.jpg", "admin:1234"},
			{"p02", "/cgi-bin/admin/presnapview.lua", "admin:admin"}};
	// gmt of each index of the app's time-zone table (DateTimeSetting), which TimeZone= carries
	private static final int[] ZONE_GMT = {-12, -11, -10, -9, -8, -7, -7, -6, -6, -6, -5, -5, -5, -4, -4, -4, -3, -3, -2, -1, 0, 0,
			1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5, 5, 5, 6, 7, 8, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 10, 11, 12, 12};
	// the factory settings; zones as each family names them (TimeZone index, hi3510 name, Chicony GMT)
	private static final String[] FACTORY = {"osd", "on", "motion", "off", "motion_sensitivity", "3", "audio", "off",
			"audio_sensitivity", "3", "record", "off", "flip", "off", "warning", "off", "ntp", "on", "TimeZone", "45",
			"timeZone", "Asia/Taipei", "GMT", "8", "clock", "0", "do1", "0", "relay_until", "0", "reboots", "0"};
	private static final String[] WALL_MODES = {"broad", "double", "triple", "panorama", "original", "quad_source"};
	private static final String[] CEILING_MODES = {"original", "panorama", "quad", "double_broad", "triple"};

	private final SatServer sat;
	private final List<String> macs = new ArrayList<String>();
	private final Map<String, Map<String, String>> settings = new HashMap<String, Map<String, String>>();
	private final Map<String, List<String>> received = new HashMap<String, List<String>>();
	private final Map<String, Long> audio = new HashMap<String, Long>();
	// MAC -> file name -> recording time
	private final Map<String, TreeMap<String, Long>> events = new HashMap<String, TreeMap<String, Long>>();
	private final Map<String, String> apartments = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final List<HttpServer> webServers = new ArrayList<HttpServer>();
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final List<Socket> connections = new ArrayList<Socket>();
	private DatagramSocket search;
	// the access-point camera: the network it is given (keys as its family sends them), "mode"; the requests it got
	private final Map<String, String> ap = new HashMap<String, String>();
	private final List<String> apReceived = new ArrayList<String>();
	private String apSession;
	private volatile boolean stopped = false;

	private CameraServer(SatServer sat) {
		this.sat = sat;
	}

	/** Starts the cameras of the data file (system property "sat.data") that have stand-in ports. */
	public static CameraServer start(SatServer sat) throws IOException {
		CameraServer cameras = new CameraServer(sat);
		Properties properties = new Properties();
		InputStreamReader reader = new InputStreamReader(new FileInputStream(System.getProperty("sat.data", "stubs/server/standin/sat-data.properties")),
				StandardCharsets.UTF_8);
		properties.load(reader);
		reader.close();
		for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
			if (key.startsWith("camera.") && key.endsWith(".tunnel")) cameras.macs.add(key.substring(7, key.length() - 7));
		}
		try {
			for (String mac : cameras.macs) cameras.open(mac);
			cameras.search = new DatagramSocket(new InetSocketAddress(LOOPBACK, SEARCH_PORT));
			cameras.thread(cameras::answerSearch);
			cameras.ap.put("mode", "ap");
			cameras.openAp(80);
			cameras.openAp(8080);
		} catch (IOException e) {
			cameras.stop();
			throw e;
		}
		return cameras;
	}

	public void stop() {
		stopped = true;
		for (HttpServer server : webServers) server.stop(0);
		synchronized (this) {
			for (ServerSocket listener : listeners) close(listener);
			for (Socket connection : connections) close(connection);
		}
		if (search != null) search.close();
	}

	/** The control-socket lines the camera received, in order (audio data not included). */
	public synchronized List<String> received(String mac) {
		return new ArrayList<String>(received.get(mac));
	}

	/** A setting of the camera as it holds it now, e.g. "osd", "motion", "flip", "do1", "displaymode", "pan". */
	public synchronized String setting(String mac, String key) {
		return settings.get(mac).get(key);
	}

	/** How many sessions of the Chicony login the camera has open. */
	public synchronized int sessions(String mac) {
		return Collections.frequency(sessions.values(), mac);
	}

	/** Bytes of u-law audio the camera received on its control port. */
	public synchronized long audioBytes(String mac) {
		return audio.get(mac);
	}

	/** The requests the access-point camera received, in order: "METHOD path", a RemoteControl with its action. */
	public synchronized List<String> apReceived() {
		return new ArrayList<String>(apReceived);
	}

	/** A value the access-point camera holds: its family's names of the network it was given (ssid, key, ...), or "mode" (ap / cloud). */
	public synchronized String apSetting(String key) {
		return ap.get(key);
	}

	private void open(String mac) throws IOException {
		String[] ports = cam(mac, "tunnel").split(":");
		Map<String, String> state = new HashMap<String, String>();
		for (int i = 0; i + 1 < FACTORY.length; i += 2) state.put(FACTORY[i], FACTORY[i + 1]);
		if (fisheye(mac)) {
			state.put("mounttype", cam(mac, "mount").equals("wall") ? "wall" : "ceiling");
			state.put("displaymode", modes(state.get("mounttype"))[0]);
		}
		settings.put(mac, state);
		received.put(mac, new ArrayList<String>());
		audio.put(mac, 0L);
		TreeMap<String, Long> recorded = new TreeMap<String, Long>();
		long now = sat.loaded() / 1000 * 1000;
		for (String event : cam(mac, "events").split(",")) {
			Matcher m = Pattern.compile("(\\d+)(\\.\\w+)?(@(\\w+))?").matcher(event.trim());
			if (!m.matches()) continue;
			long time = now - Long.parseLong(m.group(1)) * 60000;
			String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time)) + (m.group(2) == null ? ".mp4" : m.group(2));
			recorded.put(name, time);
			if (m.group(4) != null) apartments.put(mac + "/" + name, m.group(4));
		}
		events.put(mac, recorded);

		if (!ports[0].equals("0")) {
			ServerSocket rtsp = listen(Integer.parseInt(ports[0]));
			// The RTSP port closes each connection at once without reading from it, unlike an RTSP
			// server, which answers the client's requests and streams media; a client here only
			// sees that the port is open.
			thread(() -> accept(rtsp, CameraServer::close));
		}
		if (!ports[1].equals("0")) {
			HttpServer web = HttpServer.create(new InetSocketAddress(LOOPBACK, Integer.parseInt(ports[1])), 0);
			web.createContext("/", ex -> {
				try {
					web(mac, ex);
				} catch (RuntimeException e) {
					reply(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
				}
			});
			web.start();
			webServers.add(web);
		}
		if (!ports[2].equals("0")) {
			ServerSocket control = listen(Integer.parseInt(ports[2]));
			thread(() -> accept(control, socket -> control(mac, socket)));
		}
	}

	private synchronized ServerSocket listen(int port) throws IOException {
		ServerSocket listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(LOOPBACK, port));
		listeners.add(listener);
		return listener;
	}

	private interface Connection {
		void run(Socket socket) throws IOException;
	}

	private void accept(ServerSocket listener, Connection handler) {
		while (!stopped) {
			try {
				Socket socket = listener.accept();
				synchronized (this) {
					connections.add(socket);
				}
				thread(() -> {
					try {
						handler.run(socket);
					} catch (IOException e) {
						// the peer went away
					} finally {
						close(socket);
						synchronized (CameraServer.this) {
							connections.remove(socket);
						}
					}
				});
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Lines of text; "audio,<n>" is followed by n bytes of u-law and a line end. */
	private void control(String mac, Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		String line;
		while ((line = readLine(in)) != null) {
			line = line.trim();
			if (line.equals("")) continue;
			String[] f = line.split(",", -1);
			if (f[0].equals("audio") && f.length == 2 && f[1].matches("\\d+")) {
				// The n bytes of u-law audio are only counted into audioBytes and then dropped;
				// nothing decodes or plays them. A stream that ends early adds only the bytes that
				// actually arrived.
				long n = Long.parseLong(f[1]);
				long read = 0;
				while (read < n && in.read() != -1) read++;
				synchronized (this) {
					audio.put(mac, audio.get(mac) + read);
				}
				continue;
			}
			String reply = command(mac, line, f);
			if (reply != null) {
				out.write(reply.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}
	}

	private synchronized String command(String mac, String line, String[] f) {
		received.get(mac).add(line);
		Map<String, String> state = settings.get(mac);
		String at = f.length > 3 && !f[3].equals("") ? "." + f[3] : "";
		switch (f[0]) {
		case "rpt":
		case "pt":
			if (f.length < 4 || !f[1].matches("-?\\d+") || !f[2].matches("-?\\d+")) return null;
			int pan = Integer.parseInt(f[1]);
			int tilt = Integer.parseInt(f[2]);
			if (f[0].equals("rpt")) {
				pan += Integer.parseInt(value(state, "pan" + at, "0"));
				tilt += Integer.parseInt(value(state, "tilt" + at, "0"));
			}
			state.put("pan" + at, String.valueOf(pan));
			state.put("tilt" + at, String.valueOf(tilt));
			return null;
		case "zoom":
			if (f.length < 3 || !f[1].matches("-?\\d+")) return null;
			at = !f[2].equals("") ? "." + f[2] : "";
			state.put("zoom" + at, String.valueOf(Integer.parseInt(value(state, "zoom" + at, "0")) + Integer.parseInt(f[1])));
			return null;
		case "status":
			return fisheye(mac) ? json("displaymode", state.get("displaymode"), "mounttype", state.get("mounttype")) : "{}";
		case "recording":
			return f.length == 4 ? eventList(mac, f[1], f[2], null, f[3]) : null;
		case "door":
			return f.length == 5 ? eventList(mac, f[1], f[2], f[3], f[4]) : null;
		case "update":
			// the camera fetches and installs the firmware, then reports its new version to the cloud
			if (f.length >= 3 && !f[1].equals("") && !f[2].equals("")) sat.put("camera." + mac + ".device_models_version", f[1]);
			return null;
		default:
			return null;
		}
	}

	/** The events between start and end (yyyyMMddHHmmss, local time), of one apartment if given, newest first. */
	private String eventList(String mac, String start, String end, String apartment, String count) {
		if (!count.matches("\\d+")) return "[]";
		List<String> rows = new ArrayList<String>();
		for (Map.Entry<String, Long> event : events.get(mac).descendingMap().entrySet()) {
			String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(event.getValue()));
			if (date.compareTo(start) < 0 || date.compareTo(end) > 0 || rows.size() >= Integer.parseInt(count)) continue;
			if (apartment != null && !apartment.equals(apartments.get(mac + "/" + event.getKey()))) continue;
			rows.add(json("url", EVENT_DIR + event.getKey(), "filename", event.getKey(), "date", date));
		}
		return "[" + String.join(",", rows) + "]";
	}

	private void web(String mac, HttpExchange ex) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex, body);
		String family = family(mac);
		if (family.equals("chicony") && path.startsWith("/CGI/")) {
			chicony(ex, mac, path, q, new String(body, StandardCharsets.UTF_8));
			return;
		}
		if (!cam(mac, "entry.WBNV").equals("") && path.startsWith("/cgi-bin/")) {
			nvr(ex, mac, path.substring(9), q);
			return;
		}
		if (!authorized(mac, ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + cam(mac, "uid") + "\"");
			reply(ex, 401, "text/plain", "Unauthorized\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (snapshotPaths(mac).contains(path)) {
			reply(ex, 200, "image/jpeg", snapshot(mac, value(q, "res", "320x240")));
			return;
		}
		if (path.startsWith(EVENT_DIR)) {
			String name = path.substring(EVENT_DIR.length());
			if (events.get(mac).containsKey(name)) reply(ex, 200, "video/mp4", eventFile(mac, name));
			else reply(ex, 404, "text/plain", "No such file\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String text;
		synchronized (this) {
			Map<String, String> state = settings.get(mac);
			if (fisheye(mac) && path.equals("/cgi-bin/viewer/fe.cgi")) text = fisheyeCgi(state, q);
			else if (fisheye(mac) && path.equals("/cgi-bin/gpio.cgi")) text = gpio(state, q);
			else if (family.equals("oncam")) text = onCam(state, mac, path.replaceFirst("^/web/", "/"), q);
			else if (family.equals("chicony")) text = null;
			else text = smax(state, mac, path, q);
		}
		if (text == null) reply(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
		else reply(ex, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
	}

	private void openAp(int port) throws IOException {
		HttpServer web = HttpServer.create(new InetSocketAddress(AP, port), 0);
		web.createContext("/", ex -> {
			try {
				accessPoint(port == 8080, ex);
			} catch (RuntimeException e) {
				reply(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		web.start();
		webServers.add(web);
	}

	private void accessPoint(boolean diy8c, HttpExchange ex) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex, body);
		Matcher m = Pattern.compile("<Action>(\\w+)</Action>").matcher(new String(body, StandardCharsets.UTF_8));
		String action = path.equals("/CGI/RemoteControl") && m.find() ? m.group(1) : "";
		Matcher cookie = Pattern.compile("SessionID=(\\w+)").matcher(value(ex.getRequestHeaders(), "Cookie"));
		String session = cookie.find() ? cookie.group(1) : null;
		byte[] answer = null;
		boolean loggedIn = true;
		synchronized (this) {
			apReceived.add(ex.getRequestMethod() + " " + path + (action.equals("") ? "" : " " + action));
			StringBuilder text = new StringBuilder();
			if (path.equals("/cgi-bin/listwifiap.cgi")) {
				int i = 0;
				for (String[] n : apNetworks()) {
					text.append("var ssid_" + i + "=\"" + n[0] + "\";" + (diy8c ? "" : "\n") + "var signal_" + i + "=\"" + n[1] + "\";" + (diy8c ? "" : "\n")
							+ "var secret_" + i + "=\"" + n[2] + "\";\n");
					i++;
				}
			} else if (path.equals("/cgi-bin/setwifiattr.cgi") && value(q, "cmd", "").equals("setwifiattr")) {
				for (Map.Entry<String, String> p : q.entrySet()) {
					if (p.getKey().startsWith("-")) ap.put(p.getKey().substring(1), p.getValue());
				}
				text.append("[Succeed]set ok.\n");
			} else if (diy8c || !path.startsWith("/CGI/")) {
				text = null;
			} else if (path.equals("/CGI/CameraLogin") && "".equals(q.get("password"))) {
				apSession = UUID.randomUUID().toString().replace("-", "");
				ex.getResponseHeaders().add("Set-Cookie", "SessionID=" + apSession + "; Path=/");
				text.append("<CameraLogin><Result>0</Result></CameraLogin>");
			} else if (session == null || !session.equals(apSession)) {
				loggedIn = false;
			} else if (path.equals("/CGI/ScanAP")) {
				text.append("<ScanAP>");
				for (String[] n : apNetworks()) {
					text.append("<AP><SSID>" + n[0] + "</SSID><RSSI>" + Integer.parseInt(n[1]) / 20 + "</RSSI><CIPHER>" + n[2] + "</CIPHER></AP>");
				}
				text.append("</ScanAP>");
			} else if (path.equals("/CGI/CloudmodeInfo")) {
				answer = xor80("<CloudmodeInfo><SSID>" + value(ap, "ssid", "") + "</SSID><PASSWORD>" + value(ap, "password", "") + "</PASSWORD><CIPHER>"
						+ value(ap, "cipher", "") + "</CIPHER></CloudmodeInfo>");
			} else if (path.equals("/CGI/CloudmodeSetup")) {
				String setup = unXor80(body);
				m = Pattern.compile("<SSID>(.*)</SSID><PASSWORD>(.*)</PASSWORD><CIPHER>(.*)</CIPHER>").matcher(setup == null ? "" : setup);
				boolean done = m.find();
				if (done) {
					ap.put("ssid", m.group(1));
					ap.put("password", m.group(2));
					ap.put("cipher", m.group(3));
				}
				text.append("<CloudmodeSetup><Result>" + (done ? 0 : -1) + "</Result></CloudmodeSetup>");
			} else if (action.equals("GOCLOUD")) {
				ap.put("mode", "cloud");
				text.append("<RemoteControl><Result>0</Result></RemoteControl>");
			} else if (action.equals("LOGOUT")) {
				apSession = null;
				text.append("<RemoteControl><Result>0</Result></RemoteControl>");
			} else {
				text = null;
			}
			if (answer == null && text != null) answer = text.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (!loggedIn) reply(ex, 401, "text/plain", "Not logged in\n".getBytes(StandardCharsets.UTF_8));
		else if (answer == null) reply(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
		else reply(ex, 200, "text/plain", answer);
	}

	/** The networks the access-point camera sees: {ssid, signal %, security}. */
	private List<String[]> apNetworks() {
		List<String[]> networks = new ArrayList<String[]>();
		String data = sat.get("ap.networks");
		for (String network : (data == null ? "" : data).split(",")) {
			String[] n = network.split("/");
			if (n.length == 3) networks.add(n);
		}
		return networks;
	}

	/** Chicony's cloud-mode setting form: each byte XOR 0x80, then the 16-bit sum of those bytes, high byte first. */
	private static byte[] xor80(String text) {
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		byte[] coded = new byte[plain.length + 2];
		int sum = 0;
		for (int i = 0; i < plain.length; i++) {
			coded[i] = (byte) (plain[i] ^ 0x80);
			sum += coded[i] & 0xFF;
		}
		coded[plain.length] = (byte) (sum >> 8);
		coded[plain.length + 1] = (byte) sum;
		return coded;
	}

	/** The text of xor80 form, or null when the checksum does not match. */
	private static String unXor80(byte[] coded) {
		if (coded.length < 2) return null;
		byte[] plain = new byte[coded.length - 2];
		int sum = 0;
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) (coded[i] ^ 0x80);
			sum += coded[i] & 0xFF;
		}
		if (((coded[plain.length] & 0xFF) << 8 | (coded[plain.length + 1] & 0xFF)) != (sum & 0xFFFF)) return null;
		return new String(plain, StandardCharsets.UTF_8);
	}

	/** SmaxOperation / PixordFisheye: key=value lines; null if the request is not one of them. */
	private String smax(Map<String, String> state, String mac, String path, Map<String, String> q) {
		String action = value(q, "action", "");
		switch (path + "?" + action) {
		case "/cgi/admin/param.cgi?list":
			if (value(q, "group", "").equals("ImageSource.IO.Sensor")) return "OverlayDate=" + state.get("osd") + "\nFlip=" + state.get("flip") + "\n";
			if (!value(q, "group", "").equals("Time")) return null;
			SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd\nHH:mm:ss", Locale.US);
			date.setTimeZone(zone(mac));
			String[] dateTime = date.format(new Date(clock(state))).split("\n");
			return "[Time]\nServerDate=" + dateTime[0] + "\nServerTime=" + dateTime[1] + "\nSyncSource=" + (state.get("ntp").equals("on") ? "NTP" : "manually")
					+ "\nTimeZone=" + state.get("TimeZone") + "\n";
		case "/cgi/admin/param.cgi?update":
			if (value(q, "group", "").equals("ImageSource.IO.Sensor")) {
				boolean osd = q.containsKey("OverlayDate");
				boolean flip = q.containsKey("Flip");
				if (!osd && !flip || osd && !set(state, "osd", q.get("OverlayDate"), "on", "off") || flip && !set(state, "flip", q.get("Flip"), "on", "off")) return null;
				return "OK\n";
			}
			String zone = value(q, "TimeZone", state.get("TimeZone"));
			if (!value(q, "group", "").equals("Time") || !zone.matches("\\d+") || Integer.parseInt(zone) >= ZONE_GMT.length) return null;
			if (!set(state, "ntp", q.get("SyncSource"), "NTP", "manually")) return null;
			state.put("TimeZone", zone);
			return "OK\n";
		case "/cgi/motion/md.cgi?listall":
			return "motiondetection=" + (state.get("motion").equals("on") ? 1 : 0) + "\n";
		case "/cgi/motion/md.cgi?motiondetection":
			return set(state, "motion", q.get("enable"), "yes", "no") ? "OK\n" : null;
		case "/cgi/admin/recording.cgi?alllist":
			return "Enabled=" + (state.get("record").equals("on") ? "enable" : "disable") + "\n";
		case "/cgi/admin/recording.cgi?update":
			return set(state, "record", q.get("Enabled"), "enable", "disable") ? "OK\n" : null;
		case "/cgi/event/schedule.cgi?alllist":
			return "Name=MD1\nEnable=" + (state.get("warning").equals("on") ? 1 : 0) + "\n";
		case "/cgi/event/schedule.cgi?update":
			return value(q, "Name", "").equals("MD1") && set(state, "warning", q.get("Enable"), "1", "0") ? "OK\n" : null;
		case "/sdcard.cgi?status":
			return cam(mac, "sdcard").equals("") ? "0\n" : "1\n";
		case "/sdcard.cgi?space":
			long[] sd = sdCard(mac);
			return sd[0] + "|" + (sd[0] - sd[1]) + "|" + sd[1] + "\n";
		case "/cgi/admin/restart.cgi?":
			return reboot(state);
		default:
			return null;
		}
	}

	/** OnCam (hi3510): "var x=..." replies; null if the request is not one of them. */
	private String onCam(Map<String, String> state, String mac, String path, Map<String, String> q) {
		String cmd = path.equals("/cgi-bin/hi3510/param.cgi") ? value(q, "cmd", "") : "";
		switch (path + "?" + cmd) {
		case "/cgi-bin/hi3510/getosdattr.cgi?":
			return "var show_0=\"" + (state.get("osd").equals("on") ? 1 : 0) + "\";\n";
		case "/cgi-bin/hi3510/param.cgi?showosdtime":
			return set(state, "osd", q.get("-act"), "show", "hide") ? "[Succeed]set ok.\n" : null;
		case "/cgi-bin/hi3510/getmdalarm.cgi?":
			return value(q, "-aname", "").equals("record") ? "var md_record_switch=\"" + state.get("motion") + "\";\n" : null;
		case "/cgi-bin/hi3510/setmdalarm.cgi?":
			return value(q, "-aname", "").equals("record") && set(state, "motion", q.get("-switch"), "on", "off") ? "[Succeed]set ok.\n" : null;
		case "/cgi-bin/hi3510/getschedule.cgi?":
			return value(q, "-ename", "").equals("md") ? "var etm=\"" + (state.get("record").equals("on") ? 2 : 0) + "\";\n" : null;
		case "/cgi-bin/hi3510/param.cgi?setschedule":
			return value(q, "-ename", "").equals("md") && set(state, "record", q.get("-etm"), "2", "0") ? "[Succeed]set ok.\n" : null;
		case "/cgi-bin/hi3510/param.cgi?getsdcareInfo":
			long[] sd = sdCard(mac);
			return "var sdstatus=\"" + (cam(mac, "sdcard").equals("") ? "out" : "Ready") + "\";\nvar sdfreespace=\"" + sd[1] + " \";\nvar sdtotalspace=\"" + sd[0] + " \";\n";
		case "/cgi-bin/hi3510/getservertime.cgi?":
			TimeZone zone = zone(mac);
			SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			time.setTimeZone(zone);
			long now = clock(state);
			return "var time=\"" + time.format(new Date(now)) + "\";\nvar timeZone=\"" + state.get("timeZone") + "\";\nvar tz=\""
					+ (-zone.getOffset(now) / 60000) + "\";\nvar autoupdate=\"" + (state.get("ntp").equals("on") ? 1 : 0) + "\";\n";
		case "/cgi-bin/hi3510/setservertime.cgi?":
			if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(value(q, "-timezone", ""))) return "[Error]-timezone\n";
			if (!set(state, "ntp", q.get("-autoupdate"), "1", "0")) return null;
			state.put("timeZone", q.get("-timezone"));
			return "[Succeed]set ok.\n";
		case "/cgi-bin/hi3510/getvdisplayattr.cgi?":
			return "var flip=\"" + state.get("flip") + "\";\n";
		case "/cgi-bin/hi3510/setvdisplayattr.cgi?":
			return set(state, "flip", q.get("-flip"), "on", "off") ? "[Succeed]set ok.\n" : null;
		case "/cgi-bin/hi3510/reboot.cgi?":
			return reboot(state);
		case "/cgi-bin/hi3510/param.cgi?getmdattr":
			return "var MdbEnable=\"" + (state.get("warning").equals("on") ? 1 : 0) + "\";\n";
		case "/cgi-bin/hi3510/param.cgi?setmdattr":
			return set(state, "warning", q.get("-enable"), "1", "0") ? "[Succeed]set ok.\n" : null;
		default:
			return null;
		}
	}

	/** NVR: the recordings of the camera named by mac, if this NVR records it; times yyyyMMddHHmmss, local time. */
	private void nvr(HttpExchange ex, String nvr, String cgi, Map<String, String> q) throws IOException {
		String camera = value(q, "mac", "");
		boolean video = cam(camera, "recorded_as").equals("video");
		SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		List<long[]> recordings = new ArrayList<long[]>();
		long now = sat.loaded() / 1000 * 1000;
		for (String recording : cam(camera, "nvr").equals(nvr) ? cam(camera, "recorded").split(",") : new String[0]) {
			String[] agoLength = recording.trim().split("/");
			long start = now - Long.parseLong(agoLength[0]) * 60000;
			recordings.add(new long[] {start, start + Long.parseLong(agoLength[1]) * 60000});
		}
		String start = value(q, "start", "");
		String end = value(q, "end", "");
		switch (cgi) {
		case "recording_time.cgi":
			// video: a file per recording; snapshots: the time ranges
			List<String> rows = new ArrayList<String>();
			for (long[] recording : recordings) {
				String from = time.format(new Date(recording[0]));
				if (from.compareTo(start) < 0 || from.compareTo(end) > 0) continue;
				rows.add(video ? json("start", from, "filename", from + ".mp4") : json("start", from, "end", time.format(new Date(recording[1]))));
			}
			reply(ex, 200, "application/json", ("[" + String.join(",", rows) + "]").getBytes(StandardCharsets.UTF_8));
			return;
		case "mjpeg.cgi":
			// the snapshots of start..end that a range holds, one a 10 s, as motion JPEG
			if (!video && start.matches("\\d{14}") && end.matches("\\d{14}")) {
				try {
					long from = time.parse(start).getTime();
					long to = time.parse(end).getTime();
					for (long[] recording : recordings) {
						if (from >= recording[1] || to <= recording[0]) continue;
						ByteArrayOutputStream frames = new ByteArrayOutputStream();
						for (long t = Math.max(from, recording[0]); t < Math.min(to, recording[1]); t += 10000) {
							byte[] jpeg = snapshot(camera, "320x240");
							frames.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
							frames.write(jpeg);
							frames.write("\r\n".getBytes(StandardCharsets.US_ASCII));
						}
						frames.write("--frame--\r\n".getBytes(StandardCharsets.US_ASCII));
						reply(ex, 200, "multipart/x-mixed-replace; boundary=frame", frames.toByteArray());
						return;
					}
				} catch (ParseException e) {
					// not a time
				}
			}
			break;
		case "download_video_recording.cgi":
			// the file named filename, whose recording began in the minute start gives
			for (long[] recording : recordings) {
				String name = time.format(new Date(recording[0])) + ".mp4";
				if (video && name.equals(value(q, "filename", "")) && start.length() == 14 && name.startsWith(start.substring(0, 12))) {
					reply(ex, 200, "video/mp4", eventFile(camera, name));
					return;
				}
			}
			break;
		default:
			break;
		}
		reply(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
	}

	/** Chicony: a login gives a session cookie; settings as XML. */
	private void chicony(HttpExchange ex, String mac, String path, Map<String, String> q, String body) throws IOException {
		if (path.equals("/CGI/CameraLogin")) {
			// the camera's remote-setting password is empty, as the app sends it
			if (!"".equals(q.get("password"))) {
				reply(ex, 401, "text/plain", "Login failed\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			synchronized (this) {
				sessions.put(session, mac);
			}
			ex.getResponseHeaders().add("Set-Cookie", "SessionID=" + session + "; Path=/");
			reply(ex, 200, "text/xml", "<CameraLogin><Result>0</Result></CameraLogin>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Matcher cookie = Pattern.compile("SessionID=(\\w+)").matcher(value(ex.getRequestHeaders(), "Cookie"));
		String session = cookie.find() ? cookie.group(1) : null;
		String text = null;
		boolean loggedIn;
		synchronized (this) {
			Map<String, String> state = settings.get(mac);
			loggedIn = mac.equals(sessions.get(session));
			if (!loggedIn) {
				text = null;
			} else if (path.equals("/CGI/CameraSetting")) {
				Calendar c = Calendar.getInstance(zone(mac), Locale.US);
				c.setTimeInMillis(clock(state));
				StringBuilder xml = new StringBuilder("<CameraSetting>");
				if (q.containsKey("TIME")) {
					xml.append("<TIME><Year>").append(c.get(Calendar.YEAR)).append("</Year><Month>").append(c.get(Calendar.MONTH) + 1)
							.append("</Month><Day>").append(c.get(Calendar.DAY_OF_MONTH)).append("</Day><Hour>").append(c.get(Calendar.HOUR_OF_DAY))
							.append("</Hour><Minute>").append(c.get(Calendar.MINUTE)).append("</Minute></TIME>");
				}
				for (String detection : new String[] {"MOTION", "AUDIO"}) {
					String key = detection.toLowerCase(Locale.US);
					if (!q.containsKey(detection + "_DETECTION")) continue;
					xml.append("<").append(detection).append("_DETECTION><ENABLE>").append(state.get(key).toUpperCase(Locale.US)).append("</ENABLE><SENSITIVITY>")
							.append(state.get(key + "_sensitivity")).append("</SENSITIVITY></").append(detection).append("_DETECTION>");
				}
				if (q.containsKey("TIME_ZONE")) {
					xml.append("<TIME_ZONE><GMT>").append(state.get("GMT")).append("</GMT><NTP>").append(state.get("ntp").toUpperCase(Locale.US)).append("</NTP></TIME_ZONE>");
				}
				text = xml.append("</CameraSetting>").toString();
			} else if (path.equals("/CGI/CameraSetup")) {
				text = "<CameraSetup><Result>" + chiconySetup(state, mac, body) + "</Result></CameraSetup>";
			} else if (path.equals("/CGI/RemoteControl") && body.contains("<Action>LOGOUT</Action>")) {
				sessions.remove(session);
				text = "<RemoteControl><Result>0</Result></RemoteControl>";
			}
		}
		if (!loggedIn) reply(ex, 401, "text/plain", "Not logged in\n".getBytes(StandardCharsets.UTF_8));
		else if (text == null) reply(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
		else reply(ex, 200, "text/xml", text.getBytes(StandardCharsets.UTF_8));
	}

	/** 0 when done, -8 when a detection needs the SD card the camera has not, -1 when not understood. */
	private int chiconySetup(Map<String, String> state, String mac, String body) {
		Matcher time = Pattern.compile("<Time><Year>(\\d+)</Year><Month>(\\d+)</Month><Day>(\\d+)</Day><Hour>(\\d+)</Hour><Minute>(\\d+)</Minute></Time>").matcher(body);
		Matcher zone = Pattern.compile("<TIME_ZONE><GMT>(-?\\d+)</GMT><NTP>(\\w*)</NTP></TIME_ZONE>").matcher(body);
		Matcher detection = Pattern.compile("<(MOTION|AUDIO)_DETECTION><ENABLE>(ON|OFF)</ENABLE><SENSITIVITY>(\\d+)</SENSITIVITY>").matcher(body);
		if (time.find()) {
			Calendar c = Calendar.getInstance(zone(mac), Locale.US);
			c.clear();
			c.set(Integer.parseInt(time.group(1)), Integer.parseInt(time.group(2)) - 1, Integer.parseInt(time.group(3)),
					Integer.parseInt(time.group(4)), Integer.parseInt(time.group(5)));
			state.put("clock", String.valueOf(c.getTimeInMillis() - System.currentTimeMillis()));
		} else if (zone.find() && Math.abs(Integer.parseInt(zone.group(1))) <= 12) {
			state.put("GMT", zone.group(1));
			set(state, "ntp", zone.group(2), "ON", "OFF");
		} else if (detection.find()) {
			if (detection.group(2).equals("ON") && cam(mac, "sdcard").equals("")) return -8;
			String key = detection.group(1).toLowerCase(Locale.US);
			state.put(key, detection.group(2).toLowerCase(Locale.US));
			state.put(key + "_sensitivity", detection.group(3));
		} else {
			return -1;
		}
		return 0;
	}

	/** fe.cgi: action=display_mode&cmd=change steps to the mount's next display mode. */
	private String fisheyeCgi(Map<String, String> state, Map<String, String> q) {
		if (!value(q, "action", "").equals("display_mode")) return null;
		if (value(q, "cmd", "").equals("change")) {
			List<String> modes = Arrays.asList(modes(state.get("mounttype")));
			state.put("displaymode", modes.get((modes.indexOf(state.get("displaymode")) + 1) % modes.size()));
		}
		return "MountType=" + state.get("mounttype") + "&DisplayMode=" + state.get("displaymode") + "&\n";
	}

	/** gpio.cgi: the digital output, high / low, or a relay pulse of 3 s. */
	private String gpio(Map<String, String> state, Map<String, String> q) {
		switch (value(q, "action", "")) {
		case "get":
			boolean pulse = System.currentTimeMillis() < Long.parseLong(state.get("relay_until"));
			return "do1.status=" + (pulse ? "1" : state.get("do1")) + "\n";
		case "triggerDO":
			String status = value(q, "status", "");
			if (!status.equals("high") && !status.equals("low")) return null;
			state.put("do1", status.equals("high") ? "1" : "0");
			return "OK\n";
		case "setRelayOutputState":
			if (!value(q, "state", "").equals("active")) return null;
			state.put("relay_until", String.valueOf(System.currentTimeMillis() + 3000));
			return "OK\n";
		default:
			return null;
		}
	}

	private String reboot(Map<String, String> state) {
		state.put("reboots", String.valueOf(Integer.parseInt(state.get("reboots")) + 1));
		state.put("clock", "0");
		return "OK\n";
	}

	/** Sets key to "on" / "off" when value is the on or off word of the family; false for any other value. */
	private static boolean set(Map<String, String> state, String key, String value, String on, String off) {
		if (value == null || !value.equals(on) && !value.equals(off)) return false;
		state.put(key, value.equals(on) ? "on" : "off");
		return true;
	}

	/** The settings CGI the app speaks to this camera (lvButtonAdapter, OptionSettingInterface). */
	private String family(String mac) {
		if (System.getProperty("sat.oem", "").equals("S02")) return "chicony";
		String features = cam(mac, "features").toLowerCase(Locale.US);
		if (features.contains("fisheye_multiwindow")) return "fisheye";
		return features.contains("on_cam") ? "oncam" : "common";
	}

	/** As TabLiveView decides it. */
	private boolean fisheye(String mac) {
		return cam(mac, "features").toLowerCase(Locale.US).contains("fisheye_multiwindow") || cam(mac, "uid").toLowerCase(Locale.US).startsWith("p02");
	}

	private static String[] modes(String mount) {
		return mount.equals("wall") ? WALL_MODES : CEILING_MODES;
	}

	/** The camera's time zone as its family keeps it. */
	private synchronized TimeZone zone(String mac) {
		Map<String, String> state = settings.get(mac);
		switch (family(mac)) {
		case "oncam":
			return TimeZone.getTimeZone(state.get("timeZone"));
		case "chicony":
			return TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", Integer.parseInt(state.get("GMT"))));
		default:
			return TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", ZONE_GMT[Integer.parseInt(state.get("TimeZone"))]));
		}
	}

	private static long clock(Map<String, String> state) {
		return System.currentTimeMillis() + Long.parseLong(state.get("clock"));
	}

	/** {total, free} KB of the SD card; zeros without one. */
	private long[] sdCard(String mac) {
		String[] sd = cam(mac, "sdcard").split("/");
		return sd.length == 2 ? new long[] {Long.parseLong(sd[0]), Long.parseLong(sd[1])} : new long[] {0, 0};
	}

	/** The account the camera accepts: its own, else the default the app derives (GetDeviceList). */
	private String account(String mac) {
		if (!cam(mac, "account").equals("")) return cam(mac, "account");
		String id = cam(mac, "default_id");
		String pw = cam(mac, "default_pw");
		if (id.equals("") && pw.equals("")) {
			for (String[] maker : MAKERS) {
				if (cam(mac, "uid").toLowerCase(Locale.US).startsWith(maker[0])) return maker[2];
			}
		}
		if (id.equals("SAT_Viewer") || id.equals("SATViewer") || id.equals("clouduser")) pw = md5("SAT_Viewer" + mac).substring(0, 10);
		return id + ":" + pw;
	}

	private boolean authorized(String mac, String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) return false;
		try {
			return new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).equals(account(mac));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private List<String> snapshotPaths(String mac) {
		List<String> paths = new ArrayList<String>();
		for (String[] maker : MAKERS) {
			if (cam(mac, "uid").toLowerCase(Locale.US).startsWith(maker[0])) paths.add(maker[1]);
		}
		for (String purpose : new String[] {"WBSS", "WBMJ"}) {
			String[] entry = cam(mac, "entry." + purpose).split("\\s+");
			if (entry.length == 3) paths.add(entry[2]);
		}
		return paths;
	}

	/** A JPEG of the given size (WxH): the camera's colour, a bar at the current second, upside down when flipped. */
	private byte[] snapshot(String mac, String size) throws IOException {
		String[] wh = size.matches("\\d{2,4}x\\d{2,4}") ? size.split("x") : new String[] {"320", "240"};
		int w = Integer.parseInt(wh[0]);
		int h = Integer.parseInt(wh[1]);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((mac.hashCode() & 0xff) / 256f, 0.5f, 0.7f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		int second = (int) (System.currentTimeMillis() / 1000 % 8);
		g.fillRect(second * w / 8, setting(mac, "flip").equals("on") ? h * 3 / 4 : 0, w / 8, h / 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** The recorded file: 16 KiB made from its name. */
	private static byte[] eventFile(String mac, String name) {
		// The file is served as video/mp4, but its bytes are this name text repeated to 16384
		// bytes, not an MP4 container, so a player cannot decode it. Only its length and its
		// content, which follows from the MAC and name, can be checked.
		byte[] pattern = (mac + "/" + name + "\n").getBytes(StandardCharsets.US_ASCII);
		byte[] file = new byte[16384];
		for (int i = 0; i < file.length; i++) file[i] = pattern[i % pattern.length];
		return file;
	}

	/** Answers the LAN search ("SAT_CAMERA_SEARCH 1.0") for each online camera on the LAN. */
	private void answerSearch() {
		byte[] buffer = new byte[1024];
		while (!stopped) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				search.receive(packet);
				if (!new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).startsWith("SAT_CAMERA_SEARCH 1.0")) continue;
				for (String mac : macs) {
					String[] cidPid = cam(mac, "search").split("\\s+");
					if (cidPid.length != 2 || !cam(mac, "online").equals("1")) continue;
					// a camera bound to an account reports its uid, an unbound one none
					byte[] answer = json("uid", cam(mac, "owner").equals("") ? "" : cam(mac, "uid"), "cid", cidPid[0], "pid", cidPid[1], "sid", mac)
							.getBytes(StandardCharsets.US_ASCII);
					search.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private String cam(String mac, String field) {
		String value = sat.get("camera." + mac + "." + field);
		return value == null ? "" : value;
	}

	private void thread(Runnable run) {
		Thread thread = new Thread(run, "camera stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') line.write(b);
		return b == -1 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String value(Map<String, String> map, String key, String otherwise) {
		return map.containsKey(key) ? map.get(key) : otherwise;
	}

	private static String value(Headers headers, String key) {
		String value = headers.getFirst(key);
		return value == null ? "" : value;
	}

	/** The request's query and, when it posts a form, the form's fields ('+' a space, as forms encode it). */
	private static Map<String, String> query(HttpExchange ex, byte[] body) {
		Map<String, String> q = params(ex.getRequestURI().getRawQuery(), true);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) q.putAll(params(new String(body, StandardCharsets.UTF_8), true));
		return q;
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
