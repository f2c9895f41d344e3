/*
 * Tests the AppMetrica plugin through Host. setUp launches the app, and each test calls plugin
 * actions as the JS bridge would. It then checks two things: the callback result Cordova encodes
 * for JS, and the query string of each POST that Host's local server captured.
 */
package com.welvario;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppMetricaTest {
	@Rule
	public final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		host.launch();
	}

	private String nextPost() throws InterruptedException {
		// poll returns null once the 10 seconds pass, so a missing POST fails the following
		// assertEquals instead of hanging the test.
		return host.posts.poll(10, SECONDS);
	}

	@Test
	public void activatePostsTheAppFieldsWithCodeStart() throws Exception {
		String results = host.exec("AppMetrica", "activate", "act",
			"[\"app-1\",\"en\",\"2.0\",\"uuid-9\",\"Pixel\",\"14\",\"play\"]");

		// The substring drops everything before the first space. What is left reads as success
		// (S), no kept callback (0), status OK (1), the callback id, and s before a string
		// message.
		assertEquals("S01 act sOK", results.substring(results.indexOf(' ') + 1));
		// Shows how the seven activate arguments map: index 0 to app_id, 1 to lang, 2 to
		// app_version, 3 to device_uuid, 4 to device_model, 5 to device_version and 6 to store,
		// with code=start last.
		assertEquals("/remote/log.php?app_id=app-1&app_version=2.0&device_uuid=uuid-9&device_model=Pixel"
			+ "&device_version=14&store=play&lang=en&code=start", nextPost());
	}

	@Test
	public void reportEventPostsCodeAndValueAndTheKeptFieldsOnlyAfterActivate() throws Exception {
		String results = host.exec("AppMetrica", "reportEvent", "before", "[\"open\",\"menu\"]");

		assertEquals("S01 before sOK", results.substring(results.indexOf(' ') + 1));
		// Before activate there are no kept fields, so only code and val are posted.
		assertEquals("/remote/log.php?code=open&val=menu", nextPost());

		host.exec("AppMetrica", "activate", "act", "[\"app-1\",\"de\"]");
		// Arguments that activate does not get are posted as empty fields, not left out.
		assertEquals("/remote/log.php?app_id=app-1&app_version=&device_uuid=&device_model=&device_version="
			+ "&store=&lang=de&code=start", nextPost());

		host.exec("AppMetrica", "reportEvent", "after", "[\"buy\"]");
		// After activate, every event carries the kept fields. A missing second argument gives an
		// empty val.
		assertEquals("/remote/log.php?app_id=app-1&app_version=&device_uuid=&device_model=&device_version="
			+ "&store=&lang=de&code=buy&val=", nextPost());
	}

	@Test
	public void unknownActionIsAnError() throws Exception {
		String results = host.exec("AppMetrica", "track", "bad", "[]");

		// F09 is a failure with status 9, ERROR, and the message names the unknown action.
		assertEquals("F09 bad sUnknown action: track", results.substring(results.indexOf(' ') + 1));
	}
}
