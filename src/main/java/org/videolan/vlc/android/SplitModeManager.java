/*
 * Holds the camera's current mount type and display mode and maps each pair to a SplitData entry.
 * An entry gives the button images, whether PTZ zones are supported, and each zone's channel
 * number and overlay geometry. The table is built once by the constructor. getDisplayMode reads
 * the state from a socket status reply and changeSplitMode from an HTTP CGI reply; both set
 * mountType, displayMode and splitData. getSupportPtz, getChannel and setMarkZoneParam then read
 * splitData, with ptzStatus as a 1-based zone index.
 */
package org.videolan.vlc.android;

import android.util.Log;
import android.view.WindowManager;

import com.almevio.socket.MySocket;
import com.almevio.sva201.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SplitModeManager {
	/**
	 * Keys are mountType + "_" + displayMode. Both readers normalize the mount to "wall" or
	 * "ceiling" before building the key.
	 */
	Map<String, SplitData> splitDataMap = null;
	/**
	 * A 1-based index into the current entry's ptzChannel and markZoneCoefficient lists; 0 means
	 * no zone, which setMarkZoneParam skips. It is not assigned anywhere in this class.
	 */
	int ptzStatus = 0;
	String displayMode = "";
	String mountType = "";
	/**
	 * Null until a mode has been read, or when the reported pair has no table entry; getSupportPtz
	 * then returns false.
	 */
	SplitData splitData = null;
	Pattern splitModePattern = null;
	
	public SplitModeManager() {
		setSplitData();
	}
	
	/**
	 * Entries without PTZ carry 0 zones and null lists. In each PTZ entry, ptzMaxNum, the channel
	 * count and the number of zone coefficients are equal.
	 */
	private void setSplitData() {
		splitDataMap = new HashMap<String, SplitData>();
		splitDataMap.put("wall_broad", new SplitData("wall", "broad", R.drawable.gridview1, R.drawable.gridview1_click, false, 0, null, null));
		List<MarkZoneCoefficient> markZoneCoefficient = new ArrayList<MarkZoneCoefficient>();
		// Coefficients are fractions of the screen: two half-width, full-height zones shifted left
		// and right by a quarter of the width.
		markZoneCoefficient.add(new MarkZoneCoefficient(0, -0.25, 0, 0, 0.5, 1));
		markZoneCoefficient.add(new MarkZoneCoefficient(0, 0.25, 0, 0, 0.5, 1));
		splitDataMap.put("wall_double", new SplitData("wall", "double", R.drawable.gridview2, R.drawable.gridview2_click, true, 2, new int[] {0, 1}, markZoneCoefficient));
		markZoneCoefficient = new ArrayList<MarkZoneCoefficient>();
		markZoneCoefficient.add(new MarkZoneCoefficient(0, -0.25, 0, 0.25, 0.5, 0.5));
		markZoneCoefficient.add(new MarkZoneCoefficient(0, 0.25, 0, 0.25, 0.5, 0.5));
		// Only two zones are defined here, and they map to channels 1 and 2, so zone 1 yields
		// channel "1".
		splitDataMap.put("wall_triple", new SplitData("wall", "triple", R.drawable.gridview3, R.drawable.gridview3_click, true, 2, new int[] {1, 2}, markZoneCoefficient));
		splitDataMap.put("wall_panorama", new SplitData("wall", "panorama", R.drawable.display_180, R.drawable.display_180_click, false, 0, null, null));
		splitDataMap.put("wall_original", new SplitData("wall", "original", R.drawable.display_original, R.drawable.display_original_click, false, 0, null, null));
		splitDataMap.put("wall_quad_source", new SplitData("wall", "quad_source", R.drawable.display_quad, R.drawable.display_quad_click, false, 0, null, null));
		markZoneCoefficient = new ArrayList<MarkZoneCoefficient>();
		// The single zone spans the full width and twice the screen height.
		markZoneCoefficient.add(new MarkZoneCoefficient(0, 0.0, 0, 0, 1, 2));
		splitDataMap.put("ceiling_panorama", new SplitData("ceiling", "panorama", R.drawable.display_panorama360, R.drawable.display_panorama360_click, true, 1, new int[] {0}, markZoneCoefficient));
		splitDataMap.put("ceiling_original", new SplitData("ceiling", "original", R.drawable.display_original, R.drawable.display_original_click, false, 0, null, null));
		markZoneCoefficient = new ArrayList<MarkZoneCoefficient>();
		markZoneCoefficient.add(new MarkZoneCoefficient(0, -0.25, 0, -0.25, 0.5, 0.5));
		markZoneCoefficient.add(new MarkZoneCoefficient(0, 0.25, 0, -0.25, 0.5, 0.5));
		markZoneCoefficient.add(new MarkZoneCoefficient(0, -0.25, 0, 0.25, 0.5, 0.5));
		markZoneCoefficient.add(new MarkZoneCoefficient(0, 0.25, 0, 0.25, 0.5, 0.5));
		splitDataMap.put("ceiling_quad", new SplitData("ceiling", "quad", R.drawable.display_quad, R.drawable.display_quad_click, true, 4, new int[] {0, 1, 2, 3}, markZoneCoefficient));
		markZoneCoefficient = new ArrayList<MarkZoneCoefficient>();
		markZoneCoefficient.add(new MarkZoneCoefficient(0, 0.0, 0, -0.25, 1, 0.5));
		markZoneCoefficient.add(new MarkZoneCoefficient(0, 0.0, 0, 0.25, 1, 0.5));
		splitDataMap.put("ceiling_double_broad", new SplitData("ceiling", "double_broad", R.drawable.display_double_broad, R.drawable.display_double_broad_click,true, 2, new int[] {0, 1}, markZoneCoefficient));
		markZoneCoefficient = new ArrayList<MarkZoneCoefficient>();
		// A full-width top band of about one third of the height, then two half-width zones of
		// about two thirds of the height below it.
		markZoneCoefficient.add(new MarkZoneCoefficient(0, 0.0, 0, -0.33, 1, 0.33));
		markZoneCoefficient.add(new MarkZoneCoefficient(0, -0.25, 0, 0.17, 0.5, 0.67));
		markZoneCoefficient.add(new MarkZoneCoefficient(0, 0.25, 0, 0.17, 0.5, 0.67));
		splitDataMap.put("ceiling_triple", new SplitData("ceiling", "triple", R.drawable.gridview3, R.drawable.gridview3_click, true, 3, new int[] {0, 1, 2}, markZoneCoefficient));
	}
	
	/**
	 * Sends "status\r\n" and expects a JSON reply. A mounttype containing "wall" maps to wall, any
	 * other value to ceiling, and a missing key to wall. Returns true whenever displaymode is
	 * present, even if the pair has no entry and splitData becomes null. A null, empty or non-JSON
	 * reply gives false and leaves the fields as they were.
	 */
	public boolean getDisplayMode(MySocket mySocket) {
		JSONObject displayModeJson = null;
		String displayModeResult = mySocket.sendMsg("status\r\n", 1);
		if (displayModeResult != null && !displayModeResult.equals("")) {
			try {
				displayModeJson = new JSONObject(displayModeResult);
				if(displayModeJson.has("displaymode")) {
					displayMode = displayModeJson.getString("displaymode");
					if(displayModeJson.has("mounttype"))
						mountType = displayModeJson.getString("mounttype").contains("wall") ? "wall" : "ceiling";
					else
						mountType = "wall";
					if(displayMode != null) {
						splitData = splitDataMap.get(mountType + "_" + displayMode);
						return true;
					}
				}
			} catch (JSONException e) {				
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Issues an authenticated GET that asks the device to change its display mode, and reads the
	 * new state from the reply. Only a 200 body is parsed. For a body containing
	 * "MountType=wall&DisplayMode=double&", group 1 is "wall" and group 2 is "double", giving the
	 * key "wall_double". Returns false, leaving state unchanged, when the request fails or nothing
	 * matches.
	 */
	public boolean changeSplitMode(String urlAddress,String userName, String userPass){
		if (splitModePattern == null)
			splitModePattern = Pattern.compile("MountType=(.*)&DisplayMode=(\\S+)&");			

		String retSrc = null;
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			CredentialsProvider credProvider = new BasicCredentialsProvider();
			// The credentials are offered to any host and port that asks for authentication.
			credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(userName, userPass));
			httpclient.setCredentialsProvider(credProvider);
			HttpGet httpget = new HttpGet(urlAddress + "/cgi-bin/viewer/fe.cgi?action=display_mode&cmd=change");
			HttpResponse res = httpclient.execute(httpget);
			if (res.getStatusLine().getStatusCode() == 200)
				retSrc = EntityUtils.toString(res.getEntity());
		} catch (IllegalArgumentException e) {
			Log.e("ChangeSplitMode IllegalArgumentException", "" + e.getMessage());
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e("ChangeSplitMode ClientProtocolException", "" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("ChangeSplitMode IOException", "" + e.getMessage());
			e.printStackTrace();
		}
		
		// Any caught exception leaves retSrc null and so leads to false.
		if (retSrc != null) {
			Matcher m = splitModePattern.matcher(retSrc);
			if(m.find()) {
				mountType = m.group(1).contains("wall") ? "wall" : "ceiling";
				displayMode = m.group(2);
				splitData = splitDataMap.get(mountType + "_" + displayMode);
				return true;
			}
		}
		return false;
	}
	
	public boolean getSupportPtz() {
		return splitData != null && splitData.supportPtz;
	}
	
	/**
	 * Requires splitData set and ptzStatus between 1 and the channel count. For example,
	 * ceiling_quad with ptzStatus 3 returns "2".
	 */
	public String getChannel() {
		return String.valueOf(splitData.ptzChannel[ptzStatus - 1]);
	}
	
	/**
	 * Places the overlay for zone ptzStatus using pixel offsets plus screen fractions; the int
	 * casts truncate toward zero. For wall_double zone 2 on 1280x720: x = 0 + 1280*0.25 = 320, y =
	 * 0, width 640, height 720. For ceiling_triple zone 1: y = (int)(720*-0.33) = -237, height =
	 * (int)(720*0.33) = 237.
	 */
	public void setMarkZoneParam(int screenWidth, int screenHeight, WindowManager.LayoutParams param) {
		if(ptzStatus > 0) {
			MarkZoneCoefficient markZoneCoefficient = splitData.markZoneCoefficient.get(ptzStatus - 1);
			param.x = (int) (markZoneCoefficient.x + screenWidth * markZoneCoefficient.xOffsetCoefficient);
			param.y = (int) (markZoneCoefficient.y + screenHeight * markZoneCoefficient.yOffsetCoefficient);
			param.width = (int) (screenWidth * markZoneCoefficient.widthCoefficient);
			param.height = (int) (screenHeight * markZoneCoefficient.heightCoefficient);			
		}
	}
		
	/**
	 * One table entry; ptzChannel and markZoneCoefficient are indexed together by ptzStatus - 1.
	 */
	class SplitData {
		String mountType;
		String displayMode;
		int buttonUpImage;
		int buttonDownImage;
		boolean supportPtz;
		int ptzMaxNum;
		int [] ptzChannel;
		List<MarkZoneCoefficient> markZoneCoefficient;
		
		public SplitData(String mountType, String displayMode, int buttonUpImage, int buttonDownImage, boolean supportPtz, int ptzMaxNum, int [] ptzChannel, List<MarkZoneCoefficient> markZoneCoefficient) {
			this.mountType = mountType;
			this.displayMode = displayMode;
			this.buttonUpImage = buttonUpImage;
			this.buttonDownImage = buttonDownImage;
			this.supportPtz = supportPtz;
			this.ptzMaxNum = ptzMaxNum;
			this.ptzChannel = ptzChannel;
			this.markZoneCoefficient = markZoneCoefficient;
		}
	}
	
	/**
	 * x and y are added as fixed pixels (0 in every entry built here), while the coefficient
	 * fields are multiplied by screen width or height.
	 */
	class MarkZoneCoefficient {
		int x;
		double xOffsetCoefficient;
		int y;
		double yOffsetCoefficient;
		double widthCoefficient;
		double heightCoefficient;
		
		public MarkZoneCoefficient(int x, double xOffsetCoefficient, int y, double yOffsetCoefficient, double widthCoefficient, double heightCoefficient) {
			this.x = x;
			this.xOffsetCoefficient = xOffsetCoefficient;
			this.y = y;
			this.yOffsetCoefficient = yOffsetCoefficient;
			this.widthCoefficient = widthCoefficient;
			this.heightCoefficient = heightCoefficient;
		}
	}
}
