/*
 * Offers three blocking reachability probes, each of which can take several seconds: a plain HTTP
 * GET to a fixed public site, an RTSP OPTIONS exchange over TCP, and an HTTP GET to a given URL
 * with optional credentials. Each returns true only on a positive sign, status 200 for the HTTP
 * checks and any bytes read for RTSP, and turns expected network errors into false after logging
 * them. checkHttp also stores its outcome in the shared static isConnectInternet flag, clearing it
 * before each attempt so a failed probe cannot leave an earlier true behind.
 */
package com.almevio.common;

import android.util.Log;

import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CheckInternet {
	/**
	 * Last result of checkHttp; other code can read it without probing again, but it changes only
	 * when checkHttp runs.
	 */
	public static boolean isConnectInternet = false;
	public static boolean checkHttp () {
		String url;
		// The inChina string resource must be exactly "true" to select the first site; any other
		// value selects the second.
		if (SVA200Activity.getAppContext().getString(R.string.inChina).equals("true"))
			url = "http://www.baidu.com/";
		else
			url = "http://www.apple.com/";
		isConnectInternet = false;
		try
		{
		    DefaultHttpClient httpClient = new DefaultHttpClient();
		    HttpParams httpParameters = new BasicHttpParams();
		    // Set the timeout in milliseconds until a connection is established.
		    // The default value is zero, that means the timeout is not used.
		    int timeoutConnection = 3000;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    // Set the default socket timeout (SO_TIMEOUT) 
		    // in milliseconds which is the timeout for waiting for data.
		    int timeoutSocket = 10000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
		    httpClient.setParams(httpParameters);
		    HttpGet httpget = new HttpGet(url);

		    HttpResponse response = httpClient.execute(httpget);
		    // Any status other than 200 counts as no connection.
		    if(response.getStatusLine().getStatusCode() == 200)
		    {
		      isConnectInternet = true;
		    }
		    else
		    {
		      isConnectInternet = false;
		    }
		 }
		 catch (IllegalArgumentException e)
		 {
			Log.e("checkInternet", "" + e.getMessage());
			e.printStackTrace();
			isConnectInternet = false;
		 }
		 catch (ClientProtocolException e)
		 {
			Log.e("checkInternet", "" + e.getMessage());
			e.printStackTrace();
			isConnectInternet = false;
		 }
		 catch (IOException e)
		 {
			Log.e("checkInternet", "" + e.getMessage());
			e.printStackTrace();
			isConnectInternet = false;
		 }
		 return isConnectInternet;
	}
	
	public static boolean checkRTSP(String pre, String host, String url, int port) {
		String command  = "OPTIONS "+pre+host+url+" RTSP/1.0\r\n";
			   command += "CSeq: 2\r\n";
			   command += "\r\n";
		String str="";
		byte[] b = new byte[1024];
		try {
		    InetAddress serverAddr = InetAddress.getByName(host);
		    Socket socket = new Socket();
		    // The connect gives up after 3000 ms; an unreachable host surfaces as IOException and
		    // the method returns false.
		    socket.connect(new InetSocketAddress (serverAddr, port), 3000);
		    LogManager.addLog("CheckInternet::checkRTSP(): port: " + port);
		    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
		              socket.getOutputStream())), true);
		    InputStream in = socket.getInputStream();

		    out.write(command);
		    out.flush();
		    
		    // Stop after 3 consecutive seconds without data
		    for (int timeout = 0; timeout < 3; ) {
		        if (in.available() != 0) {
		            int len = in.read(b);
		            str += new String(b, 0, len);
		            timeout = 0;
		        } else {
		            timeout++;
		            Thread.sleep(1000);
		        }
		    }
		    socket.close();
		    
		    // str still refers to the initial empty literal only when no bytes arrived, so any
		    // received data returns true regardless of its content.
		    if (str != "") {
		        return true;
		    }
		} catch (UnknownHostException e1) {
		    e1.printStackTrace();
		} catch (IOException e1) {
		    e1.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return false;
    }
	
	public static boolean checkUrl(String url, String id, String pwd) {
		boolean isSuccess = false;
		LogManager.addLog("CheckInternet::checkUrl(): "+url);
		try
		{
		    DefaultHttpClient httpClient = new DefaultHttpClient();
		    HttpParams httpParameters = new BasicHttpParams();
		    // Set the timeout in milliseconds until a connection is established.
		    // The default value is zero, that means the timeout is not used.
		    int timeoutConnection = 3000;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    // Set the default socket timeout (SO_TIMEOUT) 
		    // in milliseconds which is the timeout for waiting for data.
		    int timeoutSocket = 3000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
		    httpClient.setParams(httpParameters);
			
			if (id != "" || pwd != "") {				
				CredentialsProvider credProvider = new BasicCredentialsProvider();
				// The same id and password are offered to any host and port, and HttpClient sends
				// them only when the server asks for authentication.
				credProvider.setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(id, pwd));
				httpClient.setCredentialsProvider(credProvider);
			}
			
			HttpGet httpget = new HttpGet(url);
	
			HttpResponse response = httpClient.execute(httpget);
			if (response.getStatusLine().getStatusCode() == 200) {
				isSuccess = true;
			} else {
				isSuccess = false;
			}
			if (isSuccess)
				LogManager.addLog("CheckInternet::checkUrl(): success");
			else
				LogManager.addLog("CheckInternet::checkUrl(): fail");
		}
		catch (IllegalArgumentException e) {
			Log.e("checkUrl", "" + e.getMessage());
			e.printStackTrace();
			isSuccess = false;
		}
		catch (ClientProtocolException e) {
			Log.e("checkUrl", "" + e.getMessage());
			e.printStackTrace();
			isSuccess = false;
		}
		catch (IOException e) {
			Log.e("checkUrl", "" + e.getMessage());
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}
}
