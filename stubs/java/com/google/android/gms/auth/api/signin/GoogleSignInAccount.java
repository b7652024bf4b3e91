// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount
// (sign-in service, not served).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

	private final String serverAuthCode;

	GoogleSignInAccount(String serverAuthCode) {
		this.serverAuthCode = serverAuthCode;
	}

	public String getServerAuthCode() {
		return serverAuthCode;
	}
}
