/*
 * Tests the login screen reached from basic settings through the upload-portals button, against
 * the local test server. login fills the two pairs of user name and password fields and presses
 * login. It then waits until the button is enabled again, meaning the request has ended, and hands
 * the screen back for checks. The tests check that a good login stores a token, user id and
 * password hash and closes the screen, that a wrong password is refused with nothing stored, and
 * that the eye button switches the password field between hidden and visible.
 */
package org.briletia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.utilities.F;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginDataActivityTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private LoginDataActivity login(String user, String pw, String sovonUser, String sovonPw) {
        SettingsBasicActivity settings = Robolectric.buildActivity(SettingsBasicActivity.class).setup().get();
        settings.findViewById(R.id.btUploadPortals).performClick();
        // The intent basic settings started is replayed into a real controller, so the screen gets
        // the same extras it gets in the app.
        LoginDataActivity a = Robolectric.buildActivity(LoginDataActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ((EditText) a.findViewById(R.id.etUsernameWaarnemingObservation)).setText(user);
        ((EditText) a.findViewById(R.id.etPasswordWaarnemingObservation)).setText(pw);
        ((EditText) a.findViewById(R.id.etUsernameSovon)).setText(sovonUser);
        ((EditText) a.findViewById(R.id.etPasswordSovon)).setText(sovonPw);
        a.findViewById(R.id.btLogin).performClick();
        // The wait's result is ignored; each test asserts the outcome itself.
        TestSupport.waitFor(() -> a.findViewById(R.id.btLogin).isEnabled(), 20000);
        return a;
    }

    @Test
    public void portalAndSovonLoginStored() {
        LoginDataActivity a = login("tester", "secret", "tester", "secret");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Settings s = new Settings(a);
        assertFalse(s.getToken().isEmpty());
        // The user id 7 comes back from the test server's login answer.
        assertEquals(7, s.getUserId());
        // The password is stored as its MD5 hash, not as typed.
        assertEquals(F.md5("secret"), s.getPasswordWn());
        assertTrue(s.getUseWn() && s.getUseSovon());
        assertEquals("tester", s.getUsernameSovon());
    }

    @Test
    public void wrongPasswordRefused() {
        // The Sovon fields are left empty, so only the portal login runs and fails.
        LoginDataActivity a = login("tester", "wrong", "", "");
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.INVALID_LOGIN), ShadowToast.getTextOfLatestToast());
        Settings s = new Settings(a);
        assertTrue(s.getToken().isEmpty());
        assertFalse(s.getUseWn());
    }

    @Test
    public void eyeShowsPassword() {
        // Built without an intent, since the eye toggle needs no extras.
        LoginDataActivity a = Robolectric.buildActivity(LoginDataActivity.class).setup().get();
        EditText pw = a.findViewById(R.id.etPasswordWaarnemingObservation);
        a.findViewById(R.id.ibEyeWn).performClick();
        // Masking with TYPE_MASK_VARIATION compares only the variation bits, so the text class
        // bits don't affect the result.
        assertEquals(android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                pw.getInputType() & android.text.InputType.TYPE_MASK_VARIATION);
        // a second tap on the eye hides the password again
        a.findViewById(R.id.ibEyeWn).performClick();
        assertEquals(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD,
                pw.getInputType() & android.text.InputType.TYPE_MASK_VARIATION);
    }
}
