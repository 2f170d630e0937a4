/*
 * Reacts to messages from a connected node by their prefix: "PNG_" messages stamp
 * TaldeNix.lastTimeWatchPing, which the activity's timer reads to judge the connection, and are
 * answered through reply, while "RES_" messages drive a vibration. onMessageReceived stores the
 * sender in nodeId before reply reads it, so each reply goes back to the node whose message is
 * being handled.
 */
package org.taldenix.taldenix;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.concurrent.TimeUnit;

public class ListenerService extends WearableListenerService {

    String nodeId;

    @Override
    public void onMessageReceived( MessageEvent messageEvent ) {
        super.onMessageReceived( messageEvent );

        nodeId = messageEvent.getSourceNodeId();
        // Decoded with the platform default charset, the same one the activity's getBytes() uses
        // to encode.
        String s = new String( messageEvent.getData() );

        Log.e( "TaldeNix:", "Message received: " + s );

        // A ping refreshes the timestamp that TaldeNix's timer tests against 35 s, answers the
        // sender and skips further handling.
        if( s.startsWith( "PNG_" ) ) {
            TaldeNix.lastTimeWatchPing = System.currentTimeMillis();

            reply( "PNG_PingB" );
            return;
        }

        if( s.startsWith( "RES_" ) ) {
            String s1 = s.substring( 4 );

            Vibrator vibrator = (Vibrator) getSystemService( Context.VIBRATOR_SERVICE );

            long[] vibrate;
            // Patterns alternate delay and vibration in ms: "RES_OK" gives two 300 ms pulses 50 ms
            // apart, anything else gives three; repeat index -1 plays the pattern once.
            if( s1.equals( "OK" ) ) {
                vibrate= new long[] {
                0, 300, 50, 300
                } ;
            } else {
                vibrate = new long[]{
                        0, 300, 50, 300 ,50, 300

                } ;
            }
            vibrator.vibrate( vibrate, -1 );
        }
    }

    private void reply( String text ) {
        try {
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder( this )
                    .addApi( Wearable.API ).build();

            // Waits at most CONNECTION_TIME_OUT_MS (1000 ms) for the connection before sending on
            // the shared path.
            googleApiClient.blockingConnect(
                    TaldeNix.CONNECTION_TIME_OUT_MS, TimeUnit.MILLISECONDS );

            Wearable.MessageApi.sendMessage( googleApiClient, nodeId,
                    TaldeNix.TALDENIX_MESSAGE_PATH, text.getBytes() );

            googleApiClient.disconnect();
        } catch( Exception e ) {
            System.exit( 0 );
        }
    }



}
