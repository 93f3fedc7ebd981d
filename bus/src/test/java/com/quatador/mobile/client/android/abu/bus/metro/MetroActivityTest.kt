package com.quatador.mobile.client.android.abu.bus.metro

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.ListView
import android.widget.Spinner
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.TransitServerRule
import com.quatador.mobile.client.android.abu.bus.TransitServerRule.Companion.waitFor
import com.quatador.mobile.client.android.abu.bus.metro.ui.MetroTab
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MetroActivityTest {

    @get:Rule
    val server = TransitServerRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun MetroActivity.city() = (supportFragmentManager.findFragmentById(R.id.container) as MetroFragment).city()

    private fun MetroActivity.stations(): List<String> {
        val list = findViewById<ListView>(R.id.metro_station_list)
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    private fun MetroActivity.tabs(): List<String> {
        val tab = findViewById<MetroTab>(R.id.display_type_tab)
        return (0 until tab.tabCount).map { tab.getTabAt(it)!!.customView.let { v -> (v as android.widget.TextView).text.toString() } }
    }

    @Test
    fun opensOnTheNearestCityAndSwitchesBetweenCities() {
        // the device is in Kaohsiung; the screen starts on Taipei, the first city
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 22.6313
            longitude = 120.302
            time = System.currentTimeMillis()
        })
        ActivityScenario.launch<MetroActivity>(Intent(app, MetroActivity::class.java)).use { scenario ->
            scenario.onActivity { activity ->
                waitFor { activity.city() == "khc" && activity.findViewById<ListView>(R.id.metro_station_list).adapter?.count == 3 }
                assertEquals(listOf("紅線"), activity.tabs())
                assertEquals(listOf("Central Park", "Formosa Boulevard", "Kaohsiung Main Station"), activity.stations())

                // the city spinner: Taipei, its second line
                activity.findViewById<Spinner>(R.id.metro_select_spinner).setSelection(0)
                waitFor { activity.city() == "tpc" && activity.tabs().size == 2 }
                assertEquals(listOf("板南線", "淡水信義線"), activity.tabs())
                activity.findViewById<MetroTab>(R.id.display_type_tab).getTabAt(1)!!.select()
                waitFor { activity.stations().firstOrNull() == "Taipei Main Station" }
                assertEquals(listOf("Taipei Main Station", "Yuanshan", "Jiantan", "Shilin"), activity.stations())
            }
        }
    }
}
