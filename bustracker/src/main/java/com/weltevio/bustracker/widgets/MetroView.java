/*
 * Shows a rail map drawn by a renderer and lets the user pick a stop on it. loadData parses the
 * station index into two stop maps and then hands the map artwork to the renderer. a(String,
 * float, float, float) stores each placed stop's position and radius on its StopTimes, looking
 * stops up in designedStops, so the index is read first. Taps are converted to map coordinates and
 * hit-tested against those positions. b(Canvas, float) draws the hovered and selected stops, plus
 * counts from the selected stop's getRouteTimes at the stops they name. needsLayout, the offsets,
 * scale and wideMap are shared by layout, drawing and tap mapping.
 */
package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.AttributeSet;

import com.a.a.g;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.models.StopTimes;
import com.weltevio.bustracker.parse.StationIndexParser;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.util.DownloadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class MetroView extends g implements com.b.a.b_2 {

	public interface StopSelectListener {
		public void onStopSelected(StopTimes stop);
	}

	/**
	 * Passed to getRouteTimes to choose which counts are drawn.
	 */
	private int displayType = 0;
	private boolean displayLayer = false;
	private StopTimes hoveredStop = null;

	private HashMap<String, StopTimes> designedStops;
	private HashMap<String, StopTimes> designedStopsByName;
	private HashMap<String, StopTimes> placedStops;
	/**
	 * Counts for selectedStop, keyed like designedStopsByName. It is set to null on every
	 * selection change and rebuilt lazily in b(Canvas, float).
	 */
	private HashMap<String, Integer> histogram;
	private StopSelectListener listener;

	private com.b.a.c_2 renderer;

	private StopTimes selectedStop = null;

	private boolean needsLayout = true;
	private boolean wideMap = false;
	private float scale = 1f;
	/**
	 * Stays at -1 until the first layout pass; drawing is skipped while either offset is not
	 * positive.
	 */
	private float offsetX = -1;
	private float offsetY = -1;
	private final Rect textBounds = new Rect();

	public MetroView(Context context) {
		super(context);
		init();
	}

	public MetroView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MetroView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setMinScale(1f);
		setMaxScale(16f);
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.RGB_565);
		renderer = new com.b.a.c_2();
		renderer.a(this);

		designedStops = new HashMap<String, StopTimes>();
	}

	private void setDataFile(File file) {
		try {
			// Read designed stops
			FileInputStream istream = new FileInputStream(file);
			StationIndexParser parser = new StationIndexParser();
			DownloadUtils.parseXml(parser, istream);
			// designedStops, used for placing and hit-testing, comes from stationsByName.
			// designedStopsByName, used to find where counts are drawn, comes from stationsById.
			// On any exception the previous maps are kept.
			designedStops = parser.stationsByName;
			designedStopsByName = parser.stationsById;
		} catch (Exception e) {
			return;
		}
	}

	private void setImageFile(File file) {
		try {
			// Place on design artwork
			placedStops = new HashMap<String, StopTimes>();
			FileInputStream sstream = new FileInputStream(file);
			renderer.a(getContext(), sstream);
			if (placedStops.size() != designedStops.size()) {
				for (StopTimes stop : designedStops.values()) {
					if (!placedStops.containsKey(stop.name)) {
						CommonUtils.logDebug("有未繪製到的捷運站 : " + stop.name);
					}
				}
			}

		} catch (Exception e) {
			return;
		}
	}

	private void selectStopAt(float lat, float lng) {
		selectedStop = null;

		// Each stop owns a square of half-width 2 × distance around (minDistance, bestDistance). A
		// stop at (100, 200) with distance 10 takes x in (80, 120) and y in (180, 220). The first
		// match in HashMap order wins, so overlapping squares resolve in no fixed order.
		for (StopTimes stop : designedStops.values()) {
			if (lat > stop.minDistance - stop.distance * 2
					&& lng > stop.bestDistance - stop.distance * 2
					&& lat < stop.minDistance + stop.distance * 2
					&& lng < stop.bestDistance + stop.distance * 2) {
				selectedStop = stop;
				histogram = null;
				invalidate();

				Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(20);

				if (listener != null) {
					listener.onStopSelected(selectedStop);
				}

				return;
			}
		}

		// A miss clears the selection and still notifies the listener, passing null.
		selectedStop = null;
		histogram = null;
		invalidate();

		if (listener != null) {
			listener.onStopSelected(selectedStop);
		}
	}

	private void snapToNearestStop(final double latitude, final double longitude) {		// 內部用
		StopTimes nearest = null;
		double dist = Double.MAX_VALUE;

		// Do a linear scan to find nearest stop.
		for (final StopTimes stop : designedStops.values()) {
			final double curlat = latitude - stop.latitude;
			final double curlng = longitude - stop.longitude;
			// Squared distance in latitude/longitude units. An offset of 0.05 on both axes gives
			// 0.005 and snaps; 0.08 gives 0.0128 and does not.
			final double curdist = curlat * curlat + curlng * curlng;
			if (curdist < dist) {
				dist = curdist;
				nearest = stop;
			}
		}

		// Snap location to nearest stop if it's close enough.
		if (dist < 0.01) {
			// A miss leaves any earlier hoveredStop in place, and an empty designedStops never
			// snaps.
			hoveredStop = nearest;
			invalidate();
		}
	}

	public void drawCenteredText(Canvas c, Paint paint, String text, float cx, float cy) {
		paint.getTextBounds(text, 0, text.length(), textBounds);
		// Subtracting the bounds' exact centre places the text's visual centre on (cx, cy).
		// textBounds is reused on each call.
		c.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
	}

	/**
	 * Highlights the stop nearest to the location {@code lat, lng}, if one is close enough.
	 */
	public void tapAt(final double lat, final double lng) {					// public 給外面的class 呼叫
		snapToNearestStop(lat, lng);
	}

	/**
	 * Set the callback to receive events from the view.
	 */
	public void setListener(StopSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads a station index XML file and a map image file into the view.
	 * 
	 * @param stationIndex is the XML of station locations.
	 * @param image is the map image.
	 */
	public void loadData(File stationIndex, File image) {
		setDataFile(stationIndex);
		setImageFile(image);
		// Same monitor as the layout block in a(Canvas, float), so a new load cannot be half-seen
		// by a layout pass. postInvalidate may be called off the UI thread.
		synchronized (this) {
			needsLayout = true;
			postInvalidate();		// 叫他trigger onDraw
		}
	}

	public void setDisplayType(int displayType) {
		synchronized (this) {
			if(displayType != this.displayType){
				this.displayType = displayType;
				// With no selection the counts are left for b(Canvas, float) to compute.
				if(selectedStop != null)
					histogram = selectedStop.getRouteTimes(this.displayType);
				postInvalidate();
			}
		}
	}

	public void setDisplayLayer(boolean displayLayer) {
		synchronized (this) {
			if(displayLayer != this.displayLayer){
				this.displayLayer = displayLayer;
				postInvalidate();
			}
		}
	}

	@Override
	public boolean a(String groupName) {
		// Hides the 英文 group when AppConfig.isChinese() is true and the 中文 group when it is false.
		// The 興建中 group is shown only while displayLayer is set.
		return !(AppConfig.isChinese() && groupName.equals("英文")) && !(!AppConfig.isChinese() && groupName.equals("中文")) && (!groupName.equals("興建中") || this.displayLayer);
	}

	@Override
	public boolean b(String layerName) {
		return true;
	}

	@Override
	public void a(String name, float lat, float lng, float radius) {
		if (name != null && name.length() > 1) {
			// Drops the first character and turns each _x2F_ into /, so xA_x2F_B becomes key A/B.
			final String key = name.substring(1).replace("_x2F_", "/");
			if (designedStops.containsKey(key)) {
				StopTimes stop = designedStops.get(key);
				stop.minDistance = lat;
				stop.bestDistance = lng;
				// Stored 5 units smaller; radius 12 gives a circle and hit radius of 7.
				// placedStops must already exist, which setImageFile ensures.
				stop.distance = radius - 5;

				placedStops.put(key, stop);
			} else {
				CommonUtils.logDebug("捷運站點未對應： " + name);
			}
		} else {
			CommonUtils.logDebug("捷運站點未對應： " + name);
		}
	}

	@Override
	public void b(Canvas c, float aspectRatio) {
		// Draw stops
		if (hoveredStop != null) {
			final StopTimes stop = hoveredStop;
			c.save();
			c.scale(aspectRatio, aspectRatio);

			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLUE);
			paint.setAlpha(150);
			c.drawCircle(stop.minDistance, stop.bestDistance, stop.distance, paint);
			paint.setAlpha(30);
			// Faint halo at five times the stop radius around the solid circle.
			c.drawCircle(stop.minDistance, stop.bestDistance, stop.distance * 5, paint);

			c.restore();
		}

		if (selectedStop != null) {
			final StopTimes stop = selectedStop;
			c.save();
			c.scale(aspectRatio, aspectRatio);

			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.RED);
			paint.setAlpha(150);

			c.drawCircle(stop.minDistance, stop.bestDistance, stop.distance, paint);

			if (histogram == null && selectedStop != null) {
				histogram = selectedStop.getRouteTimes(displayType);
			}
			if (histogram != null) {
				for (String route : histogram.keySet()) {
					if (designedStopsByName.containsKey(route)) {
						final StopTimes routeStop = designedStopsByName.get(route);
						final String text = Integer.toString(histogram.get(route));

						// Text shrinks with its length but never exceeds the width allowed for two
						// characters. With distance 8, "15" gets size 24 / 2 = 12 and "120" gets
						// 24 / 3 = 8.
						final float f = routeStop.distance * 3;
						final int l = Math.max(text.length(), 2);
						final float fontSize = f / l;

						// The paint still carries the red selection colour, so colour, alpha and
						// typeface are reset for the text.
						paint.setColor(Color.BLACK);
						paint.setAlpha(255);
						paint.setTypeface(Typeface.MONOSPACE);
						paint.setTextSize(fontSize);

						drawCenteredText(c, paint, text, routeStop.minDistance, routeStop.bestDistance);
					}
				}
			}

			c.restore();
		}
	}

	@Override
	protected void a(float cx, float cy) {
		// Taps map directly to stop selection
		final float x, y;
		if (wideMap) {
			x = cx * renderer.a();
			// Removes the centred margin of (1 − scale) / 2 on the shrunk axis, then stretches by
			// 1 / scale. With scale 0.8, cx 0.1 maps to 0 and cx 0.9 to renderer.a(), while the
			// other axis is only multiplied.
			y = (cy - (1 - scale) * 0.5f) * renderer.b() / scale;
		} else {
			x = (cx - (1 - scale) * 0.5f) * renderer.a() / scale;
			y = cy * renderer.b();
		}
		selectStopAt(x, y);
	}

	@Override
	protected void a(Canvas c, float timePercent) {
		if (needsLayout) {
			synchronized (this) {
				// Offsets start at half of b and a. The axis where b / a falls short of
				// renderer.a() / renderer.b() keeps its half-size, and the other shrinks to fit.
				// With b 1000, a 500 and a ratio of 1.5, the else branch runs: offsetX becomes 500
				// × 1.5 / 2 = 375 and scale becomes 375 / 500 = 0.75.
				offsetX = b * 0.5f;
				offsetY = a * 0.5f;
				try {
					final float vaspect = (float) b / (float) a;
					final float daspect = (float) renderer.a() / (float) renderer.b();

					if (vaspect < daspect) {
						wideMap = true;
						final float w = ((float) b) / daspect * 0.5f;
						scale = w / offsetY;
						offsetY = w;
					} else {
						wideMap = false;
						final float h = ((float) a) * daspect * 0.5f;
						scale = h / offsetX;
						offsetX = h;
					}
				} catch (Exception e) { }

				// Cleared even when an exception skipped the fitting, so layout is not retried
				// until loadData sets the flag again.
				needsLayout = false;
			}
		}

		if (offsetX > 0 && offsetY > 0) {
			c.save();

			c.drawColor(Color.WHITE);
			c.translate(-offsetX, -offsetY);

			// The renderer draws after the canvas has been shifted by the negative offsets.
			renderer.a(c, null, b, a, null);

			c.translate(offsetX, offsetY);
			c.restore();
		}
	}
}
