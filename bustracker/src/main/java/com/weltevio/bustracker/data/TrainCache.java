/*
 * Holds static train data shared across the app, along with date-format helpers and management of
 * cached train files under the app's files directory. The four public static collections are not
 * set in this class and are null until assigned, so tintDot and shortName check colorsById before
 * use. purgeOldFiles reads the first eight characters of each file name in the "trains" folder as
 * a yyyyMMdd day and deletes old files by that date. isFresh treats a file as current for one hour
 * after its last change.
 */
package com.weltevio.bustracker.data;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.SparseArray;
import android.view.View;

import com.weltevio.bustracker.models.KeyValue;
import com.weltevio.bustracker.models.RouteGroup;
import com.weltevio.bustracker.models.RouteRef;
import com.weltevio.bustracker.models.StopPoint;
import com.weltevio.bustracker.util.CommonUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TrainCache {
	public static HashMap<String, RouteRef> colorsById;
	public static HashMap<String, KeyValue> routesById;
	public static List<RouteGroup> stations;
	public static List<StopPoint> timetables;
	
	private static SparseArray<ShapeDrawable> dotDrawables;
	
	/**
	 * Each helper builds a new formatter per call, so no SimpleDateFormat instance, which is not
	 * thread-safe, is shared between callers.
	 */
	public static SimpleDateFormat newDayFormat() {
		return new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
	}
	public static SimpleDateFormat newMinuteFormat() {
		return new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
	}
	public static SimpleDateFormat newTimeFormat() {
		return new SimpleDateFormat("HH:mm", Locale.getDefault());
	}
	
	public static String formatDay(Date day) {
		return newDayFormat().format(day);
	}
	
	public static String formatTime(Date day) {
		return newTimeFormat().format(day);
	}
	
	/**
	 * An unparsable string yields a Date at the epoch (time 0) instead of an exception, so callers
	 * must treat that value as missing.
	 */
	public static Date parseDate(SimpleDateFormat format, String dateTime) {
		Date date;
		try {
			date = format.parse(dateTime);
		} catch (ParseException ex) {
			date = new Date();
			date.setTime(0);
		}
		return date;
	}
	
	/**
	 * Does nothing before colorsById is loaded or for an unknown route. One oval drawable is
	 * cached per color and shared by every dot of that color.
	 */
	public static void tintDot(View dot, String routeId) {
		if (colorsById == null || colorsById.get(routeId) == null)
			return;
		
		// The route's sequence field is used as the color, and the same int keys the drawable
		// cache.
		int color = colorsById.get(routeId).sequence;
		if (dotDrawables == null) {
			dotDrawables = new SparseArray<ShapeDrawable>();
		}
		ShapeDrawable drawable = dotDrawables.get(color);
		if (drawable == null) {
			drawable = new ShapeDrawable(new OvalShape());
			drawable.getPaint().setColor(color);
			dotDrawables.put(color, drawable);
		}
		CommonUtils.setBackgroundCompat(dot, drawable);
	}
	
	/**
	 * Returns the first one or two characters of the route's name, so a name "Red" gives "R" or
	 * "Re". Without loaded data, or for an unknown route, the id is returned unchanged.
	 */
	public static String shortName(String routeId, boolean isOneWord) {
		if (colorsById != null && colorsById.containsKey(routeId))
			return colorsById.get(routeId).name.substring(0, isOneWord ? 1 : 2);
		else
			return routeId;
	}
	
	public static void purgeOldFiles(Context context, boolean cleanAll) {
		File cacheDir = new File(context.getFilesDir(), "trains");
		if (cacheDir.exists()) {
			Date minDate = new Date();
			// Two days is 2 × 86,400,000 = 172,800,000 ms before now. A file whose name starts
			// with day D parses to midnight of D and is deleted once now is more than 48 hours
			// past that midnight.
			minDate.setTime(minDate.getTime() - 86400000 * 2);
			SimpleDateFormat format = TrainCache.newDayFormat();
			for (File file : cacheDir.listFiles()) {
				String fileName = file.getName();
				// Names of eight characters or fewer, and names whose first eight characters are
				// not a date, are left alone.
				if (fileName.length() > 8) {
					try {
						Date fileDate = format.parse(fileName.substring(0, 8));
						if (cleanAll || fileDate.compareTo(minDate) < 0)
							file.delete();
					} catch (ParseException ex) {
					}
				}
			}
			// A full clean also removes the train data file for the current language, but only
			// when the trains folder exists.
			if (cleanAll) {
				boolean isChinese = AppConfig.isChinese();
				File cacheFile = new File(context.getFilesDir(), AppConfig.getTrainDataFileName(isChinese));
				if (cacheFile.exists())
					cacheFile.delete();
			}
		}
	}
	
	public static File getCacheFile(Context context) {
		boolean isChinese = AppConfig.isChinese();
		return new File(context.getFilesDir(), AppConfig.getTrainDataFileName(isChinese));
	}
	
	public static File getTrainFile(Context context, String mRouteNo, String mDirection) {
		boolean isChinese = AppConfig.isChinese();
		File cacheDir = new File(context.getFilesDir(), "trains");
		// Creates the folder on first use so the returned file can be written directly.
		if (!cacheDir.exists())
			cacheDir.mkdir();
		return new File(cacheDir, AppConfig.getTrainFileName(isChinese, mRouteNo, mDirection));
	}
	
	public static boolean isFresh(File cacheFile) {
		// 3,600,000 ms is one hour. A missing file is never fresh.
		return cacheFile.exists() && new Date().getTime() < cacheFile.lastModified() + 3600000;
	}
}
