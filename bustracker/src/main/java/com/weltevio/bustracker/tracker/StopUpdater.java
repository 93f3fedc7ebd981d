/*
 * Fetches arrival data for a single stop, both on its own timer and on direct update calls, and
 * reports ArrivalStatus values to Observers. It has no Handler: notifyState calls observers
 * directly on whichever thread runs update, which is the timer thread for scheduled runs. The
 * timer path reschedules itself after each run, while update(false) fetches once without
 * scheduling.
 */
package com.weltevio.bustracker.tracker;

import android.util.SparseArray;

import com.weltevio.bustracker.exceptions.ServiceException;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.BusService;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.ArrivalStatus;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.parse.StopStatusParser;
import com.weltevio.bustracker.util.CommonUtils;

import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class StopUpdater extends Observable
{
	private class UpdateTask extends TimerTask
	{
		@Override
		public void run()
		{
			update(true);
		}
	}

	private Timer timer;
	private int routeId;
	private long lastUpdate;
	private ArrivalInfo stopModel;
	private SparseArray<ArrivalInfo> stopModels;

	public StopUpdater(Stop stop)
	{
		this.routeId = stop.busId;
		this.stopModel = new ArrivalInfo(null, stop, AppConfig.isChinese());
		this.stopModels = new SparseArray<>();
		this.stopModels.put(stop.dir, stopModel);
	}

	public ArrivalInfo getStopModel()
	{
		return this.stopModel;
	}

	public synchronized void start()
	{
		if (timer == null && routeId > 0)
		{
			// Zero makes the first update fetch at once and makes any early failure count as
			// stale.
			lastUpdate = 0;
			timer = new Timer();
			timer.schedule(new UpdateTask(), 0);
			notifyState(ArrivalStatus.Loading);
		}
	}

	public synchronized void stop()
	{
		if (timer != null && routeId > 0)
		{
			timer.cancel();
			timer.purge();
			timer = null;
			notifyState(ArrivalStatus.Stopping);
		}
	}

	private void notifyState(ArrivalStatus state)
	{
		setChanged();
		notifyObservers(state);
	}

	private boolean isStale()
	{
		return (System.currentTimeMillis() - lastUpdate) > 120 * 1000;
	}

	private boolean isExpired(long netTime)
	{
		return netTime > (120 * 1000);
	}

	public synchronized void update(boolean hasTimer)
	{
		String trigger = hasTimer ? "Updater" : " Alarm";

		long retryTime = 1 * 1000, freq = 0;

		// 1 seconds for any multiple requests
		if ((System.currentTimeMillis() - lastUpdate) < (10 * 1000))
		{
			// For example, a timed run 9.5 s after a success skips the fetch and checks again 1 s
			// later.
			freq = 1 * 1000;
		}
		else
		{
			try
			{
				BusService service = new BusService();
				StopStatusParser parser = new StopStatusParser(stopModels);

				service.fetchStops(routeId, parser);

				if (isExpired(service.getNetworkTime()))
					throw new ServiceException();

				freq = 10 * 1000;

				lastUpdate = System.currentTimeMillis();

				notifyState(ArrivalStatus.UpdateData);

				CommonUtils.logDebug(String.format(Locale.getDefault(),"AlarmUpdater %s downloaded： %d", trigger, routeId));
			}
			catch (Exception e)
			{
				CommonUtils.logDebug(String.format(Locale.getDefault(), "AlarmUpdater %s failed： %s", trigger, e.getMessage()));

				// FileNotFoundException reschedules after 10 s. A service failure also waits 10 s
				// and reports ServerTimout. Anything else retries after 1 s and reports
				// ClientTimeout once the last success is more than 120 s old.
				if (e instanceof FileNotFoundException)
				{
					freq = 10 * 1000;
				}
				else if (e instanceof ServiceException)
				{
					freq = 10 * 1000;
					notifyState(ArrivalStatus.ServerTimout);
				}
				else
				{
					// inactive for over 2 minutes
					if (isStale())
					{
						freq = retryTime;
						notifyState(ArrivalStatus.ClientTimeout);
					}
					else
						freq = retryTime;
				}
			}
		}

		// Calls with false never start a second chain of tasks, and once the updater is stopped it
		// no longer reschedules.
		if (timer != null && hasTimer)
			timer.schedule(new UpdateTask(), freq);
	}
}
