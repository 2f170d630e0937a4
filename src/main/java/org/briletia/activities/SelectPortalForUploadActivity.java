/*
 * Lets the user pick which upload portals to send observations to, and whether uncertain ones are
 * included, then starts UploadActivity with those choices and closes when it returns. Each portal
 * checkbox starts checked and enabled exactly when its portal is switched on in Settings. The
 * upload button stays enabled only while at least one portal box is checked.
 */
package org.briletia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;
import org.briletia.views.MyImageTextButton;

public class SelectPortalForUploadActivity extends MyActivity  {

	MyCheckBox cbUploadUncertain;
	MyCheckBox cbWaarnemingNlBeObservation;
	MyCheckBox cbSovon;
	MyImageTextButton btUpload;
	private boolean uploading = false;
	private static final int UPLOAD = 99;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_portal_for_upload);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		cbUploadUncertain = findViewById(R.id.cbUploadUncertain);
		cbWaarnemingNlBeObservation = findViewById(R.id.cbWaarnemingObservation);
		cbSovon = findViewById(R.id.cbSovon);
		btUpload = findViewById(R.id.btUpload);

		cbUploadUncertain.setChecked(settings.getUploadUncertain());
		// The uncertain option is written to Settings on every change, so it is kept even if no
		// upload happens.
		cbUploadUncertain.setOnCheckedChangeListener((compoundButton, b) -> settings.setUploadUncertain(b));


		boolean uploadWn = settings.getUseWn();
		// Both portal listeners work out the button state from both boxes, so unchecking one box
		// leaves the button enabled while the other is still checked.
		cbWaarnemingNlBeObservation.setOnCheckedChangeListener((compoundButton, b) -> btUpload.setEnabled(cbWaarnemingNlBeObservation.isChecked() || cbSovon.isChecked()));
		cbWaarnemingNlBeObservation.setText("Waarneming/Observation");
		cbWaarnemingNlBeObservation.setChecked(uploadWn);
		cbWaarnemingNlBeObservation.setEnabled(uploadWn);

		boolean uploadSovon = settings.getUseSovon();
		cbSovon.setOnCheckedChangeListener((compoundButton, b) -> btUpload.setEnabled(cbWaarnemingNlBeObservation.isChecked() || cbSovon.isChecked()));
		cbSovon.setText("Sovon - Avimap.be");
		cbSovon.setChecked(uploadSovon);
		cbSovon.setEnabled(uploadSovon);

		btUpload.setEnabled(uploadWn || uploadSovon);

		btUpload.setOnClickListener((v -> upload()));
		if (!uploadWn && !uploadSovon) {
			ToastCompat.makeText(ctx, R.string.NO_PORTAL, Toast.LENGTH_SHORT).show();
		}
	}

	private void upload() {
		//cannot upload if data are dummy data
		if (settings.getUsernameWn().equals(ctx.getString(R.string.DUMMY)) && settings.getPasswordWn().equals(F.md5(ctx.getString(R.string.DUMMY)))) return;

		// The flag lets only the first tap start an upload. It is never reset here, so later taps
		// do nothing.
		if (!uploading) {
			uploading = true;
			findViewById(R.id.llMain).setVisibility(View.GONE);

			// The first portal needs a stored token. Without one, the user is told to log in and
			// the screen closes without uploading.
			if (cbWaarnemingNlBeObservation.isChecked() && settings.getToken().isEmpty()) {
				ToastCompat.makeText(ctx, R.string.PLEASE_LOG_IN, Toast.LENGTH_SHORT).show();
				finish();
			} else if (!cbWaarnemingNlBeObservation.isChecked() && !cbSovon.isChecked()) {
				ToastCompat.makeText(ctx, R.string.NO_PORTAL, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(ctx, UploadActivity.class);
				intent.putExtra("upload2wn", cbWaarnemingNlBeObservation.isChecked());
				intent.putExtra("upload_uncertain", cbUploadUncertain.isChecked());
				intent.putExtra("upload2sovon", cbSovon.isChecked());
				startActivityForResult(intent, UPLOAD);
			}
		}
	}

	/**
	 * This screen closes whatever UploadActivity returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
}
