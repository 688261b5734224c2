package com.valmevo.videomaker;

import static com.valmevo.videomaker.MainActivityTest.waitUntil;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import soundserver.SoundServer;

/**
 * Starts the app as a user does, not a test: the stub sound server on the folder given as the
 * property sounds, and MainActivity against it; prints the screen's title and its rows.
 * mvn -q test -Dtest=StartApp -Dsounds=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Needs -Dsounds; each run serves that folder on a free port.
		SoundServer server = new SoundServer(0, new File(System.getProperty("sounds")));
		System.setProperty("api.url", server.baseUrl());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.list);
		// Stops waiting at rows or the failure toast, so an unreachable server still prints
		// something.
		waitUntil(() -> list.getChildCount() > 0 || ShadowToast.getLatestToast() != null);
		System.out.println(activity.getActionBar().getTitle());
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// getView builds each row afresh, so all rows print, not only those on screen; the
			// adapter is null if no load came.
			View row = adapter.getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.uploadedby)).getText());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println(ShadowToast.getTextOfLatestToast());
		}
		server.stop();
	}
}
