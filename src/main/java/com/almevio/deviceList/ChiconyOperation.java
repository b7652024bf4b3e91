/*
 * Keeps one shared copy of a network camera's time, time zone and detection settings, and reads or
 * changes them over HTTP. Each public request starts a fresh OptionSettingWorker. The worker shows
 * a progress dialog, logs in on the background thread when no session cookie is held, and runs one
 * GET or set call. Back on the UI thread it shows a connection-failure or result dialog. Workers
 * write into the outer fields only after the camera confirms a change, so the getters reflect what
 * was last read or accepted. setIpPort and setContext must be called before any worker runs, and
 * setActivity before a date-time change.
 */
package com.almevio.deviceList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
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
import org.apache.http.util.EntityUtils;

public class ChiconyOperation {

	/**
	 * Selects which request a worker performs in doInBackground and which dialog it shows
	 * afterwards; setDetection also uses it to pick the XML element name.
	 */
	public enum WorkerType {
	    
		GET,
		SET_DATETIME,
		SET_GMT,
		SET_MotionDetection,
		SET_AudioDetection
		
		}
	
	/**
	 * Null means no session: doInBackground logs in first, and logout resets it. cookieStr holds
	 * the same cookies as one header value for the HttpURLConnection requests, which do not read
	 * this store.
	 */
	CookieStore cookieStore = null;
	String cookieStr = null;
    
	/**
	 * Held as unpadded hour:minute year/month/day text, as built by parseSettingContent and
	 * setDatetime.
	 */
	String datetime = "";
	public String getDatetime() {
		return datetime;
	}

	int gmt;
	public int getGmt() {
        return gmt;
    }

	/**
	 * Last NTP value read from the camera; setGmt sends it back unchanged with the new zone.
	 */
	String ntp = "";
	
	boolean motionDetectionEnable = false;
    public boolean getMotionDetectionEnable() {
        return motionDetectionEnable;
    }
    
    int motionDetectionSensitivity = 0;
    public int getMotionDetectionSensitivity() {
        return motionDetectionSensitivity;
    }

    boolean audioDetectionEnable = false;
    public boolean getAudioDetectionEnable() {
        return audioDetectionEnable;
    }
    
    int audioDetectionSensitivity = 0;
    public int getAudioDetectionSensitivity() {
        return audioDetectionSensitivity;
    }
    
    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    private static ChiconyOperation sInstance;
    public static ChiconyOperation getInstance () {
        
        synchronized (ChiconyOperation.class) {
            if (sInstance == null) {
                sInstance = new ChiconyOperation();
            }
        }
        
        return sInstance;
        
    }
	
    /**
     * Every worker uses it for its progress dialog, strings and result dialogs, so it must be a
     * live activity when a worker starts and finishes.
     */
    private static Context mContext;
    public static void setContext(Context context) {
        mContext = context;
    }
    
    private static String urlHead;
    /**
     * Must run before any request, since each URL is this base followed by a CGI path.
     */
    public static void setIpPort(String ip, String port) {
        urlHead = "http://" + ip + ":" + port + "/";
    }
    
    /**
     * Only a SET_DATETIME worker reads it, casting it to DateTimeSetting2 to refresh that screen
     * after success.
     */
    private static Activity mActivity;
    public static void setActivity(Activity activity) {
    	mActivity = activity;
    }
    
    public ChiconyOperation() {}
    
    /**
     * Non-static inner class, so it writes the enclosing instance's cached fields and cookies
     * directly. An AsyncTask can execute only once, so each public call builds a new worker.
     */
    class OptionSettingWorker extends AsyncTask<Void, Void, Void> {
    	
    	WorkerType type;
    	boolean showConnectFail = false;
    	ProgressDialog loadingDialog;
    	
    	/**
    	 * Filled by setData before execute; enable and sensitivity serve both detection types, and
    	 * newGmt serves only SET_GMT.
    	 */
    	boolean enable = false;
    	int sensitivity;
    	
    	String newDatetime = null;
    	
    	int newGmt = 0;
    	
    	/**
    	 * Only the set types assign it; a GET reports trouble only through showConnectFail.
    	 */
    	boolean isSuccess = false;
    	
    	public OptionSettingWorker(WorkerType workerType) {
    		type = workerType;
    	}
    	
    	public void setData(boolean newEnable, int newSensitivity) {
    		enable = newEnable;
    		sensitivity = newSensitivity;
    	}
    	
    	public void setData(int newGmt) {
    		this.newGmt = newGmt;
    	}

