/*
 * Checks how the object reads, accepts and dismisses Play Games requests held in the
 * Games.Requests inbox. Each test starts from GameTestBase's fresh launch, fills the inbox, signs
 * Ada in and drives actions through act, which idles the main looper so that answers arrive before
 * the assertions run. Results are read back in three ways: through expressions indexed by list
 * position, through the events recorded in ho.firedEvents, and by comparing what stays in the
 * inbox. The four requests are built per test instance, and their expiries are chosen to fix their
 * sorted order.
 */
package com.quamezo.luckybreakerneon;

import static Extensions.CRunGPGConnect.*;
import static com.google.android.gms.games.request.GameRequest.TYPE_GIFT;
import static com.google.android.gms.games.request.GameRequest.TYPE_WISH;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.evnedor.special.CTGoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.Requests;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reading, accepting and dismissing requests, the inbox screen, the request listener. */
public class RequestsTest extends GameTestBase
{
	/**
	 * A week ahead. The expiries below are set relative to it so the sort order is fixed: Dan and
	 * Cleo expire at later, and Bob one millisecond after.
	 */
	final long later = System.currentTimeMillis() + Example.WEEK;
	final GameRequest cleosWish = Example.request("wish-cleo", "Cleo", TYPE_WISH, "1 life", later);
	final GameRequest bobsGift = Example.request("gift-bob", "Bob", TYPE_GIFT, "10 coins", later + 1);
	final GameRequest dansGift = Example.request("gift-dan", "Dan", TYPE_GIFT, "20 coins", later);
	/**
	 * Expires a week before now, so it is already past. Reads leave it out, and neither accept-all
	 * nor dismiss-all takes it out of the inbox.
	 */
	final GameRequest expired = Example.request("gift-eve", "Eve", TYPE_GIFT, "old", later - 2 * Example.WEEK);

	/** Ada signed in with four requests waiting, one of them expired, and read with filter 0. */
	void readAll()
	{
		Games.Requests.inbox.addAll(asList(cleosWish, bobsGift, dansGift, expired));
		signedIn();
		// Filter 0 reads gifts and wishes together, while 1 and 2 narrow the list to gifts or to
		// wishes, as readRequestsByFilter shows.
		act(ACTREADREQUESTS, 0);
	}

	@Test
	public void readRequestsByFilter()
	{
		readAll();
		// Both pending events fire because the inbox holds at least one gift and one wish.
		assertTrue(ho.firedEvents.containsAll(asList(CNDPENDGIFTS, CNDPENDWISHS, CNDREADREQUESTS)));
		// The expired gift is left out; gifts come first, each type soonest to expire first.
		assertEquals(3, integer(EXPREQUESTQTY));
		// Dan comes before Bob: both are gifts, and Dan's expiry is one millisecond earlier.
		assertEquals("player-dan", text(EXPREQPLAYERID, 0));
		assertEquals("Bob", text(EXPREQPLAYERNAME, 1));
		assertEquals("wish-cleo", text(EXPREQUESTIDX, 2));
		assertEquals(2, integer(EXPREQUESTTYPE, 2));
		// A position past the end of the three-entry list answers an empty text rather than
		// failing.
		assertEquals("", text(EXPREQPLAYERNAME, 3));

		// Filter 2 keeps only the wish, so Cleo moves up to position 0.
		act(ACTREADREQUESTS, 2);
		assertEquals(1, integer(EXPREQUESTQTY));
		assertEquals("Cleo", text(EXPREQPLAYERNAME, 0));
		act(ACTREADREQUESTS, 1);
		assertEquals(2, integer(EXPREQUESTQTY));
		assertEquals("Bob", text(EXPREQPLAYERNAME, 1));
		// The type expression answers TYPE_GIFT as 1, just as it answered TYPE_WISH as 2 above.
		assertEquals(1, integer(EXPREQUESTTYPE, 1));

		// A reconnection hands on the one request left, and the positions follow it.
		Games.Requests.inbox.retainAll(asList(cleosWish));
		// Disconnecting the shared client and reporting the suspension makes the object connect
		// again; idling lets the reconnection and the new read run.
		CTGoogleApiClient.getInstance().disconnect();
		gpg.onConnectionSuspended(1);
		Example.idle();
		// Bob sat at position 1 before the reconnection; with only Cleo's wish left in the inbox,
		// that position is now empty.
		assertEquals("", text(EXPREQPLAYERNAME, 1));
	}

	@Test
	public void acceptAll()
	{
		readAll();
		ho.firedEvents.clear();
		act(ACTREQUESTALL);
		// The counts cover only what this call accepted: Dan's and Bob's gifts and Cleo's wish,
		// never the expired gift.
		assertEquals(2, integer(EXPLASTGIFTSQTY));
		assertEquals(1, integer(EXPLASTWISHQTY));
		// The data texts are joined in list order, Dan then Bob then Cleo, with a literal
		// backslash-r backslash-n between them, not a line break.
		assertEquals("20 coins\\r\\n10 coins\\r\\n1 life", text(EXPDATABLOCK));
		assertTrue(ho.firedEvents.containsAll(asList(CNDACCEPTEDGIFTS, CNDACCEPTEDWISHS)));
		assertEquals(asList(expired), Games.Requests.inbox);
		// Accepting also empties the read list.
		assertEquals(0, integer(EXPREQUESTQTY));
	}

