/*
 * Drives hands-free recording of observations: a tap on the speech button, or key code 79, starts
 * Android's speech recognizer, and its partial and final transcripts are turned into candidate
 * observations by this package's own SpeechRecognizer class. No candidates shows an error, one
 * candidate is saved at once, and several are offered in SelectOptionActivity, whose chosen index
 * comes back through onActivityResult. Saving may first pass through a breeding-code popup. It
 * then stamps the location, date and time captured when listening began, stores the record and
 * signals the outcome by silence, sound, vibration or speech, depending on the alert setting. The
 * saved record stays in foundObservation so the plus-one, edit, delete and change-location buttons
 * act on it, and a one-second timer blinks the transect indicator and ends timed point counts.
 */
package org.briletia.speech;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.classes.Activity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Gender;
import org.briletia.classes.Language;
import org.briletia.classes.LifeStage;
import org.briletia.classes.Method;
import org.briletia.classes.Observation;
import org.briletia.classes.SpeciesGroup;
import org.briletia.input.BreedingcodePopupActivity;
import org.briletia.input.ObservationInputActivity;
import org.briletia.location.MapActivity;
import org.briletia.observationoverview.ObservationsOverviewActivity;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.slidingmenu.NavDrawerItem;
import org.briletia.transects.StopTransectActivity;
import org.briletia.utilities.F;
import org.briletia.views.GpsActivity;
import org.briletia.views.MyImageTextButton;

public class SpeechActivity extends GpsActivity implements TextToSpeech.OnInitListener {

	/**
	 * Request codes for startActivityForResult and menu ids for handleMenuClick are separate
	 * number spaces that reuse the values 95, 96, 97 and 98; EDIT serves both as the toolbar menu
	 * id and as the request code whose result reloads the edited row.
	 */
	private static final int TRANSECT = 93;
	private static final int BREEDING_CODE = 92;
	private static final int LANGUAGE = 94;
	private static final int EDIT = 97;
	private static final int MENU_HOME = 100;
	private static final int MENU_LANG = 99;
	private static final int MENU_MESSAGE = 98;
	private static final int MENU_ALIAS = 95;
	private static final int MENU_OBSERVATIONS = 96;
	private static final int MENU_OBSERVATION = 97;
	/**
	 * Delays in milliseconds before the edit buttons replace the result text; the long delay is
	 * used with alert setting 1 (no sound or vibration) and for unrecognized speech, and the short
	 * one is also the tick of the transect timer.
	 */
	private static final int DELAY_TIME_SHORT = 1000;
	private static final int DELAY_TIME_LONG = 2000;
	private static final int NOTIFICATION = 95;
	private static final int EDIT_LOCATION = 96;
	private static final int SPECIES = 98;
	/**
	 * Cleared by setTransectTimer and set again in onDestroy; the blinking runnable reposts itself
	 * only while this is false.
	 */
	protected boolean stopTransectTimer = true;
	protected Handler taskHandler = new Handler();
	/**
	 * Set by onResults so that an onError arriving afterwards for the same session is ignored;
	 * startListening resets it for every new session.
	 */
	private boolean mSuccess;
	/**
	 * Result of F.getSpecialBreedSpeciesText, kept from saveObservation until the BREEDING_CODE
	 * result, where the values 1, 2 or 3 select which returned extra is applied.
	 */
	private int specialSpeciesTextId;
	/**
	 * Final transcript alternatives, with index 0 the one displayed; on a manual stop it is filled
	 * from the latest partial results instead.
	 */
	private ArrayList<String> resultsArray;
	private ArrayList<String> partialResultsArray;
	/**
	 * The observation the buttons act on; an id above 0 means it was saved, while 0 makes the
	 * plus-one, edit, delete and change-location branches of onClick do nothing.
	 */
	private Observation foundObservation;
	private TextView tvResult;
	private TextToSpeech tts;
	private TextView tvAbundance;
	private TextView tvSpecies;
	private TextView tvGender;
	private TextView tvLifeStage;
	private TextView tvActivity;
	private TextView tvMethod;
	private ImageView ivSpeech;
	private LinearLayout llButtons;
	private MyImageTextButton btPlus1;
	private MyImageTextButton btEdit;
	private MyImageTextButton btDelete;
	/**
	 * Captured when listening starts, so the saved date, time and coordinate reflect the moment
	 * the user began speaking, not when a candidate was chosen or the popup closed.
	 */
	private String observationDate;
	private String observationTime;
	private Coordinate observationCoordinate = new Coordinate();
	private TextView tvSpeciesGroup;
	private TextView tvPartialResult;
	private LinearLayout llPartialresult;
	private LinearLayout llResult;
	private ProgressBar pbVolume;
	private ImageView ivTransectInd;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ArrayList<NavDrawerItem> navDrawerItems;
	
