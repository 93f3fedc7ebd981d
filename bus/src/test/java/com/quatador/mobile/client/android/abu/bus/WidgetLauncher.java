/*
 * A Robolectric activity that acts as a home screen hosting one app widget. onCreate takes the
 * provider class from the "provider" extra and reads its initial layout from the provider XML.
 * ShadowAppWidgetManager then creates the widget view, which is placed under a button that starts
 * the app. Every AbsListView in the widget gets an adapter backed by the app's RemoteViewsService
 * factory, and each list registers a reload in the Shadow's static list. The Shadow turns partial
 * updates and data-change notices into work posted on the main looper, so they take effect only
 * when that looper runs.
 */
package com.quatador.mobile.client.android.abu.bus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * A launcher's home screen for the start's -Drun.widget=PROVIDER: the app's icon (a button with
 * its label, which starts the app's launcher activity) and the widget placed on it as the launcher would, its lists filled by the app's RemoteViewsService with each row's click going to
 * the list's click template, and the widget's later updates applied (Shadow below).
 */
public class WidgetLauncher extends Activity {

    /** The launcher's side of AppWidgetManager that Robolectric leaves out: partial updates and list reloads. */
    @Implements(AppWidgetManager.class)
    public static class Shadow extends ShadowAppWidgetManager {
        /**
         * fill adds one entry per bound list. Every data-change notice runs all entries in order,
         * whatever ids and view id the notice names, so every list reloads and not just the named
         * one.
         */
        static final List<Runnable> reloads = new ArrayList<>();

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // The same RemoteViews is reapplied to the current view of each id given, on the main
            // thread and only once that looper is idled.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (int id : ids) {
                    views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
                }
            });
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
            new Handler(Looper.getMainLooper()).post(() -> reloads.forEach(Runnable::run));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing extra, an unknown class or one that is not an AppWidgetProvider fails
            // here. Every failure in this setup is rethrown as IllegalStateException, so creating
            // the activity fails at once.
            String name = getIntent().getStringExtra("provider");
            Class<? extends AppWidgetProvider> provider = Class.forName(name).asSubclass(AppWidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            ShadowAppWidgetManager widgets = shadowOf(manager);
            // The receiver's meta-data holds the resource id of the provider XML, not a layout;
            // initialLayout reads the layout out of that XML.
            int layout = getPackageManager().getReceiverInfo(new ComponentName(this, provider), PackageManager.GET_META_DATA)
                    .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            int id = widgets.createWidget(provider, initialLayout(layout));
            View widget = widgets.getViewFor(id);
            // The home screen: the app's icon (its label) above the widget.
            setTitle("Home");
            Button app = new Button(this);
            app.setText(getApplicationInfo().loadLabel(getPackageManager()));
            app.setOnClickListener(v -> startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName())));
            LinearLayout home = new LinearLayout(this);
            home.setOrientation(LinearLayout.VERTICAL);
            home.addView(app);
            // MATCH_PARENT lets the widget take all the space below the app button.
            home.addView(widget, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(home);
            // Lists are collected from the widget view that was just created, so only lists
            // present in the initial layout get bound.
            for (AbsListView list : lists(widget, new ArrayList<>())) {
                fill(list);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The initial layout that the provider's XML names. */
    private int initialLayout(int xml) throws Exception {
        // The parser walks XML events until it reaches the appwidget-provider element and returns
        // its android:initialLayout resource id. If that element or attribute is missing, the
        // result is 0.
        android.content.res.XmlResourceParser parser = getResources().getXml(xml);
        while (parser.next() != android.content.res.XmlResourceParser.END_DOCUMENT) {
            if ("appwidget-provider".equals(parser.getName())) {
                return parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
            }
        }
        return 0;
    }

    /**
     * A depth-first walk that adds each AbsListView to out in layout order. It does not search a
     * list's own children, so a list nested inside a list is never collected.
     */
    private static List<AbsListView> lists(View view, List<AbsListView> out) {
        if (view instanceof AbsListView) {
            out.add((AbsListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The list's rows from the app's RemoteViewsService, as the launcher binds it, reloaded on each data change. */
    private void fill(AbsListView list) throws Exception {
        ServiceInfo found = null;
        // The last declared service guarded by BIND_REMOTEVIEWS is the one used, and every list
        // binds to that same service. If no service has this permission, found stays null and the
        // lookup below throws.
        for (ServiceInfo service : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SERVICES).services) {
            if ("android.permission.BIND_REMOTEVIEWS".equals(service.permission)) {
                found = service;
            }
        }
        RemoteViewsService service = Robolectric.setupService(Class.forName(found.name).asSubclass(RemoteViewsService.class));
        // The factory receives an empty Intent with no widget id or extras. onCreate and then
        // onDataSetChanged run before the adapter first reads the count, as a host's binding
        // would.
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
        factory.onCreate();
        factory.onDataSetChanged();
        // This flag marks each row as a collection child, so a fill-in click intent set on a row
        // is merged into the list's pending intent template when the row is applied.
        int collectionChild = RemoteViews.class.getField("FLAG_WIDGET_IS_COLLECTION_CHILD").getInt(null);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return factory.getCount();
            }

            @Override
            public Object getItem(int position) {
                // Items are just their positions; rows come only from getViewAt in getView.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                try {
                    RemoteViews.class.getMethod("addFlags", int.class).invoke(row, collectionChild);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                // Each row is applied fresh for every call and convertView is never reused, so
                // every bind reflects the factory's current row.
                return row.apply(parent.getContext(), parent);
            }
        };
        list.setAdapter(adapter);
        // The reload is registered after the first load. A later data change calls
        // onDataSetChanged on the factory and then makes the list rebind its rows.
        Shadow.reloads.add(() -> {
            factory.onDataSetChanged();
            adapter.notifyDataSetChanged();
        });
    }
}
