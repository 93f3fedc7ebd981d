/*
 * Shows bike-rental stations on a Google map and in a distance-sorted list, refreshing station
 * data in the background. onResume starts location updates and a LoadTask; the task downloads
 * station data into bikesById, builds the bikes list and caches count icons, then onPostExecute
 * draws markers, reveals the list and re-arms itself on a timer. Location fixes arrive through
 * update(), which re-sorts the list by distance. Tapping a marker or a list row goes through
 * selectBike, which swaps the station's marker for a larger labelled one. The options dialog
 * writes map type and layer back into this activity and AppSettings.
 */
package com.weltevio.bustracker.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.LocationTracker;
import com.weltevio.bustracker.models.BusArrival;
import com.weltevio.bustracker.parse.StationParser;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.util.DownloadUtils;
import com.weltevio.bustracker.widgets.SplitPaneLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives location fixes as an Observer of LocationTracker and the ready map as an
 * OnMapReadyCallback; most UI state below is shared between the UI thread and LoadTask.
 */
public class BikeActivity extends BaseActivity implements OnMapReadyCallback, Observer {

	/**
	 *  Count shown on the map markers.
	 *  0 = bikes available for rent
	 *  1 = free parking spaces
	 */
	private int layer = 0;

	/** Google map type: 0 = normal, 1 = hybrid, 2 = satellite */
	private int mapType = 0;
	/**
	 * Stays null until onMapReady, so code that may run earlier checks it first.
	 */
	private GoogleMap googleMap;
	/**
	 * Grey "Closed" marker icon for stations that are not in service, built once in onMapReady.
	 */
	private BitmapDescriptor bikeIcon;
	/**
	 * Marker icons cached by count value and shared by both layers, since an icon depends only on
	 * the number it shows; created in onMapReady, filled in LoadTask.
	 */
	private SparseArray<BitmapDescriptor> levelIcons;
	/**
	 * Latest fix from the tracker; null until the first update, which also triggers the first
	 * camera move.
	 */
	private Location location;
	private ListView listView;
	private BikeListAdapter adapter;
	/**
	 * Stations in list order, sorted by distance once a location is known; built from bikesById
	 * after the first successful download.
	 */
	private List<BusArrival> bikes;
	private SparseArray<BusArrival> bikesById;
	private StationParser parser;
	/**
	 * Enlarged labelled marker drawn over the selected station; it has no title, so marker clicks
	 * on it resolve to no station.
	 */
	private Marker selectedMarker;
	private BusArrival selectedBike;
	private SplitPaneLayout splitPane;
	private ProgressBar progressBar;
	private LocationTracker locationTracker;
	/**
	 * Non-null while a download is in flight; guards against starting a second one.
	 */
	private LoadTask loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logPageView("Bike");
		
		setContentView(R.layout.activity_bike);
		setActionBarTitleRes(R.string.bike_title);

        // The list and map stay hidden behind the progress bar until the first successful load in
        // onPostExecute swaps them.
        splitPane = (SplitPaneLayout) this.findViewById(R.id.split_pane_layout);
        if (splitPane != null)
        	splitPane.setVisibility(View.GONE);
        
        progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
        if (progressBar != null)
        	progressBar.setVisibility(View.VISIBLE);
        
