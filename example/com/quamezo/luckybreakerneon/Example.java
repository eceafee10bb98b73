package com.quamezo.luckybreakerneon;

import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;

import Banks.CImage;

import Extensions.CRunGPGConnect;

import Objects.CExtension;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: launches Main under Robolectric as Android would and plays the game's and the user's
 * part, printing one line a step. The tests launch and answer through the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	/** The image bank's handle of the one icon image. */
	public static final short ICON = 7;
	/**
	 * Milliseconds in seven days: 7 × 24 × 3600 × 1000 = 604,800,000. A request that expires this
	 * far ahead is still pending when it is read.
	 */
	public static final long WEEK = 7L * 24 * 3600 * 1000;

	@Test
	public void play()
	{
		System.out.println();
		ActivityController<Main> main = launch();
		CRunGPGConnect gpg = new CRunGPGConnect();
		// Flag 1 makes the object connect on its own. Nobody is signed in yet, so the connection
		// fails and the sign-in screen is started for a result.
		CExtension ho = main.get().createObject(gpg, storedData(1, ICON));
		idle();
		// The player must be set before the sign-in screen is answered, so the reconnection after
		// it succeeds.
		Games.signedInPlayer = new Player("Ada", "player-ada", "https://example.org/ada.png");
		answer(main, Activity.RESULT_OK, null);
		print("Signed in as " + ho.expression(2).getString() + " (" + ho.expression(3).getString()
				+ "), events fired " + ho.firedEvents);

		long expiry = System.currentTimeMillis() + WEEK;
		Games.Requests.receive(request("gift-1", "Bob", GameRequest.TYPE_GIFT, "10 coins", expiry));
		Games.Requests.receive(request("wish-1", "Cleo", GameRequest.TYPE_WISH, "1 life", expiry + 1));
		gpg.action(CRunGPGConnect.ACTREADREQUESTS, new CActExtension(0));
		idle();
		StringBuilder line = new StringBuilder("Requests read: " + ho.expression(7).getInt());
		for (int i = 0; i < ho.expression(7).getInt(); i++)
			line.append(", ").append(ho.expression(9, i).getString()).append(" type ").append(ho.expression(11, i).getInt());
		print(line);

		gpg.action(CRunGPGConnect.ACTGIFTBYFIELD, new CActExtension(1, "Bob"));
		idle();
		print("Gifts accepted from Bob: " + ho.expression(5).getInt() + ", data " + ho.expression(13).getString());

		// Sending starts the request screen for a result. Events are cleared first, so only the
		// answer's events are counted.
		gpg.action(CRunGPGConnect.ACTSENDGIFT, new CActExtension("A gift for you", "1", "5 coins"));
		ho.firedEvents.clear();
		answer(main, Activity.RESULT_OK, null);
		print("Gift sent fired: " + ho.firedEvents.contains(CRunGPGConnect.CNDGIFTSENT));

		// An empty message is an error before any screen starts, so there is nothing to answer
		// here.
		gpg.action(CRunGPGConnect.ACTSENDWISH, new CActExtension("", "1", "a life"));
		print("Wish with an empty message: error " + ho.expression(0).getInt() + " " + ho.expression(1).getString());

		gpg.action(CRunGPGConnect.ACTLOGOUT, new CActExtension());
		print("Local player after logging out: " + gpg.condition(CRunGPGConnect.CNDLOCALPLAYER, null));
	}

	/** Launches Main on a device with Play services and the Play Store, and one icon image in the bank. */
	public static ActivityController<Main> launch()
	{
		for (String name : Arrays.asList("com.google.android.gms", "com.android.vending"))
		{
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			// Both packages must be installed for the Play services check to pass; without them
			// creation shows a recovery dialog instead.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		int[] pixels = new int[16 * 16];
		// SendTest reads this colour back from the icon's pixels.
		Arrays.fill(pixels, 0xFF2E7D32);
		main.get().run.imageBank.images.put(ICON, new CImage(16, 16, pixels));
		return main;
	}

	/** The object's stored data: four unused shorts, the flag, two text fields and the icon list. */
	public static byte[] storedData(int flag, short... icons)
	{
		// Layout: four shorts, then the flag at offset 8. Text fields of 65 and 21 bytes follow,
		// then the icon count and 2 bytes per icon. With one icon: 10 + 65 + 21 + 2 + 2 = 100
		// bytes, count at offset 96.
		ByteBuffer data = ByteBuffer.allocate(10 + 65 + 21 + 2 + 2 * icons.length).order(ByteOrder.LITTLE_ENDIAN);
		data.position(8);
		data.putShort((short) flag);
		data.position(10 + 65 + 21);
		data.putShort((short) icons.length);
		for (short icon : icons)
			data.putShort(icon);
		return data.array();
	}

	public static GameRequest request(String id, String sender, int type, String data, long expiry)
	{
		return new GameRequest(id, new Player(sender, "player-" + sender.toLowerCase(), null), type,
				data.getBytes(StandardCharsets.UTF_8), expiry);
	}

	/** Runs what is due on the main looper: Play services' answers and the frame. */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user answers the next screen the app started for a result; then the app resumes. */
	public static Intent answer(ActivityController<Main> main, int resultCode, Intent data)
	{
		ShadowActivity activity = shadowOf(main.get());
		// Precondition: a screen was started for a result. Otherwise the call gives null and
		// reading intent throws. The entry is consumed.
		Intent screen = activity.getNextStartedActivityForResult().intent;
		// Android pauses the activity while the screen shows and resumes it after the result.
		// Resuming runs continueRunObject, which clears the last error.
		main.pause();
		activity.receiveResult(screen, resultCode, data);
		main.resume();
		idle();
		return screen;
	}

	private static void print(Object line)
	{
		System.out.println("> " + line);
	}
}