	private TextView tvCertain;
	boolean ableToSpeak = false;
	/**
	 * Candidates from the last transcript, kept so that the index returned by the SPECIES chooser
	 * maps straight back to an observation, because the options list is built in the same order.
	 */
	private ArrayList<Observation> possibleObservations;
	private android.speech.SpeechRecognizer speechRecognizer = null;
	/**
	 * True between startListening and stopListening; it decides whether the speech button starts
	 * or stops recognition and keeps the delayed edit-button pane from appearing during a new
	 * session.
	 */
	private boolean isListening = false;
	/**
	 * Blink phase of the transect indicator, flipped on every timer tick.
	 */
	private boolean showTransectIcon = false;
	/**
	 * Start time compared in onError to spot no-match errors that arrive within 500 ms.
	 */
	protected long mSpeechRecognizerStartListeningTime = 0L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		useGps = true;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.speech);

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Without an audio service or a recognition service the activity closes at once; tts and
		// speechRecognizer then stay null, which is why onDestroy checks them before releasing.
		if (am == null || !android.speech.SpeechRecognizer.isRecognitionAvailable(ctx)) {
			ToastCompat.makeText(ctx, R.string.NO_SPEECH_RECOGNITION, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		NavDrawer.setActionBarNoSwipe(this);

		// nav drawer
		navDrawerItems = new ArrayList<NavDrawerItem>();
		navDrawerItems.add(new NavDrawerItem(MENU_MESSAGE, R.string.INPUT_ALERT, R.drawable.file_plus, true));
		navDrawerItems.add(new NavDrawerItem(MENU_LANG, R.string.LANGUAGE, R.drawable.language, true));
		navDrawerItems.add(new NavDrawerItem(MENU_ALIAS, R.string.ALIASES, R.drawable.messages, true));

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		NavDrawer.setSlidermenu(ctx, navDrawerItems, R.string.SPEECH_INPUT);
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		tvAbundance = (TextView) findViewById(R.id.tvNumber);
		tvSpecies = (TextView) findViewById(R.id.tvSpecies);
		tvSpeciesGroup = (TextView) findViewById(R.id.tvSpeciesGroup);
		tvGender = (TextView) findViewById(R.id.tvGender);
		tvLifeStage = (TextView) findViewById(R.id.tvLifeStage);
		tvActivity = (TextView) findViewById(R.id.tvActivity);
		tvMethod = (TextView) findViewById(R.id.tvMethod);
		tvCertain = (TextView) findViewById(R.id.tvCertain);

		ivSpeech = (ImageView) findViewById(R.id.ivSpeech);
		llButtons = (LinearLayout) findViewById(R.id.llButtons);
		btPlus1 = (MyImageTextButton) findViewById(R.id.btPlus1);
		btEdit = (MyImageTextButton) findViewById(R.id.btEdit);
		btDelete = (MyImageTextButton) findViewById(R.id.btDelete);
		llPartialresult = (LinearLayout) findViewById(R.id.llPartialResult);
		pbVolume = (ProgressBar) findViewById(R.id.pbVolume);
		tvPartialResult = (TextView) findViewById(R.id.tvPartialResult);
		llResult = (LinearLayout) findViewById(R.id.llResult);
		tvResult = (TextView) findViewById(R.id.tvResult);
		tvResult.setTextColor(Color.BLACK);
		llButtons.setVisibility(View.GONE);
		llPartialresult.setVisibility(View.GONE);
		tvResult.setText("");
		llResult.setVisibility(View.VISIBLE);

		ivTransectInd = (ImageView) findViewById(R.id.ivTransectInd);
		// The indicator is only shown while a transect or a point count is active.
		ivTransectInd.setVisibility((settings.getDoTransect() || settings.getDoPointCount()) ? View.VISIBLE : View.GONE);

		// Ensures foundObservation is never null, so the id checks in onClick work before the
		// first save; its id of 0 keeps the record actions inactive.
		foundObservation = new Observation(ctx, 0); // create new for id and
													// location

		refreshLocation();
		findViewById(R.id.rlMain).setKeepScreenOn(true);

		// TextToSpeech initializes asynchronously and reports back through onInit, which only acts
		// when the alert setting is 4.
		tts = new TextToSpeech(this, this);
		initSpeech();

		speechRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(ctx);
		tvPartialResult.setTextColor(Color.BLACK);
		// Record actions stay disabled until a save succeeds in saveObservation.
		btPlus1.setEnabled(false);
		btEdit.setEnabled(false);
		btDelete.setEnabled(false);
		if (settings.getDoTransect() || settings.getDoPointCount()) {
			setTransectTimer();
		}
	}
	
	/**
	 * Prepares only state and UI; onClick starts the recognizer itself after this returns. It
	 * clears the previous partial results so that a manual stop cannot reuse text from an earlier
	 * session.
	 */
	private void startListening() {
		mSuccess = false;
		mSpeechRecognizerStartListeningTime = System.currentTimeMillis();
		isListening = true;
		llButtons.setVisibility(View.GONE);
		llPartialresult.setVisibility(View.VISIBLE);
		llResult.setVisibility(View.GONE);
		ivSpeech.setBackgroundResource(R.drawable.button_speech_red);

		partialResultsArray = new ArrayList<String>();
		tvPartialResult.setText("");
	}

	/**
	 * Stops and cancels the recognizer, logging an IllegalArgumentException instead of throwing,
	 * then switches back to the result pane, showing the first transcript or NO_RESULTS; called
	 * for a manual stop and from every Listener outcome.
	 */
	private void stopListening() {
		if (speechRecognizer != null) {
			try {
				speechRecognizer.stopListening();
				speechRecognizer.cancel();
			} catch (IllegalArgumentException e) {
				F.debugLog(ctx, "stopListening", e);
			}
		}
		isListening = false;
		llButtons.setVisibility(View.GONE);
		llPartialresult.setVisibility(View.GONE);
		llResult.setVisibility(View.VISIBLE);

		if (resultsArray != null && resultsArray.size() > 0) {
			tvResult.setText(resultsArray.get(0));
		} else {
			tvResult.setText(getString(R.string.NO_RESULTS));
		}
		ivSpeech.setBackgroundResource(R.drawable.button_speech);
		F.wait(DELAY_TIME_SHORT);
	}


	protected void onResume() {
		super.onResume();
		// Refreshes the title, since the location may have changed while another screen was in
		// front.
		refreshLocation();
	}

	private class SlideMenuClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			displayView(position);
		}
	}

	/**
	 * The drawer position indexes navDrawerItems in the order built in onCreate (message,
	 * language, alias); the item's menu id goes through the same handler as toolbar items, and the
	 * drawer is then closed.
	 */
	private void displayView(int position) {
		int id = navDrawerItems.get(position).getMenuId();
		handleMenuClick(id);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Translates toolbar items into the shared menu ids; unknown items return false so the
	 * framework can handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = 0;

		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			id = MENU_HOME;
		} else if (itemId == R.id.nieuw) {
			id = EDIT;
		} else if (itemId == R.id.observation_list) {
			id = MENU_OBSERVATIONS;
		} else {
			return false;
		}

		return handleMenuClick(id);
	}

	/**
	 * Returns true when the id was handled; options that change a setting open
	 * SelectOptionActivity for a result, and the others just start another screen.
	 */
	private boolean handleMenuClick(int id) {

		Intent i;

		switch (id) {

		case EDIT:
			i = new Intent(ctx, ObservationInputActivity.class);
			startActivity(i);
			return true;

		case MENU_ALIAS:
			i = new Intent(ctx, SpeechAliasListActivity.class);
			startActivity(i);
			return true;
		case MENU_OBSERVATIONS:
			i = new Intent(ctx, ObservationsOverviewActivity.class);
			startActivity(i);
			return true;

		case MENU_MESSAGE:
			// Alert settings are 1-based positions in R.array.input_message, so a stored 3
			// preselects the third entry; a value outside the array leaves selectedItem empty.
			int alertInt = settings.getInputSpeechAlert();
			TypedArray alertOptions = getResources().obtainTypedArray(R.array.input_message);
			String selectedItem = "";
			ArrayList<String> alerts = new ArrayList<String>();
			for (int index = 0; index < alertOptions.length(); index++) {
				alerts.add(alertOptions.getString(index));
				if (alertInt == index + 1) {
					selectedItem = alerts.get(index);
				}
			}
			// The TypedArray is recycled only after every string has been copied into alerts.
			alertOptions.recycle();
			i = new Intent(ctx, SelectOptionActivity.class);
			i.putExtra("title", getString(R.string.NOTIFICATION));
			i.putExtra("options", alerts);
			i.putExtra("selected", selectedItem);
			startActivityForResult(i, NOTIFICATION);

			return true;

		case MENU_LANG:
			// The current speech language is preselected by its display string; the LANGUAGE
			// result converts the chosen name back to an ISO code.
			Language lang = Language.getLanguageByIso(ctx, settings.getSpeechLanguageIso());
			i = new Intent(ctx, SelectOptionActivity.class);
			i.putExtra("title", getString(R.string.LANGUAGE));
			i.putExtra("options", Language.getLanguageNames(ctx));
			i.putExtra("selected", lang.toString());
			startActivityForResult(i, LANGUAGE);
			return true;
		case MENU_HOME:
			if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
				mDrawerLayout.closeDrawer(Gravity.START);
			} else {
				mDrawerLayout.openDrawer(Gravity.START);

			}
			return true;
		default:
			break;
		}

		return false;
	}

	/**
	 * Shared click handler for the layout's views; onKeyDown also routes key code 79 here as a
	 * click on the speech button.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.ivSpeech) {
			F.debugLog(ctx, "clicked ivSpeech");
			// A second tap stops by hand: the latest partial transcript is copied into
			// resultsArray before stopListening and handleSpeechResults, so whatever was heard so
			// far is still processed.
			if (isListening) {
				resultsArray = new ArrayList<String>();
				if (partialResultsArray != null && partialResultsArray.size() > 0) {
					resultsArray.addAll(partialResultsArray);
				}
				stopListening();
				handleSpeechResults();
			} else {
				// In point-count mode every observation uses the fixed count location instead of
				// the current GPS fix.
				if (settings.getDoPointCount()) {
					observationCoordinate = settings.getDoPointCountLocation();
				} else {
					observationCoordinate = getGpsLocation();
				}
				// Date and time are fixed here and applied later in saveObservation, possibly
				// after a chooser or popup.
				observationDate = Constants.dateFormatDate.format(F.today());
				observationTime = Constants.dateFormatTimeWithSeconds.format(F.today());

				// Listening never starts without a position or when its accuracy exceeds the
				// configured maximum deviation; for example, an accuracy of 25 against a maximum
				// of 20 makes the tap do nothing, with no message.
				if (observationCoordinate == null || observationCoordinate.getAccuracy() > settings.getMaxDeviation()) {
					return;
				}

				startListening();

				// Builds a language-region tag by repeating the ISO code, except for Spanish: nl
				// becomes nl-nl and es becomes es-us, and the tag is lowercased before use.
				String languageIso = settings.getSpeechLanguageIso() + "-"
						+ (settings.getSpeechLanguageIso().equals("es") ? "us" : settings.getSpeechLanguageIso());
				F.debugLog(ctx, "languageIso", languageIso);

				Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "org.briletia");
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
				// Partial results drive the live text and the manual stop; up to five alternatives
				// are requested, and all of them are passed to the matcher.
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageIso.toLowerCase(Locale.ROOT));
				// A fresh Listener for each session; its callbacks carry the rest of the flow.
				speechRecognizer.setRecognitionListener(new Listener());
				speechRecognizer.startListening(recognizerIntent);
			}
		}
		if (view.getId() == R.id.btPlus1 && foundObservation.getId() > 0) {
			observationDB.addOne(foundObservation.getId());
			// The displayed count is incremented locally rather than reread from the database.
			tvAbundance.setText(String.format(Locale.ROOT, "%d", F.toIntSafe(tvAbundance.getText()) + 1));
		}
		if (view.getId() == R.id.btEdit && foundObservation.getId() > 0) {
			Intent i = new Intent(this, ObservationInputActivity.class);
			i.putExtra("observation_id", foundObservation.getId());
			i.putExtra("copy", false);
			startActivityForResult(i, EDIT);
		}
		// Delete clears every detail view and resets the id to 0, so all the id-guarded actions
		// become inactive.
		if (view.getId() == R.id.btDelete && foundObservation.getId() > 0) {
			observationDB.deleteObservation(foundObservation.getId());
			tvAbundance.setText("");
			tvSpecies.setText("");
			tvSpeciesGroup.setText("");
			tvGender.setText("");
			tvLifeStage.setText("");
			tvActivity.setText("");
			tvMethod.setText("");
			tvCertain.setText("");
			foundObservation.setId(0);
			btPlus1.setEnabled(false);
			btEdit.setEnabled(false);
			btDelete.setEnabled(false);
		}

		// The observation itself is passed so MapActivity can return it with a new location in the
		// EDIT_LOCATION result; the flags ask only for choosing a location.
		if (view.getId() == R.id.bChangeLocation && foundObservation.getId() > 0) {
			Intent i = new Intent(this, MapActivity.class);
			i.putExtra("latitude", foundObservation.getLocation().getLatitude());
			i.putExtra("longitude", foundObservation.getLocation().getLongitude());
			i.putExtra("observation", foundObservation);
			i.putExtra("MAP_ADD_OBSERVATION", false); // do not add observation point
			i.putExtra("MAP_CHOOSE_LOCATION", true);
			i.putExtra("MAP_SHOW_ENVIRONMENT", false);
			startActivityForResult(i, EDIT_LOCATION);
		}

		// Opens StopTransectActivity; its TRANSECT result has no case in onActivityResult.
		if (view.getId() == R.id.ivTransectInd) {
			Intent i = new Intent(ctx, StopTransectActivity.class);
			startActivityForResult(i, TRANSECT);
		}

	}

	/**
	 * Dispatches on request code; TRANSECT and unknown codes have no case and do nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case BREEDING_CODE:
			if (resultCode == RESULT_OK && data != null) {
				// specialSpeciesTextId, set by the saveObservation call that opened the popup,
				// chooses the extra: 1 sets the activity id, 2 adds an area remark and 3 sets the
				// count; zero or empty values leave the observation unchanged.
				switch (specialSpeciesTextId) {
				case 1:
					int activityId = data.getIntExtra("activity_id", 0);
					if (activityId > 0) {
						foundObservation.setActivityId(activityId);
					}
					break;
				case 2:
					String area = data.getStringExtra("number");
					if (area != null && area.length() > 0) {
						foundObservation.addRemark(getString(R.string.AREA) + " " + area + getString(R.string.M2));
					}
					break;
				case 3:
					int number = data.getIntExtra("number", 0);
					if (number > 0) {
						foundObservation.setNumber(number);
					}
					break;

				}
			}
			// Saves in every case, including a cancelled popup, with checkSpecialSpecies false so
			// the popup is not shown again.
			saveObservation(false); // no more special text, directly save
			break;

		case LANGUAGE:
			if (resultCode == RESULT_OK && data != null) {
				String language = data.getStringExtra("selected");
				ToastCompat.makeText(ctx, language, Toast.LENGTH_SHORT).show();
				// The chosen display name is converted back to an ISO code through Language, and
				// the toast echoes the choice.
				settings.setSpeechLanguageIso(Language.getLanguageByExtendedName(ctx, language).getLanguageIso());
			}
			break;

		case NOTIFICATION:
			if (resultCode == RESULT_OK && data != null) {
				String notification = data.getStringExtra("selected");
				// Finds the chosen text in R.array.input_message and stores its 1-based position,
				// the inverse of the MENU_MESSAGE mapping.
				if (notification != null && notification.length() > 0) {
					TypedArray alertOptions = getResources().obtainTypedArray(R.array.input_message);
					for (int index = 0; index < alertOptions.length(); index++) {
						String alert = alertOptions.getString(index);
						if (alert != null && alert.equals(notification)) {
							settings.setInputSpeechAlert(index + 1);
							break;
						}
					}
					alertOptions.recycle();
				}
			}
			break;

		case EDIT_LOCATION:
			// Any result other than cancel is accepted; the returned parcel replaces
			// foundObservation, gets the context reattached and is saved again.
			if (resultCode != RESULT_CANCELED && data != null) {
				Observation o = data.getParcelableExtra("observation");
				if (o != null) {
					foundObservation = Observation.copy(o);
					foundObservation.setCtx(ctx);
					foundObservation.save(false, true);
				}
			}
			break;

		case SPECIES:
			if (resultCode == RESULT_OK && data != null) {
				int index = data.getIntExtra("selected_index", -1);
				// An index of -1 (nothing chosen) or out of range is ignored, so nothing is saved.
				if (index >= 0 && index < possibleObservations.size()) {
					setResultPane();
					foundObservation = possibleObservations.get(index);
					tvResult.setTextColor(Color.BLACK);
					tvResult.setText(foundObservation.toString());
					// checkSpecialSpecies is true, so a chosen candidate can still trigger the
					// breeding-code popup.
					saveObservation(true);
				}
			}
			break;

		case EDIT:
			// Runs for any result code: the row is reread by id, and its columns refresh the
			// detail views so that edits made in ObservationInputActivity show here; if the row is
			// gone, moveToFirst fails and the views keep their text.
			Cursor cursor = observationDB.observationCursor(foundObservation.getId());

			if (cursor.moveToFirst()) {
				tvAbundance.setText(cursor.getString(cursor.getColumnIndexOrThrow("number")));
				tvSpecies.setText(F.capitalizeWords(
						cursor.getString(cursor.getColumnIndexOrThrow("species_name_local"))));
				tvSpeciesGroup.setText(SpeciesGroup.getSpeciesGroup(ctx,
						cursor.getInt(cursor.getColumnIndexOrThrow("species_group_id"))).toString());
				tvGender.setText(
						F.capitalize(
								new Gender(ctx, cursor.getString(cursor.getColumnIndexOrThrow("gender")))
										.getName()));
				tvLifeStage.setText(
						LifeStage
								.getLifeStageById(ctx,
										cursor.getInt(cursor.getColumnIndexOrThrow("life_stage_id")))
								.getName());
				tvActivity.setText(
						Activity
								.getActivityById(ctx,
										cursor.getInt(cursor.getColumnIndexOrThrow("activity_id")))
								.getName());
				tvMethod.setText(
						Method
								.getMethodById(ctx,
										cursor.getInt(cursor.getColumnIndexOrThrow("method_id")))
								.getName());
				// is_certain is stored as an integer, where 1 means certain.
				tvCertain.setText(F.boolean2text(ctx, cursor.getInt(cursor.getColumnIndexOrThrow("is_certain")) == 1));

			}
			cursor.close();
			break;

		}
	}

	/**
	 * Either opens the breeding-code popup and returns, leaving the save to onActivityResult, or
	 * stamps the captured location, date and time and saves. The popup appears only when the
	 * setting is on, checkSpecialSpecies is true and a special text id above 0 was found.
	 */
	private void saveObservation(boolean checkSpecialSpecies) {
		F.debugLog(ctx, "save");
		specialSpeciesTextId = F.getSpecialBreedSpeciesText(ctx, foundObservation.getSpeciesId(),
				foundObservation.getSpeciesGroupId(), foundObservation.getActivityId(), foundObservation.getNumber());
		// CHECK BREEDING CODE POPUP
		if (settings.getPopupBreedingcode() && checkSpecialSpecies && specialSpeciesTextId > 0) {
			Intent i = new Intent(ctx, BreedingcodePopupActivity.class);
			i.putExtra("text_id", specialSpeciesTextId);
			startActivityForResult(i, BREEDING_CODE);
		} else {
			// Observer location equals the observation location, except in point-count mode, where
			// it is the count's fixed location.
			foundObservation.setLocation(observationCoordinate);
			if (settings.getDoPointCount()) {
				foundObservation.setObserverLocation(settings.getDoPointCountLocation());
			} else {
				foundObservation.setObserverLocation(observationCoordinate);
			}
			foundObservation.setDate(observationDate);
			foundObservation.setTime(observationTime);
			// A positive return means success; on failure the observation id holds a negative
			// code, which is used below.
			if (foundObservation.save(true) > 0) {
				tvResult.setTextColor(Color.BLACK);
				tvResult.setText(getString(R.string.OBSERVATION_SAVED) + ": " + foundObservation.toStringExtended(ctx, false));
				F.debugLog(ctx, "notify");

				// Success signal by alert setting: 1 nothing, 2 the ok sound, 3 a double
				// vibration, 4 a spoken summary; every branch then schedules the edit buttons.
				switch (settings.getInputSpeechAlert()) {
				case 1:
					new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_LONG);
					break;
				case 2:
					playSound(R.raw.ok);
					new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_SHORT);
					break;
				case 3:
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					if (v != null) {
						// Pattern: no delay, vibrate 200 ms, pause 100 ms, vibrate 200 ms; -1
						// plays it once without repeating.
						v.vibrate(new long[] {0, 200, 100, 200}, -1);
					}
					new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_SHORT);
					break;
				case 4:
					F.debugLog(ctx, "speak", foundObservation.toStringExtended(ctx, false));

					// QUEUE_FLUSH interrupts anything still being spoken, so only the latest
					// observation is read out.
					int mResult = tts.speak(foundObservation.toStringExtended(ctx, false), TextToSpeech.QUEUE_FLUSH, null, null);
					if (mResult != TextToSpeech.SUCCESS) {
						ToastCompat.makeText(ctx, "error speak", Toast.LENGTH_SHORT).show();
					}
					new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_SHORT);
					break;
				default:
					F.debugLog(ctx, "Unknown notification: " + settings.getInputSpeechAlert(), true);
					new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_SHORT);
				}

				// The display is filled from the saved object rather than the database, and the
				// lookups pass the species group so names match that group.
				int speciesGroupId = foundObservation.getSpeciesGroupId();
				tvAbundance.setText(Integer.toString(foundObservation.getNumber()));
				tvSpecies.setText(F.capitalizeWords(foundObservation.getSpeciesNameLocal()));
				tvSpeciesGroup.setText(SpeciesGroup.getSpeciesGroup(ctx, foundObservation.getSpeciesGroupId()).toString());
				tvGender.setText(F.capitalize(foundObservation.getGender().getName()));
				tvLifeStage.setText(F
						.capitalize(LifeStage.getLifeStageById(ctx, foundObservation.getLifeStageId(), speciesGroupId).getName()));
				tvActivity.setText(
						F.capitalize(Activity.getActivityById(ctx, foundObservation.getActivityId(), speciesGroupId).getName()));
				tvMethod.setText(F.capitalize(Method.getMethodById(ctx, foundObservation.getMethodId(), speciesGroupId).getName()));
				tvCertain.setText(F.boolean2text(ctx, foundObservation.isCertain()));
				btPlus1.setEnabled(true);
				btEdit.setEnabled(true);
				btDelete.setEnabled(true);
			} else {
				tvResult.setTextColor(Color.RED);
				switch (foundObservation.getId()) {
				case -101: // species not found
					tvResult.setText(getString(R.string.NOT_SAVED) + ": " + foundObservation.getSpeciesNameLocal() + "("
							+ getString(R.string.SPECIES_NOT_FOUND) + ")");
					break;
				case -100: // invalid coordinates
					tvResult.setText(getString(R.string.NOT_SAVED) + ": " + foundObservation.getSpeciesNameLocal() + "("
							+ getString(R.string.INVALID_COORD) + ")");
					break;
				default:
					tvResult.setText(getString(R.string.NOT_SAVED) + ": " + foundObservation.getSpeciesNameLocal() + "(code: "
							+ foundObservation.getId() + ")");

				}

				// Failure signal: 3 vibrates for one second, 2 and 4 play the error sound, and 1
				// stays silent; any other value schedules no edit buttons, so the failure text
				// stays.
				switch (settings.getInputSpeechAlert()) {
				case 3:
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					if (v != null) {
						v.vibrate(1000);
					}
					// wait and add edit buttons
					new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_SHORT);
					break;
				case 2:
				case 4:
					playSound(R.raw.error);
					new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_SHORT);
					break;
				case 1:
					new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_LONG);
				}

			}

		}
	}

	/**
	 * The returned task switches to the edit buttons only if no new session has started by the
	 * time it runs; otherwise the listening pane is left alone.
	 */
	private Runnable showEditButtonsPane() {
		F.debugLog(ctx, "showEditButtonsPane");
		return new Runnable() {
			@Override
			public void run() {
				if (!isListening) {
					F.debugLog(ctx, "showEditButtonsPane run");
					llButtons.setVisibility(View.VISIBLE);
					llPartialresult.setVisibility(View.GONE);
					llResult.setVisibility(View.GONE);
				}
			}
		};
	}

	/**
	 * Each call creates its own player and releases it when playback completes, so overlapping
	 * sounds do not share state.
	 */
	private void playSound(int resId) {
		MediaPlayer mp = MediaPlayer.create(ctx, resId);
		mp.setOnCompletionListener(MediaPlayer::release);
		mp.start();
	}

	private void setResultPane() {
		llButtons.setVisibility(View.GONE);
		llPartialresult.setVisibility(View.GONE);
		llResult.setVisibility(View.VISIBLE);
	}

	/**
	 * The title shows a wait-for-fix message without a valid location, an uncertainty message when
	 * the location is not reliable, and otherwise the coordinate text with a leading space.
	 */
	private void refreshLocation() {
		Coordinate bestLoc = settings.getGpsLocation();
		String text = (bestLoc == null || !bestLoc.isValid(ctx)) ? ctx.getString(R.string.WAIT_FOR_FIX)
				: !bestLoc.isReliable(ctx) ? getString(R.string.LOCATION_UNCERTAIN)
						: " " + bestLoc.toStringForDisplay(this, true);
		setTitle(text);
	}

	/**
	 * Only a valid new fix triggers a refresh; refreshLocation then reads the stored location from
	 * settings rather than l.
	 */
	@Override
	public void handleGpsChanged() {
		Coordinate l = getGpsLocation();
		if (l != null && l.isValid(ctx)) {
			refreshLocation();
		}
	}

	/**
	 * Setting the flag ends the transect runnable at its next tick; the recognizer and TTS are
	 * released only if onCreate got far enough to create them.
	 */
	@Override
	public void onDestroy() {
		stopTransectTimer = true;
		if (speechRecognizer != null) speechRecognizer.destroy();
		if (tts != null)

		{
			tts.stop();
			tts.shutdown();
		}
		super.onDestroy();
	}

	/**
	 * Acts only when the alert setting is 4. TTS uses the device's default locale, not the
	 * recognition language, and any failure (engine, unsupported language or missing data) shows a
	 * message and drops the setting to 1 so later saves do not try to speak.
	 */
	@Override
	public void onInit(int status) {

		if (settings.getInputSpeechAlert() == 4) {
			if (status == TextToSpeech.SUCCESS) {
				Locale locale = Locale.getDefault();
				int result = tts.setLanguage(locale);
				switch (result) {
				case TextToSpeech.LANG_NOT_SUPPORTED:
					ToastCompat.makeText(ctx, getString(R.string.NO_TTS_LANGUAGE).replace("{LANG}", locale.toString()), Toast.LENGTH_LONG)
							.show();
					F.debugLog(ctx, "TTS is not supported for language " + locale);
					ableToSpeak = false;
					settings.setInputSpeechAlert(1);
					break;
				case TextToSpeech.LANG_MISSING_DATA:
					ToastCompat.makeText(ctx, R.string.NO_TTS, Toast.LENGTH_LONG).show();
					F.debugLog(ctx, "TTS is not supported");
					settings.setInputSpeechAlert(1);
					ableToSpeak = false;
					break;
				default:
					ableToSpeak = true;
				}
			} else {
				ToastCompat.makeText(this, "TTS Initialization Failed", Toast.LENGTH_LONG).show();
				F.debugLog(ctx, "TTS initialization Failed");
				ableToSpeak = false;
				settings.setInputSpeechAlert(1);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.speech, menu);
		F.setMenuItemsWhite(ctx, menu);

		return true;
	}

	/**
	 * The first tick comes after one second, then every DELAY_TIME_SHORT while stopTransectTimer
	 * is false; each tick toggles the indicator between the red circle and transparent, a
	 * two-second blink, or hides it once transect and point count are both off.
	 */
	protected void setTransectTimer() {
		stopTransectTimer = false;
		Runnable runnable = new Runnable() {
			public void run() {
				if (settings.getDoTransect() || settings.getDoPointCount()) {
					ivTransectInd.setVisibility(View.VISIBLE);
					showTransectIcon = !showTransectIcon;
					ivTransectInd.setImageResource(showTransectIcon ? R.drawable.circle_red : R.drawable.transparant);
				} else {
					ivTransectInd.setVisibility(View.GONE);
				}
				if (!stopTransectTimer) {
					taskHandler.postDelayed(this, DELAY_TIME_SHORT);
				}
				// Minutes times 60000 gives milliseconds, so 5 minutes is 300000 ms, and the count
				// ends once now minus 300000 passes the start time; negating the minutes makes the
				// > 0 test fail afterwards, so the end is reported once.
				if (settings.getDoPointCountMinutes() > 0) {
					long pointCountTime = settings.getDoPointCountMinutes() * 60000L;
					F.debugLog(ctx, "Point count SPEECH " + new Date().getTime() + " " + (new Date().getTime() - pointCountTime)
							+ " " + settings.getDoPointCountStarttime() + 2000);
					if (new Date().getTime() - pointCountTime > settings.getDoPointCountStarttime()) {
						F.debugLog(ctx, "STOP SPEECH");
						settings.setDoPointCountMinutes(settings.getDoPointCountMinutes() * -1);
						F.showTransectTimeReady(act);
					}
				}
			}
		};
		taskHandler.postDelayed(runnable, 1000);
	}

	/**
	 * Matches resultsArray with this package's SpeechRecognizer class, not android.speech's, using
	 * every alternative and the current GPS location. With no candidates it shows an error, plays
	 * a sound and logs each alternative; with one it saves directly; with several it opens a
	 * chooser answered through the SPECIES request.
	 */
	private void handleSpeechResults() {
		F.debugLog(ctx, "handleSpeechResults");
		if (resultsArray != null && resultsArray.size() > 0) {
			SpeechRecognizer speechInput;
			speechInput = new SpeechRecognizer(ctx, resultsArray, getGpsLocation());
			possibleObservations = speechInput.getPossibleObservations();
			if (possibleObservations.size() == 0) {
				setResultPane();
				tvResult.setTextColor(Color.RED);
				tvResult.setText(getString(R.string.NOT_SAVED) + ": " + resultsArray.get(0));
				new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_LONG);
				playSound(R.raw.error);
				F.debugLog(ctx, "SPEECH FAIL:", true);
				for (String result : resultsArray) {
					F.debugLog(ctx, result, true);
				}
			} else if (possibleObservations.size() == 1) {
				foundObservation = possibleObservations.get(0);
				saveObservation(true);
			} else {
				ArrayList<String> options = new ArrayList<String>();
				for (Observation o : possibleObservations) {
					// Label such as "2 Name (Group)", extended with the activity and life stage
					// only when they are not the default and with the gender only when it is
					// known, so similar candidates can be told apart.
					String s = o.getNumber() + " " + o.getSpeciesNameLocal() + " ("
							+ SpeciesGroup.getSpeciesGroup(ctx, o.getSpeciesGroupId()) + ")";
					if (!Activity.getActivityById(ctx, o.getActivityId()).isDefault()) {
						s += ", " + Activity.getActivityById(ctx, o.getActivityId()).getName();
					}
					if (!LifeStage.getLifeStageById(ctx, o.getLifeStageId()).isDefault()) {
						s += ", " + LifeStage.getLifeStageById(ctx, o.getLifeStageId()).getName();
					}
					if (!o.getGender().isUnknown()) {
						s += ", " + o.getGender();
					}

					options.add(s);
				}

				Intent i = new Intent(this, SelectOptionActivity.class);
				i.putExtra("title", getString(R.string.SPEECH_INPUT));
				i.putExtra("large_text", true);
				i.putExtra("options", options);
				startActivityForResult(i, SPECIES);
			}
		} else {
			// A null or empty result list, as left by onError, shows NO_DATA with the error sound.
			tvResult.setTextColor(Color.RED);
			tvResult.setText(getString(R.string.NO_DATA));
			new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_LONG);
			playSound(R.raw.error);
		}
	}

	/**
	 * Key code 79 acts exactly like tapping the speech button, toggling between start and stop;
	 * every other key is logged and passed on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == 79) {
			View findViewById = findViewById(R.id.ivSpeech);
			onClick(findViewById);
			return true;
		} else {
			F.debugLog(ctx, "KeyCode: " + keyCode, true);
		}
		return super.onKeyDown(keyCode, event);
	}
	


	/**
	 * Only the displayed texts are kept; foundObservation and the captured date, time and
	 * coordinate are not part of the saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("abundance", tvAbundance.getText().toString());
		savedInstanceState.putString("species", tvSpecies.getText().toString());
		savedInstanceState.putString("speciesGroup", tvSpeciesGroup.getText().toString());
		savedInstanceState.putString("gender", tvGender.getText().toString());
		savedInstanceState.putString("activity", tvActivity.getText().toString());
		savedInstanceState.putString("method", tvMethod.getText().toString());
		savedInstanceState.putString("lifeStage", tvLifeStage.getText().toString());
		savedInstanceState.putString("certain", tvCertain.getText().toString());

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		tvAbundance.setText(savedInstanceState.getString("abundance"));
		tvSpecies.setText(savedInstanceState.getString("species"));
		tvSpeciesGroup.setText(savedInstanceState.getString("speciesGroup"));
		tvGender.setText(savedInstanceState.getString("gender"));
		tvLifeStage.setText(savedInstanceState.getString("lifeStage"));
		tvActivity.setText(savedInstanceState.getString("activity"));
		tvMethod.setText(savedInstanceState.getString("method"));
		tvCertain.setText(savedInstanceState.getString("certain"));

		// The record actions are enabled again when a species name longer than one character was
		// restored.
		if (tvSpecies.getText().toString().length() > 1) {
			btPlus1.setEnabled(true);
			btEdit.setEnabled(true);
			btDelete.setEnabled(true);
		}
	}

	public void initSpeech() {
	}

	/**
	 * Receives callbacks from android.speech.SpeechRecognizer for one session; only onResults and
	 * onError end the session through stopListening and reach handleSpeechResults.
	 */
	class Listener implements RecognitionListener {

		@Override
		public void onReadyForSpeech(Bundle params) {
			F.debugLog(ctx, "onReadyForSpeech");
		}

		@Override
		public void onBeginningOfSpeech() {
			F.debugLog(ctx, "onBeginningOfSpeech");
		}

		/**
		 * The RMS level in dB is truncated to an int for the volume bar, so 6.7 becomes 6.
		 */
		@Override
		public void onRmsChanged(float rmsdB) {
			pbVolume.setProgress((int) rmsdB);
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			F.debugLog(ctx, "onBufferReceived");
		}

		@Override
		public void onEndOfSpeech() {
			F.debugLog(ctx, "onEndofSpeech");
		}

		@Override
		public void onError(int error) {
			F.debugLog(ctx, "onError " + error, true);

			// The UI is reset before deciding whether the error is reported at all.
			stopListening();

			// Don't show an error when already success.
			if (mSuccess) {
				F.debugLog(ctx, "Already success, ignoring error", true);
				return;
			}

			// A no-match error arriving within 500ms of starting to listen means
			// the recognizer never really listened, so it is ignored.
			long diff = System.currentTimeMillis() - mSpeechRecognizerStartListeningTime;
			F.debugLog(ctx, "duration " + diff);
			if (diff < 500 && error == android.speech.SpeechRecognizer.ERROR_NO_MATCH) {
				F.debugLog(ctx, "Doesn't seem like the system tried to listen at all. Duration = " + diff
						+ "ms. This might be a bug with onError and startListening methods of SpeechRecognizer", true);
				F.debugLog(ctx, "Going to ignore the error", true);
				return;
			}

			// Clearing the results makes handleSpeechResults show NO_DATA with the error sound.
			resultsArray = null;
			handleSpeechResults();

		}

		/**
		 * mSuccess is set first so that a trailing error for this session is ignored; an empty
		 * result list only shows NO_RESULTS, with no sound and no edit buttons.
		 */
		@Override
		public void onResults(Bundle results) {
			mSuccess = true;

			stopListening();

			resultsArray = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);

			if (resultsArray == null || resultsArray.isEmpty()) {
				tvResult.setText(getString(R.string.NO_RESULTS));
				return;
			}
			F.debugLog(ctx, "onResults " + resultsArray.get(0));
			tvPartialResult.setText(resultsArray.get(0));

			handleSpeechResults();
		}

		/**
		 * Each partial transcript replaces the previous one; a manual stop in onClick takes it as
		 * the result.
		 */
		@Override
		public void onPartialResults(Bundle results) {
			partialResultsArray = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
			if (partialResultsArray == null || partialResultsArray.size() < 1) {
				return;
			}
			F.debugLog(ctx, "onPartialResults " + partialResultsArray.get(0));
			tvPartialResult.setText(partialResultsArray.get(0));
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
			F.debugLog(ctx, "onEvent " + eventType);
		}
	}

}
