/*
 * Plans public-transport trips between two places and shows the results as cards, a shareable text
 * and map data. A search starts in onClick, which creates a RouteSearchTask: it reads both place
 * inputs on the UI thread, geocodes unknown places in the background, then sends an asynchronous
 * transit directions request whose callback renders the routes through showRoutes, createRouteView
 * and createStepView. The transit mode flags, routing type and shared calendar are read by the
 * request builder and changed by the option and picker dialogs. Options are saved to the
 * "directions" preferences on pause; place inputs are saved each time a request is sent.
 */
package com.weltevio.bustracker.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.maps.DirectionsApi;
import com.google.maps.DirectionsApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.errors.InvalidRequestException;
import com.google.maps.errors.MaxElementsExceededException;
import com.google.maps.errors.NotFoundException;
import com.google.maps.errors.OverDailyLimitException;
import com.google.maps.errors.OverQueryLimitException;
import com.google.maps.errors.RequestDeniedException;
import com.google.maps.errors.ZeroResultsException;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.DirectionsStep;
import com.google.maps.model.TransitMode;
import com.google.maps.model.TransitRoutingPreference;
import com.google.maps.model.TravelMode;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.data.CityNames;
import com.weltevio.bustracker.data.LocationTracker;
import com.weltevio.bustracker.dialogs.MessageDialog;
import com.weltevio.bustracker.drawable.LineDrawable;
import com.weltevio.bustracker.fragments.PlaceFragment;
import com.weltevio.bustracker.models.MapElement;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.widgets.EmptyView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * The activity is also the submit button's click listener, so each press of that button starts a
 * new route search.
 */
