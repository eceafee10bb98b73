/*
 * Checks the Play services check, signing in automatically, by button, with the default account
 * and through the sign-in screen, signing out, and the lifetime of the shared CTGoogleApiClient.
 * Each test begins with GameTestBase's reset of that client and of the signed-in player.
 * Games.signedInPlayer decides whether a connection finds a player: set before create or before
 * answering a screen, it lets the next connect succeed. Outcomes are read from the login events in
 * ho.firedEvents, the local-player condition and the player expressions.
 */
package com.quamezo.luckybreakerneon;

import static Extensions.CRunGPGConnect.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Extensions.CRunGPGConnect;

import android.app.Activity;

import com.evnedor.special.CTGoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The start, the Play services check, signing in and out, the shared client. */
public class SignInTest extends GameTestBase
{
	@Test
	public void startCreatesTheObjectOnTheSharedClient()
	{
		create(0);
		GoogleApiClient client = CTGoogleApiClient.getInstance();
		// The new object is registered as both listeners on the one shared client.
		assertTrue(client.isConnectionCallbacksRegistered(gpg));
		assertTrue(client.isConnectionFailedListenerRegistered(gpg));
		// IconImages holds the icon list read from the stored data.
		assertArrayEquals(new short[] {Example.ICON}, gpg.IconImages);
		// Without GPC_AUTO nothing signs in.
		assertFalse(client.isConnected());
		assertTrue(ho.firedEvents.isEmpty());
	}

	@Test
	public void playServicesCheck()
	{
		create(0);
		// Example.launch installs both Play services and the Play Store, so both checks pass.
		assertTrue(condition(CNDISGOOGLESERVICES));
		assertTrue(condition(CNDISPLAYGAMES));
		assertEquals(ConnectionResult.SUCCESS, integer(EXPPLAYSERVSTAT));
	}

	@Test
	public void missingPlayServicesShowTheRecoveryDialogAndFailTheSignIn()
	{
		ShadowPackageManager packages = shadowOf(main.get().getPackageManager());
		packages.removePackage("com.google.android.gms");
		packages.removePackage("com.android.vending");
		create(0);
		assertFalse(condition(CNDISGOOGLESERVICES));
		assertFalse(condition(CNDISPLAYGAMES));
		assertEquals(ConnectionResult.SERVICE_MISSING, integer(EXPPLAYSERVSTAT));
		// With neither package installed, the recovery dialog shows as soon as the object is
		// created.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		ShadowDialog.getLatestDialog().dismiss();
		// After that dialog is dismissed, the login button fails at once and shows the dialog
		// again, starting no sign-in screen.
		act(ACTLOGINBUTTON);
		assertEquals(asList(CNDLOGINFAILED), ho.firedEvents);
		assertNull("no sign-in screen can fix it", startedScreen());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void signInAutomatically()
	{
		signedIn();
		// Flag 1 connects on creation, and with Ada signed in only the login-OK event fires.
		assertEquals(asList(CNDLOGINOK), ho.firedEvents);
		assertTrue(condition(CNDLOCALPLAYER));
		assertEquals("Ada", text(EXPPLAYERALIAS));
		assertEquals("player-ada", text(EXPPLAYERID));
		assertEquals("https://example.org/ada.png", text(EXPPLAYERURL));
	}

	@Test
	public void signInByButtonThenWithTheDefaultAccount()
	{
		Games.signedInPlayer = ADA;
		create(0);
		// Flag 0 waits for the button, which connects with Ada already signed in.
		act(ACTLOGINBUTTON);
		assertTrue(condition(CNDLOCALPLAYER));
		assertEquals(asList(CNDLOGINOK), ho.firedEvents);

		// The default account signs the player out first, so the sign-in screen asks again.
		ho.firedEvents.clear();
		act(ACTLOGDEFACCOUNT);
		// The default-account action starts the sign-in screen and fires login-failed, and the
		// alias now answers empty.
		assertEquals(GoogleApiClient.ACTION_SIGN_IN, startedScreen().getAction());
		assertEquals(asList(CNDLOGINFAILED), ho.firedEvents);
		assertEquals("", text(EXPPLAYERALIAS));
	}

	@Test
	public void signInScreenAnsweredOkConnects()
	{
		create(1);
		// Nobody is signed in, so the automatic connect fails and leaves a sign-in screen to
		// answer.
		assertEquals(asList(CNDLOGINFAILED), ho.firedEvents);
		// Ada is set before answering, so the connection after the OK answer finds a player.
		Games.signedInPlayer = ADA;
		assertEquals(GoogleApiClient.ACTION_SIGN_IN, Example.answer(main, Activity.RESULT_OK, null).getAction());
		assertTrue(condition(CNDLOCALPLAYER));
		assertEquals(asList(CNDLOGINFAILED, CNDLOGINOK), ho.firedEvents);
	}

	@Test
	public void failedSignInScreenShowsTheErrorThenLoginFailed()
	{
		create(1);
		ho.firedEvents.clear();
		// A result code other than OK shows the signin_other_error string in a dialog. It then
		// sets error 1007 and fires the error event before login-failed.
		Example.answer(main, 10002, null);
		String signinOtherError = main.get().getString(main.get().getStringResourceByName("signin_other_error"));
		assertEquals(signinOtherError, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1007, integer(EXPERROR));
		assertEquals("Login Failed", text(EXPERRORSTR));
		assertEquals(asList(CNDONERROR, CNDLOGINFAILED), ho.firedEvents);
	}

	@Test
	public void logOut()
	{
		signedIn();
		act(ACTLOGOUT);
		assertFalse(condition(CNDLOCALPLAYER));
		// Logging out also clears the device's signed-in player.
		assertNull(Games.signedInPlayer);
	}

	@Test
	public void sharedClientIsBuiltOnceReconnectsAndLetsGo()
	{
		signedIn();
		GoogleApiClient client = CTGoogleApiClient.getInstance();
		main.get().createObject(new CRunGPGConnect(), Example.storedData(0));
		// A second object finds the client already built and keeps the same instance.
		assertSame(client, CTGoogleApiClient.getInstance());

		CTGoogleApiClient.disconnect();
		// After the static disconnect, a newly constructed client reports not connected.
		assertFalse(new CTGoogleApiClient(main.get()).isConnected());
		// The static connect reconnects the same shared client once the looper runs.
		CTGoogleApiClient.connect();
		Example.idle();
		assertTrue(client.isConnected());

		client.disconnect();
		// A suspension reported to the object makes it connect the client again.
		gpg.onConnectionSuspended(1);
		Example.idle();
		assertTrue(client.isConnected());

		// Destroying the activity destroys the object, which takes it off both listener
		// registrations.
		main.pause().stop().destroy();
		assertFalse(client.isConnectionCallbacksRegistered(gpg));
		assertFalse(client.isConnectionFailedListenerRegistered(gpg));
	}
}
