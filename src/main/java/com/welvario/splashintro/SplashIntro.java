/*
 * Shows an onboarding dialog of image slides in a Cordova app and reports its outcome to
 * JavaScript. At startup or on openOnboarding, loadMetadata builds a config path from the bundled
 * config.json and the device language. MetadataTask then fetches it in the background, retrying
 * once from the ServiceUrl host if the app's own URL fails. onPostExecute applies launch-count
 * rules kept in the activity's private preferences, unless openOnboarding turned them off.
 * buildView then fills a carousel with filtered slides and wires its buttons. closeDialog and
 * failWait resolve or reject the shared waiting callback and clear the dialog state.
 */
package com.welvario.splashintro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.imaginativeworld.whynotimagecarousel.ImageCarousel;
import org.imaginativeworld.whynotimagecarousel.ItemBinding;
import org.imaginativeworld.whynotimagecarousel.SlideItem;
import org.imaginativeworld.whynotimagecarousel.SlideListener;
import org.imaginativeworld.whynotimagecarousel.SlideScrollListener;
import org.imaginativeworld.whynotimagecarousel.SlideType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashIntro extends CordovaPlugin {
    /**
     * Set only once the dialog is shown and reset by closeDialog. Because of this, waitOnboarding
     * answers at once whenever no dialog is open, including while metadata is still loading.
     */
    private AlertDialog dialog;
    private ImageCarousel carousel;
    /**
     * Records which source the pending MetadataTask reads; onPostExecute uses it to choose between
     * falling back to the remote host and giving up.
     */
    private boolean useRemoteData = false;
    private int startPage = 1;
    /**
     * Milliseconds after showing within which a close marks the onboarding as skipped for later
     * automatic launches. Each loaded config replaces it with min_time_until_skip.
     */
    private int minTimeUntilSkip = 5 * 1000;
    /**
     * Ends up as the number of slides actually placed in the carousel, and the scroll listener's
     * button rules compare each slide's num against it.
     */
    private int itemCount = 0;

    private TableRow fastActionLayout = null;
    /**
     * Callback from waitClickFastAction, kept open so that each fast-action click can answer it
     * again; cleared when the dialog closes.
     */
    private CallbackContext callbackContext = null;
    /**
     * Pending openOnboarding or waitOnboarding callback, answered once, either with success by
     * closeDialog or with an error by failWait.
     */
    private CallbackContext waitCallback = null;
    /**
     * Holds act_button_start and act_button_close of the slide that last came to rest, for the
     * fast-action click handler.
     */
    private String fastActionStart = "";
    private boolean closeOnAction = true;
    /**
     * When true, onPostExecute applies the skip flag and launch counters; openOnboarding sets it
     * false so the dialog shows regardless.
     */
    private boolean checkLaunches = true;

    /**
     * After dp-to-px conversion, this is subtracted from the dialog height before the carousel
     * width is derived.
     */
    private int reservedHeight = 268; //Reserved height, dp

    /**
     * Builds the path onboarding/<app_type>/<language>/_metadate.json; for example, app_type
     * reader on an English device gives onboarding/reader/en/_metadate.json. It then starts
     * MetadataTask on that path, under either app_url from config.json or the ServiceUrl
     * preference.
     */
    public void loadMetadata(boolean useRemoteData) {
        // Stored before the task starts so that onPostExecute knows which source failed.
        this.useRemoteData = useRemoteData;

        String configurePath = getAppType();

        // Without an app_type there is no path to fetch, so a waiter is rejected and nothing
        // loads.
        if (configurePath.equals("")) {
            failWait();
            return;
        }

        String defaultLang = Locale.getDefault().getLanguage();
        configurePath = "onboarding/" + configurePath + "/" + defaultLang + "/_metadate.json";

        if (useRemoteData) {
            new MetadataTask().execute(preferences.getString("ServiceUrl", "https://service.example") + "/" + configurePath);
        }
        else {
            String url = getAppUrl();
            new MetadataTask().execute(url + "/" + configurePath);
        }
    }

    /**
     * Writes to the activity's private preferences and commits synchronously, so the load methods
     * see the value straight away.
     */
    public void saveBoolean(String fieldName, boolean fieldValue) {
        SharedPreferences.Editor editor = this.cordova.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(fieldName, fieldValue);
        editor.commit();
    }

    /**
     * Same synchronous commit as saveBoolean; holds the launch counters.
     */
    public void saveInt(String fieldName, int fieldValue) {
        SharedPreferences.Editor editor = this.cordova.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(fieldName, fieldValue);
        editor.commit();
    }

    /**
     * Holds time_show, the moment the dialog appeared.
     */
    public void saveLong(String fieldName, long fieldValue) {
        SharedPreferences.Editor editor = this.cordova.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putLong(fieldName, fieldValue);
        editor.commit();
    }

    @Override
    public boolean execute(final String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("openOnboarding")) {
            // openOnboarding bypasses the skip flag and launch counters, reads the local source
            // first, and replaces any earlier waiter.
            this.checkLaunches = false;
            this.waitCallback = callbackContext;
            loadMetadata(false);
            return true;
        }
        else if (action.equals("waitClickFastAction")) {
            // Replaces any earlier fast-action callback, so only the latest one receives clicks.
            this.callbackContext = callbackContext;
            return true;
        }
        else if (action.equals("waitOnboarding")) {
            if (this.dialog == null) {
                callbackContext.success();
            }
            else {
                this.waitCallback = callbackContext;
            }
            return true;
        }
        else {
            callbackContext.success();
        }

        return false;
    }

    public void closeDialog() {
        long currentTime = new Date().getTime();
        long shownTime = loadLong("time_show", -1);

        // Example: shown at 100000 with minTimeUntilSkip 5000 and closed at 103000, the sum 105000
        // exceeds 103000, so skip_dialog is set and later automatic launches return early. If
        // time_show was never saved, -1 plus 5000 stays below any real clock.
        if (shownTime + minTimeUntilSkip > currentTime) {//If dialog box was closed earlier than given time
            saveBoolean("skip_dialog", true);
        }

        // Clearing the field also lets a later waitOnboarding resolve immediately.
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }

        if (this.waitCallback != null) {
            this.waitCallback.success();
            this.waitCallback = null;
        }

        // Drops the fast-action callback without answering it, so clicks in a reopened dialog need
        // a new waitClickFastAction call.
        this.callbackContext = null;

        // Undoes the portrait lock that onPostExecute applies before showing the dialog.
        this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void failWait() {
        if (this.waitCallback != null) {
            this.waitCallback.error("Onboarding not loaded");
            this.waitCallback = null;
        }
    }

    /**
     * Reads the bundled www/static/data/json/config.json on every call, joining its lines, and
     * returns app_type. A missing key, an unreadable file or bad JSON all give an empty string,
     * and loadMetadata then stops.
     */
    public String getAppType() {
        String appType = "";

        try {
            StringBuilder buf = new StringBuilder();
            InputStream json = this.cordova.getActivity().getAssets().open("www/static/data/json/config.json");
            BufferedReader in = new BufferedReader(new InputStreamReader(json, StandardCharsets.UTF_8));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
            JSONObject config = new JSONObject(buf.toString());
            appType = config.optString("app_type", "");
        }
        catch (IOException | JSONException exception) {
            exception.printStackTrace();
        }

        return appType;
    }

    /**
     * Same read of config.json as getAppType, returning app_url or an empty string. With an empty
     * value the local URL has no host, so the fetch fails and loadMetadata retries from the remote
     * host.
     */
    public String getAppUrl() {
        String appUrl = "";

        try {
            StringBuilder buf = new StringBuilder();
            InputStream json = this.cordova.getActivity().getAssets().open("www/static/data/json/config.json");
            BufferedReader in = new BufferedReader(new InputStreamReader(json, StandardCharsets.UTF_8));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
            JSONObject config = new JSONObject(buf.toString());
            appUrl = config.optString("app_url", "");
        }
        catch (IOException | JSONException exception) {
            exception.printStackTrace();
        }

        return appUrl;
    }

    /**
     * Inflates the dialog layout, whose resource and every wired view are looked up by name in the
     * app package. The config supplies min_time_until_skip, restrict_filling (-1 means no limit),
     * mix and the data array of slides.
     */
    public View buildView(JSONObject data) {
        this.minTimeUntilSkip = data.optInt("min_time_until_skip", 5 * 1000);
        int restrictFilling = data.optInt("restrict_filling", -1);

        Context mContext = this.cordova.getActivity().getApplication();
        String currentPackage = mContext.getPackageName();
        Resources res = mContext.getResources();
        int viewId = res.getIdentifier("activity_sample_carousel_view", "layout", currentPackage);

        // Create custom view.
        View view = View.inflate(this.cordova.getActivity(), viewId, null);

        TableRow tableRowImageCarousel = view.findViewById(res.getIdentifier("table_row_image_carousel", "id", currentPackage));
        TextView textView = view.findViewById(res.getIdentifier("appeal", "id", currentPackage));

        this.carousel = view.findViewById(res.getIdentifier("carousel", "id", currentPackage));

        fastActionLayout = view.findViewById(res.getIdentifier("fast_action_layout", "id", currentPackage));
        // The fast-action row itself stays visible; the scroll listener only toggles the button
        // inside it.
        fastActionLayout.setVisibility(View.VISIBLE);

        Button fastActionButton = view.findViewById(res.getIdentifier("fast_action", "id", currentPackage));

        // Acts only if waitClickFastAction registered a callback. The kept-open result carries the
        // current slide's act_button_start, and the dialog closes unless that slide set
        // act_button_close to false.
        fastActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callbackContext != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, fastActionStart);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);

                    if (closeOnAction) {
                        closeDialog();
                    }
                }
            }
        });

        ImageButton close = view.findViewById(res.getIdentifier("close", "id", currentPackage));

        // Close, skip and done all go through closeDialog, so any of them can set the skip flag
        // when used early.
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog();
            }
        });

        Button skip = view.findViewById(res.getIdentifier("skip", "id", currentPackage));

        skip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog();
            }
        });

        Button next = view.findViewById(res.getIdentifier("next", "id", currentPackage));

        // Next and back only move the carousel; the scroll listener updates the buttons once it
        // settles.
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                carousel.next();
            }
        });

        Button back = view.findViewById(res.getIdentifier("back", "id", currentPackage));

        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                carousel.previous();
            }
        });

        Button done = view.findViewById(res.getIdentifier("done", "id", currentPackage));

        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog();
            }
        });

        // props maps each kept slide's file name to its JSON object, which the scroll listener
        // finds again through the slide's image URL.
        List<SlideItem> list = new ArrayList<>();
        Properties props = new Properties();
        JSONArray carouselData = data.optJSONArray("data");
        List<Integer> carouselIndex = new ArrayList<>();
        boolean filledRandom = data.optBoolean("mix", false);

        // The index list lets mix shuffle the display order without reordering the JSON array.
        for (int i = 0; i < carouselData.length(); i++) {
            carouselIndex.add(i);
        }

        if (filledRandom) {
            Collections.shuffle(carouselIndex);
        }

        // Caps how many shuffled positions are examined. With 10 slides and restrict_filling 4,
        // only the first 4 indices are read; a cap above the slide count simply takes all of them.
        if (restrictFilling == -1) {
            this.itemCount = carouselData.length();
        }
        else if(carouselData.length() > restrictFilling) {
            this.itemCount = restrictFilling;
        }
        else {
            this.itemCount = carouselData.length();
        }

        int actionDataIndex = 0;

        for (int i = 0; i < this.itemCount; i++) {
            try {
                JSONObject actionData = carouselData.getJSONObject(carouselIndex.get(i));
                String file = actionData.optString("file");

                SlideItem slide = new SlideItem(file);

                List<String> unlimited = Arrays.asList("btn-config-load", "btn-config-save", "btn-donation-choice-amount",
                    "btn-download-images", "btn-e-book", "btn-restore", "btn-subscription_all", "switch-build-mode");

                // isPurchase rereads config.json for every slide and returns true if the file
                // cannot be read or parsed.
                boolean purchase = isPurchase();

                String actButtonStart = "";

                // When is_purchase is false, slides whose act_button_start contains buy: or whose
                // code is in the list above are skipped. Skipped slides still use up a place under
                // the cap, so restrict_filling 4 with one skipped shows 3.
                if (!purchase) {
                    actButtonStart = actionData.optString("act_button_start", "");

                    if (!actButtonStart.contains("buy:")) {
                        if (unlimited.contains(actionData.optString("code", ""))) {
                            continue;
                        }
                    }
                    else {
                        continue;
                    }
                }

                // num counts only kept slides, so the first shown slide is 0 even if earlier ones
                // were skipped. A slide that throws JSONException is dropped without using a num.
                actionData.put("num", actionDataIndex);
                actionDataIndex++;

                props.put(file, actionData);
                list.add(slide);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The button rules compare each kept slide's num with the count of slides kept.
        this.itemCount = actionDataIndex;

        // Autoplay, the indicator and the built-in navigation buttons are off; the layout's next
        // and back buttons move the carousel instead.
        this.carousel.setData(list);
        this.carousel.setAutoPlay(false);
        this.carousel.setScaleOnScroll(true);
        this.carousel.setCarouselType(SlideType.BLOCK);
        this.carousel.setShowIndicator(false);
        this.carousel.setShowNavigationButtons(false);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // 90% of the screen height, the same value onPostExecute gives the dialog window.
        int dialogHeight = (int)(displayMetrics.heightPixels * 0.9);

        this.carousel.setOnScrollListener(new SlideScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int scrollState, int dx, int dy, SlideItem item) {}

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState, int position, SlideItem item) {
                // Slide contents are applied only after scrolling stops, using the slide that
                // settled.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    JSONObject carouselItem = (JSONObject)props.get(item.getImageUrl());
                    String callText1 = carouselItem.optString("call_text_1", "");
                    String callText2 = carouselItem.optString("call_text_2", "");
                    String actButtonName = carouselItem.optString("act_button_name", "");
                    fastActionStart = carouselItem.optString("act_button_start", "");
                    closeOnAction = carouselItem.optBoolean("act_button_close", true);

                    String color1 = carouselItem.optString("color_first", "#FF0000");
                    String color2 = carouselItem.optString("color_second", "#008000");

                    // call_text_1 is drawn in color_second and call_text_2 in color_first, both
                    // bold and on separate lines.
                    callText1 = "<b><font color='" + color2 + "'>" + callText1 + "</font></b>";
                    callText2 = "<b><font color='" + color1 + "'>" + callText2 + "</font></b>";

                    String text = callText1 + "<br>" + callText2;

                    textView.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT));

                    // color_second also colors the row behind the carousel; Color.parseColor
                    // accepts forms such as #RRGGBB and throws on text it cannot parse.
                    tableRowImageCarousel.setBackgroundColor(Color.parseColor(color2));

                    // Integer arithmetic keeps a 1080 by 2153 proportion. For example, a 2000 px
                    // screen gives a dialogHeight of 1800, and at density 2.0 the reserved 268 dp
                    // is 536 px, so (1800 - 536) * 1080 / 2153 = 634 px.
                    recyclerView.getLayoutParams().width = Math.round((dialogHeight - dpToPx(reservedHeight)) * 1080 / 2153);

                    // A slide without act_button_name hides the fast-action button but keeps its
                    // space.
                    if (actButtonName.equals("")) {
                        fastActionButton.setVisibility(View.INVISIBLE);
                    }
                    else {
                        fastActionButton.setVisibility(View.VISIBLE);
                        fastActionButton.setText(actButtonName);
                    }

                    // The four rules run in order, and later matches override earlier ones. With 2
                    // slides, num 0 matches the first and fourth rules, showing back and next,
                    // while num 1 matches the second and third, showing back and done. With 1
                    // slide, num 0 ends with done shown and skip hidden. A num from 2 to itemCount
                    // - 3 matches no rule and keeps the previous slide's buttons.
                    int num = carouselItem.optInt("num");

                    if (num == 0) {
                        skip.setVisibility(View.VISIBLE);
                        back.setVisibility(View.GONE);
                        next.setVisibility(View.VISIBLE);
                        done.setVisibility(View.GONE);
                    }

                    if (num == 1) {
                        skip.setVisibility(View.GONE);
                        back.setVisibility(View.VISIBLE);
                        next.setVisibility(View.VISIBLE);
                        done.setVisibility(View.GONE);
                    }

                    if (num + 1 == itemCount) {
                        skip.setVisibility(View.GONE);
                        back.setVisibility(View.VISIBLE);
                        next.setVisibility(View.GONE);
                        done.setVisibility(View.VISIBLE);
                    }

                    if (num == itemCount - 2) {
                        skip.setVisibility(View.GONE);
                        back.setVisibility(View.VISIBLE);
                        next.setVisibility(View.VISIBLE);
                        done.setVisibility(View.GONE);
                    }
                }
            }
        });

        this.carousel.setCarouselListener(new SlideListener() {
            @Override
            public ItemBinding onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return null;
            }

            @Override
            public void onBindViewHolder(ItemBinding viewHolder, SlideItem item, int position) {}

            @Override
            public void onClick(int position, SlideItem item) {}

            @Override
            public void onLongClick(int position, SlideItem item) {}
        });

        return view;
    }

    /**
     * Reads is_purchase from config.json, giving false when the key is absent; only a read or
     * parse failure leaves the initial true.
     */
    public boolean isPurchase() {
        boolean purchase = true;

        try {
            StringBuilder buf = new StringBuilder();
            InputStream json = this.cordova.getActivity().getAssets().open("www/static/data/json/config.json");
            BufferedReader in = new BufferedReader(new InputStreamReader(json, StandardCharsets.UTF_8));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
            JSONObject config = new JSONObject(buf.toString());
            purchase = config.optBoolean("is_purchase", false);
        }
        catch (IOException | JSONException exception) {
            exception.printStackTrace();
        }

        return purchase;
    }

    /**
     * Reads from the same activity-private preferences that the save methods commit to.
     */
    public boolean loadBoolean(String fieldName, boolean defaultValue) {
        SharedPreferences sharedPreferences = this.cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(fieldName, defaultValue);
    }

    public int loadInt(String fieldName, int defaultValue) {
        SharedPreferences sharedPreferences = this.cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
        return sharedPreferences.getInt(fieldName, defaultValue);
    }

    public long loadLong(String fieldName, long defaultValue) {
        SharedPreferences sharedPreferences = this.cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
        return sharedPreferences.getLong(fieldName, defaultValue);
    }

    /**
     * Fetches the config JSON for one URL off the UI thread. Afterwards, on the UI thread, it
     * either shows the dialog, falls back to the remote source or rejects a waiter.
     */
    private class MetadataTask extends AsyncTask<String, Void, Boolean> {
        /**
         * The parsed body, set only when doInBackground returns true.
         */
        JSONObject config;

        @Override
        protected void onPreExecute() {}

        /**
         * Returns false for any status other than 200 and for any URL, I/O or JSON error, and
         * onPostExecute treats that as a failed source.
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            HttpURLConnection http = null;

            try {
                URL url = new URL(strings[0]);
                http = (HttpURLConnection) url.openConnection();

                http.setRequestMethod("GET");
                http.setRequestProperty("Content-Type", "application/json; utf-8");
                http.setRequestProperty("Accept", "application/json");

                http.connect();

                int responseCode = http.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return false;
                }

                BufferedInputStream responseStream = new BufferedInputStream(http.getInputStream());
                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
                String line = "";
                StringBuilder response = new StringBuilder();

                while ((line = responseStreamReader.readLine()) != null) {
                    response.append(line);
                }

                responseStreamReader.close();
                this.config = new JSONObject(response.toString());
                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            finally {
                // Runs on success and failure alike, so each connection is released.
                if (http != null) {
                    http.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean response) {
            if (response) {
                if (checkLaunches) {
                    // A skip flag set by an early close stops every later automatic showing before
                    // any counter moves.
                    if (loadBoolean("skip_dialog", false)) {
                        return;
                    }

                    // curr_launch_num_start counts every automatic launch that gets this far and
                    // is saved even when the dialog is not shown. With launch_num_start 3, the
                    // first two launches return here and the third goes on.
                    int launchNumStart = this.config.optInt("launch_num_start", 0);
                    int currLaunchNumStart = loadInt("curr_launch_num_start", 0);
                    currLaunchNumStart++;

                    saveInt("curr_launch_num_start", currLaunchNumStart);

                    if (currLaunchNumStart < launchNumStart) {// If the required number of launches has not been reached;
                        return;
                    }

                    // previous_launch starts at -2, so the first launch that passes becomes -1 and
                    // shows. With repeat_through 3, the next three launches store 0, 1 and 2 and
                    // return, and the one after stores 3, shows and resets to 0; from then on
                    // every third launch shows. With repeat_through 0 the counter only grows and
                    // every launch shows.
                    int repeatThrough = this.config.optInt("repeat_through", 0);

                    int launchNumberIssued = loadInt("previous_launch", -2);
                    launchNumberIssued++;

                    saveInt("previous_launch", launchNumberIssued);

                    if (repeatThrough > 0) {
                        if (launchNumberIssued == -1) {
                            ;//Show window
                        }
                        else if (launchNumberIssued < repeatThrough) {//If the launch does not match the multiple
                            return;
                        }
                        else {//If the multiple of the launch is reached, print the window and zero
                            saveInt("previous_launch", 0);
                        }
                    }
                }

                AlertDialog.Builder dialogBuilder = createDialogBuilder();
                View view = buildView(this.config);

                dialogBuilder.setView(view);

                dialogBuilder.setCancelable(true);

                DisplayMetrics displayMetrics = new DisplayMetrics();
                cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                int dialogWidth = (int)(displayMetrics.widthPixels * 0.9);
                int dialogHeight = (int)(displayMetrics.heightPixels * 0.9);

                // Locked to portrait while the dialog is open; closeDialog releases it.
                cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                dialog = dialogBuilder.show();
                // Cancelling, by the back key or a touch outside, also goes through closeDialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        closeDialog();
                    }
                });

                long currentTime = new Date().getTime();
                // Recorded after show; closeDialog compares it with the close time.
                saveLong("time_show", currentTime);

                // The window size is set after show so that it applies to the created window: 90%
                // of the screen in each direction.
                dialog.getWindow().setLayout(dialogWidth, dialogHeight);

                // Same formula as in buildView's scroll listener.
                carousel.getLayoutParams().width = Math.round((dialogHeight - dpToPx(reservedHeight)) * 1080 / 2153);
            }
            else if (!useRemoteData) {
                // Only the local source falls back. A failed fetch from app_url retries once from
                // the remote host, and a failed remote fetch ends there, failing an openOnboarding
                // waiter.
                loadMetadata(true);
            }
            else {
                failWait();
            }
        }
    }

    @Override
    protected void pluginInitialize() {
        // Starts the automatic load on the UI thread, where AsyncTask must be started. The load is
        // skipped only when the cache holds a new_version folder with no app.apk in it.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File cacheDir = cordova.getActivity().getCacheDir();
                File update = new File(cacheDir, "new_version");
                File file = new File(update, "app.apk");

                if (!update.exists() || file.exists()) {
                    loadMetadata(false);
                }
            }
        });
    }

    private AlertDialog.Builder createDialogBuilder() {
        return new AlertDialog.Builder(this.cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    /**
     * Truncates rather than rounds: 268 dp at density 2.625 is 703.5 and returns 703.
     */
    public int dpToPx(float dp) {
        final float scale = this.cordova.getActivity().getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }
}
