/*
 * Lets the user enter a new wildlife observation or edit a stored one, covering species, host
 * species, count, gender, activity, life stage, method, count method, remarks, location, date and
 * time, photos and sounds. All widgets read from and write to the single `observation` field, and
 * sub-screens started with startActivityForResult hand their answers back through
 * onActivityResult, which always ends by redrawing every widget from that field. Saving runs
 * preSave, performSave and postSave in that order; in insert mode postSave builds a fresh
 * observation for the next entry, and in update mode it returns the record and closes. Incoming
 * media are queued in StartActivity.mmStartList and handled one at a time, with each photo passing
 * through EXIF reading, rotation and a uCrop step before the queue moves on. Two self-rescheduling
 * runnables on taskHandler animate the GPS-search icon and blink the transect indicator until
 * their stop flags are set.
 */
package org.briletia.input;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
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
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.exifinterface.media.ExifInterface;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.Constants;
import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.StartActivity;
import org.briletia.activities.AskForInternetUseActivity;
import org.briletia.activities.Dialogs;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.activities.YesNoRememberDialog;
import org.briletia.classes.Activity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Exif;
import org.briletia.classes.Gender;
import org.briletia.classes.LifeStage;
import org.briletia.classes.Lookup;
import org.briletia.classes.Method;
import org.briletia.classes.Observation;
import org.briletia.classes.RegionSet;
import org.briletia.classes.Sound;
import org.briletia.classes.Species;
import org.briletia.classes.SpeciesGroup;
import org.briletia.classes.StandardActivity;
import org.briletia.identify.IdentifyActivity;
import org.briletia.location.MapActivity;
import org.briletia.settings.SelectRegionSet;
import org.briletia.settings.SpeciesGroupSettings;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.slidingmenu.NavDrawerItem;
import org.briletia.transects.StopTransectActivity;
import org.briletia.utilities.F;
import org.briletia.utilities.ScalingUtilities;
import org.briletia.views.GpsActivity;
import org.briletia.views.MyImageTextButton;
import org.briletia.views.MySpinner;

/**
 * Uses several members it does not declare, among them ctx, settings, bundle, useGps,
 * observationDB and act, which must come from GpsActivity because nothing here defines or imports
 * them. Dialogs.confirmDialog answers through onConfirmDialog, and the TextToSpeech engine started
 * in onCreate answers through onInit.
 */
public class ObservationInputActivity extends GpsActivity implements DialogReturner, TextToSpeech.OnInitListener {
	/**
	 * Request code for IdentifyActivity, used both by the identify button and by the automatic
	 * start in doMMstartList once the media queue is empty.
	 */
	public static final int RECOGNITION_RESPONSE = 993;
	
	/**
	 * Name of the file in the temp directory that takePicture tells the camera to write to, and
	 * that the ACT_TAKE_PICTURE result copies from and then deletes.
	 */
	private final static String TEMP_PHOTO_FILE = "temporary_holder.jpg";
	/**
	 * The int constants below fall into four groups, each matched in its own switch:
	 * confirm-dialog ids in onConfirmDialog, request codes in onActivityResult, menu ids in
	 * handleMenuClick, and handler message codes in handleMessage. A value only has to be unique
	 * within its group, so equal numbers such as 97 or 99 in two groups do not collide, while a
	 * duplicate inside one switch would not compile.
	 */
	private static final int TURN_GPS_ON = 72;
	private static final int CLOSE_WINDOW = 71;
	private static final int INFO = 74;
	private static final int DATE_TIME = 75;
	private static final int COMPOSITION = 76;
	private static final int CHOOSE_HOST = 78;
	private static final int ASK_DELETE_SOUND = 79;
	private static final int ASK_DELETE_PHOTO = 80;
	private static final int DO_SOUND_MENU_ACTION = 81;
	private static final int DO_PHOTO_MENU_ACTION = 82;
	private static final int SELECT_SOUND = 84;
	private static final int SHOW_PHOTO = 85;
	private static final int ACT_ADD_SOUND = 86;
	private static final int AREANAME = 89;
	private static final int CHOOSE_SPECIES = 92;
	private static final int ACT_INPUT_NUMBER = 989;
	private static final int ACT_INPUT_REMARK = 990;
	private static final int ACT_INPUT_LOCATION = 991;
	private static final int ACT_INPUT_EXTENDED = 992;
	private static final int ACT_GET_PHOTO_FROM_GALLERY = 996;
	private static final int ACT_TAKE_PICTURE = 997;

	/**
	 * Message code posted to `handler` by makeBackupRunnable. It belongs to the handler group, so
	 * sharing 97 with MENU_BMP is harmless.
	 */
	private static final int BACKUP_FAILED = 97;
	private static final int TRANSECT = 99;
	private static final int BREEDING_CODE = 73;
	private static final int GIVE_LOCATION = 90;
	/**
	 * Menu ids from here on are looked up in handleMenuClick. The drawer passes them through
	 * NavDrawerItem, and the action bar maps its items onto them in onOptionsItemSelected.
	 */
	private static final int MENU_HOME = 93;
	private static final int CHOOSE_REGION_SET = 94;
	private static final int SETTINGS = 95;
	private static final int MENU_FIXEDLOCATION = 96;
	private static final int MENU_BMP = 97;
	private static final int MENU_SETTINGS = 98;
	private static final int MENU_REGION_SET = 99;
	
	/**
	 * Request code for the YesNoRememberDialog that asks whether a photo's location and date
	 * should be used. Its answer brings the flow back into handlePicture.
	 */
	private static final int DATA_FROM_PHOTO_QUESTION = 70;
	private static final int CROP = 98;

	/**
	 * Fixed in onCreate and never changed afterwards. It decides whether the record is inserted or
	 * updated on save, whether GPS follows the live fix, and which of the insert-only and
	 * update-only views are shown.
	 */
	private static final int MODE_INSERT = 1;
	private static final int MODE_UPDATE = 2;

	private LinearLayout llLocation;
	private TextView tvAccuracy;
	private TextView tvFirstOrdinate;
	private TextView tvSecondOrdinate;
	private MyImageTextButton itbGpsInsert;
	private MySpinner spActivity;
	private MySpinner spCountMethod;
	private MySpinner spLifeStage;
	private MySpinner spMethod;
	private MyImageTextButton btHost;
	private MyImageTextButton btClearHost;
	private MyImageTextButton btSpecies;
	private MyImageTextButton btMinus;
	private MyImageTextButton btPlus;
	private MyImageTextButton btGenderMale;
	private MyImageTextButton btGenderFemale;
	private MyImageTextButton btRemarks;

	private MyImageTextButton btSave;
	private MyImageTextButton btNumber;
	private LinearLayout llExtra;

	/**
	 * The one record all widgets mirror. INFO, DATE_TIME, GIVE_LOCATION and state restore replace
	 * the whole object, so listeners always read this field afresh instead of keeping a reference
	 * to it.
	 */
	private Observation observation = null;
	private int currentInsertUpdateMode = MODE_INSERT;

	/**
	 * Set by preSave from the species, group, activity and count. Its value of 1, 2 or 3 later
	 * decides which extra from the breeding-code popup is written into the observation.
	 */
	private int specialSpeciesTextId;

	private ImageView ivTransectInd;
	private ScrollView scrollView;
	private TextToSpeech tts;
	/**
	 * Becomes true when the species came from the recognition screen. It is cleared by a manual
	 * species choice and at the end of postSave, and while it is set postSave skips remembering
	 * the species and region set.
	 */
	private boolean identificationFromNia;

	/**
	 * Together with the next flag, makes sure a photo's date or location is taken over at most
	 * once per entry. postSave clears both flags for the next one.
	 */
	private boolean alreadyGotDateFromPhoto = false;
	private boolean alreadyGotLocationFromPhoto = false;

	/**
	 * Read from the "copy" extra. While true, preSave keeps the copied date and time instead of
	 * stamping the current moment, and showExtras shows the time row.
	 */
	private boolean copying = false;
	/**
	 * True once the date and time came from DateTimeActivity or from a photo. preSave then keeps
	 * them instead of using the current moment.
	 */
	private boolean hasFixedDateTime = false;
	/**
	 * Snapshots taken at the start of handlePicture, before any photo data is applied. A cancelled
	 * crop uses them to undo only what that photo changed, and postSave uses the location snapshot
	 * when deciding whether to switch GPS back on.
	 */
	private boolean hadFixedDateTimeBeforeAddPhoto = false;
	private boolean hadFixedLocationBeforeAddPhoto = false;
	/**
	 * Set when a photo's coordinates replaced the location. postSave then switches GPS back on for
	 * the next entry instead of keeping the photo's location as a fixed point.
	 */
	private boolean locationFixedByPhoto = false;
	/**
	 * Blink phase of the transect indicator. The transect timer flips it every second, giving one
	 * second of red circle and one second of transparency.
	 */
	private boolean showTransectIcon = false;

	/** stops the location search animation */
	private boolean stopLocationSearchAnimation = true;
	/**
	 * The transect loop reschedules itself only while this is false. onDestroy sets it to true.
	 */
	private boolean stopTransectTimer = true;

	/**
	 * Starts from the BMP setting and is flipped from the drawer. It changes the activity list and
	 * the default activity, and it allows StandardActivity to lock the count to 1.
	 */
	private boolean useBMP = false;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	// slide menu items
	private ArrayList<NavDrawerItem> navDrawerItems;

	/**
	 * Frame counter for the search animation, cycling 1, 2, 3 and back to 1.
	 */
	private int iLocationSearchIndex = 0;
	/**
	 * Written by the background location-name thread and read on the main thread once the AREANAME
	 * message arrives.
	 */
	private String locationName = "";
	/**
	 * Path of the media file currently being processed or picked from the thumbnail row.
	 * handlePicture, the crop result, the photo and sound menus and the delete dialogs all act on
	 * it, so it is kept in the saved instance state.
	 */
	private String mmFile = "";
	/**
	 * Media files added during the current entry. They are deleted when the user confirms leaving
	 * without saving, and the list is emptied after a save so those files stay with the stored
	 * record.
	 */
	private ArrayList<String> multiMediaList = new ArrayList<>();
	/**
	 * Region set the species picker opens with. It must be set before setObservationSpecies runs,
	 * because that method reads its species group as the fallback group.
	 */
	private RegionSet initialRegionSet = null;
	/**
	 * Filled and sorted by addSound. The index returned for ACT_ADD_SOUND points into this list,
	 * so it must not be rebuilt between showing the choices and handling the result.
	 */
	private ArrayList<Sound> allDeviceRecordings;

	/**
	 * Captured in onCreate before showLocation recolours anything, so GPS mode can restore the
	 * theme's own text colour and background.
	 */
	private int defaultTextColor;
	private Drawable defaultTextBackgroundDrawable;

