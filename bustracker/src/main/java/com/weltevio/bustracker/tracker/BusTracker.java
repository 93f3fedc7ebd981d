/*
 * Tracks one bus by repeatedly fetching details from a single URL and reports what changed to
 * Observers as TrackerEvent values. start creates two timers. The poll timer runs a PollTask that
 * fetches, compares the result with the previous bus and schedules the next poll itself. The tick
 * timer sends TICK every second. Every event is posted through the Handler, so setHandler must be
 * called before start, and observers run on that Handler's thread.
 */
package com.weltevio.bustracker.tracker;

import android.os.Handler;

import com.weltevio.bustracker.exceptions.DataException;
import com.weltevio.bustracker.data.BusService;
import com.weltevio.bustracker.models.BusInfo;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class BusTracker extends Observable
{
	private class TickTask extends TimerTask
	{
		@Override
		public void run()
		{
			notifyEvent(TrackerEvent.TICK);
		}
	}

	private class PollTask extends TimerTask
	{
		/**
		 * Turns the difference between two poll results into events. A bus appearing gives
		 * BUS_ENTER and one disappearing gives BUS_EXIT. A different route gives both, in that
		 * order. A new code or capacity on the same route gives BUS_CHANGED, and equal results
		 * give nothing.
		 */
		private void compareBus(BusInfo oldBus, BusInfo newBus)
		{
			if (oldBus == null && newBus == null)
				return;

			if (oldBus == null)
			{
				notifyEvent(TrackerEvent.BUS_ENTER);
			}
			else if (newBus == null)
			{
				notifyEvent(TrackerEvent.BUS_EXIT);
			}
			else
			{
				if (newBus.routeId != oldBus.routeId)
				{
					notifyEvent(TrackerEvent.BUS_EXIT);
					notifyEvent(TrackerEvent.BUS_ENTER);
				}
				else if (newBus.code != oldBus.code || newBus.capacity != oldBus.capacity)
				{
					notifyEvent(TrackerEvent.BUS_CHANGED);
				}
			}
		}

		@Override
		public void run()
		{
			BusService service = new BusService();

			try
			{
				BusInfo oldBus = bus;

				bus = service.fetchStopDetail(url);

				compareBus(oldBus, bus);

				notifyEvent(TrackerEvent.UPDATED);

				// stop sets pollTimer to null, so a poll that finishes after stop does not
				// schedule another.
				if (pollTimer != null)
				{
					pollTimer.schedule(new PollTask(), 10 * 1000);
					lastPoll = System.currentTimeMillis();
				}
			}
			catch (DataException e)
			{
				// A DataException is treated as no bus being present, so the previous bus exits
				// and polling keeps its 10 second pace.
				BusInfo oldBus = bus;

				bus = null;

				compareBus(oldBus, null);

				notifyEvent(TrackerEvent.UPDATED);

				if (pollTimer != null)
				{
					pollTimer.schedule(new PollTask(), 10 * 1000);
					lastPoll = System.currentTimeMillis();
				}
			}
			catch (Exception e)
			{
				// Other failures retry after 3 seconds. lastPoll only moves on success, so once
				// the last success is more than 30 whole seconds old (for example 31 s), every
				// failed retry sends TIMEOUT and clears the bus.
				long diff = (System.currentTimeMillis() - lastPoll) / 1000;
				if (diff > 30)
				{
					notifyEvent(TrackerEvent.TIMEOUT);
					bus = null;
				}

				if (pollTimer != null)
					pollTimer.schedule(new PollTask(), 3000);
			}
		}
	}

	private Timer tickTimer;

	private Timer pollTimer;

	private String routeId;

	private String url;

	private Handler handler;

	private long lastPoll;

	private BusInfo bus;

	public BusTracker(String routeId, String url)
	{
		setRoute(routeId, url);
	}

	public void setRoute(String routeId, String url)
	{
		this.routeId = routeId;
		this.url = url;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	public synchronized void start()
	{
		if (this.pollTimer == null && this.url != null)
		{
			this.notifyEvent(TrackerEvent.START);

			lastPoll = System.currentTimeMillis();

			this.pollTimer = new Timer();
			this.pollTimer.schedule(new PollTask(), 0);

			this.tickTimer = new Timer();
			this.tickTimer.scheduleAtFixedRate(new TickTask(), 0, 1000);
		}
	}

	public synchronized void stop()
	{
		if (this.pollTimer != null && this.url != null)
		{
			this.pollTimer.cancel();
			this.pollTimer.purge();
			this.pollTimer = null;

			this.tickTimer.cancel();
			this.tickTimer.purge();
			this.tickTimer = null;

			bus = null;

			notifyEvent(TrackerEvent.STOP);
		}
	}

	public String getRouteId()
	{
		return routeId;
	}

	public String getUrl()
	{
		return url;
	}

	public BusInfo getBus()
	{
		return bus;
	}

	private void notifyEvent(final TrackerEvent event)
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
}
