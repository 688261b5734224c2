/*
 * Binds a list of Sound items to rows that show the title, "by" plus the nickname, and a play or
 * pause icon, and plays a row's sound when its icon is tapped. One MediaPlayer in MainActivity.mp
 * serves all rows, and each tap first releases whatever it held. Local recordings by "me" load
 * from the mysounds folder. Other local sounds load from the sounds folder, which is first filled
 * from the assets. Any other path is parsed as a URI and prepared on a worker thread behind a
 * progress dialog. Each state change reaches the owner through SoundRowAdapterCallback as PLAY or
 * STOP with the row position.
 */
package adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmevo.videomaker.MainActivity;
import com.valmevo.videomaker.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import model.Sound;

import utils.Constant;
import utils.Utils;

public class ListSoundAdapter extends ArrayAdapter<Sound> {
	ViewHolder holder = null;
	/**
	 * Created on the thread that builds the adapter, so dismiss runs there even though onPrepared
	 * fires after a prepare call made on a worker thread; a failed prepare sends what 1 with the
	 * row's position in arg1, and that row goes back to STOP.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			if (msg.what == 1) {
				callback.itemPressed(Action.STOP, msg.arg1);
			}
		}
	};
	private ProgressDialog progressDialog;

	private Activity context;
	private ArrayList<Sound> soundArrayList;
	private SoundRowAdapterCallback callback;

	public enum Action {
		PLAY, STOP
	}

	/**
	 * The base adapter gets no list; getCount and getItem read soundArrayList directly, so the
	 * owner's changes to that list show after notifyDataSetChanged. The callback is not set here.
	 */
	public ListSoundAdapter(Activity ac, ArrayList<Sound> arraySoundList) {
		super(ac, R.layout.row_sound);
		this.context = ac;
		this.soundArrayList = arraySoundList;

	}

	public int getCount() {
		return soundArrayList.size();
	}

	public Sound getItem(int position) {
		return soundArrayList.get(position);
	}

