/*
 * Launches the app through Host and checks that the plugin manager holds an AppMetrica and a
 * SplashIntro instance under those service names.
 */
package com.welvario;

import static org.junit.Assert.assertTrue;

import com.welvario.splashintro.SplashIntro;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public final Host host = new Host();

	@Test
	public void startsWithBothPluginsFromConfigXml() throws Exception {
		host.launch();

		assertTrue(host.webView.getPluginManager().getPlugin("AppMetrica") instanceof AppMetrica);
		assertTrue(host.webView.getPluginManager().getPlugin("SplashIntro") instanceof SplashIntro);
	}
}