		listView = (ListView) findViewById(R.id.list_view);
		adapter = new BikeListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);

		bikesById = new SparseArray<BusArrival>();
		// The parser is given bikesById; LoadTask reads stations from that map after each fetch.
		parser = new StationParser(bikesById);

		AppSettings settings = new AppSettings(this);

		layer = settings.getBikeDisplayLayer();
		mapType = settings.getBikeDisplayType();

		float splitterPosition = settings.getBikeSplitterPosition();
		splitPane.setSplitterPositionPercent(splitterPosition);
		
		View relativeLayout = this.findViewById(R.id.relative_layout);
		if (relativeLayout != null)
			relativeLayout.setBackgroundColor(settings.getLightColor());
		
		// Any failure to reach the map fragment falls back to showGooglePlayFailedDialog instead of crashing
		// onCreate.
		try {
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(
					R.id.fragment_map)).getMapAsync(this);
		} catch (Exception e) {
			this.showGooglePlayFailedDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		locationTracker = new LocationTracker(this, false);
		locationTracker.startUpdates(this);

		// Starts the polling loop; scheduleLoad does nothing if a load is already pending.
		scheduleLoad();
	}

	@Override
	protected void onPause() {
		locationTracker.stopUpdates(this);
		// A new tracker is created on every onResume, so the old one is dropped here after its
		// updates stop.
		locationTracker = null;

		AppSettings settings = new AppSettings(this);
		// Persisted on every pause so the divider position survives restarts, and read back in
		// onCreate.
		settings.setBikeSplitterPosition(splitPane
				.getSplitterPositionPercent());

		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bike, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The options dialog changes the map type and layer live; nothing is applied on dismiss.
		if (item.getItemId() == R.id.menu_bike_toggle_layer) {
			BikeOptionsDialog dialog = BikeOptionsDialog.newInstance();
			CommonUtils.showDialog(dialog, this.getSupportFragmentManager(),
					"fragment_dialog_options");
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only the first fix moves the camera, so later fixes re-sort the list without pulling the
		// map away from where the user panned.
		if (location == null) {
			location = (Location) data;
			moveCameraToLocation();
		}
		location = (Location) data;
		sortByDistance();
	}

	/**
	 * Reads and writes mapType and layer directly on the hosting BikeActivity, so it must only be
	 * shown from that activity.
	 */
	public static class BikeOptionsDialog extends DialogFragment {

		public static BikeOptionsDialog newInstance() {
			return new BikeOptionsDialog();
		}

		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentActivity activity = this.getActivity();
			LayoutInflater inflater = LayoutInflater.from(activity);
			View view = inflater.inflate(R.layout.dialog_bike_options,
					null);
			final BikeActivity bikeActivity = (BikeActivity) this.getActivity();

			RadioGroup radioType = (RadioGroup) view.findViewById(R.id.radio_type);
			// Any mapType other than 0 or 1 preselects satellite, matching the fallback used in
			// onMapReady.
			if (bikeActivity.mapType == 0)
				radioType.check(R.id.radio_type_normal);
			else if (bikeActivity.mapType == 1)
				radioType.check(R.id.radio_type_hybrid);
			else
				radioType.check(R.id.radio_type_satellite);

			radioType
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							// Each choice is applied to the map at once if it is ready and saved,
							// so the next onMapReady or onCreate restores it.
							if (checkedId == R.id.radio_type_hybrid) {
								bikeActivity.mapType = 1;
								if (bikeActivity.googleMap != null)
									bikeActivity.googleMap
											.setMapType(GoogleMap.MAP_TYPE_HYBRID);
							} else if (checkedId == R.id.radio_type_satellite) {
								bikeActivity.mapType = 2;
								if (bikeActivity.googleMap != null)
									bikeActivity.googleMap
											.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							} else {
								bikeActivity.mapType = 0;
								if (bikeActivity.googleMap != null)
									bikeActivity.googleMap
											.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							}
							new AppSettings(bikeActivity)
									.setBikeDisplayType(bikeActivity.mapType);
						}
					});

			RadioGroup radioLayer = (RadioGroup) view
					.findViewById(R.id.radio_layer);
			if (bikeActivity.layer == 0)
				radioLayer.check(R.id.radio_layer_occupied);
			else
				radioLayer.check(R.id.radio_layer_free);

			radioLayer
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							// Any id other than the occupied button maps to layer 1; updateMarkers
							// then swaps icons on the existing markers.
							bikeActivity.layer = (checkedId == R.id.radio_layer_occupied) ? 0
									: 1;
							new AppSettings(bikeActivity)
									.setBikeDisplayLayer(bikeActivity.layer);

							bikeActivity.updateMarkers();
						}
					});

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.bike_dialog_options_title);
			builder.setView(view);
			// The button only closes the dialog because every choice has already been applied by
			// the listeners.
			builder.setPositiveButton(R.string.dialog_submit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			return builder.create();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		String closedLabel = AppConfig.isChinese() ? "暫停營業" : "Closed";
		IconGenerator iconGen = new IconGenerator(this);
		iconGen.setStyle(IconGenerator.STYLE_BLUE);
		iconGen.setColor(resolveColor(R.color.dark_gray));
		// Built on the UI thread because updateMarkers reuses this one icon for every
		// out-of-service station.
		bikeIcon = BitmapDescriptorFactory.fromBitmap(iconGen
				.makeIcon(closedLabel));

		levelIcons = new SparseArray<BitmapDescriptor>();

		this.googleMap = googleMap;

		// The my-location layer is turned on only when permission is already held.
		if (CommonUtils.hasLocationPermission(this))
			this.googleMap.setMyLocationEnabled(true);

		if (mapType == 1)
			this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		else if (mapType == 2)
			this.googleMap
					.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		else
			this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		UiSettings settings = this.googleMap.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setMyLocationButtonEnabled(true);
		settings.setMapToolbarEnabled(false);
		settings.setIndoorLevelPickerEnabled(true);
		settings.setZoomControlsEnabled(true);

		this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Station markers carry busId as their title; a title that does not parse gives
				// -1, and no station is selected unless one has that id.
				int id = CommonUtils.parseIntOrDefault(marker.getTitle(), -1);

				final BusArrival bike = bikesById.get(id);

				if (bike != null) {
					selectBike(bike);
					adapter.notifyDataSetChanged();
					// Posted so the scroll happens after the list has laid out the data change
					// from notifyDataSetChanged.
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.setSelection(bikes.indexOf(bike));
						}
					});
				}
				// Returning false keeps the map's default marker-click behaviour, which centres
				// the camera and shows any info window.
				return false;
			}
		});

		this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {
				// Tapping empty map undoes the selection overlay by showing the station's own
				// marker again and removing the enlarged one.
				if (selectedBike != null && selectedBike.marker != null)
					selectedBike.marker.setVisible(true);

				if (selectedMarker != null) {
					selectedMarker.remove();
					selectedMarker = null;
				}
			}
		});
		// Covers the case where a location fix arrived before the map was ready.
		moveCameraToLocation();
	}

	/**
	 * Synchronized so that only one LoadTask exists at a time. loadTask is cleared in
	 * onPostExecute.
	 */
	private synchronized void scheduleLoad() {
		if (loadTask == null && this.isActive()) {
			loadTask = new LoadTask();
			loadTask.execute();
		}
	}

	/**
	 * Each station's selectedIndex is set to its distance from the current fix in whole metres
	 * (120.7 m stores 120), and the list is sorted ascending by that value; synchronized to match
	 * scheduleLoad.
	 */
	private synchronized void sortByDistance() {
		if (bikes != null && location != null) {
			for (BusArrival b : bikes) {
				Location stop = new Location("");
				stop.setLongitude(b.latitude);
				stop.setLatitude(b.longitude);

				b.selectedIndex = (int) stop.distanceTo(location);
			}

			Collections.sort(bikes, new Comparator<BusArrival>() {
				public int compare(BusArrival a, BusArrival b) {
					// Distances on Earth stay far below the int range, so subtraction gives the
					// ordering without overflow.
					return a.selectedIndex - b.selectedIndex;
				}
			});

			adapter.notifyDataSetChanged();
		}
	}

	private void moveCameraToLocation() {
		if (googleMap != null && location != null) {
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();

			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(latitude, longitude)).zoom(16.0F).build();
			googleMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}
	}

	private class BikeListAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		public int getCount() {
			return bikes != null ? bikes.size() : 0;
		}

		public Object getItem(int position) {
			return bikes != null ? bikes.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through ViewHolder tags; each bind resets every field, including the
		 * background, because a recycled view may carry another station's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(BikeActivity.this,
						R.layout.listitem_bike, null);
				ViewHolder holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.text_name);
				holder.distanceView = (TextView) convertView
						.findViewById(R.id.text_distance);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.text_time);
				holder.occupiedView = (TextView) convertView
						.findViewById(R.id.text_occupied);
				holder.freeView = (TextView) convertView
						.findViewById(R.id.text_free);
				convertView.setTag(holder);
			}

			BusArrival bike = bikes.get(position);

			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.nameView.setText(bike.plate);

			setCircle(holder.occupiedView, bike.index);
			setCircle(holder.freeView, bike.level);

			// Out-of-service stations overwrite the counts just set with blank grey circles.
			if (!bike.visible) {
				holder.occupiedView.setText("");
				holder.occupiedView.setBackgroundResource(R.drawable.circle_gray);
				holder.freeView.setText("");
				holder.freeView.setBackgroundResource(R.drawable.circle_gray);
			}

			String datePart = AppConfig.isChinese() ? "更新時間: " : "Update at: ";
			holder.timeView.setText(String.format("%s%s", datePart, bike.label));

			String distancePart = AppConfig.isChinese() ? "距離: " : "Distance: ";
			holder.distanceView.setText(String.format("%s%s", distancePart,
					CommonUtils.formatDistance(bike.selectedIndex)));

			// Rows are matched by busId rather than position because sorting moves stations
			// between rows.
			if (selectedBike != null && selectedBike.busId == bike.busId)
				CommonUtils.setBackgroundResourceKeepPadding(convertView,
						R.drawable.listitem_selected);
			else
				CommonUtils.setBackgroundResourceKeepPadding(convertView,
						R.drawable.listitem_default);

			return convertView;
		}

		/**
		 * Thresholds: 11 or more is green, 6 to 10 purple, 0 to 5 red; a count of 10 is purple.
		 * createLevelIcon uses the same bands.
		 */
		private void setCircle(TextView occupiedView, int leftCount) {
			occupiedView.setText(String
					.format(Locale.getDefault(), "%d", leftCount));

			if (leftCount > 10)
				occupiedView.setBackgroundResource(R.drawable.circle_green);
			else if (leftCount > 5)
				occupiedView.setBackgroundResource(R.drawable.circle_purple);
			else
				occupiedView.setBackgroundResource(R.drawable.circle_red);
		}

		private class ViewHolder {
			public TextView nameView;
			public TextView timeView;
			public TextView distanceView;
			public TextView occupiedView;
			public TextView freeView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Position indexes bikes directly, since getItemId returns the position and the list
			// is the adapter's only data.
			BusArrival bike = bikes.get(position);
			double longitude = bike.longitude;
			double latitude = bike.latitude;
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(longitude, latitude)).zoom(16.0F).build();

			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));

			selectBike(bike);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * One download-and-reschedule cycle; loaded records whether doInBackground got through the
	 * fetch and icon caching.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Void> {

		private boolean loaded = false;

		@Override
		protected Void doInBackground(Void... params) {
			// If the map is not ready, levelIcons is still null, the exception is swallowed and
			// loaded stays false, so onPostExecute takes the short retry path.
			if (BikeActivity.this.isActive())
				try {
					DownloadUtils.fetchInflatedXml(parser,
							AppConfig.getBikeUrl());

					// bikes is filled from bikesById only when it is null, so later fetches reuse
					// the same station objects.
					if (bikes == null) {
						bikes = new ArrayList<BusArrival>();
						for (int i = 0; i < bikesById.size(); i++) {
							bikes.add(bikesById.valueAt(i));
						}
					}

					IconGenerator iconGen = new IconGenerator(
							BikeActivity.this);
					// Icons for both counts are cached so that switching layer never needs a new
					// icon; each distinct count is rendered once.
					for (int i = 0; i < bikes.size(); i++) {
						BusArrival bike = (BusArrival) bikes.get(i);
						if (levelIcons.get(bike.level) == null)
							levelIcons.put(bike.level,
									createLevelIcon(iconGen, bike.level));

						if (levelIcons.get(bike.index) == null)
							levelIcons.put(bike.index,
									createLevelIcon(iconGen, bike.index));
					}

					this.loaded = true;
				} catch (Exception e) {
					// Ignored.
				}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so that the delayed scheduleLoad below can start a fresh task.
			BikeActivity.this.loadTask = null;
			if (BikeActivity.this.isActive()) {
				try {
					if (this.loaded) {
						updateMarkers();
						splitPane.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						// Re-sorts with the last known fix, because the download may have replaced
						// the stations' data since the previous update.
						sortByDistance();
						CommonUtils.logDebug("Ubike data downloaded.");
					}
					
					// Refresh every 30 seconds, or retry after 3 seconds on failure.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							scheduleLoad();
						}
					}, this.loaded ? 30000L : 3000L);
				} catch (Exception e) {
					// Ignored.
				}
			}
		}
	}

	/**
	 * Sets the shared generator's style on every call because the previous call may have left
	 * another colour; the icon text is the count itself.
	 */
	private BitmapDescriptor createLevelIcon(IconGenerator iconGen, int level) {
		if (level > 10)
			iconGen.setStyle(IconGenerator.STYLE_GREEN);
		else if (level > 5)
			iconGen.setStyle(IconGenerator.STYLE_PURPLE);
		else
			iconGen.setStyle(IconGenerator.STYLE_RED);

		return BitmapDescriptorFactory
				.fromBitmap(iconGen.makeIcon(Integer.toString(level)));
	}

	/**
	 * Creates each station's marker on first sight and afterwards only swaps icon and title, so
	 * repeated loads never stack duplicate markers. layer picks whether the bike or parking count
	 * icon is shown.
	 */
	private void updateMarkers() {
		if (bikes == null)
			bikes = new ArrayList<BusArrival>();

		for (int i = 0; i < bikes.size(); i++) {
			BusArrival bike = bikes.get(i);

			String title = Integer.toString(bike.busId);
			BitmapDescriptor icon;
			if (bike.visible) {
				icon = levelIcons.get(bike.index);
				if (layer != 0)
					icon = levelIcons.get(bike.level);

				// A visible station whose count has no cached icon is skipped until a later load
				// caches one.
				if (icon != null)
					if (bike.marker == null) {
						MarkerOptions markerOptions = new MarkerOptions()
								.icon(icon)
								.position(new LatLng(bike.longitude, bike.latitude))
								.title(title);
						bike.marker = googleMap.addMarker(markerOptions);
					} else {
						bike.marker.setIcon(icon);
						bike.marker.setTitle(title);
					}
			} else {
				if (bike.marker == null) {
					MarkerOptions markerOptions = new MarkerOptions()
							.icon(bikeIcon)
							.position(new LatLng(bike.longitude, bike.latitude))
							.title(title);
					bike.marker = googleMap.addMarker(markerOptions);
				} else {
					bike.marker.setIcon(bikeIcon);
					bike.marker.setTitle(title);
				}
			}
		}
	}

	/**
	 * Restores the previously selected station's marker and removes its overlay before drawing the
	 * new one, so at most one overlay exists.
	 */
	private void selectBike(BusArrival bike) {
		if (selectedBike != null && selectedBike.marker != null)
			selectedBike.marker.setVisible(true);

		if (selectedMarker != null)
			selectedMarker.remove();

		// Lists bikes available (index) then free parking (level); the English text replaces it
		// when the app is not in Chinese.
		String message = String.format(Locale.getDefault(),
				"%s\n可借: %d\n可停: %d", bike.plate, bike.index, bike.level);
		if (!AppConfig.isChinese())
			message = String.format(Locale.getDefault(),
					"%s\nBicycle: %d\nParking: %d", bike.plate, bike.index,
					bike.level);

		IconGenerator iconGen = new IconGenerator(this);
		iconGen.setStyle(IconGenerator.STYLE_BLUE);
		// An out-of-service station gets a grey label with only its name and an out-of-service
		// notice.
		if (!bike.visible) {
			iconGen.setColor(resolveColor(R.color.dark_gray));
			message = AppConfig.isChinese() ? String.format("%s\n暫停營運",
					bike.plate) : String.format("%s\nNot in service", bike.plate);
		}

		BitmapDescriptor icon = BitmapDescriptorFactory
				.fromBitmap(iconGen.makeIcon(message));
		MarkerOptions markerOptions = new MarkerOptions().icon(icon).position(
				new LatLng(bike.longitude, bike.latitude));
		selectedMarker = this.googleMap.addMarker(markerOptions);

		selectedBike = bike;

		// Hides the regular marker so the enlarged one is not drawn on top of it; onMapClick or
		// the next selectBike shows it again.
		if (selectedBike.marker != null)
			selectedBike.marker.setVisible(false);
	}
}
