/*
 * Exercises speech input through the speech screen using Robolectric's shadow recognizer. Each
 * test taps the microphone, has the shadow deliver a list of recognition alternatives, and then
 * checks the saved observation and the screen. The tests cover counting, editing and deleting a
 * saved observation, speaking a user-defined alias, and choosing between several matching species.
 * The last test calls the parser that the screen relies on directly. setUp registers a recognition
 * service and gives every media source a short fixed length, and the helpers speechScreen and say
 * carry each test from the start screen to delivered results.
 */
package org.briletia.speech;

import static org.briletia.input.ObservationInputTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Observation;
import org.briletia.classes.Species;
import org.briletia.database.ObservationDB;
import org.briletia.input.ObservationInputActivity;
import org.briletia.settings.Settings;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Speech input from the start screen: results reach the screen through android.speech as a recognizer gives them. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * db is used only to count saved observations after each utterance.
     */
    private final Context ctx = TestSupport.ctx();
    private final ObservationDB db = new ObservationDB(ctx);

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.ready();
        new Settings(ctx).setSpeechLanguageIso("en");
        // A package offering the RecognitionService interface is registered, so a query for
        // recognition services finds one.
        ComponentName service = new ComponentName("org.example.asr", "org.example.asr.RecognizerService");
        shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(ctx.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // Every media source reports a length of 300 ms and no preparation delay, so any sound the
        // screen plays can be prepared and can finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * The speech button leads through one intermediate activity, so two next steps are needed to
     * reach the SpeechActivity.
     */
    private static SpeechActivity speechScreen() throws Exception {
        Activity start = TestSupport.startScreen();
        start.findViewById(R.id.btSpeech).performClick();
        return TestSupport.next(TestSupport.next(start));
    }

    /** Taps the microphone; the recognizer answers with these alternatives. */
    private static void say(SpeechActivity speech, String... alternatives) {
        // The tap has the screen create and start its recognizer. The shadow then fires onResults
        // on the most recently created recognizer, with the alternatives in the given order, as
        // android.speech would.
        speech.findViewById(R.id.ivSpeech).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(alternatives)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        TestSupport.waitFor(() -> true, 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void spokenObservationIsSavedThenCountedEditedAndDeleted() throws Exception {
        SpeechActivity speech = speechScreen();
        // The second alternative is a misheard variant. Only one observation results, with number
        // 3, male and singing, and the screen shows species 1 as Great Tit.
        say(speech, "three male great tit singing", "free male great tit singing");
        assertEquals(1, db.countObservations());
        Observation o = stored(ctx);
        assertEquals(1, o.getSpeciesId());
        assertEquals(3, o.getNumber());
        assertEquals("M", o.getGender().getGenderAbbreviation());
        assertEquals("singing", org.briletia.classes.Activity.getActivityById(ctx, o.getActivityId()).getName());
        assertEquals("Great Tit", text(speech, R.id.tvSpecies));

        // Plus one updates both the stored record and the shown number, from 3 to 4.
        speech.findViewById(R.id.btPlus1).performClick();
        assertEquals(4, stored(ctx).getNumber());
        assertEquals("4", text(speech, R.id.tvNumber));

        // Edit does not change the record here; it starts observation input and passes the saved
        // observation's id as observation_id.
        speech.findViewById(R.id.btEdit).performClick();
        Intent edit = shadowOf(speech).getNextStartedActivity();
        assertEquals(ObservationInputActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(o.getId(), edit.getIntExtra("observation_id", 0));

        speech.findViewById(R.id.btDelete).performClick();
        assertEquals(0, db.countObservations());
        assertFalse(speech.findViewById(R.id.btPlus1).isEnabled());

        // the same recognizer serves the next utterance
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        // Words that name no species save nothing. The result line shows the NOT_SAVED text
        // followed by the utterance.
        say(speech, "2 purple unicorns");
        assertEquals(0, db.countObservations());
        assertTrue(text(speech, R.id.tvResult).startsWith(ctx.getString(R.string.NOT_SAVED) + ": 2 purple unicorns"));
    }

    @Test
    public void spokenAliasIsRecognisedUntilRemoved() throws Exception {
        SpeechActivity speech = speechScreen();
        // The drawer item at position 2 opens the alias list, which starts with its empty-list
        // placeholder shown.
        ListView drawer = speech.findViewById(R.id.list_slidermenu);
        drawer.performItemClick(null, 2, 0);
        SpeechAliasListActivity aliases = TestSupport.next(speech);
        assertEquals(View.VISIBLE, aliases.findViewById(R.id.llNoAliases).getVisibility());

        shadowOf(aliases).clickMenuItem(R.id.add);
        SpeechAliasAddActivity add = TestSupport.next(aliases);
        add.findViewById(R.id.btSpecies).performClick();
        Activity select = TestSupport.next(add);
        ListView species = select.findViewById(R.id.specieslist);
        // The species list is polled for up to 10 s until it has entries, and only then searched
        // for species id 3.
        TestSupport.waitFor(() -> species.getAdapter() != null && species.getAdapter().getCount() > 0, 10000);
        for (int i = 0; i < species.getAdapter().getCount(); i++) {
            if (((Species) species.getAdapter().getItem(i)).getSpeciesId() == 3) species.performItemClick(null, i, 0);
        }
        TestSupport.answer(add, select);
        ((EditText) add.findViewById(R.id.etAlias)).setText("Black Bird");
        add.findViewById(R.id.btOk).performClick();
        TestSupport.answer(aliases, add);
        LinearLayout lines = aliases.findViewById(R.id.llMain);
        assertEquals(1, lines.getChildCount());
        assertEquals("black bird", text(aliases, R.id.tvAlias));

        // The alias now works as a species name, giving species 3 with number 2.
        say(speech, "2 black bird");
        assertEquals(3, stored(ctx).getSpeciesId());
        assertEquals(2, stored(ctx).getNumber());

        // Deleting needs the confirming dialog's positive button. Afterwards the list is empty,
        // the placeholder is back, and the same utterance adds no observation, so the count stays
        // at 1.
        lines.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true, 0);
        assertEquals(0, lines.getChildCount());
        assertEquals(View.VISIBLE, aliases.findViewById(R.id.llNoAliases).getVisibility());
        say(speech, "2 black bird");
        assertEquals(1, db.countObservations());
    }

    @Test
    public void severalCandidatesAreOfferedToChooseFrom() throws Exception {
        SpeechActivity speech = speechScreen();
        // "tit" alone matches two species, so instead of saving, the screen starts
        // SelectOptionActivity for a result and passes both names under options.
        say(speech, "tit");
        Intent choose = shadowOf(speech).getNextStartedActivityForResult().intent;
        assertEquals(SelectOptionActivity.class.getName(), choose.getComponent().getClassName());
        ArrayList<String> options = choose.getStringArrayListExtra("options");
        assertEquals(2, options.size());
        // The test does not rely on the order of the options: it finds the index of the one
        // containing Blue and returns it as selected_index. That saves species 2 with number 1,
        // since no number was spoken.
        int blueTit = options.get(0).contains("Blue") ? 0 : 1;
        shadowOf(speech).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("selected_index", blueTit));
        assertEquals(2, stored(ctx).getSpeciesId());
        assertEquals(1, stored(ctx).getNumber());
    }

    /** Number (digits or words), gender and certainty words are taken out; what is left must be a species name. */
    @Test
    public void recognizerParsesNumberGenderCertaintyAndSpecies() {
        // This is the app's own SpeechRecognizer, named in full because
        // android.speech.SpeechRecognizer is imported. It is given the alternatives and a
        // coordinate and returns the observations they can mean.
        Coordinate here = new Coordinate(52.09, 5.12, 5);
        ArrayList<Observation> found = new org.briletia.speech.SpeechRecognizer(ctx,
                new ArrayList<>(Arrays.asList("grey heron 12 flying over")), here).getPossibleObservations();
        assertEquals(1, found.size());
        assertEquals(14, found.get(0).getSpeciesId());
        assertEquals(12, found.get(0).getNumber());
        assertEquals("flying over", org.briletia.classes.Activity.getActivityById(ctx, found.get(0).getActivityId()).getName());

        String male = ctx.getString(R.string.GENDER_MALE).toLowerCase();
        String uncertain = ctx.getString(R.string.UNCERTAIN).toLowerCase();
        // The gender and certainty words come from string resources in lower case, so the test
        // follows the app's language. The unmatched first alternative yields nothing, and the
        // second gives mallard, species 12, with five read as 5, male and uncertain.
        found = new org.briletia.speech.SpeechRecognizer(ctx,
                new ArrayList<>(Arrays.asList("purple unicorn", uncertain + " five " + male + " mallard")), here).getPossibleObservations();
        assertEquals(1, found.size());
        assertEquals(12, found.get(0).getSpeciesId());
        assertEquals(5, found.get(0).getNumber());
        assertEquals("M", found.get(0).getGender().getGenderAbbreviation());
        assertFalse(found.get(0).isCertain());

        // When no alternative matches, the result is an empty list.
        assertTrue(new org.briletia.speech.SpeechRecognizer(ctx, new ArrayList<>(Arrays.asList("purple unicorn")), here)
                .getPossibleObservations().isEmpty());
    }
}
