// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi (sign-in
// service, not served). The sign-in screen is the platform's account chooser; the account the user
// picked (AccountManager.KEY_ACCOUNT_NAME in the result) is signed in, with a server auth code derived
// from it when the client's options asked for one. No Play services app is used.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

	// Options of the client whose sign-in screen was last started.
	private GoogleSignInOptions pendingOptions;

	@SuppressWarnings("deprecation")
	public synchronized Intent getSignInIntent(GoogleApiClient client) {
		Object options = client.getOptions();
		pendingOptions = (options instanceof GoogleSignInOptions) ? (GoogleSignInOptions) options : null;
		return AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null,
				null, null);
	}

	public synchronized GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String accountName = (data == null) ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if (accountName == null || accountName.length() == 0)
			return new GoogleSignInResult(null);
		String serverAuthCode = null;
		// The code is made from the account name here, unlike Play services, where Google's
		// servers issue it.
		if (pendingOptions != null && pendingOptions.serverClientId != null)
			serverAuthCode = "authcode-" + accountName;
		return new GoogleSignInResult(new GoogleSignInAccount(serverAuthCode));
	}

	public PendingResult<Status> signOut(GoogleApiClient client) {
		return new PendingResult<Status>(new Status(client.isConnected() ? Status.SUCCESS : Status.API_NOT_CONNECTED));
	}
}
