/*
 * Tests of photo identification against the stub server. Each test writes a small JPEG for an
 * observation uuid, opens IdentifyActivity with that uuid and a position, answers the consent
 * screen, and waits until the pbWait spinner is gone. It then reads the result rows in llResults
 * and the text of the message panel. photoSized pads the photo to a byte length that, under the
 * rule in the class comment, selects the first prediction. The tests cover taking a suggestion
 * into the input screen, quota and login replies, the drop and uncertainty thresholds, and the
 * flags for an unknown species and an unknown location.
 */
package org.briletia.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.input.ObservationInputActivity;
import org.briletia.input.ObservationInputTest;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;
import org.briletia.views.MyImageTextButton;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Photo identification against the stand-in, whose rule (PortalStub header) picks, by T = the photos' byte size,
 * species T mod N of its N species (type "S", by id) with probability 0.50 + (T mod 50) / 100, then the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentifyTest {
    /**
     * One application context is shared by all the file and screen helpers in this class.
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

    /** Pads the observation's photo so the stand-in's first prediction is this species with 0.50 + mod50 / 100. */
    private void photoSized(String uuid, int speciesId, int mod50) throws Exception {
        // Collects the ids of the species whose column 6 is "S", taking column 0 of each row as
        // the id. Sorting them ascending makes indexOf give the index that the stub's T mod N
        // refers to.
        List<Integer> ids = new ArrayList<>();
        try (Reader data = new FileReader("stubs/portal-data/portal.json")) {
            for (JsonElement e : JsonParser.parseReader(data).getAsJsonObject().getAsJsonArray("species")) {
                if (e.getAsJsonArray().get(6).getAsString().equals("S")) ids.add(e.getAsJsonArray().get(0).getAsInt());
            }
        }
        ids.sort(null);
        // The photo is the first file in the directory whose name starts with the uuid. An empty
        // match throws on [0].
        File photo = new File(F.getDir(ctx, "photo")).listFiles((dir, name) -> name.startsWith(uuid))[0];
        // The search looks at no more than 50·N successive sizes and fails the assertion if no
        // size fits both remainders. For example, with N = 4, the target at index 1, mod50 = 13
        // and a start of 1000, the first fit is 1013, because 1013 % 4 = 1 and 1013 % 50 = 13.
        long size = photo.length(), end = size + 50L * ids.size();
        while (size % ids.size() != ids.indexOf(speciesId) || size % 50 != mod50) assertTrue(++size < end);
        try (RandomAccessFile f = new RandomAccessFile(photo, "rw")) {
            // setLength only grows the file here, so the JPEG bytes at the start are kept and only
            // the total length changes.
            f.setLength(size);
        }
    }

    private static void writeJpeg(File file) throws Exception {
        // mkdirs is needed because the directory of the next file name may not exist yet; without
        // it the stream cannot be opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64×48 bitmap compressed at quality 90 makes a real JPEG file. photoSized
            // sets its final size afterwards.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Runs the screen through the consent question and the upload; returns its result rows. */
    private static LinearLayout identified(IdentifyActivity identify) throws Exception {
        // Either the consent screen starts or the screen finishes on its own; both end the wait.
        assertTrue(TestSupport.waitFor(() -> shadowOf(identify).peekNextStartedActivity() != null || identify.isFinishing(), 15000));
        Activity ask = TestSupport.next(identify);
        // The consent screen may already have finished. Only an open one gets its Yes pressed, and
        // its result is then handed back by answer.
        if (!ask.isFinishing()) ask.findViewById(R.id.btYes).performClick();
        TestSupport.answer(identify, ask);
        View wait = identify.findViewById(R.id.pbWait);
        // The identification is treated as finished when pbWait is GONE or the screen is closing.
        assertTrue(TestSupport.waitFor(() -> wait.getVisibility() == View.GONE || identify.isFinishing(), 15000));
        return identify.findViewById(R.id.llResults);
    }

    private IdentifyActivity identifyScreen(String uuid, double lat, double lon) throws Exception {
        writeJpeg(new File(ObservationInputActivity.getNextFileName(ctx, uuid, "image/jpeg")));
        Intent intent = new Intent(ctx, IdentifyActivity.class).putExtra("uuid", uuid).putExtra("latitude", lat).putExtra("longitude", lon);
        return Robolectric.buildActivity(IdentifyActivity.class, intent).setup().get();
    }

    private static String messages(Activity a) {
        // The message text counts only while rlMessages is visible. Otherwise the result is "", so
        // a test that expects no message compares against "".
        return a.findViewById(R.id.rlMessages).getVisibility() == View.VISIBLE ? ((TextView) a.findViewById(R.id.tvMessages)).getText().toString() : "";
    }

    @Test
    public void photoOfNewObservationIsIdentifiedAndTheSuggestionTaken() throws Exception {
        ObservationInputActivity input = ObservationInputTest.openInput();
        input.findViewById(R.id.btPhotoPlus).performClick();
        // The photo button starts the camera for a result, and the test checks that it asks for
        // ACTION_IMAGE_CAPTURE.
        Intent camera = shadowOf(input).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The JPEG is written to temporary_holder.jpg before RESULT_OK is delivered with null
        // data.
        writeJpeg(new File(F.getDir(ctx, "temp"), "temporary_holder.jpg"));
        shadowOf(input).receiveResult(camera, Activity.RESULT_OK, null);

        input.findViewById(R.id.btIdentify).performClick();
        // The identify intent is only peeked at here, to read its uuid, so that the photo can be
        // padded before next() builds the screen.
        Intent asked = shadowOf(input).peekNextStartedActivity();
        photoSized(asked.getStringExtra("uuid"), 1, 40); // Great Tit, 90 %
        IdentifyActivity identify = TestSupport.next(input);
        LinearLayout results = identified(identify);
        // A single row remains, with the 90 % from the padding.
        assertEquals(1, results.getChildCount());
        assertEquals("90%", ((TextView) results.getChildAt(0).findViewById(R.id.tvPerc)).getText().toString());
        // Taking the suggestion finishes the identify screen, and handing its result back sets the
        // species on the input screen.
        results.getChildAt(0).findViewById(R.id.rlSpecies).performClick();
        assertTrue(identify.isFinishing());
        TestSupport.answer(input, identify);
        assertEquals("Great Tit", ((MyImageTextButton) input.findViewById(R.id.btSpecies)).getText());
    }

    @Test
    public void quotaReplySaysSo() throws Exception {
        // The stub is set to answer with a quota of zero, and the username is emptied.
        TestSupport.stub.setIdentifyQuota(0);
        new Settings(ctx).setUsernameWn("");
        IdentifyActivity identify = identifyScreen("quota-1", 52.09, 5.12);
        assertEquals(0, identified(identify).getChildCount());
        assertEquals(ctx.getString(R.string.TOO_MANY_IDENTIFICATIONS), messages(identify));

        // With a username set, the same zero-quota reply shows the invalid-login text instead.
        new Settings(ctx).setUsernameWn(TestSupport.USER);
        identify = identifyScreen("quota-2", 52.09, 5.12);
        identified(identify);
        assertEquals(ctx.getString(R.string.INVALID_LOGIN), messages(identify));
    }

    /** Predictions under 25 %, also with their best life stage, are dropped; under 80 % the identification is uncertain. */
    @Test
    public void predictionsBelowThresholdAreDropped() throws Exception {
        // Here the screen is built before the photo is padded; the padding still comes before
        // identified answers the consent screen.
        IdentifyActivity identify = identifyScreen("keep-2", 52.09, 5.12);
        photoSized("keep-2", 3, 12); // Common Blackbird 62 %, European Robin 34 % (life stage 0.9: 31 %)
        LinearLayout results = identified(identify);
        assertEquals(2, results.getChildCount());
        assertEquals("34%", ((TextView) results.getChildAt(1).findViewById(R.id.tvPerc)).getText().toString());
        // The best prediction is 62 %, which is under 80 %, so the message starts with the
        // uncertainty text.
        assertTrue(messages(identify).startsWith(ctx.getString(R.string.IDENTIFICATION_UNCERTAIN)));

        identify = identifyScreen("keep-1", 52.09, 5.12);
        photoSized("keep-1", 4, 23); // European Robin 73 %, House Sparrow 24 %
        // House Sparrow at 24 % is under 25 %, so only European Robin stays.
        assertEquals(1, identified(identify).getChildCount());

        identify = identifyScreen("stage", 52.09, 5.12);
        photoSized("stage", 3, 22); // Common Blackbird 72 %, European Robin 25 % (life stage 0.9: 22.5 %)
        // European Robin at 25 % would pass on its own, but with the 0.9 life stage it is 22.5 %,
        // so it is dropped.
        assertEquals(1, identified(identify).getChildCount());
    }

    /** A species without local data is shown but cannot be taken; a point outside known countries warns. */
    @Test
    public void unknownSpeciesAndUncertainLocationAreFlagged() throws Exception {
        // The point 0, 0 lies outside the known countries, which brings up the location warning.
        IdentifyActivity identify = identifyScreen("mammal", 0, 0);
        photoSized("mammal", 101, 46); // European Hedgehog (mammals are not downloaded), 96 %
        LinearLayout results = identified(identify);
        assertEquals(1, results.getChildCount());
        String expected = ctx.getString(R.string.NIA_LOCATION_CONFIDENCE_WARNING) + "\n\n*) "
                + ctx.getString(R.string.UNKNOWN_SPECIES).replace("{SG}", "Mammals");
        // The warning comes first, then a blank line, then "*) " and the unknown-species text with
        // {SG} replaced by the group name.
        assertEquals(expected, messages(identify));
        results.getChildAt(0).findViewById(R.id.rlSpecies).performClick();
        // A species without local data cannot be taken, so the click leaves the screen open.
        assertTrue(!identify.isFinishing());
    }
}
