/*
 * Runs the app in Robolectric as a command-line probe, printing the screen after each tap named in
 * the taps property. It also provides idleUntilToast, which PoemasMainTest uses. The toast count
 * is carried between taps so that only toasts new since the last print are shown.
 */
package com.ixtarel.poemasdeamor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, as the phone does, and prints what the screen shows:
 * mvn -B -q test -Dtest=PoemasStart -Dtaps=genSig,genAnt,genRan,Frases,Piropos
 * Each tap names a view id; after it, LoveQuote, any new toast and any started activity's data.
 */
@RunWith(RobolectricTestRunner.class)
public class PoemasStart {

	@Test
	public void start() throws Exception {
		// the app leaks cursors; keep their warnings out of the output
		CloseGuard.setReporter((message, allocationSite) -> { });
		PoemasMain activity = Robolectric.buildActivity(PoemasMain.class).setup().get();
		TextView quote = activity.findViewById(R.id.LoveQuote);
		System.out.println("LoveQuote: " + quote.getText());
		// Gives a startup update up to three seconds to post its toast before any taps.
		int toasts = idleUntilToast(3000);
		if (toasts > 0) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.isEmpty()) continue;
			// The tap name is resolved to a view id in the app's own package.
			View view = activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName()));
			view.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("[" + tap + "] LoveQuote: " + quote.getText());
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("[" + tap + "] Toast: " + ShadowToast.getTextOfLatestToast());
			}
			// getNextStartedActivity consumes the intent it returns, so each started activity is
			// printed once.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) System.out.println("[" + tap + "] Started: " + started.getAction() + " " + started.getData());
		}
	}

	/** Runs the main looper until a toast is shown or the deadline passes; the toast count. */
	static int idleUntilToast(long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		// A do-while idles at least once, even when millis is 0.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.shownToastCount() > 0) break;
			// Sleeping lets background threads finish and post their results, which the next idle
			// then runs.
			Thread.sleep(50);
		} while (System.currentTimeMillis() < deadline);
		return ShadowToast.shownToastCount();
	}
}
