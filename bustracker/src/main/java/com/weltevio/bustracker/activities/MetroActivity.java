/*
 * Hosts a MetroFragment for one of two city codes, "tpc" or "khc", chosen from an options menu
 * that is inflated only when AppConfig.isTaiwan() holds. The code is read from AppSettings on
 * create, any other stored value is replaced by "tpc", and the current code is written back on
 * every pause.
 */
package com.weltevio.bustracker.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.fragments.MetroFragment;

public class MetroActivity extends BaseActivity {
    private String cityCode;
    private MetroFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPageView("Metro");
        setContentView(R.layout.activity_metro);

        setActionBarTitleRes(R.string.metro_title);

        AppSettings settings = new AppSettings(this);
        cityCode = settings.getMetroCity();
        // getMetroCity must not return null, since equals is called on its result.
        if (!cityCode.equals("tpc") && !cityCode.equals("khc"))
            cityCode = "tpc";

        showCityFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (AppConfig.isTaiwan())
            getMenuInflater().inflate(R.menu.metro, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Picking the city already shown does nothing, while picking the other city swaps in a new
        // fragment.
        if (id == R.id.menu_metro_taipei) {
            if (!cityCode.equals("tpc")) {
                cityCode = "tpc";
                showCityFragment();
            }

        } else if (id == R.id.menu_metro_kaohsiung) {
            if (!cityCode.equals("khc")) {
                cityCode = "khc";
                showCityFragment();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSettings settings = new AppSettings(this);
        settings.setMetroCity(cityCode);
    }

    private void showCityFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        MetroFragment newFragment = MetroFragment.newInstance(cityCode);
        // add is used only for the very first fragment. After recreation, the manager may already
        // hold a fragment in frame_layout while currentFragment is null, so that case replaces it.
        if (currentFragment == null && fm.findFragmentById(R.id.frame_layout) == null)
            transaction.add(R.id.frame_layout, newFragment);
        else
            transaction.replace(R.id.frame_layout, newFragment);

        currentFragment = newFragment;
        transaction.commit();
    }
}
