// Stand-in for Google Play services' com.google.android.gms.common.api.Scope (sign-in service, not
// served).
package com.google.android.gms.common.api;

public final class Scope {

	private final String scopeUri;

	public Scope(String scopeUri) {
		this.scopeUri = scopeUri;
	}

	@Override
	public String toString() {
		return scopeUri;
	}
}
