// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (sign-in service, not
// served): the access token is derived from the account the user picked; no Play services app is used.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || accountName.length() == 0)
			throw new GoogleAuthException("BadUsername");
		return "token-" + accountName;
	}

	// Tokens are derived, not cached, so there is nothing to clear.
	public static void clearToken(Context context, String token)
			throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
	}
}
