// Stand-in for Google Play services (not the real library or the game's server): the Play Games
// entry points and the device's signed-in player.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.request.Requests;

public final class Games {
	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
	public static final Requests Requests = new Requests();

	/**
	 * The player signed in on the device: null until whoever plays the sign-in screen's user (the
	 * example, a test) sets one.
	 */
	public static Player signedInPlayer;

	private Games() {
	}

	public static void signOut(GoogleApiClient client) {
		signedInPlayer = null;
	}

	/**
	 * Does nothing here; the real call sets where popups show.
	 */
	public static void setViewForPopups(GoogleApiClient client, View view) {
	}

	public static final class Players {
		private Players() {
		}

		public static Player getCurrentPlayer(GoogleApiClient client) {
			return client.isConnected() ? signedInPlayer : null;
		}
	}
}
