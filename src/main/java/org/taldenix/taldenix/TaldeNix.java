/*
 * Runs a watch screen that tracks whether the paired phone is reachable and, on a tap, records
 * speech and sends the recognized text to that phone. onCreate starts an asynchronous lookup of
 * the nearest node and a 10 s timer. The timer marks the watch connected only while a node id is
 * known and ListenerService has stamped lastTimeWatchPing within the last 35 s, then redraws the
 * screen. A tap while connected sends "LOC_" plus a fresh UUID and starts the SpeechRecognizer,
 * and Listener.onResults sends "RES_" with that same UUID and the joined results, each send
 * opening and closing its own client.
 */
package org.taldenix.taldenix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.BoxInsetLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class TaldeNix extends WearableActivity {

	/**
	 * Used by both this activity and ListenerService for every message they send.
	 */
	public static final String TALDENIX_MESSAGE_PATH = "/briletia_vs_taldenix";
	/**
	 * Timeout for each blocking connect, here and in ListenerService.
	 */
	public static final int CONNECTION_TIME_OUT_MS = 1000;
	/**
	 * Set in onCreate and used for the recognizer and the permission check; it holds the latest
	 * activity instance.
	 */
	public static Context ctx;
	private static final int SPEECH_REQUEST_CODE = 0;
	private static final int ASK_PERMISSIONS = 100;

	private List<String> neededPermissions;

	private static final SimpleDateFormat AMBIENT_DATE_FORMAT =
			new SimpleDateFormat( "HH:mm", Locale.US );

	/**
	 * Written by ListenerService on every ping and read by the timer; it is 0 until the first
	 * ping, so connected stays false until then.
	 */
	public static long lastTimeWatchPing;
	/**
	 * Filled asynchronously by retrieveDeviceNode; stays null until a nearby node is found and
	 * keeps its last value when later lookups find none.
	 */
	private String nodeId;
	/**
	 * Generated per tap and sent in both the "LOC_" and the "RES_" message, so both messages of
	 * one recording carry the same id.
	 */
	private String uuid;

	private TextView mClockView;
	private TextView tvMessage;
	private BoxInsetLayout mContainerView;

	/**
	 * Recomputed by the timer task every 10 s; updateDisplay reads it to pick the prompt text, and
	 * onClick ignores taps while it is false.
	 */
	boolean connected = false;

	protected Handler taskHandler = new Handler();
	private boolean stopTimer = false;

	private GoogleApiClient mGoogleApiClient;

	private SpeechRecognizer speechRecognizer = null;
	private ImageView ivMicrophone;
	/**
	 * True from a tap until onEndOfSpeech, onResults or onError clears it; a tap in between stops
	 * listening instead of starting again.
	 */
	private boolean isListening = false;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );
		ctx = this;
		// The lookup only writes nodeId on its own thread, so it can start before the views are
		// found.
		retrieveDeviceNode();

		setAmbientEnabled();

		mContainerView = (BoxInsetLayout) findViewById( R.id.container );
		tvMessage = (TextView) findViewById( R.id.tvMessage );
		mClockView = (TextView) findViewById( R.id.clock );

		mGoogleApiClient = new GoogleApiClient.Builder( ctx ).addApi( Wearable.API ).build();

		ivMicrophone = findViewById( R.id.ivMicrophone );

		updateDisplay();
		// connected starts false, so the screen shows the not-connected text for at least the
		// first 10 s.
		setScreenTimer();

		String version = "";
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo( ctx.getPackageName(), PackageManager.GET_META_DATA );
			version = pi.versionName;
			TextView tvVersion = (TextView) findViewById( R.id.version );
			tvVersion.setText( version );
		} catch( Exception e ) {

		}

		// Only RECORD_AUDIO is checked; if it is missing the system dialog is shown, and a refusal
		// closes the activity in onRequestPermissionsResult.
		neededPermissions = getNeededPermissions( ctx );
		if( neededPermissions.size() > 0 )
			askPermissions();

	}

	private void askPermissions() {
		String[] permissions = new String[neededPermissions.size()];
		ActivityCompat.requestPermissions( this, neededPermissions.toArray( permissions ), ASK_PERMISSIONS );
	}

	static public List<String> getNeededPermissions( Context ctx ) {
		List<String> permissions = new ArrayList<>();

		if( ContextCompat.checkSelfPermission( ctx, "android.permission.RECORD_AUDIO" ) != PackageManager.PERMISSION_GRANTED )
			permissions.add( "android.permission.RECORD_AUDIO" );

		return permissions;
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		// Make sure it's our own permission request
		switch( requestCode ) {
			case ASK_PERMISSIONS: {
				boolean allGranted = true;
				// Any denied entry closes the activity; an empty result array leaves allGranted
				// true, so the activity stays open.
				for( int i = 0; i < permissions.length; i++ ) {
					if( grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
						allGranted = false;
						break;
					}
				}

				if( !allGranted )
					finish();

				break;
			}

			default:
				break;
		}
	}

	@Override
	public void onEnterAmbient( Bundle ambientDetails ) {
		super.onEnterAmbient( ambientDetails );
		updateDisplay();
	}

	@Override
	public void onExitAmbient() {
		super.onExitAmbient();
		updateDisplay();
	}

	@Override
	public void onUpdateAmbient() {
		super.onUpdateAmbient();
		updateDisplay();
	}

	private void updateDisplay() {
		// Ambient mode uses the dimmed logo with white text and shows only the connection state;
		// interactive mode uses black text and invites a tap when connected.
		if( isAmbient() ) {
			mContainerView.setBackgroundResource( R.drawable.logo_waarneming_ambient );
			tvMessage.setText( connected ? R.string.connected : R.string.not_connected );
			mClockView.setTextColor( getResources().getColor( R.color.white ) );
			tvMessage.setTextColor( getResources().getColor( R.color.white ) );
		} else {
			mContainerView.setBackgroundResource( R.drawable.logo_waarneming );
			tvMessage.setText( connected ? R.string.tap_to_enter : R.string.not_connected );
			tvMessage.setTextColor( getResources().getColor( R.color.black ) );
			mClockView.setTextColor( getResources().getColor( R.color.black ) );
		}
		// Refreshed on each ambient update and each timer run, so in interactive mode the minute
		// shown can lag by up to 10 s.
		mClockView.setText( AMBIENT_DATE_FORMAT.format( new Date() ) );
	}

	private GoogleApiClient getGoogleApiClient( Context context ) {
		return new GoogleApiClient.Builder( context )
				.addApi( Wearable.API )
				.build();
	}

	private Node pickBestNodeId( List<Node> nodes ) {
		// Returns the first node reported nearby, or null when the list is empty or none is
		// nearby.
		for( Node node : nodes ) {
			if( node.isNearby() )
				return node;
		}
		return null;
	}

	private void retrieveDeviceNode() {
		final GoogleApiClient client = getGoogleApiClient( TaldeNix.this );
		new Thread( new Runnable() {
			@Override
			public void run() {
				// Both blocking calls run on this worker thread rather than the UI thread.
				client.blockingConnect( CONNECTION_TIME_OUT_MS, TimeUnit.MILLISECONDS );
				NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes( client ).await();

				Node node = pickBestNodeId( result.getNodes() );
				Log.e( "TaldeNix", "retrieveDeviceNode node=" + ( node == null ? "null" : node.toString() ) );
				if( node != null ) {
					nodeId = node.getId();
				}
				client.disconnect();
			}
		} ).start();
	}

	private void sendMessageToPhone( String text ) {
		mGoogleApiClient = getGoogleApiClient( this );
		// The lookup runs on its own thread, so the check below sees the nodeId from an earlier
		// lookup, not from this one.
		retrieveDeviceNode();
		Log.e( "TaldeNix", "sendMessageToPhone mGoogleApiClient=" + ( mGoogleApiClient.toString() ) );
		Log.e( "TaldeNix", "sendMessageToPhone text=" + ( text ) );
		// Without a known node the message is only logged and dropped.
		if( nodeId != null && nodeId.length() > 0 ) {
			new Thread( new Runnable() {
				@Override
				public void run() {
					mGoogleApiClient.blockingConnect( CONNECTION_TIME_OUT_MS, TimeUnit.MILLISECONDS );

					Wearable.MessageApi.sendMessage( mGoogleApiClient, nodeId, TALDENIX_MESSAGE_PATH, text.getBytes() );
					mGoogleApiClient.disconnect();
				}
			} ).start();
		} else
			Log.e( "TaldeNix", "sendMessageToPhone no nodeId" );
	}

	public void onClick( View v ) {
		switch( v.getId() ) {
			case R.id.container:
			case R.id.ivMicrophone:
				if( connected ) {
					// While listening, a second tap ends capture; results or an error then arrive
					// through Listener.
					if( isListening ) {
						speechRecognizer.stopListening();
					} else {
						isListening = true;
						uuid = UUID.randomUUID().toString();
						// The "LOC_" message goes out before recognition starts and carries the
						// same uuid that onResults later sends.
						sendMessageToPhone( "LOC_" + uuid );
						displaySpeechRecognizer();
					}
				}
				break;
		}
	}

	private void displaySpeechRecognizer() {
		Log.e( "TaldeNix", "displaySpeechRecognizer 1" );
		Locale loc = getResources().getConfiguration().locale;

		// The recognizer is created once and reused for later taps until onDestroy releases it.
		if( speechRecognizer == null ) {
			speechRecognizer = SpeechRecognizer.createSpeechRecognizer( ctx );
			speechRecognizer.setRecognitionListener( new Listener() );
		}
		String loc2 = Locale.getDefault().getLanguage();
		Intent listenIntent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
		listenIntent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, loc.toString() );
		listenIntent.putExtra( RecognizerIntent.EXTRA_PARTIAL_RESULTS, true );
		// Built from the default language code alone, so "nl" becomes "nl-NL" and "en" becomes
		// "en-EN".
		listenIntent.putExtra( RecognizerIntent.EXTRA_LANGUAGE, loc2.toLowerCase( Locale.US ) + "-" + loc2.toUpperCase( Locale.US ) );
		listenIntent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );

		speechRecognizer.startListening( listenIntent );
		Log.e( "TaldeNix", "displaySpeechRecognizer 2" );

		ivMicrophone.setVisibility( View.VISIBLE );
	}

	// Do something with spoken text.
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Results from a speech activity are joined with "@" and sent in the same "RES_" format as
		// Listener.onResults.
		if( requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK ) {
			List<String> results = data.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS );
			String spokenText = TextUtils.join( "@", results );
			sendMessageToPhone( "RES_" + uuid + "@" + spokenText );
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * The first check runs 10 s after start, then the task reposts itself every 10 s until
	 * onBackPressed or onDestroy sets stopTimer. Each run also repeats the node lookup.
	 */
	protected void setScreenTimer() {
		stopTimer = false;
		final Runnable myTask = new Runnable() {
			@Override
			public void run() {
				//Check whether the connection is established
				if( nodeId != null && nodeId.length() > 0 ) {
					long now = System.currentTimeMillis();

					// Example: a ping 30 s ago keeps connected true and one 40 s ago makes it
					// false; with checks every 10 s the flag can stay true up to about 45 s after
					// the last ping.
					connected = ( now - lastTimeWatchPing < 35000 );
				} else
					connected = false;

				Log.e( "TaldeNix", "connected: " + ( connected ? "Y" : "N" ) );
				// A fresh lookup on each run lets nodeId pick up a phone that came nearby after
				// start.
				retrieveDeviceNode();
				updateDisplay();
				if( !stopTimer )
					taskHandler.postDelayed( this, 10000 );
			}
		};
		taskHandler.postDelayed( myTask, 10000 );
	}

	@Override
	public void onBackPressed() {
		// Stops the rescheduling before finishing; onDestroy also removes any post already queued.
		stopTimer = true;
		finish();
	}

	@Override
	protected void onDestroy() {
		stopTimer = true;
		// Removing pending posts stops a task that was queued before stopTimer was set.
		taskHandler.removeCallbacksAndMessages( null );
		if( speechRecognizer != null ) {
			speechRecognizer.destroy();
			speechRecognizer = null;
		}
		super.onDestroy();
	}

	/**
	 * Receives callbacks from the recognizer created in displaySpeechRecognizer and resets the
	 * listening state and the microphone icon when capture ends.
	 */
	class Listener implements RecognitionListener {
		@Override
		public void onReadyForSpeech( Bundle params ) {
			Log.e( "TaldeNix", "onReadyForSpeech" );
		}

		@Override
		public void onBeginningOfSpeech() {
			Log.e( "TaldeNix", "onBeginningOfSpeech" );
		}

		@Override
		public void onRmsChanged( float rmsdB ) {
		}

		@Override
		public void onBufferReceived( byte[] buffer ) {
			Log.e( "TaldeNix", "onBufferReceived" );
		}

		@Override
		public void onEndOfSpeech() {
			Log.e( "TaldeNix", "onEndOfSpeech" );
			isListening = false;
			ivMicrophone.setVisibility( View.GONE );
		}

		@Override
		public void onError( int error ) {
			Log.e( "TaldeNix", "onError: " + error );

			// An error during a tap-started capture gives one 500 ms pulse; outside of one, every
			// code except 8 gives three 300 ms pulses.
			if( isListening ) {
				isListening = false;
				ivMicrophone.setVisibility( View.GONE );

				Vibrator v = (Vibrator) getSystemService( Context.VIBRATOR_SERVICE );
				long[] vibrate;
				vibrate = new long[] {
						0, 500
				} ;

				v.vibrate( vibrate, -1 );
			} else {
				if( error != 8 ) {
					Vibrator v = (Vibrator) getSystemService( Context.VIBRATOR_SERVICE );
					long[] vibrate;
					vibrate = new long[] {
							0, 300, 50, 300 ,50, 300
					} ;

					v.vibrate( vibrate, -1 );
				}
			}
		}

		@Override
		public void onResults( Bundle results ) {
			Log.e( "TaldeNix", "onResults" );
			isListening = false;
			ivMicrophone.setVisibility( View.GONE );

			List<String> results_recognition = results.getStringArrayList( SpeechRecognizer.RESULTS_RECOGNITION );
			// Each candidate transcription is logged; the join below sends all of them.
			if( results_recognition != null && results_recognition.size() >= 1 ) {
				for( int i = 0; i < results_recognition.size(); i++ )
					Log.e( "TaldeNix", "Result: " + results_recognition.get( i ) );
			}

			// Example: candidates "hello" and "yellow" give "RES_<uuid>@hello@yellow".
			String spokenText = TextUtils.join( "@", results_recognition );
			sendMessageToPhone( "RES_" + uuid + "@" + spokenText );
		}

		@Override
		public void onPartialResults( Bundle partialResults ) {
			Log.e( "TaldeNix", "onPartialResults: " + partialResults );
			// Partial results are only logged; nothing is sent until onResults.
			ArrayList<String> results = partialResults.getStringArrayList( SpeechRecognizer.RESULTS_RECOGNITION );
			if( results != null && results.size() >= 1 ) {
				for( int i = 0; i < results.size(); i++ )
					Log.e( "TaldeNix", "Result: " + results.get( i ) );
			}
		}

		@Override
		public void onEvent( int eventType, Bundle params ) {
			Log.e( "TaldeNix", "onEvent" );
		}
	}
}
