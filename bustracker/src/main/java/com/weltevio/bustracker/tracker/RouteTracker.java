/*
 * Polls arrival data for every stop of one route and publishes RouteEvent values to Observers on
 * the Handler's thread. getOrAddStop registers ArrivalInfo models in a list and in a SparseArray
 * keyed by stop.dir, which the parser uses to find them. start sets every model to Loading and
 * starts two timers. The poll timer runs a RoutePollTask that reschedules itself after each run,
 * and the tick timer refreshes the elapsed text and ratios every 200 ms. stop cancels both timers
 * and marks the models Stopping.
 */
package com.weltevio.bustracker.tracker;

import android.os.Handler;
import android.util.SparseArray;

import com.weltevio.bustracker.exceptions.ServiceException;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusService;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.ArrivalStatus;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.parse.StopStatusParser;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class RouteTracker extends Observable
{
	private class RoutePollTask extends TimerTask
	{
		private boolean isPollStale()
		{
			return (System.currentTimeMillis() - lastUpdate) > staleThreshold;
		}

		private boolean isTimedOut(long netTime)
		{
			return netTime > timeoutThreshold;
		}

		@Override
		public void run()
		{
			try
			{
				// Each model's received flag is cleared before the fetch, so any model still
				// unflagged afterwards got no data this round and is set to NoData.
				for (ArrivalInfo stopModel : stopModels)
					stopModel.received = false;

				BusService service = new BusService();

				StopStatusParser parser = new StopStatusParser(stopsById);

				service.fetchStops(routeId, parser);

				// A network time over timeoutThreshold (120 s by default) is handled like a server
				// failure in the catch below.
				if (isTimedOut(service.getNetworkTime()))
					throw new ServiceException();

				boolean changed = false;

				for (ArrivalInfo si : stopModels)
				{
					if (!si.received)
					{
						changed = true;
						si.setStatus(ArrivalStatus.NoData);
					}
				}

				if (changed)
				{
					broadcastState(RouteEvent.STOP_CHANGED);
				}

				// HASH_CHANGED is sent only when the previous and new digests are both non-empty
				// and differ; the first poll just records the digest.
				if (lastHash != null && !lastHash.equals("") && parser.md5 != null && !parser.md5.equals(""))
				{
					if (!parser.md5.equals(lastHash))
						broadcastState(RouteEvent.HASH_CHANGED);
				}
				lastHash = parser.md5;

				if (pollTimer != null)
				{
					pollTimer.schedule(new RoutePollTask(), pollInterval);
					lastUpdate = System.currentTimeMillis();

					broadcastState(RouteEvent.UPDATED);
				}
			}
			catch (Exception e)
			{
				// FileNotFoundException waits a full pollInterval without touching the stops.
				// ServiceException also waits pollInterval but marks every stop ServerTimout.
				// Anything else retries after retryInterval and marks ClientTimeout once there has
				// been no success for staleThreshold (60 s by default).
				long delay = retryInterval;

				if (e instanceof FileNotFoundException)
				{
					delay = pollInterval;
				}
				else if (e instanceof ServiceException)
				{
					delay = pollInterval;

					updateStops(ArrivalStatus.ServerTimout);
				}
				else
				{
					// auto retry
					if (isPollStale())
					{
						delay = retryInterval;

						updateStops(ArrivalStatus.ClientTimeout);
					}
				}

				if (pollTimer != null)
				{
					pollTimer.schedule(new RoutePollTask(), delay);
					broadcastState(RouteEvent.FAILED);
				}
			}
		}
	}

	private class RouteTickTask extends TimerTask
	{
		@Override
		public void run()
		{
			long diff = (System.currentTimeMillis() - lastUpdate);

			long secs = diff / 1000;

			if (AppConfig.isChinese())
				updateText = "於 " + secs + " 秒前更新";
			else
				updateText = "Updated for " + secs + " secs";

			// With the defaults, 35 s since the last update gives elapsedRatio 3.5 and
			// overdueRatio (35000 - 10000) / (60000 - 10000) = 0.5; the getters clamp both to the
			// range 0 to 1.
			elapsedRatio = (float) diff / (float) pollInterval;
			overdueRatio = ((float) diff - pollInterval) / (staleThreshold - pollInterval);

			broadcastState(RouteEvent.TICK);
		}
	}

	private Timer pollTimer;
	private Timer tickTimer;

	private long pollInterval;
	private long timeoutThreshold;
	private long staleThreshold;
	private long retryInterval;

	private Handler handler;
	private int routeId;
	private String lastHash;
	private String updateText;
	private float elapsedRatio, overdueRatio;
	private long lastUpdate;
	private List<ArrivalInfo> stopModels;
	private SparseArray<ArrivalInfo> stopsById;

	public RouteTracker(Handler handler, int routeId)
	{
		this.handler = handler;
		this.routeId = routeId;

		this.lastHash = null;
		this.pollInterval = 10 * 1000;
		this.retryInterval = 1 * 1000;
		this.staleThreshold = 60 * 1000;
		this.timeoutThreshold = 120 * 1000;

		this.lastUpdate = System.currentTimeMillis();
		this.stopModels = new ArrayList<>();
		this.stopsById = new SparseArray<>();
	}

	/**
	 * The settings give the poll and retry intervals in seconds; both thresholds keep their
	 * defaults.
	 */
	public RouteTracker(AppSettings settings,Handler handler, int routeId)
	{
		this(handler,routeId);

		pollInterval = settings.getFrequency() * 1000;
		retryInterval = settings.getRetry() * 1000;
	}

	public synchronized ArrivalInfo getOrAddStop(Stop stop)
	{
		// A second stop with the same dir gets the existing model instead of a new one.
		ArrivalInfo si = stopsById.get(stop.dir);

		if (si == null)
		{
			si = new ArrivalInfo(this, stop, AppConfig.isChinese());

			stopModels.add(si);
			stopsById.put(stop.dir, si);
		}

		return si;
	}

	public synchronized void start()
	{
		if (this.pollTimer == null && routeId > 0)
		{
			lastUpdate = System.currentTimeMillis();

			// Set before the first poll runs, so a quick answer is not overwritten by Loading.
			updateStops(ArrivalStatus.Loading);

			this.pollTimer = new Timer();
			this.pollTimer.schedule(new RoutePollTask(), 0);

			this.tickTimer = new Timer();
			this.tickTimer.scheduleAtFixedRate(new RouteTickTask(), 0, 200);
		}
	}

	public synchronized void stop()
	{
		if (this.pollTimer != null && routeId > 0)
		{
			this.pollTimer.cancel();
			this.pollTimer.purge();
			this.pollTimer = null;

			this.tickTimer.cancel();
			this.tickTimer.purge();
			this.tickTimer = null;

			updateStops(ArrivalStatus.Stopping);
		}
	}

	/**
	 * Moves each model from its old key to its mapped key and skips keys that have no model. Only
	 * stopsById changes; stopModels keeps its order.
	 */
	public synchronized void remapStops(HashMap<Integer, Integer> mapping)
	{
		for (int key : mapping.keySet())
		{
			ArrivalInfo si = stopsById.get(key);
			if (si != null)
			{
				int newId = mapping.get(key);

				stopsById.remove(key);
				stopsById.put(newId, si);
			}
		}

		broadcastState(RouteEvent.UPDATED);
	}

	public synchronized void updateStopProgress(int id)
	{
		ArrivalInfo si = stopsById.get(id);

		if (si != null)
			si.clearObservers();
	}

	public int getRouteId()
	{
		return routeId;
	}

	public String getUpdateText()
	{
		return updateText;
	}

	public float getElapsedRatio()
	{
		return elapsedRatio < 0 ? 0 : elapsedRatio > 1 ? 1 : elapsedRatio;
	}

	public float getOverdueRatio()
	{
		return overdueRatio < 0 ? 0 : overdueRatio > 1 ? 1 : overdueRatio;
	}

	private void broadcastState(final RouteEvent event)
	{
		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setChanged();
				notifyObservers(event);
			}
		});
	}

	/**
	 * On a timeout each model also loses its stops list; Loading and Stopping additionally
	 * announce START or STOP.
	 */
	private void updateStops(ArrivalStatus status)
	{
		for (ArrivalInfo stopModel : stopModels)
		{
			stopModel.setStatus(status);

			if (status == ArrivalStatus.ServerTimout ||
					status == ArrivalStatus.ClientTimeout)
				stopModel.stops = null;
		}

		if (status == ArrivalStatus.Loading)
			broadcastState(RouteEvent.START);
		else if (status == ArrivalStatus.Stopping)
			broadcastState(RouteEvent.STOP);
	}
}
