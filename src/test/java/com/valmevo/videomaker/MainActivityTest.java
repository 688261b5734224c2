package com.valmevo.videomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import model.Sound;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import soundserver.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	SoundServer server;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	ListView list;

	/** Two uploaders, fourteen sounds: sids 1-8 are alice's, 9-14 bob's, by file name. */
	@Before
	public void serveSounds() throws Exception {
		for (String name : new String[] { "alice/Birds", "alice/Fire", "alice/Heavy Rain", "alice/Rain Drops",
				"alice/River", "alice/Sea", "alice/Thunder", "alice/Wind", "bob/Bells", "bob/Crowd", "bob/Drums",
				"bob/Guitar", "bob/Piano", "bob/Rain on Roof" }) {
			writeWav(name);
		}
		server = new SoundServer(0, folder.getRoot());
		System.setProperty("api.url", server.baseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A short 8 kHz, 8-bit mono WAV file. */
	File writeWav(String name) throws Exception {
		ByteBuffer wav = ByteBuffer.allocate(844).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(836).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(800);
		for (int i = 0; i < 800; i++) {
			wav.put((byte) (128 + 100 * Math.sin(i * name.length() / 10.0)));
		}
		File file = new File(folder.getRoot(), name + ".wav");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), wav.array());
		return file;
	}

	void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void start() throws InterruptedException {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.list);
		waitUntil(() -> list.getChildCount() > 0);
	}

	String title(int position) {
		return ((Sound) list.getAdapter().getItem(position)).getTitle();
	}

	TextView rowText(int position, int id) {
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
	}

	@Test
	public void opensWithTheFirstPageOfSounds() throws Exception {
		start();
		assertEquals("Musical Video Maker", activity.getActionBar().getTitle().toString());
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Rain on Roof", rowText(0, R.id.title).getText().toString());
		assertEquals("by bob", rowText(0, R.id.uploadedby).getText().toString());
		assertEquals("Sea", title(8));
		ImageView play = list.getChildAt(0).findViewById(R.id.icon_play);
		assertEquals(R.drawable.ic_play_new, shadowOf(play.getDrawable()).getCreatedFromResId());
	}
}
