// Stand-in for Google Play services (not the real library or the game's server): the requests
// server, holding the inbox of the signed-in player. Only the example or a test fills the inbox,
// as other players would send to it.
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class Requests {
	public static final int REQUEST_DIRECTION_INBOUND = 0;
	public static final int SORT_ORDER_EXPIRING_SOON_FIRST = 0;
	public static final int REQUEST_UPDATE_OUTCOME_SUCCESS = 0;
	public static final int REQUEST_UPDATE_OUTCOME_FAIL = 1;
	/** The key of the requests that the inbox screen hands back and a connection hint holds. */
	public static final String EXTRA_REQUESTS = "requests";
	public static final String ACTION_SHOW_INBOX = "com.google.android.gms.games.SHOW_REQUEST_INBOX";
	public static final String ACTION_SEND_REQUEST = "com.google.android.gms.games.SEND_REQUEST";

	public interface LoadRequestsResult {
		GameRequestBuffer getRequests(int type);

		void release();
	}

	public interface UpdateRequestsResult {
		Set<String> getRequestIds();

		int getRequestOutcome(String requestId);

		void release();
	}

	/** The requests sent to the signed-in player, in the order they arrived. */
	public final ArrayList<GameRequest> inbox = new ArrayList<GameRequest>();
	private GoogleApiClient listenerClient;
	private OnRequestReceivedListener listener;

	/** Another player's request arrives in the inbox. */
	public void receive(GameRequest request) {
		inbox.add(request);
		if (isListening()) {
			listener.onRequestReceived(request);
		}
	}

	private boolean isListening() {
		return listener != null && listenerClient.isConnected();
	}

	/** The hint a connection hands on: the waiting requests, or null when there are none. */
	public Bundle getConnectionHint() {
		if (inbox.isEmpty()) {
			return null;
		}
		Bundle hint = new Bundle();
		hint.putSerializable(EXTRA_REQUESTS, new ArrayList<GameRequest>(inbox));
		return hint;
	}

	public void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener) {
		this.listenerClient = client;
		this.listener = listener;
	}

	public void unregisterRequestListener(GoogleApiClient client) {
		this.listener = null;
	}

	/** The result lists the inbox's requests of each type asked for, soonest to expire first. */
	public PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int requestDirection,
			final int types, int sortOrder) {
		// The client is not checked, and requestDirection and sortOrder are ignored here; the real
		// call needs a connected client.
		final ArrayList<GameRequest> sorted = new ArrayList<GameRequest>(inbox);
		sorted.sort(Comparator.comparingLong(GameRequest::getExpirationTimestamp));
		return new PendingResult<LoadRequestsResult>(new LoadRequestsResult() {
			@Override
			public GameRequestBuffer getRequests(int type) {
				GameRequestBuffer buffer = new GameRequestBuffer();
				for (GameRequest request : sorted) {
					if ((request.getType() & type & types) != 0) {
						buffer.add(request);
					}
				}
				return buffer;
			}

			@Override
			public void release() {
			}
		});
	}

	public PendingResult<UpdateRequestsResult> acceptRequests(GoogleApiClient client, List<String> requestIds) {
		// The client is not checked here, and accepting and dismissing both just take the ids from
		// the inbox.
		return takeFromInbox(requestIds);
	}

	public PendingResult<UpdateRequestsResult> dismissRequests(GoogleApiClient client, List<String> requestIds) {
		return takeFromInbox(requestIds);
	}

	/** Each listed id in the inbox leaves it with a success; any other id fails. */
	private PendingResult<UpdateRequestsResult> takeFromInbox(List<String> requestIds) {
		final LinkedHashMap<String, Integer> outcomes = new LinkedHashMap<String, Integer>();
		for (String requestId : requestIds) {
			boolean removed = inbox.removeIf(request -> request.getRequestId().equals(requestId));
			outcomes.put(requestId, removed ? REQUEST_UPDATE_OUTCOME_SUCCESS : REQUEST_UPDATE_OUTCOME_FAIL);
			if (removed && isListening()) {
				listener.onRequestRemoved(requestId);
			}
		}
		return new PendingResult<UpdateRequestsResult>(new UpdateRequestsResult() {
			@Override
			public Set<String> getRequestIds() {
				return outcomes.keySet();
			}

			@Override
			public int getRequestOutcome(String requestId) {
				return outcomes.get(requestId);
			}

			@Override
			public void release() {
			}
		});
	}

	public Intent getInboxIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW_INBOX);
	}

	/** The send screen's intent, carrying what was passed. */
	public Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int requestLifetimeDays,
			Bitmap icon, String description) {
		return new Intent(ACTION_SEND_REQUEST)
				.putExtra("type", type)
				.putExtra("data", data)
				.putExtra("lifetime", requestLifetimeDays)
				.putExtra("icon", icon)
				.putExtra("description", description);
	}

	@SuppressWarnings("unchecked")
	public ArrayList<GameRequest> getGameRequestsFromInboxResponse(Intent response) {
		return (ArrayList<GameRequest>) response.getSerializableExtra(EXTRA_REQUESTS);
	}

	@SuppressWarnings("unchecked")
	public ArrayList<GameRequest> getGameRequestsFromBundle(Bundle bundle) {
		return (ArrayList<GameRequest>) bundle.getSerializable(EXTRA_REQUESTS);
	}
}
