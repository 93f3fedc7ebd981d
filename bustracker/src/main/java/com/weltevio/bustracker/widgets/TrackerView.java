/*
 * Shows one BusTracker as a list row. The constructor fills the fixed labels and subscribes to the
 * tracker, and each tracker event then redraws the status text and background. unbind drops the
 * subscription and the references, after which the view is no longer updated.
 */
package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.models.BusInfo;
import com.weltevio.bustracker.tracker.BusTracker;
import com.weltevio.bustracker.tracker.TrackerEvent;

import java.util.Observable;
import java.util.Observer;

/**
 * Custom view to display tracker information.
 */
public class TrackerView extends FrameLayout implements Observer {
    private BusTracker tracker;

    private ViewGroup statusLayout;
    private TextView routeView;
    private TextView stopView;

    public TrackerView(Context context, BusTracker tracker) {
        super(context);
        setBackgroundResource(AppResources.DrawableRes.listitem_default);
        addView(LayoutInflater.from(context).inflate(AppResources.Layout.view_tracker, this, false));

        this.tracker = tracker;
        // Registering here means the view receives events from construction on, so unbind must be
        // called to detach it.
        this.tracker.addObserver(this);

        statusLayout = (ViewGroup) findViewById(AppResources.Ids.layout_status);

        TextView aliasView = (TextView) findViewById(AppResources.Ids.text_alias);
        aliasView.setText(this.tracker.getRouteId());

        TextView busView = (TextView) findViewById(AppResources.Ids.text_busid);
        busView.setText(this.tracker.getUrl());

        routeView = (TextView) findViewById(AppResources.Ids.text_route);
        stopView = (TextView) findViewById(AppResources.Ids.text_stop);
    }

    public BusTracker getTracker() {
        return tracker;
    }

    /**
     * Removing the observer stops further update calls from this tracker, and clearing the fields
     * lets the tracker be released.
     */
    public void unbind() {
        tracker.deleteObserver(this);
        tracker = null;
        statusLayout = null;
    }

    /**
     * START, STOP and TIMEOUT show a fixed message on the offline background. Any other event
     * shows the bus name, destination and note on the online background if the tracker has a bus,
     * and otherwise a fixed offline message.
     */
    private synchronized void updateStatus(TrackerEvent event) {
        BusInfo bus = tracker.getBus();
        if (event == TrackerEvent.START) {
            routeView.setText("讀取中");
            stopView.setText("");
            statusLayout.setBackgroundResource(AppResources.DrawableRes.tracker_offline);
        } else if (event == TrackerEvent.STOP) {
            routeView.setText("停止讀取");
            stopView.setText("");
            statusLayout.setBackgroundResource(AppResources.DrawableRes.tracker_offline);
        } else if (event == TrackerEvent.TIMEOUT) {
            routeView.setText("網路斷線");
            stopView.setText("");
            statusLayout.setBackgroundResource(AppResources.DrawableRes.tracker_offline);
        } else {
            if (bus != null) {
                String routeInfo = bus.name + " - " + bus.destination;
                routeView.setText(routeInfo);
                stopView.setText(bus.note);
                statusLayout.setBackgroundResource(AppResources.DrawableRes.tracker_online);
            } else {
                routeView.setText("公車離線");
                stopView.setText("");
                statusLayout.setBackgroundResource(AppResources.DrawableRes.tracker_offline);
            }
        }
    }

    /**
     * The payload must be a TrackerEvent. The five listed events redraw and others are ignored,
     * while cast errors or exceptions during the redraw are swallowed.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            TrackerEvent trackerEvent = (TrackerEvent) data;
            switch (trackerEvent) {
                case UPDATED:
                case FAILED:
                case START:
                case STOP:
                case TIMEOUT:
                    updateStatus(trackerEvent);
                    break;
            }
        } catch (Exception ignored) {
        }
    }
}
