/*
 * Shows the Google account linked to the second entry of the shared device list, with its used and
 * total storage, and lets the user link a Google account to that entry. Each resume clears the
 * displayed strings. When that entry holds a client id, secret and refresh id, a background task
 * refreshes the device list and asks SatManager for an "email:used:total" string before rebuilding
 * the layout. Pressing the button starts Google Sign-In, and the returned server auth code is
 * posted to the server's bind_cloud command with the stored user name and password. After that the
 * device list is refreshed, the view rebuilt and the Google session signed out; the field strings
 * are filled by background work and copied into a freshly inflated layout by setUi.
 */
package com.almevio.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.syvavio.net.WebRequest;
import com.syvavio.sat.SatManager;
import com.almevio.common.LogManager;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.GetDeviceList;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection-failure listener because enableAutoManage in googleLogin needs one.
 */
public class GoogleInfo extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener
{

    //sign in
    private static final int RC_SIGN_IN = 200;
    /**
     * Built once in onCreate; enableAutoManage ties its connect and disconnect to this activity's
     * lifecycle, and signOut reuses it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last account that signed in successfully, set in onActivityResult; only its server auth code
     * is read.
     */
    private GoogleSignInAccount acct ;

    private TextView email;

    private TextView quota;
    /**
     * These strings are filled by queryGoogle on the worker thread and read by setUi on the UI
     * thread after onPostExecute. getGoogleInfo clears them first, so a failed query shows an
     * empty email and quota.
     */
    private String quotaUseString;
    private String quotaTotalString;
    private String quotaString;

    private Button activate;
    /**
     * Starts as the activateAccount text and switches to changeAccount only after a successful
     * query.
     */
    private String buttonString;


    private String emailString;

    public static String activateGoogle = "Enable Google Backup";

    private OnOneOffClickListener activateOnClickListener = new OnOneOffClickListener( 1000 ) {
        @Override
        public void onOneClick(View v) {
            LogManager.addLog("google info, click activate");


            // Opens the Google account picker; the outcome comes back to onActivityResult under
            // RC_SIGN_IN.
            signIn();
            reset();

        }
    };





    /**
     * Only builds the sign-in client; the content view is set later by setUi, once getGoogleInfo
     * in onResume has decided whether the button is usable.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        googleLogin();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
     {
         super.onConfigurationChanged(newConfig);
     }

    /**
     * Runs on every return to the activity, including after the sign-in screen closes, so the
     * displayed account is read again each time.
     */
    protected void onResume()
    {
        super.onResume();

            getGoogleInfo();

    }


    /**
     * Inflates the layout again on every call and looks the views up anew, so older references to
     * email, quota and activate point at replaced views. The null checks keep the layout's own
     * texts until getGoogleInfo has set the strings. isEnable both blocks clicks and shows the
     * button as disabled.
     */
    private void setUi(boolean isEnable) {
        setContentView(R.layout.google_info);
        email = (TextView) findViewById(R.id.textViewEmailAccount);
        if( emailString != null) {
            email.setText(emailString);
        }
        quota = (TextView) findViewById(R.id.textViewQuota);
        if(quotaString != null  ) {
            quota.setText(quotaString);

        }

        activate = (Button) findViewById(R.id.buttonActivate);
        if(buttonString != null){
            activate.setText(buttonString);
        }

        activate.setOnClickListener(activateOnClickListener);
        activate.setClickable(isEnable);
        activate.setEnabled(isEnable);

    }


