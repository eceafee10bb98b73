/*
 * Holds one process-wide Google API client for the Games service, with the Drive app-folder scope
 * added in some cases, built lazily by whichever constructor runs first; static methods then
 * connect, disconnect and query that same shared client from anywhere.
 */
package com.evnedor.special;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;

public class CTGoogleApiClient {
	/**
	 * Static and built only once: a later constructor call, even with another isCloud value or
	 * popup view, keeps the client built first.
	 */
	private static GoogleApiClient mGoogleApiClient;
	private Activity activity;
	private static Bundle connectionHint;
	private View popupView;

	public CTGoogleApiClient(Activity activityContainer) {
		activity = activityContainer;
		
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(activityContainer)
					.addApi(Games.API).addScope(Games.SCOPE_GAMES)
					.addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
					.build();
		}
	}

	public CTGoogleApiClient(Activity activityContainer, boolean isCloud, View popup) {
		activity = activityContainer;
		popupView = popup;

		// Cloud mode adds Drive with the app-folder scope; otherwise only Games is requested.
		if (isCloud) {
			if (mGoogleApiClient == null) {
				mGoogleApiClient = new GoogleApiClient.Builder(activityContainer)
						.addApi(Games.API).addScope(Games.SCOPE_GAMES)
						.addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
						.setViewForPopups(popupView)
						.build();
			}
		} else {
			if (mGoogleApiClient == null) {
				mGoogleApiClient = new GoogleApiClient.Builder(activityContainer)
						.addApi(Games.API).addScope(Games.SCOPE_GAMES)
						.setViewForPopups(popup)
						.build();
			}
		}

		Log.d("CT", isCloud ? "isCloud: yes" : "isCloud: no");
	}

	public static GoogleApiClient getInstance() {
		return mGoogleApiClient;
	}

	public static Bundle getBundle() {
		return connectionHint;
	}

	public static void disconnect() {
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
	}

	public static void connect() {
		// Skipped when no constructor has built the client yet, or when it is already connected.
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}
	
	public boolean isConnected() {
		if (mGoogleApiClient != null) {
			return mGoogleApiClient.isConnected();
		}
		
		return false;
	}
	
	
}
