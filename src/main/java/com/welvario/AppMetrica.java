/*
 * Sends usage logs from a Cordova plugin to an HTTP endpoint. The activate action stores app and
 * device details from its argument array, and both activate (with code "start") and reportEvent
 * post those details, plus an event code and value, as a form to log.php under the ServiceUrl
 * preference. execute runs each action on the UI thread and answers the JavaScript callback
 * straight away. The POST is queued asynchronously, so a success result does not mean the log was
 * delivered, and request or network errors are only printed or dropped.
 */
package com.welvario;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppMetrica extends CordovaPlugin {
	/**
	 * Null until activate runs, and sendLog leaves null fields out of the form, so an event
	 * reported before activate carries only code and val.
	 */
	String appId = null;
	String lang = null;
	String appVersion = null;
	String deviceUuid = null;
	String deviceModel = null;
	String deviceVersion = null;
	String store = null;
	String pluginTag = "AppMetrica";
	
	private void activate(JSONArray args, CallbackContext callbackContext) throws JSONException {	
		// optString gives an empty string, not null, for a missing entry, so after activate each
		// of these fields is sent even if empty.
		appId = args.optString(0);
		lang = args.optString(1);
		appVersion = args.optString(2);
		deviceUuid = args.optString(3);
		deviceModel = args.optString(4);
		deviceVersion = args.optString(5);
		store = args.optString(6);
	
		// Posts the stored details with code "start" and no val before answering the caller.
		sendLog("start", null);

		callbackContext.success();
	}

	private void reportEvent(JSONArray args, CallbackContext callbackContext) throws JSONException {
		String code = args.optString(0);
		String val = args.optString(1);

		sendLog(code, val);
	
		callbackContext.success();
	}

	/**
	 * Adds each non-null value to a url-encoded form and enqueues the POST on OkHttp's own
	 * threads, so it returns before the request completes.
	 */
	private void sendLog(String code, String val) {
		try {
			OkHttpClient client = new OkHttpClient();

			FormBody.Builder logBuilder = new FormBody.Builder();

			if (appId != null) {
				logBuilder.add("app_id", appId);
			}

			if (appVersion != null) {
				logBuilder.add("app_version", appVersion);
			}

			if (deviceUuid != null) {
				logBuilder.add("device_uuid", deviceUuid);
			}

			if (deviceModel != null) {
				logBuilder.add("device_model", deviceModel);
			}

			if (deviceVersion != null) {
				logBuilder.add("device_version", deviceVersion);
			}

			if (store != null) {
				logBuilder.add("store", store);
			}

			if (lang != null) {
				logBuilder.add("lang", lang);
			}

			if (code != null) {
				logBuilder.add("code", code);
			}

			if (val != null) {
				logBuilder.add("val", val);
			}

			FormBody body = logBuilder.build();

			// The base comes from the ServiceUrl preference in the Cordova config, or a built-in
			// host when it is not set, and /log.php is appended to it.
			Request request = new Request.Builder().url(preferences.getString("ServiceUrl", "https://service.example") + "/log.php").post(body).build();

			final Call call = client.newCall(request);

			call.enqueue(new Callback() {
				
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// Read the response body to completion
					response.body().string();
				}

				@Override
				public void onFailure(Call call, IOException e) {
					// Failure is not passed on, because the action callback has already been
					// answered.
					call.cancel();
				}
			});
		}
		catch (Exception exception) {
			// Errors while building the request, such as a URL OkHttp cannot parse, are only
			// printed, and the action callback still succeeds.
			exception.printStackTrace();
		}
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// The result reaches JavaScript only through callbackContext, because this returns true
		// before the Runnable runs. Unknown actions are reported as errors there rather than by
		// returning false.
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if ("activate".equals(action)) {
						activate(args, callbackContext);
					}
					else if ("reportEvent".equals(action)) {
						reportEvent(args, callbackContext);
					}
					else {
						callbackContext.error("Unknown action: " + action);
					}
				}
				catch (JSONException exception) {
					callbackContext.error(exception.getMessage());
				}
				catch (Exception exception) {
					callbackContext.error(exception.getMessage());
				}
			}
		});

		return true;
	}
}
