/*
 * Shows a checklist of the cities that have providers in the bus database and saves the unchecked
 * ones as an exclusion filter. onCreateDialog opens the database and keeps, in CityNames order,
 * the codes found among getProviders' keys; the finally block closes the database even if the
 * query throws. Each item starts checked unless its code occurs in the saved filter. Submit
 * rebuilds the filter from the unchecked items and stores it in AppSettings and in the BusDatabase
 * instance.
 */
package com.weltevio.bustracker.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.data.CityNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterDialogFragment extends BaseDialogFragment {

	/**
	 * Takes no arguments, because all state is read from settings and the database when the dialog
	 * is created.
	 */
	public static FilterDialogFragment newInstance(){
		FilterDialogFragment fragment = new FilterDialogFragment();
		return fragment;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	FragmentActivity activity = getActivity();
    	final BusDatabase busDatabase = BusDatabase.getInstance();
    	SQLiteDatabase db = busDatabase.openDatabase(activity);
    	List<String> providers = new ArrayList<>();
    	List<String> cityCodes = CityNames.getCityCodes();
    	final AppSettings settings = new AppSettings(activity);

    	String providersFilter = settings.getProvidersFilter();

    	try {
            HashMap<String, String> providersMap = busDatabase.getProviders(db);
            for (int i=0; i<cityCodes.size(); i++) {
                String provider = cityCodes.get(i);
                if (providersMap.containsKey(provider)) {
                    providers.add(provider);
                }
            }
    	} finally {
        	db.close();
        }

        final CharSequence[] providerValues = new CharSequence[providers.size()];
        CharSequence[] providerNames = new CharSequence[providers.size()];
        final boolean[] providerFilter = new boolean[providers.size()];
        for (int i=0; i<providers.size(); i++) {
            String provider = providers.get(i);
            providerValues[i] = provider;
            providerNames[i] = CityNames.getCityName(provider);
            // This is a substring test on the stored string, so a saved "'A','C'" starts A and C
            // unchecked.
            providerFilter[i] = !providersFilter.contains(provider);
        }

    	return new AlertDialog.Builder(activity)
    		.setTitle(R.string.search_dialog_filter_title)
    		.setMultiChoiceItems(providerNames, providerFilter, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// This array holds the live check state shared by both listeners: each toggle
					// lands here and submit reads it.
					providerFilter[which] = isChecked;
				}
			})
			.setPositiveButton(R.string.dialog_submit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					StringBuilder sb = new StringBuilder();
					// Unchecked codes become quoted and comma-separated; e.g. with A, B and C and
					// only B and C unchecked the filter is 'B','C', and with everything checked it
					// is empty.
					for (int i=0; i<providerValues.length; i++) {
						if (!providerFilter[i]) {
							if (sb.length() > 0) sb.append(",");
							sb.append("'").append(providerValues[i]).append("'");
						}
					}
					String filterString = sb.toString();
					settings.setProvidersFilter(filterString);

                    BusDatabase.getInstance().setExcludedProviders(filterString);

					dialog.dismiss();
				}
			}).create();
	}

}