		/**
		 * Runs on the UI thread before doInBackground. The dialog cannot be cancelled, so it stays
		 * up until onPostExecute dismisses it.
		 */
		protected void onPreExecute() {
        	loadingDialog = new ProgressDialog(mContext, R.style.Oem_dialog);
        	loadingDialog.setTitle(mContext.getString(R.string.loading));
            loadingDialog.setMessage(mContext.getString(R.string.wait));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
	    
	    @Override
	    protected Void doInBackground(Void... params) {
	        
	    	// Logs in only when there is no session. A failed login leaves cookieStore null, so
	    	// the next worker tries again; a camera it cannot reach shows the failure dialog.
	    	if (cookieStore == null) {
	    		cameraLogin();
	    	}
	        
	        // Each set branch copies its new values into the cached fields only on success, so a
	        // rejected change leaves the getters as they were.
	        if (type == WorkerType.GET) {
	            
	        	getSettingContent();
	        	
	        } else if (type == WorkerType.SET_DATETIME) {
	            
	            isSuccess = setDatetime();
	            
	            if (isSuccess) {
	                datetime = newDatetime;
	            }
	            
	        } else if (type == WorkerType.SET_GMT) {
	            
	            isSuccess = setGmt(newGmt);
	            
	            if (isSuccess) {
	                gmt = newGmt;
	            }
	            
	        } else if (type == WorkerType.SET_MotionDetection) {
	            
	            isSuccess = setDetection(this.enable, this.sensitivity);
	            
	            if (isSuccess) {
	                motionDetectionEnable = this.enable;
	                motionDetectionSensitivity = this.sensitivity;
	            }
	            
	        } else if (type == WorkerType.SET_AudioDetection) {
	            
	        	isSuccess = setDetection(this.enable, this.sensitivity);
	        	
	            if (isSuccess) {
	            	audioDetectionEnable = this.enable;
	            	audioDetectionSensitivity = this.sensitivity;
	            }
	            
	        }
	        
	        return null;
	    }
	    
	    @Override
        protected void onPostExecute(final Void unused) {
		    
		    loadingDialog.dismiss();
		    
		    // A network failure from login, query or setup outranks the result, so only the
		    // failure dialog appears.
		    if (showConnectFail) {
			    
		    	connectFail();
			    
		    } else if (type == WorkerType.SET_DATETIME) {
                  
            	// A rejected time or zone change leaves the screen as it was and shows errorOccur.
            	if (isSuccess) {
            		((DateTimeSetting2)mActivity).updateUi(newDatetime);
            	}
            	showResult(isSuccess ? mContext.getString(R.string.success) :
            		                   mContext.getString(R.string.errorOccur));
            	
            } else if (type == WorkerType.SET_GMT) {
                
            	showResult(isSuccess ? mContext.getString(R.string.success) :
            		                   mContext.getString(R.string.errorOccur));
            	
            } else if (type == WorkerType.SET_MotionDetection || type == WorkerType.SET_AudioDetection) {
                
            	// A detection change the camera rejects is reported with the noSdCard message
            	// rather than errorOccur.
            	showResult(isSuccess ? mContext.getString(R.string.success) :
            		                   mContext.getString(R.string.noSdCard));
            	
            }
		    
        }
	    
	    private void showResult(String content) {
	        new DialogManagement(mContext,
                    mContext.getString(R.string.option),
                    content,
                    mContext.getString(R.string.ok), null).showDialog();
        }
	    
	    /**
	     * Posts a form with a single password field. On status 200 it copies the client's cookies
	     * into a new store and joins them as name=value; pairs, so cookies a=1 and b=2 give
	     * a=1;b=2;. Any other status leaves cookieStore null, and only an IOException sets
	     * showConnectFail.
	     */
	    private void cameraLogin() {
	    	
		    DefaultHttpClient httpClient = new DefaultHttpClient();
		    
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("password", ""));
            
		    HttpPost httpPost = new HttpPost(urlHead + "CGI/CameraLogin");
		    
		    try {
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				
				HttpResponse response = httpClient.execute(httpPost);
				
				if (response.getStatusLine().getStatusCode() == 200) {
                    
                    cookieStr = "";
                    
                    List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                    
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
				showConnectFail = true;
			}
		    
	    }
	    
	    /**
	     * Asks for all four setting groups in one GET with the session cookies, and parses the
	     * body only on status 200. doInBackground ignores the returned text; callers see the
	     * results through the cached fields.
	     */
	    private String getSettingContent() {
	        
	        String retSrc = null;
	        
	        DefaultHttpClient httpClient = new DefaultHttpClient();
            
	        httpClient.setCookieStore(cookieStore);
            
	        HttpGet httpGet = new HttpGet(urlHead + "CGI/CameraSetting?TIME&TIME_ZONE&MOTION_DETECTION&AUDIO_DETECTION");
	        
            try {
	            
                HttpResponse response = httpClient.execute(httpGet);
                
                if (response.getStatusLine().getStatusCode() == 200) {
                    retSrc = EntityUtils.toString(response.getEntity());
                    parseSettingContent(retSrc);
                }
                
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                showConnectFail = true;
            }
            
            return retSrc;
	    }
        
	    private void parseSettingContent(String setting) {
	    	
            // One match must cover the reply in this order: time, motion, audio, then time zone.
            // Without a match, no field changes.
            Pattern p = Pattern.compile("<Year>(.*)</Year><Month>(.*)</Month><Day>(.*)</Day><Hour>(.*)</Hour><Minute>(.*)</Minute>" +
            		                    ".*<MOTION_DETECTION><ENABLE>(.*)</ENABLE><SENSITIVITY>(.*)</SENSITIVITY>.*" +
                                        "<AUDIO_DETECTION><ENABLE>(.*)</ENABLE><SENSITIVITY>(.*)</SENSITIVITY>.*" +
            		                    "<GMT>(.*)</GMT><NTP>(.*)</NTP>");
            Matcher m = p.matcher(setting);
            
            if (m.find()) {
            	// Rearranged into hour:minute year/month/day with no padding, so hour 9 and minute
            	// 5 give 9:5, matching the form setDatetime builds.
            	datetime = m.group(4) + ":" + m.group(5) + " " + m.group(1) + "/" + m.group(2) + "/" + m.group(3);
            	
            	// Only the exact text ON counts as enabled; any other value reads as off. The
            	// sensitivity and GMT groups must be integer text for Integer.valueOf.
            	motionDetectionEnable = m.group(6).equals("ON");
            	motionDetectionSensitivity = Integer.valueOf(m.group(7));
            	
            	audioDetectionEnable = m.group(8).equals("ON");
            	audioDetectionSensitivity = Integer.valueOf(m.group(9));
            	
            	gmt = Integer.valueOf(m.group(10));
            	ntp = m.group(11);
            }
            
        }
	    
	    private void connectFail() {
	        new DialogManagement(mContext,
                    mContext.getString(R.string.option),
                    mContext.getString(R.string.connectFail),
                    mContext.getString(R.string.ok), null).showDialog();
	    }
	    
	    private boolean setDatetime() {
	    	
	    	// Sends the phone's current local time, not a value chosen by the user.
	    	Calendar c = Calendar.getInstance();
	    	
	    	String content = "<CameraSetup><Item><Time>" +
                             "<Year>" + c.get(Calendar.YEAR) + "</Year>" +
                             "<Month>" + (c.get(Calendar.MONTH) + 1) + "</Month>" +
                             "<Day>" + c.get(Calendar.DAY_OF_MONTH) + "</Day>" +
                             "<Hour>" + c.get(Calendar.HOUR_OF_DAY) + "</Hour>" +
                             "<Minute>" + c.get(Calendar.MINUTE) + "</Minute></Time></Item></CameraSetup>";
	    	
	    	// Stored on the worker so doInBackground can cache it and onPostExecute can show it
	    	// after success.
	    	newDatetime = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + " " +
        			      c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH);
	    	
	    	return cameraSetup(content);
	    }
	    