	// Handler for the location search and transect timers
	private final Handler taskHandler = new Handler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.observation_input);

		// Id 0, or no bundle at all, means a new observation; any other id loads that stored
		// record for editing.
		int id = bundle == null ? 0 : bundle.getInt("observation_id", 0);
		currentInsertUpdateMode = id == 0 ? MODE_INSERT : MODE_UPDATE;

		identificationFromNia = false;
		// TextToSpeech starts up asynchronously and reports back through onInit on this activity.
		tts = new TextToSpeech(this, this);
		initSpeech();
		
		if (currentInsertUpdateMode == MODE_UPDATE) {
			// Edit mode loads the record by id and derives the region set from it, so the species
			// picker opens on the list the record was made with.
			observation = new Observation(ctx, id);
			initialRegionSet = RegionSet.getRegionSetByObservation(ctx, observation);
		} else {
			// Insert mode builds a blank observation with its location first, then sets
			// initialRegionSet before setObservationSpecies reads it. Passing two empty Species
			// gives species id 0, so every default is taken from the initial region set's group.
			initObservation();
			initialRegionSet = settings.getLastUsedRegionSet(1);
			setObservationSpecies(initialRegionSet, new Species(ctx), new Species(ctx));
		}
		
		useBMP = settings.useBmp();

		initDrawer();
		// The location follows the live GPS fix only for new entries outside point-count mode; an
		// edited record keeps its stored location.
		useGps = currentInsertUpdateMode == MODE_INSERT && !settings.getDoPointCount();
		scrollView = (ScrollView) findViewById(R.id.scroller);
		llLocation = (LinearLayout) findViewById(R.id.llLocation);
		tvFirstOrdinate = (TextView) findViewById(R.id.tvFirstOrdinate);
		tvSecondOrdinate = (TextView) findViewById(R.id.tvSecondOrdinate);
		tvAccuracy = (TextView) findViewById(R.id.tvAccuracy);
		itbGpsInsert = (MyImageTextButton) findViewById(R.id.itbGpsInsert);
		btRemarks = (MyImageTextButton) findViewById(R.id.btRemarks);
		btSave = (MyImageTextButton) findViewById(R.id.btSave);
		// Clearing the transformation method shows the label as written, without the button's text
		// transformation such as all caps.
		btSave.setTransformationMethod(null);
		// Read before any location colouring so that showLocation can restore these values later.
		defaultTextColor = tvSecondOrdinate.getCurrentTextColor();
		defaultTextBackgroundDrawable = tvSecondOrdinate.getBackground();


		itbGpsInsert.setActive(true);
		itbGpsInsert.setImageColor(R.color.white);

		spCountMethod = (MySpinner) findViewById(R.id.spCountMethod);
		setCountMethods();
		spCountMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String countMethodName = (String) spCountMethod.getSelectedItem();
				// Maps the chosen name back to an id in the same lookup list that setCountMethods
				// fills the spinner from. The spinner only holds names.
				observation.setCountMethodId(Lookup.getLookupByName(ctx, 3, countMethodName).getIdAsInt());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btGenderMale = (MyImageTextButton) findViewById(R.id.btGenderMale);
		btGenderFemale = (MyImageTextButton) findViewById(R.id.btGenderFemale);
		setGenders();

		btNumber = (MyImageTextButton) findViewById(R.id.btNumber);

		btPlus = (MyImageTextButton) findViewById(R.id.btPlus);
		btMinus = (MyImageTextButton) findViewById(R.id.btMinus);
		// A long press on plus multiplies the count by ten and one on minus divides it by ten
		// (changeNumber modes 4 and 5). Returning true consumes the long press, so no ordinary
		// click follows.
		btPlus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				changeNumber(4);
				return true;
			}
		});
		btMinus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				changeNumber(5);
				return true;
			}
		});

		setNumberButtons();

		spActivity = (MySpinner) findViewById(R.id.spActivity);
		setActivities();
		spActivity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String activityName = (String) spActivity.getSelectedItem();
				int speciesGroupId = observation.getSpeciesGroupId();
				// The id is looked up by name within the current species group, so the names must
				// match those setActivities loaded for that group.
				observation.setActivityId(Activity.getActivity(ctx, speciesGroupId, activityName).getActivityId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spLifeStage = (MySpinner) findViewById(R.id.spLifeStage);
		setLifeStages();
		spLifeStage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String lifeStageName = (String) spLifeStage.getSelectedItem();
				int speciesGroupId = observation.getSpeciesGroupId();
				observation.setLifeStageId(LifeStage.getLifeStage(ctx, speciesGroupId, lifeStageName).getLifeStageId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spMethod = (MySpinner) findViewById(R.id.spMethod);
		setMethods();
		spMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String methodName = (String) spMethod.getSelectedItem();
				int speciesGroupId = observation.getSpeciesGroupId();
				observation.setMethodId(Method.getMethod(ctx, speciesGroupId, methodName).getMethodId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btHost = (MyImageTextButton) findViewById(R.id.btHost);
		btClearHost = (MyImageTextButton) findViewById(R.id.btClearHost);

		setButtonHost();

		btSpecies = (MyImageTextButton) findViewById(R.id.btSpecies);
		setButtonSpecies();

		llExtra = (LinearLayout) findViewById(R.id.llExtra);

		ivTransectInd = (ImageView) findViewById(R.id.ivTransectInd);
		// The indicator only matters in transect or point-count mode; in any other mode it takes
		// no space.
		ivTransectInd.setVisibility(settings.getDoTransect() || settings.getDoPointCount() ? View.VISIBLE : View.GONE);
		ivTransectInd.setBackgroundColor(getResources().getColor(settings.darkThemeSelected() ? R.color.dark_theme_zwart : R.color.background_grey));

		// When the bundle is null the call throws and the catch leaves copying false, which
		// matches the null-bundle case in the id lookup above.
		try {
			copying = bundle.getBoolean("copy", false);
		} catch (Exception ex) {
			copying = false;
		}

		// Each view is shown only in its own mode: llInsert for new entries, the location-adjust
		// button for edits.
		setVisibility(R.id.llInsert, MODE_INSERT);
		setVisibility(R.id.btAdjustLocationUpdate, MODE_UPDATE);

		// 1 equals MODE_INSERT. The blinking indicator runs only for new entries in transect or
		// point-count mode.
		if (currentInsertUpdateMode == 1) {
			if (settings.getDoTransect() || settings.getDoPointCount()) {
				setTransectTimer();
			}
		} else {
			// In edit mode the button shows the stored count straight away.
			btNumber.setText(Integer.toString(observation.getNumber()));
		}

		if (settings.getDoPointCount() && (currentInsertUpdateMode == MODE_INSERT)) {

			// Point counts pin both the observed and the observer location to the configured
			// point, whatever GPS reports.
			observation.setObserverLocation(settings.getDoPointCountLocation());
			observation.setLocation(settings.getDoPointCountLocation());
		}

		// The "mm" extra means the screen was opened with shared media already queued in
		// StartActivity.mmStartList, and those items are handled one by one. Any failure is only
		// logged, so the screen still opens.
		if (getIntent().getBooleanExtra("mm", false)) {
			try {
				F.debugLog(ctx, "Start.mmStartList " + (StartActivity.mmStartList != null ? StartActivity.mmStartList.size() : 0));
				if (StartActivity.mmStartList != null) {
					doMMstartList();
				}
				
			} catch (Exception ex) {
				F.debugLog(ctx, "Start.mmStartList", ex);
			}
		}

	} // end onCreate

	/**
	 * setup drawer
	 */
	private void initDrawer() {
		// load slide menu items
		navDrawerItems = new ArrayList<NavDrawerItem>();

		// adding nav drawer items to array
		navDrawerItems.add(new NavDrawerItem(MENU_SETTINGS, R.string.SPECIES_GROUP_SETTINGS, R.drawable.species_group_settings, true));
		// The BMP item only exists when the BMP setting is on. Its label names the action a click
		// would take, which is why handleMenuClick calls initDrawer again after each toggle.
		if (settings.useBmp()) 
			navDrawerItems.add(new NavDrawerItem(MENU_BMP, useBMP ? R.string.BMP_OFF : R.string.BMP_ON, R.drawable.monitoring, true));
		navDrawerItems.add(new NavDrawerItem(MENU_FIXEDLOCATION, R.string.FIXED_LOCATION, R.drawable.location_crosshairs, true));

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		NavDrawer.setSlidermenu(ctx, navDrawerItems, R.string.NEW_OBSERVATION);
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume redraws the whole screen from `observation`, because sub-screens may have
		// replaced or changed it while this activity was paused.
		checkIfDisableLocationListener();

		setScreenAsObservation();

		showLocation();
		showImagesAndSounds();
		// Each return jumps back to the top, with focus on the species button.
		scrollView.scrollTo(0, 0);

		if (!btSpecies.hasFocus()) {
			btSpecies.requestFocus();
		}

		// The title priority is copy first, then edit, then new, so a copied record shows as a
		// copy even though it is inserted.
		int inputModeTextId = R.string.NEW_OBSERVATION;
		if (copying) {
			inputModeTextId = R.string.COPY_OBSERVATION;
		} else if (currentInsertUpdateMode != MODE_INSERT) {
			inputModeTextId = R.string.EDIT_OBSERVATION;
		}

		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setTitle(" " + getString(inputModeTextId));
		}
	}

	/**
	 * Pushes every part of the observation into its widget. checkAllowSave runs last so that it
	 * sees the spinner selections just set.
	 */
	private void setScreenAsObservation() {
		// set update fields
		setButtonSpecies();
		setButtonHost();
		setNumberButtons();
		setGenders();
		setActivities();
		setLifeStages();
		setMethods();
		setCountMethods();
		setRemarks();
		showExtras();
		checkAllowSave();
	}

	private void setRemarks() {
		btRemarks.setText(observation.getRemarks());
	}

	private void setButtonSpecies() {
		btSpecies.setTransformationMethod(null);
		// With a species chosen, its name is taken for the current region list; otherwise the
		// button shows the region set's extended name as a prompt.
		if (observation.getSpeciesId() > 0) {
			btSpecies.setText(observation.getSpecies().getName(observation.getRegionSet().getRegionListId()));
		} else {
			btSpecies.setText(observation.getRegionSet().extendedName(ctx));
		}
	}

	private void setButtonHost() {
		btHost.setTransformationMethod(null);
		btClearHost.setImageLeft(R.drawable.trash);
		btHost.setPadding(10, 0, 0, 0);
		// Host id 0 means no host, and the button then asks the user to select one.
		if (observation.getHostSpeciesId() > 0) {
			btHost.setText(Species.getHostSpecies(ctx, observation).getNameLocal());
		} else {
			btHost.setText(R.string.SELECT_SPECIES);
		}
	}

	/**
	 * Handles the head of the shared media queue. The head is removed first, so each recursive
	 * call through doMMstartList moves on to the next item. JPEG and PNG go into the photo path,
	 * and that path resumes the queue only after the crop result comes back. Sounds and unknown
	 * types resume it at once. Example: queue [jpg, mp3] means the jpg is cropped, the CROP result
	 * calls doMMstartList, and the mp3 is then copied.
	 */
	private void handleImageOrSound(Uri uriToHandle) {
		F.debugLog(ctx, "handleImageOrSound got uri", uriToHandle.toString());
		StartActivity.mmStartList.remove(0);

		String mmType = ctx.getContentResolver().getType(uriToHandle);
		// getType can return null, and "" takes the default branch, where getNextFileName has
		// already shown the unsupported-format toast.
		if (mmType == null) {
			mmType = "";
		}
		
		mmFile = getNextFileName(ctx, observation.getUuid(), mmType);

		switch (mmType) {
		case "image/jpeg":
			F.copyFile(ctx, uriToHandle, mmFile);
			handlePicture(true, null);
			break;
		case "image/png":
			// The PNG is first copied to a fixed temp name and converted, then the resulting JPEG
			// is moved onto the name reserved for this observation.
			String pngFileName = F.getDir(ctx, "temp") + "tmp.png";
			F.copyFile(ctx, uriToHandle, F.getDir(ctx, "temp") + "tmp.png");
			File jpgFile = new File(convertPng2Jpg(pngFileName));
			F.fileRename(ctx, jpgFile, new File(mmFile));
			handlePicture(true, null);
			break;
		case "audio/mpeg": // mp3
		case "audio/wave":
		case "audio/x-wav":
			// Sounds need no crop, so they are recorded for clean-up, shown and followed directly
			// by the next queued item.
			multiMediaList.add(mmFile);
			F.copyFile(ctx, uriToHandle, mmFile);
			showImagesAndSounds();
			doMMstartList();
			break;
		default:
			doMMstartList();
			break;
		}
	}

	/**
	 * Once the queue is empty and recognition is enabled, IdentifyActivity opens automatically,
	 * but only if the media row shows at least one item. That row counts sound icons as well as
	 * photo thumbnails.
	 */
	private void doMMstartList() {
		if (!StartActivity.mmStartList.isEmpty()) {
			handleImageOrSound(StartActivity.mmStartList.get(0));
		} else {
			LinearLayout llMM = (LinearLayout) findViewById(R.id.llMM);

			if (settings.getDoRecognize() && (llMM.getChildCount() > 0)) {
				Intent intent = new Intent(ctx, IdentifyActivity.class);
				intent.putExtra("uuid", observation.getUuid());
				intent.putExtra("latitude", observation.getLocation().getLatitude());
				intent.putExtra("longitude", observation.getLocation().getLongitude());
				startActivityForResult(intent, RECOGNITION_RESPONSE);
		
			}
		}
	}

	/**
	 * Derives the JPEG name by dropping ".png" and appending ".jpg", e.g. temp/tmp.png becomes
	 * temp/tmp.jpg. It writes at quality 90 and then copies the EXIF data across. The name is
	 * returned even when writing failed, so callers get a path that may not exist.
	 */
	private String convertPng2Jpg(String pngFileName) {
		String jpgFileName = pngFileName.replace(".png", "") + ".jpg";
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeFile(pngFileName, options);
			FileOutputStream fos = new FileOutputStream(jpgFileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
			
			Exif.copyExif(pngFileName, jpgFileName);
		} catch (IOException ex) {
			F.debugLog(ctx, "convertPng2Jpg", ex);
		}
		
		return jpgFileName;
	}

	/**
	 * Sets the highlighted state of the extra buttons and rebuilds the summary table under
	 * llExtra. Any exception, for example from a cursor column lookup, is only logged, so the
	 * screen keeps working with a partial table.
	 */
	private void showExtras() {
		if (observation == null)
			return;
		try {
			MyImageTextButton ibAdjustLocation = (MyImageTextButton) findViewById(R.id.ibAdjustLocation);
			MyImageTextButton btAdjustLocationUpdate = (MyImageTextButton) findViewById(R.id.btAdjustLocationUpdate);
			MyImageTextButton btAdjustTime = (MyImageTextButton) findViewById(R.id.btAdjustTime);
			MyImageTextButton btAdjustLock = (MyImageTextButton) findViewById(R.id.btAdjustLock);
			MyImageTextButton btAdjustComposition = (MyImageTextButton) findViewById(R.id.btAdjustComposition);
			MyImageTextButton btUncertain = (MyImageTextButton) findViewById(R.id.btUncertain);
			ibAdjustLocation.setActive(!useGps);
			btAdjustLocationUpdate.setActive(!useGps);
			btAdjustTime.setActive(hasFixedDateTime);
			btAdjustLock.setActive(observation.hasEmbargo() || observation.isObscured() || observation.isEscape());
			Cursor cCompositionCount = observationDB.getComposition(observation.getUuid());
			// A composition counts as set only when it has more than one row.
			btAdjustComposition.setActive(cCompositionCount.getCount() > 1);
			cCompositionCount.close();
			btUncertain.setActive(!observation.isCertain());

			// Child 0 of llExtra is kept. Removing everything after it throws away the previous
			// table, so repeated calls replace the summary instead of stacking copies.
			while (llExtra.getChildCount() > 1) {
				llExtra.removeViewAt(1);
			}

			TableLayout table = new TableLayout(ctx);
			table.setPadding(15, 5, 5, 5);
			llExtra.addView(table);
			TableRow row, tableRow;
			TextView label, text;

			// A time row appears only when the saved time will differ from "now at save": when
			// editing, when the time is fixed, or when copying.
			if (currentInsertUpdateMode != MODE_INSERT ||  hasFixedDateTime || copying) {
				row = new TableRow(ctx);
				label = new TextView(ctx);
				label.setText(getString(R.string.TIME) + ": ");
				row.addView(label);
				text = new TextView(ctx);
				text.setText(observation.getDate() + " " + observation.getTime());
				row.addView(text);
				table.addView(row);
			}

			// With GPS off the location is fixed, so it is listed here as text.
			if (!useGps) {
				row = new TableRow(ctx);
				label = new TextView(ctx);
				label.setText(getString(R.string.LOCATION) + ": ");
				row.addView(label);
				text = new TextView(ctx);
				text.setText(observation.getLocation().toStringForDisplay(ctx, true));
				row.addView(text);
				table.addView(row);
			}

			if (!observation.isCertain()) {
				row = new TableRow(ctx);
				label = new TextView(ctx);
				label.setText(getString(R.string.CERTAIN) + ": ");
				row.addView(label);
				text = new TextView(ctx);
				text.setText(getString(R.string.NO));
				row.addView(text);
				table.addView(row);
			}

			if (observation.isEscape()) {
				row = new TableRow(ctx);
				label = new TextView(ctx);
				label.setText(getString(R.string.ESCAPE) + ": ");
				row.addView(label);
				text = new TextView(ctx);
				text.setText(getString(R.string.YES));
				row.addView(text);
				table.addView(row);
			}

			if (observation.isObscured()) {
				row = new TableRow(ctx);
				label = new TextView(ctx);
				label.setText(getString(R.string.OBSCURE) + ": ");
				row.addView(label);
				text = new TextView(ctx);
				text.setText(getString(R.string.YES));
				row.addView(text);
				table.addView(row);
			}

			if (observation.hasEmbargo()) {
				row = new TableRow(ctx);
				label = new TextView(ctx);
				label.setText(getString(R.string.EMBARGO) + ": ");
				row.addView(label);
				text = new TextView(ctx);
				text.setText(F.embargoText(ctx, observation));
				row.addView(text);
				table.addView(row);
			}

			Cursor cComposition = observationDB.getComposition(observation.getUuid());

			// Each composition row adds a blank spacer row, then rows for number, gender, life
			// stage and activity.
			while (cComposition.moveToNext()) {
				/** blank row */
				tableRow = new TableRow(ctx);
				label = new TextView(ctx);
				label.setText("");
				tableRow.addView(label);
				table.addView(tableRow);

				tableRow = new TableRow(ctx);
				label = new TextView(ctx);
				label.setText(getString(R.string.NUMBER) + ": ");
				tableRow.addView(label);
				text = new TextView(ctx);
				text.setText(Integer.toString(cComposition.getInt(cComposition.getColumnIndexOrThrow("number"))));

				tableRow.addView(text);
				table.addView(tableRow);
				tableRow = new TableRow(ctx);
				label = new TextView(ctx);
				label.setText(getString(R.string.GENDER) + ": ");
				tableRow.addView(label);
				text = new TextView(ctx);
				text.setText(F.capitalize(cComposition.getString(cComposition.getColumnIndexOrThrow("gender"))));
				tableRow.addView(text);
				table.addView(tableRow);

				tableRow = new TableRow(ctx);
				label = new TextView(ctx);
				label.setText(getString(R.string.LIFESTAGE) + ": ");
				tableRow.addView(label);
				text = new TextView(ctx);
				text.setText(LifeStage.getLifeStageById(ctx, cComposition.getInt(cComposition.getColumnIndexOrThrow("life_stage_id"))).getName());
				tableRow.addView(text);
				table.addView(tableRow);

				tableRow = new TableRow(ctx);
				label = new TextView(ctx);
				label.setText(getString(R.string.ACTIVITY) + ": ");
				tableRow.addView(label);
				text = new TextView(ctx);
				text.setText(Activity.getActivityById(ctx, cComposition.getInt(cComposition.getColumnIndexOrThrow("activity_id"))).getName());
				tableRow.addView(text);
				table.addView(tableRow);

			}

			cComposition.close();
		} catch (Exception ex) {
			F.debugLog(ctx, "showExtras", ex);
		}
	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// handle the selected nav drawer item
			displayView(position);
		}
	}

	/**
	 * Handles the selected nav drawer list item and closes the drawer
	 * */
	private void displayView(int position) {
		// The list position is translated into the item's menu id, so the drawer and the action
		// bar run through the same handleMenuClick.
		handleMenuClick(navDrawerItems.get(position).getMenuId());
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Shows the view only when the screen runs in the given mode and hides it without leaving a
	 * gap otherwise.
	 */
	private void setVisibility(int viewId, int insertUpdateMode) {
		View v = findViewById(viewId);
		v.setVisibility(currentInsertUpdateMode == insertUpdateMode ? View.VISIBLE : View.GONE);
	}

	/**
	 * Replaces `observation` with a new record (id 0) and chooses its two locations. Point count
	 * uses the configured point for both. With GPS off, the previous observation's location is
	 * carried over as the fixed spot and the observer location still comes from GPS. With GPS on,
	 * both come from GPS. The old location has to be read before the field is overwritten.
	 */
	private void initObservation() {
		Coordinate fixedLocation;
		Coordinate observerLocation;

		if (settings.getDoPointCount()) {
			fixedLocation = settings.getDoPointCountLocation();
			observerLocation = settings.getDoPointCountLocation();
		} else if (!useGps) {
			fixedLocation = observation == null ? new Coordinate() : observation.getLocation();
			observerLocation = getGpsLocation();
		} else {
			fixedLocation = getGpsLocation();
			observerLocation = getGpsLocation();
		}
		observation = new Observation(ctx, 0);
		observation.setLocation(fixedLocation);
		observation.setObserverLocation(observerLocation);
	}

	/**
	 * Puts the new species, its group, its names and a region-set hash into the observation, then
	 * resets defaults. An id of 0 falls back to the initial region set's group. A general list
	 * with a real species is narrowed to that species' region set.
	 */
	private void setObservationSpecies(RegionSet regionSetFromGps, Species commonSpecies, Species newSpecies) {

		int oldSpeciesId = commonSpecies.getSpeciesId();
		int newSpeciesId = newSpecies.getSpeciesId();
		int baseSpeciesGroupId = initialRegionSet.getSpeciesGroupOrRegionListId();
		int oldSpeciesGroupId = oldSpeciesId == 0 ? baseSpeciesGroupId : commonSpecies.getSpeciesGroupId();
		int newSpeciesGroupId = newSpeciesId == 0 ? baseSpeciesGroupId : newSpecies.getSpeciesGroupId();
		boolean sameGroupId = oldSpeciesGroupId == newSpeciesGroupId;

		RegionSet regionSet = regionSetFromGps.isGeneralList() && newSpeciesId != 0 ? //
				RegionSet.getRegionSetFromGenericGroup(ctx, regionSetFromGps, newSpeciesId) : //
				regionSetFromGps;

		observation.setSpeciesId(newSpeciesId);
		observation.setSpeciesGroupId(newSpeciesGroupId);
		observation.setSpeciesNameLocal(newSpeciesId == 0 ? "" : newSpecies.getNameLocal());
		observation.setSpeciesNameSci(newSpeciesId == 0 ? "" : newSpecies.getNameScientific());
		observation.setRegionSetHash(regionSet.getHash());

		// Defaults are replaced when the group changed, when no species is set, or when the
		// remember-species setting is on; otherwise they are only filled where still 0. Example:
		// empty old and new species give equal groups, but new id 0 makes update true, so all four
		// defaults are set.
		boolean update = !sameGroupId || newSpeciesId == 0 || settings.rememberSpecies(); 

		if (update || observation.getActivityId() == 0) {
			observation.setActivityId(Activity.getDefaultActivity(ctx, observation.getSpeciesGroupId(), true, useBMP, observation.getSpeciesId()).getActivityId());
		}
		if (update || observation.getLifeStageId() == 0) {
			observation.setLifeStageId(LifeStage.getDefaultLifeStage(ctx, newSpeciesGroupId, true).getLifeStageId());
		}
		if (update || observation.getMethodId() == 0) {
			observation.setMethodId(Method.getDefaultMethod(ctx, newSpeciesGroupId, true).getMethodId());
		}
		if (update || observation.getCountMethodId() == 0) {
			observation.setCountMethodId(F.toIntSafe(Lookup.getDefaultLookup(ctx, 3, newSpeciesGroupId).getId()));
		}
	}

	/**
	 * The composition rows are tied to the observation's uuid and are dropped whenever the region
	 * list changes.
	 */
	private void deleteComposition() {
		observationDB.deleteComposition(observation.getUuid());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A counter value of 0 leaves the volume keys alone. Otherwise volume up adds the value
		// when the key is released and volume down subtracts it when the key is pressed. Both keys
		// are consumed even when the number buttons are disabled, so the system volume does not
		// change.
		int counterAllowed = settings.getCounterValue();
		if (counterAllowed == 0) {
			return super.dispatchKeyEvent(event);
		}
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (btPlus.isEnabled() && event.getAction() == KeyEvent.ACTION_UP) {
				changeNumber(2);
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (btMinus.isEnabled() && event.getAction() == KeyEvent.ACTION_DOWN) {
				changeNumber(3);
			}
			return true;
		default:
			break;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Dispatches clicks by view id. The typed count is copied into the observation first, so
	 * whatever screen opens next sees the current number.
	 */
	public void onClick(View v) {
		observation.setNumber(F.toIntSafe(btNumber.getText()));

		if (v.getId() == R.id.itbGpsInsert) {
			// In point-count mode the location is pinned, so the GPS button does nothing.
			if (!settings.getDoPointCount()) {
				
				toggleLocationListener();
				MyImageTextButton ibAdjustLocation = (MyImageTextButton) findViewById(R.id.ibAdjustLocation);
				ibAdjustLocation.setActive(!useGps);
				if (useGps) {
					observation.setLocation(getGpsLocation());
				} else if (settings.getFixedLocation().isValid(ctx)) {
					observation.setLocation(settings.getFixedLocation());
				}
				showLocation();
			}

		} else if (v.getId() == R.id.btSpecies) {
			chooseSpecies();

		} else if (v.getId() == R.id.btPlus) {
			changeNumber(0);

		} else if (v.getId() == R.id.btMinus) {
			changeNumber(1);

		} else if (v.getId() == R.id.btGenderMale) {
			changeGender("M");

		} else if (v.getId() == R.id.btGenderFemale) {
			changeGender("F");

		} else if (v.getId() == R.id.btSave) {
			saveObservation();

		} else if (v.getId() == R.id.llLocation || v.getId() == R.id.tvAccuracy) {
			showLocationName();

		} else if (v.getId() == R.id.btHost) {
			chooseHost();

		} else if (v.getId() == R.id.btClearHost) {
			clearHost();

		} else if (v.getId() == R.id.btPhotoPlus) {
			takePicture();

		} else if (v.getId() == R.id.btGallery) {
			getPhotoFromGallery();

		} else if (v.getId() == R.id.btSoundPlus) {
			addSound();

		} else if (v.getId() == R.id.ibAdjustLocation || v.getId() == R.id.btAdjustLocationUpdate) {
			requestNewLocationOnMap();

		} else if (v.getId() == R.id.btAdjustTime) {
			Intent intent = new Intent(ctx, DateTimeActivity.class);
			intent.putExtra("observation", observation);
			startActivityForResult(intent, DATE_TIME);

		} else if (v.getId() == R.id.btAdjustLock) {
			Intent intent = new Intent(ctx, ObservationExtraInfoActivity.class);
			intent.putExtra("observation", observation);
			startActivityForResult(intent, INFO);

		} else if (v.getId() == R.id.btAdjustComposition) {
			// A composition needs a species, because ObservationCompositionActivity receives the
			// species id and group.
			if (observation.getSpeciesId() <= 0) {
				ToastCompat.makeText(ctx, R.string.FIRST_SELECT_SPECIES, Toast.LENGTH_SHORT).show();
			} else {
				doComposition();
			}
		} else if (v.getId() == R.id.btUncertain) {
			// Toggles certainty and redraws the summary, which lists uncertainty as a row.
			observation.setCertain(!observation.isCertain());
			showExtras();
		} else if (v.getId() == R.id.ivTransectInd) {
			startActivityForResult(new Intent(ctx, StopTransectActivity.class), TRANSECT);
		} else if (v.getId() == R.id.btIdentify) {
			Intent intent = new Intent(ctx, IdentifyActivity.class);
			intent.putExtra("uuid", observation.getUuid());
			intent.putExtra("latitude", observation.getLocation().getLatitude());
			intent.putExtra("longitude", observation.getLocation().getLongitude());
			startActivityForResult(intent, RECOGNITION_RESPONSE);

		} else if (v.getId() == R.id.btNumber && !useBMP) {
			Intent intent = new Intent(ctx, NumberSliderActivity.class);
			intent.putExtra("number", btNumber.getText());
			act.startActivityForResult(intent, ACT_INPUT_NUMBER);
		} else if (v.getId() == R.id.btRemarks) {
			Intent intent = new Intent(ctx, InfoTextActivity.class);
			intent.putExtra("INFO", observation.getRemarks());
			act.startActivityForResult(intent, ACT_INPUT_REMARK);

		}
	}

	/**
	 * Shows a menu for the picked photo. The reply comes back as the chosen label, so
	 * onActivityResult compares against these same string resources.
	 */
	private void doPhoto() {
		ArrayList<String> options = new ArrayList<>();
		options.add(getString(R.string.SHOW_PICTURE));
		options.add(getString(R.string.ROTATE_PICTURE));
		options.add(getString(R.string.DELETE_PICTURE));

		int[] images = { R.drawable.eye, R.drawable.rotate_right, R.drawable.trash };

		Intent intent = new Intent(ctx, SelectOptionActivity.class);
		intent.putExtra("title", getString(R.string.PHOTO));
		intent.putExtra("options", options);
		intent.putExtra("images", images);
		intent.putExtra("selected", "");
		this.startActivityForResult(intent, DO_PHOTO_MENU_ACTION);
	}

	/**
	 * Same pattern for sounds. mmFile already holds the chosen sound's path, set by the thumbnail
	 * click.
	 */
	private void doSound() {
		ArrayList<String> options = new ArrayList<>();
		options.add(getString(R.string.PLAY_SOUND));
		options.add(getString(R.string.DELETE_SOUND));

		int[] images = { R.drawable.button_sound, R.drawable.trash };

		Intent intent = new Intent(ctx, SelectOptionActivity.class);
		intent.putExtra("title", getString(R.string.SOUND));
		intent.putExtra("options", options);
		intent.putExtra("images", images);
		intent.putExtra("selected", "");
		this.startActivityForResult(intent, DO_SOUND_MENU_ACTION);
	}

	/**
	 * Lists recordings from the device in reverse of Sound's natural order. The chosen index is
	 * resolved against allDeviceRecordings when ACT_ADD_SOUND returns.
	 */
	private void addSound() {
		if (settings.noMP3FolderAssigned()) {
			ToastCompat.makeText(ctx, R.string.NO_MP3_FOLDER, Toast.LENGTH_SHORT).show();
		} else {
			allDeviceRecordings = Sound.getDeviceRecordings(ctx);
			Collections.sort(allDeviceRecordings, Collections.reverseOrder());

			if (allDeviceRecordings.isEmpty()) {
				ToastCompat.makeText(ctx, getString(R.string.NO_SOUND_FOUND) + "(" + settings.getMp3Folder() + ")", Toast.LENGTH_SHORT).show();
			} else {

				ArrayList<String> displayNames = new ArrayList<>();
				for (int i = 0; i < allDeviceRecordings.size(); i++)
					displayNames.add(allDeviceRecordings.get(i).getDisplayName());
				Intent intent = new Intent(ctx, SelectOptionActivity.class);
				intent.putExtra("title", getString(R.string.SOUND));
				intent.putExtra("options", displayNames);
				intent.putExtra("selected", "");
				this.startActivityForResult(intent, ACT_ADD_SOUND);
			}
		}
		
	}

	/**
	 * Pressing the gender already set clears it to "U". Example: current M, press M gives U; press
	 * F gives F.
	 */
	private void changeGender(String gender) {
		Gender newGender = new Gender(ctx, gender);
		Gender currentGender = observation.getGender();

		F.debugLog(ctx, "changeGender", "from " + currentGender + " to " + newGender);
		if (newGender.equals(currentGender)) {
			/** if new gender is same as existing gender -> set as undetermined */
			observation.setGender("U");
		} else {
			observation.setGender(newGender.getGenderAbbreviation());
		}
		setGenders();
	}

	/**
	 * Switches to the fixed location from settings without touching the location listener.
	 * handleMenuClick checks validity first.
	 */
	private void setFixedLocation() {

		useGps = false;
		observation.setLocation(settings.getFixedLocation());
		showLocation();

	}

	/**
	 * Looking up the place name runs off the main thread, and the result reaches the UI through
	 * `handler` and the AREANAME message.
	 */
	private void showLocationName() {
		new Thread(getLocationNameThread).start();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Every branch falls through to setScreenAsObservation at the end, including cancelled
		// results and the one that finishes.
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case TRANSECT:
			if (resultCode == RESULT_OK) {
				// An OK from StopTransectActivity closes this screen as well.
				finish();
			}

			break;

		case CHOOSE_SPECIES:
			if (resultCode == RESULT_OK && intent != null) {
				int oldSpeciesId = observation.getSpeciesId();

				int newSpeciesId = intent.getIntExtra("species_id", 0);
				String speciesNameLocalNew = "";
				String speciesNameSciNew = "";

				// Species id 0 means the picker changed only the region set. The names supplied by
				// the picker overrule those read from the database further down.
				if (newSpeciesId != 0) {
					observation.setSpeciesId(newSpeciesId);
					identificationFromNia = false;

					speciesNameLocalNew = intent.getStringExtra("species_name_local");
					speciesNameSciNew = intent.getStringExtra("species_name_sci");

					F.debugLog(ctx, "onActivityResult Species select");
					F.debugLog(ctx, "speciesNameLocalNew", speciesNameLocalNew);
					F.debugLog(ctx, "speciesNameSciNew", speciesNameSciNew);

					observation.setSpeciesNameLocal(speciesNameLocalNew);
					observation.setSpeciesNameSci(speciesNameSciNew);
				}

				RegionSet regionSetOld = observation.getRegionSet();
				String regionSetNewHash = intent.getStringExtra("region_set_hash");
				RegionSet regionSetNew = RegionSet.getRegionSetByHash(ctx, regionSetNewHash);

				if (intent.getBooleanExtra("region_set_changed", false)) {

					F.debugLog(ctx, "regionSetOld", regionSetOld.toString());
					F.debugLog(ctx, "regionSetNew", regionSetNew.toString());

					// The new set is remembered as last used only when the initial set is not a
					// general list and the set really changed, but initialRegionSet follows every
					// change.
					if (!initialRegionSet.isGeneralList() && !regionSetOld.equals(regionSetNew)) {
						F.debugLog(ctx, "CHOOSE_SPECIES regionSetChanged", regionSetOld + " -> " + regionSetNew);
						settings.setLastUsedRegionSet(regionSetNew, 1);
					}
					initialRegionSet = regionSetNew;

				}

				Species oldSpecies = Species.getSingleSpecies(ctx, regionSetOld, oldSpeciesId);
				Species newSpecies = Species.getSingleSpecies(ctx, regionSetNew, newSpeciesId);

				if (newSpeciesId > 0) {
					newSpecies.setNameLocal(speciesNameLocalNew);
					newSpecies.setNameScientific(speciesNameSciNew);
				}
				processChangedSpeciesId(regionSetOld, initialRegionSet, oldSpecies, newSpecies);
				// In BMP mode a species whose standard activity has numberAlwaysOne locks the
				// count at 1; any other species unlocks it.
				if (useBMP) {
					StandardActivity stdAct = StandardActivity.getStandardActivity(ctx, observation.getSpeciesId());
					if (stdAct == null) {
						btNumber.setEnabled(true);
					} else if (stdAct.getNumberAlwaysOne()) {
						btNumber.setText("1");
						btNumber.setEnabled(false);
						observation.setNumber(1);
					} else {
						btNumber.setEnabled(true);
					}
					setActivities();
				}
			}
			break;

		case CHOOSE_HOST:
			if (resultCode == RESULT_OK && intent != null) {
				int newHostSpeciesId = intent.getIntExtra("species_id", 0);
				String newRegionSetHost = intent.getStringExtra("region_set_hash");
				RegionSet regionSetHost = RegionSet.getRegionSetByHash(ctx, newRegionSetHost);
				F.debugLog(ctx, "CHOOSE_HOST");
				// Slot 4 holds the host region set, the same slot chooseHost reads, so the next
				// host pick opens on the same list.
				settings.setLastUsedRegionSet(regionSetHost, 4);
				observation.setHostSpeciesId(newHostSpeciesId);
				observation.setHostRegionList(newRegionSetHost);
				setButtonHost();
			}
			break;
		case ACT_ADD_SOUND:
			if (resultCode == RESULT_OK && intent != null) {
				int selectedIndex = intent.getIntExtra("selected_index", -1);
				if (selectedIndex >= 0) {
					Sound sound = allDeviceRecordings.get(selectedIndex);
					String mmType = "audio/mpeg";
					// Any name not ending in "mp3" is treated as WAV, which picks the .wav
					// extension in getNextFileName.
					if (!sound.displayName.toLowerCase(Locale.ROOT).endsWith("mp3")) {
						mmType = "audio/wave";
					}
					mmFile = getNextFileName(ctx, observation.getUuid(), mmType);
					// From Android 10 the recording is copied through its content uri; older
					// versions copy from its file path.
					if (F.isAndroid10orHigher()) {
						F.copyFile(ctx, sound.uri, mmFile);
					} else {
						F.copyFile2File(ctx, new File(sound.filename), new File(mmFile));
					}

					multiMediaList.add(mmFile);
					showImagesAndSounds();
				}
			}

			break;
		case DO_SOUND_MENU_ACTION:
			if (resultCode == RESULT_OK && intent != null) {
				String selected = intent.getStringExtra("selected");
				if (selected != null) {
					if (selected.equals(getString(R.string.PLAY_SOUND))) {
						F.startSoundIntent(ctx, new File(mmFile));
					} else if (selected.equals(getString(R.string.DELETE_SOUND))) {
						Dialogs.confirmDialog(this, ASK_DELETE_SOUND, R.string.DELETE, R.string.ARE_YOU_SURE);
					}
				}
			}
			break;
		case DO_PHOTO_MENU_ACTION:

			if (resultCode == RESULT_OK && intent != null) {
				String selected = intent.getStringExtra("selected");
				if (selected != null) {
					if (selected.equals(getString(R.string.SHOW_PICTURE))) {
						F.startImageIntent(ctx, new File(mmFile));
					} else if (selected.equals(getString(R.string.ROTATE_PICTURE))) {
						// Rotates the stored photo 90 degrees clockwise and rewrites it in place
						// as JPEG at quality 90. Each press turns it another quarter.
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();
							Bitmap bitmap = BitmapFactory.decodeFile(mmFile, options);
							bitmap = F.rotate(bitmap, 90);
							File file = new File(mmFile);
							FileOutputStream fos = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
							fos.flush();
							fos.close();
						} catch (IOException ex) {
							F.debugLog(ctx, "ROTATE_PICTURE", ex);
						}
					} else if (selected.equals(getString(R.string.DELETE_PICTURE))) {
						Dialogs.confirmDialog(this, ASK_DELETE_PHOTO, R.string.DELETE, getString(R.string.ARE_YOU_SURE));
					}
				}
			}
			break;

		// These codes only need the media row redrawn.
		case SELECT_SOUND:
		case SHOW_PHOTO:
			showImagesAndSounds();
			break;

		case SETTINGS:
			// After the group settings change, any activity, life stage, method or count method
			// that is now the default or invalid is reset.
			setSpeciesGroupDefaults();
			break;

		case CROP:
			if (resultCode == RESULT_OK && intent != null) {
				Uri croppedUri = UCrop.getOutput(intent);
				if (croppedUri != null) {
					try {
						// The cropped output is copied to a new free name and the uncropped
						// original is deleted, so only the cropped version stays with the
						// observation. After that the queue continues.
						String croppedFileName = getNextFileName(ctx, observation.getUuid(), "image/jpeg");
						F.copyFile(ctx, croppedUri, croppedFileName);
						if (!croppedFileName.isEmpty()) {
							if (!new File(mmFile).delete()) {
								ToastCompat.makeText(ctx, R.string.DELETE_FAILED, Toast.LENGTH_SHORT).show();
							}
							mmFile = croppedFileName;
						}
						multiMediaList.add(mmFile);
						showImagesAndSounds();
						doMMstartList();
					} catch (Exception ex) {
						F.debugLog(ctx, "CROP", ex);
					}
				} else {
					ToastCompat.makeText(ctx, "cannot_retrieve_cropped_image", Toast.LENGTH_SHORT).show();
				}
			} else {
				// crop cancelled: remove the photo and undo the data taken from it
				F.fileDelete(ctx, mmFile);
				if (!hadFixedLocationBeforeAddPhoto && !useGps) {
					toggleLocationListener();
				}
				if (!hadFixedDateTimeBeforeAddPhoto && hasFixedDateTime) {
					hasFixedDateTime = false;
					showExtras();
				}
				if (StartActivity.mmStartList != null && !StartActivity.mmStartList.isEmpty()) {
					doMMstartList();
				}
			}
			break;

		case COMPOSITION:
			if (resultCode == RESULT_OK && intent != null) {
				int newNumber = intent.getIntExtra("number", 0);
				// The composition can only raise the count, never lower it. Example: count 3 with
				// composition total 5 becomes 5 with a toast; a total of 2 leaves 3.
				if (observation.getNumber() < newNumber) {
					observation.setNumber(newNumber);
					btNumber.setText(Integer.toString(observation.getNumber()));
					ToastCompat.makeText(ctx, getString(R.string.NUMBER_ADJUSTED).replace("%", Integer.toString(observation.getNumber())), Toast.LENGTH_SHORT).show();
				}
				showExtras();
			}
			break;

		case BREEDING_CODE:
			if (resultCode == RESULT_OK && intent != null) {
				// Which popup answer is applied depends on specialSpeciesTextId: 1 sets the
				// activity, 2 appends an area remark such as AREA + " 12" + M2, and 3 replaces the
				// count.
				switch (specialSpeciesTextId) {
				case 1:
					int activityId = intent.getIntExtra("activity_id", 0);
					if (activityId > 0) {
						observation.setActivityId(activityId);
					}
					break;
				case 2:
					String number = intent.getStringExtra("number");
					if (number != null && number.length() > 0) {
						observation.addRemark(getString(R.string.AREA) + " " + number + getString(R.string.M2));
					}
					break;
				case 3:
					int areaAbundance = intent.getIntExtra("number", 0);
					if (areaAbundance > 0) {
						observation.setNumber(areaAbundance);
					}
					break;
				}
			}
			// The save goes ahead whatever the popup returned. preSave stopped only to show the
			// popup, so this branch completes the save.
			if (performSave()) {
				postSave();
			}
			break;

		case ACT_GET_PHOTO_FROM_GALLERY:
			if (resultCode == RESULT_OK && intent != null) {
				Uri uri = intent.getData();
				// A single pick arrives as data and a multiple pick as ClipData. Either way the
				// shared queue is replaced and its processing starts.
				if (uri != null) {
					StartActivity.mmStartList.clear();
					StartActivity.mmStartList.add(uri);
					doMMstartList();

				} else {
					ClipData cd = intent.getClipData();
					if (cd != null) {
						F.debugLog(ctx, "Gallery ClipData not null: " + cd.getItemCount());
						StartActivity.mmStartList.clear();
						for (int j = 0; j < cd.getItemCount(); j++) {
							Uri uriNew = cd.getItemAt(j).getUri();
							StartActivity.mmStartList.add(uriNew);
						}
						doMMstartList();
					}
				}
			}
			break;
		case ACT_TAKE_PICTURE:
			if (resultCode == RESULT_OK) {

				// The camera wrote into the temp file, which is copied to the observation's next
				// free JPEG name and then removed so the next shot starts clean.
				mmFile = getNextFileName(ctx, observation.getUuid(), "image/jpeg");
				F.copyFile2File(ctx, new File(F.getDir(ctx, "temp") + TEMP_PHOTO_FILE), new File(mmFile));
				if (!new File(F.getDir(ctx, "temp"), TEMP_PHOTO_FILE).delete()) {
					ToastCompat.makeText(ctx, R.string.DELETE_FAILED, Toast.LENGTH_SHORT).show();
				}

				if (settings.getSavePhoto()) {
					try {
						F.saveImage(ctx, mmFile);
					} catch (Exception ex) {
						F.debugLog(ctx, "save photo", ex);
						ToastCompat.makeText(ctx, R.string.IMAGE_NOT_SAVED, Toast.LENGTH_SHORT).show();
					}
				}
				// false marks the picture as coming from this camera path, so handlePicture does
				// not offer to adopt the photo's location or date.
				handlePicture(false, null);
			}
			break;
		
		case GIVE_LOCATION:
			if (intent != null) {
				// Any reply from the map turns GPS off. Result 3 takes the whole returned
				// observation, result 2 starts a fresh observation under the returned region-set
				// hash, and result 1 takes only the returned coordinate.
				useGps = false;
				switch (resultCode) {
				case 3:

					Observation mapObservation = (Observation) intent.getParcelableExtra("observation");
					if (mapObservation != null) {
						observation = Observation.copy(mapObservation);
						// A parcelled observation does not carry a usable context, so it is
						// attached again before any use.
						observation.setCtx(ctx);
					}
					break;
				case 2:
					initObservation();
					String regionSetNewHash = intent.getStringExtra("region_set_hash");
					observation.setRegionSetHash(regionSetNewHash);
					break;
				case 1:
					if (!settings.getDoTransect()) {
						checkIfDisableLocationListener();
					}
					observation.setLocation(new Coordinate(intent.getDoubleExtra("latitude", 0), //
							intent.getDoubleExtra("longitude", 0), //
							intent.getIntExtra("accuracy", 0)));
				}
			}
			showLocation();

			break;
		case INFO:
			if (resultCode == RESULT_OK && intent != null) {
				observation = (Observation) intent.getParcelableExtra("observation");
				if (observation != null) {
					observation.setCtx(ctx);
				}
			}
			break;
		case DATA_FROM_PHOTO_QUESTION:
			// The dialog's answer re-enters handlePicture. The question is only asked for pictures
			// flagged true, so true is passed again.
			handlePicture(true, resultCode == RESULT_OK ? true : false);
			break;

		case DATE_TIME:
			if (resultCode == RESULT_OK && intent != null) {
				observation = (Observation) intent.getParcelableExtra("observation");
				if (observation != null) {
					observation.setCtx(ctx);
					hasFixedDateTime = true;
					showExtras();
				}
			}
			break;
		case ACT_INPUT_NUMBER:
			if (resultCode == RESULT_OK) {
				String number = intent.getStringExtra("number");
				if (number != null) {
					// setScreenAsObservation at the end writes this number back into btNumber.
					observation.setNumber(F.toIntSafe(number));
				}
			}
			break;
		case ACT_INPUT_REMARK:
			if (resultCode == RESULT_OK) {
				String remark = intent.getStringExtra("INFO");
				if (remark != null) {
					observation.setRemarks(remark);
				}
			}
			break;
		case ACT_INPUT_LOCATION:
			// Also called directly with a null intent from requestNewLocationOnMap, which works
			// because this branch never reads the intent.
			if (resultCode == RESULT_OK) {
				String mapName = settings.getMapName();
				F.debugLog(ctx, "mapName", mapName);
				Intent mapIntent = new Intent(ctx, MapActivity.class);
				mapIntent.putExtra("observation", observation);
				mapIntent.putExtra("MAP_ADD_OBSERVATION", true);
				mapIntent.putExtra("MAP_CHOOSE_LOCATION", true);
				mapIntent.putExtra("MAP_SHOW_ENVIRONMENT", false);
				startActivityForResult(mapIntent, GIVE_LOCATION);
			}
			break;
		case ACT_INPUT_EXTENDED:
			if (resultCode == RESULT_OK && intent != null) {
				// Only the button text changes here; the observation picks up the number from the
				// text at the next click or save.
				btNumber.setText(intent.getStringExtra("number"));
			}
			break;
		case CHOOSE_REGION_SET:
			if (resultCode == RESULT_OK && intent != null) {
				// The new set is read from settings, not from the intent, so it is taken as the
				// last used set that SelectRegionSet stored.
				initialRegionSet = settings.getLastUsedRegionSet(1);
				RegionSet regionSetOld = observation.getRegionSet();
				RegionSet regionSetNew = initialRegionSet;
				F.debugLog(ctx, "CHOOSE_REGION_LIST", regionSetOld + " -> " + regionSetNew);
				observation.setRegionSetHash(regionSetNew.getHash());

				// Switching to another region list clears the species and its composition and
				// reapplies every default.
				if (regionSetOld.getRegionListId() != regionSetNew.getRegionListId()) {
					observation.setSpeciesId(0);
					deleteComposition();

					processChangedSpeciesId(regionSetOld, regionSetNew, new Species(ctx), new Species(ctx));
				}
			}
			break;

		case RECOGNITION_RESPONSE:
			if (resultCode == RESULT_OK && intent != null) {
				int newSpeciesId = intent.getIntExtra("species_id", 0);
				int newLifeStageId = intent.getIntExtra("life_stage_id", 0);
				double bestAccuracy = intent.getDoubleExtra("probability", 0);
				String newCountryISO = intent.getStringExtra("country_iso");

				// Set even when no species came back, so postSave will not remember this species
				// or region set.
				identificationFromNia = true;
				if (newSpeciesId > 0 && bestAccuracy > 0) {
					Species oldSpecies = observation.getSpecies();
					RegionSet oldRegionSet = observation.getRegionSet();
					RegionSet newRegionSet = RegionSet.getRegionSetBySpeciesId(ctx, newCountryISO, F.deviceLanguageIso(), newSpeciesId, false);
					Species newSpecies = Species.getSingleSpecies(ctx, newRegionSet, newSpeciesId);
					processChangedSpeciesId(oldRegionSet, newRegionSet, oldSpecies, newSpecies);

					// A probability of 90 or more marks the record as certain. Example: 92.5 is
					// certain, 75 is uncertain.
					observation.setCertain(bestAccuracy >= 90);
					if (newLifeStageId > 0) {
						observation.setLifeStageId(newLifeStageId);
						setLifeStages();
					}

				}

			}
			break;
		default : 
			break;
		}
		
		setScreenAsObservation();
	}

	/**
	 * Resets activity, life stage and method to the group default when the current value is itself
	 * a default or is not valid for the group. The count method is replaced by the user's
	 * per-group default only while it still equals the generic default of lookup list 3.
	 */
	private void setSpeciesGroupDefaults() {
		/** check if activity is still valid */

		int groupId = observation.getSpeciesGroupId();
		Activity activity = Activity.getActivityById(ctx, observation.getActivityId());
		if (activity.isDefault() || !Activity.isValid(ctx, groupId, activity.getActivityId())) {
			observation.setActivityId(Activity.getDefaultActivity(ctx, observation.getSpeciesGroupId(), true, useBMP, observation.getSpeciesId()).getActivityId());
		}
		LifeStage lifeStage = LifeStage.getLifeStageById(ctx, observation.getLifeStageId());
		if (lifeStage.isDefault() || !LifeStage.isValid(ctx, groupId, lifeStage.getLifeStageId())) {
			observation.setLifeStageId(LifeStage.getDefaultLifeStage(ctx, groupId, true).getLifeStageId());
		}

		Method method = Method.getMethodById(ctx, observation.getMethodId());
		if (method.isDefault() || !Method.isValid(ctx, groupId, method.getMethodId())) {
			observation.setMethodId(Method.getDefaultMethod(ctx, groupId, true).getMethodId());
		}

		int countingMethodId = F.toIntSafe(Lookup.getDefaultLookup(ctx, 3, groupId).getId());
		
		if (observation.getCountMethodId() == countingMethodId) {
			observation.setCountMethodId(settings.getDefaultCountMethodId(groupId));
		}
		
	}

	/**
	 * Applies a species change. A different region list drops the composition first, then the
	 * species and defaults are set, the country code is cleared and the screen is redrawn.
	 * Warnings follow: the determination requirements when present, and a rarity toast at 3 or
	 * above.
	 */
	private void processChangedSpeciesId(RegionSet regionSetOld, RegionSet regionSetNew, Species oldSpecies, Species newSpecies) {
		boolean regionSetChanged = regionSetOld.getRegionListId() != regionSetNew.getRegionListId();
		if (regionSetChanged) {
			deleteComposition();
		}
		setObservationSpecies(regionSetNew, oldSpecies, newSpecies);
		observation.setCountryISO("");
		setSpeciesGroupDefaults();
		setButtonSpecies();
		setScreenAsObservation();
		if (settings.mustShowWarnings() && !newSpecies.getDeterminationRequirements().isEmpty()) {
			ToastCompat.makeText(ctx, newSpecies.getDeterminationRequirements(), Toast.LENGTH_LONG).show();
		}
		if (settings.doShowRarityWarning() && newSpecies.getRarity() >= 3) {
			// Rarity 3 shows the first warning text and anything higher the second.
			String rarityWarning = getString(newSpecies.getRarity() == 3 ? //
					R.string.ARE_YOU_SURE_ABOUT_THIS_RARETY1 : R.string.ARE_YOU_SURE_ABOUT_THIS_RARETY2);
			ToastCompat.makeText(ctx, getString(R.string.WARNING) + ": " + rarityWarning, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Picks the extension and media directory from the MIME type, then returns the first unused
	 * name uuid#i.ext counting from 0. Example: with abc#0.jpg and abc#1.jpg present, a new photo
	 * becomes abc#2.jpg, and a deleted #0 would be reused. Unsupported types show a toast and
	 * return "".
	 */
	public static String getNextFileName(Context context, String uuid, String mmType) {
		String fileExtension;
		String dirExtension;
		switch (mmType) {
		case "image/jpeg":
			fileExtension = ".jpg";
			dirExtension = "photo";
			break;
		case "image/png":
			fileExtension = ".png";
			dirExtension = "photo";
			break;
		case "audio/mpeg": // mp3
			fileExtension = ".mp3";
			dirExtension = "sound";
			break;
		case "audio/wave":
		case "audio/x-wav":
			fileExtension = ".wav";
			dirExtension = "sound";
			break;
		default:
			F.debugLog(context, "mmFileName: " + mmType, true);
			ToastCompat.makeText(context, context.getString(R.string.FORMAT_NOT_SUPPORTED).replace("{FMT}", mmType), Toast.LENGTH_LONG).show();
			return "";
		}
		for (int i = 0;; i++) {
			String filename = F.getDir(context, dirExtension) + uuid + "#" + i + fileExtension;
			if (!new File(filename).exists()) {
				/** filename does not exist */
				return filename;
			}
		}
	}

	/**
	 * Only EXIF orientations of 90, 180 or 270 degrees trigger a rewrite. The image is decoded at
	 * the crop sample size, rotated, written to temp.jpg and moved over the original.
	 * Bitmap.compress writes no EXIF, so the result carries no orientation tag and is never turned
	 * twice. The location and date must be read before this runs.
	 */
	private void RotateIfNeeded() {
		F.debugLog(ctx, "RotateIfNeeded", false);
		try {

			ExifInterface exif = new ExifInterface(mmFile);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
			case ExifInterface.ORIENTATION_ROTATE_180:
			case ExifInterface.ORIENTATION_ROTATE_90:
				break;

			default:
				// no rotation needed
				return;
			}

			BitmapFactory.Options options;
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize = F.getCropSampleSize(ctx, mmFile);

			Bitmap bitmap = BitmapFactory.decodeFile(mmFile, options);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				bitmap = F.rotate(bitmap, 270);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				bitmap = F.rotate(bitmap, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				bitmap = F.rotate(bitmap, 90);
				break;
			}

			File file = new File(F.getDir(ctx, "temp") + "temp.jpg");

			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();

			// The original must be deleted before the rename can take its place. The numbers (1)
			// and (2) in the toast tell the two failure steps apart.
			if (!new File(mmFile).delete()) {
				ToastCompat.makeText(ctx, getString(R.string.ROTATE_PICTURE_FAILED) + " (1)", Toast.LENGTH_SHORT).show();
			} else if (!file.renameTo(new File(mmFile))) {
				ToastCompat.makeText(ctx, getString(R.string.ROTATE_PICTURE_FAILED) + " (2)", Toast.LENGTH_SHORT).show();
			}

		} catch (Exception ex) {
			F.debugLog(ctx, "RotateIfNeeded", ex);
		}
	}

	/**
	 * Decides whether a photo's location and date are adopted, then rotates the photo and starts
	 * uCrop, whose result arrives as CROP. The data can be used only for new entries, outside
	 * transect or point count, and for pictures flagged cameraWasOn. A location counts only while
	 * GPS is on, a date only while none is fixed, and each only once per entry.
	 */
	private void handlePicture(boolean cameraWasOn, Boolean getDataFromPhoto) {
		try {

			// These snapshots let a cancelled crop undo exactly what this photo changed.
			hadFixedDateTimeBeforeAddPhoto = hasFixedDateTime;
			hadFixedLocationBeforeAddPhoto = !useGps;

			Coordinate coord = F.getPhotoLocation(ctx, mmFile);
			boolean photoHasCoord = coord != null ? coord.isValid(ctx) && useGps && !alreadyGotLocationFromPhoto : false;
			Date date = F.getPhotoDate(ctx, mmFile);
			boolean photoHasDate = date != null && !hasFixedDateTime && !alreadyGotDateFromPhoto;
			boolean transectOrPointCount = settings.getDoPointCount() || settings.getDoTransect();
			boolean photoHasData = photoHasCoord || photoHasDate;
			boolean photoDataCouldBeUsed = currentInsertUpdateMode == MODE_INSERT && cameraWasOn && !transectOrPointCount;
			
			F.debugLog(ctx, "photoHasData", photoHasData ? "Y" : "N");
			F.debugLog(ctx, "photoDataCouldBeUsed", photoDataCouldBeUsed ? "Y" : "N");
			F.debugLog(ctx, "userResponseToGetData", getDataFromPhoto == null ? "null" : (getDataFromPhoto ? "Y" : "N"));
			
			boolean usePhotoGPS = photoHasData && photoDataCouldBeUsed;

			if (usePhotoGPS) {
				
				Boolean settingsValue = settings.getBooleanSetting(R.string.get_data_from_photo_key);
				// With no remembered answer the dialog is shown and this call returns. Its reply
				// comes back as the DATA_FROM_PHOTO_QUESTION result and calls this method again
				// with the answer. A remembered setting skips the question.
				if (settingsValue == null) {
					if (getDataFromPhoto == null) {
						Intent intent = new Intent(ctx, YesNoRememberDialog.class);
						intent.putExtra("text_id", R.string.GET_DATA_FROM_PHOTO);
						intent.putExtra("settings_key", R.string.get_data_from_photo_key);
						startActivityForResult(intent, DATA_FROM_PHOTO_QUESTION);
						return;
					}
				} else {
					getDataFromPhoto = settingsValue;
				}
			}
			// && short-circuits, so a null getDataFromPhoto is never unboxed when usePhotoGPS is
			// false. When usePhotoGPS is true it is non-null by this point.
			boolean useThesePhotoData = usePhotoGPS && getDataFromPhoto;
			F.debugLog(ctx, "usePhotoData", useThesePhotoData ? "Y" : "N");
			
			if (useThesePhotoData) {
				
				if (photoHasCoord) {
					alreadyGotLocationFromPhoto = true;
					observation.setLocation(coord);
					// Adopting the photo's location turns GPS off and marks the location as
					// photo-fixed, so postSave can turn GPS back on for the next entry.
					useGps = false;
					locationFixedByPhoto = true;
					showLocation();
				}
				if (photoHasDate) {
					alreadyGotDateFromPhoto = true;
					observation.setDate(Constants.dateFormatDate.format(date));
					observation.setTime(Constants.dateFormatTimeWithSeconds.format(date));
					hasFixedDateTime = true;
					showExtras();
				}

				if (photoHasCoord && photoHasDate) {
					ToastCompat.makeText(ctx, R.string.LOCATION_AND_DATE_ADOPTED, Toast.LENGTH_SHORT).show();
				} else if (photoHasCoord) {
					ToastCompat.makeText(ctx, R.string.LOCATION_ADOPTED_NO_DATE, Toast.LENGTH_SHORT).show();
				} else if (photoHasDate) {
					ToastCompat.makeText(ctx, R.string.DATE_ADOPTED_NO_LOCATION, Toast.LENGTH_SHORT).show();
				} else {
					ToastCompat.makeText(ctx, R.string.NO_LOCATION_OR_DATE, Toast.LENGTH_SHORT).show();
				}

			} else {

				if (!transectOrPointCount) {
					// The "data not adopted" toast appears only when the photo could have supplied
					// data in principle: in edit mode, or for a new entry with a picture flagged
					// cameraWasOn.
					if (currentInsertUpdateMode == MODE_UPDATE || (currentInsertUpdateMode == MODE_INSERT && cameraWasOn)) {
						ToastCompat.makeText(ctx, R.string.DATA_NOT_ADOPTED, Toast.LENGTH_SHORT).show();
					}
				}
			}

			RotateIfNeeded();

			Uri sourceUri = F.uriFromFile(ctx, new File(mmFile));
			if (sourceUri == null) {
				throw new Exception("Cannot get Uri from image");
			}
			
			// uCrop writes to a fixed temp file, limits the result to 1000x1000 pixels and allows
			// only scaling on every tab.
			Uri destinationUri = Uri.fromFile(new File(F.getDir(ctx, "temp") + "crop.jpg"));
		    UCrop.Options options = new UCrop.Options();
		    options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.SCALE, UCropActivity.SCALE);
		    
		    UCrop.of(sourceUri, destinationUri)
		            .withOptions(options)
		            .withMaxResultSize(1000, 1000)
		            .start(this, CROP);

		} catch (Exception ex) {
			F.debugLog(ctx, "handlePicture", ex);
			ToastCompat.makeText(ctx, getString(R.string.ERROR) + ": " + ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void takePicture() {

		// take photo with the device camera
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// EXTRA_OUTPUT makes the camera app save the full-size image to the temp file instead of
		// returning a thumbnail.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, F.uriFromFile(ctx, new File(F.getDir(ctx, "temp"), TEMP_PHOTO_FILE)));
		startActivityForResult(cameraIntent, ACT_TAKE_PICTURE);
	}

	private void getPhotoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Feature for more than 1 image
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		startActivityForResult(intent, ACT_GET_PHOTO_FROM_GALLERY);
	}

	/**
	 * Rebuilds the media row from every file of this observation's uuid in the sound, photo and
	 * archive directories. Sounds get a sound icon, and JPEGs get a 60dp thumbnail made through a
	 * shared temp file that is decoded straight away. Each view's tag holds its path, and a click
	 * copies that path into mmFile before opening the menu.
	 */
	private void showImagesAndSounds() {
		LinearLayout llMM = (LinearLayout) findViewById(R.id.llMM);
		llMM.removeAllViews();
		ArrayList<String> dirs = new ArrayList<>();
		dirs.add(F.getDir(ctx, "sound"));
		dirs.add(F.getDir(ctx, "photo"));
		dirs.add(F.getDir(ctx, "archive"));

		boolean imagePresent = false;
		for (File file : F.getMMfiles(dirs, observation.getUuid(), "")) { // no extension
			ImageView imageView = new ImageView(ctx);
			String fname = file.getAbsolutePath();
			imageView.setTag(fname);
			if (fname.endsWith(".mp3") || fname.endsWith(".wav")) {
				llMM.addView(imageView);
				LinearLayout.LayoutParams mParams1 = new LinearLayout.LayoutParams(F.dpToPx(ctx, 60), F.dpToPx(ctx, 60));
				mParams1.setMargins(F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setLayoutParams(mParams1);
				imageView.setBackgroundResource(R.drawable.button_sound);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mmFile = v.getTag().toString();
						doSound();
					}
				});

			}
			if (fname.endsWith(".jpg")) {

				/** first resize */

				String mResizedImageFileName = F.getDir(ctx, "temp") + "resized.jpg";
				F.debugLog(ctx, "showImagesAndSounds", mResizedImageFileName);
				ScalingUtilities.resizeImage(ctx, fname, mResizedImageFileName);
				F.debugLog(ctx, "showImagesAndSounds", "resized");
				Bitmap bmp = BitmapFactory.decodeFile(mResizedImageFileName);
				F.debugLog(ctx, "showImagesAndSounds", "created bmp " + bmp.getWidth() + ":" + bmp.getHeight());
				llMM.addView(imageView);
				F.debugLog(ctx, "showImagesAndSounds", "added");
				LinearLayout.LayoutParams mParams1 = new LinearLayout.LayoutParams(F.dpToPx(ctx, 60), F.dpToPx(ctx, 60));
				mParams1.setMargins(F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5));

				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setLayoutParams(mParams1);
				imageView.setBackgroundResource(R.drawable.darkblue);

				imageView.setImageBitmap(bmp);
				
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mmFile = v.getTag().toString();
						
						doPhoto();

					} // end onClick
				});
				imagePresent = true;
			}
		}

		// Identification is offered only when at least one JPEG exists; sounds alone do not show
		// the button.
		findViewById(R.id.btIdentify).setVisibility(imagePresent ? View.VISIBLE : View.GONE);
	}

	/**
	 * Choosing a location on the map needs a valid GPS fix first. A map name without "." goes
	 * through the internet-consent screen; one with "." skips it and calls the ACT_INPUT_LOCATION
	 * branch directly.
	 */
	private void requestNewLocationOnMap() {
		if (getGpsLocation().isValid(ctx)) {
			observation.setNumber(F.toIntSafe(btNumber.getText()));
			if (!settings.getMapName().contains(".")) {
				Intent intent = new Intent(ctx, AskForInternetUseActivity.class);
				intent.putExtra("action", "MAP_LOCATION");
				startActivityForResult(intent, ACT_INPUT_LOCATION);				
			} else {
				onActivityResult(ACT_INPUT_LOCATION, RESULT_OK, null);
			}
		} else {
			ToastCompat.makeText(ctx, R.string.PLEASE_WAIT, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Flips GPS mode and starts or stops the location listener to match, then redraws the
	 * location.
	 */
	private void toggleLocationListener() {
		useGps = !useGps;
		if (useGps)
			checkIfEnableLocationListener();
		else
			checkIfDisableLocationListener();
		showLocation();
	}

	/**
	 * Shows the location and its state. With GPS on and an unreliable fix, the search animation
	 * starts unless it is already running, which is when stopLocationSearchAnimation is false. The
	 * text is cyan for the fixed location, red for a poor fix and the default colour otherwise.
	 * Without GPS it is white on dark blue.
	 */
	private void showLocation() {

		if (useGps) {
			if (settings.getGpsLocation().isReliable(ctx)) {
				itbGpsInsert.setImageLeft(R.drawable.gps_search_2);
				stopLocationSearchAnimation = true;
			} else {
				if (stopLocationSearchAnimation) {
					setLocationSearchTimer();
				}
			}

		} else {
			itbGpsInsert.setImageLeft(R.drawable.map_pin_yellow);
			stopLocationSearchAnimation = true;
		}

		Coordinate coord = observation.getLocation();
		int code = settings.getGrid();
		tvFirstOrdinate.setVisibility(View.VISIBLE);
		tvSecondOrdinate.setVisibility(View.VISIBLE);
		tvFirstOrdinate.setText(coord.getFirstOrdinateRepresentation(ctx, code));
		tvSecondOrdinate.setText(coord.getSecondOrdinateRepresentation(ctx, code));
		tvAccuracy.setText(coord.getAccuracyRepresentation(ctx));
		
		if (useGps) {
			int textColor;
			if (observation.getLocation().equals(settings.getFixedLocation())) {
				textColor = Color.CYAN;
			} else {
				textColor = locationOk(observation) ? defaultTextColor : Color.RED;
			}
			llLocation.setBackground(defaultTextBackgroundDrawable);
			tvSecondOrdinate.setTextColor(textColor);
			tvSecondOrdinate.setBackground(defaultTextBackgroundDrawable);
			tvFirstOrdinate.setTextColor(textColor);
			tvFirstOrdinate.setBackground(defaultTextBackgroundDrawable);
			tvAccuracy.setTextColor(textColor);
			tvAccuracy.setBackground(defaultTextBackgroundDrawable);
			
		} else {
			llLocation.setBackgroundResource(R.color.darkblue);
			tvSecondOrdinate.setTextColor(Color.WHITE);
			tvSecondOrdinate.setBackgroundResource(R.color.darkblue);
			tvFirstOrdinate.setTextColor(Color.WHITE);
			tvFirstOrdinate.setBackgroundResource(R.color.darkblue);
			tvAccuracy.setTextColor(Color.WHITE);
			tvAccuracy.setBackgroundResource(R.color.darkblue);
		}
		
		// In GPS mode a poor fix hides the coordinates and shows "location uncertain". With GPS
		// off, or on the fixed location, the label reads "fixed location".
		if (!observation.getLocation().equals(settings.getFixedLocation()) && useGps) {
			if (!locationOk(observation)) {
				tvSecondOrdinate.setVisibility(View.GONE);
				tvFirstOrdinate.setVisibility(View.GONE);
				tvAccuracy.setText(R.string.LOCATION_UNCERTAIN);
			}
		} else {
			tvAccuracy.setVisibility(View.VISIBLE);
			tvAccuracy.setText(R.string.FIXED_LOCATION);
		}

		checkAllowSave();
	}

	/**
	 * A fix is good when its accuracy value is no greater than the allowed deviation and it is
	 * reliable. Example: accuracy 25 with a maximum of 50 passes.
	 */
	private boolean locationOk(Observation observation) {
		return observation.getLocation().getAccuracy() <= settings.getMaxDeviation() && observation.getLocation().isReliable(ctx);
	}

	/**
	 * Save is enabled only when the location is reliable, GPS is off or the record is being
	 * edited, the observation is valid, and all four spinners have a selection. The context is
	 * attached first because the observation may have just come back from a parcel.
	 */
	private void checkAllowSave() {
		observation.setCtx(ctx);
		boolean allowSave = (observation.getLocation().isReliable(ctx) || !useGps || currentInsertUpdateMode == MODE_UPDATE) && // 
				observation.isValid(!useGps) && //
				spActivity.getSelectedItem() != null && //
				spLifeStage.getSelectedItem() != null && //
				spMethod.getSelectedItem() != null && //
				spCountMethod.getSelectedItem() != null;
		btSave.setEnabled(allowSave);
		btSave.setActive(allowSave);
	}

	private void chooseHost() {

		RegionSet regionSetHost = settings.getLastUsedRegionSet(4);
		Intent intent = new Intent(this, SelectSpeciesActivity.class);
		// modus 4 and slot 4 mark this as a host pick, kept apart from the main species pick.
		intent.putExtra("modus", 4);
		intent.putExtra("region_set_hash", regionSetHost.getHash());
		startActivityForResult(intent, CHOOSE_HOST);

	}

	private void clearHost() {
		observation.setHostSpeciesId(0);
		observation.setHostRegionList("");
		btHost.setText(R.string.SELECT_SPECIES);
	}

	private void chooseSpecies() {

		Intent intent = new Intent(this, SelectSpeciesActivity.class);
		F.debugLog(ctx, "chooseSpecies initialRegionSet", initialRegionSet.toString());
		F.debugLog(ctx, "chooseSpecies initialRegionSet.getHash()", initialRegionSet.getHash());
		intent.putExtra("region_set_hash", initialRegionSet.getHash());
		startActivityForResult(intent, CHOOSE_SPECIES);
	}

	/**
	 * Shows the stored count. In BMP mode, a chosen species whose standard activity has
	 * numberAlwaysOne forces the count to 1 and disables the number, plus and minus buttons;
	 * otherwise they are enabled.
	 */
	private void setNumberButtons() {
		btNumber.setText(Integer.toString(observation.getNumber()));
		StandardActivity stdAct = null;
		if (useBMP) {
			stdAct = StandardActivity.getStandardActivity(ctx, observation.getSpeciesId());
		}
			
		if (observation.getSpeciesId() > 0 && stdAct != null && stdAct.getNumberAlwaysOne()) {
			observation.setNumber(1);
			btNumber.setText("1");
			btNumber.setEnabled(false);
			btMinus.setEnabled(false);
			btPlus.setEnabled(false);
		} else {
			btNumber.setEnabled(true);
			btMinus.setEnabled(true);
			btPlus.setEnabled(true);
		}

		btNumber.setPadding(20, 0, 0, 0);

	}

	/**
	 * Fills the spinner with the group's activity names and selects the current one by name, or
	 * nothing when the id is unknown.
	 */
	private void setActivities() {
		Activity activity = Activity.getActivityById(ctx, observation.getActivityId());
		String[] names = Activity.getActivityNames(ctx, observation.getSpeciesGroupId(), false, useBMP);
		spActivity.setData(names, activity == null ? "" : activity.getName());
	}

	private void setLifeStages() {
		LifeStage lifeStage = LifeStage.getLifeStageById(ctx, observation.getLifeStageId());
		String[] names = LifeStage.getLifeStageNames(ctx, observation.getSpeciesGroupId(), false);
		spLifeStage.setData(names, lifeStage == null ? "" : lifeStage.getName());
	}

	private void setMethods() {
		Method method = Method.getMethodById(ctx, observation.getMethodId());
		String[] names = Method.getMethodNames(ctx, observation.getSpeciesGroupId(), false);
		spMethod.setData(names, method == null ? "" : method.getName());
	}

	/**
	 * Count methods come from lookup list 3 and do not depend on the species group.
	 */
	private void setCountMethods() {
		Lookup countMethod = Lookup.getLookupById(ctx, 3, observation.getCountMethodId());
		String[] names = Lookup.getLookups(ctx, 3);
		spCountMethod.setData(names, countMethod.getName());
	}

	/**
	 * Only "M" and "F" highlight a button; "U" and any other value clear both.
	 */
	private void setGenders() {
		String genderName = observation.getGender().getGenderAbbreviation();
		switch (genderName) {
		case "M":
			btGenderMale.setSelected(true);
			btGenderFemale.setSelected(false);
			break;
		case "F":
			btGenderMale.setSelected(false);
			btGenderFemale.setSelected(true);
			break;
		case "U":
		default:
			btGenderMale.setSelected(false);
			btGenderFemale.setSelected(false);
		}

	}

	/**
	 * Mode 0 adds 1, 1 subtracts 1, 2 and 3 add or subtract the counter value, 4 multiplies by ten
	 * and 5 divides by ten with integer division. An empty field counts as 0. Example: 7 with
	 * counter 5, volume up gives 12, long-press plus gives 120, long-press minus gives 12. A
	 * locked BMP count never changes. Negative results are possible here and are caught in preSave
	 * by validAbundance.
	 */
	private void changeNumber(int m) {
		StandardActivity stdAct = null;
		if (useBMP) {
			stdAct = StandardActivity.getStandardActivity(ctx, observation.getSpeciesId());
		}
		
		if (stdAct != null && stdAct.getNumberAlwaysOne()) {
			return;
		}
		
		int individualDistance = settings.getCounterValue();

		if (btNumber.getText().length() == 0) {
			btNumber.setText("0");
		}
		int number = F.toIntSafe(btNumber.getText());

		switch (m) {
		case 1: // minus 1
			number--;
			break;
		case 0: // plus 1
			number++;
			break;
		case 2: // plus individual distance
			number += individualDistance;
			break;
		case 3: // min individual distance
			number -= individualDistance;
			break;
		case 4: // times 10
			number *= 10;
			break;
		case 5: // divide by 10
			number /= 10;
			break;
		}

		observation.setNumber(number);
		btNumber.setText(Integer.toString(observation.getNumber()));
	}

	/**
	 * preSave also returns false when it has opened the breeding-code popup, and the BREEDING_CODE
	 * result then saves.
	 */
	public void saveObservation() {
		if (preSave()) {
			if (performSave()) {
				postSave();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private boolean preSave() {
		F.debugLog(ctx, "presave activityId", observation.getActivityId());

		// New entries are stamped with the current date and time unless a time was fixed or the
		// record is a copy.
		if (currentInsertUpdateMode == MODE_INSERT && !hasFixedDateTime && !copying) {
			observation.setDate(Constants.dateFormatDate.format(F.today()));
			observation.setTime(Constants.dateFormatTimeWithSeconds.format(F.today()));
		}

		if (!F.validDate(observation.getDate())) {
			ToastCompat.makeText(ctx, getString(R.string.INVALID_DATE) + ": " + observation.getDate(), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (!F.validTime(observation.getTime())) {
			ToastCompat.makeText(ctx, getString(R.string.INVALID_TIME) + ": " + observation.getTime(), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (!F.validAbundance(observation.getNumber())) {
			ToastCompat.makeText(ctx, getString(R.string.INVALID_ABUNDANCE) + ": " + observation.getNumber(), Toast.LENGTH_SHORT).show();
			return false;
		}

		// Kept in a field because the BREEDING_CODE result needs it to interpret the popup's
		// answer.
		specialSpeciesTextId = F.getSpecialBreedSpeciesText(ctx, observation.getSpeciesId(), observation.getSpeciesGroupId(), observation.getActivityId(), observation.getNumber());

		if (settings.useBmp() && settings.getPopupBreedingcode() && specialSpeciesTextId > 0) {
			Intent intent = new Intent(ctx, BreedingcodePopupActivity.class);
			intent.putExtra("text_id", specialSpeciesTextId);
			startActivityForResult(intent, BREEDING_CODE);
			return false;
		}
		return true;
	}
	
	/**
	 * A return value above 0 from save counts as success; true inserts and false updates. The
	 * feedback setting picks the alert: 1 shows a toast either way, 2 plays a sound, 3 vibrates
	 * for 200 ms and 4 speaks the species name, the last three only on success. The MediaPlayer
	 * releases itself when playback finishes.
	 */
	private boolean performSave() {
		boolean saved = observation.save(currentInsertUpdateMode == MODE_INSERT) > 0;

		switch (F.toIntSafe(settings.getInputAlert())) {
		case 1:
			ToastCompat.makeText(this, saved ? R.string.OBSERVATION_SAVED : R.string.NOT_SAVED, Toast.LENGTH_SHORT).show();
			break;
		case 2:
			if (saved) {
				MediaPlayer mp = MediaPlayer.create(this, R.raw.ok);
				if (mp != null) {
					mp.setOnCompletionListener(MediaPlayer::release);
					mp.start();
				}
			}
			break;
		case 3:
			if (saved) {
				Vibrator vibr = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				if (vibr != null) {
					vibr.vibrate(200);
				}
			}
			break;
		case 4:
			if (saved) {
				tts.speak(observation.getSpeciesNameLocal(), TextToSpeech.QUEUE_FLUSH, null);
			}
			break;
		}

		return saved;
	}

	private void postSave() {
		// The list is emptied before anything else, so files added during this entry now belong to
		// the saved record and are no longer deleted when leaving.
		multiMediaList = new ArrayList<>();
		new Thread(makeBackupRunnable).start();
		// In edit mode the saved observation goes back to the caller and the screen closes.
		if (currentInsertUpdateMode == MODE_UPDATE) {
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
			intent.putExtra("observation", observation);
			finish();
		} else {
			// For a new entry, a location taken from a photo is dropped and GPS switched back on.
			// Any other GPS-off state asks whether to turn GPS on, if that warning is enabled.
			if (!useGps && !settings.getDoPointCount()) {
				if (!hadFixedLocationBeforeAddPhoto && locationFixedByPhoto) {
					useGps = true;
					checkIfEnableLocationListener();
					observation.setLocation(new Coordinate());
					showLocation();
				} else {
					if (settings.getShowGpsWarning()) {
						Dialogs.confirmDialog(this, TURN_GPS_ON, R.string.QUESTION, R.string.TURN_GPS_ON);
					}
				}
			}
			// reset all before new entry
			locationFixedByPhoto = false;
			hasFixedDateTime = false;
			alreadyGotLocationFromPhoto = false;
			alreadyGotDateFromPhoto = false;
			Species observationSpecies = new Species(ctx);
			RegionSet observationRegionset = settings.getLastUsedRegionSet(1);
			// The species and region set carry over only when they were picked by hand and
			// remember-species is on. A region set that differs from the initial one, when the
			// initial set is not a general list, becomes the last used set.
			if (!identificationFromNia) {
				F.debugLog(ctx, "No identification From Nia");
				if (settings.rememberSpecies()) {
					observationSpecies = observation.getSpecies();
					observationRegionset = observation.getRegionSet();
				}
				if (!initialRegionSet.isGeneralList() && !observation.getRegionSet().equals(initialRegionSet)) {
					settings.setLastUsedRegionSet(observationRegionset, 1);
				}
			}
			
			// A fresh observation follows, with either the remembered species or none, and the
			// screen is redrawn for the next entry.
			initObservation();
			setObservationSpecies(observationRegionset, observationSpecies, observationSpecies);
			setScreenAsObservation();
			showImagesAndSounds();
			identificationFromNia = false;
		}
		scrollView.scrollTo(0, 0);
	}

	@Override
	public void onConfirmDialog(int dialogId, int whichButton) {
		switch (dialogId) {
		case TURN_GPS_ON:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				useGps = true;
				checkIfEnableLocationListener();
				observation.setLocation(new Coordinate());
				showLocation();
			}
			break;
		case CLOSE_WINDOW:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				// Confirming close deletes every media file added during this unsaved entry before
				// finishing.
				for (String filename : multiMediaList) {
					if (!new File(filename).delete()) {
						ToastCompat.makeText(ctx, R.string.DELETE_FAILED, Toast.LENGTH_SHORT).show();
					}
				}
				finish();
			}
			break;

		case ASK_DELETE_PHOTO:
		case ASK_DELETE_SOUND:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				// The same path serves photos and sounds, since mmFile holds whichever item was
				// picked.
				if (!new File(mmFile).delete()) {
					ToastCompat.makeText(ctx, R.string.NOT_ALL_FILES_DELETED, Toast.LENGTH_SHORT).show();
				}
				showImagesAndSounds();
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.observation_add, menu);
		F.setMenuItemsWhite(ctx, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId;
		// Only these two action-bar items are handled. Both become drawer menu ids so they share
		// one code path.
		if (item.getItemId() == R.id.soortgroep) {
			menuId = MENU_REGION_SET;
		} else if (item.getItemId() == android.R.id.home) {
			menuId = MENU_HOME;
		} else {
			return false;
		}
		return handleMenuClick(menuId);
	}

	/**
	 * Ignores items the drawer marks as disabled. After the BMP toggle, genders, activities and
	 * number buttons are redrawn and the drawer rebuilt so its label flips.
	 */
	private boolean handleMenuClick(int menuId) {
		if (NavDrawer.isMenuDisabled(navDrawerItems, menuId)) {
			return false;
		}
		switch (menuId) {
		case MENU_BMP:
			useBMP = !useBMP;
			setGenders();
			setActivities();
			setNumberButtons();
			initDrawer();
			break;
		case MENU_FIXEDLOCATION:
			if (settings.getFixedLocation().isValid(ctx)) {
				setFixedLocation();
			} else {
				ToastCompat.makeText(ctx, R.string.INVALID_COORD, Toast.LENGTH_SHORT).show();
			}
			break;
		case MENU_HOME:
			if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
				mDrawerLayout.closeDrawer(Gravity.START);
			} else {
				mDrawerLayout.openDrawer(Gravity.START);
			}
			
			break;
			
		case MENU_SETTINGS:
			Intent intent = new Intent(this, SpeciesGroupSettings.class);
			// Group settings open for the initial region set, not the observation's current
			// species.
			intent.putExtra("region_list_id", initialRegionSet.getRegionListId());
			intent.putExtra("species_group_id", initialRegionSet.getSpeciesGroupOrRegionListId());
			intent.putExtra("species_group_name", SpeciesGroup.getSpeciesGroup(ctx, initialRegionSet.getSpeciesGroupOrRegionListId()).toString());
			startActivityForResult(intent, SETTINGS);
			break;
			
		case MENU_REGION_SET:
			Intent intentSpecify = new Intent(this, SelectRegionSet.class);
			intentSpecify.putExtra("region_set_hash", observation.getRegionSetHash());
			intentSpecify.putExtra("modus", 1);
			startActivityForResult(intentSpecify, CHOOSE_REGION_SET);
			break;
		default:
			ToastCompat.makeText(this, menuId, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * The typed count is read first so the composition screen starts from the current number.
	 */
	private void doComposition() {
		observation.setNumber(F.toIntSafe(btNumber.getText()));
		Intent intent = new Intent(this, ObservationCompositionActivity.class);
		intent.putExtra("uuid", observation.getUuid());
		intent.putExtra("species_id", observation.getSpeciesId());
		intent.putExtra("species_group_id", observation.getSpeciesGroupId());
		intent.putExtra("number", observation.getNumber());
		intent.putExtra("activity_id", observation.getActivityId());
		intent.putExtra("life_stage_id", observation.getLifeStageId());
		intent.putExtra("gender", observation.getGender().getGenderAbbreviation());
		startActivityForResult(intent, COMPOSITION);
	}
	
	
	/** Runnable for getting the location name */
	final Runnable getLocationNameThread = new Runnable() {
		@Override
		public void run() {
			// Runs on a worker thread. The result goes through the locationName field and is shown
			// by `handler`, and an empty name becomes the "unknown area" text.
			String name = observation.getLocation().getLocationName(ctx);
			if (name.isEmpty()) {
				locationName = ctx.getString(R.string.UNKNOWN_AREA);
			} else {
				locationName = name;
			}
			handler.sendEmptyMessage(AREANAME);
		}
	};

	/** Handler for messages posted by the background threads */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AREANAME:
				ToastCompat.makeText(ctx, locationName, Toast.LENGTH_SHORT).show();
				break;
			case BACKUP_FAILED:
				ToastCompat.makeText(ctx, R.string.BACKUP_FAILED, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/** Runnable for making an encrypted backup */
	final Runnable makeBackupRunnable = new Runnable() {
		@Override
		public void run() {
			// Only a failed backup is reported; success is silent.
			if (!F.encryptedBackup(ctx)) {
				handler.sendEmptyMessage(BACKUP_FAILED);
			}

		}
	};

	/**
	 * Swaps the GPS icon every 250 ms until stopLocationSearchAnimation is set, which showLocation
	 * does on a reliable fix or with GPS off, and onDestroy does on exit.
	 */
	protected void setLocationSearchTimer() {
		stopLocationSearchAnimation = false;
		final Runnable locationTask = new Runnable() {
			@Override
			public void run() {
				runNextLocationSearchTask();
				if (!stopLocationSearchAnimation) {
					taskHandler.postDelayed(this, 250);
				}
			}
		};
		taskHandler.postDelayed(locationTask, 250);
	}

	/**
	 * Index 1 shows gps_search_0, 2 shows gps_search_1 and 3 shows gps_search_2, then it wraps
	 * back to 1.
	 */
	protected void runNextLocationSearchTask() {
		if (!stopLocationSearchAnimation) {
			iLocationSearchIndex++;
			if (iLocationSearchIndex > 3) {
				iLocationSearchIndex = 1;
			}
			int mIcon = R.drawable.gps_search_0;
			switch (iLocationSearchIndex) {
			case 2:
				mIcon = R.drawable.gps_search_1;
				break;
			case 3:
				mIcon = R.drawable.gps_search_2;
				break;
			}
			itbGpsInsert.setImageLeft(mIcon);
		}

	}

	/**
	 * Ticks every second to blink the indicator, or hide it once transect and point count are both
	 * off. It also checks whether a timed point count has run out.
	 */
	protected void setTransectTimer() {
		stopTransectTimer = false;
		final Runnable transectTask = new Runnable() {
			@Override
			public void run() {
				if (settings.getDoTransect() || settings.getDoPointCount()) {
					ivTransectInd.setVisibility(View.VISIBLE);
					showTransectIcon = !showTransectIcon;
					int icon = R.drawable.transparant;
					if (showTransectIcon) {
						icon = R.drawable.circle_red;
					}
					ivTransectInd.setImageResource(icon);
				} else {
					ivTransectInd.setVisibility(View.GONE);
				}

				if (settings.getDoPointCountMinutes() > 0) {
					// A count has run out when now minus its length is more than 2 s past the
					// start. Example: 5 minutes fire 302 s after the start. Negating the minutes
					// makes the check above fail on later ticks, so the ready notice appears once.
					long endTimeInMins = settings.getDoPointCountMinutes() * 60000L;
					long currentTime = new Date().getTime();
					long startTime = currentTime - endTimeInMins;

					if (startTime > (settings.getDoPointCountStarttime() + 2000)) {
						// mark if its already done
						settings.setDoPointCountMinutes(settings.getDoPointCountMinutes() * -1);
						F.showTransectTimeReady(act);
					}
				}
				if (!stopTransectTimer) {
					taskHandler.postDelayed(this, 1000);
				}
			}
		};
		taskHandler.postDelayed(transectTask, 1000);
	}


	@Override
	public void onBackPressed() {

		/** Give warning when using back button */
		if ((observation.getSpeciesId() > 0 && !settings.rememberSpecies()) || multiMediaList.size() > 0) {
			Dialogs.confirmDialog(this, CLOSE_WINDOW, R.string.CLOSE_WINDOW, getString(R.string.CLOSE_WINDOW_SURE));
		} else {
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The typed count is stored into the observation before it is parcelled, so the number
		// survives recreation.
		observation.setNumber(F.toIntSafe(btNumber.getText()));
		savedInstanceState.putParcelable("observation", observation);
		savedInstanceState.putBoolean("useGps", useGps);
		savedInstanceState.putString("mmFile", mmFile);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		observation = savedInstanceState.getParcelable("observation");
		// has ctx of old instance
		if (observation != null) {
			observation.setCtx(ctx);
		}
		mmFile = savedInstanceState.getString("mmFile");
		useGps = savedInstanceState.getBoolean("useGps");

		// After restoring, the location and every widget are redrawn from the restored
		// observation.
		showLocation();
		setScreenAsObservation();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Setting the flags makes each loop skip its next reschedule; a callback already posted
		// still runs once.
		stopLocationSearchAnimation = true;
		stopTransectTimer = true;
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
	}

	@Override
	public void onInit(int status) {
		// The engine is checked only when spoken feedback (4) is chosen. A missing language, an
		// unsupported language or a failed start switches feedback back to 1 so no speech is
		// attempted.
		if (settings.getInputSpeechAlert() == 4) { // speak species
			if (status == TextToSpeech.SUCCESS) {
				Locale locale = Locale.getDefault();
				int res = tts.setLanguage(locale);

				switch (res) {
				case TextToSpeech.LANG_MISSING_DATA:
					ToastCompat.makeText(ctx, R.string.NO_TTS, Toast.LENGTH_LONG).show();
					F.debugLog(ctx, "TTS is not supported");
					settings.setInputSpeechAlert(1);
					break;
				case TextToSpeech.LANG_NOT_SUPPORTED:
					ToastCompat.makeText(ctx, getString(R.string.NO_TTS_LANGUAGE).replace("{LANG}", locale.toString()), Toast.LENGTH_LONG).show();
					F.debugLog(ctx, "TTS is not supported for language " + locale);
					settings.setInputSpeechAlert(1);
					break;
				}
			} else {
				// Initialization failed.
				ToastCompat.makeText(this, "TTS initialization Failed", Toast.LENGTH_LONG).show();
				F.debugLog(ctx, "TTS initialization Failed");
				settings.setInputSpeechAlert(1);
			}
		}
	}

	@Override
	public void handleGpsChanged() {
		// Only new entries in GPS mode follow the fix, and invalid or missing fixes are ignored so
		// the last good location stays.
		if (useGps && currentInsertUpdateMode == MODE_INSERT) {
			Coordinate mLocation = getGpsLocation();
			if (mLocation == null || !mLocation.isValid(ctx)) {
				return;
			}
			observation.setLocation(mLocation);
			observation.setObserverLocation(mLocation);
			showLocation();
		}
	}
	
	public void initSpeech() {

	}

}
