/*
 * Holds the process-wide analytics instance and its application in two static fields, guarded by
 * the class lock. init creates the instance and getInstance hands it out.
 */
package X9;

import android.app.Application;

import com.yahoo.actorkit.DispatchQueue;
import com.yahoo.uda.yi13n.impl.YI13NImpl;

import java.util.Properties;

/**
 * The analytics SDK's entry: init(application, config) starts its instance for the app, which
 * getInstance() returns (null before). The config needs "appspid" (the app's space id); "devmode"
 * and "__overridable_yql_server" pick the endpoint, "flushfreq" the flush interval in seconds.
 */
public final class PhoenixAccount {
    private static YI13NApi sInstance;
    private static Application sApplication;

    private PhoenixAccount() {}

    /** Starts the SDK for the application (once: again only for another application object). */
    public static synchronized YI13NApi init(Application application, Properties config) {
        // A new instance is built on the first call, or when a different Application object is
        // passed. A call with the same application returns the existing instance and ignores the
        // new config.
        if (sInstance == null || sApplication != application) {
            YI13NImpl impl = new YI13NImpl(new DispatchQueue("YI13N"), null, null, null, null, null, null, null, config, application);
            // Starts an asynchronous refresh at once, with no callback to report its result.
            impl.forceRefreshAsync(null);
            sInstance = impl;
            sApplication = application;
        }
        return sInstance;
    }

    public static synchronized YI13NApi getInstance() {
        return sInstance;
    }
}