public class DirectionsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both formats are static and shared with the picker fragments, which reuse them so the button
     * labels match the format set in onCreate.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd", Locale.getDefault());
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Supplies the device location used to build queries and to replace endpoints when opening the
     * external map. It runs between onResume and onPause.
     */
    private LocationTracker locationTracker;

    private EmptyView emptyView;
    private ProgressBar progressBar;
    private LinearLayout resultLayout;
    private ImageView bottomImage;

    /**
     * Holds the chosen departure date and time. The picker fragments change it in place, and the
     * directions request reads it as the departure time.
     */
    private Calendar calendar;
    private TextView dateButton;
    private TextView timeButton;
    private TextView shareButton;

    private PlaceFragment sourceFragment;
    private PlaceFragment destinationFragment;

    /**
     * Twenty circled numerals used to number lines in the share text. circledNumber maps an index
     * of 0 to 19 onto this array.
     */
    private String[] circledNumbers = {
            "①", "②", "③", "④", "⑤",
            "⑥", "⑦", "⑧", "⑨", "⑩",
            "⑪", "⑫", "⑬", "⑭", "⑮",
            "⑯", "⑰", "⑱", "⑲", "⑳" };

    /**
     * Opens the trip in an external map app with transit mode. When a location is known, any
     * endpoint that isInServiceArea rejects is replaced by the current position. When there is no
     * location, the fragment coordinates are used as they are.
     */
    private void openInMaps() {
        Location location = locationTracker.getLocation();

        double srcLng = sourceFragment.getLongitude();
        double srcLat = sourceFragment.getLatitude();
        double dstLng = destinationFragment.getLongitude();
        double dstLat = destinationFragment.getLatitude();

        if (location != null) {
            if (!isInServiceArea(srcLng, srcLat)) {
                srcLng = location.getLongitude();
                srcLat = location.getLatitude();
            }
            if (!isInServiceArea(dstLng, dstLat)) {
                dstLng = location.getLongitude();
                dstLat = location.getLatitude();
            }
        }

        // Locale.US keeps the decimal point as '.', so a coordinate such as 25.033964 is not
        // written as 25,033964, which would clash with the comma that separates latitude and
        // longitude.
        String format = "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f&mode=transit";
        Uri uri = Uri.parse(String.format(Locale.US, format, srcLat, srcLng, dstLat, dstLng));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.google.android.apps.maps");
        // Fall back to any viewer when the Google Maps app cannot handle it.
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        startActivity(intent);
    }

    /**
     * Builds the two-line card text for a transit step in the app language, for example "Take 307
     * (25 mins , 12 stops)" followed by "A > B". When numStops is 0 the stop count is left out.
     */
    private String describeTransitStep(DirectionsStep step) {
        String stops = "";
        if (step.transitDetails.numStops > 0) {
            stops = " , " + step.transitDetails.numStops +
                    (AppConfig.isChinese() ? " 站" : " stops");
        }
        String format = AppConfig.isChinese()
                ? "搭乘 %s (%s%s)\n%s > %s"
                : "Take %s (%s%s)\n%s > %s";

        return String.format(format, step.transitDetails.line.shortName,
                step.duration.toString(), stops,
                step.transitDetails.departureStop.name,
                step.transitDetails.arrivalStop.name);
    }

    /**
     * Converts the three option flags into the transit mode array for the request, in the fixed
     * order bus, subway, train. With every flag off the array is empty. The loop copies the list
     * into an array sized to match.
     */
    private TransitMode[] transitModes() {
        List<TransitMode> modes = new ArrayList<>();
        if (transitBus) {
            modes.add(TransitMode.BUS);
        }
        if (transitMetro) {
            modes.add(TransitMode.SUBWAY);
        }
        if (transitTrain) {
            modes.add(TransitMode.TRAIN);
        }
        TransitMode[] response = new TransitMode[modes.size()];
        for (int i=0; i<modes.size(); i++) {
            response[i] = modes.get(i);
        }
        return response;
    }

    /**
     * Maps routesType onto a routing preference: 1 is fewer transfers and 2 is less walking. Any
     * other value, including the default 0, returns null, and showResults then sets no preference
     * on the request.
     */
    private TransitRoutingPreference routingPreference() {
        if (routesType == 1) {
            return TransitRoutingPreference.FEWER_TRANSFERS;
        }
        if (routesType == 2) {
            return TransitRoutingPreference.LESS_WALKING;
        }
        return null;
    }

    /**
     * Reports whether the local bus database holds exactly one route with this exact name. Zero or
     * several matches both return false. It opens the database on each call and closes it in
     * finally, even if the query throws.
     */
    private boolean hasSingleRoute(String lineName) {
        BusDatabase database = BusDatabase.getInstance();
        SQLiteDatabase db = database.openDatabase(this);

        try {
            List<Route> routes = database.findRoutesByExactName(db, lineName);

            return (routes.size() == 1);
        } finally {
            db.close();
        }
    }

    /*===========================================================================
        Current AppCompatActivity / Callbacks
    ===========================================================================*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen: the API context, the initial visibility of the result areas, the two
        // place fragments, the saved options and the click handlers for the swap, submit, date,
        // time, options and share buttons.
        super.onCreate(savedInstanceState);

        logPageView("Directions");
        setContentView(AppResources.Layout.activity_directions);
        setActionBarTitleRes(AppResources.Strings.directions_title);

        calendar = Calendar.getInstance();

        // The Directions client waits at most 10 seconds to connect and 10 seconds to read, and
        // sends at most one query per second. Its base URL comes from AppConfig.toServer.
        locationTracker = new LocationTracker(this, false);
        geoApiContext = new GeoApiContext.Builder()
                .apiKey(getString(AppResources.Strings.google_api_server_key))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .queryRateLimit(1)
                .baseUrlOverride(AppConfig.toServer("https://maps.googleapis.com"))
                .build();

        // Results, progress and the bottom image start hidden and the empty view is shown, so the
        // screen displays its empty state until showRoutes changes it.
        resultLayout = (LinearLayout) findViewById(AppResources.Ids.result);
        if (resultLayout != null)
            resultLayout.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(AppResources.Ids.progress_bar);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        emptyView = (EmptyView) findViewById(AppResources.Ids.empty_view);
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setContent(EmptyView.EmptyType.Directions,
                    AppResources.Strings.directions_emtpy_title,
                    AppResources.Strings.directions_emtpy_summary);
        }
        bottomImage = (ImageView) findViewById(AppResources.Ids.id_bottom);
        if (bottomImage != null)
            bottomImage.setVisibility(View.GONE);

        FragmentManager manager = getSupportFragmentManager();
        // The fragment keys "src" and "dst" are set before loadState, so each fragment can read
        // its own entries from the shared preferences file.
        sourceFragment = (PlaceFragment) manager
                .findFragmentById(AppResources.Ids.fragment_src);
        sourceFragment.setKey("src");
        sourceFragment.setHeaderText(AppResources.Strings.directions_text_departure);
        sourceFragment.setHint(AppResources.Strings.directions_text_mylocation);

        destinationFragment = (PlaceFragment) manager
                .findFragmentById(AppResources.Ids.fragment_dst);
        destinationFragment.setKey("dst");
        destinationFragment.setHeaderText(AppResources.Strings.directions_text_destination);
        destinationFragment.setHint(AppResources.Strings.directions_text_mylocation);

        // Restore.
        SharedPreferences pref = getSharedPreferences("directions", MODE_PRIVATE);
        // Every transit mode defaults to on and the routing type defaults to 0 (no preference).
        // onPause writes these same keys back.
        transitBus = pref.getBoolean("transit_bus", true);
        transitMetro = pref.getBoolean("transit_metro", true);
        transitTrain = pref.getBoolean("transit_train", true);
        routesType = pref.getInt("routes_type", 0);
        sourceFragment.loadState(pref);
        destinationFragment.loadState(pref);

        AppSettings settings = new AppSettings(this);
        View topLayout = this.findViewById(AppResources.Ids.id_top);
        if (topLayout != null)
            topLayout.setBackgroundColor(settings.getDarkColor());
        View middleLayout = this.findViewById(AppResources.Ids.id_middle);
        if (middleLayout != null)
            middleLayout.setBackgroundColor(settings.getDarkColor());

        ImageButton switchImageView = (ImageButton) findViewById(AppResources.Ids.image_switch);
        if (switchImageView != null) {
            switchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlaceFragment.swap(sourceFragment, destinationFragment);
                }
            });
        }
        ImageButton submitImageView = (ImageButton) findViewById(AppResources.Ids.image_submit);
        if (submitImageView != null)
            submitImageView.setOnClickListener(this);

        dateButton = (TextView) findViewById(AppResources.Ids.button_date);
        // The labels start at the current date and time, matching the calendar that was created a
        // few lines above.
        dateButton.setText(dateFormat.format(calendar.getTime()));
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the shared calendar and the label to update, so a picked value
                // changes both the request's departure time and the text shown.
                DialogFragment dialogFragment = DatePickerFragment.newInstance(
                        calendar, dateButton);
                CommonUtils.showDialog(dialogFragment, 
                        getSupportFragmentManager(), 
                        "fragment_date_picker");
            }
        });
        timeButton = (TextView) findViewById(AppResources.Ids.button_time);
        timeButton.setText(timeFormat.format(calendar.getTime()));
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialogFragment = TimePickerFragment.newInstance(
                        calendar, timeButton);
                CommonUtils.showDialog(dialogFragment, 
                        getSupportFragmentManager(), 
                        "fragment_time_picker");
            }
        });
        TextView optionsButton = (TextView) findViewById(AppResources.Ids.button_options);
        if (optionsButton != null) {
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment dialogFragment = OptionsDialog.newInstance();
                    CommonUtils.showDialog(dialogFragment,
                            getSupportFragmentManager(),
                            "fragment_options_selector");
                }
            });
        }

        shareButton = (TextView) this.findViewById(AppResources.Ids.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the text that buildShareText last produced. The subject is built from the
                // app name in the app language.
                String dialogTitle = getString(
                        AppResources.Strings.directions_dialog_share_title);
                String shareFormat = AppConfig.isChinese()
                        ? "「%s」路線規劃"
                        : "%s - Directions";
                String shareSubject = String.format(shareFormat,
                        getString(AppResources.Strings.app_name));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(intent, dialogTitle));
            }
        });
    }

    /**
     * Starts location updates each time the screen comes to the foreground. onPause stops them
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        locationTracker.start(null);
    }

    /**
     * Writes the option values before stopping location updates and handing off to the superclass.
     * Place inputs are not saved here; showResults saves them when a search is sent.
     */
    @Override
    protected void onPause() {
        // Save preference.
        SharedPreferences pref = getSharedPreferences("directions", MODE_PRIVATE);
        pref.edit().putBoolean("transit_bus", transitBus)
                    .putBoolean("transit_metro", transitMetro)
                    .putBoolean("transit_train", transitTrain)
                    .putInt("routes_type", routesType)
                    .apply();

        locationTracker.stop(null);

        super.onPause();
    }

    /**
     * Each press replaces routeTask with a new task. The API callbacks compare their task with
     * routeTask, so a result or error from an earlier search that arrives late is dropped and only
     * the latest search updates the screen.
     */
    @Override public void onClick(View v) {
        routeTask = new RouteSearchTask();
        routeTask.execute();
    }

    /*===========================================================================
        Inner Classes
    ===========================================================================*/
    public static class DatePickerFragment extends DialogFragment
                                           implements DatePickerDialog.OnDateSetListener {
        /**
         * References passed in through newInstance. After the fragment is recreated they are null,
         * and onDateSet then takes them from the parent activity.
         */
        private Calendar calendar;
        private TextView textView;

        public static DatePickerFragment newInstance(Calendar calendar, TextView textView) {
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.calendar = calendar;
            fragment.textView = textView;
            return fragment;
        }

        /**
         * The picker opens on today's date rather than on the value already chosen. On API level
         * 11 and above the choice is limited to the range from now to six months ahead.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar minDate = Calendar.getInstance();
            Calendar maxDate = Calendar.getInstance();
            maxDate.add(Calendar.MONTH, 6);

            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
                datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
            }
            return datePickerDialog;
        }

        /**
         * Writes the picked year, month and day into the shared calendar and keeps its hour and
         * minute. When the fields were lost on recreation, it falls back to the activity's
         * calendar and date button.
         */
        @Override public void onDateSet(DatePicker view, int year, int month, int day) {
            if (calendar == null) {
                DirectionsActivity parent = (DirectionsActivity) getActivity();
                calendar = parent.calendar;
                textView = parent.dateButton;
            }
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            textView.setText(dateFormat.format(calendar.getTime()));
        }
    }

    /**
     * Works like DatePickerFragment but for the hour and minute of the shared calendar.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        private Calendar calendar;
        private TextView textView;

        public static TimePickerFragment newInstance(Calendar calendar, TextView textView) {
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.calendar = calendar;
            fragment.textView = textView;
            return fragment;
        }

        /**
         * Opens on the current time in 24-hour mode, not on the time already stored in the
         * calendar.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        /**
         * Sets only the hour and minute, so the date chosen earlier is kept. It uses the same
         * fallback to the parent activity when the fields are null.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (calendar == null) {
                DirectionsActivity parent = (DirectionsActivity) getActivity();
                calendar = parent.calendar;
                textView = parent.timeButton;
            }
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            textView.setText(timeFormat.format(calendar.getTime()));
        }
    }

    /**
     * Click handler for a transit step's row. It opens the local route page for the step's line,
     * starting at the step's departure stop.
     */
    private class StopRouteClickListener implements View.OnClickListener {
        private String lineName;
        private String stopName;

        public StopRouteClickListener(String lineName, String stopName) {
            this.lineName = lineName;
            this.stopName = stopName;
        }

        /**
         * Looks up every route with the exact line name. With several matches it shows a list
         * labelled by city so the user can choose one; with one match it opens that route
         * directly; with none it does nothing. The database is closed in finally.
         */
        @Override
        public void onClick(View v) {
            BusDatabase database = BusDatabase.getInstance();
            SQLiteDatabase db = database.openDatabase(DirectionsActivity.this);
            try {
                final List<Route> routes = database.findRoutesByExactName(db, lineName);
                CharSequence[] items = new CharSequence[routes.size()];
                for (int i=0; i<routes.size(); i++) {
                    // Each label is "[city] line", where the city comes from CityNames.getCityName
                    // applied to the route id.
                    String text = String.format("[%s] %s",
                            CityNames.getCityName(routes.get(i).id), lineName);
                    items[i] = text;
                }

                if (routes.size() > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DirectionsActivity.this)
                            .setTitle(lineName)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    openRoute(routes.get(which));
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(AppResources.Strings.dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else if (routes.size() == 1) {
                    openRoute(routes.get(0));
                }
            } finally {
                db.close();
            }
        }
        
        /**
         * Starts RouteActivity with the route's type, destination and the stop name, and slides
         * the new screen in from the bottom.
         */
        private void openRoute(Route route) {
            Intent intent = new Intent(DirectionsActivity.this, RouteActivity.class);
            intent.putExtra("routeKey", route.type);
            intent.putExtra("routeName", route.destination);
            intent.putExtra("stopName", stopName);
            startActivity(intent);
            overridePendingTransition(AppResources.Anims.slide_bottom_in, AppResources.Anims.hold);
        }
    }

    /*===========================================================================
        Inner Classes / Interfaces (Google API)
    ===========================================================================*/

    private GeoApiContext geoApiContext;
    /**
     * The latest search task. Callbacks from the API thread compare against it to decide whether
     * their results are still current.
     */
    private RouteSearchTask routeTask = null;

    /**
     * Runs one search. onPreExecute and onPostExecute run on the UI thread and doInBackground runs
     * on a worker thread. The actual directions request is sent from showResults and finishes on
     * the API client's own thread.
     */
    private class RouteSearchTask extends AsyncTask<Void, Void, Void> {
        /**
         * After doInBackground these hold either the query text or "lat,lng" strings. A place
         * whose geocoding found nothing is left null.
         */
        private String origin;
        private String destination;
        private boolean hasRouteInputs;
        private int errorResId;
        private String failedInput;

        @Override
        protected void onPreExecute() {
            // The queries are built on the UI thread from the fragments' state. The current
            // location may be null when no fix is available yet.
            Location currentLocation = locationTracker.getLocation();
            origin = sourceFragment.buildQuery(currentLocation);
            destination = destinationFragment.buildQuery(currentLocation);

            // Resets the error state so that nothing from an earlier run carries over.
            hasRouteInputs = true;
            errorResId = -1;
            failedInput = null;
        }

        /**
         * Geocodes only the fragments that report an unknown place. When both places fail,
         * errorResId is the same for both and failedInput ends up holding the destination. An
         * IOException leaves failedInput null, so the dialog shows only the network-type message.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (sourceFragment.isUnknownPlace()) {
                    String newOrigin = geocode(origin);
                    if (newOrigin == null) {
                        hasRouteInputs = false;
                        errorResId = AppResources.Strings.directions_dialog_geocoding_unkown_message;
                        failedInput = origin;
                    }
                    origin = newOrigin;
                }
                if (destinationFragment.isUnknownPlace()) {
                    String newDestination = geocode(destination);
                    if (newDestination == null) {
                        hasRouteInputs = false;
                        errorResId = AppResources.Strings.directions_dialog_geocoding_unkown_message;
                        failedInput = destination;
                    }
                    destination = newDestination;
                }
            } catch (IOException e) {
                hasRouteInputs = false;
                errorResId = AppResources.Strings.directions_dialog_geocoding_error_message;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showResults(result);
        }

        /**
         * Either shows a geocoding error or sends the directions request. It returns early when
         * the activity is finishing, because showing a dialog fragment at that point could fail.
         */
        protected void showResults(Void result) {
            if (DirectionsActivity.this.isFinishing()) {
                // Silently.
                return;
            }

            if (!hasRouteInputs) {
                // Geocoding of an input failed.
                int resId = errorResId > 0
                        ? errorResId
                        : AppResources.Strings.directions_dialog_geocoding_error_message;
                String message = getString(resId);
                if (failedInput != null) {
                    // Adds the input that could not be found on a line of its own, in brackets,
                    // below the message.
                    message = String.format("%s\n(%s)", message, failedInput);
                }
                try {
                    MessageDialog messageDialog = MessageDialog.newInstance(
                            getString(AppResources.Strings.directions_dialog_geocoding_title), message);
                    messageDialog.show(getSupportFragmentManager(), "fragment_message_dialog");
                } catch (Exception exception) {
                    // Silently.
                }
            } else {
                // Perform an asynchronous request
                DirectionsApiRequest request = DirectionsApi.getDirections(geoApiContext, origin, destination);

                // Asks for transit routes in the Taiwan region, with alternatives, in Traditional
                // Chinese or US English depending on the app language. The departure time is taken
                // from the shared calendar when the search is sent.
                request.mode(TravelMode.TRANSIT)
                        .transitMode(transitModes())
                        .region("tw")
                        .language(AppConfig.isChinese() ? "zh-tw" : "en-US")
                        .departureTime(calendar.getTime().toInstant())
                        .alternatives(true);

                TransitRoutingPreference preference = routingPreference();
                if (preference != null) {
                    request.transitRoutingPreference(preference);
                }

                // Captures this task so the callbacks can check whether a newer search has
                // replaced it.
                final RouteSearchTask     task = this;
                // Setting the callback sends the request asynchronously. onResult and onFailure
                // run on the client's thread, so both post their work to the UI thread.
                request.setCallback(new PendingResult.Callback<DirectionsResult>() {
                            @Override
                            public void onResult(DirectionsResult result) {
                                handleRoutes(result.routes);
                            }

                            public void handleRoutes(final DirectionsRoute[] routes) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (task == routeTask) {
                                            showRoutes(routes);
                                            invalidateOptionsMenu();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(final Throwable throwable) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Maps the failure type to a message. Unknown types keep
                                        // the generic message. Daily or per-second quota errors
                                        // show the open-map dialog instead, which offers the
                                        // external map app as another way to get directions.
                                        if (task == routeTask) {
                                            int messageId = AppResources.Strings.directions_dialog_error_unkown_error;
                                            boolean openMap = false;
                                            if (throwable instanceof IOException) {
                                                messageId = AppResources.Strings.directions_dialog_error_network_error;
                                            } else if (throwable instanceof InvalidRequestException) {
                                                // Invalid request sent to the Directions API server.
                                                messageId = AppResources.Strings.directions_dialog_error_invalid_request;
                                            } else if (throwable instanceof MaxElementsExceededException) {
                                                messageId = AppResources.Strings.directions_dialog_error_max_waypoints_exceed;
                                            } else if (throwable instanceof NotFoundException) {
                                                messageId = AppResources.Strings.directions_dialog_error_not_found;
                                            } else if (throwable instanceof OverDailyLimitException) {
                                                messageId = AppResources.Strings.directions_dialog_error_over_query_limit;
                                                openMap = true;
                                            } else if (throwable instanceof OverQueryLimitException) {
                                                messageId = AppResources.Strings.directions_dialog_error_over_query_limit;
                                                openMap = true;
                                            } else if (throwable instanceof RequestDeniedException) {
                                                messageId = AppResources.Strings.directions_dialog_error_request_denied;
                                            } else if (throwable instanceof ZeroResultsException) {
                                                // Zero results found.
                                                messageId = AppResources.Strings.directions_dialog_error_zero_result;
                                            }

                                            try {
                                                if (!openMap) {
                                                    String message = getString(messageId);
                                                    MessageDialog messageDialog = MessageDialog.newInstance(
                                                            getString(AppResources.Strings.directions_dialog_error_title), message);
                                                    messageDialog.show(getSupportFragmentManager(), "fragment_message_dialog");
                                                } else {
                                                    // Offer to open the map app instead.
                                                    DialogFragment dialogFragment = OpenMapDialog.newInstance();
                                                    CommonUtils.showDialog(dialogFragment,
                                                            getSupportFragmentManager(),
                                                            "fragment_openmap_dialog");
                                                }
                                                progressBar.setVisibility(View.GONE);
                                            } catch (Exception exception) {
                                                // Silently.
                                            }
                                        }
                                    }
                                });
                            }
                        });
                // Runs on the UI thread right after the request is sent, before any posted
                // callback can run. This saves the place inputs, clears old result cards, shows
                // progress and hides sharing until new routes arrive.
                SharedPreferences pref = getSharedPreferences("directions", MODE_PRIVATE);
                sourceFragment.saveState(pref);
                destinationFragment.saveState(pref);

                resultLayout.removeAllViews();
                progressBar.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.GONE);
            }
        }

        /**
         * Returns the first of up to 10 geocoder matches as "lat,lng" with six decimals and a '.'
         * separator, for example "25.033964,121.564468". It returns null when nothing matches, and
         * IOException from the geocoder is passed to the caller.
         */
        private String geocode(String searchKeyword) throws IOException {
            String response = null;
            Geocoder geoCoder = new Geocoder(DirectionsActivity.this);
            List<Address> results = geoCoder.getFromLocationName(searchKeyword, 10);
            if (results.size() > 0) {
                Address address = results.get(0);
                response = String.format(Locale.US, "%f,%f",
                        address.getLatitude(), address.getLongitude());
            }

            return response;
        }
    }

    /**
     * Option values edited by OptionsDialog, saved in onPause, and read by transitModes and
     * routingPreference.
     */
    private boolean transitBus;
    private boolean transitMetro;
    private boolean transitTrain;
    private int routesType;
    /**
     * Text for the share intent. It is rebuilt by buildShareText whenever at least one route is
     * rendered.
     */
    private String shareText;

    /**
     * Adds one card per route. If building a card throws, that route is skipped and left out of
     * the share text. When no route can be shown, the empty view and a zero-result dialog appear.
     * Progress is hidden in both cases.
     */
    private void showRoutes(DirectionsRoute[] routes) {
        LayoutInflater inflater = LayoutInflater.from(this);

        List<DirectionsRoute> usedRoutes = new ArrayList<>();
        for (DirectionsRoute route : routes) {
            try {
                View routeView = createRouteView(inflater, resultLayout, route);
                resultLayout.addView(routeView);

                usedRoutes.add(route);
            } catch (Exception exception) {
                // Skip this route.
            }
        }

        if (usedRoutes.size() > 0) {
            buildShareText(usedRoutes);

            resultLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            bottomImage.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, AppResources.Anims.bounce);
            shareButton.startAnimation(animation);
        } else {
            resultLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            bottomImage.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

            try {
                String message = getString(AppResources.Strings.directions_dialog_error_zero_result);
                MessageDialog messageDialog = MessageDialog.newInstance(
                        getString(AppResources.Strings.directions_dialog_error_title), message);
                messageDialog.show(getSupportFragmentManager(), "fragment_message_dialog");
            } catch (Exception exception) {
                // Silently.
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    private View createRouteView(LayoutInflater inflater, ViewGroup parent, DirectionsRoute route) {
        View view = inflater.inflate(AppResources.Layout.directions_route, parent, false);
        DirectionsLeg leg = route.legs[0];

        // Title: departure time - arrival time (duration)
        TextView titleText = (TextView) view.findViewById(AppResources.Ids.text_title);
        String text;
        // When the leg has no departure time, the current time is shown instead. A missing arrival
        // time repeats the departure time, giving a title such as "08:15 - 08:15 (47 mins)".
        String depTime = new DateTime().toString("HH:mm");
        if (leg.departureTime != null) {
            depTime = leg.departureTime.format(DateTimeFormatter.ofPattern("HH:mm"));
        }
        String arvTime = depTime;
        if (leg.arrivalTime != null) {
            arvTime = leg.arrivalTime.format(DateTimeFormatter.ofPattern("HH:mm"));
        }
        text = String.format("%s - %s (%s)", depTime, arvTime, leg.duration.toString());
        titleText.setText(text);

        // Steps
        LinearLayout stepListLayout = (LinearLayout) view.findViewById(AppResources.Ids.layout_steps_list);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // The rows are added in order: start address, each step in sequence, then end address.
        // Every row fills the width and wraps its height.
        View stepView = createEndView(inflater, stepListLayout, leg.startAddress);
        stepListLayout.addView(stepView, layoutParams);

        for (int i = 0; i < leg.steps.length; i ++) {
            DirectionsStep step = leg.steps[i];
            stepView = createStepView(inflater, stepListLayout, step);
            stepListLayout.addView(stepView, layoutParams);
        }
        stepView = createEndView(inflater, stepListLayout, leg.endAddress);
        stepListLayout.addView(stepView, layoutParams);

        // Copyrights
        TextView copyrightText = (TextView) view.findViewById(AppResources.Ids.text_copyrights);
        copyrightText.setText(route.copyrights);

        // Map icon
        IconDrawable drawable = new IconDrawable(this, MaterialIcons.md_directions)
                .colorRes(AppResources.ColorRes.app_color_accent)
                .sizeDp(28);

        // Map button
        final ArrayList<MapElement> elements = buildMapElements(route);
        ImageButton mapButton = (ImageButton) view.findViewById(AppResources.Ids.text_map);
        mapButton.setImageDrawable(drawable);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DirectionsActivity.this, DirectionsMapActivity.class);
                intent.putParcelableArrayListExtra("elements", elements);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Builds one step row with text and an icon chosen by travel mode. A travel mode or vehicle
     * type not covered by the switch leaves the text or icon null, and that view is then left
     * unchanged.
     */
    private View createStepView(LayoutInflater inflater, ViewGroup parent, DirectionsStep step) {
        View view = inflater.inflate(AppResources.Layout.directions_step, parent, false);
        String text = null;
        IconDrawable iconDrawable = null;

        LineDrawable lineDrawable = new LineDrawable(this);
        lineDrawable.setColor(AppResources.ColorRes.purple).setStrokeWidth(2.0F);

        ImageView headerImage = (ImageView) view.findViewById(AppResources.Ids.image_header);
        headerImage.setImageDrawable(lineDrawable);

        switch (step.travelMode) {
            case DRIVING:
                text = String.format("%s (%s)", step.htmlInstructions, step.duration.toString());
                iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_car)
                        .colorRes(AppResources.ColorRes.dark_blue_grey);
                break;

            case WALKING:
                text = String.format("%s (%s)", step.htmlInstructions, step.duration.toString());
                iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_walk)
                        .colorRes(AppResources.ColorRes.dark_blue_grey);
                break;

            case BICYCLING:
                text = String.format("%s (%s)", step.htmlInstructions, step.duration.toString());
                iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_bicycle)
                        .colorRes(AppResources.ColorRes.dark_blue_grey);
                break;

            case TRANSIT:
                // Transit steps use the shared two-line description. Their icon depends on the
                // vehicle type: for example TRAM, FERRY and MONORAIL map to the train icon,
                // METRO_RAIL maps to the subway icon and SHARE_TAXI maps to the car icon.
                text = describeTransitStep(step);

                switch (step.transitDetails.line.vehicle.type) {

                    case TRAM:
                        iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;

                    case BUS:
                    case INTERCITY_BUS:
                    case TROLLEYBUS:
                        iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_bus);
                        break;

                    case RAIL:
                    case COMMUTER_TRAIN:
                    case HIGH_SPEED_TRAIN:
                        iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;

                    case SUBWAY:
                        iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_subway);
                        break;

                    case MONORAIL:
                        iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;

                    case HEAVY_RAIL:
                        iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;

                    case METRO_RAIL:
                        iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_subway);
                        break;

                    case SHARE_TAXI:
                        iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_car);
                        break;

                    case FERRY:
                    case CABLE_CAR:
                    case GONDOLA_LIFT:
                    case FUNICULAR:
                        iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;
                }
                // The colour is applied after the switch because the transit cases create their
                // icons without one.
                if (iconDrawable != null) {
                    iconDrawable.colorRes(AppResources.ColorRes.dark_blue_grey);
                }
                break;

            case UNKNOWN:
                text = String.format("%s (%s)", step.htmlInstructions, step.duration.toString());
                iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_arrow_dropright_circle)
                        .colorRes(AppResources.ColorRes.dark_blue_grey);
                break;
        }

        if (text != null) {
            TextView textView = (TextView) view.findViewById(AppResources.Ids.text_content);
            textView.setText(text);
        }

        if (iconDrawable != null) {
            ImageView iconView = (ImageView) view.findViewById(AppResources.Ids.image_transit);
            iconDrawable.sizeDp(24);
            iconView.setImageDrawable(iconDrawable);
        }

        // A transit row becomes clickable only when its line name matches exactly one route in the
        // local database. This runs one database query per transit step while the card is built.
        if (step.travelMode == TravelMode.TRANSIT &&
                step.transitDetails.line != null &&
                hasSingleRoute(step.transitDetails.line.shortName)) {
            // Render the exit button.
            IconDrawable exitDrawable = new IconDrawable(this, IoniconsIcons.ion_android_exit)
                    .colorRes(AppResources.ColorRes.app_color_accent)
                    .sizeDp(24);
            ImageView exitView = (ImageView) view.findViewById(AppResources.Ids.image_info);
            exitView.setImageDrawable(exitDrawable);
            exitView.setVisibility(View.VISIBLE);

            View contentView = view.findViewById(AppResources.Ids.layout_content);
            contentView.setBackgroundResource(AppResources.DrawableRes.listitem_selected);
            // The click handler carries the line name and the departure stop, so the route page
            // can open at the stop where the rider boards.
            contentView.setOnClickListener(new StopRouteClickListener(
                    step.transitDetails.line.shortName,
                    step.transitDetails.departureStop.name));
        }
        return view;
    }

    /**
     * Builds the start or end row with a purple pin and the address text from the leg.
     */
    private View createEndView(LayoutInflater inflater, ViewGroup parent, String text) {
        View view = inflater.inflate(AppResources.Layout.directions_end, parent, false);

        IconDrawable iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_pin)
                .colorRes(AppResources.ColorRes.purple)
                .sizeDp(24);
        ImageView iconView = (ImageView) view.findViewById(AppResources.Ids.image_transit);
        iconView.setImageDrawable(iconDrawable);

        TextView textView = (TextView) view.findViewById(AppResources.Ids.text_content);
        textView.setText(text);

        return view;
    }

    /**
     * Builds the plain-text summary of all rendered routes. The headings are always in Chinese,
     * while the stop-count suffix follows the app language. Missing times become empty strings
     * here, unlike on the cards.
     */
    private void buildShareText(List<DirectionsRoute> routes) {
        shareText = null;
        if (routes.size() != 0) {
            StringBuilder sb = new StringBuilder();

            String departureName = orMyLocation(sourceFragment.getPlaceText());
            String destinationName = orMyLocation(destinationFragment.getPlaceText());

            sb.append("====================\n");
            sb.append(getString(AppResources.Strings.app_name)).append(" 路線規劃\n");
            sb.append("起點: ").append(departureName).append("\n");
            sb.append("終點: ").append(destinationName).append("\n");
            sb.append("by Google Directions API\n");
            sb.append("====================\n");

            for (int i=0; i<routes.size(); i++) {
                DirectionsRoute route = routes.get(i);
                DirectionsLeg leg = route.legs[0];

                String depTime = "";
                if (leg.departureTime != null) {
                    depTime = leg.departureTime.format(DateTimeFormatter.ofPattern("HH:mm"));
                }
                String arvTime = "";
                if (leg.arrivalTime != null) {
                    arvTime = leg.arrivalTime.format(DateTimeFormatter.ofPattern("HH:mm"));
                }
                String title = String.format("%s - %s (%s)",
                        depTime, arvTime,
                        leg.duration.toString());

                sb.append("\n====================\n");
                sb.append("*** 方案 ").append(i + 1).append("\n");
                sb.append(title).append("\n\n");

                // Numbering: the start line uses ① (index 0), each included step takes the next
                // number and the end takes the one after that. For three steps this gives ① start,
                // ②③④ for the steps and ⑤ for the end.
                int step = 1;
                sb.append(circledNumber(0)).append(" 起點: ")
                        .append(departureName).append("\n");
                for (int j=0; j<leg.steps.length; j++) {
                    DirectionsStep directionStep = leg.steps[j];
                    String content = null;
                    switch (directionStep.travelMode) {
                        case DRIVING:
                            content = String.format(" %s (%s)", directionStep.htmlInstructions,
                                    directionStep.duration.toString());
                            break;
                        case WALKING:
                            content = String.format(" %s (%s)", directionStep.htmlInstructions,
                                    directionStep.duration.toString());
                            break;
                        case BICYCLING:
                            content = String.format(" %s (%s)", directionStep.htmlInstructions,
                                    directionStep.duration.toString());
                            break;
                        case TRANSIT:
                            String stops = "";
                            if (directionStep.transitDetails.numStops > 0) {
                                stops = " , " + directionStep.transitDetails.numStops +
                                        (AppConfig.isChinese() ? " 站" : " stops");
                            }
                            String format = " 搭乘 %s (%s%s)\n\u3000 %s > %s";
                            content = String.format(format, directionStep.transitDetails.line.shortName,
                                    directionStep.duration.toString(), stops,
                                    directionStep.transitDetails.departureStop.name,
                                    directionStep.transitDetails.arrivalStop.name);
                            break;
                        case UNKNOWN:
                            content = String.format("● %s (%s)", directionStep.htmlInstructions,
                                    directionStep.duration.toString());
                            break;
                    }
                    // A step whose travel mode is not listed produces no line and uses up no
                    // number.
                    if (content != null) {
                        sb.append(circledNumber(step++)).append(content).append("\n");
                    }
                }
                // Past index 19, circledNumber returns an ideographic space instead of a numeral.
                sb.append(circledNumber(step++)).append(" 終點: ")
                        .append(destinationName).append("\n");
                sb.append("====================\n");
            }

            shareText = sb.toString();
        }
    }

    /**
     * Flattens the first leg into map elements: a start marker before the first step, then for
     * each step its polyline followed by a marker at its end point. The final marker is the end
     * marker and the others have empty text. For n steps the list holds 2n+1 elements, so three
     * steps give seven, and a leg with no steps gives an empty list.
     */
    private ArrayList<MapElement> buildMapElements(DirectionsRoute route) {
        ArrayList<MapElement> elements = new ArrayList<>();
        DirectionsLeg leg = route.legs[0];
        for (int i = 0; i < leg.steps.length; i ++) {
            DirectionsStep step = leg.steps[i];

            // Add start marker.
            if (i == 0) {
                String locationText = (AppConfig.isChinese() ? "起點：" : "Depa:") +
                        orMyLocation(sourceFragment.getPlaceText());
                elements.add(new MapElement(locationText, 0, step.startLocation.lng, step.startLocation.lat));
            }

            // Non-transit steps keep the text "instruction (duration)". Transit steps replace it
            // with the line and arrival stop, and an unlisted travel mode keeps light gray.
            String text = String.format("%s (%s)", step.htmlInstructions, step.duration.toString());
            int colorRes = AppResources.ColorRes.light_gray;
            switch (step.travelMode) {

                case DRIVING:
                    colorRes = AppResources.ColorRes.dark_gray;
                    break;

                case WALKING:
                    colorRes = AppResources.ColorRes.green;
                    break;

                case BICYCLING:
                    colorRes = AppResources.ColorRes.brown;
                    break;

                case TRANSIT:
                    colorRes = AppResources.ColorRes.light_blue;
                    String format = AppConfig.isChinese() ? "搭乘 %s \n往 %s" : "Take %s \nto %s";
                    text = String.format(format, step.transitDetails.line.shortName,
                            step.transitDetails.arrivalStop.name);
                    break;

                case UNKNOWN:
                    colorRes = AppResources.ColorRes.dark_gray;
                    break;
            }

            // Add leg.
            elements.add(new MapElement(text, resolveColor(colorRes), step.polyline.getEncodedPath()));

            // Add end marker.
            if (i == leg.steps.length - 1) {
                String locationText = (AppConfig.isChinese() ? "終點：" : "Dest:") +
                        orMyLocation(destinationFragment.getPlaceText());
                elements.add(new MapElement(locationText, 1,
                        step.endLocation.lng, step.endLocation.lat));
            } else {
                elements.add(new MapElement("", 2,
                        step.endLocation.lng, step.endLocation.lat));
            }
        }
        return elements;
    }

    /**
     * Returns the numeral for an index of 0 to 19, and an ideographic space for any other index,
     * including negative ones.
     */
    private String circledNumber(int i) {
        return (i >= 0 && i < circledNumbers.length) ? circledNumbers[i] : "\u3000";
    }

    /**
     * Null or empty place text is replaced by a fixed location label, so the share text and the
     * map markers always show a name.
     */
    private String orMyLocation(String name) {
        if (name == null || name.length() == 0) {
            return "我的位置";
        }
        return name;
    }

    /**
     * Shown after a quota error. Choosing yes closes the dialog and calls the activity's
     * openInMaps.
     */
    public static class OpenMapDialog extends DialogFragment {
        public static OpenMapDialog newInstance() {
            OpenMapDialog fragment = new OpenMapDialog();
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(AppResources.Strings.directions_dialog_openmap_title)
                    .setMessage(AppResources.Strings.directions_dialog_openmap_message)
                    .setPositiveButton(AppResources.Strings.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();

                            DirectionsActivity parent = (DirectionsActivity) getActivity();
                            parent.openInMaps();
                        }
                    })
                    .setNegativeButton(AppResources.Strings.dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Edits the activity's option fields directly. Every checkbox and radio change takes effect at
     * once, and the OK button only closes the dialog. The new values apply to the next search and
     * are saved on pause.
     */
    public static class OptionsDialog extends DialogFragment {
        public static OptionsDialog newInstance() {
            OptionsDialog fragment = new OptionsDialog();
            return fragment;
        }

        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final DirectionsActivity parent = (DirectionsActivity) getActivity();

            LayoutInflater inflater = LayoutInflater.from(parent);
            // Inflating with no parent matches what AlertDialog.setView expects, which is why the
            // InflateParams lint warning is suppressed.
            View contentView = inflater.inflate(AppResources.Layout.dialog_directions_options, null);

            CheckBox checkBox;
            checkBox = (CheckBox) contentView.findViewById(AppResources.Ids.checkbox_bus);
            checkBox.setChecked(parent.transitBus);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    parent.transitBus = isChecked;
                }
            });

            checkBox = (CheckBox) contentView.findViewById(AppResources.Ids.checkbox_metro);
            checkBox.setChecked(parent.transitMetro);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    parent.transitMetro = isChecked;
                }
            });

            checkBox = (CheckBox) contentView.findViewById(AppResources.Ids.checkbox_train);
            checkBox.setChecked(parent.transitTrain);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    parent.transitTrain = isChecked;
                }
            });

            RadioGroup radioGroup = (RadioGroup) contentView.findViewById(AppResources.Ids.radio_routes);
            // The radio selection starts from routesType using the same 0, 1 and 2 values that
            // routingPreference reads. Any other value leaves no button checked.
            if (parent.routesType == 0) {
                radioGroup.check(AppResources.Ids.radio_best);
            } else if (parent.routesType == 1) {
                radioGroup.check(AppResources.Ids.radio_fewer_transfer);
            } else if (parent.routesType == 2) {
                radioGroup.check(AppResources.Ids.radio_less_walking);
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Each radio id is written back as the matching routesType value, so the
                    // dialog and routingPreference stay consistent.
                    if (checkedId == AppResources.Ids.radio_best) {
                        parent.routesType = 0;
                    } else if (checkedId == AppResources.Ids.radio_fewer_transfer) {
                        parent.routesType = 1;
                    } else if (checkedId == AppResources.Ids.radio_less_walking) {
                        parent.routesType = 2;
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(parent)
                    .setTitle(AppResources.Strings.directions_dialog_options_title)
                    .setView(contentView)
                    .setPositiveButton(AppResources.Strings.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }
}
