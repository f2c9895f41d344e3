/*
 * Drives SplashIntro end to end. Each test serves onboarding JSON from Host's local server,
 * launches the app one or more times, and settles pending tasks. It then reads the shown dialog's
 * views and the callback results Cordova encodes for JS. Launches within one test see the counts
 * and flags earlier launches stored, while the served page can be swapped between launches.
 */
package com.welvario.splashintro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.welvario.Host;
import com.welvario.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashIntroTest {
	/**
	 * The app_url path the metadata is requested from. The fallback test shows the same path is
	 * also tried under /remote.
	 */
	private static final String PATH = "/onboarding/demo/en/_metadate.json";

	@Rule
	public final Host host = new Host();

	/**
	 * slide("A", "") gives file A.png, text lines A and a, button label Go A and start value
	 * start:A. more is appended last, so a key repeated there comes after the one built here.
	 */
	private static String slide(String name, String more) {
		return "{\"file\": \"" + name + ".png\", \"call_text_1\": \"" + name + "\", \"call_text_2\": \"" + name.toLowerCase()
			+ "\", \"act_button_name\": \"Go " + name + "\", \"act_button_start\": \"start:" + name + "\"" + more + "}";
	}

	private void serveAt(String path, String settings, String... slides) {
		// A non-empty settings string must end with a comma, because it is spliced in right before
		// "data".
		host.pages.put(path, "{" + settings + "\"data\": [" + String.join(",", slides) + "]}");
	}

	private void serve(String settings, String... slides) {
		serveAt(PATH, settings, slides);
	}

	/**
	 * Compares the number of shown dialogs before and after, so a window left from an earlier
	 * launch in the same test is not counted.
	 */
	private boolean launchShows() throws Exception {
		int shown = ShadowDialog.getShownDialogs().size();
		host.launch();
		host.settle();
		return ShadowDialog.getShownDialogs().size() > shown;
	}

	private Dialog window() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The appeal view holds both text lines joined by a newline, as "A\na".
	 */
	private String appeal() {
		return ((TextView) window().findViewById(R.id.appeal)).getText().toString();
	}

	/** The visible ones of Skip, Back, Next and Done. */
	private String buttons() {
		StringBuilder shown = new StringBuilder();
		int[] ids = {R.id.skip, R.id.back, R.id.next, R.id.done};
		String[] names = {"skip", "back", "next", "done"};
		for (int i = 0; i < ids.length; i++) {
			if (window().findViewById(ids[i]).getVisibility() == View.VISIBLE) {
				shown.append(shown.length() == 0 ? "" : " ").append(names[i]);
			}
		}
		return shown.toString();
	}

	/**
	 * Settles after the click so that work the click posted has run before the next assertion.
	 */
	private void click(int id) {
		window().findViewById(id).performClick();
		host.settle();
	}

	@Test
	public void appStartShowsTheOnboardingFromAppUrl() throws Exception {
		// color_second "#0000FF" on the first slide is expected to become the carousel row's
		// background, which equals Color.BLUE.
		serve("", slide("A", ", \"color_second\": \"#0000FF\""), slide("B", ""), slide("C", ""));

		assertTrue(launchShows());
		// A single GET to the app_url path: the fallback URL is not tried when the first load
		// succeeds.
		assertEquals(Arrays.asList(PATH), host.gets);
		assertTrue(window().isShowing());
		assertEquals("A\na", appeal());
		assertEquals("Go A", ((TextView) window().findViewById(R.id.fast_action)).getText().toString());
		assertEquals(Color.BLUE, ((ColorDrawable) window().findViewById(R.id.table_row_image_carousel).getBackground()).getColor());
		assertEquals("skip next", buttons());
	}

	@Test
	public void openOnboardingShowsWhateverTheLaunchRulesAndSucceedsOnClose() throws Exception {
		// launch_num_start 5 keeps the first launch from showing. The empty exec result means the
		// open callback is held until the window closes.
		serve("\"launch_num_start\": 5,", slide("A", ""));
		assertFalse(launchShows());

		assertEquals("", host.exec("SplashIntro", "openOnboarding", "open", "[]"));
		assertTrue(window().isShowing());
		click(R.id.close);

		assertFalse(window().isShowing());
		// Results pile up between reads, so only the end of the string is checked.
		assertTrue(host.results().endsWith("S01 open sOK"));
	}

	@Test
	public void waitOnboardingSucceedsAtOnceWithoutWindowElseOnClose() throws Exception {
		host.launch();
		host.settle();
		// Nothing is served here, so no window exists and waitOnboarding answers at once.
		assertTrue(host.exec("SplashIntro", "waitOnboarding", "idle", "[]").endsWith("S01 idle sOK"));

		serve("", slide("A", ""));
		host.exec("SplashIntro", "openOnboarding", "open", "[]");
		assertEquals("", host.exec("SplashIntro", "waitOnboarding", "wait", "[]"));
		// Cancelling the dialog completes the held wait the same way a close click does.
		window().cancel();
		host.settle();

		assertFalse(window().isShowing());
		assertTrue(host.results().endsWith("S01 wait sOK"));
	}

	@Test
	public void fastActionSendsTheSlideStartAndClosesUnlessActButtonCloseIsFalse() throws Exception {
		serve("", slide("A", ", \"act_button_close\": false"), slide("B", ""));
		launchShows();
		assertEquals("", host.exec("SplashIntro", "waitClickFastAction", "fast", "[]"));

		click(R.id.fast_action);
		// S11 is a success that keeps the callback, so each fast action click sends another start
		// value to the same id.
		assertTrue(host.results().endsWith("S11 fast sstart:A"));
		assertTrue(window().isShowing());

		click(R.id.next);
		click(R.id.fast_action);
		assertTrue(host.results().endsWith("S11 fast sstart:B"));
		// Slide B has no act_button_close key, so its fast action closes the window.
		assertFalse(window().isShowing());
	}

	@Test
	public void unknownActionSucceeds() throws Exception {
		host.launch();

		// Unlike AppMetrica, SplashIntro answers an unknown action with OK.
		assertTrue(host.exec("SplashIntro", "rate", "other", "[]").endsWith("S01 other sOK"));
	}

	@Test
	public void launchNumStartWaitsForThatLaunch() throws Exception {
		serve("\"launch_num_start\": 2,", slide("A", ""));

		// With launch_num_start 2, launch 1 shows nothing and launches 2 and 3 both show.
		assertFalse(launchShows());
		assertTrue(launchShows());
		assertTrue(launchShows());
	}

	@Test
	public void repeatThroughShowsOnTheFirstLaunchThenAfterThatManyLaunches() throws Exception {
		serve("\"repeat_through\": 2,", slide("A", ""));

		List<Boolean> shown = Arrays.asList(launchShows(), launchShows(), launchShows(), launchShows(), launchShows());

		// With repeat_through 2, the window shows on launch 1, skips launches 2 and 3, shows on
		// launch 4 and skips launch 5.
		assertEquals(Arrays.asList(true, false, false, true, false), shown);
	}

	@Test
	public void closingBeforeMinTimeUntilSkipStopsShowingAtStart() throws Exception {
		serve("\"min_time_until_skip\": 0,", slide("A", ""));
		assertTrue(launchShows());
		click(R.id.close);

		// With a 60000 ms minimum, the immediate close comes too early. The next launch therefore
		// shows nothing, while openOnboarding still shows the window.
		serve("\"min_time_until_skip\": 60000,", slide("A", ""));
		assertTrue(launchShows());
		click(R.id.close);

		assertFalse(launchShows());
		host.exec("SplashIntro", "openOnboarding", "open", "[]");
		assertTrue(window().isShowing());
	}

	@Test
	public void aNewVersionWithoutItsApkInTheCacheLoadsNothing() throws Exception {
		serve("", slide("A", ""));
		File update = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new_version");
		assertTrue(update.mkdirs());

		// A new_version folder without app.apk stops the load before any request is made.
		assertFalse(launchShows());
		assertEquals(0, host.gets.size());

		assertTrue(new File(update, "app.apk").createNewFile());
		assertTrue(launchShows());
	}

	@Test
	public void aFailedAppUrlFallsBackToServiceUrlOnce() throws Exception {
		// Nothing is served, so the app_url path gets a 404 and the ServiceUrl path is tried once
		// after it.
		assertFalse(launchShows());
		assertEquals(Arrays.asList(PATH, "/remote" + PATH), host.gets);
		assertTrue(host.exec("SplashIntro", "openOnboarding", "open", "[]").endsWith("F09 open sOnboarding not loaded"));

		serveAt("/remote" + PATH, "", slide("R", ""));
		assertTrue(launchShows());
		assertEquals("R\nr", appeal());
	}

	@Test
	public void withoutPurchaseBuyAndUnlimitedSlidesAreLeftOutAndTheLastKeptHasDone() throws Exception {
		// Without a purchase, B (start value buy:pro) and C (code btn-e-book) are dropped, so the
		// slides left are A and D and one Next reaches D.
		serve("", slide("A", ""), slide("B", ", \"act_button_start\": \"buy:pro\""), slide("C", ", \"code\": \"btn-e-book\""),
			slide("D", ""));
		launchShows();

		click(R.id.next);

		assertEquals("D\nd", appeal());
		assertEquals("back done", buttons());
	}

	@Test
	public void restrictFillingCapsTheSlidesAndMixKeepsEachOnce() throws Exception {
		serve("\"restrict_filling\": 2,", slide("A", ""), slide("B", ""), slide("C", ""));
		launchShows();
		click(R.id.next);
		click(R.id.next);
		// restrict_filling 2 keeps A and B, so the second Next on the last slide does not move.
		assertEquals("B\nb", appeal());
		assertEquals("back done", buttons());

		// With mix on, three Next clicks still visit each of the three slides exactly once, in
		// whatever order.
		serve("\"mix\": true,", slide("A", ""), slide("B", ""), slide("C", ""));
		host.exec("SplashIntro", "openOnboarding", "open", "[]");
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			seen.add(appeal());
			click(R.id.next);
		}
		assertEquals(new HashSet<>(Arrays.asList("A\na", "B\nb", "C\nc")), seen);
	}

	@Test
	public void nextAndBackMoveAndSetTheButtonsBySlidePosition() throws Exception {
		// C's empty button name hides the fast action only on that slide, and D shows it again.
		serve("", slide("A", ""), slide("B", ""), slide("C", ", \"act_button_name\": \"\""), slide("D", ""));
		launchShows();
		View fastAction = window().findViewById(R.id.fast_action);

		click(R.id.next);
		assertEquals("back next", buttons());
		click(R.id.next);
		assertEquals("back next", buttons());
		assertEquals(View.INVISIBLE, fastAction.getVisibility());
		click(R.id.next);
		click(R.id.next);
		assertEquals("D\nd", appeal());
		assertEquals("back done", buttons());
		assertEquals(View.VISIBLE, fastAction.getVisibility());

		click(R.id.back);
		assertEquals("C\nc", appeal());
		click(R.id.back);
		click(R.id.back);
		// The fourth Back from D would go past A, so the carousel stays on the first slide.
		click(R.id.back);
		assertEquals("A\na", appeal());
		assertEquals("skip next", buttons());
	}

	@Test
	public void skipAndDoneCloseTheWindow() throws Exception {
		serve("", slide("A", ""), slide("B", ""));
		launchShows();
		click(R.id.skip);
		assertFalse(window().isShowing());

		host.exec("SplashIntro", "openOnboarding", "open", "[]");
		click(R.id.next);
		click(R.id.done);
		assertFalse(window().isShowing());
	}
}
