/*
 * Reads a Stop from the "stop" extra, asks arrivalTimer for its ArrivalInfo and shows it as a
 * one-item StopListView in large mode. It then starts a TextToSpeech engine and observes the
 * ArrivalInfo; onInit marks the engine usable and update speaks changed estimates. onDestroy
 * detaches the observer and shuts the engine down, undoing onCreate.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.weltevio.bustracker.activities.base.BaseStopActivity;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.tracker.RouteEvent;
import com.weltevio.bustracker.widgets.StopListView;
import com.weltevio.bustracker.widgets.StopView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Speaking arrival clock: shows the arrival of the "stop" extra in large type and reads the
 * estimate aloud each time an update changes it.
 */
public class StopActivity extends BaseStopActivity implements Observer, TextToSpeech.OnInitListener {
    private Stop stop;
    private ArrivalInfo estimation;
    private TextToSpeech speech;
    private boolean speechReady;
    private String spokenText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPageView("Stop");
        Intent intent = getIntent();
        // The extra is required: the title lines below read its fields directly.
        stop = intent.getParcelableExtra("stop");

        setActionBarTitle(stop.stopName);
        setActionBarSubtitle(stop.name);

        estimation = arrivalTimer.getStopModel(stop);
        List<ArrivalInfo> estimations = new ArrayList<>();
        estimations.add(estimation);

        StopListView stopListView = new StopListView(this);
        stopListView.setData(0, StopView.StopMode.Large, estimations);
        setContentView(stopListView);

        buildActions(true, true, false, false);

        // Engine setup is asynchronous; until onInit reports success, speechReady stays false and
        // updates are skipped without touching spokenText, so the next changed text after init is
        // still read.
        speech = new TextToSpeech(this, this);
        estimation.addObserver(this);
    }

    @Override
    protected void onDestroy() {
        // The observer is removed before shutdown so no update can reach an engine that is already
        // shut down.
        estimation.removeObserver(this);
        speech.shutdown();
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        speechReady = (status == TextToSpeech.SUCCESS);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only a new estimate text is read; ticks and repeated texts stay silent.
        if (data == RouteEvent.UPDATED && speechReady && estimation.text != null
                && !estimation.text.equals(spokenText)) {
            // Recorded before speaking, so a later update with the same text, such as "3 min"
            // twice, stays silent.
            spokenText = estimation.text;
            // QUEUE_FLUSH drops speech still queued, so only the newest estimate is heard.
            speech.speak(stop.name + " " + spokenText, TextToSpeech.QUEUE_FLUSH, null);
        }
    }
}
