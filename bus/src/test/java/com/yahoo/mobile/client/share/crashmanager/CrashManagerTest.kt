/*
 * Checks crash reporting end to end against a local BusAppServer, from which posted reports are
 * read back as a JSON array per path. JUnit builds a new instance, and so a new server, for each
 * test, and the @After method stops it. The first test goes through the YCrashManager singleton.
 * The second builds CrashReporter, ReportProcessor and ReportManager by hand, so that reports wait
 * for approval and are listed, approved or deleted by name.
 */
package com.yahoo.mobile.client.share.crashmanager

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import transit.server.BusAppServer
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CrashManagerTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = BusAppServer.create()
    private val base = server.start()

    @After
    fun stopServer() = server.stop()

    /** Run as the libraries' example: a handled exception, as shadowfax logs one, reaches the crash endpoint. */
    @Test
    fun aHandledExceptionReachesTheCrashEndpoint() {
        // Both base URLs point into the local server, so a handled exception for the app id
        // bus-app lands under exceptions.reporting.example/api/v1/hx/bus-app, the path polled
        // below.
        YCrashManager.initialize(app, "bus-app", YCrashManagerConfig()
            .setNativeReportingEnabled(false)
            .setCrashesBaseURL("$base/crashes.reporting.example")
            .setExceptionsBaseURL("$base/exceptions.reporting.example"))
        YCrashManager.addTags(mapOf("shadowfax_sdk_ver" to "10.2.3"))
        YCrashManager.leaveBreadcrumb("association refused")
        YCrashManager.logHandledException(RuntimeException("no A cookie"))

        val report = awaitReports("exceptions.reporting.example/api/v1/hx/bus-app", 1).getJSONObject(0)
        println("crash endpoint got: ${report.getString("severity")} ${report.getString("exception")}: ${report.getString("message")}, tags ${report.getJSONObject("tags")}")
        assertEquals("java.lang.RuntimeException", report.getString("exception"))
        assertEquals("no A cookie", report.getString("message"))
        // A handled exception is reported with severity info.
        assertEquals("info", report.getString("severity"))
        assertEquals("10.2.3", report.getJSONObject("tags").getString("shadowfax_sdk_ver"))
        assertTrue(report.getString("breadcrumbs").contains("association refused"))
        // This is read once, without polling, so it only shows that nothing had reached the crash
        // path by the time the exception report was seen.
        assertEquals(0, reports("crashes.reporting.example/api/v1/crash/bus-app").length())
    }

    /** With approval required a report waits, named by its severity, until approved or deleted. */
    @Test
    fun reportsWaitForApprovalAndFatalOnesGoToTheCrashesUrl() {
        // Only the crashes URL is set here, and approval-app becomes part of the upload path
        // polled after approval.
        val config = YCrashManagerConfig().setRequireReportApproval(true)
            .setCrashesBaseURL("$base/crashes.reporting.example")
            .freeze("approval-app", File(app.filesDir, "approval"))
        val reporter = CrashReporter(app, config, 0, SeverityParser.getAppMetadata(app))
        val manager = ReportManager(app, config, ReportProcessor(app, config, Breadcrumbs(), reporter))
        manager.start()
        manager.logException(IllegalStateException("fatal"), YCrashSeverity.FATAL)
        manager.logException(IllegalStateException("kept"), YCrashSeverity.WARNING)

        // Keys the pending names by the severity parsed from each one, so the fatal report and the
        // warning report can each be picked out by name.
        val names = manager.unapprovedReportNames().associateBy { SeverityParser.severityForReport(it) }
        assertEquals(setOf(YCrashSeverity.FATAL, YCrashSeverity.WARNING), names.keys)
        // Pretty printing puts a space after the colon, and the expected text includes it.
        assertTrue(manager.prettyPrintedReport(names[YCrashSeverity.WARNING]!!)!!.contains("\"message\": \"kept\""))
        assertTrue(manager.approveReport(names[YCrashSeverity.FATAL]!!))
        assertEquals("fatal", awaitReports("crashes.reporting.example/api/v1/crash/approval-app", 1).getJSONObject(0).getString("message"))
        assertTrue(manager.deleteReport(names[YCrashSeverity.WARNING]!!))
        // Once a report is deleted, approving the same name returns false.
        assertFalse(manager.approveReport(names[YCrashSeverity.WARNING]!!))
        Thread.sleep(200)
        assertEquals(0, manager.unapprovedReportNames().size)
    }

    private fun reports(path: String) = JSONArray(URL("$base/$path").readText())

    /**
     * Polls up to 100 times, 50 ms apart, for about 5 s in all. It returns as soon as the path
     * holds count reports, and otherwise fails with an error that names the path.
     */
    private fun awaitReports(path: String, count: Int): JSONArray {
        repeat(100) {
            val reports = reports(path)
            if (reports.length() >= count) return reports
            Thread.sleep(50)
        }
        throw AssertionError("no report reached $path")
    }
}
