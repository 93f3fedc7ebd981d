/*
 * Keeps one RouteTracker per route id, creating it on first request with the shared AppSettings
 * and Handler. It hands out per-stop ArrivalInfo models from those trackers, choosing the tracker
 * by each Stop's busId. The Handler is created in the constructor, so the manager must be built on
 * a thread with a Looper, and tracker events are delivered there.
 */
package com.weltevio.bustracker.tracker;

import android.content.Context;
import android.os.Handler;

import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.Stop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RouteManager
{
	private HashMap<Integer, RouteTracker> trackers;
	private AppSettings settings;
	private Handler handler;

	public RouteManager(Context context)
	{
		settings = new AppSettings(context);
		trackers = new HashMap<>();
		handler = new Handler();
	}

	public RouteTracker getTracker(int routeId)
	{
		RouteTracker tracker = trackers.get(routeId);

		if (tracker == null)
		{
			tracker = new RouteTracker(settings, handler,routeId);
			trackers.put(routeId, tracker);
		}

		return tracker;
	}

	public synchronized ArrivalInfo getStopModel(Stop stop)
	{
		return this.getTracker(stop.busId).getOrAddStop(stop);
	}

	public synchronized List<ArrivalInfo> getStopModels(List<Stop> stops)
	{
		List<ArrivalInfo> models = new ArrayList<>();

		for (Stop stop : stops)
			models.add(this.getStopModel(stop));

		return models;
	}

	public synchronized void startAll()
	{
		for (RouteTracker rt : trackers.values())
			rt.start();
	}

	public synchronized void stopAll()
	{
		for (RouteTracker rt : trackers.values())
			rt.stop();
	}

	/**
	 * Detaches all observers and forgets every tracker; later requests build new trackers.
	 */
	public synchronized void clearAll()
	{
		for (RouteTracker rt : trackers.values())
			rt.deleteObservers();

		trackers.clear();
	}
}
