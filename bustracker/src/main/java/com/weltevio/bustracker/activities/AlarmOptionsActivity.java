/*
 * Options screen for one scheduled alarm, opened with the alarm's type, alarmId and stop as
 * extras. It shows the stop name as the title and wires two icon buttons: one opens RouteActivity
 * for the stop, the other asks AlarmService to remove the alarm identified by type and alarmId.
 * Both finish the screen afterwards.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.services.AlarmService;

public class AlarmOptionsActivity extends FragmentActivity {

    private int type;
    private int alarmId;
    private Stop stop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_alarm_options);

        Intent intent = getIntent();
        // Missing extras default to -1 and are passed to AlarmService unchanged on cancel.
        type = intent.getIntExtra("type", -1);
        alarmId = intent.getIntExtra("alarmId", -1);
        stop = intent.getParcelableExtra("stop");

        if (null != stop) {
            ((TextView) findViewById(AppResources.Ids.text_title)).setText(stop.stopName);
        }

        setupIconButton(AppResources.Ids.text_route, MaterialIcons.md_directions_bus, 0);
        setupIconButton(AppResources.Ids.text_cancel, MaterialIcons.md_delete, 1);
    }

    // action 0 opens the route, action 1 cancels the alarm
    private void setupIconButton(int ResId, Icon icon, final int action) {
        // The icon is tinted with the accent color, drawn at 28 dp and placed to the left of the
        // button text; an action value other than 0 or 1 leaves the click doing nothing.
        int accentColor = ContextCompat.getColor(this, AppResources.ColorRes.app_color_accent);
        IconDrawable drawable = new IconDrawable(this, icon);
        drawable.color(accentColor);
        drawable.sizeDp(28);

        TextView button = (TextView) findViewById(ResId);
        button.setCompoundDrawables(drawable, null, null, null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (action) {
                    case 0:
                        openRoute();
                        break;
                    case 1:
                        cancelAlarm();
                        break;
                }
            }
        });
    }

    private void openRoute() {
        Intent intent = new Intent(this, RouteActivity.class);
        intent.putExtra("stop", stop);

        startActivity(intent);
        finish();
    }

    private void cancelAlarm() {
        // Removal is handed to the service through a start intent, and this screen closes without
        // waiting for it.
        startService(AlarmService.createRemoveIntent(this, type, alarmId));
        finish();
    }
}