    /**
     * Index 1 of the device list is the entry carrying the cloud credentials. With fewer than two
     * entries the button is shown disabled, and if any credential is null or empty it is enabled
     * so the user can link an account. Only with all three present does the background query run;
     * for example, two entries whose second has an empty cloudSecret go straight to setUi(true).
     */
    private void getGoogleInfo(){

        emailString = "";
        quotaTotalString = "";
        quotaUseString = "";
        quotaString = "";
        buttonString = getString(R.string.activateAccount);

        if(DeviceListStructure.deviceList.size() > 1 ) {


            if(DeviceListStructure.deviceList.get(1).cloudClientId == null
                    || DeviceListStructure.deviceList.get(1).cloudClientId.equals("")
                    || DeviceListStructure.deviceList.get(1).cloudSecret == null
                    || DeviceListStructure.deviceList.get(1).cloudSecret.equals("")
                    || DeviceListStructure.deviceList.get(1).cloudRefreshId == null
                    || DeviceListStructure.deviceList.get(1).cloudRefreshId.equals("")
                    ) {

                setUi(true);
            }else{
                // An AsyncTask must be started from the UI thread; its onPostExecute calls setUi,
                // so the layout appears only after the query finishes.
                new GetGoogleInfo().execute();

            }

        }else{
            setUi(false);
        }

    }
    /**
     * Uses the same credential test as getGoogleInfo but is also gated on
     * SVA200Activity.googleEnable. It returns true only when that flag is set, the list has at
     * least two entries and entry 1 lacks a client id, secret or refresh id; every other case
     * returns false.
     */
    public static boolean needActivateGoogle(){

        if(DeviceListStructure.deviceList.size() > 1 ){
            if(SVA200Activity.googleEnable) {
                return (DeviceListStructure.deviceList.get(1).cloudClientId == null
                        || DeviceListStructure.deviceList.get(1).cloudClientId.equals("")
                        || DeviceListStructure.deviceList.get(1).cloudSecret == null
                        || DeviceListStructure.deviceList.get(1).cloudSecret.equals("")
                        || DeviceListStructure.deviceList.get(1).cloudRefreshId == null
                        || DeviceListStructure.deviceList.get(1).cloudRefreshId.equals("")
                );
            }

        }

        return false;



    }
    private boolean queryGoogle(){
        String info;


            info = SatManager.googleInfo(DeviceListStructure.deviceList.get(1).cloudClientId, DeviceListStructure.deviceList.get(1).cloudSecret, DeviceListStructure.deviceList.get(1).cloudRefreshId);


        String infoParts[] = info.split(":");

        if(infoParts.length == 3)
        {
            emailString = infoParts[0];

            // Parsing as double allows byte counts beyond int range; a non-numeric part throws
            // NumberFormatException, which nothing here catches.
            double useByte = Double.parseDouble(infoParts[1]);
            int useMb = byte2Mb(useByte);
            quotaUseString = String.valueOf(useMb);

            double totalByte = Double.parseDouble(infoParts[2]);
            int totalMb = byte2Mb(totalByte);
            quotaTotalString= String.valueOf(totalMb);

            quotaString = quotaUseString + " / " + quotaTotalString + " MB";
            buttonString = getString(R.string.changeAccount);
            return true;

        }else{
            return false;
        }
    }

