// Stand-in for Google Play services (not the real library): a Play Games player.
package com.google.android.gms.games;

import java.io.Serializable;

public class Player implements Serializable {
	private final String displayName;
	private final String playerId;
	private final String iconImageUrl;

	public Player(String displayName, String playerId, String iconImageUrl) {
		this.displayName = displayName;
		this.playerId = playerId;
		this.iconImageUrl = iconImageUrl;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getIconImageUrl() {
		return iconImageUrl;
	}
}