	/**
	 * The id is just the position, so it shifts when items are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.row_sound, null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
			holder.txtUploadedBy = (TextView) convertView
					.findViewById(R.id.uploadedby);
			holder.imgPlay = (ImageView) convertView
					.findViewById(R.id.icon_play);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The icon follows each item's stored status on every bind, so a recycled row never keeps
		// the previous item's icon.
		if (getItem(position).getStatus() == Action.PLAY) {
			holder.imgPlay.setImageResource(R.drawable.ic_pause_new);
		} else {
			holder.imgPlay.setImageResource(R.drawable.ic_play_new);
		}
		holder.txtTitle.setText(getItem(position).getTitle());
		holder.txtUploadedBy.setText("by " + getItem(position).getNickname());
		holder.imgPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Runs before the status check, so a tap on a playing row also stops it.
				if (MainActivity.mp != null) {
					try {
						MainActivity.mp.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// STOP means start playback; otherwise the player was already released above and
				// only the reference and status are cleared.
				if (getItem(position).getStatus() == Action.STOP) {
					try {
						// Only the stream branch below uses this instance; both local branches
						// release it and replace it with MediaPlayer.create.
						MainActivity.mp = new MediaPlayer();
						if (getItem(position).getIslocal()) {
							if (getItem(position).getNickname().equals("me")) {
								String audioRecordedFolder = Environment
										.getExternalStorageDirectory()
										.toString()
										+ "/"
										+ Constant.APP_FOLDER_NAME
										+ "/sounds/mysounds/";
								MainActivity.mp.release();
								MainActivity.mp = MediaPlayer.create(
										context,
										Uri.parse(audioRecordedFolder
												+ getItem(position).getPath()));
							} else {
								File sdCard = new File(Environment
										.getExternalStorageDirectory()
										+ "/" + Constant.APP_FOLDER_NAME);
								// The sounds directory must exist before an asset can be copied
								// into it.
								File dir = new File(sdCard, "sounds");
								if (!dir.exists()) {
									dir.mkdirs();
								}

								String audioFolder = Environment
										.getExternalStorageDirectory()
										.toString()
										+ "/"
										+ Constant.APP_FOLDER_NAME
										+ "/sounds/";
								String filename = getItem(position).getPath();
								File myaudio = new File(audioFolder + filename);
								if (!myaudio.exists()) {
									// Bundled sounds are copied out of the assets on first use
									String newfilename = getItem(position)
											.getTitle().replace(" ", "-")
											.toLowerCase()
											+ ".wav";
									AssetManager mngr = context.getAssets();
									Utils.copyAsset(
											mngr,
											"audio/"
													+ getItem(position)
															.getTitle() + ".wav",
											audioFolder + newfilename);
								}

								MainActivity.mp.release();
								// MediaPlayer.create returns a prepared player or null; a null
								// makes the start call throw, and the catch block then resets the
								// row to STOP.
								MainActivity.mp = MediaPlayer.create(
										context,
										Uri.parse(Environment
												.getExternalStorageDirectory()
												.toString()
												+ "/"
												+ Constant.APP_FOLDER_NAME
												+ "/sounds/"
												+ getItem(position).getPath()));
							}
						} else {

							// A stream is not prepared yet, so it is started from onPrepared and
							// not below.
							Uri myUri = Uri.parse(getItem(position).getPath());
							MainActivity.mp.setDataSource(context, myUri);
							startDialog(position);
							MainActivity.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									handler.sendEmptyMessage(0);
									mp.start();
								}
							});
						}

						// PLAY is reported before a stream has actually started; a later prepare
						// failure reports STOP through the handler.
						callback.itemPressed(ListSoundAdapter.Action.PLAY,
								position);
						holder.imgPlay
								.setImageResource(R.drawable.ic_pause_new);
						// Only local players were prepared by create and can start at once.
						if (getItem(position).getIslocal()) {
							MainActivity.mp.start();
						}
						// When playback ends, the icon goes back to play, the shared player is
						// freed and cleared, and the row is reported as STOP.
						MainActivity.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer player) {
								holder.imgPlay
										.setImageResource(R.drawable.ic_play_new);
								holder.imgPlay
										.setTag(R.drawable.ic_play_new);
								MainActivity.mp.release();
								MainActivity.mp = null;
								callback.itemPressed(
										ListSoundAdapter.Action.STOP, position);
							}
						});

					} catch (Exception ex) {
						ex.printStackTrace();
						holder.imgPlay.setImageResource(R.drawable.ic_play_new);
						callback.itemPressed(Action.STOP, position);
					}
				} else {
					MainActivity.mp = null;
					callback.itemPressed(ListSoundAdapter.Action.STOP, position);
				}
			}
		});
		return convertView;
	}

	/**
	 * Must be called before the first tap, since the click, completion and handler paths call the
	 * callback without a null check.
	 */
	public void setCallback(SoundRowAdapterCallback callback) {
		this.callback = callback;
	}

	public interface SoundRowAdapterCallback {
		public void itemPressed(Action action, int position);

	}

	/**
	 * Caches the row's views in the view tag so a recycled row skips the findViewById calls.
	 */
	private class ViewHolder {
		TextView txtTitle;
		TextView txtUploadedBy;
		ImageView imgPlay;

	}

	/**
	 * Shows an indeterminate dialog, then prepares whatever player MainActivity.mp holds when the
	 * thread runs.
	 */
	private void startDialog(final int position) {
		progressDialog = ProgressDialog.show(context, "", "Please wait...",
				false);
		// Prepare off the UI thread; the prepared listener dismisses the dialog, and so does a
		// failure, which also stops the row
		Thread thread = new Thread(new Runnable() {

			public void run() {
				try {
					MainActivity.mp.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					handler.obtainMessage(1, position, 0).sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
					handler.obtainMessage(1, position, 0).sendToTarget();
				}
			}
		});
		thread.start();
	}

}