    /**
     * Requests a server auth code for clientId with forceCodeForRefreshToken set, so the server
     * can trade the code handed to bindGoogle for a refresh token. The single Scope holds the
     * space-separated Drive, email and profile string as written.
     */
    private void googleLogin(){
        String clientId = SVA200Activity.clientid;

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive email profile"))

                .requestServerAuthCode(clientId, true)
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

    }

    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Connects the auto-managed client explicitly and signs out only once onConnected fires, so
     * the Google account chosen for binding does not stay signed in after signIn. The outcome
     * status is not acted on.
     */
    private void signOut() {
        mGoogleApiClient.connect();
        mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks(){
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                if(mGoogleApiClient.isConnected()){
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                            new ResultCallback<Status>() {
                                @Override
                                public void onResult(@NonNull Status status) {
                                    if(status.isSuccess()){


                                    }
                                }
                            }
                    );
                }
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        });
    }

    ProgressDialog loginDialog;
    /**
     * The progress dialog is shown before the request code is checked, so each branch below must
     * dismiss it; the dialog cannot be cancelled, and a branch that skipped dismiss would leave it
     * covering the screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        loginDialog = new ProgressDialog(GoogleInfo.this, R.style.Oem_dialog);
        loginDialog.setTitle(getString(R.string.loading));
        loginDialog.setMessage(getString(R.string.wait));
        loginDialog.setIndeterminate(true);
        loginDialog.setCancelable(false);
        loginDialog.show();



        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if(result.isSuccess()) {

                acct = result.getSignInAccount();
                final String serverAuthCode = acct.getServerAuthCode();
                if( serverAuthCode != null) {
                    // Binding and the device-list login do network I/O, which Android forbids on
                    // the main thread, so they run on a plain thread and only the UI work is
                    // posted back.
                    new Thread( new Runnable() {
                        public void run() {

                            String clientID = SVA200Activity.clientid;

                            // The returned JSON is not inspected; the result shows up only through
                            // getGoogleInfo, which reads the credentials in the refreshed device
                            // list.
                            JSONObject jobj = bindGoogle(SVA200Activity.userName, SVA200Activity.pwd, clientID, serverAuthCode);

                            getAssets();
                            File license_fd = new File(getFilesDir(), "license");
                            String license_fn = license_fd.getAbsolutePath();
                            WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                            // Runs a fresh GetDeviceList login so that getGoogleInfo, called next,
                            // reads the list as it stands after the bind.
                            new GetDeviceList( GoogleInfo.this , SVA200Activity.getUserName(), SVA200Activity.getPassword(), wifiMan, false, SVA200Activity.loginType).login();


                            // getGoogleInfo touches views and may start an AsyncTask, so it must
                            // run on the UI thread; signOut follows once the server has the auth
                            // code.
                            runOnUiThread(new Runnable(){
                                public void run(){

                                    getGoogleInfo();
                                    signOut();
                                    loginDialog.dismiss();

                                }
                            });
                        }
                    }).start();

                }else
                {
                    // No server auth code came back, so nothing is bound, but the Google session
                    // is still signed out.
                    signOut();
                    loginDialog.dismiss();
                }

            }else
            {
                signOut();
                loginDialog.dismiss();
            }

        } else {
            loginDialog.dismiss();
        }
    }




    /**
     * Used by getGoogleInfo when credentials exist. It shows a blocking dialog, logs the device
     * list in again and queries the account on a worker thread. It then rebuilds the layout with
     * the button enabled whether or not the query succeeded.
     */
    class GetGoogleInfo extends AsyncTask<Void, Void, Void>
    {

        boolean isGet = false;
        boolean isSuccess = false;

        /**
         * Shadows the activity's loginDialog, so this task dismisses only the dialog it showed
         * itself.
         */
        ProgressDialog loginDialog;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            loginDialog = new ProgressDialog(GoogleInfo.this, R.style.Oem_dialog);
            loginDialog.setTitle(getString(R.string.loading));
            loginDialog.setMessage(getString(R.string.wait));
            loginDialog.setIndeterminate(true);
            loginDialog.setCancelable(false);
            loginDialog.show();


        }


        @Override
        protected Void doInBackground(Void... params)
        {

            // The list is refreshed before querying so queryGoogle reads the latest credentials
            // from entry 1.
            updateDeviceList();
            queryGoogle();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            loginDialog.dismiss();

            setUi(true);

        }

        /**
         * Makes the same login call as the post-bind thread in onActivityResult, here on the
         * AsyncTask worker thread.
         */
        private void updateDeviceList() {
            getAssets();
            File license_fd = new File(getFilesDir(), "license");
            String license_fn = license_fd.getAbsolutePath();
            WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            new GetDeviceList( GoogleInfo.this , SVA200Activity.getUserName(), SVA200Activity.getPassword(), wifiMan, false, SVA200Activity.loginType).login();
        }
    }



    /**
     * enableAutoManage needs this callback; connection failures are not acted on here.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Divides by 1048576 and truncates toward zero: 5242880 bytes gives 5, and 1572864 bytes (1.5
     * MB) gives 1. Results above Integer.MAX_VALUE clamp to that value under Java's double-to-int
     * cast.
     */
    private int byte2Mb(double byteNum) {
        return (int) (byteNum / (1024.0 * 1024.0));
    }


    /**
     * Posts bind_cloud with the user name, password, client id and auth code as a form body to
     * /backstage_user.php on the configured server. The parsed JSON is returned on success, and on
     * failure when it carries error_msg. A missing status or error_msg key makes getString throw
     * JSONException, and any parse failure ends as null.
     */
    public JSONObject bindGoogle(String userName
            , String pwd
            , String client_id
            , String auth_code
    ) {

        JSONObject result = null;
        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "bind_cloud");
        paramPairs.put("user", userName);
        paramPairs.put("pwd", pwd);
        paramPairs.put("client_id", client_id);
        paramPairs.put("auth_code", auth_code);

        // With null parameters the URL carries no query string; every field travels in the POST
        // body built next.
        String url = makeRequestUrl("/backstage_user.php", null);
        if( url != null) {
            String queryString = makeQueryString(paramPairs, true);

            WebRequest webRequest = WebRequest.create();
            String response = webRequest.setHttpMethod(WebRequest.HttpMethod.POST).sendHttpRequestForResponse(url, queryString);

            try {
                result = new JSONObject(response);
                if (!result.getString("status").equals("success")) {
                    if (result.getString("error_msg") == null) {
                        result = null;
                    }
                }
            } catch (JSONException e) {
                result = null;
            }
        }
        return result;
    }


    private String makeQueryString(Map<String, String> paramPairs) {
        return makeQueryString(paramPairs, true);
    }

    /**
     * Values are percent-encoded with Uri.encode while keys are used as they are. Pairs are joined
     * with & in HashMap iteration order, which is unspecified, so the parameter order cannot be
     * relied on. A null or empty map gives an empty string.
     */
    private String makeQueryString(Map<String, String> paramPairs, boolean addUserPwd) {
        Map<String, String> tmpMap = null;
        List<String> params = new ArrayList<String>();

        if (paramPairs == null) {
            tmpMap = new HashMap<String, String>();
        } else {
            tmpMap = paramPairs;
        }

        Set<Map.Entry<String, String>> paramSet = tmpMap.entrySet();

        for (Map.Entry<String, String> param : paramSet) {
            params.add(param.getKey() + "=" + Uri.encode(param.getValue()));
        }

        return StringUtils.join(params, "&");
    }

    private String makeRequestUrl(String urlPath, Map<String, String> paramPairs) {
        return makeRequestUrl(urlPath, paramPairs, true);
    }

    /**
     * Joins the scheme, SVA200Activity.satAddr and the path, choosing https only when
     * SVA200Activity.httpsEnable is set. The ? is added only for a non-empty query, so
     * bindGoogle's call yields just scheme, host and path. String.format with no arguments leaves
     * the text unchanged unless it contains a % sequence.
     */
    private String makeRequestUrl(String urlPath, Map<String, String> paramPairs, boolean addUserPwd) {
        if (paramPairs == null) {
            paramPairs = new HashMap<String, String>();
        }

        String urlString;

        String https = "http://";
        if( SVA200Activity.httpsEnable ) https = "https://";
        urlString = https + SVA200Activity.satAddr;

        urlString = (urlString + urlPath);
        urlString = String.format(Locale.US, urlString);

        String queryString = makeQueryString(paramPairs, addUserPwd);
        if (queryString.length() > 0) {
            urlString += "?" + queryString;

        }
        return urlString;
    }

    /**
     * Writes the query string as the POST body, then reads the response only for HTTP 200, joining
     * lines without their line breaks. Any other status, or any IOException including a timeout,
     * returns null.
     */
    private String sendRequestForResponse(URL url, String queryString) {
        String response = null;
        HttpsURLConnection httpsUrlConnection = null;

        try {
            httpsUrlConnection = httpsURLConnectionSetup(url);

            DataOutputStream wr = new DataOutputStream(httpsUrlConnection.getOutputStream());
            wr.writeBytes(queryString);
            wr.flush();
            wr.close();


            if (httpsUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {



                InputStream inputStream = new BufferedInputStream(httpsUrlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();

                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    stringBuilder.append(inputLine);
                }

                response = stringBuilder.toString();

            }
        } catch (SocketTimeoutException e) {
        } catch (IOException e) {

        } finally {
            httpsUrlConnection.disconnect();
        }

        return response;
    }


    /**
     * Opens the connection with 10-second connect and read timeouts, a TLS socket factory, POST
     * and output enabled. The cast needs an https URL; exceptions are caught here, so the caller
     * may receive null or a partly configured connection.
     */
    private HttpsURLConnection httpsURLConnectionSetup(URL url) {
        HttpsURLConnection httpsUrlConnection = null;
        try {

            httpsUrlConnection = (HttpsURLConnection) url.openConnection();
            httpsUrlConnection.setConnectTimeout(10 * 1000);
            httpsUrlConnection.setReadTimeout(10 * 1000);
            SSLSocketFactory sslSocketFactory = createSslSocketFactory();
            httpsUrlConnection.setSSLSocketFactory(sslSocketFactory);

            httpsUrlConnection.setRequestMethod("POST");
            httpsUrlConnection.setDoOutput(true);

            // Base64.DEFAULT ends its output with a line break, which trim removes so the header
            // value stays on one line.
            String basicAuth = "Basic " + Base64.encodeToString("".getBytes(), Base64.DEFAULT).trim();
            httpsUrlConnection.setRequestProperty("Authorization", basicAuth);

        } catch (IOException e) {
        } catch (Exception e) {
        }


        return httpsUrlConnection;
    }

    /**
     * Builds a new TLS context on each call, seeded with a fresh SecureRandom.
     */
    private static SSLSocketFactory createSslSocketFactory() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // null trust managers select the platform's default certificate validation
        sslContext.init(null, null, new SecureRandom());

        return sslContext.getSocketFactory();
    }


}
