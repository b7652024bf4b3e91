// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions
// (sign-in service, not served). Of the options, only the server client id matters to the stand-in:
// a server auth code is issued only when one was requested.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignInOptions {

	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

	final String serverClientId;

	private GoogleSignInOptions(String serverClientId) {
		this.serverClientId = serverClientId;
	}

	public static final class Builder {

		private String serverClientId;

		public Builder(GoogleSignInOptions options) {
			serverClientId = options.serverClientId;
		}

		public Builder requestId() {
			return this;
		}

		public Builder requestEmail() {
			return this;
		}

		/**
		 * Ignored here; Play services requests this scope at sign-in.
		 */
		public Builder requestScopes(Scope scope) {
			return this;
		}

		public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
			this.serverClientId = serverClientId;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(serverClientId);
		}
	}
}
