/*
 * Shows the routes of one route collection as a list. newInstance stores the collection as JSON in
 * the fragment arguments, and onCreate rebuilds it into region, so onCreate must run before the
 * adapter set up in onCreateView asks for rows. Each row shows the route name, its formatted
 * description, one label per stop id and four icons. An icon shows only when its data is present,
 * and clicking it passes the row's route to the hosting activity through TripListener.
 */
package com.weltevio.bustracker.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.models.RouteCollection;
import com.weltevio.bustracker.models.RouteRecord;
import com.weltevio.bustracker.util.CommonUtils;

/**
 * Lists the routes of one RouteCollection. Each row's icons pass clicks to the hosting activity
 * only if it implements TripListener.
 */
public class TripRegionFragment extends Fragment {
    /**
     * Assigned only in onCreate from the JSON argument. The adapter reads region.routes directly
     * on every call, so the list always mirrors the deserialized copy.
     */
    private RouteCollection region;

    /**
     * The region travels through the Bundle as a JSON string. onCreate then rebuilds a new object
     * from it, so later changes to the passed-in instance are not seen.
     */
    public static TripRegionFragment newInstance(RouteCollection region) {
        TripRegionFragment fragment = new TripRegionFragment();
        Gson gson = new Gson();
        Bundle arguments = new Bundle();
        // The key "region" must match the one onCreate reads, or onCreate would get no JSON to
        // parse.
        arguments.putString("region", gson.toJson(region));
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        String regionJson = arguments.getString("region");
        Gson gson = new Gson();
        // Each run of onCreate parses the stored string again. Because fragment arguments survive
        // recreation, a recreated fragment gets an equal but new copy.
        region = gson.fromJson(regionJson, RouteCollection.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(AppResources.Layout.fragment_tripregion,
                container, false);

        ListView listView = (ListView) rootView.findViewById(AppResources.Ids.list_view);

        // The adapter holds no data of its own and looks up region on each call, so the list has
        // one row per route.
        TripLineAdapter adapter = new TripLineAdapter();
        listView.setAdapter(adapter);

        return rootView;
    }

    private class TripLineViewHolder {
        public TextView busView;
        public TextView ticketView;
        public TextView timeView;
        public TextView webView;
        public TextView titleView;
        public TextView descriptionView;
        public LinearLayout citiesLayout;
    }

    private class TripLineAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // An empty routes list gives a count of zero, and the list then shows no rows.
            return region.routes.size();
        }

        @Override
        public Object getItem(int i) {
            return region.routes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id, since routes carry no id used here.
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The inflater is fetched outside the null check because city labels are inflated on
            // every bind, not only for new rows.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            if (view == null) {
                // Inflating with a null parent is why InflateParams is suppressed above.
                view = inflater.inflate(AppResources.Layout.listitem_tripline,
                        null);

                TripLineViewHolder holder = new TripLineViewHolder();
                holder.busView = (TextView) view.findViewById(AppResources.Ids.text_bus);
                holder.ticketView = (TextView) view.findViewById(AppResources.Ids.text_ticket);
                holder.timeView = (TextView) view.findViewById(AppResources.Ids.text_time);
                holder.webView = (TextView) view.findViewById(AppResources.Ids.text_web);
                holder.titleView = (TextView) view.findViewById(AppResources.Ids.text_title);
                holder.descriptionView = (TextView) view.findViewById(AppResources.Ids.text_description);
                holder.citiesLayout = (LinearLayout) view.findViewById(AppResources.Ids.layout_cities);

                // Icons do not depend on row data, so they are set once when a row view is
                // created.
                setIcon(holder.busView, MaterialIcons.md_directions_bus);
                setIcon(holder.ticketView, MaterialIcons.md_receipt);
                setIcon(holder.timeView, MaterialIcons.md_access_time);
                setIcon(holder.webView, MaterialIcons.md_web);

                view.setTag(holder);
            }

            // data is final so the anonymous click listeners below can capture this row's route.
            final RouteRecord data = region.routes.get(i);
            TripLineViewHolder holder = (TripLineViewHolder) view.getTag();

            holder.titleView.setText(data.name);
            // The description is shown only after passing through CommonUtils.formatDistance, not
            // as raw text.
            holder.descriptionView.setText(CommonUtils.formatDistance(data.description));

            // cities
            holder.citiesLayout.removeAllViews();
            // Labels from the previous bind are removed just above, so a recycled row shows only
            // this route's stops. Passing citiesLayout as the parent with attachToRoot false gives
            // each label that layout's params before addView attaches it; three ids give three
            // labels.
            for (String city : data.stopIds) {
                TextView textView = (TextView) inflater
                        .inflate(AppResources.Layout.textview_city, holder.citiesLayout, false);
                textView.setText(city);
                holder.citiesLayout.addView(textView);
            }

            // visibility
            holder.busView.setVisibility(data.count > 0 ? View.VISIBLE : View.GONE);
            // The listeners are replaced on every bind so each click uses this row's data, not
            // that of the route the view showed before.
            holder.busView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    // After the fragment is detached, getActivity returns null and instanceof is
                    // false, so a late click does nothing.
                    if (activity instanceof TripListener) {
                        ((TripListener) activity).onLineClick(data);
                    }
                }
            });
            // Like the bus icon, which shows only when count is above zero, the ticket icon shows
            // only when origin is non-empty. An empty string hides it, and origin must not be
            // null.
            holder.ticketView.setVisibility(data.origin.length() > 0 ? View.VISIBLE : View.GONE);
            holder.ticketView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof TripListener) {
                        ((TripListener) activity).onTicketClick(data);
                    }
                }
            });
            // The time icon follows the same rule on destination: non-empty shows it, empty hides
            // it.
            holder.timeView.setVisibility(data.destination.length() > 0 ? View.VISIBLE : View.GONE);
            holder.timeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof TripListener) {
                        ((TripListener) activity).onTimeClick(data);
                    }
                }
            });
            // The web icon follows the same rule on version. A hidden icon still keeps its new
            // listener, but it cannot be clicked while gone.
            holder.webView.setVisibility(data.version.length() > 0 ? View.VISIBLE : View.GONE);
            holder.webView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof TripListener) {
                        ((TripListener) activity).onWebClick(data);
                    }
                }
            });

            return view;
        }

        /**
         * Draws a 20dp black icon to the left of the text.
         */
        private void setIcon(TextView view, Icon icon) {
            IconDrawable drawable = new IconDrawable(getActivity(), icon)
                    .sizeDp(20).colorRes(AppResources.ColorRes.black);
            // The drawable is set as the left compound drawable, leaving the TextView's own text
            // in place beside it.
            view.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Implemented by the hosting activity; each method receives the route whose icon was clicked.
     */
    public interface TripListener {
        /**
         * Each method matches one icon: the bus icon calls onLineClick, the receipt icon
         * onTicketClick, the clock icon onTimeClick and the web icon onWebClick.
         */
        void onLineClick(RouteRecord data);
        void onTicketClick(RouteRecord data);
        void onTimeClick(RouteRecord data);
        void onWebClick(RouteRecord data);
    }
}
