/*
 * Tests media-pack and bird-sound downloads, and the browsing of one species' picture, sound and
 * description. Screens are reached from the start screen through settings by downloadScreen.
 * downloadPacks ticks rows by their shown name, starts the download and waits for the final
 * dialog. media() lists what ended up in a species group's media directory, so results are checked
 * on disk. setUp registers free storage and a playback length, so space checks and MediaPlayer use
 * can run under Robolectric.
 */
package org.briletia.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.classes.InternetClass;
import org.briletia.classes.MultiMedia;
import org.briletia.classes.MultiMediaSource;
import org.briletia.classes.Species;
import org.briletia.download.DownloadMMActivity;
import org.briletia.download.DownloadSoundsXenoCantoActivity;
import org.briletia.utilities.F;
import org.briletia.views.MyImageTextButton;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/** Media packs and bird sounds from the stand-in, browsed per species from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class MultiMediaTest {
    private final Context ctx = TestSupport.ctx();

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.ready();
        // Registers 1,000,000 blocks in total and 900,000 free and available for the external
        // files directory, so free-space queries there return a nonzero figure.
        ShadowStatFs.registerStats(F.getExternalFilesDir(ctx), 1000000, 900000, 900000);
        // Every media source reports a 300 ms duration and no preparation delay, so PlaySound can
        // prepare and play any file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** A download screen reached as a user does: start screen, settings, its button, the internet question. */
    private static <T extends Activity> T downloadScreen(int button) throws Exception {
        Activity start = TestSupport.startScreen();
        start.findViewById(R.id.btSettings).performClick();
        Activity settings = TestSupport.next(start);
        settings.findViewById(button).performClick();
        Activity ask = TestSupport.next(settings);
        // A question screen that already finishes needs no answer; otherwise Yes is clicked to
        // allow internet use.
        if (!ask.isFinishing()) ask.findViewById(R.id.btYes).performClick();
        return TestSupport.next(ask);
    }

    private List<String> media(int group) {
        // File.list() returns null for a missing directory, which becomes an empty list here.
        String[] names = new File(F.getMediaDir(ctx, group)).list();
        List<String> list = new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
        // Natural ordering makes the result independent of directory order, so two calls can be
        // compared as lists.
        list.sort(null);
        return list;
    }

    /** Ticks the packs of the shown group with these names and downloads them. */
    private DownloadMMActivity downloadPacks(String... names) throws Exception {
        DownloadMMActivity mm = downloadScreen(R.id.btDownloadMM);
        LinearLayout list = mm.findViewById(R.id.llMain);
        // until the fetched list is in and its "working" dialog gone (the list kept from an earlier screen shows first)
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() > 0 && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Skips children that are not rows of at least two views, which have no name and tick
            // box to read.
            if (!(list.getChildAt(i) instanceof LinearLayout) || ((LinearLayout) list.getChildAt(i)).getChildCount() < 2) continue;
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            // The pack name is the first text inside the row's first child; the row's second child
            // is the view clicked to tick it.
            String name = ((TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(0)).getText().toString();
            if (Arrays.asList(names).contains(name)) row.getChildAt(1).performClick();
        }
        mm.findViewById(R.id.btOk).performClick();
        // ProgressDialog is itself an AlertDialog, so the instanceof check skips the progress
        // dialog shown during the download and waits, up to 30 s, for the dialog that follows it.
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30000));
        return mm;
    }

    @Test
    public void mediaPackIsDownloadedAndAGroupsSoundsDeleted() throws Exception {
        DownloadMMActivity mm = downloadPacks(ctx.getString(R.string.IMAGES), ctx.getString(R.string.SOUNDS));
        List<String> files = media(1);
        // Images plus sounds give 11 files for group 1.
        assertEquals(11, files.size());
        assertTrue(files.contains("00000001+Stand-in Archive+Pieter Janssens+IMG.jpg"));
        assertTrue(files.contains("00000011+Stand-in Archive+Joan Smith+SND.mp3"));
        assertEquals(ctx.getString(R.string.NUM_MM) + " 11", ((TextView) mm.findViewById(R.id.tvNumMM)).getText().toString());

        mm.findViewById(R.id.btDelete).performClick();
        DeleteMM delete = TestSupport.next(mm);
        // The question text has its "%" filled with the group name, "Birds" here.
        assertEquals(ctx.getString(R.string.DELETE_SPECIESGROUP_MM_QUESTION).replace("%", "Birds"),
                ((TextView) delete.findViewById(R.id.tvCont)).getText().toString());
        ((CheckBox) delete.findViewById(R.id.cbPictures)).setChecked(false);
        delete.findViewById(R.id.btOk).performClick();
        assertTrue(TestSupport.waitFor(delete::isFinishing, 5000));
        files = media(1);
        // 11 files drop to 6, every one a .jpg, so the 5 sound files were removed.
        assertEquals(6, files.size());
        for (String f : files) assertTrue(f, f.endsWith(".jpg"));
    }

    @Test
    public void speciesPicturesSoundsAndTextsAreBrowsedAndASoundPlayed() throws Exception {
        downloadPacks(ctx.getString(R.string.IMAGES), ctx.getString(R.string.SOUNDS), ctx.getString(R.string.DESCRIPTIONS));
        Activity start = TestSupport.startScreen();
        start.findViewById(R.id.btFotoGeluidInfo).performClick();
        Activity select = TestSupport.next(start);
        ListView species = select.findViewById(R.id.specieslist);
        // The species list is filled after the screen opens, so the test polls up to 10000 ms for
        // an adapter with items.
        assertTrue(TestSupport.waitFor(() -> species.getAdapter() != null && species.getCount() > 0, 10000));
        for (int i = 0; i < species.getCount(); i++) {
            // Clicks the row whose Species has id 1.
            if (((Species) species.getItemAtPosition(i)).getSpeciesId() == 1) species.performItemClick(null, i, 0);
        }
        MultiMediaListActivity list = TestSupport.next(select);
        assertEquals("Parus major", ((TextView) list.findViewById(R.id.tvScientificName)).getText().toString());
        ViewGroup cards = list.findViewById(R.id.llMultiMedia);
        assertEquals(3, cards.getChildCount());
        // Each of the three cards starts its own screen or viewer; the started intents are drained
        // and sorted in the loop below.
        for (int i = 0; i < cards.getChildCount(); i++) cards.getChildAt(i).performClick();

        Intent picture = null, html = null, sound = null, next;
        while ((next = shadowOf(list).getNextStartedActivity()) != null) {
            // An implicit intent such as the picture viewer has no component, so an empty target
            // is used and the action decides.
            String target = next.getComponent() == null ? "" : next.getComponent().getClassName();
            if (target.equals(ShowHtmlActivity.class.getName())) html = next;
            else if (target.equals(PlaySound.class.getName())) sound = next;
            else if (Intent.ACTION_VIEW.equals(next.getAction())) picture = next;
        }
        assertEquals("image/*", picture.getType());

        ShowHtmlActivity page = Robolectric.buildActivity(ShowHtmlActivity.class, html).setup().get();
        WebView web = page.findViewById(R.id.webview_component);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("00000001+Stand-in Archive+Pieter Janssens+DESCRIPTION.html"));

        PlaySound play = Robolectric.buildActivity(PlaySound.class, sound).setup().get();
        assertEquals("Great Tit", play.getTitle().toString());
        TextView state = play.findViewById(R.id.playtext);
        // Setting up PlaySound starts playback at once, which the 300 ms media info from setUp
        // makes possible.
        assertEquals(ctx.getString(R.string.PLAYING), state.getText().toString());
        play.findViewById(R.id.stop).performClick();
        assertEquals(ctx.getString(R.string.STOPPED), state.getText().toString());
        // The delete button stays hidden on this screen.
        assertEquals(View.GONE, play.findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void birdSoundsAreDownloadedOncePerType() throws Exception {
        DownloadSoundsXenoCantoActivity xc = downloadScreen(R.id.btDownloadBirdSounds);
        MyImageTextButton button = xc.findViewById(R.id.btDownload);
        TextView fresh = xc.findViewById(R.id.tvSoundsNew);
        button.performClick();
        // The button text returning to START_DOWNLOAD marks the end of a run; polling allows up to
        // 60 s.
        assertTrue(TestSupport.waitFor(() -> button.getText().equals(ctx.getString(R.string.START_DOWNLOAD)), 60000));
        List<String> files = media(1);
        assertTrue(files.contains("00000001+Xeno-Canto+Pieter Janssens (by-nc-sa 4.0)+song.mp3"));
        assertTrue(files.contains("00000001+Xeno-Canto+Karl Becker (by-nc-sa 4.0)+call.mp3"));
        assertTrue(files.contains("00000001+Xeno-Canto+Joan Smith (by-nc-sa 4.0)+flight call.mp3"));
        // The new-sounds count shown equals the number of files group 1 holds after the first run.
        assertEquals(Integer.toString(files.size()), fresh.getText().toString());

        // a second run finds every type present and fetches nothing
        button.performClick();
        assertTrue(TestSupport.waitFor(() -> button.getText().equals(ctx.getString(R.string.START_DOWNLOAD)), 60000));
        // Shows "0", because every type already has a file.
        assertEquals("0", fresh.getText().toString());
        assertEquals(files, media(1));
        // and the species' list shows them as sounds
        ArrayList<MultiMedia> sounds = F.soortMultimediaLijst(ctx, 1, 1, "S");
        // Three entries, one for each downloaded type.
        assertEquals(3, sounds.size());
        assertEquals("Xeno-Canto", sounds.get(0).getSourceDesc());

        // a recording the archive answers with an error page is no download, and leaves no file
        File missing = new File(F.getMediaDir(ctx, 1), "missing.mp3");
        assertFalse(new InternetClass(ctx).downloadBinaryFile(Constants.server("https://x/files/sounds/0-0.mp3"), missing, "", null));
        // A failed download leaves no partial file behind.
        assertFalse(missing.exists());
    }

    /** Pack names come from type and desc; parsing stops at the first entry lacking a field. */
    @Test
    public void mediaPackListIsNamedByTypeAndDescription() throws Exception {
        // Built only to call parseBronnen directly on a hand-made JSON list.
        DownloadMMActivity mm = Robolectric.buildActivity(DownloadMMActivity.class).setup().get();
        // org.json accepts the single-quoted strings used here.
        ArrayList<MultiMediaSource> packs = mm.parseBronnen(new JSONArray("["
                + "{'url':'u1','speciesgroup':1,'type':'IMG','size':10,'desc':''},"
                + "{'url':'u2','speciesgroup':2,'type':'HTM','size':20,'desc':'INVENTORYRULES'},"
                + "{'url':'u3','speciesgroup':1,'type':'XYZ','size':30,'desc':''},"
                + "{'url':'u4','speciesgroup':1,'type':'SND','desc':''},"
                + "{'url':'u5','speciesgroup':1,'type':'SND','size':50,'desc':''}]"));
        // Entries u1 to u3 are read; u4 has no size, so parsing stops there and u5 is never
        // reached.
        assertEquals(3, packs.size());
        assertEquals(ctx.getString(R.string.IMAGES), packs.get(0).getName());
        assertEquals(ctx.getString(R.string.INVENTORY_RULES), packs.get(1).getName());
        assertEquals(2, packs.get(1).getSpeciesGroupId());
        // The XYZ type gets the UNKNOWN name and is not ticked.
        assertEquals(ctx.getString(R.string.UNKNOWN), packs.get(2).getName());
        assertFalse(packs.get(2).isSelected());
    }
}
