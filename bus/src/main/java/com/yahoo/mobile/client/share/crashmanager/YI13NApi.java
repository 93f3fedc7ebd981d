/*
 * Holds one report manager for the whole process; it is null until register runs, and a later
 * register replaces it.
 */
package com.yahoo.mobile.client.share.crashmanager;

/** Where the started crash manager's report manager is registered for the rest of the process. */
final class YI13NApi {
    private static ReportManager registered;

    private YI13NApi() {}

    static synchronized void register(ReportManager reportManager) {
        registered = reportManager;
    }

    static synchronized ReportManager registered() {
        return registered;
    }
}