	@Test
	public void acceptByFieldMatchesSenderIdNameOrRequestIdOfThatType()
	{
		readAll();
		// Field 1 matches the sender name, but Bob's request is a gift, so no wish matches and the
		// inbox keeps all four.
		act(ACTWISHBYFIELD, 1, "Bob");
		assertEquals(4, Games.Requests.inbox.size());
		// Field 0 matches the sender's player id.
		act(ACTGIFTBYFIELD, 0, "player-dan");
		assertEquals(1, integer(EXPLASTGIFTSQTY));
		assertEquals("20 coins", text(EXPDATABLOCK));
		// Field 2 matches the request id. The gift count falls back to 0 because this call
		// accepted only a wish.
		act(ACTWISHBYFIELD, 2, "wish-cleo");
		assertEquals(0, integer(EXPLASTGIFTSQTY));
		assertEquals(1, integer(EXPLASTWISHQTY));
		assertEquals(asList(bobsGift, expired), Games.Requests.inbox);
	}

	@Test
	public void dismissByFieldKeepsTheLastAcceptedData()
	{
		readAll();
		act(ACTGIFTBYFIELD, 1, "Bob");
		// Dismisses Dan's gift by request id, then Cleo's wish by sender id.
		act(ACTDGIFTBYFIELD, 2, "gift-dan");
		act(ACTDWISHBYFIELD, 0, "player-cleo");
		assertEquals(asList(expired), Games.Requests.inbox);
		assertEquals(0, integer(EXPLASTGIFTSQTY));
		// The gift count follows the last call and reads 0, yet the data block still holds what
		// accepting Bob's gift left.
		assertEquals("10 coins", text(EXPDATABLOCK));
	}

	@Test
	public void dismissAll()
	{
		readAll();
		act(ACTDREQUESTALL);
		// Like accept-all, dismiss-all leaves the expired request in the inbox.
		assertEquals(asList(expired), Games.Requests.inbox);
		assertEquals(0, integer(EXPREQUESTQTY));
	}

	@Test
	public void inboxScreenAsksToAcceptOrDismissWhatItHandsBack()
	{
		Games.Requests.inbox.addAll(asList(cleosWish, bobsGift, dansGift));
		signedIn();
		act(ACTREADREQUESTS, 0);
		// The screen hands back only Cleo's wish, and with a single request the question names its
		// sender.
		AlertDialog dialog = answerInbox(asList(cleosWish));
		assertEquals("Do you want to accept this request from Cleo?", shadowOf(dialog).getMessage());
		// The read list now holds what the screen handed back, so Cleo's wish replaces Dan's gift
		// at position 0 and position 2 is empty.
		assertEquals("wish-cleo", text(EXPREQUESTIDX, 0));
		assertEquals("", text(EXPREQUESTIDX, 2));
		// The negative button dismisses the request, which takes it out of the inbox.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Example.idle();
		assertEquals(asList(bobsGift, dansGift), Games.Requests.inbox);

		dialog = answerInbox(asList(bobsGift, dansGift));
		// With two requests, the question lists each one on its own indented line.
		assertEquals("Do you want to accept the following requests?\n\n  A gift from Bob\n  A gift from Dan\n",
				shadowOf(dialog).getMessage());
		// The positive button accepts both gifts, which empties the inbox.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Example.idle();
		assertEquals(2, integer(EXPLASTGIFTSQTY));
		assertTrue(Games.Requests.inbox.isEmpty());
	}

	AlertDialog answerInbox(List<GameRequest> chosen)
	{
		// Opens the inbox screen and answers it OK with the chosen requests under EXTRA_REQUESTS.
		// It then checks that only the UI-closed event fired and returns the dialog that asks to
		// accept or dismiss them.
		act(ACTOPENINBOX);
		ho.firedEvents.clear();
		Intent result = new Intent().putExtra(Requests.EXTRA_REQUESTS, new ArrayList<GameRequest>(chosen));
		assertEquals(Requests.ACTION_SHOW_INBOX, Example.answer(main, Activity.RESULT_OK, result).getAction());
		assertEquals(asList(CNDONUICLOSED), ho.firedEvents);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void inboxWithoutDataIsAnError()
	{
		signedIn();
		act(ACTOPENINBOX);
		ho.firedEvents.clear();
		Example.answer(main, Activity.RESULT_OK, null);
		// An OK answer that carries no data is error 1005. The UI-closed event still fires first,
		// and the error event follows it.
		assertEquals(1005, integer(EXPERROR));
		assertEquals("No data available", text(EXPERRORSTR));
		assertEquals(asList(CNDONUICLOSED, CNDONERROR), ho.firedEvents);
	}

	@Test
	public void arrivingAndLeavingRequestsRefreshTheCounts()
	{
		signedIn();
		// The read with filter 0 comes first, so later arrivals of either type are counted in the
		// list.
		act(ACTREADREQUESTS, 0);
		ho.firedEvents.clear();
		Games.Requests.receive(bobsGift);
		Example.idle();
		// A new gift fires the pending-gifts event first, and the count rises from 0 to 1 without
		// another read action.
		assertEquals(CNDPENDGIFTS, (int) ho.firedEvents.get(0));
		assertEquals(1, integer(EXPREQUESTQTY));

		ho.firedEvents.clear();
		Games.Requests.receive(cleosWish);
		Example.idle();
		assertEquals(CNDPENDWISHS, (int) ho.firedEvents.get(0));
		assertEquals(2, integer(EXPREQUESTQTY));

		// Accepted elsewhere, the gift leaves the inbox.
		Games.Requests.acceptRequests(CTGoogleApiClient.getInstance(), asList("gift-bob"));
		Example.idle();
		// Once the looper runs, the count drops to 1, leaving only Cleo's wish.
		assertEquals(1, integer(EXPREQUESTQTY));
	}
}
