/*
 * Checks the gift and wish sending actions and the timestamp expression. A send action takes a
 * message, an icon and a data text; the icon is either a 1-based position in the object's icon
 * list or an http address. With valid input the action starts the Play Games send screen, and
 * Example.answer plays the user's reply. Each invalid input in the table starts no screen; it sets
 * error 1004 with a message and fires the error event.
 */
package com.quamezo.luckybreakerneon;

import static Extensions.CRunGPGConnect.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.games.request.GameRequest;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Sending gifts and wishes, errors, the timestamp. */
public class SendTest extends GameTestBase
{
	@Test
	public void sendGiftAndWishWithAnIconOfTheBank()
	{
		signedIn();
		// Icon "1" is the first and only entry of the stored icon list, Example.ICON, so the
		// bitmap comes from the bank's 16 by 16 image.
		act(ACTSENDGIFT, "A gift", "1", "5 coins");
		ho.firedEvents.clear();
		Intent screen = Example.answer(main, Activity.RESULT_OK, null);
		assertEquals(GameRequest.TYPE_GIFT, screen.getIntExtra("type", 0));
		assertEquals("A gift", screen.getStringExtra("description"));
		assertArrayEquals("5 coins".getBytes(StandardCharsets.UTF_8), screen.getByteArrayExtra("data"));
		Bitmap icon = screen.getParcelableExtra("icon");
		// The corner pixel at 15,15 equals the colour Example.launch filled the image with.
		assertEquals(0xFF2E7D32, icon.getPixel(15, 15));
		// Once the screen answers OK, only the gift-sent event fires.
		assertEquals(asList(CNDGIFTSENT), ho.firedEvents);

		act(ACTSENDWISH, "A wish", "1", "a life");
		ho.firedEvents.clear();
		assertEquals(GameRequest.TYPE_WISH, Example.answer(main, Activity.RESULT_OK, null).getIntExtra("type", 0));
		assertEquals(asList(CNDWISHSENT), ho.firedEvents);
	}

	@Test
	public void emptyFieldsAndBadIconNumbersAreErrors()
	{
		signedIn();
		String settings = "Incorrect settings for gift or wish";
		String number = "Incorrect image number";
		// Each row holds a message, an icon, data and the expected error text. An empty message,
		// empty data or icon 0 is a settings error. Icon 2 is past the one-entry list, and -2 and
		// non-digit text are bad image numbers.
		String[][] sends = {{"", "1", "data", settings}, {"msg", "1", "", settings}, {"msg", "0", "data", settings},
				{"msg", "2", "data", number}, {"msg", "-2", "data", number}, {"msg", "one", "data", number}};
		for (String[] send : sends)
		{
			ho.firedEvents.clear();
			act(ACTSENDGIFT, send[0], send[1], send[2]);
			assertEquals(1004, integer(EXPERROR));
			assertEquals(send[3], text(EXPERRORSTR));
			assertEquals(asList(CNDONERROR), ho.firedEvents);
			// No send screen starts for any of these rows.
			assertNull(startedScreen());
		}
	}

	@Test
	public void failedSendIsAnError()
	{
		signedIn();
		act(ACTSENDWISH, "A wish", "1", "a life");
		ho.firedEvents.clear();
		// A result code other than RESULT_OK makes the send fail with error 1004.
		Example.answer(main, 10007, null);
		assertEquals(1004, integer(EXPERROR));
		assertEquals("Send request failed", text(EXPERRORSTR));
		assertEquals(asList(CNDONERROR), ho.firedEvents);
	}

	@Test
	public void iconFromAnHttpAddress() throws Exception
	{
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Port 0 picks a free port on the loopback address, and the handler serves the 4 by 4 PNG.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/icon.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try
		{
			signedIn();
			act(ACTSENDGIFT, "A gift", "http://localhost:" + server.getAddress().getPort() + "/icon.png", "5 coins");
			Intent screen = null;
			// The screen starts only after the image has been fetched. The loop therefore sleeps
			// 50 ms and idles the looper up to 100 times, about five seconds in all.
			for (int i = 0; i < 100 && screen == null; i++)
			{
				Thread.sleep(50);
				Example.idle();
				screen = startedScreen();
			}
			// A width of 4 shows that the icon came from the server and not from the bank's 16 by
			// 16 image.
			assertEquals(4, ((Bitmap) screen.getParcelableExtra("icon")).getWidth());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void errorsLastUntilTheNextResume()
	{
		signedIn();
		act(ACTSENDWISH, "", "1", "a life");
		// LOGINOK comes from the automatic sign-in; the empty message adds only the error event.
		assertEquals(asList(CNDLOGINOK, CNDONERROR), ho.firedEvents);
		assertEquals(1004, integer(EXPERROR));
		// Pausing and resuming clears both the error number and its text.
		main.pause().resume();
		assertEquals(0, integer(EXPERROR));
		assertEquals("", text(EXPERRORSTR));
	}

	@Test
	public void timestampOfThirteenDigits()
	{
		// Setting the default zone to UTC makes the formatted text the same on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		create(0);
		// 1000000000123 ms is 1,000,000,000 seconds plus 123 ms, formatted with the milliseconds
		// shown.
		assertEquals("2001-09-09 01:46:40.123", text(EXPCONVTIMESTAMP, "1000000000123"));
		// Only exactly thirteen digits convert: twelve digits, fourteen digits or letters give an
		// empty text.
		assertEquals("", text(EXPCONVTIMESTAMP, "100000000012"));
		assertEquals("", text(EXPCONVTIMESTAMP, "10000000001234"));
		assertEquals("", text(EXPCONVTIMESTAMP, "1000000000abc"));
	}
}
