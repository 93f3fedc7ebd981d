/*
 * Shows a bus fare table. A background task fetches a compressed SQLite price database at most
 * once a day. Three cascading spinners (route-number range, route, departure stop) then narrow the
 * choice, and a second background task reads that stop's fare block into the list. onCreate hides
 * the content behind a progress bar and starts DataLoadTask, which retries every three seconds
 * until the database file exists, then loads all routes and calls setupSpinners. Choosing a range
 * rebuilds the route spinner, choosing a route rebuilds the stop spinner, and choosing a stop
 * starts PriceLoadTask; the last chosen position of each spinner is saved to preferences and
 * restored only during the first cascade. mRoutes, mPreFilteredRoutes, mCurrentRoute,
 * mCurrentStopIndex and mPrices are shared by the listeners, both tasks and StopPriceAdapter.
 */
package com.weltevio.bustracker.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.util.DownloadUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

public class PriceActivity extends BaseActivity {

    /**
     * Database file kept in app storage; its name minus the last four characters is the prefix for
     * the temp file, the compressed file and the preferences file that downloadPriceData uses.
     */
    private static final String MASTER_FILENAME = "tcc_prices_v2.mp3";

    /**
     * Preferences file holding the last chosen range, route and stop positions, which are read
     * back only while mAutoSelection is false.
     */
    private static final String HINT_FILE = "prices";
    private static final String STOP_INDEX_KEY = "stop_index";
    private static final String ROUTE_INDEX_KEY = "route_index";
    private static final String RANGE_INDEX_KEY = "range_index";

    /**
     * Position p selects routes whose category times 100 lies in [p*100, (p+1)*100); the last
     * entry instead takes every category that is negative, non-numeric, or 400 and above.
     */
    private static final String[] RANGE_LABELS = new String[] {
            "0 ~ 99 路", "100 ~ 199 路", "200 ~ 299 路",
            "300 ~ 399 路", "其他"
    };

    private LinearLayout mContentLayout = null;
    private ProgressBar mProgressBar = null;
    private ListView mListView = null;

    private StopPriceAdapter mAdapter = null;
    
    private List<Route2> mRoutes = null;
    /**
     * Rebuilt together with mPreRouteLabels on each range selection, in the same order, so a route
     * spinner position indexes this list directly.
     */
    private List<Route2> mPreFilteredRoutes = null;
    private List<String> mPreRouteLabels = null;
    /**
     * Fares for the chosen departure stop, one entry per stop of mCurrentRoute; PriceLoadTask
     * replaces the whole list and StopPriceAdapter reads it.
     */
    private List<Fare> mPrices = null;

    /**
     * Supplies the stop names used as list row titles.
     */
    private Route2 mCurrentRoute = null;
    /**
     * Position of the departure stop, whose row the adapter highlights and scrolls to.
     */
    private int mCurrentStopIndex = 0;

    /**
     * Colors are resolved once here so getView does not look them up for every row.
     */
    private int mColorBlue = 0;
    private int mColorRed = 0;
    private int mColorBlack = 0;
    private int mColorLightGray = 0;
    private int mColorGray = 0;
    private int mColorWhite = 0;
    private int mColorOrange = 0;

