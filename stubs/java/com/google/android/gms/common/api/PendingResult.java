// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (sign-in service,
// not served): the stand-in's results are ready at once and go to the callback when it is set.
package com.google.android.gms.common.api;

public final class PendingResult<R> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}
}
