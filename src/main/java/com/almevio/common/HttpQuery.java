/*
 * Runs blocking HTTP GET and form POST requests and returns the response body as text. Both public
 * entry points build a request and pass it to query, which picks a client by URL scheme, sets the
 * timeout and optional credentials, sends the request, and then shuts the client's connection
 * manager down on every path. An IllegalArgumentException while building the request is caught in
 * the entry point, and transport errors are caught in query; each of these is logged and ends as a
 * null result.
 */
package com.almevio.common;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Synchronous HTTP(S) queries. Each call returns the response body on status 200 and null on any
 * other status or on a request error. A non-null user is sent as Basic or Digest credentials.
 */
public class HttpQuery {
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout; httpPost always
	 * uses this value.
	 */
	private static final int DEFAULT_TIMEOUT = 10000;

	public static String httpGet(String url, String user, String pwd) {
		return httpGet(url, user, pwd, DEFAULT_TIMEOUT);
	}

	public static String httpGet(String url, String user, String pwd, int timeout) {
		// A malformed url makes the HttpGet constructor throw IllegalArgumentException, which is
		// logged here and returned as null instead of reaching the caller.
		try {
			return query(new HttpGet(url), user, pwd, timeout);
		} catch (IllegalArgumentException e) {
			// The empty-string prefix turns a null exception message into the text "null".
			Log.e("HttpQuery", "" + e.getMessage());
			return null;
		}
	}

	/**
	 * Sends body as it is, as a form (application/x-www-form-urlencoded).
	 */
	public static String httpPost(String url, String body, String user, String pwd) {
		try {
			HttpPost request = new HttpPost(url);
			// The body goes out unchanged as UTF-8, so callers must url-encode field values
			// themselves.
			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded");
			request.setEntity(entity);
			return query(request, user, pwd, DEFAULT_TIMEOUT);
		} catch (IllegalArgumentException e) {
			Log.e("HttpQuery", "" + e.getMessage());
			return null;
		}
	}

	private static String query(HttpUriRequest request, String user, String pwd, int timeout) {
		DefaultHttpClient httpClient;
		// An https URL gets the client from MySSLSocketFactory, which registers its own trust
		// store for port 443; any other scheme gets a plain DefaultHttpClient.
		if ("https".equalsIgnoreCase(request.getURI().getScheme()))
			httpClient = MySSLSocketFactory.createMyHttpClient();
		else
			httpClient = new DefaultHttpClient();

		// Each call makes a new client, so these timeouts apply to this one request only.
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		// A null user sends no credentials at all. The scope matches any host and port, so the
		// client answers whatever challenge the server sends.
		if (user != null) {
			CredentialsProvider credProvider = new BasicCredentialsProvider();
			credProvider.setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(user, pwd));
			httpClient.setCredentialsProvider(credProvider);
		}

		try {
			HttpResponse response = httpClient.execute(request);
			// Any status other than 200 returns null without reading the body, including other 2xx
			// codes such as 204.
			if (response.getStatusLine().getStatusCode() != 200)
				return null;
			else
				return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IllegalArgumentException e) {
			Log.e("HttpQuery", "" + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e("HttpQuery", "" + e.getMessage());
		} catch (IOException e) {
			Log.e("HttpQuery", "" + e.getMessage());
		} finally {
			// This also runs on the non-200 return and on every caught error, so the connection is
			// released on every path.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
}
