// Stand-in for Google Play services (not the real library or its sign-in service): a client that
// connects when Play services are installed and a player is signed in on the device.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;

import java.util.ArrayList;

public class GoogleApiClient {
	/** The action of the sign-in screen that a SIGN_IN_REQUIRED result resolves with. */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The API is ignored in this stub, unlike the real builder, which records each added API
		 * and whose build fails when none was added.
		 */
		public Builder addApi(String api) {
			return this;
		}

		/**
		 * The scope is ignored in this stub, whereas the real builder asks the user to grant each
		 * added scope when signing in.
		 */
		public Builder addScope(String scope) {
			return this;
		}

		/**
		 * The view is ignored in this stub, unlike the real library, which shows its popups over
		 * it.
		 */
		public Builder setViewForPopups(View view) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context);
		}
	}

	private final Context context;
	private final ArrayList<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
	private final ArrayList<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
	private boolean connecting;
	private boolean connected;

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	/** Asynchronous: the outcome reaches the listeners from the main looper. */
	public void connect() {
		if (connecting || connected) {
			return;
		}
		connecting = true;
		new Handler(Looper.getMainLooper()).post(this::finishConnect);
	}

	private void finishConnect() {
		if (!connecting) {
			return;
		}
		connecting = false;
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (status == ConnectionResult.SUCCESS && Games.signedInPlayer == null) {
			status = ConnectionResult.SIGN_IN_REQUIRED;
		}
		if (status != ConnectionResult.SUCCESS) {
			ConnectionResult result = new ConnectionResult(status,
					status == ConnectionResult.SIGN_IN_REQUIRED ? new Intent(ACTION_SIGN_IN) : null);
			for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
				listener.onConnectionFailed(result);
			}
			return;
		}
		connected = true;
		Bundle hint = Games.Requests.getConnectionHint();
		for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
			callback.onConnected(hint);
		}
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** On a connected client the callback hears onConnected at once. */
	public void registerConnectionCallbacks(ConnectionCallbacks callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
			if (connected) {
				callback.onConnected(null);
			}
		}
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
		callbacks.remove(callback);
	}

	public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callback) {
		return callbacks.contains(callback);
	}

	public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
		if (!failedListeners.contains(listener)) {
			failedListeners.add(listener);
		}
	}

	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
		failedListeners.remove(listener);
	}

	public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
		return failedListeners.contains(listener);
	}
}
