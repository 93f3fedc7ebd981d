/*
 * Shows a city's metro map in a MetroView and lets the user pick a fare display type from a
 * spinner. When a stop is selected, its name appears in a bottom bar, and tapping the bar opens a
 * dialog with a web page for that stop. Each resume asks MetroService to download the city's data.
 * Until the data is loaded, a Timer checks once a second for the cached XML and SVG files; once
 * they exist, it stops, loads the view and taps the current location on the map. The
 * LocationTracker is registered only between resume and pause and taps each new position. The
 * display type is read from AppSettings in onCreate and written back on every pause.
 */
package com.weltevio.bustracker.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.SparseIntArray;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.LocationTracker;
import com.weltevio.bustracker.models.StopTimes;
import com.weltevio.bustracker.services.MetroService;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.widgets.MetroView;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class MetroFragment extends Fragment implements View.OnClickListener, MetroView.StopSelectListener, Observer {
    private MetroView metroView;
    private ProgressBar progressBar;
    private TextView bottomText;
    /**
     * Read from the "city" argument. It selects the downloaded files, the spinner entries and the
     * settings slot for the display type.
     */
    private String cityCode;
    /**
     * Non-null only while the polling task is scheduled. Both onPause and the task itself cancel
     * it and set it back to null.
     */
    private Timer refreshTimer;
    private LocationTracker locationProvider;
    /**
     * Set by the polling task once the map is loaded, so later resumes do not start polling again.
     */
    private boolean loaded = false;
    /**
     * The stop currently selected on the map, or null when none is selected; the bottom bar and
     * the click handler depend on it.
     */
    private StopTimes metroInfo = null;
    /**
     * A per-city display type value. It is not a spinner position; typeIndexMap converts one to
     * the other.
     */
    private int displayType = 0;
    /**
     * Both colors stay -1 until onCreate fills them in, which happens before onCreateView builds
     * the bar background from them.
     */
    private int normalColor = -1;
    private int pressedColor = -1;
    private SparseIntArray typeIndexMap = new SparseIntArray();

    /**
     * onCreate reads getArguments() without a null check, so the fragment must be built through
     * this factory.
     */
    public static MetroFragment newInstance(String cityCode) {
        MetroFragment fragment = new MetroFragment();
        Bundle args = new Bundle();
        args.putString("city", cityCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        cityCode = getArguments().getString("city");
        // Without location permission locationProvider stays null, and every later use checks for
        // that.
        if (CommonUtils.hasLocationPermission(getContext())) {
            locationProvider = new LocationTracker(context, true);
        }
        AppSettings settings = new AppSettings(context);
        displayType = settings.getMetroDisplayType(cityCode);
        normalColor = settings.getLightColor();
        pressedColor = ContextCompat.getColor(context, AppResources.ColorRes.app_color_accent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layout.fragment_metro, parent, false);
        metroView = (MetroView) view.findViewById(AppResources.Ids.metro_view);
        metroView.setListener(this);
        progressBar = (ProgressBar) view.findViewById(AppResources.Ids.progress_bar);
        bottomText = (TextView) view.findViewById(AppResources.Ids.text_bottom);
        bottomText.setOnClickListener(this);
        // Hidden until onStopSelected supplies a stop.
        bottomText.setVisibility(View.GONE);
        Drawable background = createBackgroundDrawable();
        CommonUtils.setBackgroundCompat(bottomText, background);
        // Runs after metroView is assigned, because the spinner listener calls
        // metroView.setDisplayType.
        setupTypeSpinner((Spinner) view.findViewById(AppResources.Ids.spinner_type));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationProvider != null) {
            locationProvider.register(this);
        }
        // Polling starts only while the data is not yet loaded. The first check runs immediately
        // (delay 0), then every 1000 ms.
        if (!loaded) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new LocationRefreshTask(), 0, 1000);
        }
        if (metroView != null) {
            metroView.resume();
        }
        // A download is requested on every resume, even after the map has loaded.
        MetroService.startDownload(getContext(), cityCode);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationProvider != null) {
            locationProvider.unregister(this);
        }
        // Cancelled, purged and cleared so the next resume can create a fresh Timer; a cancelled
        // Timer cannot be scheduled again.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        if (metroView != null) {
            metroView.pause();
        }
        // Saves whatever type the spinner last set, so the next onCreate restores it.
        new AppSettings(getContext()).setMetroDisplayType(cityCode, displayType);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Called by the LocationTracker this fragment registered in onResume; each update taps the
        // new position on the map.
        if (metroView != null) {
            if (locationProvider != null) {
                Location location = locationProvider.getLocation();
                metroView.tapAt(location.getLongitude(), location.getLatitude());
            }
        }
    }

    /**
     * A null model means the selection was cleared; the bar is then hidden with no animation.
     */
    @Override
    public void onStopSelected(StopTimes model) {
        metroInfo = model;
        updateBottomText();
        if (model != null) {
            Animation inAnim = AnimationUtils.loadAnimation(getContext(), AppResources.Anims.slide_bottom_in);
            bottomText.startAnimation(inAnim);
        }
    }

    @Override
    public void onClick(View v) {
        if (metroInfo != null) {
            String stopId = metroInfo.id;
            // The Chinese name is shown when the app is in Chinese, otherwise the label;
            // updateBottomText makes the same choice. The language flag is also passed so the
            // dialog requests the page in that language.
            String stopName = AppConfig.isChinese() ? metroInfo.name : metroInfo.label;
            MetroInfoDialog dialog = MetroInfoDialog.newInstance(
                    cityCode, stopId, stopName, AppConfig.isChinese()
            );
            CommonUtils.showDialog(dialog, getFragmentManager(), "fragment_dialog_showmetroinfo");
        }
    }

    /**
     * StateListDrawable matches states in the order they were added. The pressed color must come
     * before the wildcard, or the wildcard would match every state and the pressed color would
     * never show.
     */
    private Drawable createBackgroundDrawable() {
        StateListDrawable results = new StateListDrawable();
        results.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        results.addState(StateSet.WILD_CARD, new ColorDrawable(normalColor));
        return results;
    }

    private void updateBottomText() {
        if (metroInfo != null) {
            String stopName = AppConfig.isChinese() ? metroInfo.name : metroInfo.label;
            bottomText.setText(stopName);
            bottomText.setVisibility(View.VISIBLE);
        } else {
            bottomText.setText("");
            bottomText.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the spinner entries and the position-to-type map for "tpc" and "khc". Any other city
     * code leaves the spinner empty.
     */
    private void setupTypeSpinner(Spinner spinner) {
        Resources res = getResources();
        String[] types = new String[0];
        // typeIndexMap maps a spinner position to a display type
        if (cityCode.equals("tpc")) {
            types = new String[]{
                    res.getString(AppResources.Strings.metro_text_type_tpc_full),
                    res.getString(AppResources.Strings.metro_text_type_tpc_card),
                    res.getString(AppResources.Strings.metro_text_type_tpc_half),
                    res.getString(AppResources.Strings.metro_text_type_tpc_time)};
            // Cleared first because onCreateView, and so this method, can run again for the same
            // fragment instance while the field persists.
            typeIndexMap.clear();
            typeIndexMap.put(0, 0);
            typeIndexMap.put(1, 1);
            typeIndexMap.put(2, 2);
            typeIndexMap.put(3, 3);
        } else if (cityCode.equals("khc")) {
            types = new String[]{
                    res.getString(AppResources.Strings.metro_text_type_khc_full),
                    res.getString(AppResources.Strings.metro_text_type_khc_card),
                    res.getString(AppResources.Strings.metro_text_type_khc_student),
                    res.getString(AppResources.Strings.metro_text_type_khc_half),
                    res.getString(AppResources.Strings.metro_text_type_khc_time)};
            typeIndexMap.clear();
            typeIndexMap.put(0, 0);
            typeIndexMap.put(1, 1);
            // For "khc" the positions and types differ: position 2 maps to type 4, and positions 3
            // and 4 map to types 2 and 3. So choosing the third entry sets displayType to 4.
            typeIndexMap.put(2, 4);
            typeIndexMap.put(3, 2);
            typeIndexMap.put(4, 3);
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
                getContext(), AppResources.Layout.spinner_item_light, types
        );
        adapter.setDropDownViewResource(AppResources.Layout.spinner_item_light);
        spinner.setPromptId(AppResources.Strings.metro_text_type_title);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Returns -1 for a position with no mapping, which is ignored and leaves the
                // current type unchanged.
                int type = typeIndexMap.get(position, -1);
                if (type >= 0) {
                    displayType = type;
                    metroView.setDisplayType(type);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The inverse of typeIndexMap restores the saved type. For "khc", type 2 selects position
        // 3 and type 4 selects position 2. A type with no match leaves the spinner on its first
        // item.
        if (cityCode.equals("tpc")) {
            if (displayType == 0) {
                spinner.setSelection(0);
            } else if (displayType == 1) {
                spinner.setSelection(1);
            } else if (displayType == 2) {
                spinner.setSelection(2);
            } else if (displayType == 3) {
                spinner.setSelection(3);
            }
        } else if (cityCode.equals("khc")) {
            if (displayType == 0) {
                spinner.setSelection(0);
            } else if (displayType == 1) {
                spinner.setSelection(1);
            } else if (displayType == 2) {
                spinner.setSelection(3);
            } else if (displayType == 3) {
                spinner.setSelection(4);
            } else if (displayType == 4) {
                spinner.setSelection(2);
            }
        }
    }

    /**
     * A dialog titled with the stop name that shows the stop's info page in a WebView, built only
     * from its arguments bundle.
     */
    public static class MetroInfoDialog extends DialogFragment {
        /**
         * All inputs go into the arguments bundle, which the framework keeps when it recreates the
         * dialog.
         */
        public static MetroInfoDialog newInstance(
                String city, String sid, String name, boolean isChinese) {
            MetroInfoDialog fragment = new MetroInfoDialog();
            Bundle args = new Bundle();
            args.putString("city", city);
            args.putString("sid", sid);
            args.putString("name", name);
            args.putBoolean("chinese", isChinese);
            fragment.setArguments(args);
            return fragment;
        }

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            Bundle args = getArguments();
            String city = args.getString("city");
            String sid = args.getString("sid");
            String name = args.getString("name");
            boolean isChinese = args.getBoolean("chinese");
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(AppResources.Layout.dialog_webview, null);
            WebView webView = (WebView) view.findViewById(AppResources.Ids.web_view);
            webView.setVerticalScrollBarEnabled(false);
            // The page is always fetched fresh, and scripts are disabled.
            webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.loadUrl(AppConfig.toServer(AppConfig.getMetroHtmlUrl(city, sid, isChinese)));
            // Links open in an external browser
            webView.setWebViewClient(new WebViewClient() {
                // Covers API 21 and later. The older String overload below does the same for
                // earlier versions. Both return true so the WebView itself never navigates away
                // from the info page.
                @TargetApi(21)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    MetroInfoDialog.this.getActivity().startActivity(intent);
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MetroInfoDialog.this.getActivity().startActivity(intent);
                    return true;
                }
            });
            return new AlertDialog.Builder(activity)
                    .setTitle(name)
                    .setView(view)
                    .setPositiveButton(AppResources.Strings.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }

    // Polls until the metro data is available, then loads it into the view.
    private class LocationRefreshTask extends TimerTask {
        /**
         * Runs on the Timer's background thread, once per second, until the cached files exist.
         */
        @Override
        public void run() {
            Context context = getContext();
            if (MetroService.hasCachedMetro(context, cityCode)) {
                // Cancelling from inside its own task is allowed; the current run still finishes
                // the load below.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                    refreshTimer = null;
                }
                File xml = MetroService.getMetroXmlFile(context, cityCode);
                File svg = MetroService.getMetroSvgFile(context, cityCode);
                metroView.loadData(xml, svg);
                // The display type chosen before loading finished is applied once the data is in
                // place.
                metroView.setDisplayType(displayType);
                // Marks the data as loaded so later resumes do not restart polling.
                loaded = true;
                postLocationUpdate();
            }
        }

        /**
         * Moves the location tap and the progress-bar change onto the UI thread. It does nothing
         * when the fragment is no longer attached and getActivity() returns null.
         */
        private void postLocationUpdate() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (metroView != null) {
                            if (locationProvider != null) {
                                Location location = locationProvider.getLocation();
                                // The tracker may not have a fix yet. In that case the map simply
                                // is not tapped.
                                if (location != null) {
                                    metroView.tapAt(location.getLongitude(), location.getLatitude());
                                }
                            }
                        }
                        // The progress bar is hidden once the data has loaded, whether or not a
                        // location was available.
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
