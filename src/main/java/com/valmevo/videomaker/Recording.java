/*
 * Rebuilds the chosen Sound from its Gson extra and shows its title above a local file path,
 * formed by appending the last segment of the sound's URL to the given folder path.
 */
package com.valmevo.videomaker;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;

import model.Sound;

import utils.Utils;

/*
 * Shows the sound chosen in MainActivity, read from the extras soundObject and folderpath
 */
public class Recording extends Activity {

	Sound sound;
	String soundFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sound = new Gson().fromJson(getIntent().getStringExtra("soundObject"),
				Sound.class);
		// No separator is added here, so folderpath must already end in one, as in ".../sounds/" +
		// "Guitar.wav".
		soundFile = getIntent().getStringExtra("folderpath")
				+ Utils.getFileNameFromUrl(sound.getPath());

		TextView txtSound = new TextView(this);
		txtSound.setText(sound.getTitle() + "\n" + soundFile);
		setContentView(txtSound);
	}
}
