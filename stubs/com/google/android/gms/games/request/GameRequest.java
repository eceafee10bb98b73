// Stand-in for Google Play services (not the real library): a gift or wish sent by another player.
package com.google.android.gms.games.request;

import com.google.android.gms.games.Player;

import java.io.Serializable;

public class GameRequest implements Serializable {
	public static final int TYPE_GIFT = 1;
	public static final int TYPE_WISH = 2;
	public static final int TYPE_ALL = 65535;

	private final String requestId;
	private final Player sender;
	private final int type;
	private final byte[] data;
	private final long expirationTimestamp;

	public GameRequest(String requestId, Player sender, int type, byte[] data, long expirationTimestamp) {
		this.requestId = requestId;
		this.sender = sender;
		this.type = type;
		this.data = data;
		this.expirationTimestamp = expirationTimestamp;
	}

	public String getRequestId() {
		return requestId;
	}

	public Player getSender() {
		return sender;
	}

	public int getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	/** In milliseconds since the epoch. */
	public long getExpirationTimestamp() {
		return expirationTimestamp;
	}
}
