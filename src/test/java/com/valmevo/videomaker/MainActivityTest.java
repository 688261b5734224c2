/*
 * Drives MainActivity under Robolectric against a SoundServer that serves generated WAV files from
 * a temporary folder, with api.url pointed at it before each test. Background work is awaited
 * through waitUntil, which polls while running the main looper so results posted to the UI thread
 * get delivered. The server's posts list records each listing request in order, and the paging,
 * reload and search tests read it to check which maxId and keyword were sent. Playback goes
 * through Robolectric's shadow media player, and downloads land in the emulated external storage
 * before Recording is started.
 */
package com.valmevo.videomaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import model.Sound;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import soundserver.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * A fresh folder per test; the files written into it are exactly the sounds the server lists,
	 * one subfolder per uploader.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	SoundServer server;
	/**
	 * Set by start(); a test that builds the activity itself sets controller and activity and
	 * leaves list unset.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;
	ListView list;

	/** Two uploaders, fourteen sounds: sids 1-8 are alice's, 9-14 bob's, by file name. */
	@Before
	public void serveSounds() throws Exception {
		// Sids follow sorted uploader and file names, so highest first the first page is sids 14
		// down to 5, Rain on Roof to River, and the second is 4 down to 1, ending with Birds.
		for (String name : new String[] { "alice/Birds", "alice/Fire", "alice/Heavy Rain", "alice/Rain Drops",
				"alice/River", "alice/Sea", "alice/Thunder", "alice/Wind", "bob/Bells", "bob/Crowd", "bob/Drums",
				"bob/Guitar", "bob/Piano", "bob/Rain on Roof" }) {
			writeWav(name);
		}
		// Port 0 lets the system pick a free port, which baseUrl reports.
		server = new SoundServer(0, folder.getRoot());
		// As Utils.isOnline shows, this property replaces the built-in API URL.
		System.setProperty("api.url", server.baseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A short 8 kHz, 8-bit mono WAV file. */
	void writeWav(String name) throws Exception {
		// 844 bytes are a 44-byte header plus 800 one-byte samples; the RIFF size 836 counts all
		// bytes after its first 8, and at 8000 samples per second the clip lasts a tenth of a
		// second.
		ByteBuffer wav = ByteBuffer.allocate(844).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(836).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(800);
		for (int i = 0; i < 800; i++) {
			// Eight-bit PCM is unsigned around 128, so amplitude 100 keeps samples within 28 to
			// 228; the step follows the name's length, 0.9 radians per sample for the 9 characters
			// of "bob/Piano".
			wav.put((byte) (128 + 100 * Math.sin(i * name.length() / 10.0)));
		}
		File file = new File(folder.getRoot(), name + ".wav");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), wav.array());
	}

	/**
	 * The condition is checked before each sleep, so one already true returns at once; otherwise
	 * it sleeps 10 ms and runs pending main-looper tasks, about five seconds in all before
	 * failing.
	 */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void start() throws InterruptedException {
		// setup() runs create, start and resume; the wait then covers the first page arriving and
		// being laid out.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.list);
		waitUntil(() -> list.getChildCount() > 0);
	}

	String title(int position) {
		return ((Sound) list.getAdapter().getItem(position)).getTitle();
	}

	TextView rowText(int position, int id) {
		// getChildAt counts only rows on screen, so the adapter position is shifted by the first
		// visible one.
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
	}

	int icon(int position) {
		// Idles first so posted icon changes are applied; the child index matches the position
		// only while the list is at its top.
		shadowOf(Looper.getMainLooper()).idle();
		ImageView play = list.getChildAt(position).findViewById(R.id.icon_play);
		// Reports which drawable resource the icon was built from, such as ic_play_new or
		// ic_pause_new.
		return shadowOf(play.getDrawable()).getCreatedFromResId();
	}

	/** Lets the shadow player play the row's sound, for a second. */
	void lastsOneSecond(int position) {
		// The shadow player needs media info for a data source before it can play it; this
		// registers the row's URL with a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity,
				Uri.parse(((Sound) list.getAdapter().getItem(position)).getPath())),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	void press(int position) {
		list.getChildAt(position).findViewById(R.id.icon_play).performClick();
	}

	void tap(int position) {
		// The position is passed as the row id too.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	String dialogMessage() {
		return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** A downward pull on the list, at its top, through the refresh layout's own touch handling. */
	SwipeRefreshLayout pull() {
		SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
		long now = SystemClock.uptimeMillis();
		// Moving from y 10 to y 300 goes well past the touch slop, so a refresh starts on the move
		// if the list can't scroll further up; the up event ends the gesture.
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 100, 300, 0));
		return swipe;
	}

	/** Waits until the load that was started has replaced the list's adapter. */
	void waitForLoad(ListAdapter before) throws InterruptedException {
		// Compares by identity, so it relies on each finished load installing a new adapter, even
		// for an empty page.
		waitUntil(() -> list.getAdapter() != before);
	}

	@Test
	public void opensWithTheFirstPageOfSounds() throws Exception {
		start();
		assertEquals("Musical Video Maker", activity.getActionBar().getTitle().toString());
		// Ten rows, sids 14 to 5; position 8 is sid 6, Sea.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Rain on Roof", rowText(0, R.id.title).getText().toString());
		assertEquals("by bob", rowText(0, R.id.uploadedby).getText().toString());
		assertEquals("Sea", title(8));
		assertEquals(R.drawable.ic_play_new, icon(0));
	}

	@Test
	public void failingOrUnreachableServerShowsToast() throws Exception {
		// The renamed base path leaves the host reachable but the listing request misses
		// getSounds.php and gets a 404.
		System.setProperty("api.url", server.baseUrl().replace("soundapi", "missing"));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Check your internet connection!", ShadowToast.getTextOfLatestToast());

		// Clears the first toast so the wait below sees only the one from the reload.
		ShadowToast.reset();
		// With the server stopped the connection itself fails, the unreachable case, reached by a
		// pull.
		server.stop();
		pull();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Check your internet connection!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pullingDownReloadsTheFirstPage() throws Exception {
		start();
		// carol sorts after bob, so Zebra gets sid 15 at the next listing and heads the page,
		// pushing River off it.
		writeWav("carol/Zebra");
		SwipeRefreshLayout swipe = pull();
		// Refreshing is reported as soon as the pull is recognized, before the load returns.
		assertTrue(swipe.isRefreshing());
		waitUntil(() -> title(0).equals("Zebra"));
		assertEquals(10, list.getAdapter().getCount());
		assertFalse(swipe.isRefreshing());

		// pulled while the next page is loading: the shown list changes only on the UI thread, and
		// that page stays out of the reloaded list
		for (int i = 0; i < 3; i++) {
			// Reaching the last row asks for the next page; the sleep lets the request reach the
			// server while the main looper isn't run, so nothing is delivered.
			list.scrollListBy(400);
		}
		Thread.sleep(300);
		assertEquals(10, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			// Back at the top, so the pull below can start a refresh.
			list.scrollListBy(-400);
		}
		pull();
		waitUntil(() -> !swipe.isRefreshing());
		// posts holds the first load, the reload, then the next-page request, whose maxId 6 is the
		// lowest sid on the reloaded page.
		assertEquals("maxId=6", server.posts.get(2));
		assertEquals(10, list.getAdapter().getCount());
	}

	@Test
	public void scrollingToTheEndLoadsNextPagesUntilNoneIsLeft() throws Exception {
		start();
		// Showing the last row sends maxId=5, the lowest sid shown, and the four older sounds make
		// 14.
		list.setSelection(9);
		waitUntil(() -> list.getAdapter().getCount() == 14);
		assertEquals("maxId=5", server.posts.get(1));
		assertEquals("Birds", title(13));

		ListAdapter before = list.getAdapter();
		// maxId=1 finds no lower sid and returns an empty page, yet the adapter is replaced, which
		// waitForLoad detects.
		list.setSelection(13);
		waitForLoad(before);
		assertEquals("maxId=1", server.posts.get(2));
		// Scrolling away and back to the end while the post count stays at 3 shows that an empty
		// page ends paging.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		list.setSelection(13);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, server.posts.size());
		assertEquals(14, list.getAdapter().getCount());
	}

	@Test
	public void searchListsMatchingSoundsUntilTheNextReload() throws Exception {
		start();
		// Row 3 is Drums, sid 11, which the search below removes while it plays.
		lastsOneSecond(3);
		press(3);
		waitUntil(() -> MainActivity.mp != null && MainActivity.mp.isPlaying());
		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu()
				.findItem(R.id.action_search_view).getActionView();
		InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
		// The keyboard is shown and the view focused so the check below proves that submitting hid
		// it.
		keyboard.showSoftInput(search, 0);
		shadowOf(activity).setCurrentFocus(search);
		// Titles containing "rain", ignoring case, are sids 14, 4 and 3, so Heavy Rain is at
		// position 2.
		search.setQuery("rain", true);
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		waitUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("Heavy Rain", title(2));
		// the sound of a row that the search took away
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// the three rows fit on the screen, so the next page is asked for at once, with the keyword
		waitUntil(() -> server.posts.contains("maxId=3&keyword=rain"));

		// Pulling reloads without the keyword, bringing back the full first page of 10.
		ListAdapter before = list.getAdapter();
		pull();
		waitForLoad(before);
		waitUntil(() -> list.getAdapter().getCount() == 10);
		list.setSelection(9);
		waitUntil(() -> list.getAdapter().getCount() == 14);
		// The next page after the reload is asked for with maxId=5 and no keyword.
		assertEquals("maxId=5", server.posts.get(server.posts.size() - 1));
	}

	@Test
	public void playIconPreviewsOneSoundAtATime() throws Exception {
		start();
		for (int i = 0; i < 3; i++) {
			lastsOneSecond(i);
		}
		// A progress dialog shows while the sound prepares and closes once it plays.
		press(0);
		assertEquals("Please wait...", dialogMessage());
		waitUntil(() -> MainActivity.mp != null && MainActivity.mp.isPlaying());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(R.drawable.ic_pause_new, icon(0));

		MediaPlayer first = MainActivity.mp;
		// Pressing the playing row stops it without any wait: the player reaches END and the
		// shared field is cleared.
		press(0);
		assertNull(MainActivity.mp);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(R.drawable.ic_play_new, icon(0));

		press(0);
		waitUntil(() -> MainActivity.mp != null && MainActivity.mp.isPlaying());
		MediaPlayer second = MainActivity.mp;
		// Another row's press releases the current player first; only the new row shows the pause
		// icon.
		press(1);
		waitUntil(() -> MainActivity.mp != second && MainActivity.mp.isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
		assertEquals(R.drawable.ic_play_new, icon(0));
		assertEquals(R.drawable.ic_pause_new, icon(1));

		// Two seconds outlast the one-second sound, so completion clears the player and restores
		// row 1's icon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(MainActivity.mp);
		assertEquals(R.drawable.ic_play_new, icon(1));

		press(2);
		waitUntil(() -> MainActivity.mp != null && MainActivity.mp.isPlaying());
		MediaPlayer playing = MainActivity.mp;
		// Pausing the activity releases the playing sound.
		controller.pause();
		assertNull(MainActivity.mp);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
	}

	/** A player whose prepare fails, as one does when its sound can't be fetched. */
	@Implements(MediaPlayer.class)
	public static class ShadowFailingMediaPlayer extends ShadowMediaPlayer {
		/**
		 * Used only by tests configured with this shadow; every prepare call throws.
		 */
		@Implementation
		@Override
		protected void prepare() {
			throw new IllegalStateException("prepare failed");
		}
	}

	@Test
	@Config(shadows = ShadowFailingMediaPlayer.class)
	public void aSoundThatFailsToPrepareLeavesItsRowStopped() throws Exception {
		start();
		lastsOneSecond(0);
		press(0);
		// Waits for the dialog to close after the failure, then checks the row shows the play
		// icon.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(R.drawable.ic_play_new, icon(0));
	}

	@Test
	public void tappingARowDownloadsItsSoundForRecording() throws Exception {
		start();
		File sounds = new File(Environment.getExternalStorageDirectory(), "MusicalVideoMakerAndEditor/sounds");
		tap(0);
		// A progress dialog covers the download.
		assertEquals("Downloading sound, pleae wait...", dialogMessage());
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent recording = shadowOf(activity).getNextStartedActivity();
		assertEquals(Recording.class.getName(), recording.getComponent().getClassName());
		// folderpath ends in a separator, which Recording needs when appending the file name.
		assertEquals(sounds + "/", recording.getStringExtra("folderpath"));
		assertEquals("Rain on Roof", new Gson().fromJson(recording.getStringExtra("soundObject"), Sound.class).getTitle());
		// Comparing whole files checks that every byte the server sent was written.
		assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "bob/Rain on Roof.wav").toPath()),
				Files.readAllBytes(new File(sounds, "Rain on Roof.wav").toPath()));

		// already downloaded: Recording opens at once
		tap(0);
		// Equal extras mean the same sound and folder; no wait is needed since the file already
		// exists.
		assertEquals(recording.getExtras().toString(), shadowOf(activity).getNextStartedActivity().getExtras().toString());

		// gone from the server: an error, and no file left behind for the next tap
		new File(folder.getRoot(), "bob/Piano.wav").delete();
		tap(1);
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("An error occurred, Please try again!", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(sounds, "Piano.wav").exists());
		// No Recording is started after the failure.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void recordingShowsTheChosenSound() throws Exception {
		start();
		File sounds = new File(Environment.getExternalStorageDirectory(), "MusicalVideoMakerAndEditor/sounds");
		// Guitar is row 2, sid 12; with its file already present the tap starts Recording without
		// downloading.
		sounds.mkdirs();
		new File(sounds, "Guitar.wav").createNewFile();
		tap(2);
		// Recording is built from the very intent MainActivity started.
		Recording recording = Robolectric.buildActivity(Recording.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		ViewGroup content = recording.findViewById(android.R.id.content);
		// The content's only child is Recording's TextView: title, newline, folder path and file
		// name.
		assertEquals("Guitar\n" + sounds + "/Guitar.wav", ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void homeClosesTheScreen() throws Exception {
		start();
		// The home item finishes the activity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void makJsonObjectGivesTitlesAndPaths() throws Exception {
		start();
		JSONObject first = activity.makJsonObject(activity.arr_sound).getJSONArray("mediasounds").getJSONObject(0);
		assertEquals("Rain on Roof", first.getString("title"));
		// The path keeps the server URL's percent-encoding, spaces as %20.
		assertEquals(server.baseUrl() + "bob/Rain%20on%20Roof.wav", first.getString("path"));
	}
}
