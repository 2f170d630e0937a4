/*
 * Drives uploads end to end. Each test seeds observations (some with a transect, a photo file and
 * a sound file) in the local databases, and goes through the portal choice screen into the upload
 * screen via upload(). That helper waits until the close button reads CLOSE, and the test then
 * checks what the stub server recorded and what the local records now hold. setUp starts the stub
 * server and readies the app before each test, and tearDown stops it afterwards. The second portal
 * is covered through its XML, both via the screens and by calling the XML builder directly.
 */
package org.briletia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.classes.Observation;
import org.briletia.classes.ThreeStateBoolean;
import org.briletia.database.ObservationDB;
import org.briletia.database.TrackDB;
import org.briletia.settings.Settings;
import org.briletia.stub.PortalStub;
import org.briletia.utilities.F;
import org.briletia.utilities.ObservationsToXML4Sovon;
import org.briletia.views.MyImageTextButton;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Upload through SelectPortalForUploadActivity and UploadActivity to the portal stand-in, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Shared by every test and helper here for databases, settings and resource strings.
     */
    private final Context ctx = TestSupport.ctx();
    /**
     * Today's date in the app's own date format, used as the date of each observation saved by
     * these tests.
     */
    private final String today = Constants.dateFormatDate.format(F.today());
    private PortalStub stub;
    private Settings settings;

    @Before
    public void setUp() {
        // Kept so tests can read back what the server received: transects, uploaded observations,
        // raw requests and XML uploads.
        stub = TestSupport.startServer();
        TestSupport.ready();
        settings = new Settings(ctx);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** The portal choice screen as the user leaves it, then the upload screen it starts, run to its end. */
    private UploadActivity upload(boolean wn, boolean sovon) {
        // The choice screen is built and its two checkboxes set directly, so wn and sovon pick
        // which portals get the upload.
        SelectPortalForUploadActivity select = Robolectric.buildActivity(SelectPortalForUploadActivity.class).setup().get();
        ((CheckBox) select.findViewById(R.id.cbWaarnemingObservation)).setChecked(wn);
        ((CheckBox) select.findViewById(R.id.cbSovon)).setChecked(sovon);
        select.findViewById(R.id.btUpload).performClick();
        // Robolectric records started activities without launching them, so the recorded intent is
        // replayed into a new UploadActivity by hand.
        Intent next = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(UploadActivity.class.getName(), next.getComponent().getClassName());
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, next).setup().get();
        MyImageTextButton close = upload.findViewById(R.id.btClose);
        // The upload runs in the background. The close button's text turning to CLOSE marks its
        // end, and the test fails if that takes over 20 seconds.
        assertTrue(TestSupport.waitFor(() -> close.getText().equals(upload.getString(R.string.CLOSE)), 20000));
        return upload;
    }

    @Test
    public void uploadSendsTheTransectAndObservationWithPhotoAndSoundAndMarksThemUploaded() throws Exception {
        TrackDB tracks = new TrackDB(ctx);
        // Transect mode is on while the transect starts and the observation is saved, which links
        // the observation to the transect (the other transect test checks the link).
        settings.setDoTransect(true);
        tracks.startTransect("T");
        // track points are stored at the wall-clock ms and read back ordered by it: keep them ms apart
        tracks.insertFromObservation(52.09, 5.12, 0, 5, 1);
        Thread.sleep(2);
        tracks.insertFromObservation(52.10, 5.13, 0, 5, 2);
        Thread.sleep(2);
        Observation o = TestSupport.saveObservation(1, today, 52.09, 5.12);
        tracks.endTransect(new ArrayList<>(Collections.singletonList(1)), new ArrayList<>(Collections.singletonList(new ThreeStateBoolean(1))),
                new ArrayList<>(Collections.singletonList(new ThreeStateBoolean(1))), new ArrayList<>(Collections.singletonList("")),
                new ArrayList<>(Collections.singletonList(0)), "walk");
        settings.setDoTransect(false);
        // Photo and sound files are named by the observation's uuid inside the app's photo and
        // sound dirs, and the upload is expected to report one of each.
        try (FileOutputStream out = new FileOutputStream(F.getDir(ctx, "photo") + o.getUuid() + ".jpg")) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Three bytes are enough: only the count of sounds is checked, not their content.
        Files.write(Paths.get(F.getDir(ctx, "sound") + o.getUuid() + ".mp3"), new byte[]{1, 2, 3});

        UploadActivity upload = upload(true, false);
        assertEquals(upload.getString(R.string.WAARNEMING_OBSERVATION), ((TextView) upload.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(upload.getString(R.string.WN_UPLOAD_SUCCEEDED), ((TextView) upload.findViewById(R.id.tvProgress)).getText().toString());
        String transectUuid = new Observation(ctx, o.getId()).getTransectUuid();
        // The stub keeps transects by uuid. Its geom must start with 5.12, so the first track
        // point (52.09, 5.12) is written longitude first.
        String geom = new JSONObject((String) stub.transects().get(transectUuid).get("json")).getString("geom");
        assertTrue(geom, geom.startsWith("LINESTRING (5.12"));
        Map<String, Object> sent = stub.uploadedObservations().get(0);
        assertEquals(o.getUuid(), sent.get("uuid"));
        assertEquals(transectUuid, sent.get("transect_uuid"));
        assertEquals(1, sent.get("photos"));
        assertEquals(1, sent.get("sounds"));
        Observation stored = new Observation(ctx, o.getId());
        assertTrue(stored.isUploaded());
        // After the upload the stored record carries the country code NL for the point 52.09,
        // 5.12.
        assertEquals("NL", stored.getCountryISO());
        // count(false) is expected to be zero once the only observation is uploaded.
        assertEquals(0, new ObservationDB(ctx).count(false));
    }

    @Test
    public void observationJsonCarriesItsFieldsAndComposition() throws Exception {
        Observation o = TestSupport.saveObservation(3, today, 52.09, 5.12);
        o.setTime("08:15:59");
        o.setCertain(false);
        o.save(false);
        // Switched on because the observation was just saved as uncertain.
        settings.setUploadUncertain(true);
        // Two composition rows of 2 and 3 individuals. The JSON itself has no number field, and
        // the stub reports number 5, their sum.
        new ObservationDB(ctx).insertComposition(o.getUuid(), 2, "M", 1, 1);
        new ObservationDB(ctx).insertComposition(o.getUuid(), 3, "F", 1, 1);
        upload(true, false);
        JSONObject sent = new JSONObject((String) stub.uploadedObservations().get(0).get("json"));
        assertEquals(3, sent.getInt("species"));
        // The time is cut to minutes, so "08:15:59" is sent as "08:15".
        assertEquals("08:15", sent.getString("time"));
        assertEquals("false", sent.getString("is_certain"));
        assertFalse(sent.has("number") || sent.has("transect_uuid"));
        JSONArray details = sent.getJSONArray("details");
        // Details keep insertion order, so the second entry is the F row inserted last.
        assertEquals("F", details.getJSONObject(1).getString("sex"));
        assertEquals(5, stub.uploadedObservations().get(0).get("number"));
    }

    @Test
    public void unknownTransectIsRetriedWithoutItAndA401ClearsTheTokenAndStops() {
        settings.setDoTransect(true);
        // The transect is started but not ended, and the test name calls it unknown to the server.
        new TrackDB(ctx).startTransect("T");
        Observation o = TestSupport.saveObservation(1, today, 52.09, 5.12);
        settings.setDoTransect(false);
        assertFalse(new Observation(ctx, o.getId()).getTransectUuid().isEmpty());
        upload(true, false);
        // The first create-single request carries the transect and the second is sent without it,
        // so exactly two reach the stub and the stored one has an empty transect_uuid.
        assertEquals(2, stub.requests().stream().filter(r -> r.contains("create-single")).count());
        assertTrue(new Observation(ctx, o.getId()).isUploaded());
        assertEquals("", stub.uploadedObservations().get(0).get("transect_uuid"));

        Observation second = TestSupport.saveObservation(4, today, 52.09, 5.12);
        // The stub refuses this token. The upload then clears the token to "", leaves the
        // observation not uploaded, shows an error dialog and sets the progress text to
        // UPLOAD_FAILED.
        settings.setToken("expired");
        UploadActivity upload = upload(true, false);
        assertEquals("", settings.getToken());
        assertFalse(new Observation(ctx, second.getId()).isUploaded());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(upload.getString(R.string.UPLOAD_FAILED), ((TextView) upload.findViewById(R.id.tvProgress)).getText().toString());
    }

    @Test
    public void xmlUploadToTheSecondPortalMarksTheObservationsUploaded() {
        settings.setUseSovon(true);
        settings.setUsernameSovon(TestSupport.USER);
        // The second portal's password is stored as the md5 of the test password.
        settings.setPasswordSovon(F.md5(TestSupport.PASSWORD));
        Observation o = TestSupport.saveObservation(1, today, 52.09, 5.12);
        UploadActivity upload = upload(false, true);
        // The XML upload can end after the screen reports done, so this waits up to 10 seconds for
        // both the stub's record and the uploaded flag. The asserts below check both again.
        TestSupport.waitFor(() -> !stub.sovonUploads().isEmpty() && new Observation(ctx, o.getId()).isUploaded(), 10000);
        assertEquals(upload.getString(R.string.SOVON), ((TextView) upload.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(stub.sovonUploads().get(0).contains("<external_id>" + o.getUuid() + "</external_id>"));
        assertTrue(new Observation(ctx, o.getId()).isUploaded());
        // The first portal's box was unchecked, so nothing went to it.
        assertTrue(stub.uploadedObservations().isEmpty());
    }

    /** A wrong password for the second portal: the upload shows as failed and the observation stays to be uploaded. */
    @Test
    public void xmlUploadRefusedForAWrongPasswordLeavesTheObservationNotUploaded() {
        settings.setUseSovon(true);
        settings.setUsernameSovon(TestSupport.USER);
        // The md5 of another text than the test password, which the stub turns down.
        settings.setPasswordSovon(F.md5("wrong"));
        Observation o = TestSupport.saveObservation(1, today, 52.09, 5.12);
        UploadActivity upload = upload(false, true);
        assertEquals(upload.getString(R.string.UPLOAD_FAILED), ((TextView) upload.findViewById(R.id.tvProgress)).getText().toString());
        assertFalse(new Observation(ctx, o.getId()).isUploaded());
    }

    @Test
    public void sovonXmlHoldsGroupLinesObserverPointAndFlags() throws Exception {
        Observation o = TestSupport.saveObservation(1, today, 52.09, 5.12);
        o.setTime("07:05:09");
        o.setObserverLocation(new org.briletia.classes.Coordinate(52.1, 5.2, 5));
        o.setObscure(true);
        o.save(false);
        ObservationDB db = new ObservationDB(ctx);
        db.insertComposition(o.getUuid(), 2, "M", 1, 1);
        db.insertComposition(o.getUuid(), 1, "F", 1, 1);
        // The builder is called directly with app name, version, user, password and a one-item id
        // list, with no upload screen involved.
        String xml = ObservationsToXML4Sovon.parse(ctx, "app", "1", "tester", "pw", new ArrayList<>(Collections.singletonList(o.getId())));
        assertTrue(xml.contains("<naam>tester</naam>") && xml.contains("<time>07:05</time>") && xml.contains("<obscure>1</obscure>"));
        // The observer point is written longitude then latitude: (52.1, 5.2) becomes "5.2 52.1".
        assertTrue(xml.contains("<observer_point>5.2 52.1</observer_point>"));
        // Splitting on the tag gives one more piece than it has matches, so 3 pieces means 2 group
        // lines, one per composition row.
        assertEquals(2, xml.split("<group_line>").length - 1);
        assertTrue(xml.contains("<geslacht>F</geslacht>"));
    }
}
