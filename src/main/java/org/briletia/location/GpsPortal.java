/*
 * Waits for a usable position fix and then passes it on. Depending on the "action" extra, it opens
 * the speech, map or environment screen with the coordinates. Otherwise it returns the coordinates
 * and the "uuid" extra to its caller. onCreate reads the extras and redirects at once if the
 * current location already passes. Otherwise each GPS update from the base class runs
 * verwerkLocatie toward the same goal. hasBeenredirected limits redirect to a single launch, and
 * the resume counter closes this screen when the user comes back.
 */
package org.briletia.location;

import android.content.Intent;
import android.os.Bundle;

import org.briletia.R;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Observation;
import org.briletia.environment.EnvironmentSettingsActivity;
import org.briletia.speech.SpeechActivity;
import org.briletia.utilities.F;
import org.briletia.views.GpsActivity;

public class GpsPortal extends GpsActivity
{
	private Coordinate huidigePositie = new Coordinate();
	private Observation observation;
	private String action;
	private String uuid;
	private boolean hasBeenredirected = false;
	private int onResumeCounter = 0;
	/**
	 * Read from the "needs_reliable" extra and true by default; when true, verwerkLocatie also
	 * requires accuracy below the settings' maximum deviation.
	 */
	private boolean needsReliableLocation = true;

	/**
	 * A negative request code means the platform delivers no result for it, so returning from the
	 * opened screen is caught by onResume rather than onActivityResult.
	 */
	private static final int WAIT_FOR_CLOSE = -999;

	public GpsPortal()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the flag already holds while the base class's onCreate
		// runs.
		useGps = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gpsportal);
		if (this.bundle == null)
		{
			// Without extras there is nothing to act on; the return keeps the rest of onCreate
			// from running after finish.
			finish();
			return;
		}

		try
		{
			action = bundle.getString("action");
			if (action == null)
			{
				action = "";
			}

			uuid = bundle.getString("uuid");
			if (uuid == null)
			{
				uuid = "";
			}

			observation = bundle.getParcelable("observation");

			needsReliableLocation = bundle.getBoolean("needs_reliable", true);

			Coordinate location = this.getGpsLocation();
			// A fix available at start is used only if it is both reliable and valid; otherwise
			// the screen waits for handleGpsChanged.
			if(location.isReliable(ctx)) {
				huidigePositie = location;

				if(huidigePositie.isValid(ctx)) {
					redirect();
				}
			}

		}
		catch (NullPointerException e)
		{
			// A null met while reading extras or the location is only logged, and the screen stays
			// open for GPS updates.
			F.debugLog(ctx, "GpsPortal", e);
		}
	}

	@Override
	public void handleGpsChanged() {
		verwerkLocatie();
	}

	private void verwerkLocatie() {
		Coordinate location = this.getGpsLocation();
		huidigePositie = location;

		// Example with needsReliableLocation true and a maximum deviation of 20: a reliable fix
		// with accuracy 25 is skipped and the next update awaited, while accuracy 15 redirects;
		// exactly 20 also fails, as the test is strict.
		var doit = false;
		if(needsReliableLocation) {
			if(huidigePositie.isReliable(ctx) && (huidigePositie.getAccuracy() < settings.getMaxDeviation())){
				doit = true;
			}
		} else {
			if(huidigePositie.isValid(ctx)) {
				doit = true;
			}
		}

		if(doit) {
			redirect();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		F.debugLog(ctx, "onActivityResult GpsPortal");
		finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		F.debugLog(ctx, "GpsPortal", "onResume");

		// The first resume follows onCreate; any later one means the user came back to this
		// screen, so the portal closes instead of staying on screen.
		onResumeCounter++;
		if (onResumeCounter > 1)
		{
			finish();
		}
	}

	private void redirect()
	{
		// Stops a second launch when later GPS updates also qualify.
		if (!hasBeenredirected)
		{
			hasBeenredirected = true;
			switch (action)
			{
				// Each case returns after starting its screen, so only an unmatched action,
				// including the empty default, reaches the result path below.
				case "SPEECH" ->
				{
					Intent operation = new Intent(ctx, SpeechActivity.class);
					operation.putExtra("latitude", huidigePositie.getLatitude());
					operation.putExtra("longitude", huidigePositie.getLongitude());
					operation.putExtra("accuracy", huidigePositie.getAccuracy());
					startActivityForResult(operation, WAIT_FOR_CLOSE);
					return;
				}
				case "OBSERVATIONS" ->
				{
					F.debugLog(ctx, "ACT_OBSERVATION found");
					Intent observations = new Intent(ctx, MapActivity.class);
					observations.putExtra("latitude", huidigePositie.getLatitude());
					observations.putExtra("longitude", huidigePositie.getLongitude());
					observations.putExtra("accuracy", huidigePositie.getAccuracy());
					observations.putExtra("observation", observation);
					observations.putExtra("MAP_ADD_OBSERVATION", false);
					observations.putExtra("MAP_CHOOSE_LOCATION", false);
					observations.putExtra("MAP_SHOW_ENVIRONMENT", false);
					startActivityForResult(observations, WAIT_FOR_CLOSE);
					return;
				}
				case "ENVIRONMENT" ->
				{
					Intent environment = new Intent(ctx, EnvironmentSettingsActivity.class);
					environment.putExtra("latitude", huidigePositie.getLatitude());
					environment.putExtra("longitude", huidigePositie.getLongitude());
					startActivityForResult(environment, WAIT_FOR_CLOSE);
					return;
				}
			}
			// The launching intent is reused as the result, so its original extras travel back
			// with the coordinates and uuid.
			Intent intent = getIntent();
			intent.putExtra("latitude", huidigePositie.getLatitude());
			intent.putExtra("longitude", huidigePositie.getLongitude());
			intent.putExtra("accuracy", huidigePositie.getAccuracy());
			intent.putExtra("uuid", uuid);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
