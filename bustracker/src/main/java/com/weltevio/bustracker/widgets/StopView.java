/*
 * Renders one arrival estimation as a list row and keeps it current by observing the ArrivalInfo
 * it is bound to. The constructor inflates one of four layouts chosen by StopMode and caches the
 * child views. setEstimation moves the observer registration to the new estimation and draws it;
 * update then redraws on route events or refreshes the counter on ticks. In Normal mode each
 * refresh rebuilds one chip per bus, styled by bindBusInfo and badged by showBadge, and tapping a
 * chip opens AddTrackerDialog, which saves a new BusTracker through BusStore. The four icon
 * drawables are static and shared by every row.
 */
package com.weltevio.bustracker.widgets;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusStore;
import com.weltevio.bustracker.data.CityNames;
import com.weltevio.bustracker.drawable.CountBadgeDrawable;
import com.weltevio.bustracker.icons.BusIcon;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.BusInfo;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.tracker.BusTracker;
import com.weltevio.bustracker.tracker.RouteEvent;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.Observable;
import java.util.Observer;

public class StopView extends FrameLayout implements Observer {
    /**
     * Created once by bindBusInfo and reused by all rows for the life of the process.
     */
    private static Drawable dogIcon;
    private static Drawable wheelchairIcon;
    private static Drawable doubleDeckerIcon;
    private static Drawable busIcon;

    /**
     * Selects the inflated layout; only Normal shows bus chips and segmentation, and Large skips
     * the status background.
     */
    public enum StopMode {
        Normal, Extended, Passby, Large
    }

    protected StopMode mode;
    protected boolean selected;
    protected TextView stopTextView;
    protected TextView routeTextView;
    protected TextView estimateTextView;
    protected LinearLayout bearingLayout;
    protected CounterView counterView;
    protected TextView segmentationTextView;
    protected TextView segmentationTopTextView;
    protected TextView segmentationBottomTextView;
    /**
     * Last scheduled label applied, so visibility and background change only when the label
     * changes; it starts empty, so the first non-empty label gets applied.
     */
    protected String listScheduledLabel;

    /**
     * Estimation this view observes and draws; null until setEstimation.
     */
    protected ArrivalInfo estimation;

    public StopView(Context context, StopMode mode) {
        super(context);
        this.mode = mode;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Large mode keeps its layout's own background, while the other modes set one here.
        switch (mode) {
            case Normal:
                addView(inflater.inflate(AppResources.Layout.view_stop_normal, this, false));
                setBackgroundResource(AppResources.DrawableRes.listitem_default);
                break;

            case Extended:
                addView(inflater.inflate(AppResources.Layout.view_stop_favorite, this, false));
                setBackgroundResource(AppResources.DrawableRes.listitem_default);
                break;

            case Passby:
                addView(inflater.inflate(AppResources.Layout.view_stop_passby, this, false));
                setBackgroundColor(
                        ContextCompat.getColor(getContext(), AppResources.ColorRes.white));
                break;

            case Large:
                addView(inflater.inflate(AppResources.Layout.view_stop_large, this, false));
                break;

            default:
                // Do nothing.
        }

        // These lookups assume every layout contains these ids; the three segmentation views are
        // dereferenced at once, so a layout without them makes the constructor throw.
        routeTextView = (TextView) findViewById(AppResources.Ids.text_routename);
        stopTextView = (TextView) findViewById(AppResources.Ids.text_stopname);
        estimateTextView = (TextView) findViewById(AppResources.Ids.text_estimate);
        bearingLayout = (LinearLayout) findViewById(AppResources.Ids.layout_busid);
        counterView = (CounterView) findViewById(AppResources.Ids.counter_view);
        segmentationTextView = (TextView) findViewById(AppResources.Ids.text_buffer_gap);
        segmentationTextView.setText(AppResources.Strings.text_buffer_segmentation);
        segmentationTopTextView = (TextView) findViewById(AppResources.Ids.text_buffer_top);
        segmentationTopTextView.setText(AppResources.Strings.text_buffer_begin);
        segmentationBottomTextView = (TextView) findViewById(AppResources.Ids.text_buffer_bottom);
        segmentationBottomTextView.setText(AppResources.Strings.text_buffer_end);

        // The header exists only in some layouts and takes the light color from the app settings.
        View header = findViewById(AppResources.Ids.layout_header);
        if (header != null) {
            header.setBackgroundColor(new AppSettings(context).getLightColor());
        }

        listScheduledLabel = "";
        selected = false;
    }

