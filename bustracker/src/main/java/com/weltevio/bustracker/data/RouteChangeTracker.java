/*
 * Compares the routes in the bus database, read once when the object is built, with a new route
 * set, and builds a per-city text summary of what changed. computeChanges must run before
 * hasChanges, the getters or buildChangeSummary can report anything. Differences are kept in
 * sparse arrays used as sets, with each route id as both key and value: added ids, removed ids,
 * and changed ids, meaning the same id with a different non-empty code.
 */
package com.weltevio.bustracker.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.weltevio.bustracker.models.Route;

import java.util.ArrayList;
import java.util.List;

public class RouteChangeTracker {

    private SparseArray<Route> oldRoutes;
    private SparseArray<Route> newRoutes;
    private SparseIntArray addedRouteIds;
    private SparseIntArray removedRouteIds;
    private SparseIntArray changedRouteIds;

    /**
     * Any failure while opening or reading the database leaves an empty snapshot, so
     * computeChanges then records nothing and hasChanges returns false.
     */
    public RouteChangeTracker(Context context) {
        try {
            // open old database
            BusDatabase driver = BusDatabase.getInstance();
            SQLiteDatabase db = driver.openDatabase(context);
            oldRoutes = driver.loadRoutes(db);
            // The database is needed only to take this snapshot.
            db.close();
        }
        catch (Exception e) {
            // ignore
            oldRoutes = new SparseArray<>();
        }
    }

    /**
     * Changed codes alone do not count. Example: old ids {1,2} and new ids {2,3} give removed {1}
     * and added {3}, so the result is true.
     */
    public boolean hasChanges() {
        return (oldRoutes != null && oldRoutes.size() > 0 && ((addedRouteIds != null && addedRouteIds.size() > 0) || (removedRouteIds != null && removedRouteIds.size() > 0)));
    }

    /**
     * Before computeChanges this returns a fresh empty array, so callers get no null.
     */
    public SparseIntArray getAddedRouteIds() {
        return (addedRouteIds == null ? new SparseIntArray() : addedRouteIds);
    }

    public SparseIntArray getRemovedRouteIds() {
        return (removedRouteIds == null ? new SparseIntArray() : removedRouteIds);
    }

    public void computeChanges(SparseArray<Route> routes) {
        newRoutes = routes;
        // The sets are rebuilt on every call, so repeated calls do not add up.
        addedRouteIds = new SparseIntArray();
        removedRouteIds = new SparseIntArray();
        changedRouteIds = new SparseIntArray();
        // With an empty snapshot, for instance after a failed read, all three sets stay empty
        // instead of listing every new route as added.
        if (oldRoutes.size() > 0) {
            // Removed means an old id that is missing from the new routes.
            for (int i=0; i<oldRoutes.size(); ++i) {
                int id = oldRoutes.keyAt(i);
                Route route = newRoutes.get(id);
                if (route == null) {
                    removedRouteIds.put(id, id);
                }
            }
            for (int i=0; i<newRoutes.size(); ++i) {
                int id = newRoutes.keyAt(i);
                Route newRoute = newRoutes.get(id);
                Route oldRoute = oldRoutes.get(id);
                if (oldRoute == null) {
                    addedRouteIds.put(id, id);
                }
                else {
                    // Codes are compared only when both are non-empty, so a code that appears or
                    // disappears is not listed as a change.
                    if (!oldRoute.code.equals(newRoute.code) && oldRoute.code.length() > 0 && newRoute.code.length() > 0)
                        changedRouteIds.put(id, id);
                }
            }
        }
    }

    /**
     * The header line is always present; with no differences the result is just that line. Any
     * exception, for example when computeChanges has not run and the sets are null, stops the
     * build and returns the text gathered so far.
     */
    public String buildChangeSummary(boolean includeChanged) {
        StringBuilder message = new StringBuilder();

        try {
            message.append("資料庫增量更新:\n");

            for (String cityCode : CityNames.getCityCodes()) {
                List<Route> addRoutes = new ArrayList<>();
                List<Route> delRoutes = new ArrayList<>();
                List<Route> chgRoutes = new ArrayList<>();
                {
                    for (int i = 0; i < addedRouteIds.size(); ++i) {
                        int id = addedRouteIds.keyAt(i);
                        Route route = newRoutes.get(id);
                        // A route belongs to a city when its id equals that city code.
                        if (route != null && cityCode.equals(route.id))
                            addRoutes.add(route);
                    }
                    for (int i = 0; i < removedRouteIds.size(); ++i) {
                        int id = removedRouteIds.keyAt(i);
                        Route route = oldRoutes.get(id);
                        if (route != null && cityCode.equals(route.id))
                            delRoutes.add(route);
                    }
                    if (includeChanged) {
                        for (int i = 0; i < changedRouteIds.size(); ++i) {
                            int id = changedRouteIds.keyAt(i);
                            // Changed routes are listed in their new form.
                            Route route = newRoutes.get(id);
                            if (route != null && cityCode.equals(route.id))
                                chgRoutes.add(route);
                        }
                    }
                }
                // A city gets a section only if one of its lists is non-empty. Each list is joined
                // by " , ", so two added routes with destinations A and B give "◎ 路線新增：\nA , B\n".
                if (addRoutes.size() > 0 || delRoutes.size() > 0 || chgRoutes.size() > 0) {
                    StringBuilder message2 = new StringBuilder();
                    if (addRoutes.size() > 0) {
                        message2.append("◎ 路線新增：\n");
                        for (int i = 0; i < addRoutes.size(); ++i) {
                            if (i > 0) message2.append(" , ");
                            message2.append(addRoutes.get(i).destination);
                        }
                        message2.append("\n");
                    }
                    if (delRoutes.size() > 0) {
                        message2.append("◎ 路線刪除：\n");
                        for (int i = 0; i < delRoutes.size(); ++i) {
                            if (i > 0) message2.append(" , ");
                            message2.append(delRoutes.get(i).destination);
                        }
                        message2.append("\n");
                    }
                    if (chgRoutes.size() > 0) {
                        message2.append("◎ 路線異動：\n");
                        for (int i = 0; i < chgRoutes.size(); ++i) {
                            if (i > 0) message2.append(" , ");
                            message2.append(chgRoutes.get(i).destination);
                        }
                        message2.append("\n");
                    }
                    if (message2.length() > 0)
                        message.append("\n➤➤➤ ").append(CityNames.getCityName(cityCode)).append("\n").append(message2.toString());
                }
            }
        }
        catch (Exception e) {
            // ignore
        }
        return message.toString();
    }
}
