/*
 * Robolectric tests that drive PoemasMain through its buttons and check the poem text, toasts,
 * started intents, ad log lines and the stored poems. Connectivity is faked through the
 * ConnectivityManager shadow before the activity is created. The daily-update tests start the
 * loopback content server and proxy HTTP to it. click and idleUntilToast run the main looper so
 * that posted work and background results land before anything is asserted. The proxy properties
 * are cleared after every test.
 */
package com.ixtarel.poemasdeamor;

import static com.ixtarel.poemasdeamor.PoemasStart.idleUntilToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import dalvik.system.CloseGuard;

import contentserver.PoemasContentServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PoemasMainTest {

	/**
	 * Matches a displayed poem: the quoted text, a period, a newline, a space, a newline, a space,
	 * then the author; (?s) lets the dots span the poem's line breaks.
	 */
	static final String FORMAT = "(?s)\".+\"\\.\n \n .+";

	@Before
	public void quiet() {
		// the app leaks cursors; keep their warnings out of the output
		CloseGuard.setReporter((message, allocationSite) -> { });
	}

	/**
	 * serve() sets these properties for the whole JVM, so they must be cleared before the next
	 * test makes any request.
	 */
	@After
	public void noProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static PoemasMain start(boolean online) {
		return create(online).setup().get();
	}

	/**
	 * Returns the controller before any lifecycle step, so the faked network is already in place
	 * when onCreate checks it; callers pick setup() or create() only.
	 */
	private static ActivityController<PoemasMain> create(boolean online) {
		ActivityController<PoemasMain> controller = Robolectric.buildActivity(PoemasMain.class);
		ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online gives a connected Wi-Fi NetworkInfo; offline gives null, which CheckNetwork
		// treats as no connection.
		shadowOf(cm).setActiveNetworkInfo(online
				? ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED)
				: null);
		return controller;
	}

	/** Starts the content server's stand-in on a loopback port and points the app's HTTP at it. */
	private static HttpServer serve() throws IOException {
		// Port 0 lets the system pick a free port, which is then read back for the proxy setting.
		HttpServer server = PoemasContentServer.start(0);
		// HttpURLConnection honours these properties, so the app's plain-HTTP requests reach the
		// loopback server whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/**
	 * Performs the taps, then idles the main looper so that posted work runs, and returns the
	 * LoveQuote text; times 0 just reads the current text.
	 */
	private static String click(PoemasMain activity, int id, int times) {
		for (int i = 0; i < times; i++) {
			activity.findViewById(id).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return ((EditText) activity.findViewById(R.id.LoveQuote)).getText().toString();
	}

	@Test
	public void startShowsFirstPoemReadOnly() {
		PoemasMain activity = start(false);
		assertEquals("\"¿Qué es poesía?, dices mientras clavas\nen mi pupila tu pupila azul.\n"
				+ "¿Qué es poesía? ¿Y tú me lo preguntas?\nPoesía... eres tú.\".\n \n Gustavo Adolfo Bécquer",
				click(activity, R.id.LoveQuote, 0));
		// A null key listener means the EditText cannot be typed into.
		assertNull(((EditText) activity.findViewById(R.id.LoveQuote)).getKeyListener());
		assertNull(((EditText) activity.findViewById(R.id.Interese)).getKeyListener());
	}

	@Test
	public void nextStopsAtTheLastPoem() {
		PoemasMain activity = start(false);
		// Four taps from the first poem reach the fifth, which is the last of the five poems
		// present at start.
		assertTrue(click(activity, R.id.genSig, 4).endsWith("la que se murió de amor.\".\n \n José Martí"));
		assertTrue(click(activity, R.id.genSig, 1).endsWith("José Martí"));
		assertEquals("Has llegado al último poema", ShadowToast.getTextOfLatestToast());
		assertTrue(click(activity, R.id.genAnt, 1).endsWith("Rubén Darío"));
	}

	@Test
	public void previousStopsAtTheFirstPoem() {
		PoemasMain activity = start(false);
		assertTrue(click(activity, R.id.genAnt, 1).startsWith("\"¿Qué es poesía?"));
		assertEquals("Has llegado al primer poema", ShadowToast.getTextOfLatestToast());
		// One tap forward from the first poem shows the second.
		assertTrue(click(activity, R.id.genSig, 1).startsWith("\"Por una mirada"));
	}

	@Test
	public void randomShowsAStoredPoem() {
		PoemasMain activity = start(false);
		assertTrue(click(activity, R.id.genRan, 1).matches(FORMAT));
		// Unlike a tap at either end of the list, a random pick shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void storeButtonsOpenTheirPages() {
		PoemasMain activity = start(false);
		click(activity, R.id.Frases, 1);
		Intent frases = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, frases.getAction());
		assertEquals("http://play.google.com/store/apps/details?id=com.ixtarel.frasesdeamor", frases.getDataString());
		click(activity, R.id.Piropos, 1);
		assertEquals("http://play.google.com/store/apps/details?id=com.ixtarel.piropos",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void interstitialIsShownOnceAfterEnoughPoems() {
		PoemasMain activity = start(false);
		// Nine random poems log no interstitial; five more (fourteen in all) log exactly one, so
		// it fires once somewhere between the two counts.
		click(activity, R.id.genRan, 9);
		assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
		click(activity, R.id.genRan, 5);
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
	}

	@Test
	public void adapterInsertsAndPicksRandomQuotes() {
		DBAdapter db = start(false).db;
		// Five poems are present at start, so the inserted quote brings both insertQuote's result
		// and the count to 6.
		assertEquals(6, db.insertQuote("Te quiero."));
		assertEquals(6, db.getQuoteCount());
		assertTrue(db.getRandomEntry().matches(FORMAT));
	}

	@Test
	public void dailyUpdateStoresTheServersNewPoems() throws Exception {
		HttpServer server = serve();
		try {
			// Only onCreate runs here, with the network faked as online.
			PoemasMain activity = create(true).create().get();
			click(activity, R.id.genSig, 1); // a tap while the update runs
			// Waits up to ten seconds; exactly one toast means the tap from the first poem to the
			// second made none of its own.
			assertEquals(1, idleUntilToast(10000));
			assertEquals("¡Enhorabuena, se han agregado nuevos poemas!", ShadowToast.getTextOfLatestToast());
			// The check date is stored as today in MM/dd/yyyy form.
			assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), prefs(activity).getString("LastPoemCheck", null));
			// The earlier tap left the second poem showing; four more reach the sixth, which is
			// the first poem the server added.
			assertTrue(click(activity, R.id.genSig, 4).startsWith("\"¡Los suspiros son aire"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void dailyUpdateChangesNothingWhenItCannotRun() throws Exception {
		HttpServer server = serve();
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		try {
			// offline: no request
			PoemasMain offline = start(false);
			assertNothingAdded(offline);

			// already checked today: no request
			prefs(offline).edit().putString("LastPoemCheck", today).commit();
			// Online, but the stored date for today makes the app skip the request.
			assertNothingAdded(start(true));
			// Clears the date again, so the server-down case below really attempts a request.
			prefs(offline).edit().clear().commit();
		} finally {
			server.stop(0);
		}
		// server down
		PoemasMain activity = start(true);
		assertNothingAdded(activity);
		// A failed update stores no check date.
		assertFalse(prefs(activity).contains("LastPoemCheck"));
	}

	private static void assertNothingAdded(PoemasMain activity) throws InterruptedException {
		// With no update toast within 1.5 seconds, the five starting poems are still all there is.
		assertEquals(0, idleUntilToast(1500));
		assertEquals(5, activity.db.getEntryCount());
	}

	private static SharedPreferences prefs(PoemasMain activity) {
		return activity.getSharedPreferences("com.ixtarel.poemasdeamor", Context.MODE_PRIVATE);
	}
}
