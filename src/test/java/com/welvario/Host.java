package com.welvario;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts MainActivity under Robolectric, calls its plugins as the JS bridge does, and serves HTTP on
 * 127.0.0.1:8642, the app_url of config.json; ServiceUrl points at its /remote. A test's rule.
 */
public class Host extends ExternalResource {
	public static final String URL = "http://127.0.0.1:8642";

	public final Map<String, String> pages = new ConcurrentHashMap<>();
	public final List<String> gets = new CopyOnWriteArrayList<>();
	public final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
	public CordovaWebView webView;
	private final List<Runnable> tasks = new CopyOnWriteArrayList<>();
	private HttpServer server;

	@Override
	protected void before() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String page = null;
			if ("POST".equals(exchange.getRequestMethod())) {
				posts.add(path + "?" + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
				page = "";
			}
			else {
				gets.add(path);
				page = pages.get(path);
			}
			byte[] body = page == null ? new byte[0] : page.getBytes(UTF_8);
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// AsyncTasks wait here until settle runs them, so a test can set preferences first.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	@Override
	protected void after() {
		server.stop(0);
	}

	/** Starts the app as a launch does, and lets the test read what plugins send to JS. */
	public void launch() throws ReflectiveOperationException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
		webView.getPreferences().set("ServiceUrl", URL + "/remote");
		queue().setBridgeMode(0);
	}

	/** Runs pending AsyncTasks and the main looper until nothing is left. */
	public void settle() {
		shadowOf(getMainLooper()).idle();
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
			shadowOf(getMainLooper()).idle();
		}
	}

	/** What the JS bridge calls; returns the results sent to JS since the last call. */
	public String exec(String service, String action, String callbackId, String args) throws ReflectiveOperationException {
		webView.getPluginManager().exec(service, action, callbackId, args);
		settle();
		return results();
	}

	/** Plugin results as Cordova encodes them for JS, e.g. "S01 id sOK" or "F09 id sMessage". */
	public String results() throws ReflectiveOperationException {
		String encoded = queue().popAndEncode(false);
		return encoded == null ? "" : encoded;
	}

	private NativeToJsMessageQueue queue() throws ReflectiveOperationException {
		Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
		field.setAccessible(true);
		return (NativeToJsMessageQueue) field.get(webView);
	}
}