	    private boolean setGmt(int newGmt) {
	    	
	    	// Reuses ntp from the last query so the time-zone change leaves the NTP setting as the
	    	// camera reported it.
	    	String content = "<Item><TIME_ZONE><GMT>" +
                             newGmt +
                             "</GMT><NTP>" +
                             ntp +
                             "</NTP></TIME_ZONE></Item>";
	    	
	        return cameraSetup(content);
	        
	    }
		
	    private boolean setDetection(boolean enable, int sensitivity) {
	    	
	    	String detectionType;
	    	// Any type other than SET_MotionDetection maps to AUDIO_DETECTION. For example, motion
	    	// with enable true and sensitivity 3 sends
	    	// <CameraSetup><Item><MOTION_DETECTION><ENABLE>ON</ENABLE><SENSITIVITY>3</SENSITIVITY></MOTION_DETECTION></Item></CameraSetup>.
	    	if (type == WorkerType.SET_MotionDetection) {
	    		detectionType = "MOTION_DETECTION";
	    	} else {
	    		detectionType = "AUDIO_DETECTION";
	    	}
	    	
	    	String content = "<CameraSetup><Item><" +
                             detectionType +
                             "><ENABLE>" +
                             (enable ? "ON" : "OFF") +
                             "</ENABLE><SENSITIVITY>" +
                             sensitivity +
                             "</SENSITIVITY></" +
                             detectionType +
                             "></Item></CameraSetup>";
	    	
            return cameraSetup(content);
            
        }
	    
