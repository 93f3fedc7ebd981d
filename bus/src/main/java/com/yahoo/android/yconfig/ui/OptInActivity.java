/*
 * Lists experiments with their buckets and lets the user apply chosen buckets. onCreate shows a
 * progress dialog and starts loader 0. The loader refreshes the ConfigManager found through
 * ComponentLocator on a background thread and returns its experiments. onLoadFinished then
 * dismisses the dialog and wraps the result in an ExperimentAdapter shown by the list. Apply reads
 * the adapter's selections and writes each one back to ConfigManager as a bucket, so it relies on
 * a load having finished and set adapter.
 */
package com.yahoo.android.yconfig.ui;

import config.ComponentLocator;
import config.Ids;
import config.Layouts;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.yahoo.android.yconfig.internal.ConfigManager;
import com.yahoo.android.yconfig.internal.ReportProcessor;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

import java.util.Collection;
import java.util.Map;

import optin.ExperimentAdapter;

public class OptInActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Collection<ReportProcessor>> {

    private ProgressDialog progressDialog;
    private ExperimentAdapter adapter;
    private ListView listView;

    /**
     * Static accessor used by the apply click listener; it returns null until onLoadFinished has
     * run.
     */
    static ExperimentAdapter getAdapter(OptInActivity optInActivity) {
        return optInActivity.adapter;
    }

    @Override
    public void onLoadFinished(Loader<Collection<ReportProcessor>> loader, Collection<ReportProcessor> result) {
        // Hides both progress indicators started in onCreate; a new adapter is built for each
        // delivered result.
        setProgressBarIndeterminateVisibility(false);
        progressDialog.dismiss();
        adapter = new ExperimentAdapter(result);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can only be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(Layouts.optInActivity);
        listView = (ListView) findViewById(Ids.experimentList);
        ((Button) findViewById(Ids.applyButton))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                        // Each selection maps an experiment to a bucket name, giving one setBucket
                        // call per entry with the experiment id and that name.
                        for (Map.Entry<ReportProcessor, String> experiment : getAdapter(OptInActivity.this).getSelections().entrySet()) {

                            ConfigManager configManager = (ConfigManager) ComponentLocator.getComponent(getApplicationContext());
                            configManager.setBucket(experiment.getKey().getId(), experiment.getValue());
                        }
                    }
                });
        ((Button) findViewById(Ids.closeButton))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                        finish();
                    }
                });

        setProgressBarIndeterminateVisibility(true);
        progressDialog = ProgressDialog.show(OptInActivity.this, "Loading", "Loading possible experiments and buckets...");
        // onCreateLoader ignores the id and arguments and returns a new ExperimentLoader.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Collection<ReportProcessor>> onCreateLoader(final int id, final Bundle args) {
        return new ExperimentLoader(this);
    }

    @Override
    public void onLoaderReset(final Loader<Collection<ReportProcessor>> loader) {

    }

    /**
     * Keeps the context so ConfigManager can be looked up on the loader's background thread.
     */
    private static class ExperimentLoader extends AsyncTaskLoader<Collection<ReportProcessor>> {
        private Context context;
        public ExperimentLoader(final Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Collection<ReportProcessor> loadInBackground() {
            ConfigManager configManager = (ConfigManager) ComponentLocator.getComponent(context);
            // refresh runs before getExperiments so the list reflects the refreshed config; only
            // the map's values are returned.
            configManager.refresh();
            return configManager.getExperiments().values();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // No result is kept here, so each start begins a new background load.
            forceLoad();
        }

    }

}
