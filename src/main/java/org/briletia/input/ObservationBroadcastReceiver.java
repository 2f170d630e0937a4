/*
 * Logs and shows in a long toast the action and the full intent URI of every broadcast it
 * receives.
 */
package org.briletia.input;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

public class ObservationBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "MyObsBroadcastRec"; // max 23 characters long

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentData = "Action: " + intent.getAction() + "\n" + "URI: " + intent.toUri(Intent.URI_INTENT_SCHEME) + "\n";
		Log.d(TAG, intentData);
		ToastCompat.makeText(context, intentData, Toast.LENGTH_LONG).show();
	}
}
