/*
 * Plays one audio file, named by path in the launching intent, on a loop, and shows the optional
 * source, owner and text details that came with it. Playback starts as soon as the screen is
 * created. The play and stop buttons restart or halt it, and each change swaps the button icons
 * and the status text. When the intent asks for it, a delete button opens a confirmation dialog
 * whose answer comes back through the dialog-return callback. A confirmed delete removes the file
 * and closes the screen.
 */
package org.briletia.multimedia;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class PlaySound extends MyActivity implements DialogReturner {

	ImageView ivPlay;
	ImageView ivStop;
	/**
	 * Request id handed to the confirmation dialog and checked again when its answer returns, so
	 * answers from other dialogs are ignored.
	 */
	private static final int DELETE = 99;
	/**
	 * Created once in onCreate and shared by the play, stop and delete paths; released on delete
	 * and on destroy.
	 */
	MediaPlayer mMediaPlayer;
	String filename = "";
	boolean showDelete;
	private TextView playText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.playsound);

		ctx = this;
		TextView tvSource1 = (TextView) findViewById(R.id.source1);
		TextView tvOwner1 = (TextView) findViewById(R.id.owner1);
		TextView tvText1 = (TextView) findViewById(R.id.text1);

		TextView tvSource2 = (TextView) findViewById(R.id.source2);
		TextView tvOwner2 = (TextView) findViewById(R.id.owner2);
		TextView tvText2 = (TextView) findViewById(R.id.text2);
		
		playText = (TextView) findViewById(R.id.playtext);

		ivPlay = (ImageView) findViewById(R.id.play);
		ivStop = (ImageView) findViewById(R.id.stop);

		String source = getIntent().getStringExtra("source");
		// A null or empty extra hides both the label and its value view; owner and text below
		// follow the same rule.
		if ((source == null) || (source.length() == 0)) {
			tvSource1.setVisibility(View.GONE);
			tvSource2.setVisibility(View.GONE);
		} else {
			tvSource2.setText(source);
		}

		String owner = getIntent().getStringExtra("owner");
		if ((owner == null) || (owner.length() == 0)) {
			tvOwner1.setVisibility(View.GONE);
			tvOwner2.setVisibility(View.GONE);
		} else {
			tvOwner2.setText(owner);
		}

		String text = getIntent().getStringExtra("text");
		if ((text == null) || (text.length() == 0)) {
			tvText1.setVisibility(View.GONE);
			tvText2.setVisibility(View.GONE);		
		} else {
			tvText2.setText(text);
		}
		
		// Defaults to false, so the delete button stays hidden unless the caller sets the extra.
		showDelete = getIntent().getBooleanExtra("show_delete", false);
		if (!showDelete) {
			((ImageView) findViewById(R.id.delete)).setVisibility(View.GONE);
		}

		setTitle(getIntent().getStringExtra("species_name_local"));
		filename  = getIntent().getStringExtra("filename");
		
		mMediaPlayer = new MediaPlayer();
		// On completion the player is reset to its idle state, so a later playSound can set the
		// data source again, and the controls take the stopped look.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					mMediaPlayer.reset();
					ivPlay.setImageResource(R.drawable.caret_right);
					ivStop.setImageResource(R.drawable.stop);
					playText.setText(R.string.STOPPED);
				}
			});
		
		playSound();

	}

	public void onClick(View v) {
		if (v.getId() == R.id.play) {
			playSound();
		} 
		if (v.getId() == R.id.stop) {
			stopSound();
		}
		if (v.getId() == R.id.delete) {
			Dialogs.confirmDialog(this, DELETE, R.string.DELETE, R.string.ARE_YOU_SURE);
		}
	}

	private void playSound() {
		try {
			// A playing player is reset first because a data source can only be set on an idle
			// player; this makes play restart the sound from the beginning.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.reset();
			}
			mMediaPlayer.setDataSource(filename);
			mMediaPlayer.prepare();
			// Looping keeps the sound repeating until stop, delete or leaving the screen.
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
			ivPlay.setImageResource(R.drawable.caret_right_gray);
			ivStop.setImageResource(R.drawable.stop);
			playText.setText(R.string.PLAYING);
		} catch (Exception e) {
			F.debugLog(ctx, "Multimedia", e);
		}
	}

	private void stopSound() {
		try {
			// Reset is skipped when nothing plays, but the controls are still set to stopped, so a
			// repeated call only refreshes the icons and text.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.reset();
			}
			ivPlay.setImageResource(R.drawable.caret_right);
			ivStop.setImageResource(R.drawable.stop_gray);
			playText.setText(R.string.STOPPED);
		} catch (Exception e) {
			F.debugLog(ctx, "Multimedia", e);
		}	
	}
	
	@Override
	public void onConfirmDialog(int dialog, int whichButton) {
		if (dialog == DELETE) {
			if (whichButton == Dialog.BUTTON_POSITIVE) {
				// Playback is stopped and the player released before the file is deleted; a failed
				// delete is only logged, and the screen closes either way.
				stopSound();
				mMediaPlayer.release();
				boolean result = new File(filename).delete();
				if (!result) {
					F.debugLog(ctx, "PlaySound file delete failed",true);
				}
				finish();
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Playback halts whenever the screen stops being visible and does not resume on return
		// until play is pressed.
		stopSound();
	}	

	@Override
	protected void onDestroy() {
		mMediaPlayer.release();
		super.onDestroy();
	}
	

}
