package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.tracker.RouteEvent;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * View that provides estimation of a {@link Stop} on a route. Implements {@link Observer}
 * to receive tick events to refresh view on a timer.
 */
public class StopEstimateView extends FrameLayout implements Observer
{

	protected Stop stop;
	protected String direction;
	protected int stopCount;
	protected CounterView counterView;
	protected TextView routeNameView;
	protected TextView estimateView;
	protected TextView stopsView;
	protected ArrivalInfo estimation;

	public StopEstimateView(Context context)
	{
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		this.addView(inflater.inflate(AppResources.Layout.view_nearby_stop, this, false));

		routeNameView = (TextView) findViewById(AppResources.Ids.text_routename);
		estimateView = (TextView) findViewById(AppResources.Ids.text_estimate);
		stopsView = (TextView) findViewById(AppResources.Ids.text_stops);
		counterView = (CounterView) findViewById(AppResources.Ids.counter_view);
	}

	/**
	 * Set the stop that this view is monitoring.
	 */
	public void setStop(Stop stop, String direction, int stopCount) {
		this.stop = stop;
		this.direction = direction;
		this.stopCount = stopCount;
	}

	public Stop getStop() {
		return stop;
	}

	/**
	 * Sets the {@link ArrivalInfo} of this stop and observes it.
	 */
	public void setEstimation(ArrivalInfo estimation) {
		// Detaches from the previous estimation so its events stop reaching this view.
		if (this.estimation != null) {
			this.estimation.removeObserver(this);
		}

		this.estimation = estimation;
		this.estimation.addObserver(this);

		final String routeName = String.format(Locale.getDefault(), "%s - %s", stop.name, stop.code);
		routeNameView.setText(routeName);

		final String N_STOPS = AppConfig.isChinese() ? "%s (%d 站)" : "%s (%d stops)";
		final String stops = String.format(Locale.getDefault(), N_STOPS, stop.stopName, stopCount);
		stopsView.setText(stops);

		updateEstimateStyle();
	}

	/**
	 * Updates the counter view with the latest feed of the estimation.
	 */
	private synchronized void updateCounter() {
		if (counterView != null) {
			counterView.setProgress(
					estimation.getFeedLatitude(),
					estimation.getFeedLongitude());
		}
	}

	/**
	 * Updates the status view with the latest text and status change.
	 */
	private synchronized void updateEstimateStyle()
	{
		estimateView.setText(estimation.text);

		// Loading and Stopping share one background and both timeouts another; any other status
		// gets the default.
		switch(estimation.status)
		{
		case Loading:
		case Stopping:
			estimateView.setBackgroundResource(AppResources.DrawableRes.text_estimate_loading);
			break;
		case ServerTimout:
		case ClientTimeout:
			estimateView.setBackgroundResource(AppResources.DrawableRes.text_estimate_timeout);
			break;
		case Unkown:
			estimateView.setBackgroundResource(AppResources.DrawableRes.text_estimate_unknown);
			break;
		case Arrived:
			estimateView.setBackgroundResource(AppResources.DrawableRes.text_estimate_arrived);
			break;
		case Arriving:
			estimateView.setBackgroundResource(AppResources.DrawableRes.text_estimate_arriving);
			break;
		case OnTheWay:
			estimateView.setBackgroundResource(AppResources.DrawableRes.text_estimate_ontheway);
			break;
		default:
			estimateView.setBackgroundResource(AppResources.DrawableRes.text_estimate_default);
			break;
		}
	}

	/**
	 * Receive an event from the observed estimation.
	 * @param observ observable
	 * @param data is the {@link RouteEvent}
	 */
	@Override
	public void update(Observable observ, Object data)
	{
		// TICK refreshes only the counter; the other listed events restyle the text. Any
		// exception, such as data that isn't a RouteEvent, is swallowed.
		try {
			switch((RouteEvent) data)
			{		
			case TICK:
				updateCounter();
				break;
			case START:
			case STOP:
			case UPDATED:
			case FAILED:
				updateEstimateStyle();
				break;
			}
		} catch (Exception e) { }
	}

}