    public void setEstimation(ArrivalInfo estimation) {
        // A recycled row must stop observing its previous estimation, or that estimation's events
        // would keep triggering redraws of this row.
        if (this.estimation != null) {
            this.estimation.removeObserver(this);
        }

        this.estimation = estimation;
        this.estimation.addObserver(this);

        // The route line joins name and code with " - ", so a stop with name 307 and code 12 shows
        // "307 - 12".
        Stop stop = estimation.getStop();
        String stopInfo = stop.name + " - " + stop.code;
        routeTextView.setText(stopInfo);
        stopTextView.setText(stop.stopName);

        // The city label exists only in some layouts.
        TextView cityCode = (TextView) findViewById(AppResources.Ids.text_city);
        if (cityCode != null) {
            cityCode.setText(CityNames.getCityName(stop.tag));
        }

        refreshEstimate();
    }

    /**
     * Overrides View.setSelected but only recolors the stop name with the accent or default text
     * color; the base View selection state is left as it was.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;

        int colorId = selected ?
                AppResources.ColorRes.app_color_accent :
                AppResources.ColorRes.text_default;

        int color = ContextCompat.getColor(getContext(), colorId);
        stopTextView.setTextColor(color);
    }

    /**
     * Synchronized with refreshCounter and clearEstimations, which share the bound estimation.
     * Redraws the estimate text, the bus chips, the segmentation markers and the status color from
     * the current estimation.
     */
    private synchronized void refreshEstimate() {
        estimateTextView.setText(estimation.text);

        if (mode == StopMode.Normal) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Chips are rebuilt from scratch on each refresh, so the old ones are removed first to
            // keep one chip per bus.
            bearingLayout.removeAllViews();

            if (estimation != null && estimation.stops != null) {
                // Every chip shares these LayoutParams, which give a 2dp bottom margin.
                int margin = CommonUtils.dpToPx(getResources(), 2);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.bottomMargin = margin;

                for (int i = 0; i < estimation.stops.size(); i++) {
                    final BusInfo bus = estimation.stops.get(i);

                    final ViewGroup busLayout = (ViewGroup) inflater.inflate(
                            AppResources.Layout.view_bus,
                            bearingLayout,
                            false
                    );

                    // The listener captures this bus and reads the stop name from the estimation
                    // at tap time. The dialog is only created when the host is a FragmentActivity,
                    // and it is handed to CommonUtils.safeCall with the fragment manager and a
                    // tag.
                    busLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = getContext();
                            if (context instanceof FragmentActivity) {
                                FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                                AddTrackerDialog dialog = AddTrackerDialog.newInstance(estimation.getStop().name, bus.number);
                                CommonUtils.safeCall(dialog, fm, "fragment_dialog_trackeradd");
                            }
                        }
                    });

