/*
 * Starts MainActivity under Robolectric with native graphics and waits for the onboarding dialog.
 * It prints the classes behind both plugin service names, then stops early if no dialog appeared.
 * Otherwise it prints the appeal text and saves the dialog's decor view as a PNG.
 */
package com.welvario;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, the host here, as a launch does: mvn test -Dtest=Launch. With
 * the onboarding data served at config.json's app_url (see README), it prints what the window shows
 * and draws it to target/onboarding.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// At most 100 rounds of 50 ms, about five seconds in all, because loading takes real time.
		// Idling the main looper each round runs whatever the loading posted back to it.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The view found under id 100 is cast to the engine view to reach the plugin manager.
		PluginManager plugins = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView().getPluginManager();
		System.out.println("Started " + activity.getClass().getSimpleName() + " with " + plugins.getPlugin("AppMetrica").getClass().getName()
			+ " and " + plugins.getPlugin("SplashIntro").getClass().getName());
		if (dialog == null) {
			System.out.println("No onboarding window: is its data served at config.json's app_url?");
			return;
		}
		// Gives the slide images, which load on their own threads and post back, time to arrive
		// before drawing.
		Thread.sleep(1000);
		shadowOf(getMainLooper()).idle();
		View window = dialog.getWindow().getDecorView();
		System.out.println("Onboarding: " + ((TextView) window.findViewById(R.id.appeal)).getText());
		// createBitmap throws when the decor view has zero width or height, so this needs a
		// laid-out window.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory the test runs in.
		try (OutputStream out = new FileOutputStream("target/onboarding.png")) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn to target/onboarding.png");
	}
}
