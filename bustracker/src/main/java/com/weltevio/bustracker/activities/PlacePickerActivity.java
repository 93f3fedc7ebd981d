/*
 * Lets the user pick a place, either from saved history or from Google Places autocomplete
 * results, and returns the choice to the calling activity. History is loaded from PlaceStore into
 * mPlacesBackup, and mPlaces is what the list adapter shows. While both fields point to the same
 * list object, the list is in history mode, with delete and copy buttons on each row. A search
 * replaces mPlaces with a new list of predictions, and clearing the input restores the history.
 * Tapping any row saves that place to the store, puts its name and id in the result intent and
 * finishes.
 */
package com.weltevio.bustracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.PlacesApi;
import com.google.maps.errors.InvalidRequestException;
import com.google.maps.errors.MaxElementsExceededException;
import com.google.maps.errors.NotFoundException;
import com.google.maps.errors.OverDailyLimitException;
import com.google.maps.errors.OverQueryLimitException;
import com.google.maps.errors.RequestDeniedException;
import com.google.maps.errors.ZeroResultsException;
import com.google.maps.model.AutocompletePrediction;
import com.google.maps.model.LatLng;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.dialogs.MessageDialog;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.PlaceStore;
import com.weltevio.bustracker.models.Place;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.widgets.EmptyView;
import com.weltevio.bustracker.widgets.EnhancedEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the listener for the search button, list row taps and text changes of the search input,
 * so onClick is shared by the button and the Enter key.
 */
public class PlacePickerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, EnhancedEditText.QueryListener {
    private PlaceAdapter mAdapter;
    private GoogleApiClient mApiClient;
    private GeoApiContext geoApiContext;
    private EnhancedEditText mSearchInput;
    private ProgressBar mProgressBar;
    private EmptyView mEmptyView;

    /**
     * The list the adapter reads; it is either the same object as mPlacesBackup (history) or a
     * list built from search results.
     */
    private List<Place> mPlaces;
    /**
     * The history list shown while the query is empty; getView compares references, not contents,
     * against this field to pick the row style.
     */
    private List<Place> mPlacesBackup;

