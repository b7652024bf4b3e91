/*
 * Runs the app's login screen. On creation it reads build-time string resources into static flags,
 * wires the buttons and checkboxes, restores saved credentials from SharedPreferences, rotates log
 * files on external storage, and initializes SatManager to fill the static server fields satAddr,
 * satWebPort and oemId. Typed credentials and a Google account both end in login(). For Google,
 * the OAuth token is posted to /google_oauth.php, which returns the username and password for the
 * same device-list login. loginSATTask runs GetDeviceList.login() off the UI thread and opens
 * DeviceList when DeviceListStructure.deviceList is non-empty. Static fields such as userName,
 * pwd, loginType and the server settings are read by other classes through getUserName(),
 * getPassword() and getAppContext().
 */
package com.almevio.sva201;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.syvavio.net.WebRequest;
import com.syvavio.sat.SatManager;
import com.almevio.common.CheckInternet;
import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.common.OemHost;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.GetDeviceList;
import com.almevio.notification.NotificationRegister;
import com.almevio.openId.GoogleOpenId;
import com.almevio.setting.GoogleInfo;
import com.almevio.setting.SatSetting;
import com.almevio.versionManagement.VersionFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.android.TabEventList;

public class SVA200Activity extends InstrumentedActivity
{
	/**
	 * Name of the private SharedPreferences file holding the saved username and password, the
	 * remember and autologin flags, and the "notification" flag read after a successful login.
	 */
	public final static String PREFS_NAME = "MyPrefsFile";
	
	/**
	 * Set from the notificationType resource in onCreate. "gcm" starts NotifyIntentService, and
	 * "jpush" makes onResume and onPause forward to JPushInterface.
	 */
	public static String notificationType = "";
	/**
	 * Filled from the domain resource in onCreate. When the resource holds the literal "%DOMAIN",
	 * a fixed default domain is used instead.
	 */
	public static  String appDomain = "";

	private  static final String PREF_USERNAME = "username";
	private  static final String PREF_PASSWORD = "password";
	private  static final String PREF_REMEMBER = "remember";
	private  static final String PREF_AUTOLOGIN = "autologin";
	private  CheckBox remember;
	private  CheckBox autologin;
	private  EditText username;
	private  EditText password;
	private  TextView orSignInWith;
	private  Button buttonLogin;
	private  Button createAccount;
	private  Button openId;	
	/**
	 * Gates auto-login in onResume. It is cleared at the end of every onResume, but it is re-read
	 * from the intent extra "isInitial" (default true) whenever the intent carries extras.
	 */
	private  boolean isInitial = true;
	public static boolean googleEnable = true;
	public static boolean httpsEnable = false;
	public static String  clientid		= "";
	public static boolean mjEnable 		= true;
	/**
	 * Filled by getMac(). It holds the fixed string "AABBCCDDEEFF" when WifiInfo reports no MAC
	 * address.
	 */
	public static String	localMac   = null;
	public static String loginType = null;
	
	/**
	 * Notification state taken from intent extras by checkNotification and forwarded to DeviceList
	 * after a successful login.
	 */
	boolean isNotification = false;
	String notificationUid = null;
	String notificationCmd = null;
	
	private OnOneOffClickListener loginOnClickListener = new OnOneOffClickListener(1000){
		@Override
		public void onOneClick(View v)
		{
			login();
			reset();
		}
	};
	
	private OnOneOffClickListener createOnClickListener = new OnOneOffClickListener(1000){
		@Override
		public void onOneClick(View v)
		{
			LogManager.addLog("click create account");
			Intent intent = new Intent(SVA200Activity.this, CreateAccount.class);
			startActivity(intent);
			reset();
		}
	};
	
	private OnOneOffClickListener openIdOnClickListener = new OnOneOffClickListener(1000){
		@Override
		public void onOneClick(View v)
		{
			googleLogin();
			reset();
		}
	};
	
