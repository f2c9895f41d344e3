package com.welvario;

import static org.junit.Assert.assertTrue;

import com.welvario.splashintro.SplashIntro;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void startsWithBothPluginsFromConfigXml() throws Exception {
		host.launch();

		assertTrue(host.webView.getPluginManager().getPlugin("AppMetrica") instanceof AppMetrica);
		assertTrue(host.webView.getPluginManager().getPlugin("SplashIntro") instanceof SplashIntro);
	}
}
