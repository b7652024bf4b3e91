/*
 * Lets the user pick a Wi-Fi network for the camera whose access point the phone has joined, and
 * sends that network's name and password to the camera. The static isIpCamAp reads the current
 * SSID and records a CameraType. onResume and showDialog then use that type to pick one of three
 * AsyncTask workers: Ips, Diy8c (an Ips subclass with its own HTTP calls) or Chicony. A GET worker
 * scans in the background and fills ssidList and list side by side, then setList binds the rows on
 * the UI thread. Tapping a row stores clickIndex, asks for a password into ssidPwd and starts a
 * SET worker that reads both. Chicony logs in first and keeps its session in cookieStore and
 * cookieStr, which the Back key checks before sending a logout.
 */
package com.almevio.sva201;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.almevio.common.HttpQuery;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Holds the scan results and the selection shared by the inner workers, which read and write these
 * fields directly from their background threads.
 */
public class IpCamWifiSetting extends ListActivity {
	/**
	 * Rows for the list adapter, one map per network with the name under the listContent key;
	 * filled together with ssidList, so a row position is also an ssidList index.
	 */
	ArrayList<HashMap<String, String> > list = new ArrayList<HashMap<String, String> >();
	String listContent = "listContent";
	String gatewayIp;
	/**
	 * Row position of the tapped network, -1 until a row is tapped; SET workers pass it to
	 * ssidList.get.
	 */
	int clickIndex = -1;
	/**
	 * Password typed in the dialog; null until OK is pressed, then read by the SET worker.
	 */
	String ssidPwd = null;
	List<SsidData> ssidList = new ArrayList<SsidData>();
	/**
	 * Non-null only after a Chicony login gets HTTP 200; onKeyDown also checks it to decide on a
	 * logout.
	 */
	CookieStore cookieStore = null;
	/**
	 * Static so isIpCamAp, called with any Context, can set it before this activity runs; while it
	 * is null onResume starts no worker.
	 */
	static CameraType cameraType;
	/**
	 * Set by a Chicony SET run so the Back key no longer sends a logout once the settings were
	 * sent.
	 */
	boolean isSetSsidDone = false;
	
	/**
	 * Set by onCreate and by isIpCamAp; getGateway reads it.
	 */
	static WifiManager wifiManager = null;
	/**
	 * The same session cookies as cookieStore, flattened into a Cookie header for the
	 * HttpURLConnection posts, which do not read the HttpClient cookie store.
	 */
	String cookieStr = null;

	/**
	 * One scanned network: its name, the signal level parsed from the reply, and the security text
	 * the SET workers map to request fields.
	 */
	class SsidData {
		public String name;
		public int signal;
		public String secret;
		
		public SsidData(String name, int signal, String secret) {
			this.name = name;
			this.signal = signal;
			this.secret = secret;
		}
	}
	
	/**
	 * Worker for chicony cameras, which need a login session: GET scans, SET writes the new
	 * network and then switches the camera mode, LOGOUT ends the session and closes the activity.
	 */
	class Chicony extends AsyncTask<Void,Void,Void> {
		ProgressDialog loadingDialog;
		WorkerType type;
		
		public Chicony(WorkerType type) {
			this.type = type;
		}
		
		@Override
		protected void onPreExecute() {
			// Not cancelable, so the list cannot be used while the request runs.
			loadingDialog = new ProgressDialog(IpCamWifiSetting.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.p2pConnecting));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);

