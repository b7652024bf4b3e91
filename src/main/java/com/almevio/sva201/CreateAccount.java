/*
 * Activity that registers a new account. setFunction wires the form and, when the privacyCheck
 * string resource is "true", loads a localized privacy text from assets and shows a consent
 * checkbox plus a link that opens that text. The Apply listener checks empty fields, user name and
 * password syntax, the matching confirmation, the e-mail and the privacy consent, shows the first
 * failure in a dialog, and otherwise starts the Registration task. That task shows a progress
 * dialog, posts the form with an MD5 content value, decodes the JSON status, and on success sets
 * the static isCreateSuccess and finishes once the user dismisses the result dialog.
 */
package com.almevio.sva201;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.common.OnOneOffClickListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccount extends Activity
{
	private EditText mUser;
	private EditText mPassword;
	private EditText mConfirm;
	private EditText mMail;
	
	private Button mApply;
	private TextView mPrivacyLink;
	private CheckBox mPrivacyCheck;
	
	//the pattern for valid user name and password
	public final Pattern USER_PWD_PATTERN = Pattern.compile("[a-zA-Z0-9_-]{4,32}");  
	// the pattern for valid email address 
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(  
	        "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +  
	                "\\@" +  
	                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +  
	                "(" +  
	                "\\." +  
	                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +  
	                ")+"  
	);  
	
	/**
	 * Static, so the values outlive this activity; checkEmpty refills them from the form on every
	 * Apply.
	 */
	public static String user, password;	
	String mail, confirm;
    String language;
	ProgressDialog loginDialog;
    
    /*
     * ask user to check privacy policy
     * 
     * 	privacyCheck (string resource "privacyCheck"):
     * 		true: show the privacy checkbox and the privacy link
     * 		false: turn off the feature
     * 
     * 	privacyContent:
     * 		read from assets/privacy/<language>, falling back to the default language
     */
    boolean privacyCheck = false;
    /**
     * Stays null when the feature is off; the link that displays it is only wired after it has
     * been loaded.
     */
    String privacyContent =null;

    //default lang
    String defaultLang = "en";
    
    Long tsLong = System.currentTimeMillis();
	// create account result
    public static boolean isCreateSuccess = false;
    
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.create_account);
        setFunction();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Must run after setContentView because it looks up views in the create_account layout. When
     * the feature is off the privacy widgets are never looked up and mPrivacyCheck stays null,
     * which is why the Apply listener tests privacyCheck before reading it.
     */
    private void setFunction()
    {
		//Set EditText font type
    	mUser = (EditText) findViewById(R.id.editTextCreateUser);
    	mUser.setHint(getString(R.string.username) + " " + getString(R.string.createAccountUser));
    	
    	mPassword = (EditText) findViewById(R.id.editTextCreatePassword);
    	mPassword.setTypeface(Typeface.DEFAULT);
    	mPassword.setHint(getString(R.string.password) + " " + getString(R.string.createAccountPwd));
    	
    	mConfirm = (EditText) findViewById(R.id.editTextCreateConfirm);
    	mConfirm.setTypeface(Typeface.DEFAULT);
    	mConfirm.setHint(getString(R.string.confirmPassword));
    	
    	mMail = (EditText) findViewById(R.id.editTextCreateMail);
    	mMail.setHint(getString(R.string.email) + " " + getString(R.string.createAccountEmail));
    	
    	mApply = (Button) findViewById(R.id.buttonCreateApply);
    	mApply.setOnClickListener(	mApplyListener);
    	
    	language = Locale.getDefault().getLanguage();
    	
    	if(getString(R.string.privacyCheck).equals("true"))
    	{
    		privacyCheck = true;
    		privacyContent = getPrivacyContent();
    		
    		mPrivacyCheck = (CheckBox) findViewById(R.id.checkBoxPrivacy);
        	mPrivacyCheck.setText(getString(R.string.privacyCheckBox));
        	mPrivacyCheck.setVisibility(View.VISIBLE);
        	
        	mPrivacyLink = (TextView) findViewById(R.id.textViewPrivacy);
    		mPrivacyLink.setText(getString(R.string.privacyLink));
    		mPrivacyLink.setTextColor(Color.parseColor("#0000FF"));
    		mPrivacyLink.setPaintFlags(mPrivacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    		mPrivacyLink.setOnClickListener(mPrivacyLinkListener);
    		mPrivacyLink.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Reads the whole asset line by line, keeping a newline after each line; a read error returns
     * whatever was read so far, and an asset that cannot be opened gives an empty string.
     */
    private String getPrivacyContent()
    {
    	String ret = "";
    	try
    	{
    		BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("privacy/"+ getAvailableLang(language)), "UTF-8"));
            String mLine = reader.readLine();
            while (mLine != null)
            {
                ret += mLine + "\n";
                mLine = reader.readLine();
            }
            reader.close();
    	}
    	catch(IOException e)
    	{    		
    	}
    	
    	return ret;
    }
    
	/**
	 * Probes assets/privacy/<lang> by opening it and falls back to defaultLang when that fails, so
	 * "fr" with no privacy/fr asset resolves to "en".
	 */
	private String getAvailableLang(String lang)
    {
		try
    	{
			getAssets().open("privacy/"+ lang);
    	}
    	catch(IOException e)
    	{
    		lang = defaultLang;
    	}
		
		return lang;		
    }
	
	//check all user input
    private String checkEmpty()
    {    	
    	// Copies all four fields into the members that the later checks and the Registration task
    	// read, so it must run before checkUserPwd and checkPassword.
    	user = mUser.getText().toString();
    	password = mPassword.getText().toString();
    	confirm = mConfirm.getText().toString();
    	mail = mMail.getText().toString();

    	
    	if(user == null || user.equals("")) return getString(R.string.inputUsername);
    	// An empty password or confirmation reports the password-mismatch text rather than a
    	// separate message.
    	if(password == null || password.equals("")|| confirm == null || confirm.equals("")) return getString(R.string.passwordNotMatch);
		if(mail == null || mail.equals("")) return getString(R.string.inputValidEmail);
		return null;
    }

	//check the user name and password syntax
	private String checkUserPwd()
	{
    	// Both must be 4 to 32 letters, digits, underscores or hyphens; "ab" fails on length and
    	// "a.b.c.d" fails on the dots.
    	if(USER_PWD_PATTERN.matcher(user).matches() == false) return getString(R.string.inputValidUsername);
    	if(USER_PWD_PATTERN.matcher(password).matches() == false) return getString(R.string.inputValidPassword);
    	return null;
	}

	//check if the two passwords are identical
	private String checkPassword()
	{
    	// Exact, case-sensitive comparison of the two entries.
    	if(password == null || confirm == null || password.equals(confirm) == false) 
	    	return getString(R.string.passwordNotMatch);
    	return null;
    }
    
    private boolean checkEmail(String email)
    {
    	if(email == null || email.equals("")) return false;
    	return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }
	
	private void showErrorDialog(String content)
	{
    	DialogManagement dg = new DialogManagement(this, getString(R.string.message), content, getString(R.string.ok), null);
    	dg.showDialog();
	}
    
    //Apply button: validate the input, then register the account
    private OnOneOffClickListener mApplyListener = new OnOneOffClickListener(1000) 
    {
        // All three string checks run before branching, and the first non-null one in that order
        // is shown; the e-mail is checked next, and the privacy box only when the feature is on.
        // reset is called after every outcome, including a started registration.
        public void onOneClick(View v)
        {
        	String emptyError = checkEmpty();
        	String syntaxError = checkUserPwd();
        	String confirmError = checkPassword();
        	if(emptyError != null)
	        	showErrorDialog(emptyError);
        	else if (syntaxError != null)
        		showErrorDialog(syntaxError);
        	else if (confirmError != null)
	        	showErrorDialog(confirmError);
        	else if (checkEmail(mail) == false)
        	{
        		LogManager.addLog("invalid email: " + mail);
        		showErrorDialog(getString(R.string.inputValidEmail));
        	}
        	else if(privacyCheck && !mPrivacyCheck.isChecked())
        	{
        		showErrorDialog(getString(R.string.need2checkPrivacy));
        	}
        	else
        	{
        		createAccount();
        	}
        	reset();
        }
    };
    
    /**
     * Only attached when privacyCheck is on, so privacyContent has been loaded by then.
     */
    private OnOneOffClickListener mPrivacyLinkListener = new OnOneOffClickListener(1000) 
    {

    	public void onOneClick(View v)
		{
 		
            AlertDialog.Builder builder = new AlertDialog.Builder(CreateAccount.this, R.style.Oem_dialog);
			builder.setTitle(getString(R.string.privacyLink));
            // The asset text is parsed as HTML, so its tags format the dialog.
            builder.setMessage(Html.fromHtml(privacyContent));
	        builder.setCancelable(false);
	        
	        {
	        	builder.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int id)
		            {
		            	//do nothing, just hide
		            }
		        });
	        } 
			
            AlertDialog alert = builder.create();
	        alert.show();            
	        // The message view exists only after show, so the text size is set after that call.
	        TextView textView = (TextView)alert.findViewById(android.R.id.message); 
	        textView.setTextSize(10);
	        reset();
		}     
    };
    
    private void createAccount()
    {
    	// An AsyncTask instance can run only once, so each attempt creates a new Registration.
    	new Registration().execute();
    }
    
    /**
     * result carries the raw server body, or null, from doInBackground to onPostExecute; isSuccess
     * decides whether dismissing the result dialog finishes the activity.
     */
    class Registration extends AsyncTask<Void, Void, Void>
    {
    	String result;
    	boolean isSuccess = false;
    	
    	@Override
		protected void onPreExecute()
    	{
			loginDialog =  new ProgressDialog(CreateAccount.this, R.style.Oem_dialog);
	        
	        loginDialog.setTitle(getString(R.string.registering));
	        loginDialog.setMessage(getString(R.string.wait));
	        loginDialog.setIndeterminate(true);
	        // Not cancelable, so the form cannot be left while the request runs; onPostExecute
	        // dismisses it.
	        loginDialog.setCancelable(false);
	        loginDialog.show();    
		}
    	
        protected Void doInBackground(Void... unused)
        {
        	String md5 = getMd5();
        	// The scheme follows the global httpsEnable setting, which also selects the HTTP
        	// client in httpPost.
        	String http = SVA200Activity.httpsEnable ? "https://" : "http://";

        	// the e-mail may contain characters such as '+' or '%' that must be escaped in the query
        	String encodedMail = mail;
        	try
        	{
        		encodedMail = URLEncoder.encode(mail, "UTF-8");
        	}
        	catch (UnsupportedEncodingException e)
        	{
        		// UTF-8 is always supported
        	}

        	// Only the e-mail is URL-encoded; name and password go in as typed, and the syntax
        	// check limits them to characters that need no escaping in a query.
        	result = httpPost(http + SVA200Activity.satAddr +
					"/backstage_user_register.php?command=mobileadd&content=" + md5 + "&name=" + user + "&pwd=" + password +
					"&oem_id=" + SVA200Activity.oemId + "&platform=Android&reg_email=" + encodedMail);
        	return null;
        }
        
        @Override
        protected void onPostExecute(Void unused)
        {
        	AlertDialog alert;
            String message = null;
            
            // Dismissed before decoding so that the result dialog takes its place.
            loginDialog.dismiss();

            // null from jsonDecode means success; any other value is error text to show.
            String decodeRet = jsonDecode(result);
            
            String title = null;
			String ok_button = getString(R.string.ok);

            if(decodeRet == null)
            {
            	title = getString(R.string.message);
            	message = getString(R.string.accountCreated);
            	isSuccess = true;
            }
            else
            {
            	LogManager.addLog("create account failed: " + decodeRet);
            	title = getString(R.string.message);
            	message = getString(R.string.accountCreateFail) + " " + translateMessage(decodeRet);
            	isSuccess = false;
            }
            
            // The OK button calls createFinish, so a success only ends the activity after the user
            // acknowledges the dialog.
            alert = getAlertDialog(title, message, ok_button);
            alert.setCancelable(false);
            alert.show();
        }
		
        private String getMd5()
        {
        	// Joins user name, password and e-mail around two fixed strings in this order before
        	// hashing with SVA200Activity.md5; changing the order or the constants changes the
        	// content value sent.
        	String temp = user + "NUUOLINK" + password + "23641580" + mail;
        	temp = SVA200Activity.md5(temp);
        	return temp;
        }

		/**
		 * Returns the response body only for HTTP 200; any other status and each caught exception
		 * give null, which jsonDecode turns into the unknown-error text. With httpsEnable set, the
		 * client comes from MySSLSocketFactory.
		 */
		private String httpPost(String myurl)
		{
			String retSrc = null;

			try
			{
				DefaultHttpClient httpclient;
				if(SVA200Activity.httpsEnable)
					httpclient = MySSLSocketFactory.createMyHttpClient();
				else
					httpclient = new DefaultHttpClient();
				
				// All form data travel in the URL query; the POST carries no body.
				HttpPost request = new HttpPost(myurl);
				HttpResponse response = httpclient.execute(request);

				// Check if server response is valid
				int status = response.getStatusLine().getStatusCode();
				if (status != HttpStatus.SC_OK)
				{
					retSrc = null;
				}
				else
				{
					retSrc = EntityUtils.toString(response.getEntity());
				}
			} catch (IllegalArgumentException e)
			{
				Log.e("CreateAccount IllegalArgumentException", "" + e.getMessage());
				retSrc = null;
				e.printStackTrace();
			} catch (ClientProtocolException e)
			{
				Log.e("CreateAccount ClientProtocolException", "" + e.getMessage());
				retSrc = null;
				e.printStackTrace();
			} catch (IOException e)
			{
				Log.e("CreateAccount IOException", "" + e.getMessage());
				retSrc = null;
				e.printStackTrace();
			}
			return retSrc;
		}
		
		/**
		 * Returns null for success and an error string otherwise. Both status and error_msg must
		 * be present, since getString throws on a missing key and that counts as a decode failure;
		 * {"status":"success","error_msg":""} gives null, while {"status":"fail","error_msg":"Name
		 * already in use"} returns that text.
		 */
		private String jsonDecode(String ret)
		{
			String error_msg;
			
			if(ret == null)
			{
				error_msg = getString(R.string.unknownError);
			}
			else
			{
				try
				{
					JSONObject json = new JSONObject(ret);
					
					String status = json.getString("status");
					error_msg = json.getString("error_msg");
					
					// contains rather than equals, so any status holding "success" counts as
					// success.
					if(status != null && status.contains("success"))
					{
						error_msg = null;
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
					error_msg = getString(R.string.unknownError);
					LogManager.addLog("create account, json decode failed: " + ret);
				}
			}
			return error_msg;
		}
    	
		private AlertDialog getAlertDialog(String title, String message, String ok_button)
		{
			AlertDialog alert;
		    AlertDialog.Builder builder = new AlertDialog.Builder(CreateAccount.this, R.style.Oem_dialog);
			builder.setTitle(title);
	        builder.setMessage(message);
	                
	        if(ok_button != null)
			{
				builder.setPositiveButton(ok_button,  new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int id)
		            {
		            	createFinish();
		            }
		        });
			}
	                
	        alert = builder.create();
	        return alert;			
		}
		
		private void createFinish()
		{
			// After a failure the activity stays open so the form can be corrected; after a
			// success the static flag records it before the activity finishes, for other code to
			// read later.
			if(isSuccess)
			{
				isCreateSuccess = true;
		    	CreateAccount.this.finish();
			}
		}

		private String translateMessage(String msg)
		{
			// Only non-English locales translate; known server texts are matched by substring and
			// swapped for local strings, while anything else, including the unknown-error text, is
			// shown unchanged.
			if (language.equals(defaultLang) == false)
			{
				//map known server error messages to localized strings
				if(msg.contains("E-mail is already in use"))
					msg = getString(R.string.emailDuplicate);
				else if(msg.contains("Name already in use"))
					msg = getString(R.string.nameDuplicate);
			}
			return msg;
		}
	}
}
