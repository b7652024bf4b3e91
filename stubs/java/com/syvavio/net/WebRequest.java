// Stand-in for the maker's web helper com.syvavio.net.WebRequest (part of its P2P / cloud SDK, which
// cannot be had): sends the request through java.net.HttpURLConnection (http:// or https:// with the
// platform's default trust).
package com.syvavio.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WebRequest {

	public enum HttpMethod { POST }

	private static final int TIMEOUT_MS = 10 * 1000;

	private HttpMethod httpMethod = HttpMethod.POST;

	public static WebRequest create() {
		return new WebRequest();
	}

	public WebRequest setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
		return this;
	}

	/**
	 * Sends query as the form body to url. Returns the reply body, its lines joined without line
	 * breaks, for HTTP 200; "" for any other status or when the server cannot be reached.
	 */
	public String sendHttpRequestForResponse(String url, String query) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod(httpMethod.name());
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write((query == null ? "" : query).getBytes(StandardCharsets.UTF_8));
			out.close();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			StringBuilder response = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				response.append(line);
			reader.close();
			return response.toString();
		} catch (IOException e) {
			return "";
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