    /**
     * False until the first stop selection completes. While false, each spinner restores its saved
     * position, so the first cascade reopens the previous choice; after that, user changes no
     * longer trigger restores.
     */
    private boolean mAutoSelection = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_price);
        logPageView("Price");
        setTitle(getResources().getString(
                R.string.pricing_title));
        
        mColorBlue = ContextCompat.getColor(this, R.color.blue);
        mColorRed = ContextCompat.getColor(this, R.color.red);
        mColorBlack = ContextCompat.getColor(this, R.color.black);
        mColorLightGray = ContextCompat.getColor(this, R.color.light_gray);
        mColorGray = ContextCompat.getColor(this, R.color.gray);
        mColorWhite = ContextCompat.getColor(this, R.color.white);
        mColorOrange = ContextCompat.getColor(this, R.color.orange);
        
        // Content stays hidden behind the progress bar until DataLoadTask finds the database.
        mContentLayout = (LinearLayout) findViewById(R.id.linear_layout);
        if (mContentLayout != null)
            mContentLayout.setVisibility(View.GONE);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
        
        mListView = (ListView) findViewById(R.id.list_view);
        mAdapter = new StopPriceAdapter();
        mListView.setAdapter(mAdapter);
        
        // Reset so the spinners built after loading restore the saved selections.
        mAutoSelection = false;
        new DataLoadTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.price, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the fare web page in an external viewer, using the address mapped by
        // AppConfig.toServer; the item still falls through to the base handler.
        if (item.getItemId() == R.id.menu_price_web) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(AppConfig.toServer(
                    "http://117.56.10.196/ibus/TicketPrice.aspx")));
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Installs all three listeners before giving the range spinner its adapter, so the range
     * selection event starts the range, route, stop cascade. Returns early if the activity is no
     * longer active.
     */
    private void setupSpinners() {
        if (!isActive())
            return;
        
        Spinner rangeSpinner = (Spinner) findViewById(R.id.spinner_ranges);
        if (rangeSpinner != null) {
            rangeSpinner.setPrompt("選擇範圍");
            rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    saveRangeIndex(position);

                    // Example: position 2 gives low 200 and high 300.
                    int low = position * 100;
                    int high = (position + 1) * 100;

                    mPreFilteredRoutes = new ArrayList<Route2>();
                    mPreRouteLabels = new ArrayList<String>();
                    
                    for (Route2 r : mRoutes) {
                        // A category of "2" becomes 200 and lands in range 2; an unparseable
                        // category becomes -1 * 100 = -100, which only the last range accepts.
                        int number = CommonUtils.parseIntOrDefault(
                                r.category, -1) * 100;

                        // Position 4 keeps negatives and anything from 400 up; for 400 to 499 the
                        // else branch would also match, but the first branch has already added the
                        // route, so it appears once.
                        if (position == 4 && (number < 0 || number >= 400)) {
                            mPreFilteredRoutes.add(r);
                            mPreRouteLabels.add(String.format(
                                    "%s : %s", r.routeName, r.description));
                        } else if (number >= low && number < high) {
                            mPreFilteredRoutes.add(r);
                            mPreRouteLabels.add(String.format(
                                    "%s : %s", r.routeName, r.description));
                        }
                    }

                    // Labels and routes were added in the same loop, so label index i and
                    // mPreFilteredRoutes index i name the same route.
                    String[] labelArray = mPreRouteLabels.toArray(
                            new String[mPreRouteLabels.size()]);
                    ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(
                                PriceActivity.this,
                                android.R.layout.simple_spinner_item,
                                labelArray);
                    adapter.setDropDownViewResource(
                            R.layout.spinner_item_light);
                    Spinner routeSpinner = (Spinner) findViewById(
                            R.id.spinner_routes);
                    if (routeSpinner != null)
                        routeSpinner.setAdapter(adapter);
                    
                    // Restore the saved route position only during the first cascade, and only if
                    // it still fits the new list; preference errors are ignored and the spinner
                    // keeps its default position.
                    if (!mAutoSelection) {
                        try {
                            int lastRouteIndex = loadRouteIndex();
                            if (lastRouteIndex >= 0 && lastRouteIndex < labelArray.length
                                    && routeSpinner != null) {
                                routeSpinner.setSelection(lastRouteIndex);
                            }
                        } catch (Exception e) {
                            // suppress error
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> arg0) { }
            });
        }
        
        Spinner routeSpinner = (Spinner) findViewById(R.id.spinner_routes);
        if (routeSpinner != null) {
            routeSpinner.setPrompt("選擇路線");
            routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    saveRouteIndex(position);

                    // Valid because the route adapter was built from mPreRouteLabels, which is
                    // kept in step with mPreFilteredRoutes.
                    mCurrentRoute = mPreFilteredRoutes.get(position);
                    // A new route resets the highlighted stop until the stop spinner reports its
                    // own selection.
                    mCurrentStopIndex = 0;

                    String[] stopArray = mCurrentRoute.stops;
                    ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(
                                PriceActivity.this,
                                android.R.layout.simple_spinner_item,
                                stopArray);
                    adapter.setDropDownViewResource(
                            R.layout.spinner_item_light);
                    Spinner stopSpinner = (Spinner) findViewById(
                            R.id.spinner_departure_stops);
                    if (stopSpinner != null)
                        stopSpinner.setAdapter(adapter);
                    
                    // Same first-cascade-only restore as for routes; the bound check guards
                    // against a route with fewer stops than the saved position.
                    if (!mAutoSelection) {
                        try {
                            int lastStopIndex = loadStopIndex();
                            if (lastStopIndex >= 0 && lastStopIndex < stopArray.length
                                    && stopSpinner != null) {
                                stopSpinner.setSelection(lastStopIndex);
                            }
                        } catch (Exception e) {
                            // suppress error
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> arg0) { }
            });
        }
        
        Spinner stopSpinner = (Spinner) findViewById(R.id.spinner_departure_stops);
        if (stopSpinner != null) {
            stopSpinner.setPrompt("選擇起站");
            stopSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    saveStopIndex(position);
                    
                    if (mCurrentRoute != null) {
                        mCurrentStopIndex = position;
                        // The route's full stop count is both the number of entries loadPrices
                        // reads and the stride used to skip earlier departure stops.
                        new PriceLoadTask(mCurrentRoute,
                                mCurrentRoute.stops.length,
                                position).execute();
                    }

                    // Set after the first stop event, so later range and route changes leave the
                    // rebuilt spinners at their default positions.
                    mAutoSelection = true;
                }

                public void onNothingSelected(AdapterView<?> arg0) { }
            });
        }
        
        // Assigned last, after every listener exists, so the range spinner's selection drives the
        // route and stop spinners.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, RANGE_LABELS);
        adapter.setDropDownViewResource(R.layout.spinner_item_light);
        if (rangeSpinner != null)
            rangeSpinner.setAdapter(adapter);
        
        if (!mAutoSelection) {
            try {
                int lastRangeIndex = loadRangeIndex();
                if (lastRangeIndex >= 0 && lastRangeIndex < RANGE_LABELS.length) {
                    if (rangeSpinner != null)
                        rangeSpinner.setSelection(lastRangeIndex);
                }
            } catch (Exception e) {
                // suppress error
            }
        }
    }
    
    /**
     * Saved positions default to 0 when never stored; callers range-check them because the lists
     * may have changed since they were saved.
     */
    private int loadRangeIndex() {
        SharedPreferences pref = getSharedPreferences(
                HINT_FILE, Context.MODE_PRIVATE);

        return pref.getInt(RANGE_INDEX_KEY, 0);
    }

    private void saveRangeIndex(int index) {
        SharedPreferences pref = getSharedPreferences(
                HINT_FILE, Context.MODE_PRIVATE);

        pref.edit().putInt(RANGE_INDEX_KEY, index).apply();
    }
    
    private int loadRouteIndex() {
        SharedPreferences pref = getSharedPreferences(
                HINT_FILE, Context.MODE_PRIVATE);

        return pref.getInt(ROUTE_INDEX_KEY, 0);
    }

    private void saveRouteIndex(int index) {
        SharedPreferences pref = getSharedPreferences(
                HINT_FILE, Context.MODE_PRIVATE);

        pref.edit().putInt(ROUTE_INDEX_KEY, index).apply();
    }
    
    private int loadStopIndex() {
        SharedPreferences pref = getSharedPreferences(
                HINT_FILE, Context.MODE_PRIVATE);

        return pref.getInt(STOP_INDEX_KEY, 0);
    }

    private void saveStopIndex(int index) {
        SharedPreferences pref = getSharedPreferences(
                HINT_FILE, Context.MODE_PRIVATE);

        pref.edit().putInt(STOP_INDEX_KEY, index).apply();
    }
    
    /**
     * Opens the downloaded file directly as an SQLite database, and the caller must close it.
     * Callers either check hasPriceDatabase first or catch the failure.
     */
    private static SQLiteDatabase openPriceDatabase(Context context) {
        File mp3File = context.getFileStreamPath(MASTER_FILENAME);
        return SQLiteDatabase.openDatabase(mp3File.getAbsolutePath(), null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
    
    /**
     * Removes several fixed-name files from app storage if they exist; none of them is
     * MASTER_FILENAME or a file downloadPriceData is about to write.
     */
    private static void deleteOldPriceFiles(Context context) {
        File tmpFile = context.getFileStreamPath("tcc_prices.tmp");
        if (tmpFile.exists()) tmpFile.delete();
        
        File zipFile = context.getFileStreamPath("tcc_prices.zip");
        if (zipFile.exists()) zipFile.delete();
        
        File txtFile = context.getFileStreamPath("tcc_prices_routes.txt");
        if (txtFile.exists()) txtFile.delete();

        File datFile = context.getFileStreamPath("tcc_prices_routes.mp3");
        if (datFile.exists()) datFile.delete();
        
        tmpFile = context.getFileStreamPath("tcc_prices_v1.tmp");
        if (tmpFile.exists()) tmpFile.delete();
        
        zipFile = context.getFileStreamPath("tcc_prices_v1.zip");
        if (zipFile.exists()) zipFile.delete();

        datFile = context.getFileStreamPath("tcc_prices_v1.mp3");
        if (datFile.exists()) datFile.delete();
    }
    
    /**
     * Only the file's existence is tested; its contents are not checked.
     */
    public static boolean hasPriceDatabase(Context context) {
        return context.getFileStreamPath(MASTER_FILENAME).exists();
    }
    
    /**
     * Runs from DataLoadTask on a background thread and blocks on network and disk I/O.
     */
    public static void downloadPriceData(Context context) {
        // The preferences file is named by the prefix, e.g. "tcc_prices_v2", and stores the time
        // of the last successful download.
        SharedPreferences pref = context.getSharedPreferences(
                MASTER_FILENAME.substring(0, MASTER_FILENAME.length() - 4),
                Context.MODE_PRIVATE);
        
        long lastUpdate = pref.getLong("last_update", 0L);
        
        // refresh at most once a day
        if (hasPriceDatabase(context) &&
                System.currentTimeMillis() - lastUpdate <= 86400000L) return;
        
        // Runs before every download attempt that passes the daily check.
        deleteOldPriceFiles(context);

        String prefix = MASTER_FILENAME.substring(0, MASTER_FILENAME.length() - 4);
        
        // The data is downloaded to .tmp, renamed to .zip once downloadFile returns, and then
        // inflated into the .mp3 file that hasPriceDatabase checks.
        File tmpFile = context.getFileStreamPath(prefix + ".tmp");
        File zipFile = context.getFileStreamPath(prefix + ".zip");
        File datFile = context.getFileStreamPath(prefix + ".mp3");
        
        try {
            DownloadUtils.downloadFile(
                    "http://downloads.example/data/prices/" + prefix + ".zip",
                    tmpFile);
            
            tmpFile.renameTo(zipFile);

            // InflaterInputStream expects a zlib stream, which it decompresses straight into the
            // database file, overwriting any earlier copy.
            DownloadUtils.copyStream(new InflaterInputStream(
                    new FileInputStream(zipFile)),
                        new FileOutputStream(datFile, false));
            
            context.deleteFile(prefix + ".zip");
            
            // Stamped only on success, so an IOException leaves last_update unchanged and the next
            // call tries again.
            pref.edit().putLong("last_update", System.currentTimeMillis()).apply();
        } catch (IOException e) {
        }
    }
    
    /**
     * Reads every row of the routes table on the calling thread; here it is called from
     * onPostExecute on the main thread.
     */
    public static List<Route2> loadRoutes(Context context) {
        List<Route2> routes = new ArrayList<Route2>();

        SQLiteDatabase db = openPriceDatabase(context);
        Cursor c = db.rawQuery("select * from routes", null);

        int routeIdIndex = c.getColumnIndex("routeId");
        int routeNameIndex = c.getColumnIndex("routeName");
        int descriptionIndex = c.getColumnIndex("description");
        int categoryIndex = c.getColumnIndex("category");
        int stopsIndex = c.getColumnIndex("stops");

        if (c.moveToFirst()) {
            do {
                Route2 r = new Route2();
                r.routeId = c.getString(routeIdIndex);
                r.routeName = c.getString(routeNameIndex);
                r.category = c.getString(categoryIndex);
                r.description = c.getString(descriptionIndex);

                // Stops come as one comma-separated string; a trailing comma is trimmed first,
                // e.g. "A,B,C," becomes ["A","B","C"].
                String stopsLine = c.getString(stopsIndex);
                if (stopsLine.length() > 0 && stopsLine.charAt(stopsLine.length() - 1) == ',')
                    stopsLine = stopsLine.substring(0, stopsLine.length() - 1);

                r.stops = stopsLine.split(",");
                routes.add(r);
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        return routes;
    }

    /**
     * Reads one departure stop's fares from the route's compressed prices blob. Any error (open
     * failure, no row, too little data) is swallowed, and the entries read so far are returned,
     * possibly none.
     */
    public static List<Fare> loadPrices(Context context, Route2 r, int stopCount, int stopIndex) {
        List<Fare> prices = new ArrayList<Fare>();

        try {
            SQLiteDatabase db = openPriceDatabase(context);
            Cursor c = db.rawQuery("select prices from routes where routeId=?",
                    new String[] { r.routeId });

            int pricesIndex = c.getColumnIndex("prices");

            // With no matching row, the empty array makes the first readShort fail, and an empty
            // list comes back.
            byte[] data = new byte[0];
            if (c.moveToFirst())
                data = c.getBlob(pricesIndex);

            InflaterInputStream izip = new InflaterInputStream(
                    new ByteArrayInputStream(data));
            DataInputStream pricesInput = new DataInputStream(izip);

            // each departure stop holds stopCount entries of four shorts (8 bytes)
            pricesInput.skipBytes(stopIndex * stopCount * 8);

            // Example: with 12 stops and stopIndex 3, the stream skips 3 * 12 * 8 = 288 bytes,
            // then reads 12 entries; entry i is shown against stop i of the route.
            for (int i = 0; i < stopCount; i++) {
                Fare f = new Fare();
                f.price1 = pricesInput.readShort();
                f.price2 = pricesInput.readShort();
                f.price3 = pricesInput.readShort();
                f.price4 = pricesInput.readShort();
                prices.add(f);
            }

            c.close();
            db.close();
        } catch (Exception e) {
            // ignore
        }

        return prices;
    }

    /**
     * Downloads the data off the main thread, then either shows the spinners or schedules another
     * attempt.
     */
    private class DataLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            downloadPriceData(PriceActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Skips UI work if the activity went away while the download ran.
            if (!isActive()) return;

            if (hasPriceDatabase(PriceActivity.this)) {
                mContentLayout.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                
                mRoutes = loadRoutes(PriceActivity.this);
                setupSpinners();
            } else {
                // No database yet, so the whole download is tried again in three seconds; this
                // repeats for as long as the activity stays active.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!isActive()) return;
                        new DataLoadTask().execute();
                    }
                }, 3000);
            }
        }
    }

    /**
     * Route, stop count and index are captured when the task is created, so later spinner changes
     * don't alter what this task reads.
     */
    private class PriceLoadTask extends AsyncTask<Void, Void, Void> {
        private Route2 route = null;
        private int stopCount = 0;
        private int stopIndex = 0;
        private List<Fare> prices = null;

        public PriceLoadTask(Route2 r, int s, int k) {
            route = r;
            stopCount = s;
            stopIndex = k;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clears the list at once so the previous stop's fares are not shown while the new
            // ones load.
            mPrices = new ArrayList<Fare>();
            mAdapter.notifyDataSetChanged();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            prices = loadPrices(PriceActivity.this,
                    route, stopCount, stopIndex);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            mPrices = prices;
            mAdapter.notifyDataSetChanged();
            // Brings the departure stop's row into view at the top of the list.
            mListView.setSelection(mCurrentStopIndex);
        }
    }

    /**
     * One row per fare entry, titled by the stop at the same position in mCurrentRoute. The
     * departure stop's row is highlighted and its price line hidden.
     */
    private class StopPriceAdapter extends BaseAdapter {

        public int getCount() {
            return mPrices == null ? 0 : mPrices.size();
        }

        public Object getItem(int i) {
            return mPrices.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Views are recycled, so every text, color, size and visibility below is set on each call,
         * not just when the row is created.
         */
        public View getView(int i, View view, ViewGroup parent) {
            if (view == null) {
                view = createRowView();
            }

            RowHolder holder = null;

            try {
                Fare f = mPrices.get(i);
                holder = (RowHolder) view.getTag();

                holder.titleView.setText((mCurrentRoute.stops[i]));
                
                holder.price1View.setText(f.getPrice1Text());
                setPriceColor(holder.price1View, f.price1);
                
                holder.price2View.setText(f.getPrice2Text());
                setPriceColor(holder.price2View, f.price2);
                
                holder.price3View.setText(f.getPrice3Text());
                setPriceColor(holder.price3View, f.price3);
                
                holder.price4View.setText(f.getPrice4Text());
                setPriceColor(holder.price4View, f.price4);
            } catch (Exception e) {
                holder = (RowHolder) view.getTag();
                
                holder.titleView.setText(R.string.pricing_text_error);
                
                holder.price1View.setText(R.string.pricing_text_error);
                setPriceColor(holder.price1View, 0);
                
                holder.price2View.setText(R.string.pricing_text_error);
                setPriceColor(holder.price2View, 0);
                
                holder.price3View.setText(R.string.pricing_text_error);
                setPriceColor(holder.price3View, 0);
                
                holder.price4View.setText(R.string.pricing_text_error);
                setPriceColor(holder.price4View, 0);
            }

            // Alternate rows are shaded; the departure stop row then overrides this with orange.
            if (i % 2 == 1)
                view.setBackgroundColor(mColorLightGray);
            else
                view.setBackgroundColor(mColorWhite);
            
            // Both branches set color, size and visibility. Without that, a recycled highlighted
            // row would keep its large white title and hidden prices.
            if (i == mCurrentStopIndex) {
                view.setBackgroundColor(mColorOrange);
                holder.titleView.setTextColor(mColorWhite);
                holder.titleView.setText(holder.titleView.getText());
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                holder.row.setVisibility(View.GONE);
            } else {
                holder.titleView.setTextColor(mColorBlack);
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                holder.row.setVisibility(View.VISIBLE);
            }

            return view;
        }
        
        /**
         * 0 is red, negatives such as -1 and -2 are gray and positive fares are blue, following
         * the special cases in Fare.formatFare.
         */
        private void setPriceColor(TextView tv, int price) {
            if (price == 0)
                tv.setTextColor(mColorRed);
            else if (price < 0)
                tv.setTextColor(mColorGray);
            else
                tv.setTextColor(mColorBlue);
        }

        /**
         * Builds a title line over a horizontal strip of four price views. The holder is stored as
         * the tag so getView can refill recycled rows without finding views again.
         */
        private View createRowView() {
            Context context = PriceActivity.this;
            Resources res = context.getResources();

            int padding = CommonUtils.dpToPx(res, 4);

            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setPadding(padding, padding, padding, padding);
            rowLayout.setOrientation(LinearLayout.VERTICAL);

            TextView titleView = new TextView(context);
            titleView.setPadding(0, 0, CommonUtils.dpToPx(res, 4), 0);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            rowLayout.addView(titleView, new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.addView(row, new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            
            LinearLayout.LayoutParams priceParams =
                new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            // Equal weight on all four views splits the strip's width evenly among them.
            priceParams.weight = 1;
            
            TextView price1View = createPriceView(context);
            row.addView(price1View, priceParams);
            
            TextView price2View = createPriceView(context);
            row.addView(price2View, priceParams);
            
            TextView price3View = createPriceView(context);
            row.addView(price3View, priceParams);
            
            TextView price4View = createPriceView(context);
            row.addView(price4View, priceParams);

            RowHolder holder = new RowHolder();
            holder.row = row;
            holder.titleView = titleView;
            holder.price1View = price1View;
            holder.price2View = price2View;
            holder.price3View = price3View;
            holder.price4View = price4View;
            rowLayout.setTag(holder);
            return rowLayout;
        }

        /**
         * Right-aligned single-line text keeps the four fare columns lined up.
         */
        private TextView createPriceView(Context context) {
            TextView pv = new TextView(context);
            pv.setGravity(Gravity.RIGHT);
            pv.setPadding(0, 0, CommonUtils.dpToPx(context.getResources(), 4), 0);
            pv.setSingleLine(true);
            pv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            return pv;
        }

        private class RowHolder {
            View row;
            TextView titleView;
            TextView price1View;
            TextView price2View;
            TextView price3View;
            TextView price4View;
        }
    }

    /**
     * One row of the routes table; stops is the ordered stop list, whose length also sets the fare
     * stride in loadPrices.
     */
    public static class Route2 implements Comparable {
        public String routeId;
        public String routeName;
        public String category;
        public String description;
        public String[] stops;

        public int compareTo(Object another) {
            return compareRoutes((Route2) another);
        }

        /**
         * Numeric names compare by value, e.g. "2" against "10" gives 2 - 10 = -8, so 2 sorts
         * first. If either name is not a number, plain string order decides.
         */
        public int compareRoutes(Route2 another) {
            int number1 = CommonUtils.parseIntOrDefault(routeName, -1);
            int number2 = CommonUtils.parseIntOrDefault(another.routeName, -1);

            if (number1 >= 0 && number2 >= 0) {
                return number1 - number2;
            }

            return routeName.compareTo(another.routeName);
        }
    }

    /**
     * Four values for one stop, read as signed shorts; 0, -1 and -2 are special codes rather than
     * amounts.
     */
    public static class Fare {
        public int price1;
        public int price2;
        public int price3;
        public int price4;

        public String getPrice1Text() {
            return formatFare(price1);
        }

        public String getPrice2Text() {
            return formatFare(price2);
        }

        public String getPrice3Text() {
            return formatFare(price3);
        }

        public String getPrice4Text() {
            return formatFare(price4);
        }
        
        /**
         * Maps the three codes to fixed labels; any other value, including other negatives, is
         * shown as the number plus a unit suffix, e.g. 15 becomes "15元".
         */
        private String formatFare(int price) {
            if (price == 0)
                return "免費";
            else if (price == -1)
                return "ERROR";
            else if (price == -2)
                return "未經過";
            else
                return Integer.toString(price) + "元";
        }
    }
}
