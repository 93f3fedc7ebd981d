/*
 * Drives the location permission entry point under Robolectric. `createLocationPermissionIntent`
 * either answers through its callback straight away and returns null, or returns an intent that
 * `PermissionActivity` must be launched with. The shadow application's granted permissions and the
 * package manager's rationale flag decide which path runs. Each test reads the outcome from the
 * shared `result` field, which every callback overwrites. Compose nodes inside the launched
 * activity are found by their visible text, so the rule is the empty kind that attaches to
 * whatever activity the scenario starts.
 */
package com.quatador.mobile.client.android.abu.bus.location

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds the last map handed to the callback. It is null until an answer arrives, so a test can
     * tell "not answered" apart from an answer.
     */
    private var result: Map<String, Boolean>? = null

    @Test
    fun preciseAccessAnswersAtOnceAndApproximateAccessIsOfferedTheUpgrade() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // With both permissions granted no screen is needed: the call returns null and has already
        // called back, so the check on `result` right after holds without idling the looper.
        assertNull(PermissionActivity.createLocationPermissionIntent(app) { result = it })
        assertEquals(mapOf(ACCESS_FINE_LOCATION to true, ACCESS_COARSE_LOCATION to true), result)

        // Only fine is taken away and coarse stays granted. This approximate-only case produces an
        // upgrade intent instead of an answer.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        val upgrade = PermissionActivity.createLocationPermissionIntent(app) { result = it }!!
        // The extra key is read as a literal string, so it must match the key the activity writes.
        assertTrue(upgrade.getBooleanExtra("bundle_key_upgrade_permission", false))
        ActivityScenario.launch<PermissionActivity>(upgrade).use { scenario ->
            compose.onNodeWithText("Use precise location").performClick()
            scenario.onActivity {
                // Both permissions are requested together, coarse first; the list comparison is
                // order sensitive.
                assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
            }
        }
    }

    @Test
    fun aDenialShowsTheRationaleAndDontAskAgainEndsTheRequests() {
        // The rationale flag on fine is set before launch, so the denial below leads to the
        // explanation screen. Nothing is granted here, so the intent is never null.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        val intent = PermissionActivity.createLocationPermissionIntent(app) { result = it }!!
        ActivityScenario.launch<PermissionActivity>(intent).use { scenario ->
            // the system asks at once; the user denies
            scenario.onActivity {
                val request = shadowOf(it).lastRequestedPermission
                // Robolectric records the request but never answers it, so the test delivers the
                // answer itself, reusing the recorded request code and names and denying every
                // one.
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            }
            compose.onNodeWithText("Location access").assertExists()
            compose.onNodeWithText("Don't ask again").performClick()
            // Map equality ignores entry order, so this order need not match the first test's.
            assertEquals(mapOf(ACCESS_COARSE_LOCATION to false, ACCESS_FINE_LOCATION to false), result)
        }
        // the next request ends at once with the states
        result = null
        // The don't-ask-again choice outlasts the first activity: a fresh launch answers and
        // finishes during creation, so the scenario finds it already destroyed.
        ActivityScenario.launch<PermissionActivity>(PermissionActivity.createLocationPermissionIntent(app) { result = it }!!).use {
            assertEquals(Lifecycle.State.DESTROYED, it.state)
        }
        // `result` was reset to null above, so a non-null map here proves the second launch called
        // back; only the fine entry is checked.
        assertEquals(false, result!![ACCESS_FINE_LOCATION])
    }
}