	/**
	 * Keeps the two checkboxes consistent. Unchecking remember also unchecks autologin, and
	 * checking autologin (next listener) also checks remember, so autologin is never left checked
	 * without remember.
	 */
	private CompoundButton.OnCheckedChangeListener rememberListener = new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			if (!isChecked)
				autologin.setChecked(false);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener autologinListener = new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			if (isChecked)
				remember.setChecked(true);
		}
	};
	
	/**
	 * Hex-encodes the MD5 of input's bytes in the platform default charset. Each byte is masked to
	 * 0..255 and padded to two lowercase digits, so 0x0A gives "0a" and the result is 32
	 * characters. If MD5 is unavailable the exception is printed and "" is returned.
	 */
	public static final String md5(final String input) 
	{
        String md5 = "";
        try 
        {
        	MessageDigest digest = MessageDigest.getInstance("MD5");
        	digest.update(input.getBytes());
        	byte[] messageDigest = digest.digest();
        	StringBuffer hexString = new StringBuffer();
        	for (int i=0; i<messageDigest.length; i++) 
        	{
        		String h = Integer.toHexString(0xFF & messageDigest[i]);
        		while (h.length() < 2)
        			h = "0" + h;
        		hexString.append(h);	
        	}
        	md5 = hexString.toString();
        } 
        catch (NoSuchAlgorithmException e) 
        {
        	e.printStackTrace();
       	}
        
        return md5;
	}
	
	/**
	 * Last credentials used for a login, copied from the text fields or from the Google response
	 * in doInBackground and from the fields again in writeUserData.
	 */
	String name = new String();
	String pw = new String();
	String status = new String();
	ProgressDialog loginDialog;
	int deviceCount = 0;
	/**
	 * Static copies of the latest login credentials, read by getUserName/getPassword when
	 * loginType is satLogin and by RegisterSatWorker to build its request.
	 */
	public static String userName;
	public static String pwd;
	/**
	 * Values compared against loginType and passed to GetDeviceList to tell a typed-password login
	 * from a Google one.
	 */
	public static final String	satLogin	= "SAT_LOGIN";
	public static final String	googleLogin	= "GOOGLE_LOGIN";
	/**
	 * Set in onPreExecute and cleared at the end of onPostExecute. While it is set, a second
	 * task's onPreExecute skips trimming and the progress dialog.
	 */
	private boolean isLogin = false;
	
	/**
	 * Assigned only in onCreate, after getSatData. Until then getAppContext returns null and
	 * getAppResources throws NullPointerException.
	 */
	private static Context instance;

	public static Context getAppContext() 
	{
		return instance;
	}
	
	public static Resources getAppResources() 
	{
        return instance.getResources();
    }
     
	//---------------------------------------------------------google account
	private static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	
	private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
	
	private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
	
	public final int GOOGLE_LOGIN_REQUEST_CODE_PICK_ACCOUNT = 220;
	
	/**
	 * OAuth2 scope given to GoogleAuthUtil.getToken, asking for openid and email.
	 */
	private static final String SCOPE = "oauth2:openid email";
	
	/**
	 * error_msg value from /google_oauth.php that makes loginSatService clear the cached token and
	 * request a new one once.
	 */
	private static final String ERROR_MSG_INVALID_CREDENTIALS = "Invalid Credentials";
	
	private String accountName;
	
	/**
	 * Limits the invalid-credentials retry to one. It is set just before the retry and cleared
	 * when the retried response is processed, so a second failure does not retry again.
	 */
	private boolean isRequestingNewToken = false;
	private String googleName;
	private String googlePWD;
	/**
	 * True from googleLogin() until doInBackground builds its GetDeviceList, or until any step of
	 * the token path fails. While true, login() skips field validation and doInBackground uses
	 * googleName/googlePWD instead of the text fields.
	 */
	private boolean isGoogleLogin = false;
	 
    //--------------------------------------------------------------------------getSatData
	public static String satAddr;
	/**
	 * Taken from a ":port" suffix in satAddr, otherwise 443 with https or 80 without.
	 */
	public static int satWebPort;
	public static String oemId;
	public static String oemHost;

	private static int CONNECT_TIMEOUT_IN_MILLIS = 10 * 1000; //10 seconds
    private static int SOCKET_TIMEOUT_IN_MILLIS = 10 * 1000; //10 seconds
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
    	Log.d("onCreate", "onCreate");
        super.onCreate(savedInstanceState);
        
        // These resource strings configure each build, and they are read before the layout so that
        // later steps see the flags.
        notificationType = getString(R.string.notificationType);     
        appDomain = getString(R.string.domain);
        
        if(appDomain.equals("%DOMAIN")){    
        	appDomain = "syvavio_pro";
        }
    	
    	if(notificationType.equals("gcm")) {
        	Log.d("onCreate", "mNotifyIntentService");
        	final Intent mNotifyIntentService = new Intent(getApplicationContext(), NotifyIntentService.class);
            getApplicationContext().startService(mNotifyIntentService);	    	
    	}
    	
    	// Each flag is true only when the resource is exactly "true". Any other text, "TRUE"
    	// included, reads as false.
    	httpsEnable = getString(R.string.httpsEnable).equals("true");
    	mjEnable = getString(R.string.mjEnable).equals("true");
    	clientid = getString(R.string.clientid);
    	
    	setContentView(R.layout.main);
        
        buttonLogin = (Button) findViewById(R.id.buttonLogin);
		buttonLogin.setOnClickListener(loginOnClickListener);
		buttonLogin.requestFocus();
        
        createAccount = (Button) findViewById(R.id.buttonCreate);
		createAccount.setOnClickListener(createOnClickListener);
		
		googleEnable = getString(R.string.googleEnable).equals("true");
		openId = (Button) findViewById(R.id.buttonOpenId);
		if (googleEnable)
			openId.setOnClickListener(openIdOnClickListener);
		else
		{
			openId.setVisibility(Button.GONE);
			orSignInWith = (TextView) findViewById(R.id.textViewOrSignInWith);
			orSignInWith.setVisibility(TextView.GONE);
		}
		
        username = (EditText) findViewById(R.id.editName);
        password = (EditText) findViewById(R.id.editPW);
        
        remember = (CheckBox) findViewById(R.id.cbRemember);
        remember.setOnCheckedChangeListener(rememberListener);
        
        autologin = (CheckBox) findViewById(R.id.cbAuto);
        autologin.setOnCheckedChangeListener(autologinListener);
        
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        username.setText(pref.getString(PREF_USERNAME, null));
		password.setText(pref.getString(PREF_PASSWORD, null));
		// Order matters here. remember is restored first, and restoring autologin as true then
		// forces remember on through autologinListener.
		remember.setChecked(pref.getBoolean(PREF_REMEMBER, false));
		autologin.setChecked(pref.getBoolean(PREF_AUTOLOGIN, false));
		
        if (username == null || password == null)
		{
			username.setHint(R.string.username);
	        password.setHint(R.string.password);
		}
               
        // httpsEnable must already be set before getSatData, which uses it to decide whether to
        // copy the CA asset. setDebug runs before getSatData so that LogManager already writes to
        // its file.
        getMac();
        
        setDebug();
		getSatData();
		
		instance = this;

		checkVersion();
		
		// Static labels in DeviceList and GoogleInfo, filled from resources for use by those
		// classes.
		DeviceList.ADD_CAMERA 			= getString(R.string.addCamera);
		DeviceList.SHARED_CAMERA 		= "Shared Camera";
		GoogleInfo.activateGoogle		= getString(R.string.enableGoogleBackup);
		
		// The Wi-Fi setup prompt appears only when the resource enables it and
		// IpCamWifiSetting.isIpCamAp(this) returns true.
		if(getString(R.string.ipcamWifiSetting).equals("true") && IpCamWifiSetting.isIpCamAp(this))
		{
			askIpCamWifiSetting();
		}
    }
	
	/**
	 * Compares VersionFunction.getVersion() with 10. Below that it shows a dialog whose only
	 * button finishes the activity, and it returns false, which onCreate does not use.
	 */
	private boolean checkVersion()
	{
		boolean ret = true;

		VersionFunction versionFunction = new VersionFunction();	  
	    int sdkVersion = versionFunction.getVersion();

	    if (sdkVersion < 10)
	    {
	    	showWarning();
	    	ret = false;
	    }
	    
	    return ret;
	}
	 
	private void showWarning()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Oem_dialog);
	    
	    builder.setTitle("Message");
	    builder.setMessage("haha");
	    builder.setPositiveButton("OK", 
	    						new DialogInterface.OnClickListener() 
	    							{
										public void onClick(DialogInterface dialog, int which)
										{
											finish();
										}
	    							}
	    );
	    // Not cancelable, so the activity can only be left through OK, which calls finish().
	    builder.setCancelable(false);
	    builder.show();
	}
	 	
    /**
     * Runs only when external storage is mounted. Each launch it moves each of the three logs
     * under Event_Backup/Log to a .bak name, replacing any older .bak, then points SatManager,
     * LibVLC and LogManager at fresh files. The p2p and android logs are renamed, while the vlc
     * log is copied, which leaves the original file in place.
     */
    private void setDebug()
    {
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Event_Backup/Log/";
			
			// backup p2p log
			File file = new File(path + "log_p2p.txt");
			if (file.exists() && file.isFile())
			{
			    File backupFile = new File(path + "log_p2p.txt.bak");
			    
			    if (backupFile.exists())
			    	backupFile.delete();
			    
			    file.renameTo(new File(path + "log_p2p.txt.bak"));
			}
			
			// Each logger is configured only if the folder exists or mkdirs succeeds. Otherwise
			// that logger is left unset.
			if (createFolder(path)) 
				SatManager.setDebug(path + "log_p2p.txt");
			
			// backup vlc log
			file = new File(path + "log_vlc.txt");
			if (file.exists() && file.isFile())
			{
			    File backupFile = new File(path + "log_vlc.txt.bak");
			    
			    if (backupFile.exists())
			    	backupFile.delete();
			    
			    copy(path + "log_vlc.txt", path + "log_vlc.txt.bak");
			}
			
		    if (createFolder(path)) 
		        LibVLC.setLogPath("--logfile=" + path + "log_vlc.txt"); 
		    
		    // backup android log
			file = new File(path + "log_android.txt");
			if (file.exists() && file.isFile())
			{
			    File backupFile = new File(path + "log_android.txt.bak");
			    
			    if (backupFile.exists())
			    	backupFile.delete();
			    
			    file.renameTo(new File(path + "log_android.txt.bak"));
			}
			
			if (createFolder(path))
			{
				LogManager.init(getString(R.string.app_name), path + "log_android.txt");
				LogManager.addLog("---log start---");
			}
		}
    }
    
    /**
     * Copies in 1 KB chunks, and FileOutputStream truncates an existing destination. A missing
     * source does nothing, and any exception is printed and swallowed.
     */
    public static void copy(String oldPath, String newPath)
	{     
		try 
		{     
			File oldfile = new File(oldPath);
		   
			if (oldfile.exists())
		   	{
				InputStream inStream = new FileInputStream(oldPath);
				FileOutputStream fs = new FileOutputStream(newPath);
				
		    	byte[] buffer = new byte[1024]; 
		    	int byteread = 0;
		    	
		    	while ((byteread = inStream.read(buffer)) != -1)
		       	{   
		    		fs.write(buffer, 0, byteread);   
		    	}
		       
		       inStream.close();
		       fs.close();
		    }     
	    } 
	    catch (Exception e) 
	    {     
	       e.printStackTrace();     
	    }     
	}
	
	/**
	 * Returns true if the directory already exists or mkdirs creates it. If the path exists as a
	 * plain file, mkdirs returns false.
	 */
	private boolean createFolder(String path)
    {
    	File dir = new File(path);
    	
    	if (dir.exists() && dir.isDirectory())
    		return true;
    	
    	return dir.mkdirs();
    }
    
    public void getMac()
    {
    	String str = null;
    	
    	WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiMan.getConnectionInfo();
    	
    	str = wifiInfo.getMacAddress();
    	
    	if(str == null)
    		str = "AABBCCDDEEFF";
    	
    	localMac = str;
    }
    
    /**
     * SatManager takes file paths, so the license asset (and the CA asset with https) is copied
     * into private storage first. For the port, "host:8443" splits to "8443", giving 8443, while
     * plain "host" gives 443 or 80. A non-numeric suffix throws NumberFormatException out of
     * onCreate.
     */
    private void getSatData()
    {
    	String ca_file = "";
		if(httpsEnable) ca_file = copyAssetFile("ca");
		String license_file = copyAssetFile("license");
		
		SatManager satManager;
		
		if(httpsEnable)
		{
			satManager = new SatManager(license_file, ca_file);
		}
		else
		{
			satManager = new SatManager(license_file, "");
		}
		
		satManager.init();
        satAddr = satManager.getSatServer();
        satWebPort = satAddr != null && satAddr.contains(":") ? Integer.valueOf(satAddr.split(":")[1]) : (httpsEnable ? 443 : 80);
        oemId = satManager.getOemId();
        // oemHost is reset before OemHost runs, which happens only when both oemId and satAddr are
        // non-empty.
        oemHost = null;
        
        if(oemId != null && !oemId.equals("") && satAddr != null && !satAddr.equals("")) 
		{
			OemHost oem = new OemHost();
			oem.getOemHost();
		}
    }
    
    private String copyAssetFile(String file)
    {
    	File fd = new File(getFilesDir(), file);
    	String filePath = fd.getAbsolutePath();
    	AssetManager assetManager = getAssets();
    	InputStream in = null;
    	OutputStream out = null;
    	
    	try
    	{
    		in = assetManager.open(file);
        	out = new FileOutputStream(filePath); 
        	
        	byte[] buffer = new byte[1024];
        	int read;
        	
        	while ((read = in.read(buffer)) != -1)
        	{
        		out.write(buffer, 0, read);
        	} 
        	
        	in.close();
        	in = null; 
        	out.flush();
        	out.close();
        	
        	return filePath; 
    	}
    	catch (IOException e) 
    	{ 
    		Log.e("copyAssetFile", e.toString());
    		filePath = null;
    	}
    	
    	return filePath;
    }
    
	protected void onDestroy()
	{
		// Removes files downloaded through TabEventList and closes the log opened in setDebug.
		TabEventList.deleteDownloadFile();
		
		LogManager.addLog("---log end---");
		LogManager.dispose();
		
		isInitial = false;
		
		super.onDestroy();
	}
	
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Runs on every onResume, so coming back to this screen drops the cached device lists, the
	 * last list responses and the Google session fields.
	 */
	private void clearLoginData()
	{
		loginType = null;
		DeviceListStructure.deviceList.clear();
		GetDeviceList.lastDeviceListResponse = "";
		GetDeviceList.lastSharedDeviceListResponse = "";
		GoogleOpenId.email = null;
		GoogleOpenId.sessionId = null;
		GoogleOpenId.account = null;
		GoogleOpenId.password = null;
	}
	
	/**
	 * The views are looked up again and the checkboxes restored, then the fields are filled by
	 * priority: a just-created account, then remembered credentials, then hints. Auto-login runs
	 * only when isInitial is true, autologin is checked, there is no pending notification, and
	 * SatSetting.isSuccess is false.
	 */
	public void onResume()
    {
		super.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		Log.d("onResume", "onResume");
		LogManager.addLog("main onResume");
		
		clearLoginData();

		username = (EditText) findViewById(R.id.editName);
        password = (EditText) findViewById(R.id.editPW);
        remember = (CheckBox) findViewById(R.id.cbRemember);
        autologin = (CheckBox) findViewById(R.id.cbAuto);
        
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		remember.setChecked(pref.getBoolean(PREF_REMEMBER, false));
		autologin.setChecked(pref.getBoolean(PREF_AUTOLOGIN, false));
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			isNotification = bundle.getBoolean("isNotification", false);
			isInitial = bundle.getBoolean("isInitial", true);
		}
		
		if (CreateAccount.isCreateSuccess)
		{
			username.setText(CreateAccount.user);
			password.setText(CreateAccount.password);
			// The flag is consumed so that the new account fills the fields only once.
			CreateAccount.isCreateSuccess = false;
		}
		else if (remember.isChecked())
		{
			// If either saved value is empty, both checkboxes are unchecked so that the stored
			// state matches what the fields show.
			if (pref.getString(PREF_USERNAME, "").equals("") || pref.getString(PREF_PASSWORD, "").equals("") || username == null || password == null)
			{
				username.setHint(R.string.username);
	        	password.setHint(R.string.password);
	        	remember.setChecked(false);
	        	autologin.setChecked(false);
			}
			else
			{
				username.setText(pref.getString(PREF_USERNAME, ""));
				// When SatSetting reports success, the password field is blanked and the flag is
				// consumed, which also skips auto-login for this resume.
				if (SatSetting.isSuccess)
				{
					password.setText("");
					SatSetting.isSuccess = false;
				}
				else
				{
					password.setText(pref.getString(PREF_PASSWORD, ""));
					
					if (isInitial && autologin.isChecked() && !isNotification)
					{
						isInitial = false;
						login();
					}
				}
			}
		}
		else
		{
			username.setHint(R.string.username);
        	password.setHint(R.string.password);
        	autologin.setChecked(false);
		}
		
		// Each GoogleOpenId flag, once false, shows its dialog and is reset to true so the dialog
		// appears only once.
		if (!GoogleOpenId.isAccountMatch)
		{
			GoogleOpenId.isAccountMatch = true;
			DialogManagement dialog = new DialogManagement(this, getString(R.string.notice), getString(R.string.accountNotMatch), getString(R.string.ok), null);
			dialog.showDialog();
		}
		
		if (!GoogleOpenId.isGetSatAccount)
		{
			GoogleOpenId.isGetSatAccount = true;
			DialogManagement dialog = new DialogManagement(this, getString(R.string.message), getString(R.string.googleLoginFail), getString(R.string.ok), null);
			dialog.showDialog();
		}
		
		// Runs before isInitial is released, and it may start a login itself.
		checkNotification();
		
		// release isInitial
		isInitial = false;
		
		if (notificationType.equals("jpush"))
			JPushInterface.onResume(SVA200Activity.this);
    }
	
	/**
	 * An "openid" extra that is non-empty leads to a Google login. Otherwise the "user" extra must
	 * equal the saved username. If the saved credentials are missing or remember is unchecked, a
	 * dialog naming the device is shown instead. Only when both checks pass are the uid and cmd
	 * kept and login() called. A missing extra is treated as "".
	 */
	private void checkNotification()
	{
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && isNotification)
		{
			SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			String user = pref.getString(PREF_USERNAME, "");
			String password = pref.getString(PREF_PASSWORD, "");
			String notificationMail = bundle.getString("openid");
			String notificationUser = bundle.getString("user");
			
			if (notificationMail == null)
				notificationMail = "";
			if (notificationUser == null)
				notificationUser = "";
			
			if (notificationMail.equals(""))
			{
				if (!notificationUser.equals(user))
				{
					DialogManagement dialog = new DialogManagement(this, getString(R.string.notice), getString(R.string.accountNotMatch), getString(R.string.ok), null);
					dialog.showDialog();
				}
				else if (user.equals("") || password.equals("") || !remember.isChecked()) 
				{
					// "%DEVICE_NAME" in the message resource is replaced with the intent's
					// deviceName extra.
					DialogManagement dialog = new DialogManagement(this, getString(R.string.notice), getString(R.string.eventFromMessage).replace("%DEVICE_NAME", bundle.getString("deviceName")), getString(R.string.ok), null);
					dialog.showDialog();
				}
				else
				{
					notificationUid = bundle.getString("deviceUid");
					notificationCmd = bundle.getString("cmd");
					Log.d("SVA200Activity Notification", "isNotification=" + isNotification + ", deviceUid=" + notificationUid);
					login();
				}
			}
			else
				googleLogin();
			
			// Intent.getExtras returns a copy, so the cleared values are written back with
			// putExtras. This stops the same notification from being handled again on a later
			// resume.
			bundle.putBoolean("isNotification", false);
			bundle.putString("deviceUid", null);
			bundle.putString("openid", null);
			bundle.putString("user", null);
			bundle.putString("cmd", null);
			getIntent().putExtras(bundle);
		}
	}
	/**
	 * OK opens IpCamWifiSetting, and Cancel only dismisses the dialog.
	 */
	private void askIpCamWifiSetting()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Oem_dialog);
	    
	    builder.setTitle(R.string.message);
	    builder.setMessage(R.string.askSelectWifi);
	    builder.setCancelable(false);
	    builder.setPositiveButton(R.string.ok, 
									new DialogInterface.OnClickListener() 
									{
									    public void onClick(DialogInterface dialog, int which)
									    {
									    	Intent intent = new Intent(SVA200Activity.this, IpCamWifiSetting.class);
									    	startActivity(intent);
									    }	
									}
								 );
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    });
	    
	    AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	public void onPause()
	{
		super.onPause();
		Log.d("onPause", "onPause");
		// Runs on every pause, including when DeviceList is opened after a login, so credentials
		// are saved at that point.
		writeUserData();
		
		if (notificationType.equals("jpush"))
			JPushInterface.onPause(SVA200Activity.this);
	}
	
	/**
	 * Only when loginType equals satLogin are credentials written: the current field text with
	 * remember checked, otherwise blanks and false flags. For any other loginType, including the
	 * null left by clearLoginData, it only writes false for an unchecked flag and never stores
	 * credentials.
	 */
	private void writeUserData()
	{
		if (loginType != null && loginType.equals(satLogin))
		{
			if (remember.isChecked())
			{
				name = username.getText().toString();
				pw = password.getText().toString();
				
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_USERNAME, name).
																		putString(PREF_PASSWORD, pw).
																		putBoolean(PREF_REMEMBER, remember.isChecked()).
																		putBoolean(PREF_AUTOLOGIN, autologin.isChecked()).commit();
			}
			else
			{
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_USERNAME, "").
																		putString(PREF_PASSWORD, "").
																		putBoolean(PREF_REMEMBER, false).
																		putBoolean(PREF_AUTOLOGIN, false).commit();
			}
		}
		else
		{
			if (!remember.isChecked())
			{
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().
				putBoolean(PREF_REMEMBER, false).commit();
			}
			
			if (!autologin.isChecked())
			{
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().
				putBoolean(PREF_AUTOLOGIN, false).commit();
			}
		}
	}
	
	private void login()
	{
		// Google logins skip the field check because doInBackground takes googleName/googlePWD
		// instead of the fields.
		if (checkUserPwd() || isGoogleLogin)
		{
			new loginSATTask().execute();
		}
		else
		{
			LogManager.addLog("invalid user name or password");
			DialogManagement dialog = new DialogManagement(this, getString(R.string.message), getString(R.string.confirmAccount), getString(R.string.ok), null);
			dialog.setCancelable(false);
			dialog.showDialog();
		}
	}
	
	/**
	 * Trims the fields and shows a non-cancelable progress dialog on the UI thread, logs in on a
	 * worker thread, then picks the next screen or an error dialog. If CheckInternet.checkHttp()
	 * fails, result stays null and the connection-failure dialog is shown.
	 */
	class loginSATTask extends AsyncTask<Void, Void, Void>
	{
		GetDeviceList.RequestResult result;
		
		@Override
		protected void onPreExecute()
		{
			if (isLogin)
				return;
			
			isLogin = true;
			if (!isGoogleLogin)
			{
				username.setText(username.getText().toString().trim());
				password.setText(password.getText().toString().trim());
			}
			loginDialog = new ProgressDialog(SVA200Activity.this, R.style.Oem_dialog);
	        loginDialog.setTitle(getString(R.string.loginSat).replace("$APP_NAME", getString(R.string.app_name)));
	        loginDialog.setMessage(getString(R.string.wait));
	        loginDialog.setIndeterminate(true);
	        loginDialog.setCancelable(false);
	        loginDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... p)
		{
			if (CheckInternet.checkHttp())
			{
				if (isGoogleLogin)
				{
					name = googleName;
					pw = googlePWD;
				}
				else
				{
					name = username.getText().toString();
			        pw = password.getText().toString();
				}
				userName = name;
				pwd = pw;
				
				// The native library is loaded before GetDeviceList is used. Repeated loadLibrary
				// calls for an already loaded library have no further effect.
				System.loadLibrary("p2pTunnel-jni");
				GetDeviceList getDeviceList;
				WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				
				if (isGoogleLogin)
					getDeviceList = new GetDeviceList(SVA200Activity.this, userName, pwd, wifiMan, true, googleLogin);
				else
					getDeviceList = new GetDeviceList(SVA200Activity.this, userName, pwd, wifiMan, true, satLogin);
				// Cleared before the login call so that a later manual login validates the text
				// fields again.
				isGoogleLogin = false;
				result = getDeviceList.login();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void p)
		{
			loginDialog.dismiss();

			// Success is judged by a non-empty device list, not by result. The background
			// registration then starts, and notification registration follows unless the
			// "notification" preference is false.
			if (DeviceListStructure.deviceList.size() > 0)
			{
				LogManager.addLog("login successfully");
				new RegisterSatWorker().start();
				if (getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("notification", true))
					new NotificationRegister(SVA200Activity.this).register();
				
				Intent intent = new Intent(SVA200Activity.this, DeviceList.class);
				
				if(isNotification)
				{
					LogManager.addLog("notofication login");
					intent.putExtra("isNotification", true);
					intent.putExtra("deviceUid", notificationUid);
					intent.putExtra("cmd", notificationCmd);
					isNotification = false;
				}
				
				startActivity(intent);
			}
			else
			{
				// Only USER_PWD_ERROR gets the wrong-credentials dialog. A null result or any
				// other value is reported as a connection failure.
				if (result != null && result.equals(GetDeviceList.RequestResult.USER_PWD_ERROR)) 
				{
					LogManager.addLog("login failed, user or password error.");
					AlertDialog.Builder builder = new AlertDialog.Builder(SVA200Activity.this, R.style.Oem_dialog);
					builder.setTitle(getString(R.string.message));
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage(getString(R.string.loginFail));
					builder.setPositiveButton(getString(R.string.ok), null);
					builder.show();
				}
				else
				{
					LogManager.addLog("login failed, maybe connection error.");
					DialogManagement dialog = new DialogManagement(SVA200Activity.this, getString(R.string.message), getString(R.string.connectFail), getString(R.string.ok), null);
					dialog.setCancelable(false);
					dialog.showDialog();
				}
			}
			isLogin = false;
		}
	}
	
	/**
	 * getText().toString() is never null, so this returns true only when both fields are
	 * non-empty. Whitespace-only input passes here and is trimmed to empty later in onPreExecute.
	 */
	private boolean checkUserPwd()
	{
		boolean b = false;
		String tempName = username.getText().toString();
		String tempPw = password.getText().toString();
		
		if (tempName != null && !tempName.equals("") && tempPw != null && !tempPw.equals(""))
			b = true;
		
		return b;
	}
	
	/**
	 * Chooses the source by loginType: satLogin gives the static userName, googleLogin gives
	 * GoogleOpenId.account, and null or any other value gives null. getPassword follows the same
	 * rule.
	 */
	public static String getUserName()
	{
		String userName = null;
		
		if (loginType != null)
		{
			if (loginType.equals(satLogin))
				userName = SVA200Activity.userName;
			else if (loginType.equals(googleLogin))
				userName = GoogleOpenId.account;
		}
		
		return userName;
	}
	
	public static String getPassword()
	{
		String password = null;
		
		if (loginType != null)
		{
			if (loginType.equals(satLogin))
				password = pwd;
			else if (loginType.equals(googleLogin))
				password = GoogleOpenId.password;
		}
		
		return password;
	}
	
	/**
	 * The flow continues through the account picker, onActivityResult, requestTokenAndLogin,
	 * loginSatService and finally login().
	 */
	public void googleLogin()
    {
		isGoogleLogin = true;
		getEmail();
	}
	
	/**
	 * Sends one GET to backstage_login_with_hash.php after a successful login and ignores the
	 * response. Request exceptions are printed and dropped. With https, user and pwd go in the
	 * query. Otherwise key is the Unix time in seconds and hash is md5(user+key+pwd); for example
	 * user "a", password "b" and key "123" hash the string "a123b".
	 */
	private class RegisterSatWorker extends Thread    
	{
		public RegisterSatWorker()
    	{	
    	}
    	
    	public void run()
		{
			try
			{
				DefaultHttpClient httpClient;
				
				if(httpsEnable)
				{
					httpClient = MySSLSocketFactory.createMyHttpClient();
					HttpGet httpGet = new HttpGet("https://" + satAddr + "/backstage_login_with_hash.php?user="+Uri.encode(userName)+"&pwd="+Uri.encode(pwd)+"&platform=Android&oem_id="+oemId);
					httpClient.execute(httpGet);
				}
				else
				{
					httpClient = new DefaultHttpClient();				
					Long tsLong = System.currentTimeMillis()/1000;
					String ts = tsLong.toString();
					String hash = md5(userName + ts + pwd);
					HttpGet httpGet = new HttpGet("http://" + satAddr + "/backstage_login_with_hash.php?user=" + Uri.encode(userName) + "&key=" + ts + "&hash=" + hash + "&platform=Android&oem_id="+oemId);
					httpClient.execute(httpGet);
				}
			} 
			catch(IllegalArgumentException e) 
			{
				e.printStackTrace();
			} 
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * For the pick and auth-error codes, OK reads the chosen account and requests a token, and
	 * cancel drops the Google flag. The play-services code is the one getToken uses for
	 * recoverable errors, so OK sets isGoogleLogin back on, since getToken cleared it. Other
	 * result codes leave the state unchanged.
	 */
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("=====", "====requestCode=="+requestCode);
		Log.e("=====", "====resultCode=="+resultCode);
		switch (requestCode) { 
		case REQUEST_CODE_PICK_ACCOUNT: 
			if (resultCode == RESULT_OK) { 
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				requestTokenAndLogin();
			} 
			else if (resultCode == RESULT_CANCELED) { 
				isGoogleLogin = false;
			} 
			break; 
		case REQUEST_CODE_RECOVER_FROM_AUTH_ERROR: 
			if (resultCode == RESULT_OK) { 
				// If the returned intent has no account-name extra, accountName becomes null and
				// requestTokenAndLogin only clears isGoogleLogin.
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				requestTokenAndLogin();
			} 
			else if (resultCode == RESULT_CANCELED) { 
				isGoogleLogin = false;
			} 
			break; 
		case REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR: 
			if (resultCode == RESULT_OK) { 
				isGoogleLogin = true;
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				requestTokenAndLogin();
			} 
			else if (resultCode == RESULT_CANCELED) { 
				isGoogleLogin = false;
			} 
			break;
		} 
	}
		
	private void getEmail()
    {
		// Offers only accounts of type "com.google", without forcing the picker when a single
		// account exists.
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,
				new String[] { "com.google" }, false, null, null, null, null);
		startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
	}

	/**
	 * GoogleAuthUtil.getToken blocks and may not run on the main thread, so the token fetch and
	 * the server call run on a new thread. A null accountName or a null token ends the Google
	 * attempt.
	 */
	private void requestTokenAndLogin()
    {
		if (accountName == null) 
		{
            isGoogleLogin = false;
        } 
		else 
			new Thread(new Runnable() 
			{
				@Override
				public void run()
				{
					String token = getToken(accountName);
					
					if (token != null) 
					{
						loginSatService(token);
					}
					else
						isGoogleLogin = false;
				}
			}).start();
	}
	
	/**
	 * Returns null on any failure. A recoverable error starts the activity supplied by the
	 * exception, and onActivityResult resumes the flow with
	 * REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR.
	 */
	private String getToken(String accountName) 
	{
		String token = null; 
		
		try {
			
			token = GoogleAuthUtil.getToken(this, accountName, SCOPE); 
		} catch (UserRecoverableAuthException e) { 
			// Let the user resolve the problem in the activity supplied by the exception
			Intent intent = e.getIntent(); 
			startActivityForResult(intent, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR); 
			isGoogleLogin = false;
		} catch (GoogleAuthException | IOException e) { 
			// Unable to get a token; abort the Google login
			isGoogleLogin = false;
		} 
		
		return token;
	}
	
	/**
	 * Reads error_msg, username, pwd and email in that order. getString throws on a missing key,
	 * which stops the remaining reads, so a reply without error_msg leaves username null and ends
	 * the Google attempt. For example, error_msg "", username "u", pwd "p" and email "e" log in as
	 * u/p.
	 */
	private void loginSatService(String token)
    {
		JSONObject object = sendGoogleAccessToken(token);
		String username = null;
		String pwd		= null;
		String email	= null;
		
		int errorCode = -1;
		String errorMsg = null;
		
		if (object != null)
		{
			try 
			{
				errorMsg = object.getString("error_msg");
				username = object.getString("username");
				pwd = object.getString("pwd");
				email = object.getString("email");
			} 
			catch (JSONException e){}
			
			if (username != null && pwd != null)
			{
				googlePWD = pwd;
				googleName = username;
				GoogleOpenId.email = email;
				GoogleOpenId.account = username;
				GoogleOpenId.password = pwd;
				GoogleOpenId.isGetSatAccount = true;
				
				// login() touches views and starts an AsyncTask, so it is posted to the UI thread.
				// googleName and googlePWD are set first because doInBackground reads them.
				runOnUiThread(new Runnable() 
	        	{
					@Override
					public void run() 
					{
						login();
					}
				});
			}
			else
				isGoogleLogin = false;
		}

		// errorCode stays -1, so the retry depends only on errorMsg. A retried response finds
		// isRequestingNewToken set and clears it instead of retrying again. If clearToken throws,
		// no retry happens.
		if(isRequestingNewToken)
        {
        	isRequestingNewToken = false;
        }
        else if (errorCode != 0 && errorMsg != null && errorMsg.equals(ERROR_MSG_INVALID_CREDENTIALS))
        {
        	try 
        	{
        		GoogleAuthUtil.clearToken(this, token);
        		isRequestingNewToken = true;
        		requestTokenAndLogin();
			} 
        	catch (GooglePlayServicesAvailabilityException e) 
        	{ 
			} 
        	catch (GoogleAuthException | IOException e) 
        	{
			}
        }
	}
	
	/**
	 * POSTs oem_id and access_token as the request body to /google_oauth.php. It returns the
	 * parsed object when status is "success" or an error_msg key exists. Non-JSON text, a missing
	 * status, or a non-success reply without error_msg throws JSONException, which makes it return
	 * null.
	 */
	public JSONObject sendGoogleAccessToken(String token)
	{
		JSONObject ret = null;
        
		Map<String, String> paramPairs = new HashMap<String, String>();
		paramPairs.put("oem_id", oemId);
		paramPairs.put("access_token", token);
		String queryString = makeQueryString(paramPairs, true);
		
        String url = makeRequestUrl("/google_oauth.php", null);
        if (url != null) 
        {
        	// Send HttpRequest.
        	WebRequest webRequest = WebRequest.create();
            String responseString = webRequest.setHttpMethod(WebRequest.HttpMethod.POST).sendHttpRequestForResponse(url, queryString);
            JSONObject response;

        	// Process response.
            try 
            {
            	response = new JSONObject(responseString);
            	String status = response.getString("status"); 
            	
            	if (status.equals("success") || response.getString("error_msg") != null)
                	ret = response;
            } 
            catch (JSONException e) 
            {
            	return ret;
            }         
        }

        return ret;
    }
	
	/**
	 * Joins key=value pairs with "&" in HashMap iteration order, which is unspecified, so {a=1,
	 * b=2} may give "a=1&b=2" or "b=2&a=1". Values are used as given. A null or empty map gives
	 * "", and addUserPwd has no effect here.
	 */
	private String makeQueryString(Map<String, String> paramPairs, boolean addUserPwd) 
    {
    	if (paramPairs == null) 
    	{
    		paramPairs = new HashMap<String, String>();
    	}

    	List<String> params = new ArrayList<>();
    	for (Map.Entry<String, String> entry : paramPairs.entrySet()) 
    	{
    		params.add(entry.getKey() + "=" + entry.getValue());
    	}

    	String queryString = StringUtils.join(params, "&");

    	return queryString;
    }
    
    private String makeRequestUrl(String urlPath, Map<String, String> paramPairs) 
    {
    	return makeRequestUrl(urlPath, paramPairs, true);
    }
    
    private String makeRequestUrl(String urlPath, Map<String, String> paramPairs, boolean addUserPwd) 
    {    	
    	String urlString = null;

    	if (paramPairs == null) 
    	{
    		paramPairs = new HashMap<String, String>();
    	}
    	
    	String prefix = "http://";
    	
    	if(httpsEnable)
    		prefix = "https://";

        String contents = prefix + satAddr;
        contents += urlPath;
        // String.format is called with no arguments, so the text passes through unchanged unless
        // it contains '%', which would be parsed as a format specifier.
        urlString = String.format(Locale.US, contents);
        
        String queryString = makeQueryString(paramPairs, addUserPwd);
        if (queryString.length() > 0) 
        {
        	urlString += "?" + queryString;
        }

    	return urlString;
    }
}
