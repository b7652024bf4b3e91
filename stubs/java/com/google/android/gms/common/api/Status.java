// Stand-in for Google Play services' com.google.android.gms.common.api.Status (sign-in service, not
// served). Status codes as Play services numbers them: 0 is success.
package com.google.android.gms.common.api;

public final class Status {

	public static final int SUCCESS = 0;
	public static final int API_NOT_CONNECTED = 17;

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode <= SUCCESS;
	}
}
