/*
 * Logs every broadcast it receives, with its action and the intent written as an intent-scheme
 * URI, and shows the same text in a long toast.
 */
package org.briletia.input;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

public class SightingBroadcastReceiver extends BroadcastReceiver {
  private static final String TAG = "MySightingBroadcastRec";

  @Override
  public void onReceive(Context context, Intent intent) {
    String params = "Action: " + intent.getAction() + "\n";
    params += "URI: " + intent.toUri(Intent.URI_INTENT_SCHEME) + "\n";
    Log.d(TAG, params);
    ToastCompat.makeText(context, params, Toast.LENGTH_LONG).show();
  } 
}
