// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (sign-in
// service, not served). No Play services app is bound: connect() completes on the main looper, and an
// auto-managed client connects itself when it is built, as the real one does when its activity starts.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private boolean autoManage = false;
		private Object signInOptions;

		public Builder(Context context) {
		}

		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
			// The listener is ignored, and the client never disconnects when the activity stops,
			// unlike Play services.
			autoManage = true;
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			// Only the last API's options are kept, unlike Play services.
			signInOptions = options;
			return this;
		}

		public GoogleApiClient build() {
			GoogleApiClient client = new GoogleApiClient(signInOptions);
			if (autoManage)
				client.connect();
			return client;
		}
	}

	private final Object options;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
	private boolean connected = false;
	private boolean connecting = false;

	private GoogleApiClient(Object options) {
		this.options = options;
	}

	/** The options the client was built with (read by the sign-in API). */
	public Object getOptions() {
		return options;
	}

	public void connect() {
		if (connected || connecting)
			return;
		connecting = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				connecting = false;
				connected = true;
				for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks))
					c.onConnected(null);
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	// As in Play services: a callback registered on a connected client is called at once.
	public void registerConnectionCallbacks(ConnectionCallbacks listener) {
		callbacks.add(listener);
		if (connected)
			listener.onConnected(null);
	}
}