	    /**
	     * Posts an XML body with the session cookie. It returns false when the reply text contains
	     * "-8", or when the request fails, which also shows the failure dialog.
	     */
	    private boolean cameraSetup(String content) {
	    	
	    	try{
                
                String actionUrl = urlHead + "CGI/CameraSetup";
                URL url = new URL(actionUrl);
	            
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
	            
	            //允許輸入輸出
                con.setDoInput(true);
                con.setDoOutput(true);
	            
	            //不允許使用緩存
                con.setUseCaches(false);
	            
	            //使用POST方法
                con.setRequestMethod("POST");
	            
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Charset", "UTF-8");
                con.setRequestProperty("Content-Type", "text/plain");
                // HttpURLConnection does not use the Apache cookie store, so the session travels
                // in this header as the pairs joined by cameraLogin.
                con.setRequestProperty("Cookie", cookieStr);
	            
                OutputStream outStream = con.getOutputStream();
                
                DataOutputStream ds = new DataOutputStream(outStream);
                
                // Encoded with the platform default charset.
                ds.write(content.getBytes());
	            
	            // Opening the input stream sends the request and waits for the reply.
	            InputStream inStream = con.getInputStream();
	            
	            int ch;
	            
	            StringBuffer b = new StringBuffer();
	            
	            while((ch=inStream.read())!=-1)
	            {
	                // Each byte becomes one char, so the check below runs on the raw reply text.
	                b.append((char)ch);
	            }

	            if (b.toString().contains("-8")) {
	                return false;
	            }
	        } catch (Exception e) {
	            showConnectFail = true;
	            return false;
	        }
	        
	        return true;
	    }
	    
	}
	
	/**
	 * The cached fields take the camera's values only once the worker's background step has
	 * completed.
	 */
	public void queryInfo () {
        new OptionSettingWorker(WorkerType.GET).execute();
    }
	
	/**
	 * Posts a LOGOUT action on a plain thread with the session cookie, and ignores the reply and
	 * any exception. It then clears both cookie fields so the next worker logs in again. Nothing
	 * is sent when no session is held.
	 */
	public void logout() {
		
        Thread logoutThread = new Thread(new Runnable() {

            @Override
            public void run() {
                
                try {
                    
                    String content = "<RemoteControl><Action>LOGOUT</Action></RemoteControl>";
                    
                    String actionUrl = urlHead + "CGI/RemoteControl";
                    URL url = new URL(actionUrl);
                    
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    
                    //允許輸入輸出
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    
                    //不允許使用緩存
                    con.setUseCaches(false);
                    
                    //使用POST方法
                    con.setRequestMethod("POST");
                    
                    con.setRequestProperty("Connection", "Keep-Alive");
                    con.setRequestProperty("Charset", "UTF-8");
                    con.setRequestProperty("Content-Type", "text/plain");
                    con.setRequestProperty("Cookie", cookieStr);
                    
                    OutputStream outStream = con.getOutputStream();
                    DataOutputStream ds = new DataOutputStream(outStream);
                    ds.write(content.getBytes());
                    
                    InputStream inStream = con.getInputStream();
                    int ch;
                    StringBuffer b = new StringBuffer();
                    while((ch=inStream.read()) != -1) {
                        b.append((char)ch);
                    }
                    
                } catch (Exception e) {}
                
                // Cleared even when the request failed, so the old session is never reused.
                cookieStore = null;
                cookieStr = null;
                
            }
            
        });
        
        if (cookieStore != null) {
        	logoutThread.start();
        }
        
    }
	
    /**
     * Takes no argument because the worker reads the phone's clock when it runs.
     */
    public void setDatetime() {
        new OptionSettingWorker(WorkerType.SET_DATETIME).execute();
    }
	
	public void setGmt(int gmt) {
        OptionSettingWorker worker = new OptionSettingWorker(WorkerType.SET_GMT);
        worker.setData(gmt);
        worker.execute();
    }
	
	/**
	 * The sensitivity is sent as given and cached only if the camera accepts it.
	 */
	public void setMotionDetection(boolean enable, int sensitivity) {
        OptionSettingWorker worker = new OptionSettingWorker(WorkerType.SET_MotionDetection);
        worker.setData(enable, sensitivity);
        worker.execute();
    }
	
	public void setAudioDetection(boolean enable, int sensitivity) {
        OptionSettingWorker worker = new OptionSettingWorker(WorkerType.SET_AudioDetection);
        worker.setData(enable, sensitivity);
        worker.execute();
    }
	
}
