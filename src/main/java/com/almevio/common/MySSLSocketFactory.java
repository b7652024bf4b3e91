package com.almevio.common;

import android.content.Context;
import android.util.Log;

import com.almevio.sva201.SVA200Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;

/**
 * SSL socket factory for the SAT server. It trusts the certificates of the "ca" file that
 * SVA200Activity copies from the assets into the files folder when https is enabled; without
 * that file it trusts the platform's certificates.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	private MySSLSocketFactory(KeyStore truststore) throws GeneralSecurityException {
		super(truststore);
	}

	/**
	 * A client whose "https" scheme uses this factory. The scheme sits in the connection
	 * manager, so callers may replace the client's params.
	 */
	public static DefaultHttpClient createMyHttpClient() {
		SchemeRegistry registry = SchemeRegistryFactory.createDefault();
		try {
			// 443 is the port used for https urls that name none.
			registry.register(new Scheme("https", new MySSLSocketFactory(loadCa()), 443));
		} catch (GeneralSecurityException e) {
			Log.e("MySSLSocketFactory", "" + e.getMessage());
		}
		return new DefaultHttpClient(new BasicClientConnectionManager(registry));
	}

	private static KeyStore loadCa() {
		// Null until SVA200Activity has set its context. The factory then gets no store and uses
		// the platform's certificates.
		Context context = SVA200Activity.getAppContext();
		if (context == null)
			return null;
		File caFile = new File(context.getFilesDir(), "ca");
		if (!caFile.isFile())
			return null;

		InputStream in = null;
		try {
			in = new FileInputStream(caFile);
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) creates an empty store; entries can only be added to a loaded
			// store.
			trustStore.load(null, null);
			int i = 0;
			for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				// Each certificate in the file gets its own alias: ca0, ca1, and so on.
				trustStore.setCertificateEntry("ca" + i, cert);
				i++;
			}
			return trustStore;
		} catch (GeneralSecurityException e) {
			Log.e("MySSLSocketFactory", "" + e.getMessage());
		} catch (IOException e) {
			Log.e("MySSLSocketFactory", "" + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
}
