/*
 * Robolectric tests of the observation input screen and its detail screens, each run against the
 * stub server. The static helpers are shared with other test classes: openInput reaches the input
 * screen from the start screen, pickSpecies and choose search and select a species, switchList
 * changes the species list through the menu, and stored reads the first saved observation from
 * ObservationDB. The tests cover saving with number, gender, activity and remarks; the date,
 * extra-info and composition screens; refusals; list switching; the breeding-code popup; editing
 * and copying; and shared media.
 */
package org.briletia.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yalantis.ucrop.UCropActivity;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.StartActivity;
import org.briletia.TestSupport;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.classes.Observation;
import org.briletia.classes.SpecialSpecies;
import org.briletia.classes.Species;
import org.briletia.database.ObservationDB;
import org.briletia.location.MapJobsTest;
import org.briletia.observationoverview.ObservationsOverviewActivity;
import org.briletia.observationoverview.ShowObservationInfoActivity;
import org.briletia.settings.SelectRegionSet;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;
import org.briletia.views.MyImageTextButton;
import org.briletia.views.MySpinner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ObservationInputTest {

    /**
     * All screens and ObservationDB reads in this class use the test context.
     */
    private final Context ctx = TestSupport.ctx();

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.ready();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** The input screen from the start screen's tile, with the GPS fix taken up. */
    public static ObservationInputActivity openInput() throws Exception {
        StartActivity start = TestSupport.startScreen();
        start.findViewById(R.id.btAdd).performClick();
        ObservationInputActivity input = TestSupport.next(start);
        // 1.1 s of main-looper time lets the delayed work that takes up the GPS fix run. After 25
        // s, as saveIsRefused shows, the fix counts as too old.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        return input;
    }

    /** Searches by part of a name and picks the species of that name from the list. */
    static void pickSpecies(ObservationInputActivity input, String search, String name) throws Exception {
        input.findViewById(R.id.btSpecies).performClick();
        SelectSpeciesActivity select = TestSupport.next(input);
        choose(select, search, name);
        TestSupport.answer(input, select);
    }

    static void choose(SelectSpeciesActivity select, String search, String name) {
        ((EditText) select.findViewById(R.id.tvFilter)).setText(search);
        // Setting the filter text alone does not filter; 600 ms of looper time lets the filtering
        // run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ListView list = select.findViewById(R.id.specieslist);
        // A one-element array holds the index because the lambda cannot assign a local variable.
        int[] at = {-1};
        assertTrue(TestSupport.waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (name.equals(((Species) list.getItemAtPosition(i)).getNameLocal())) at[0] = i;
            }
            // The poll ends only when the name is in the list and fewer than five items are left,
            // meaning the filter has been applied. If the name appears more than once, the last
            // matching index is used.
            return at[0] >= 0 && list.getCount() < 5;
        }, 5000));
        list.performItemClick(null, at[0], 0);
    }

    /** The list switch of a screen's menu, choosing the list whose name starts with the given text. */
    public static SelectOptionActivity switchList(Activity screen, String listName) throws Exception {
        // The soortgroep menu item opens SelectRegionSet, which in turn opens SelectOptionActivity
        // with one button per list.
        shadowOf(screen).clickMenuItem(R.id.soortgroep);
        SelectRegionSet chooser = TestSupport.next(screen);
        SelectOptionActivity options = TestSupport.next(chooser);
        LinearLayout buttons = options.findViewById(R.id.llMain);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Every button whose text starts with listName is clicked, not only the first one.
            if (((MyImageTextButton) buttons.getChildAt(i)).getText().startsWith(listName)) buttons.getChildAt(i).performClick();
        }
        // Results are handed back in reverse order of opening: options to the chooser, then the
        // chooser to the screen.
        TestSupport.answer(chooser, options);
        TestSupport.answer(screen, chooser);
        return options;
    }

    /** The colour at the middle of a button's left edge, as drawn. */
    private static int edge(View button) {
        // The view must already be laid out; with a width or height of 0, createBitmap throws
        // IllegalArgumentException.
        Bitmap b = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(b));
        // The sample is taken at x = 1 on the vertical middle of the left edge.
        return b.getPixel(1, button.getHeight() / 2);
    }

    public static Observation stored(Context ctx) {
        // The cursor is closed by try-with-resources, and the assertion fails when no observation
        // is stored.
        try (Cursor c = new ObservationDB(ctx).observationsCursor(false, true)) {
            assertTrue(c.moveToFirst());
            return new Observation(ctx, c);
        }
    }

    /**
     * The Config gives a 360×1100 dp screen, and native graphics draw real pixels for the
     * screenshot below.
     */
    @Test
    @Config(qualifiers = "w360dp-h1100dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addObservationFromStartScreen() throws Exception {
        ObservationInputActivity input = openInput();
        pickSpecies(input, "blackb", "Common Blackbird");
        assertEquals("Common Blackbird", ((MyImageTextButton) input.findViewById(R.id.btSpecies)).getText());

        input.findViewById(R.id.btNumber).performClick();
        NumberSliderActivity slider = TestSupport.next(input);
        // A new observation starts with the number 1 on the slider.
        assertEquals("1", ((EditText) slider.findViewById(R.id.btNumber)).getText().toString());
        ((EditText) slider.findViewById(R.id.btNumber)).setText("12");
        slider.findViewById(R.id.btOk).performClick();
        TestSupport.answer(input, slider);
        // The plus button raises the 12 from the slider to the 13 that is asserted after saving.
        input.findViewById(R.id.btPlus).performClick();
        input.findViewById(R.id.btGenderFemale).performClick();
        MySpinner activity = input.findViewById(R.id.spActivity);
        activity.setSelection(1);
        String activityName = (String) activity.getSelectedItem();

        input.findViewById(R.id.btRemarks).performClick();
        InfoTextActivity remarks = TestSupport.next(input);
        ((EditText) remarks.findViewById(R.id.etInfo)).setText("in the garden");
        remarks.findViewById(R.id.btOk).performClick();
        TestSupport.answer(input, remarks);
        MapJobsTest.shot(input, "input-observation");

        // Saving shows a toast, and the asserted fields come from the stored row, not from the
        // screen.
        input.findViewById(R.id.btSave).performClick();
        assertEquals(ctx.getString(R.string.OBSERVATION_SAVED), ShadowToast.getTextOfLatestToast());
        Observation saved = stored(ctx);
        assertEquals(3, saved.getSpeciesId());
        assertEquals(13, saved.getNumber());
        assertEquals("F", saved.getGender().getGenderAbbreviation());
        assertEquals(activityName, org.briletia.classes.Activity.getActivityById(ctx, saved.getActivityId()).getName());
        assertEquals("in the garden", saved.getRemarks());
        assertEquals(52.091, saved.getLocation().getLatitude(), 1e-6);
        // the screen is ready for the next one
        assertEquals("1", ((MyImageTextButton) input.findViewById(R.id.btNumber)).getText());
    }

    /** Date, extra info and the group composition each hand their part back before the save. */
    @Test
    public void detailScreensFillTheObservation() throws Exception {
        ObservationInputActivity input = openInput();
        pickSpecies(input, "robin", "European Robin");

        input.findViewById(R.id.btAdjustTime).performClick();
        DateTimeActivity dateTime = TestSupport.next(input);
        dateTime.findViewById(R.id.btDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 counted from 0 is May, which gives the stored "2024-05-01".
        picker.updateDate(2024, 4, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        dateTime.findViewById(R.id.btOk).performClick();
        TestSupport.answer(input, dateTime);

        input.findViewById(R.id.btAdjustLock).performClick();
        ObservationExtraInfoActivity extra = TestSupport.next(input);
        extra.findViewById(R.id.cbEscape).performClick();
        extra.findViewById(R.id.cbObscure).performClick();
        extra.findViewById(R.id.btOk).performClick();
        TestSupport.answer(input, extra);

        input.findViewById(R.id.btAdjustComposition).performClick();
        ObservationCompositionActivity composition = TestSupport.next(input);
        ((EditText) composition.findViewById(R.id.etAantal01)).setText("3");
        // Plus adds a second composition row, etAantal02; together with 3 in the first row the
        // heading totals 7.
        composition.findViewById(R.id.btPlus).performClick();
        ((EditText) composition.findViewById(R.id.etAantal02)).setText("4");
        assertEquals(ctx.getString(R.string.COMPOSITION) + " (7 " + ctx.getString(R.string.OF) + " 1)",
                ((TextView) composition.findViewById(R.id.tvKop)).getText().toString());
        composition.findViewById(R.id.btOk).performClick();
        TestSupport.answer(input, composition);
        // Handing back the composition replaces the input number with the total of 7.
        assertEquals("7", ((MyImageTextButton) input.findViewById(R.id.btNumber)).getText());

        input.findViewById(R.id.btSave).performClick();
        Observation saved = stored(ctx);
        assertEquals(7, saved.getNumber());
        assertEquals("2024-05-01", saved.getDate());
        assertTrue(saved.isEscape() && saved.isObscured());
        try (Cursor rows = new ObservationDB(ctx).getComposition(saved.getUuid())) {
            // Each filled composition row is stored under the observation's uuid, so there are two
            // rows.
            assertEquals(2, rows.getCount());
        }
    }

    /** No species, then a fix grown old: the save stays refused, each time with its message. */
    @Test
    public void saveIsRefusedWithoutSpeciesOrReliableLocation() throws Exception {
        ObservationInputActivity input = openInput();
        View save = input.findViewById(R.id.btSave);
        // Save starts disabled, and the composition screen refuses to open until a species is
        // chosen.
        assertFalse(save.isEnabled());
        input.findViewById(R.id.btAdjustComposition).performClick();
        assertEquals(ctx.getString(R.string.FIRST_SELECT_SPECIES), ShadowToast.getTextOfLatestToast());

        pickSpecies(input, "robin", "European Robin");
        assertTrue(save.isEnabled());
        // 25 s of looper time makes the GPS fix too old. Save is disabled again and tvAccuracy
        // shows the uncertainty text.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertFalse(save.isEnabled());
        assertEquals(ctx.getString(R.string.LOCATION_UNCERTAIN), ((TextView) input.findViewById(R.id.tvAccuracy)).getText().toString());
        assertEquals(0, new ObservationDB(ctx).countObservations());
    }

    /** The list switch of the input menu drops a species of the other list; the one of the species list picks in it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void regionSetSwitches() throws Exception {
        // A second region set, 102, is downloaded so that the list switch has another list to
        // offer.
        TestSupport.downloadRegionSet("NL", 102);
        ObservationInputActivity input = openInput();
        pickSpecies(input, "fox", "Red Fox");
        // Switching to Birds clears the Red Fox: the species button shows the list name and save
        // is disabled.
        switchList(input, "Birds");
        assertEquals(101, new Settings(ctx).getLastUsedRegionSet(1).getRegionListId());
        assertTrue(((MyImageTextButton) input.findViewById(R.id.btSpecies)).getText().startsWith("Birds"));
        assertFalse(input.findViewById(R.id.btSave).isEnabled());

        input.findViewById(R.id.btSpecies).performClick();
        SelectSpeciesActivity select = TestSupport.next(input);
        LinearLayout buttons = switchList(select, "Mammals").findViewById(R.id.llMain);
        Set<Integer> edges = new HashSet<>();                      // the current list, Birds, stands out
        for (int i = 0; i < buttons.getChildCount(); i++) edges.add(edge(buttons.getChildAt(i)));
        // Exactly two distinct edge colours means one button, the current list, is drawn
        // differently from all the others.
        assertEquals(2, edges.size());
        choose(select, "hedge", "European Hedgehog");
        TestSupport.answer(input, select);
        input.findViewById(R.id.btSave).performClick();
        // The hedgehog chosen after the switch is saved with species 101 in region set 102.
        assertEquals(101, stored(ctx).getSpeciesId());
        assertEquals(102, stored(ctx).getRegionSet().getRegionListId());
    }

    /** A special bird in its season opens the breeding-code popup; its activity is saved. */
    @Test
    public void breedingCodePopupForSpecialSpecies() throws Exception {
        // The static specialSpeciesList is replaced by reflection for this test and set back to
        // null in finally, so that no other test sees the entry.
        Field special = F.class.getDeclaredField("specialSpeciesList");
        special.setAccessible(true);
        special.set(null, new ArrayList<>(Collections.singletonList(new SpecialSpecies(1, 1, 366, 1))));
        try {
            new Settings(ctx).setPopupBreedingcode(true);
            // use_bmp is written straight into the preferences; apply updates the in-memory values
            // at once, so the input screen opened next reads it.
            ctx.getSharedPreferences(Settings.SETTINGS, Context.MODE_PRIVATE).edit().putBoolean("use_bmp", true).apply();
            ObservationInputActivity input = openInput();
            pickSpecies(input, "great t", "Great Tit");
            ((MySpinner) input.findViewById(R.id.spActivity)).setSelection(0);   // "unknown" instead of its usual "singing"
            ShadowLooper.idleMainLooper();
            input.findViewById(R.id.btSave).performClick();
            // Saving does not store the observation at once; the popup opens first.
            BreedingcodePopupActivity popup = TestSupport.next(input);
            MySpinner activities = popup.findViewById(R.id.spActivity);
            activities.setSelection(1);
            String chosen = (String) activities.getSelectedItem();
            popup.findViewById(R.id.btOk).performClick();
            TestSupport.answer(input, popup);
            // The stored activity is the one chosen in the popup, not the one chosen on the input
            // screen.
            assertEquals(chosen, org.briletia.classes.Activity.getActivityById(ctx, stored(ctx).getActivityId()).getName());
        } finally {
            special.set(null, null);
        }
    }

    /** The details screen opens a stored observation for editing, and a copy of it as a new one. */
    @Test
    public void editAndCopyStoredObservation() throws Exception {
        // Today's date serves as the tag of the day group in the overview, and the observation id
        // as the tag of its row.
        String today = Constants.dateFormatDate.format(F.today());
        Observation original = TestSupport.saveObservation(1, today, 52.09, 5.12);
        original.setLocationName("Utrecht");
        ObservationsOverviewActivity overview = Robolectric.buildActivity(ObservationsOverviewActivity.class).setup().get();
        View list = overview.getWindow().getDecorView();
        // The day is clicked to expand it before the observation's row can be found by its id tag
        // and clicked.
        list.findViewWithTag(today).performClick();
        list.findViewWithTag(String.valueOf(original.getId())).performClick();
        ShowObservationInfoActivity info = TestSupport.next(overview);

        ((ListView) info.findViewById(R.id.list_slidermenu)).performItemClick(null, 0, 0);   // edit
        ObservationInputActivity edit = TestSupport.next(info);
        assertEquals(" " + ctx.getString(R.string.EDIT_OBSERVATION), edit.getActionBar().getTitle());
        // The saved number 1 is raised to 2 before saving the edit.
        edit.findViewById(R.id.btPlus).performClick();
        edit.findViewById(R.id.btSave).performClick();
        assertTrue(edit.isFinishing());
        Observation edited = new ObservationDB(ctx).getObservation(original.getId());
        assertEquals(2, edited.getNumber());
        assertEquals("Utrecht", edited.getLocationName());

        // The edit screen's start is consumed here, so next() on the overview below returns the
        // copy screen.
        shadowOf(info).getNextStartedActivityForResult();   // the edit screen, done
        ((ListView) info.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 0);   // copy
        // The copy choice goes back as the info screen's result, and the overview then starts the
        // input screen for the copy.
        TestSupport.answer(overview, info);
        ObservationInputActivity copy = TestSupport.next(overview);
        assertEquals(" " + ctx.getString(R.string.COPY_OBSERVATION), copy.getActionBar().getTitle());
        copy.findViewById(R.id.btSave).performClick();
        // The copy is saved as a new observation beside the original, making two, and it carries
        // today's date.
        assertEquals(2, new ObservationDB(ctx).countObservations());
        assertEquals(today, stored(ctx).getDate());
    }

    /** Android types a share of a photo and a sound as any type; each file is stored with its own bytes. */
    @Test
    public void sharedPhotosAndSoundArriveInNewObservation() throws Exception {
        // The jpg and wav extensions are registered so that the shared files resolve to image and
        // audio types.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        ArrayList<android.net.Uri> shared = new ArrayList<>();
        // Bitmaps of 1600×1200 and 400×300 give JPEGs of different byte sizes, which the length
        // check at the end relies on.
        for (int size : new int[]{1600, 400}) {
            File photo = new File(ctx.getCacheDir(), "heron" + size + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(size, size * 3 / 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shared.add(F.uriFromFile(ctx, photo));
        }
        File sound = new File(ctx.getCacheDir(), "call.wav");
        try (FileOutputStream out = new FileOutputStream(sound)) {
            // Five bytes starting with "RIFF" make up the sound file.
            out.write(new byte[]{'R', 'I', 'F', 'F', 0});
        }
        shared.add(F.uriFromFile(ctx, sound));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").setPackage(ctx.getPackageName())
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        // The package manager must route this share to StartActivity.
        assertEquals(StartActivity.class.getName(), ctx.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, share).setup().get();
        // StartActivity first starts another activity for a result, and this answers it with
        // RESULT_OK before the input screen opens.
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ObservationInputActivity input = TestSupport.next(start);
        // Each shared photo opens a UCropActivity in turn, and each result is handed back to the
        // input screen.
        for (int photo = 0; photo < 2; photo++) {
            UCropActivity crop = TestSupport.next(input);
            TestSupport.answer(input, crop);
        }
        // llMM holds three entries: the two photos and the sound.
        assertEquals(3, ((LinearLayout) input.findViewById(R.id.llMM)).getChildCount());

        pickSpecies(input, "heron", "Grey Heron");
        input.findViewById(R.id.btSave).performClick();
        String uuid = stored(ctx).getUuid();
        File[] photos = new File(F.getDir(ctx, "photo")).listFiles((d, name) -> name.startsWith(uuid));
        assertEquals(2, photos.length);
        // Different lengths show that each photo was stored with its own bytes.
        assertTrue(photos[0].length() != photos[1].length());
        assertEquals(1, new File(F.getDir(ctx, "sound")).list((d, name) -> name.startsWith(uuid)).length);
    }
}
