/*
 * Answers messages from a paired wearable through the Wearable message API. A message starting
 * with RES_ carries @-separated codes. When the stored GPS position is reliable, SpeechRecognizer
 * turns these codes into possible observations, the first one is saved, and the watch gets RES_OK
 * or RES_NOK back. A PNG_PingB message only records the time of the watch's last ping in
 * StartActivity. The GoogleApiClient is connected in onCreate and disconnected in onDestroy, and
 * the connection callbacks do nothing beyond logging a failure.
 */
package org.briletia;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.Arrays;

import org.briletia.classes.Coordinate;
import org.briletia.classes.Observation;
import org.briletia.settings.Settings;
import org.briletia.speech.SpeechRecognizer;
import org.briletia.utilities.F;

@SuppressWarnings("UnusedParameters")
public class ListenerService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Source node of the most recent message; every reply goes to this node.
     */
    String nodeId;
    private GoogleApiClient mApiClient;
    private Settings settings;


    @Override
    public void onCreate() {
        super.onCreate();
        settings = new Settings(this);

        // Build a new GoogleApiClient for the Wearable API
        if (mApiClient == null) {
            mApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // The client is built only when none exists yet, and it is connected here only if it is
        // not already connected.
        if (!mApiClient.isConnected()) {
            mApiClient.connect();
        }
    }

    @Override
    public void onDestroy() {
        if (mApiClient != null && mApiClient.isConnected()) {
            mApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle arg0) {
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
        F.debugLog(StartActivity.staticContext, "Listener Connection failed");
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        nodeId = messageEvent.getSourceNodeId();
        String dataS = new String(messageEvent.getData());

        F.debugLog(StartActivity.staticContext, "onMessageReceived", dataS);
        if (dataS.startsWith("RES_")) {
            Coordinate gpsLocation = settings.getGpsLocation();
            if (gpsLocation.isReliable(StartActivity.staticContext)) {
                // Strips the four-character RES_ prefix. Example: RES_a@12@34 becomes a@12@34,
                // which splits into [a, 12, 34]; removing index 0 leaves [12, 34]. Without any @
                // the list ends up empty.
                dataS = dataS.substring(4) ;
                ArrayList<String> deadCodes = new ArrayList<>(Arrays.asList(dataS.split("@")));
                deadCodes.remove(0); // verwijder 0
                SpeechRecognizer speechRecognizer = new SpeechRecognizer(StartActivity.staticContext, deadCodes, gpsLocation);
                ArrayList<Observation> sightings = speechRecognizer.getPossibleObservations();
                // Only the first candidate is saved; when there are none, no reply at all goes to
                // the watch.
                if (sightings.size() >= 1) { // if sightings, take first
                    int id = sightings.get(0).save(true);
                    // save returns an id, and any value above zero is answered with RES_OK.
                    if (id > 0) F.sendMessageToWatch(StartActivity.staticContext, nodeId, "RES_OK");
                    else F.sendMessageToWatch(StartActivity.staticContext, nodeId, "RES_NOK");
                }
            } else {
                // With an unreliable position the codes are not parsed and the watch gets RES_NOK
                // straight away.
                F.sendMessageToWatch(StartActivity.staticContext, nodeId, "RES_NOK");

            }
        } else if (dataS.startsWith("PNG_")) {
            String data = dataS.substring(4) ;
            if (data.equals("PingB")) {
                StartActivity.lastTimeWatchPing = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
