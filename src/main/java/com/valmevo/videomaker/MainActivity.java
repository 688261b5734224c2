/*
 * Shows a pageable, searchable list of sounds fetched from a server, and opens the Recording
 * screen for the sound the user taps. LoadDynamicSoundPlayer posts the keyword and a paging
 * cursor, parses the "Sounds" array off the UI thread, then appends the rows and rebuilds the
 * adapter. The scroll listener, the refresh gesture and search submission each start it with
 * different flags. minId and loadingMore are shared between the task and the scroll listener:
 * minId carries the last loaded sid ("-1" meaning start over or nothing more), and loadingMore
 * stays false while a load runs. Remote sounds are first saved into the app's sounds folder by
 * downloadAudioAsyncTask, and that file serves as a cache on later taps.
 */
package com.valmevo.videomaker;

import adapter.ListSoundAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import model.Sound;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import utils.Constant;
import utils.HttpConnection;
import utils.Utils;

public class MainActivity extends ActionBarActivity implements
		ListSoundAdapter.SoundRowAdapterCallback, SearchView.OnQueryTextListener {

	public static ListView lvSounds;
	/**
	 * Shared player; this activity only releases it, on a new search and in onPause.
	 */
	public static MediaPlayer mp;
	ListSoundAdapter adapter;
	ArrayList<Sound> arr_sound = new ArrayList<Sound>();
	/**
	 * Gate for the scroll listener: false from a load's onPreExecute until its onPostExecute, so
	 * reaching the bottom while a page is in flight starts no second request.
	 */
	private boolean loadingMore = false;
	/**
	 * Index of the row currently marked PLAY, or -1 when none; itemPressed uses it to stop the
	 * previous row.
	 */
	private int posRow = -1;
	/**
	 * Paging cursor: the sid of the last row of the last page, or "-1" when nothing is loaded yet
	 * or the server returned an empty page, which also stops scroll loads.
	 */
	private String minId = "-1";
	/**
	 * Keyword of the list on screen; scroll loads reuse it so following pages stay within the same
	 * search.
	 */
	private String searchKeyword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_list);

		lvSounds = (ListView) findViewById(R.id.list);

		getSupportActionBar().setTitle(R.string.app_name);

		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

		swipeContainer.setColorSchemeColors(Color.RED, Color.GREEN,
				Color.BLUE, Color.CYAN);

		// Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh clears the keyword and rebuilds from the first page; isNewSearch
				// also makes onPostExecute stop the spinner.
				new LoadDynamicSoundPlayer(false, "", true).execute();

			}
		});

		lvSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Local sounds go straight to Recording; remote ones need their file in the sounds
				// folder first.
				if (arr_sound.get(position).getIslocal()) {
					String soundObject = new Gson().toJson(arr_sound.get(position));
					Intent i = new Intent();
					i.putExtra("soundObject", soundObject);
					i.putExtra("folderpath", Environment
							.getExternalStorageDirectory().toString()
							+ "/"
							+ Constant.APP_FOLDER_NAME
							+ "/sounds/");
					i.setClass(MainActivity.this, Recording.class);
					startActivity(i);
				} else {
					// remote sound: download it unless it is already in the sounds folder

					String audioFile = Environment.getExternalStorageDirectory()
							.toString()
							+ "/"
							+ Constant.APP_FOLDER_NAME
							+ "/sounds/"
							+ Utils.getFileNameFromUrl(arr_sound.get(position)
									.getPath());
					File myFile = new File(audioFile);
					// Existence alone is enough as a cache check because a failed download deletes
					// its partial file.
					if (!myFile.exists()) {
						// The position is passed so onPostExecute can serialize the same Sound
						// once the file exists.
						new downloadAudioAsyncTask(
								arr_sound.get(position).getPath(), position).execute();

					} else {
						String soundObject = new Gson()
								.toJson(arr_sound.get(position));
						Intent i = new Intent();
						i.putExtra("soundObject", soundObject);
						i.putExtra("folderpath", Environment
								.getExternalStorageDirectory().toString()
								+ "/"
								+ Constant.APP_FOLDER_NAME
								+ "/sounds/");
						i.setClass(getApplicationContext(), Recording.class);
						startActivity(i);
					}

				}

			}
		});

		lvSounds.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// re-layout the list whenever the scroll state changes
				view.requestLayout();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: with 20 rows and rows 12 to 19 visible, 12 + 8 equals 20, so the bottom
				// is reached.
				int lastInScreen = firstVisibleItem + visibleItemCount;

				// reached the bottom: load the next page if there is one
				if (lastInScreen == totalItemCount && loadingMore
						&& !minId.equals("-1")) {
					// execute runs onPreExecute at once, which sets loadingMore false, so further
					// onScroll calls at the bottom start no duplicate task.
					new LoadDynamicSoundPlayer(true, searchKeyword, false).execute();
				}

			}
		});

		// First load: no keyword and not a new search, so nothing is reset and no spinner needs
		// stopping.
		new LoadDynamicSoundPlayer(false, "", false).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.searchmenu, menu);

		// Attach a SearchView to the search menu item
		MenuItem item = menu.findItem(R.id.action_search_view);
		SearchView searchView = new SearchView(getSupportActionBar()
				.getThemedContext());
		MenuItemCompat.setShowAsAction(item,
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM
						| MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItemCompat.setActionView(item, searchView);
		searchView.setOnQueryTextListener(this);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView; only submission triggers a load.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String searchText) {

		// A blank or whitespace-only query loads the unfiltered list, as a refresh does.
		if(!TextUtils.isEmpty(searchText.trim()))
		{
			searchKeyword = searchText.trim();
			new LoadDynamicSoundPlayer(false, searchKeyword, true).execute();
		}else{
			new LoadDynamicSoundPlayer(false, "", true).execute();
		}
		
		//hide keyboard
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
				.getWindowToken(), 0);
		// Returning false lets the SearchView run its default submit handling.
		return false;
	}

	/**
	 * Loads one page: isLoadingMore marks a scroll-triggered page shown without a dialog,
	 * isNewSearch first resets the list, cursor and playback, and a non-empty keyword is sent to
	 * the server.
	 */
	private class LoadDynamicSoundPlayer extends
			AsyncTask<Void, String, Boolean> {

		ProgressDialog progressDialog;
		private boolean isLoadingMore;
		private boolean isNewSearch;
		private String keyword;
		// read and filled off the UI thread; handed to the list in onPostExecute
		private ArrayList<Sound> sounds;
		/**
		 * Cursor for this request; starts as minId and after parsing holds the last sid received,
		 * or "-1" for an empty page.
		 */
		private String maxId;
		/**
		 * Parsed rows, held apart until onPostExecute decides whether they still belong to the
		 * list on screen.
		 */
		private ArrayList<Sound> loaded = new ArrayList<Sound>();

		public LoadDynamicSoundPlayer(boolean _isLoadingMore,
				String _keyword, Boolean _isNewSearch) {

			isLoadingMore = _isLoadingMore;
			keyword = _keyword;
			isNewSearch = _isNewSearch;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!isLoadingMore) {
				progressDialog = ProgressDialog.show(MainActivity.this, "",
						"Please wait..", true);
			}
			if (isNewSearch) {
				minId = "-1";
				searchKeyword = keyword;
				arr_sound = new ArrayList<Sound>();
				// a row's preview ends with the list it was started from
				if (mp != null) {
					mp.release();
					mp = null;
				}
				posRow = -1;
			} else {
				// A non-new load with a different non-empty keyword also starts from an empty
				// list, though minId is kept.
				if (!keyword.isEmpty() && !keyword.equals(searchKeyword)) {
					arr_sound = new ArrayList<Sound>();
				}
			}
			// Snapshot of the list this page was requested for, compared by identity in
			// onPostExecute.
			sounds = arr_sound;
			maxId = minId;
			loadingMore = false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean isResultOK = false;
			if (!Utils.isOnline()) {
				return isResultOK;
			}
			try {
				HttpConnection httpCnx = new HttpConnection(MainActivity.this);
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

				// "-1" means the first page, so no cursor is sent.
				if (!maxId.equals("-1")) {
					postParameters.add(new BasicNameValuePair("maxId", maxId));
				}
				if (!keyword.isEmpty()) {
					postParameters
							.add(new BasicNameValuePair("keyword", keyword));
				}
				// The base URL comes from the api.url system property when set, otherwise from
				// Constant.API_URL.
				String responseString = httpCnx.doPost(
						System.getProperty("api.url", Constant.API_URL)
								+ Constant.API_GET_SOUNDS,
						postParameters);
				try {

					JSONObject jsonObject = new JSONObject(new JSONTokener(responseString));
					JSONArray jArray = jsonObject.getJSONArray("Sounds");
					// Extract data from json and store into ArrayList as class
					// objects
					if (jArray.length() == 0) {
						// there is no data to load
						maxId = "-1";

					} else {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject json_data = jArray.getJSONObject(i);
							// Every row from the server starts in the STOP state.
							Sound sound = new Sound(json_data.getString("sid"),
									json_data.getString("imagePath"),
									json_data.getString("title"),
									json_data.getString("nickname"), false,
									ListSoundAdapter.Action.STOP);
							loaded.add(sound);
							// Example: sids "30", "29", "28" leave maxId at "28", which the next
							// scroll load sends back.
							if (i == jArray.length() - 1) {
								maxId = json_data.getString("sid");
							}

						}
					}
					// An empty page counts as success too; only connection or JSON errors report
					// failure.
					isResultOK = true;
				} catch (Exception e) {
					e.printStackTrace();
					isResultOK = false;
				}

			} catch (Exception ex) {
				isResultOK = false;
				ex.printStackTrace();
			}
			return isResultOK;
		}

		@Override
		protected void onPostExecute(Boolean isResultOK) {

			// Only full loads opened a dialog.
			if (progressDialog != null && progressDialog.isShowing()
					&& !isLoadingMore)
				progressDialog.dismiss();
			if (isResultOK) {
				// If a later task replaced arr_sound while this one ran, its rows are dropped and
				// the cursor left alone, so a stale page never mixes into a new search.
				if (sounds == arr_sound) {
					arr_sound.addAll(loaded);
					minId = maxId;
				}
				adapter = new ListSoundAdapter(MainActivity.this, arr_sound);
				adapter.setCallback(MainActivity.this);
				// setAdapter scrolls back to the top, so the first visible position and its pixel
				// offset are saved and restored to keep the user's place.
				int index = lvSounds.getFirstVisiblePosition();
				View v = lvSounds.getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();

				lvSounds.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				lvSounds.setSelectionFromTop(index, top);

			} else {
				Toast.makeText(MainActivity.this,
						"Check your internet connection!", Toast.LENGTH_SHORT)
						.show();
			}
			// Only new searches and refreshes stop the refresh indicator.
			if (isNewSearch) {
				swipeContainer.setRefreshing(false);
			}
			// Re-enables scroll loading whether or not the request succeeded.
			loadingMore = true;

		}
	}

	/**
	 * Downloads one remote sound into the sounds folder, then opens Recording for the row at
	 * lvPosition.
	 */
	private class downloadAudioAsyncTask extends
			AsyncTask<Void, String, Boolean> {

		ProgressDialog progressDialog;
		String urlPath;
		int lvPosition;
		File audioFile;
		String soundsFolder = Environment.getExternalStorageDirectory()
				+ "/" + Constant.APP_FOLDER_NAME + "/sounds/";

		public downloadAudioAsyncTask(String _url, int _lvPosition) {
			urlPath = _url;
			lvPosition = _lvPosition;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(MainActivity.this, "",
					"Downloading sound, pleae wait...", true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean isAudioDownloadOk = false;
			// download file
			String audioName = Utils.getFileNameFromUrl(urlPath);
			audioFile = new File(soundsFolder + audioName);
			// The folder is created before the file because createNewFile fails when the parent
			// directory is missing.
			File soundsDir = new File(Environment.getExternalStorageDirectory()+"/"+Constant.APP_FOLDER_NAME, "sounds");
			if(!soundsDir.exists()){
				soundsDir.mkdirs();
			  }
			try {
				if (!audioFile.exists()) {
					audioFile.createNewFile();
				}
				URL u = new URL(urlPath);
				URLConnection connection = u.openConnection();
				// -1 when the server sends no length, in which case the completeness check below
				// is skipped.
				int contentLength = connection.getContentLength();
				DataInputStream stream = new DataInputStream(
						connection.getInputStream());
				try {
					DataOutputStream fos = new DataOutputStream(
							new FileOutputStream(audioFile));
					try {
						byte[] buffer = new byte[8192];
						long total = 0;
						int read;
						while ((read = stream.read(buffer)) != -1) {
							fos.write(buffer, 0, read);
							total += read;
						}
						// Example: a declared length of 50000 with only 30000 bytes read before
						// end of stream counts as a failed download.
						if (contentLength >= 0 && total < contentLength) {
							throw new EOFException();
						}
						fos.flush();
					} finally {
						fos.close();
					}
				} finally {
					stream.close();
				}
				isAudioDownloadOk = true;

			} catch (FileNotFoundException e) {
				isAudioDownloadOk = false;
			} catch (IOException e) {
				isAudioDownloadOk = false;
			}
			// Removing a partial or empty file stops the click handler's exists() check from
			// treating it as finished.
			if (!isAudioDownloadOk) {
				audioFile.delete();
			}
			return isAudioDownloadOk;
		}

		@Override
		protected void onPostExecute(Boolean isAudioDownloadOk) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (isAudioDownloadOk) {
				String soundObject = new Gson().toJson(arr_sound.get(lvPosition));
				Intent i = new Intent();
				i.putExtra("soundObject", soundObject);
				i.putExtra("folderpath", Environment
						.getExternalStorageDirectory().toString()
						+ "/"
						+ Constant.APP_FOLDER_NAME
						+ "/sounds/");
				i.setClass(getApplication(), Recording.class);
				startActivity(i);
			} else {
				Utils.showToast(MainActivity.this,
						"An error occurred, Please try again!");
			}
		}
	}

	/**
	 * Keeps at most one row in PLAY: playing a row first returns the previously playing row to
	 * STOP, and stop clears posRow; the list is then redrawn.
	 */
	@Override
	public void itemPressed(ListSoundAdapter.Action action, int position) {
		if (action == ListSoundAdapter.Action.PLAY) {
			if (posRow != -1) {
				arr_sound.get(posRow).setStatus(ListSoundAdapter.Action.STOP);
			}
			posRow = position;
			arr_sound.get(position).setStatus(
					ListSoundAdapter.Action.PLAY);
		} else if (action == ListSoundAdapter.Action.STOP) {
			posRow = -1;
			arr_sound.get(position).setStatus(
					ListSoundAdapter.Action.STOP);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// The home/up button closes this screen.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Builds {"mediasounds":[{"title":...,"path":...},...]} from the given list; a failed put is
	 * printed and the partly filled object is still added.
	 */
	public JSONObject makJsonObject(ArrayList<Sound> arr)
			throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < arr.size(); i++) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("title", arr.get(i).getTitle());
				obj.put("path", arr.get(i).getPath());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			jsonArray.put(obj);
		}
		JSONObject finalobject = new JSONObject();
		finalobject.put("mediasounds", jsonArray);
		return finalobject;

	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	Handler mHandler = new Handler();

	/**
	 * Posts notifyDataSetChanged to the main thread from a short-lived worker thread, so it can be
	 * called from any thread.
	 */
	public void updateListView() {
		new Thread(new Runnable() {
			public void run() {

				try {

					mHandler.post(new Runnable() {

						@Override
						public void run() {

							adapter.notifyDataSetChanged();
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}).start();
	}

	private SwipeRefreshLayout swipeContainer;

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Only a player that is currently playing is stopped and released; an idle or paused
			// one is kept.
			if (mp != null && mp.isPlaying()) {
				mp.stop();
				mp.release();
				mp = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