	        loadingDialog.show();
		}
		
		@Override
	    protected Void doInBackground(Void... unused) {
			// Logs in only while no session is stored, so later workers reuse it; after a failed
			// login the calls below go out without cookies and the next worker tries again.
			if (cookieStore == null) { cameraLogin(); }
			
			if (type == WorkerType.GET) {
				String ssid = getSsid();
				if (ssid != null) { formatSsid(ssid); }
			}
			else if (type == WorkerType.SET) {
				// The new network is written before the mode change, and the flag is set after
				// both whatever their outcome.
				setSsid();
				change2staMode();
				isSetSsidDone = true;
			}
			else if (type == WorkerType.LOGOUT) {
				logout();
			}
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void unused) {
			loadingDialog.dismiss();
			if (type == WorkerType.GET) {
				// Binds the rows formatSsid added in the background; a failed or empty scan shows
				// an empty list.
				setList();
			}
			else if (type == WorkerType.SET) {
				AlertDialog.Builder alert = new AlertDialog.Builder(IpCamWifiSetting.this, R.style.Oem_dialog);
				alert.setTitle(getString(R.string.message));
				alert.setMessage(getString(R.string.reconnectWifi));
				alert.setCancelable(false);
				alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
					@Override
	            	public void onClick(DialogInterface dialog, int whichButton) { 
						finish();
					} 
				});
				alert.show();
			}
			else if (type == WorkerType.LOGOUT) {
				finish();
			}
		}
		
		/**
		 * Returns the body of a 200 reply, or null on any other status or an I/O error, in which
		 * case doInBackground skips parsing.
		 */
		private String getSsid() {
			String retSrc = null;
			DefaultHttpClient client = new DefaultHttpClient();
			client.setCookieStore(cookieStore);
			HttpGet request = new HttpGet("http://" + gatewayIp + "/CGI/ScanAP");
			try {
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					retSrc = EntityUtils.toString(response.getEntity());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return retSrc;
		}
		
		private void formatSsid(String ssid) {
			// Splits the reply into one chunk per access point so each match stays inside one
			// entry; RSSI must be a single digit or the chunk is skipped. Example:
			// "<SSID>cam</SSID><RSSI>4</RSSI><CIPHER>WPA2</CIPHER>" gives name cam, signal 4,
			// secret WPA2.
			String[] ary = ssid.split("</AP>");
			String pattern = "<SSID>(.+)</SSID>" +								// SSID
							 "<RSSI>(\\d)</RSSI>" +							// Signal
							 "<CIPHER>(\\w+)</CIPHER>";						// Secret
			
			Pattern p = Pattern.compile(pattern);
			for (int i = 0; i < ary.length; ++i) {
				Matcher m = p.matcher(ary[i]);
				if (m.find()) {
					String name = m.group(1);
					int signal = Integer.valueOf(m.group(2));
					String secret = m.group(3);

					SsidData data = new SsidData(name, signal, secret);
					// Both lists get the entry together, keeping row positions equal to ssidList
					// indexes.
					ssidList.add(data);
					
					HashMap<String,String> item = new HashMap<String,String>();
					item.put(listContent, name);
					list.add(item);
				}
			}
		}
		
		@SuppressWarnings("deprecation")
		private void setSsid() {
			// clickIndex was set by the row tap before the dialog started this worker.
			SsidData data = ssidList.get(clickIndex);
			
			// Builds the whole setting block from the camera's current one with this network
			// substituted in.
			byte[] content = formatSettingContent(data);
			if (content == null) return; // the camera's setting could not be read
			
			try{ 
				String actionUrl = "http://" + gatewayIp + "/CGI/CloudmodeSetup"; 
				URL url = new URL(actionUrl); 
				HttpURLConnection con = (HttpURLConnection)url.openConnection(); 
				con.setDoInput(true); 
				con.setDoOutput(true); 
				con.setUseCaches(false); 
				con.setRequestMethod("POST"); 
				con.setRequestProperty("Connection", "Keep-Alive"); 
				con.setRequestProperty("Charset", "UTF-8"); 
				con.setRequestProperty("Content-Type", "text/plain"); 
				// The session from cameraLogin travels as a raw header because HttpURLConnection
				// does not use the HttpClient cookie store.
				con.setRequestProperty("Cookie", cookieStr);
				DataOutputStream ds = new DataOutputStream(con.getOutputStream()); 
				ds.write(content);
				
				// The reply is read to the end but its text is not kept; any exception ends the
				// method silently and doInBackground goes on to change2staMode.
				InputStream is = con.getInputStream(); 
				int ch; 
				StringBuffer b =new StringBuffer();
				while( ( ch = is.read() ) != -1 ) { 
					b.append( (char)ch ); 
				} 
			} catch(Exception e) {}
		}
		
		/**
		 * Posts a form with a password field; on 200 it copies the client's cookies into
		 * cookieStore for HttpClient calls and into cookieStr as name=value; pairs, e.g. cookie
		 * sid with value 42 gives "sid=42;". Any other status leaves both unchanged.
		 */
		private void cameraLogin() {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost("http://" + gatewayIp + "/CGI/CameraLogin");
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("password", ""));
	        
	        try {
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Reset before the loop so each login builds the header from scratch.
					cookieStr = "";
					List<Cookie> cookies = client.getCookieStore().getCookies();
					cookieStore = new BasicCookieStore();
					for (Cookie cook : cookies) {
						cookieStore.addCookie(cook);
						cookieStr += cook.getName() + "=" + cook.getValue() + ";"; 
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Fetches the camera's current setting block and returns it decoded, or null on a non-200
		 * reply or I/O error, which makes setSsid stop.
		 */
		private String getSettingContent() {
			String retSrc = null;
			
			DefaultHttpClient client = new DefaultHttpClient();
			client.setCookieStore(cookieStore);
			HttpGet request = new HttpGet("http://" + gatewayIp + "/CGI/CloudmodeInfo");
			
			try {
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					byte[] retSrcByte = EntityUtils.toByteArray(response.getEntity());
					retSrc = decodeContent(retSrcByte);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return retSrc;
		}
		
		/**
		 * Flips the high bit of every byte except the last two, which are dropped; that tail is
		 * the same size as the checksum formatSettingContent appends. The body must be at least
		 * two bytes, or the array size goes negative and an exception is thrown. The caller's
		 * array is changed in place, and the text uses the platform default charset.
		 */
		private String decodeContent(byte[] contentByte) {
			byte decodedHex[] = new byte[contentByte.length - 2];
			for (int i = 0; i < decodedHex.length; ++i) {
				contentByte[i] = (byte) (contentByte[i] ^ 0x80);
				decodedHex[i] = contentByte[i];
			}
			
			return new String(decodedHex);
		}
		
		private byte[] formatSettingContent(SsidData data) {
			String setting = getSettingContent();
			if (setting == null) return null;
			String ssid = "", pwd = "", cipher = "";
			// Reads the current SSID, password and cipher so the exact tagged strings can be
			// replaced below; with no match all three stay empty and each replace only acts on an
			// empty pair such as <SSID></SSID>.
			Pattern p = Pattern.compile("<SSID>(.*)</SSID>" +
										"<PASSWORD>(.*)</PASSWORD>" +
										"<CIPHER>(.*)</CIPHER>");
			Matcher m = p.matcher(setting);
			if (m.find()) {
				ssid = m.group(1);
				pwd = m.group(2);
				cipher = m.group(3);
			}
			
			String content = setting;
			// Only tags whose text equals the current values change; the rest of the block goes
			// back as the camera sent it.
			content = content.replace("<SSID>" + ssid + "</SSID>", "<SSID>" + data.name + "</SSID>");
			content = content.replace("<PASSWORD>" + pwd + "</PASSWORD>", "<PASSWORD>" + ssidPwd + "</PASSWORD>");
			content = content.replace("<CIPHER>" + cipher + "</CIPHER>", "<CIPHER>" + data.secret + "</CIPHER>");
			
			// Encoded with the platform default charset.
			byte[] contentByte = content.getBytes();
			byte[] encodedByte = new byte[contentByte.length + 2];
			
			// Sums the flipped bytes as unsigned values in a 16-bit short, which wraps past 65535.
			// Example: content "AB" becomes 0xC1 0xC2, so the checksum is 0x0183 and the tail is
			// 0x01 then 0x83.
			short checksum = 0;
			for (int i = 0; i < contentByte.length; ++i) {
				contentByte[i] = (byte) (contentByte[i] ^ 0x80);
				checksum += contentByte[i] & 0x00FF;
				encodedByte[i] = contentByte[i];
			}
			
			// Stored high byte first in the two extra slots.
			encodedByte[encodedByte.length - 1] = (byte) (checksum & 0xFF);
			encodedByte[encodedByte.length - 2] = (byte) ((checksum >> 8) & 0xFF);
			
			return encodedByte;
		}
		
		@SuppressWarnings("deprecation")
		private void change2staMode() {
			try { 
				String content = "<RemoteControl><Action>GOCLOUD</Action></RemoteControl>";
				
				String actionUrl = "http://" + gatewayIp + "/CGI/RemoteControl"; 
				URL url = new URL(actionUrl); 
				HttpURLConnection con = (HttpURLConnection)url.openConnection(); 
				con.setDoInput(true); 
				con.setDoOutput(true); 
				con.setUseCaches(false); 
				con.setRequestMethod("POST"); 
				con.setRequestProperty("Connection", "Keep-Alive"); 
				con.setRequestProperty("Charset", "UTF-8"); 
				con.setRequestProperty("Content-Type", "text/plain"); 
				con.setRequestProperty("Cookie", cookieStr);
				DataOutputStream ds = new DataOutputStream(con.getOutputStream()); 
				ds.write(content.getBytes());
				
				InputStream is = con.getInputStream(); 
				int ch; 
				StringBuffer b = new StringBuffer();
				while( ( ch = is.read() ) != -1 ) { 
					b.append( (char)ch ); 
				} 
			} catch(Exception e) {}
		}
		
		@SuppressWarnings("deprecation")
		private void logout() {
			try { 
				String content = "<RemoteControl><Action>LOGOUT</Action></RemoteControl>";
				
				String actionUrl = "http://" + gatewayIp + "/CGI/RemoteControl"; 
				URL url = new URL(actionUrl); 
				HttpURLConnection con = (HttpURLConnection)url.openConnection(); 
				con.setDoInput(true); 
				con.setDoOutput(true); 
				con.setUseCaches(false); 
				con.setRequestMethod("POST"); 
				con.setRequestProperty("Connection", "Keep-Alive"); 
				con.setRequestProperty("Charset", "UTF-8"); 
				con.setRequestProperty("Content-Type", "text/plain"); 
				con.setRequestProperty("Cookie", cookieStr);
				DataOutputStream ds = new DataOutputStream(con.getOutputStream()); 
				ds.write(content.getBytes());
				
				InputStream is = con.getInputStream(); 
				int ch; 
				StringBuffer b = new StringBuffer();
				while( ( ch = is.read() ) != -1 ) { 
					b.append( (char)ch ); 
				} 
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Variant for diy8c cameras: it keeps the Ips dialog and result handling but lists networks
	 * with a POST, reads all three values from one line and sends a fuller set of security fields.
	 * Its gatewayIp comes from the saved preference that onResume reads.
	 */
	class Diy8c extends Ips {
		public Diy8c(WorkerType type) {
			super(type);
		}
		
		@Override
		public String getSsid() {
			String retSrc;
			retSrc = HttpQuery.httpPost("http://" + gatewayIp + "/cgi-bin/listwifiap.cgi", " ", null, null);
			return retSrc;
		}
		
		@Override
		public void formatSsid(String ssid) {
			// matches() tests the whole line, so each line must hold all three assignments end to
			// end. Example: var ssid_0="cam";var signal_0="70";var secret_0="WPA2PSK"; gives name
			// cam, signal 70, secret WPA2PSK.
			String[] ary = ssid.split("\n");
			String pattern = "var ssid_\\d+=\"(.+)\";" +
							 "var signal_\\d+=\"(.+)\";" +
							 "var secret_\\d+=\"(.+)\";$";
			
			Pattern p = Pattern.compile(pattern);
			for (int i = 0; i < ary.length; ++i) {
				Matcher m = p.matcher(ary[i]);
				if (m.matches()) {
					String name = m.group(1);
					// A non-numeric signal throws NumberFormatException and ends the background
					// work.
					int signal = Integer.valueOf(m.group(2));
					String secret = m.group(3);

					SsidData data = new SsidData(name, signal, secret);
					ssidList.add(data);
					
					HashMap<String,String> item = new HashMap<String,String>();
					item.put(listContent, name);
					list.add(item);
				}
			}
		}
		
		@Override
		public void setSsid() {
			SsidData data = ssidList.get(clickIndex);
			// Maps the secret text to request fields by substring, in order. Example: "WPA2PSK
			// CCMP" gives &-wktype=4&-wepid=0&-AuthMode=2&-EncrypType=1; text with none of the
			// keywords keeps wktype=1, AuthMode=0 and EncrypType=0.
			String secretType = "&-wktype=1&-wepid=0";
			// WPA2 is tested before WPA because any text containing WPA2 also contains WPA.
			if (data.secret.contains("WEP")) { secretType = "&-wktype=2&-wepid=1"; }
			else if (data.secret.contains("WPA2")) { secretType = "&-wktype=4&-wepid=0"; }
			else if (data.secret.contains("WPA")) { secretType = "&-wktype=3&-wepid=0"; }
			if (data.secret.contains("EAP")) { secretType += "&-AuthMode=1"; }
			else if (data.secret.contains("PSK")) { secretType += "&-AuthMode=2"; }
			else if (data.secret.contains("OPEN")) { secretType += "&-AuthMode=3"; }
			else if (data.secret.contains("SHARED")) { secretType += "&-AuthMode=4"; }
			else { secretType += "&-AuthMode=0"; }
			if (data.secret.contains("CCMP")) { secretType += "&-EncrypType=1"; }
			else if (data.secret.contains("TKIP")) { secretType += "&-EncrypType=2"; }
			else { secretType += "&-EncrypType=0"; }

			// The name and key are form-encoded so spaces and symbols survive in the body.
			HttpQuery.httpPost("http://" + gatewayIp + "/cgi-bin/setwifiattr.cgi", "cmd=setwifiattr&-ssid=" +
									urlEncode(data.name) +
									secretType +
									"&-enable=1" +
									"&-wifikey=" + urlEncode(ssidPwd), null, null);
		}
	}
	
	/**
	 * Worker for ips cameras and base of Diy8c. It handles GET and SET only and never logs in, so
	 * a LOGOUT type does nothing here.
	 */
	class Ips extends AsyncTask<Void,Void,Void> {
		ProgressDialog loadingDialog;
		WorkerType type;
		
		public Ips(WorkerType type) {
			this.type = type;
		}
		
		@Override
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(IpCamWifiSetting.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.p2pConnecting));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);

	        loadingDialog.show();
		}
		
		@Override
	    protected Void doInBackground(Void... unused) {
			if (type == WorkerType.GET) {
				String ssid = getSsid();
				if (ssid != null) { formatSsid(ssid); }
			}
			else if (type == WorkerType.SET) {
				setSsid();
			}
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void unused) {
			loadingDialog.dismiss();
			if (type == WorkerType.GET) {
				setList();
			}
			else if (type == WorkerType.SET) {
				AlertDialog.Builder alert = new AlertDialog.Builder(IpCamWifiSetting.this, R.style.Oem_dialog);
				alert.setTitle(getString(R.string.message));
				alert.setMessage(getString(R.string.reconnectWifi));
				alert.setCancelable(false);
				alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
					@Override
	            	public void onClick(DialogInterface dialog, int whichButton) { 
						finish();
					} 
				});
				alert.show();
			}
		}
		
		/**
		 * Plain GET without cookies; returns the 200 body or null.
		 */
		public String getSsid() {
			String retSrc = null;
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet("http://" + gatewayIp + "/cgi-bin/listwifiap.cgi");
			try {
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					retSrc = EntityUtils.toString(response.getEntity());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return retSrc;
		}
		
		/**
		 * Reads one assignment per line and adds an entry when a secret line arrives, using the
		 * last ssid and signal seen before it. Example: var ssid_0="cam"; then var signal_0="70";
		 * then var secret_0="WPA"; gives one entry cam, 70, WPA. A secret line with no earlier
		 * ssid gets an empty name and signal 0. Carriage returns are removed first so matches()
		 * can accept lines that ended in \r\n.
		 */
		public void formatSsid(String ssid) {
			String[] ary = ssid.replaceAll("\r", "").split("\n");
			String pattern = "var (ssid|signal|secret)_\\d+=\"(.+)\";$";
			Pattern p = Pattern.compile(pattern);
			String name = "";
			int signal = 0;
			for (int i = 0; i < ary.length; ++i) {
				Matcher m = p.matcher(ary[i]);
				if (m.matches()) {
					if (m.group(1).equals("ssid")) {
						name = m.group(2);
					}
					else if (m.group(1).equals("signal")) {
						signal = Integer.valueOf(m.group(2));
					}
					else if (m.group(1).equals("secret")) {
						String secret = m.group(2);
						SsidData data = new SsidData(name, signal, secret);
						ssidList.add(data);
						
						HashMap<String,String> item = new HashMap<String,String>();
						item.put(listContent, name);
						list.add(item);
					}
				}
			}
		}
		
		public void setSsid() {
			SsidData data = ssidList.get(clickIndex);
			
			// Later checks override earlier ones, so text with both WEP and WPA ends as wktype=3,
			// and text with neither keeps wktype=1.
			String secretType = "&-wktype=1";
			if (data.secret.contains("WEP")) { secretType = "&-wktype=2"; }
			if (data.secret.contains("WPA")) { secretType = "&-wktype=3"; }
			
			DefaultHttpClient client = new DefaultHttpClient();
			// The settings go as query parameters on a GET, with the name and key URL-encoded.
			HttpGet request = new HttpGet("http://" + gatewayIp + "/cgi-bin/setwifiattr.cgi" +
											"?cmd=setwifiattr" +
											"&-ssid=" + urlEncode(data.name) +
											secretType +
											"&-wepid=0" +
											"&-enable=1" +
											"&-key=" + urlEncode(ssidPwd));
			
			// The alert in onPostExecute appears whether or not this request succeeds.
			try {
				HttpResponse response = client.execute(request);
				response.getStatusLine().getStatusCode();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onResume, whose getGateway reads it.
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The camera's address is taken as the DHCP gateway of the current Wi-Fi network; for
		// diy8c it is replaced below with a saved address.
		gatewayIp = getGateway();
		// each scan fills new rows; the shown adapter keeps its own until setList() binds these
		list = new ArrayList<HashMap<String, String> >();
		ssidList.clear();
		// Starts a GET worker for the type isIpCamAp recorded; with no type recorded nothing is
		// scanned.
		if (cameraType == CameraType.ips) { new Ips(WorkerType.GET).execute(); }
		else if (cameraType == CameraType.chicony) { new Chicony(WorkerType.GET).execute(); }
		else if (cameraType == CameraType.diy8c) { gatewayIp = getSharedPreferences(SVA200Activity.PREFS_NAME, MODE_PRIVATE).getString("diy8cAddress", "192.168.33.1:8080"); new Diy8c(WorkerType.GET).execute(); }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) &&
			(cookieStore != null) && !isSetSsidDone) {
			new Chicony(WorkerType.LOGOUT).execute();
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Reads the current SSID, lowercased with a fixed locale, and records the camera type from its
	 * prefix or substring; otherwise it returns false and leaves cameraType as it was. The quoted
	 * prefixes cover SSIDs that WifiInfo reports wrapped in double quotes, e.g. "h2-1234" in
	 * quotes maps to chicony.
	 */
	public static boolean isIpCamAp(Context context) {
		wifiManager = (WifiManager)context.getSystemService(WIFI_SERVICE);
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		String ssidName = wifiinfo.getSSID().toLowerCase(Locale.US);
		boolean result;
		if (ssidName.contains("ipcam-ap") || ssidName.contains("dn-1")) {
			cameraType = CameraType.ips;
			result = true;
		}
		else if (ssidName.startsWith("\"h2-") || ssidName.startsWith("h2-") ||
				ssidName.startsWith("\"home cam") || ssidName.startsWith("home cam")) {
			cameraType = CameraType.chicony;
			result = true;
		}
		else if (ssidName.contains("diy8c-")) {
			cameraType = CameraType.diy8c;
			result = true;
		}
		else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Form-encodes with UTF-8, which Java supports on every platform; the fallback would return
	 * the raw text.
	 */
	private static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	private String getGateway() {
		// formatIpAddress turns the int gateway into dotted text.
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		return Formatter.formatIpAddress(dhcpInfo.gateway);
	}
	
	/**
	 * Builds a new adapter over the current list, so rows from a new scan appear only once this
	 * runs; the click position doubles as the ssidList index.
	 */
	private void setList() {
		SimpleAdapter adapter = new SimpleAdapter(IpCamWifiSetting.this,
												  list,
												  android.R.layout.simple_list_item_1,
												  new String[] { listContent },
												  new int[] { android.R.id.text1 });
		setListAdapter(adapter);
		
		ListView lv = getListView();
		
		lv.setOnItemClickListener( new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickIndex = position;
				showDialog();
			}
		} );
	}
	
	private void showDialog() {
		LayoutInflater factory = LayoutInflater.from(IpCamWifiSetting.this);
		// Reuses an account layout for the password prompt, hiding its user field.
		final View textEntryView = factory.inflate(R.layout.ask_account, null);
		
		EditText usrText = (EditText) textEntryView.findViewById(R.id.editTextUser);
		usrText.setVisibility(View.GONE);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(IpCamWifiSetting.this, R.style.Oem_dialog);  
		alert.setTitle(getString(R.string.password));    
	        
		alert.setView(textEntryView);
		alert.setCancelable(false);
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
			@Override
        	public void onClick(DialogInterface dialog, int whichButton) { 
				EditText mPwdText = (EditText) textEntryView.findViewById(R.id.editTextPwd);
				// The password may be empty; it is stored before the worker starts so the worker
				// can read it.
				ssidPwd = mPwdText.getText().toString();
				if (cameraType == CameraType.ips) { new Ips(WorkerType.SET).execute(); }
				else if (cameraType == CameraType.chicony) { new Chicony(WorkerType.SET).execute(); }
				else if (cameraType == CameraType.diy8c) { new Diy8c(WorkerType.SET).execute(); }
			} 
		});
		// Cancel starts nothing and leaves clickIndex as set by the tap.
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
			@Override
        	public void onClick(DialogInterface dialog, int whichButton) { ; }
		});
		alert.show();
	}
	
	/**
	 * LOGOUT is handled only by Chicony.
	 */
	enum WorkerType { GET, SET, LOGOUT }
	/**
	 * Set by isIpCamAp from the connected SSID.
	 */
	enum CameraType { ips, chicony, diy8c }
}
