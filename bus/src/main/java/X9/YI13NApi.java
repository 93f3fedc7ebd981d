/*
 * Declares the analytics calls the app makes: lifecycle, custom, click, screen-view and telemetry
 * events, batch parameters set by key, download attribution and WebView tracking. It also extends
 * the cookie callbacks, and getCookieData returns the cookie pair. The overloads of logEvent and
 * logScreenview differ only in whether a space id and view parameters are given.
 */
package X9;

import android.webkit.WebView;

import tracking.ClickInfo;
import tracking.LogParams;
import tracking.ViewParams;

/** The analytics SDK's API (YI13NImpl). */
public interface YI13NApi extends config.CookieCallbacks {
    /** Lifecycle events the app logs; their names as sent. */
    enum LifeCycleEvent {
        APP_START("app_start"), APP_ACTIVE("app_act"), APP_INACTIVE("app_inact"), APP_STOP("app_stop");

        private final String name;

        LifeCycleEvent(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // toString yields the wire name rather than the constant's own name, so APP_ACTIVE
            // prints as app_act wherever the constant is turned into a string.
            return name;
        }
    }

    enum TelemetryType {
        NETWORK, IMAGE, PERFORMANCE, CUSTOM
    }

    interface CompletionCallback {
        /**
         * code reports the outcome of an asynchronous call such as forceRefreshAsync or
         * trackWebView.
         */
        void onCompleted(int code);
    }

    interface CookieChangeObserver {
        void onCookieDataChanged(YI13NApi api, CookieDataHolder cookieData);
    }

    CookieDataHolder getCookieData();

    void flush();

    void forceRefreshAsync(CompletionCallback callback);

    void setBatchParam(String key, String value);

    void setBatchParam(String key, Integer value);

    void removeBatchParam(String key);

    void setDownloadDistributor(String distributorId);

    void setDownloadReferrer(String referrer);

    void setDownloadPartner(String publisher);

    void trackWebView(WebView webView, CompletionCallback callback);

    int getFirstVisitTimestamp();

    void logLifeCycleEvent(LifeCycleEvent lifeCycleEvent, LogParams logParams);

    void logEvent(String eventName, LogParams logParams);

    void logEvent(long spaceId, String eventName, LogParams logParams);

    void logEvent(long spaceId, String eventName, LogParams logParams, ViewParams viewParams);

    void logClick(long spaceId, LogParams logParams, ClickInfo clickInfo);

    void logScreenview(String screenName, LogParams logParams);

    void logScreenview(String screenName, long spaceId, LogParams logParams);

    void logScreenview(String screenName, long spaceId, LogParams logParams, ViewParams viewParams);

    void logTelemetry(TelemetryType telemetryType, String jsonData);
}