                    // The chip is attached first, and bindBusInfo and showBadge then style its
                    // inflated children.
                    bearingLayout.addView(busLayout, params);
                    bindBusInfo(busLayout, bus);
                    showBadge(busLayout, bus.enabled);
                }
            }

            // Labels select which segmentation markers show: a shows top and bottom, b only top, e
            // only bottom, and these three use the buffer background. g shows only the gap text on
            // the default background, i shows none on the buffer background, and any other label
            // shows none on the default background.
            if (!listScheduledLabel.equals(estimation.scheduledLabel)) {
                listScheduledLabel = estimation.scheduledLabel;

                switch (listScheduledLabel) {
                    case "a":
                        segmentationTextView.setVisibility(View.GONE);
                        segmentationTopTextView.setVisibility(View.VISIBLE);
                        segmentationBottomTextView.setVisibility(View.VISIBLE);
                        setBackgroundResource(AppResources.DrawableRes.listitem_buffer);
                        break;

                    case "b":
                        segmentationTextView.setVisibility(View.GONE);
                        segmentationTopTextView.setVisibility(View.VISIBLE);
                        segmentationBottomTextView.setVisibility(View.GONE);
                        setBackgroundResource(AppResources.DrawableRes.listitem_buffer);
                        break;

                    case "e":
                        segmentationTextView.setVisibility(View.GONE);
                        segmentationTopTextView.setVisibility(View.GONE);
                        segmentationBottomTextView.setVisibility(View.VISIBLE);
                        setBackgroundResource(AppResources.DrawableRes.listitem_buffer);
                        break;

                    case "g":
                        segmentationTextView.setVisibility(View.VISIBLE);
                        segmentationTopTextView.setVisibility(View.GONE);
                        segmentationBottomTextView.setVisibility(View.GONE);
                        setBackgroundResource(AppResources.DrawableRes.listitem_default);
                        break;

                    case "i":
                        segmentationTextView.setVisibility(View.GONE);
                        segmentationTopTextView.setVisibility(View.GONE);
                        segmentationBottomTextView.setVisibility(View.GONE);
                        setBackgroundResource(AppResources.DrawableRes.listitem_buffer);
                        break;

                    default:
                        segmentationTextView.setVisibility(View.GONE);
                        segmentationTopTextView.setVisibility(View.GONE);
                        segmentationBottomTextView.setVisibility(View.GONE);
                        setBackgroundResource(AppResources.DrawableRes.listitem_default);
                        break;
                }
            }
        }

        // The status picks the background of the estimate text, while Large mode keeps its
        // layout's styling.
        if (mode != StopMode.Large) {
            switch (estimation.status) {
                case Loading:
                case Stopping:
                    // Loading and Stopping empty the estimation's bus list, so later refreshes
                    // draw no chips until new data fills it; chips built earlier in this same call
                    // stay until the next refresh.
                    clearEstimations();
                    estimateTextView.setBackgroundResource(AppResources.DrawableRes.text_estimate_loading);
                    break;

                case ClientTimeout:
                case ServerTimout:
                    estimateTextView.setBackgroundResource(AppResources.DrawableRes.text_estimate_timeout);
                    break;

                case OnTheWay:
                    estimateTextView.setBackgroundResource(AppResources.DrawableRes.text_estimate_ontheway);
                    break;

                case Arriving:
                    estimateTextView.setBackgroundResource(AppResources.DrawableRes.text_estimate_arriving);
                    break;

                case Arrived:
                    estimateTextView.setBackgroundResource(AppResources.DrawableRes.text_estimate_arrived);
                    break;

                case Unkown:
                    estimateTextView.setBackgroundResource(AppResources.DrawableRes.text_estimate_unknown);
                    break;

                default:
                    estimateTextView.setBackgroundResource(AppResources.DrawableRes.text_estimate_default);
                    break;
            }
        }
    }

    /**
     * Called on TICK events, and skipped for layouts without a counter. Passes the estimation's
     * feed latitude and longitude as the progress values.
     */
    private synchronized void refreshCounter() {
        if (counterView != null) {
            counterView.setProgress(estimation.getFeedLatitude(), estimation.getFeedLongitude());
        }
    }

    private synchronized void clearEstimations() {
        if (estimation != null && estimation.stops != null) {
            estimation.stops.clear();
        }
    }

    /**
     * Sets the bus number and an icon, background and accessibility description chosen by bus
     * type; a dog pet policy also reveals the note label with the paw icon.
     */
    private void bindBusInfo(ViewGroup layout, BusInfo bus) {
        TextView busTextView = (TextView) layout.findViewById(AppResources.Ids.text_busid);
        busTextView.setText(bus.number);

        // Icon size is fixed when the icons are first created: 14dp, or 20dp when the font size
        // setting is non-zero. Changing the setting later does not resize the cached icons.
        if (wheelchairIcon == null || doubleDeckerIcon == null || busIcon == null || dogIcon == null) {
            int size = 14;
            AppSettings settings = new AppSettings(getContext());
            if (settings.getFontSize() != 0) {
                size = 20;
            }

            if (wheelchairIcon == null) {
                IconDrawable drawable = new IconDrawable(getContext(), BusIcon.bt_wheelchair);
                drawable.sizeDp(size).colorRes(AppResources.ColorRes.white);
                wheelchairIcon = drawable;
            }

            if (doubleDeckerIcon == null) {
                IconDrawable drawable = new IconDrawable(getContext(), BusIcon.bt_doubledecker);
                drawable.sizeDp(size).colorRes(AppResources.ColorRes.white);
                doubleDeckerIcon = drawable;
            }

            if (busIcon == null) {
                IconDrawable drawable = new IconDrawable(getContext(), IoniconsIcons.ion_android_bus);
                drawable.sizeDp(size).colorRes(AppResources.ColorRes.white);
                busIcon = drawable;
            }

            if (dogIcon == null) {
                IconDrawable drawable = new IconDrawable(getContext(), BusIcon.bt_dogpaw);
                drawable.sizeDp(size).colorRes(AppResources.ColorRes.white);
                dogIcon = drawable;
            }
        }

        // The note is only touched for dogs, so otherwise it keeps the inflated layout's
        // visibility; chips are freshly inflated on each refresh, so nothing carries over from an
        // earlier bus.
        if (bus.petPolicy == BusInfo.PetPolicy.Dog) {
            TextView noteView = (TextView) layout.findViewById(AppResources.Ids.text_busnote);
            noteView.setCompoundDrawablesWithIntrinsicBounds(dogIcon, null, null, null);
            noteView.setBackgroundResource(AppResources.DrawableRes.text_bus_note);
            noteView.setVisibility(View.VISIBLE);
            noteView.setContentDescription("狗狗公車");
        }

        // Low-floor and FuKang share the wheelchair icon but differ in background, and any other
        // type falls back to the plain bus icon and reads out its number.
        if (bus.busType == BusInfo.BusType.LowFloor) {
            busTextView.setCompoundDrawablesWithIntrinsicBounds(wheelchairIcon, null, null, null);
            busTextView.setBackgroundResource(AppResources.DrawableRes.text_bus_lowfloor);
            busTextView.setContentDescription("低地板公車");
        } else if (bus.busType == BusInfo.BusType.FuKang) {
            busTextView.setCompoundDrawablesWithIntrinsicBounds(wheelchairIcon, null, null, null);
            busTextView.setBackgroundResource(AppResources.DrawableRes.text_bus_fukang);
            busTextView.setContentDescription("復康巴士");
        } else if (bus.busType == BusInfo.BusType.DoubleDecker) {
            busTextView.setCompoundDrawablesWithIntrinsicBounds(doubleDeckerIcon, null, null, null);
            busTextView.setBackgroundResource(AppResources.DrawableRes.text_bus_double);
            busTextView.setContentDescription("雙層巴士");
        } else {
            busTextView.setCompoundDrawablesWithIntrinsicBounds(busIcon, null, null, null);
            busTextView.setBackgroundResource(AppResources.DrawableRes.text_bus_normal);
            busTextView.setContentDescription(bus.number);
        }
    }

    /**
     * Only enabled buses get the badge, which replaces the badge layer in the chip's background.
     * mutate keeps the change from showing on other chips drawn from the same background resource.
     * A background that is not a LayerDrawable throws and the exception is ignored, while a
     * missing layer id leaves the background unchanged.
     */
    private void showBadge(ViewGroup busLayout, boolean enabled) {
        if (enabled) {
            try {
                TextView busTextView = (TextView) busLayout.findViewById(AppResources.Ids.text_busid);

                int radius = CommonUtils.dpToPx(getResources(), 8);
                CountBadgeDrawable badge = new CountBadgeDrawable(radius);
                badge.setText("滿");

                LayerDrawable layerDrawable = (LayerDrawable) busTextView.getBackground();
                layerDrawable.mutate();
                layerDrawable.setDrawableByLayerId(AppResources.Ids.drawable_badge, badge);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Observer callback whose data must be a RouteEvent. UPDATED, FAILED, START and STOP redraw
     * the row and TICK only updates the counter; any other value, or an exception during refresh,
     * is silently ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            RouteEvent routeEvent = (RouteEvent) data;
            switch (routeEvent) {
                case UPDATED:
                case FAILED:
                case START:
                case STOP:
                    refreshEstimate();
                    break;

                case TICK:
                    refreshCounter();
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks for an alias and a bus id, prefilled from the tapped chip, and saves them as a new
     * tracker.
     */
    public static class AddTrackerDialog extends DialogFragment {
        public static AddTrackerDialog newInstance(String stopName, String bus) {
            AddTrackerDialog dialog = new AddTrackerDialog();

            // The values travel in the fragment arguments, so they are still there when
            // onCreateDialog runs, including after the fragment is recreated.
            Bundle args = new Bundle();
            args.putString("alias", stopName);
            args.putString("busId", bus);
            dialog.setArguments(args);

            return dialog;
        }

        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Inflated with no parent because AlertDialog supplies its own container, hence the
            // lint suppression.
            View view = LayoutInflater.from(getActivity())
                    .inflate(AppResources.Layout.dialog_tracker_content, null);
            final EditText aliasEdit = (EditText) view.findViewById(AppResources.Ids.edit_alias);
            final EditText busIdEdit = (EditText) view.findViewById(AppResources.Ids.edit_busid);
            // Letters typed into the bus id are converted to upper case.
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.AllCaps();
            busIdEdit.setFilters(filters);

            Bundle args = getArguments();
            String alias = args.getString("alias");
            String busId = args.getString("busId");
            aliasEdit.setText(alias);
            busIdEdit.setText(busId);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(AppResources.Strings.tracker_dialog_add_title)
                    .setView(view)
                    .setPositiveButton(
                            AppResources.Strings.tracker_dialog_button_save,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Saves the edited text, not the prefilled values, as a new
                                    // BusTracker with the alias first and the bus id second.
                                    BusStore store = new BusStore(getActivity());
                                    store.addBus(new BusTracker(
                                            aliasEdit.getText().toString(),
                                            busIdEdit.getText().toString()));
                                    dialog.dismiss();
                                }
                            }
                    )
                    .setNegativeButton(
                            AppResources.Strings.tracker_dialog_button_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            }
                    )
                    .create();
        }
    }
}
