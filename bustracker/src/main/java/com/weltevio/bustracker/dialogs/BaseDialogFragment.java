/*
 * Dialog base that hands a result to the host activity only when it implements ResultCallback, and
 * otherwise drops it; it also offers a toast helper.
 */
package com.weltevio.bustracker.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

public class BaseDialogFragment extends DialogFragment {
	protected void deliverResult(Object resultData){
		FragmentActivity activity = getActivity();
		if (activity instanceof ResultCallback){
			((ResultCallback)activity).onResult(resultData);
		}
	}
	
	protected void showToast(int resId, int duration){
		Toast.makeText(getActivity(), resId, duration).show();
	}
}
