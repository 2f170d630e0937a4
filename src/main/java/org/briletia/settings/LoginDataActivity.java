/*
 * onCreate fills in only the stored usernames. The eye buttons switch a password field between
 * hidden and visible. The login button runs login, which reads and hashes the fields on the UI
 * thread and disables the button. It then checks each account and writes the settings on a
 * background thread, and posts the outcome back to the UI thread, which enables the button again.
 */
package org.briletia.settings;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

/**
 * Portal and Sovon credentials. Login checks each filled-in account off the UI thread (portal:
 * Settings.getToken, Sovon: F.passwordOk); only accepted accounts are stored and switched on, as
 * the MD5 of the password. All accepted gives RESULT_OK and closes; a refusal shows INVALID_LOGIN.
 */
public class LoginDataActivity extends MyActivity {

	/**
	 * Wn fields hold the portal account, Sovon fields the Sovon account.
	 */
	private EditText etUsernameWn, etPasswordWn, etUsernameSovon, etPasswordSovon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_data);
		setTitle(R.string.LOGIN_DATA);

		etUsernameWn = findViewById(R.id.etUsernameWaarnemingObservation);
		etPasswordWn = findViewById(R.id.etPasswordWaarnemingObservation);
		etUsernameSovon = findViewById(R.id.etUsernameSovon);
		etPasswordSovon = findViewById(R.id.etPasswordSovon);
		// Password fields start empty because only MD5 hashes are stored.
		etUsernameWn.setText(settings.getUsernameWn());
		etUsernameSovon.setText(settings.getUsernameSovon());

		findViewById(R.id.ibEyeWn).setOnClickListener(v -> togglePassword(etPasswordWn));
		findViewById(R.id.ibEyeSovon).setOnClickListener(v -> togglePassword(etPasswordSovon));
		findViewById(R.id.btLogin).setOnClickListener(v -> login());
	}

	private void togglePassword(EditText et) {
		// Only the variation bits are compared; any variation other than visible-password counts
		// as hidden.
		boolean hidden = (et.getInputType() & InputType.TYPE_MASK_VARIATION) != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		et.setInputType(InputType.TYPE_CLASS_TEXT | (hidden ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
		// Puts the cursor back at the end of the text after the input type changes.
		et.setSelection(et.getText().length());
	}

	private void login() {
		final String userWn = etUsernameWn.getText().toString().trim();
		// Hashed before the thread starts; an empty password is hashed as well.
		final String pwWn = F.md5(etPasswordWn.getText().toString());
		final String userSovon = etUsernameSovon.getText().toString().trim();
		final String pwSovon = F.md5(etPasswordSovon.getText().toString());
		// Blocks a second check while one is running; it is enabled again on the UI thread.
		findViewById(R.id.btLogin).setEnabled(false);
		new Thread(() -> {
			boolean ok = true;
			if (!userWn.isEmpty()) {
				// The username is stored before the check, whatever its result.
				settings.setUsernameWn(userWn);
				String dummy = getString(R.string.DUMMY);
				// The DUMMY string used as both username and password is accepted without a token.
				boolean valid = !settings.getToken(pwWn).isEmpty() || (userWn.equals(dummy) && pwWn.equals(F.md5(dummy)));
				if (valid) settings.setPasswordWn(pwWn);
				// A refusal switches the portal off and leaves the stored password unchanged.
				settings.setUseWn(valid);
				ok = valid;
			}
			if (!userSovon.isEmpty()) {
				boolean valid = F.passwordOk(ctx, userSovon, pwSovon, Constants.server(Constants.PORTAL_SOVON_PASSWORD_URL));
				if (valid) {
					settings.setUsernameSovon(userSovon);
					settings.setPasswordSovon(pwSovon);
				}
				settings.setUseSovon(valid);
				// A portal refusal keeps ok false even when Sovon is accepted.
				ok = ok && valid;
			}
			// Two empty usernames give INVALID_LOGIN and keep the activity open.
			final boolean allOk = ok && !(userWn.isEmpty() && userSovon.isEmpty());
			runOnUiThread(() -> {
				findViewById(R.id.btLogin).setEnabled(true);
				ToastCompat.makeText(ctx, allOk ? R.string.VALID_LOGIN : R.string.INVALID_LOGIN, Toast.LENGTH_SHORT).show();
				if (allOk) {
					setResult(RESULT_OK);
					finish();
				}
			});
		}).start();
	}
}