    private PlaceStore placeStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_placepicker);
        String title = getIntent().getStringExtra("purpose");
        setActionBarTitle(title);

        // The client allows 10 seconds each to connect and read, and at most one query per second.
        // Requests go to whatever base URL AppConfig.toServer returns for the Maps host.
        geoApiContext = new GeoApiContext.Builder()
                .apiKey(getString(AppResources.Strings.google_api_server_key))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .queryRateLimit(1)
                .baseUrlOverride(AppConfig.toServer("https://maps.googleapis.com"))
                .build();

        // The Play Services client is created only when the services are available; onStart and
        // onStop check it for null.
        if (CommonUtils.isPlayServicesAvailable(this)) {
            mApiClient = new GoogleApiClient.Builder(this).addApi(Places.GEO_DATA_API).build();
        }
        AppSettings settings = new AppSettings(this);
        View top = findViewById(AppResources.Ids.id_top);
        if (top != null) {
            top.setBackgroundColor(settings.getDarkColor());
        }

        placeStore = new PlaceStore(this);
        // The stored places are copied into new Place objects in a new list, so edits here act on
        // a separate list, and the store is changed only through its own methods.
        mPlaces = copyPlaces(placeStore.getPlaces());
        // Sharing one reference puts the list in history mode from the start.
        mPlacesBackup = mPlaces;

        mSearchInput = (EnhancedEditText) findViewById(AppResources.Ids.edit_place);
        if (mSearchInput != null) {
            mSearchInput.setListener(this);
            mSearchInput.setOnKeyListener(new View.OnKeyListener() {
                @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter starts the same search as the button; the ACTION_DOWN check keeps one
                    // key press from firing twice, once on press and once on release.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        onClick(mSearchInput);
                        return true;
                    }
                    return false;
                }
            });
        }
        mProgressBar = (ProgressBar) findViewById(AppResources.Ids.progress_bar);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        mEmptyView = (EmptyView) findViewById(AppResources.Ids.empty_view);
        if (mEmptyView != null) {
            // The empty view appears only when there is no saved history at start.
            mEmptyView.setVisibility(mPlaces.size() == 0 ? View.VISIBLE : View.GONE);
            mEmptyView.setContent(EmptyView.EmptyType.Search,
                    AppResources.Strings.placepicker_emtpy_title,
                    AppResources.Strings.placepicker_emtpy_summary);
        }

        Icon icon = IoniconsIcons.ion_android_search;
        IconDrawable drawable = new IconDrawable(this, icon);
        drawable.colorRes(AppResources.ColorRes.white).sizeDp(32);
        ImageButton button = (ImageButton) findViewById(AppResources.Ids.button_go);
        if (button != null) {
            button.setImageDrawable(drawable);
            button.setOnClickListener(this);
        }

        mAdapter = new PlaceAdapter();
        ListView listView = (ListView) findViewById(AppResources.Ids.list_view);
        if (listView != null) {
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(this);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        if (mApiClient != null) {
            mApiClient.connect();
        }
    }

    @Override protected void onStop() {
        if (mApiClient != null) {
            mApiClient.disconnect();
        }
        super.onStop();
    }

    @Override public void onClick(View view) {
        // The view argument is ignored, so the Enter key handler can pass the input itself.
        final String query = mSearchInput.getText().toString();

        // An empty query sends no request and leaves the list as it is.
        if (query.length() == 0) {
            return;
        }
        hideKeyboard();

        mProgressBar.setVisibility(View.VISIBLE);
        // These coordinates are the default bias centre, replaced by a city centre when AppConfig
        // selects one of the two cities.
        double lat = 23.5;
        double lng = 121.0;

        if (AppConfig.isTaipei()) {
            lat = 25.047920;
            lng = 121.517080;
        } else if (AppConfig.isTaichung()) {
            lat = 24.136840;
            lng = 120.685000;
        }

        // Results are biased toward the chosen centre within 300000 metres (300 km). The language
        // follows the app's Chinese setting.
        PendingResult<AutocompletePrediction[]> request = PlacesApi.queryAutocomplete(geoApiContext, query)
                .location(new LatLng(lat, lng))
                .radius(300000)
                .language(AppConfig.isChinese() ? "zh-tw" : "en-US");

        // The callback runs on the client library's thread. So both the success path and showError
        // post their view changes to the UI thread.
        request.setCallback(new PendingResult.Callback<AutocompletePrediction[]>() {
            @Override public void onResult(AutocompletePrediction[] result) {
                final List<Place> places = new ArrayList<>();
                // Predictions that describePrediction rejects (null name) are left out, so the
                // list can be shorter than the result array.
                for (AutocompletePrediction prediction : result) {
                    final String name = describePrediction(prediction, query);
                    if (name != null) {
                        places.add(new Place(name, prediction.placeId));
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        showResults(places);
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override public void onFailure(Throwable e) {
                showError(e);
            }
        });
    }

    /**
     * Maps the failure type to a message in a dialog; both quota exceptions share the
     * over-query-limit text. Any other type, including other runtime errors, gets the
     * unknown-error text.
     */
    private void showError(final Throwable error) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                int errorMessage = AppResources.Strings.directions_dialog_error_unkown_error;
                if (error instanceof IOException) {
                    errorMessage = AppResources.Strings.directions_dialog_error_network_error;
                } else if (error instanceof InvalidRequestException) {
                    errorMessage = AppResources.Strings.directions_dialog_error_invalid_request;
                } else if (error instanceof MaxElementsExceededException) {
                    errorMessage = AppResources.Strings.directions_dialog_error_max_waypoints_exceed;
                } else if (error instanceof NotFoundException) {
                    errorMessage = AppResources.Strings.directions_dialog_error_not_found;
                } else if (error instanceof OverDailyLimitException) {
                    errorMessage = AppResources.Strings.directions_dialog_error_over_query_limit;
                } else if (error instanceof OverQueryLimitException) {
                    errorMessage = AppResources.Strings.directions_dialog_error_over_query_limit;
                } else if (error instanceof RequestDeniedException) {
                    errorMessage = AppResources.Strings.directions_dialog_error_request_denied;
                } else if (error instanceof ZeroResultsException) {
                    errorMessage = AppResources.Strings.directions_dialog_error_zero_result;
                }
                // Any exception while building or showing the dialog is swallowed. The progress
                // bar is hidden only if the dialog is shown.
                try {
                    MessageDialog dialog = MessageDialog
                            .newInstance(getString(AppResources.Strings.placepicker_dialog_error_title), getString(errorMessage));
                    CommonUtils.showDialog(dialog, getSupportFragmentManager(), "fragment_dialog_message");
                    mProgressBar.setVisibility(View.GONE);
                } catch (Exception exception) {
                    // ignored
                }
            }
        });
    }

    @Override public void onQueryChanged(String text) {
        // Only a fully cleared input restores history; typing text alone never queries or filters.
        if (mAdapter != null && text.length() == 0) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Reassigning the shared reference puts getView back in history mode.
                    mPlaces = mPlacesBackup;
                    mAdapter.notifyDataSetChanged();
                    mEmptyView.setVisibility(mPlaces.size() == 0 ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes mPlaces, so the tapped row maps to a history entry or a search result
        // depending on the current mode.
        final Place place = mPlaces.get(position);
        // The chosen place, including a search result, is added to the stored history before
        // returning.
        placeStore.addPlace(place);

        final Intent intent = new Intent();
        intent.putExtra("name", place.name);
        // The place id goes out under "placeId" from the Place's address field, which holds the
        // prediction's placeId for search results.
        intent.putExtra("placeId", place.address);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds a new list of new Place objects with the same name and address; an empty input gives
     * an empty list.
     */
    private List<Place> copyPlaces(List<Place> input) {
        final List<Place> output = new ArrayList<>();
        for (Place place : input) {
            output.add(new Place(place.name, place.address));
        }
        return output;
    }

    private void showResults(List<Place> places) {
        // The new list is a different object from mPlacesBackup, so rows render in result mode
        // with no delete or copy buttons.
        mPlaces = places;

        // When nothing matched, the typed text is offered as a single entry with a null address,
        // so the user can still pick it. As a result the empty view stays hidden after any
        // completed search.
        if (mPlaces.size() == 0) {
            String original = mSearchInput.getText().toString();
            mPlaces.add(new Place(original, null));
            CommonUtils.showToast(this, AppResources.Strings.placepicker_toast_noresult);
        }
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(mPlaces.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void hideKeyboard() {
        // This does nothing when no view holds focus, because the window token comes from the
        // focused view.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            mSearchInput.clearFocus();
        }
    }

    /**
     * Returns the label for a prediction, or null to drop it. Predictions without a placeId are
     * dropped, as are descriptions beginning with either of the two prefixes checked below. Only
     * the Chinese language setting rewrites the name.
     */
    private String describePrediction(AutocompletePrediction prediction, String query) {
        String name = prediction.description;
        if (prediction.placeId == null || name.startsWith("中國") || name.startsWith("中国")) {
            return null;
        }

        if (AppConfig.isChinese()) {
            String[] types = prediction.types;

            boolean geocode = false;
            for (String type : types) {
                if (type.equals("geocode")) {
                    geocode = true;
                    break;
                }
            }

            // Geocode results with several terms are rebuilt from their terms in reverse order.
            // For example, terms [A, B, C] become "CBA". If the first term is one of the two
            // country forms, index 1 skips it, so [台灣, X, Y] becomes "YX".
            if (geocode && prediction.terms.length > 1) {
                AutocompletePrediction.Term[] terms = prediction.terms;
                StringBuilder builder = new StringBuilder();
                int index = 0;
                String maybeCity = terms[0].value;
                if (maybeCity.equals("台灣") || maybeCity.equals("臺灣")) {
                    index = 1;
                }

                // join the terms in reverse order
                for (int i = terms.length - 1; i >= index; --i) {
                    builder.append(terms[i].value);
                }
                name = builder.toString();
            }

            // drop a leading country name unless the query contains it
            if ((name.startsWith("台灣") && !query.contains("台灣"))
                            || (name.startsWith("臺灣") && !query.contains("臺灣"))) {
                // Both prefixes are two characters, so substring(2) removes exactly the prefix.
                // For example, "台灣台北" with a query lacking "台灣" becomes "台北".
                name = name.substring(2);
            }
        }
        return name;
    }

    /**
     * Reads mPlaces directly, so callers must reassign or change that field and then call
     * notifyDataSetChanged.
     */
    private class PlaceAdapter extends BaseAdapter {
        @Override public int getCount() {
            return (mPlaces != null) ? mPlaces.size() : 0;
        }

        /**
         * Returns the position itself rather than the Place; onItemClick reads mPlaces instead.
         */
        @Override public Object getItem(int position) {
            return position;
        }

        @Override public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given. Because rows are recycled, every branch sets the
         * visibility of the header, delete and copy views, so a row never keeps the state of a
         * previous mode.
         */
        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(PlacePickerActivity.this);
                view = inflater.inflate(AppResources.Layout.listitem_placepicker, parent, false);
            }
            final Place place = mPlaces.get(position);
            TextView name = (TextView) view.findViewById(AppResources.Ids.text_name);
            name.setText(place.name);

            ImageView header = (ImageView) view.findViewById(AppResources.Ids.image_header);
            ImageButton delete = (ImageButton) view.findViewById(AppResources.Ids.image_button);
            ImageButton copy = (ImageButton) view.findViewById(AppResources.Ids.image_copy);
            // A reference check, not equals: only the history list object gets delete and copy
            // actions.
            if (mPlaces == mPlacesBackup) {
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Deletes the entry from the store by name and from the in-memory history
                        // by the position captured at bind time. notifyDataSetChanged rebinds
                        // rows, so later clicks use fresh positions.
                        placeStore.removePlace(place.name);
                        mPlacesBackup.remove(position);
                        mAdapter.notifyDataSetChanged();
                        mEmptyView.setVisibility(mPlaces.size() == 0 ? View.VISIBLE : View.GONE);
                    }
                });

                copy.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Copies the saved name into the search box; that text does not start a
                        // search until the button or Enter is pressed.
                        mSearchInput.setText(place.name);
                    }
                });

                Icon icon = MaterialIcons.md_history;
                IconDrawable drawable = new IconDrawable(PlacePickerActivity.this, icon);
                drawable.sizeDp(28);
                drawable.colorRes(AppResources.ColorRes.dark_gray);
                header.setImageDrawable(drawable);
                header.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
                copy.setVisibility(View.VISIBLE);

            } else {
                Icon icon = MaterialIcons.md_place;
                IconDrawable drawable = new IconDrawable(PlacePickerActivity.this, icon);
                drawable.sizeDp(28);
                drawable.colorRes(AppResources.ColorRes.dark_gray);

                // Entries marked with the UNKNOWN_PLACE address hide the header icon but keep its
                // space, because INVISIBLE still takes part in layout.
                if (place.address.equals("UNKNOWN_PLACE")) {
                    header.setVisibility(View.INVISIBLE);
                } else {
                    header.setVisibility(View.VISIBLE);
                }
                header.setImageDrawable(drawable);
                delete.setVisibility(View.GONE);
                copy.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
