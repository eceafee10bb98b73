package com.quamezo.luckybreakerneon;

import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;

import Extensions.CRunGPGConnect;

import Objects.CExtension;

import android.content.Intent;

import com.evnedor.special.CTGoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Launches Main on a fresh device for each test: no shared client yet, nobody signed in, an empty inbox. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase
{
	static final Player ADA = new Player("Ada", "player-ada", "https://example.org/ada.png");

	ActivityController<Main> main;
	CRunGPGConnect gpg;
	CExtension ho;

	@Before
	public void launch() throws Exception
	{
		// The shared client lives as long as the process, which outlives one test.
		CTGoogleApiClient.disconnect();
		// createObject builds a new shared client only while this static field is null. Clearing
		// it gives each test its own client and registrations.
		Field client = CTGoogleApiClient.class.getDeclaredField("mGoogleApiClient");
		client.setAccessible(true);
		client.set(null, null);
		// Games keeps its player and inbox in static fields, which would carry over between tests.
		Games.signedInPlayer = null;
		Games.Requests.inbox.clear();
		main = Example.launch();
	}

	void create(int flag)
	{
		gpg = new CRunGPGConnect();
		ho = main.get().createObject(gpg, Example.storedData(flag, Example.ICON));
		// Runs the connection's answer and the object's first frames posted to the looper.
		Example.idle();
	}

	/** Ada is signed in on the device and the object connects on its own (GPC_AUTO). */
	void signedIn()
	{
		Games.signedInPlayer = ADA;
		create(1);
	}

	void act(int num, Object... params)
	{
		gpg.action(num, new CActExtension(params));
		Example.idle();
	}

	int integer(int num, Object... params)
	{
		return ho.expression(num, params).getInt();
	}

	String text(int num, Object... params)
	{
		return ho.expression(num, params).getString();
	}

	boolean condition(int num)
	{
		return gpg.condition(num, null);
	}

	/** The next screen the app started for a result, or null. */
	Intent startedScreen()
	{
		// Each call consumes one started screen, so a second call gives the next one or null.
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		return started == null ? null : started.intent;
	}
}
