/*
 * Runs the radio screen. A gallery picks one of up to four play modes, a view flipper shows the
 * current song's cover and details, and bottom buttons favourite, hate or skip the song. Playback
 * is handed to MoefmPlaybackService through a bound Messenger, mostly as a fixed triple of
 * messages: change list, reset and play, then request status. Results come back asynchronously as
 * "playbackservice_broadcast" intents, which SonginfoReceiver copies into the m-prefixed song
 * fields before it fetches the cover on a worker thread. Every widget change goes through the
 * Uiupdate handler. Favourite and hate actions call the web API directly through MoefmAppManager's
 * client and flip local flags only on success.
 */
package oz.mfm.appcomponent;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import oz.mfm.R;
import oz.mfm.appcomponent.MoefmPlaybackService.PlaybackStatus;
import oz.mfm.appcomponent.MoefmPlaybackService.PlaylistStatus;
import oz.mfm.core.MoefmAppManager;
import oz.mfm.core.MoefmFavobj;
import oz.mfm.core.MoefouUser;
import oz.mfm.core.exception.MFMHttpClientException;

/**
 * The activity is its own OnGestureListener, so the GestureDetector built in onCreate routes
 * gestures back here. Of these callbacks, only onFling does any work.
 */
public class MoefmRadioActivity extends Activity implements
		OnGestureListener {

	/**
	 * Message "what" codes for Uiupdate. MSG_PROGRESSDLG carries a percentage in arg1, and only a
	 * value of 100 or more closes the dialog.
	 */
	static final int MSG_SONGVIEW = 0, MSG_PROGRESSDLG = 1,
			MSG_UPDATESONGVIEW = 2, MSG_UPDATEUI_PAUSE_PLAYING = 3,
			MSG_UPDATEUI_PLAYBACKIDLE = 4;

	/**
	 * Values of the "nextact" broadcast extra. The receiver acts only on NEXTACT_RADIO_START, in
	 * its list branch, where it switches to the freshly loaded list and starts it.
	 */
	static final int NEXTACT_NOTHING = -1, NEXTACT_RADIO_START = 0,
			NEXTACT_UPDATE_COVER = 1;

	// 当前歌曲信息
	String msonginfo = null, msongcover = null;
	/**
	 * Ids of the current album (wiki) and song, -1 until the first song broadcast. mwikiid is the
	 * object id sent in music favourite requests.
	 */
	int mwikiid = -1, msongid = -1;
	/**
	 * mfavwiki decides which of the two music menu items is visible. mfavsong picks the favourite
	 * icon and whether a click adds or removes. mupdateimg is set by the receiver before the
	 * download thread starts, and both that thread and Uiupdate read it for the same song.
	 */
	boolean mfavwiki = false, mfavsong = false, mupdateimg = true;

	LayoutInflater mInflater = null;
	Gallery mgalMusicModel = null;
	ViewFlipper mvfrPlaying = null;
	GestureDetector mGestureDetector; // include for flipper motion
	/**
	 * Favourite and hate take the current song id from their View tag, which Uiupdate sets when a
	 * song update arrives.
	 */
	ImageButton mibtFavsong = null, mibtHate = null, mibtNext = null;
	// 对话框
	ProgressDialog mProgressDlg;
	/**
	 * Id passed to showDialog and dismissDialog. The dialog object itself is built lazily in
	 * onCreateDialog.
	 */
	final int DLG_PROGRESS = 0;
	/**
	 * mLastWiki starts at 0, so the first song fetches its cover unless its wikiid is also 0.
	 */
	int mPercent, mLastWiki;
	// 消息处理
	Uiupdate mUiupdate;
	Handler mpbrUpdate;

	// 绑定的播放服务
	boolean mBound = false, mSelectPending = false;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or onDestroy.
	 */
	Messenger mPlayback = null;
	Bundle mData = new Bundle();
	// 接收播放服务的歌曲信息
	SonginfoReceiver mReceiver;

	List<MoefmFavobj> mMusic = null;
	MoefouUser mUser = null;

	boolean mPlaying = false;
	int mcurrMusic = 0, mcurrRadio = 0;
	
	// 列表未加载时让服务加载列表，否则切换到所选模式并刷新状态
	private OnItemSelectedListener mGallerySelectListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> gallery, View v, int pos,
				long id) {
			// The mode is recorded before the binding check, so a replayed selection and
			// onPrepareOptionsMenu both see the latest choice.
			MoefmAppManager.setRadioMod(pos);
			// A selection reported before the service is connected is handled once it is.
			if (mPlayback == null) {
				mSelectPending = true;
				return;
			}
			// Each mode follows one of two paths. If MoefmAppManager holds no cached list for it,
			// the spinner is shown and MSG_RS_LIST is sent with the mode in arg1; playback then
			// starts from the list broadcast. Otherwise the cached list is switched to, started
			// and asked for status at once. Example: picking FAVMUSIC while getFavMusic() is null
			// sends only MSG_RS_LIST with arg1 = FAVMUSIC.
			switch (pos) {
			case MoefmAppManager.RELEAX:
				try {
					if (MoefmAppManager.getReleaxlist() == null) {
						showDialog(DLG_PROGRESS);
						Message msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_LIST, MoefmAppManager.RELEAX, 0);
						mPlayback.send(msg);
					} else {
						// All three messages go to the same Messenger, so the service receives
						// them in this order: the list switch, then the start, then the status
						// request.
						Message msg = Message.obtain(null, MoefmPlaybackService.MSG_CHG_LIST, pos, -1);
						mPlayback.send(msg);

						msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, 0, 0);
						mPlayback.send(msg);

						msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
						mPlayback.send(msg);
					}
				} catch (RemoteException e) {
				}
				break;
			case MoefmAppManager.FAVRADIO:
				try {
					if (MoefmAppManager.getFavRadio() == null) {
						showDialog(DLG_PROGRESS);
						Message msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_LIST, pos, 0);
						mPlayback.send(msg);
					} else {
						Message msg = Message.obtain(null, MoefmPlaybackService.MSG_CHG_LIST, pos, -1);
						mPlayback.send(msg);

						msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, 0, 0);
						mPlayback.send(msg);

						msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
						mPlayback.send(msg);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case MoefmAppManager.FAVMUSIC:
				try {
					if (MoefmAppManager.getFavMusic() == null) {
						showDialog(DLG_PROGRESS);

						Message msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_LIST, pos, 0);
						mPlayback.send(msg);
					} else {
						Message msg = Message.obtain(null, MoefmPlaybackService.MSG_CHG_LIST, pos, -1);
						mPlayback.send(msg);

						msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, 0, 0);
						mPlayback.send(msg);

						msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
						mPlayback.send(msg);
					}

				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case MoefmAppManager.FAVSONG:
				try {
					if (MoefmAppManager.getFavsong() == null) {
						showDialog(DLG_PROGRESS);

						Message msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_LIST, pos, 0);
						mPlayback.send(msg);
					} else {
						Message msg = Message.obtain(null, MoefmPlaybackService.MSG_CHG_LIST, pos, -1);
						mPlayback.send(msg);

						msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, 0, 0);
						mPlayback.send(msg);

						msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
						mPlayback.send(msg);
					}
				} catch (RemoteException e) {
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	// 收藏或取消收藏当前歌曲
	private OnClickListener mibtFavsongOnClickListener = new OnClickListener() {
		// mfavsong chooses the endpoint. If the song is already a favourite, the delete API is
		// called; otherwise the add API is called with fav_type=1.
		@Override
		public void onClick(View v) {
			String text;

			Integer songid = (Integer) v.getTag();
			String favapi;
			if (mfavsong) {
				favapi = getResources().getString(R.string.delfavapi);
				favapi += "?fav_obj_type=song&fav_obj_id=" + songid;
			} else {
				favapi = getResources().getString(R.string.addfavapi);
				favapi += "?fav_obj_type=song&fav_obj_id=" + songid
						+ "&fav_type=1";
			}

			// The request runs inside the click callback. The flag and icon flip only when easyGet
			// returns without an MFMHttpClientException, so a failed request leaves the button as
			// it was.
			try {
				MoefmAppManager.getMoefmAppClient().easyGet(
						MoefmAppManager.getValidConsumer(MoefmAppManager
								.getLoginUser()), favapi);
				mfavsong = !mfavsong;

				ImageButton ibt = (ImageButton) v;
				ibt.setImageResource(mfavsong ? R.drawable.fav_song
						: R.drawable.notfav_song);
				if (mfavsong) {
					text = MoefmRadioActivity.this.getResources().getString(
							R.string.favsongok);
				} else {
					text = MoefmRadioActivity.this.getResources().getString(
							R.string.delfavsongok);
				}
			} catch (MFMHttpClientException e) {
				// On failure mfavsong was not flipped. False therefore means an add was attempted,
				// and true means a removal was.
				if (!mfavsong) {
					text = MoefmRadioActivity.this.getResources().getString(
							R.string.favsongfail);
				} else {
					text = MoefmRadioActivity.this.getResources().getString(
							R.string.delfavsongfail);
				}
			}

			Toast.makeText(MoefmRadioActivity.this.getApplicationContext(),
					text, Toast.LENGTH_SHORT).show();
		}
	};

	private OnClickListener mibtHateOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String text;

			Integer id = (Integer) v.getTag();
			String favapi = getResources().getString(R.string.addfavapi);
			// fav_type 2 marks the song as hated; 1 would add it to the favourites.
			favapi += "?fav_obj_type=song&fav_type=2&fav_obj_id=" + id;
			// Hating changes no local state and no icon; only the toast reports the outcome.
			try {
				MoefmAppManager.getMoefmAppClient().easyGet(
						MoefmAppManager.getValidConsumer(MoefmAppManager
								.getLoginUser()), favapi);
				text = MoefmRadioActivity.this.getResources().getString(
						R.string.hatesong);
			} catch (MFMHttpClientException e) {
				text = MoefmRadioActivity.this.getResources().getString(
						R.string.hatesongfail);
			}

			Toast.makeText(MoefmRadioActivity.this.getApplicationContext(),
					text, Toast.LENGTH_SHORT).show();
		}
	};

	private OnClickListener mibtNextOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A null playlist means nothing is loaded. No message is sent and a toast explains
			// why.
			if (MoefmAppManager.getPlaylist() != null) {
				try {
					// The skip is followed by a status request, the same pairing used wherever the
					// current song may change.
					Message msg = Message.obtain(null, MoefmPlaybackService.MSG_NEXTPLAY, -1, 0);
					mPlayback.send(msg);

					msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
					mPlayback.send(msg);
				} catch (RemoteException e) {
				}
			} else {
				Toast.makeText(MoefmRadioActivity.this.getApplicationContext(),
						R.string.playlistempty, Toast.LENGTH_SHORT).show();
			}
		}
	};

	// Binder connection between Activity and Service
	ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mPlayback = new Messenger(service);

			mBound = true;
			// A selection reported while mPlayback was null is replayed here with the gallery's
			// current position. The view argument is null, which the listener never reads.
			if (mSelectPending) {
				mSelectPending = false;
				mGallerySelectListener.onItemSelected(mgalMusicModel, null,
						mgalMusicModel.getSelectedItemPosition(), 0);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing mBound lets onNewIntent bind again.
			mBound = false;
			mPlayback = null;
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raido);

		mUser = MoefmAppManager.getLoginUser();

		// loguser is read once at creation. When false, the gallery shows a single item and the
		// favourite and hate buttons start disabled.
		boolean loguser = MoefmAppManager.isUserlog();
		// 设置 gallery for music model
		mgalMusicModel = (Gallery) findViewById(R.id.galmusicselect);
		mgalMusicModel.setAdapter(new MusicSelectAdapter(this, loguser));
		mgalMusicModel.setUnselectedAlpha(0.5f);
		mgalMusicModel.setGravity(10);

		mgalMusicModel.setOnItemSelectedListener(mGallerySelectListener);

		// viewflipper 加载 layout
		mInflater = LayoutInflater.from(this);
		mvfrPlaying = (ViewFlipper) findViewById(R.id.vfrPlaying);
		// Touches reach this detector only through onTouchEvent below.
		mGestureDetector = new GestureDetector(this);

		// Only one song view is ever added to the flipper, and Uiupdate always looks its widgets
		// up in child 0.
		if (mvfrPlaying.getChildCount() == 0) {
			View child = makeSongView();
			mvfrPlaying.addView(child);
		}
		// 底部的收藏、讨厌、下一首按钮
		mibtFavsong = (ImageButton) findViewById(R.id.ibtfavsong);
		mibtHate = (ImageButton) findViewById(R.id.ibthate);
		mibtNext = (ImageButton) findViewById(R.id.ibtnext);
		// 设置按钮回调
		mibtFavsong.setOnClickListener(mibtFavsongOnClickListener);
		mibtHate.setOnClickListener(mibtHateOnClickListener);
		mibtNext.setOnClickListener(mibtNextOnClickListener);

		if (!loguser) {
			mibtFavsong.setEnabled(false);
			mibtHate.setEnabled(false);
		}

		// 接收服务的歌曲信息
		mReceiver = new SonginfoReceiver();
		// Registered in onCreate and unregistered only in onDestroy, so broadcasts keep arriving
		// while the activity is stopped or moved to the back.
		IntentFilter filter = new IntentFilter();
		filter.addAction("playbackservice_broadcast");
		registerReceiver(mReceiver, filter);

		// 设置 msg handler
		mUiupdate = new Uiupdate();

		// 设置选项
		if (MoefmAppManager.isUserlog())
			mgalMusicModel.setSelection(MoefmAppManager.getRadioMod());
		else
			mgalMusicModel.setSelection(MoefmAppManager.RELEAX);

		// Binding is asynchronous. Until onServiceConnected runs, mPlayback stays null and gallery
		// selections are deferred through mSelectPending.
		if (!mBound) {
			Intent it = new Intent(this, MoefmPlaybackService.class);
			bindService(it, mConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing the title here lets a user change made in another activity show up when the
		// screen returns.
		reflashTitle();

		if (mBound) {
			// When already bound, a status request is posted one second later through
			// MSG_UPDATESONGVIEW, so returning to the screen refreshes the song view.
			mUiupdate.sendEmptyMessageDelayed(MSG_UPDATESONGVIEW, 1000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// disconnect with the service
		if (mBound) {
			// Unbinding only while bound avoids the IllegalArgumentException that unbindService
			// throws for a connection it does not hold.
			unbindService(mConnection);
			mBound = false;
			mPlayback = null;
		}

		unregisterReceiver(mReceiver);

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The connection may have dropped while the activity sat in the background, so binding is
		// retried on every new intent.
		if (!mBound) {
			Intent it = new Intent(this, MoefmPlaybackService.class);
			bindService(it, mConnection, BIND_AUTO_CREATE);
		}

		// A "changeuser" extra resets the screen to RELEAX and starts it. It loads the list first
		// if none is cached, using the same two paths as the gallery listener.
		boolean changeuser = intent.getBooleanExtra("changeuser", false);
		if (changeuser) {
			try {
				mgalMusicModel.setSelection(MoefmAppManager.RELEAX);
				if (MoefmAppManager.getReleaxlist() == null) {
					showDialog(DLG_PROGRESS);

					Message msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_LIST, MoefmAppManager.RELEAX, 0);
					try {
						mPlayback.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					Message msg = Message.obtain(null, MoefmPlaybackService.MSG_CHG_LIST, MoefmAppManager.RELEAX, -1);
					mPlayback.send(msg);

					msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, 0, 0);
					mPlayback.send(msg);

					msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
					mPlayback.send(msg);
				}
			} catch (RemoteException e) {
			}

		}

	}

	public boolean onTouchEvent(MotionEvent event) {
		// Every activity touch goes to the detector. The return value is true only when a callback
		// consumes the event, which in practice means a fling handled by onFling.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DLG_PROGRESS:
			// Runs on every showDialog, after onCreateDialog has set mProgressDlg, and clears any
			// progress left from the previous load.
			mProgressDlg.setProgress(0);
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		switch (id) {
		case DLG_PROGRESS:
			// The managed dialog framework calls this once per id and caches the result. Keeping
			// it in mProgressDlg lets MSG_PROGRESSDLG check whether it was ever created.
			mProgressDlg = new ProgressDialog(this);
			mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDlg.setMessage(getResources().getString(
					R.string.dlgmsg_progress_loadlist));

			dlg = mProgressDlg;
			break;
		default:
			break;
		}

		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_menu, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem favmusic = menu.findItem(R.id.menufavmusic);
		MenuItem notfavmusic = menu.findItem(R.id.menunotfavmusic);
		MenuItem shiftwiki = menu.findItem(R.id.menushiftwiki);
		MenuItem shiftsong = menu.findItem(R.id.menushiftsong);

		// Visibility follows the current mode. RELEAX hides both shift items. FAVRADIO and
		// FAVMUSIC show the wiki item, titled for radio or music, plus the song list item. FAVSONG
		// shows only the song list item.
		Integer radiowhat = MoefmAppManager.getRadioMod();

		switch (radiowhat) {
		case MoefmAppManager.RELEAX:
			shiftwiki.setVisible(false);
			shiftsong.setVisible(false);
			break;
		case MoefmAppManager.FAVRADIO:
			shiftwiki.setVisible(true);
			shiftwiki.setTitle(R.string.shiftradio);
			shiftsong.setVisible(true);
			break;
		case MoefmAppManager.FAVMUSIC:
			shiftwiki.setVisible(true);
			shiftwiki.setTitle(R.string.shiftmusic);
			shiftsong.setVisible(true);
			break;
		case MoefmAppManager.FAVSONG:
			shiftwiki.setVisible(false);
			shiftsong.setVisible(true);
			break;
		default:
			break;
		}

		// Exactly one of the two music items shows: the remove item while mfavwiki is true, the
		// add item otherwise.
		favmusic.setVisible(mfavwiki);
		notfavmusic.setVisible(!mfavwiki);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		String text;

		switch (item.getItemId()) {
		case R.id.menufavmusic:
			// Removes the current album (mwikiid) from favourites. The menu offers this item only
			// while mfavwiki is true.
			String favapi = getResources().getString(R.string.delfavapi);
			favapi += "?fav_obj_type=music&fav_obj_id=" + mwikiid;
			try {
				MoefmAppManager.getMoefmAppClient().easyGet(
						MoefmAppManager.getValidConsumer(MoefmAppManager
								.getLoginUser()), favapi);
				mfavwiki = !mfavwiki;

				if (mfavwiki) {
					text = getResources().getString(R.string.favmusicok);
				} else {
					text = getResources().getString(R.string.delfavmusicok);
				}
			} catch (MFMHttpClientException e) {
				if (!mfavwiki) {
					text = getResources().getString(R.string.favmusicfail);
				} else {
					text = getResources().getString(R.string.delfavmusicfail);
				}
			}

			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
					.show();
			break;

		case R.id.menunotfavmusic:
			// Adds the current album with fav_type=1, the same type the song favourite uses.
			favapi = getResources().getString(R.string.addfavapi);
			favapi += "?fav_obj_type=music&fav_type=1&fav_obj_id=" + mwikiid;
			try {
				MoefmAppManager.getMoefmAppClient().easyGet(
						MoefmAppManager.getValidConsumer(MoefmAppManager
								.getLoginUser()), favapi);
				mfavwiki = !mfavwiki;

				if (mfavwiki) {
					text = getResources().getString(R.string.favmusicok);
				} else {
					text = getResources().getString(R.string.delfavmusicok);
				}
			} catch (MFMHttpClientException e) {
				if (!mfavwiki) {
					text = getResources().getString(R.string.favmusicfail);
				} else {
					text = getResources().getString(R.string.delfavmusicfail);
				}
			}

			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
					.show();
			break;

		case R.id.menushiftwiki:
			// The wiki list needs the mode's cached list. A null list shows a toast instead, and
			// otherwise MoefmWikiListActivity receives the mode as the "wiki" extra.
			if (MoefmAppManager.getRadioMod() == MoefmAppManager.FAVMUSIC
					&& MoefmAppManager.getFavMusic() == null) {
				Toast.makeText(this, R.string.usernofavmusic,
						Toast.LENGTH_SHORT).show();
			} else if (MoefmAppManager.getRadioMod() == MoefmAppManager.FAVRADIO
					&& MoefmAppManager.getFavRadio() == null) {
				Toast.makeText(this, R.string.usernofavradio,
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(this, MoefmWikiListActivity.class);
				intent.putExtra("wiki", MoefmAppManager.getRadioMod());
				startActivity(intent);
			}
			break;
		case R.id.menushiftsong:
			// The song list screen opens only when a playlist is loaded.
			if (MoefmAppManager.getPlaylist() != null) {
				Intent intent = new Intent(this, MoefmSongListActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.playlistempty,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menureloadlist_reloadall: {
			showDialog(DLG_PROGRESS);
			// Each reload entry sends MSG_RS_LIST with its mode in arg1 (-1 for the reload-all
			// entry) and arg2 = -1, where the gallery listener sends 0. The spinner is closed when
			// the list broadcast arrives.
			Message msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_LIST, -1, -1);
			try {
				mPlayback.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
			break;
		case R.id.menureloadlist_reloadreleax: {
			showDialog(DLG_PROGRESS);
			Message msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_LIST, MoefmAppManager.RELEAX, -1);
			try {
				mPlayback.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
			break;
		case R.id.menureloadlist_reloadfavradio: {
			showDialog(DLG_PROGRESS);
			Message msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_LIST, MoefmAppManager.FAVRADIO, -1);
			try {
				mPlayback.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
			break;
		case R.id.menureloadlist_reloadfavmusic: {
			showDialog(DLG_PROGRESS);
			Message msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_LIST, MoefmAppManager.FAVMUSIC, -1);
			try {
				mPlayback.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
			break;
		case R.id.menureloadlist_reloadfavsong: {
			showDialog(DLG_PROGRESS);
			Message msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_LIST, MoefmAppManager.FAVSONG, -1);
			try {
				mPlayback.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
			break;
		case R.id.menurechangeuser: {
			// The user list screen runs as a separate activity. Switching users later brings this
			// one back through onNewIntent.
			Intent intent = new Intent(this, MoefuUserListActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.menuexit: {
			// 由服务发出退出广播后才结束界面
			Message msg = Message.obtain(null, MoefmPlaybackService.MSG_RADIO_EXIT);
			try {
				mPlayback.send(msg);
			} catch (RemoteException e) {
			}
		}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bret = false;
		// Back moves the whole task to the background instead of finishing, so the activity, its
		// receiver and its binding stay alive. Every other key returns false without reaching
		// Activity's own handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.moveTaskToBack(true);
			bret = true;
		}

		return bret;
	}

	class MusicSelectAdapter extends BaseAdapter {
		private Context mContext;

		/**
		 * The selection listener uses each image's position directly as the mode value, so this
		 * order decides which mode each gallery item selects.
		 */
		private Integer[] Textimgs = { R.drawable.releax, R.drawable.favradio,
				R.drawable.favmusic, R.drawable.favsong };

		boolean mLoguser;

		public MusicSelectAdapter(Context context, boolean Loguser) {
			mContext = context;
			mLoguser = Loguser;
		}

		public int getCount() {
			// 未登录只显示第一项
			return (mLoguser) ? Textimgs.length : 1 ;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new ImageView is built on every call; convertView is not reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView Textimg = new ImageView(mContext);
			Textimg.setBackgroundResource(Textimgs[position]);
			return Textimg;
		}
	}

	// playbackservice callback
	class SonginfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			// bcaztype selects the kind of update. nextact matters only to the list branch.
			int bcazty = data.getIntExtra("bcaztype", -1);
			int nextact = data.getIntExtra("nextact", -1);
			MoefmPlaybackService.PlaybackStatus ps;

			switch (bcazty) {
			case MoefmPlaybackService.MSG_WHAT_BCAZREQ.ePlaying:
				Bundle info = new Bundle();
				// The text is copied into a fresh Bundle and applied by Uiupdate, like every other
				// widget change.
				info.putString("songinfo", data.getStringExtra("songinfo"));
				Message msg = Message.obtain(mUiupdate,
						MSG_UPDATEUI_PAUSE_PLAYING);
				msg.setData(info);
				mUiupdate.sendMessage(msg);
				break;

			case MoefmPlaybackService.MSG_WHAT_BCAZREQ.eSong:
				ps = (PlaybackStatus) data.getSerializableExtra("songstatus");
				// An idle status clears the view and disables the buttons, leaving the stored song
				// fields as they were.
				if (ps == PlaybackStatus.eIdle) {
					mUiupdate.sendEmptyMessage(MSG_UPDATEUI_PLAYBACKIDLE);
					return;
				}
				msonginfo = data.getStringExtra("songinfo");
				msongcover = data.getStringExtra("cover");

				mwikiid = data.getIntExtra("wikiid", -1);
				msongid = data.getIntExtra("songid", -1);

				mfavwiki = data.getBooleanExtra("favwiki", false);
				mfavsong = data.getBooleanExtra("favsong", false);

				// 专辑改变时才重新下载封面
				if (mLastWiki != mwikiid) {
					// Example: two songs in a row from album 12. The first sets mLastWiki to 12
					// and downloads the cover; the second finds 12 equal to 12 and keeps the cover
					// already shown.
					mLastWiki = mwikiid;
					mupdateimg = true;
				} else {
					mupdateimg = false;
				}

				// 在后台线程下载封面，再交给 UI 线程更新
				new Thread() {
					@Override
					public void run() {
						// The worker thread reads the song fields when it runs, not when it is
						// started. The Bundle sent to Uiupdate holds whatever those fields contain
						// at that moment.
						Bundle data = new Bundle();
						Message msg = Message.obtain(mUiupdate, MSG_SONGVIEW,
								0, 0);

						try {
							if (mupdateimg) {
								URL url = new URL(msongcover);
								URLConnection conn = url.openConnection();
								InputStream is = conn.getInputStream();

								// The cover is decoded into a Bitmap and re-encoded as PNG bytes
								// so it can travel in a Bundle. Uiupdate decodes those bytes
								// again.
								BitmapDrawable icon = new BitmapDrawable(is);
								is.close();
								Bitmap bm = icon.getBitmap();

								if (bm != null) {
									ByteArrayOutputStream os = new ByteArrayOutputStream();

									bm.compress(CompressFormat.PNG, 100, os);
									data.putByteArray("img", os.toByteArray());
								}
							}
						} catch (MalformedURLException e) {
						} catch (IOException e) {
						}
						// The text part is sent even when the cover could not be fetched.
						data.putString("songinfo", msonginfo);
						data.putInt("wikiid", mwikiid);
						data.putInt("songid", msongid);
						data.putBoolean("favwiki", mfavwiki);
						data.putBoolean("favsong", mfavsong);

						msg.setData(data);

						mUiupdate.sendMessage(msg);
					}
				}.start();
				break;
			case MoefmPlaybackService.MSG_WHAT_BCAZREQ.eList:
				MoefmPlaybackService.PlaylistStatus liststate = (PlaylistStatus) data
						.getSerializableExtra("liststatus");
				int listtype = data.getIntExtra("listtype", -1);

				// On success the list starts only when nextact is NEXTACT_RADIO_START. The gallery
				// moves to the loaded mode, and the usual change, start and status messages are
				// sent.
				if (liststate == PlaylistStatus.ePlaylistOk) {
					if (nextact == NEXTACT_RADIO_START) {
						switch (listtype) {
						case MoefmAppManager.RELEAX:
							mgalMusicModel.setSelection(MoefmAppManager.RELEAX);
							try {
								msg = Message.obtain(null, MoefmPlaybackService.MSG_CHG_LIST, MoefmAppManager.RELEAX, -1);
								mPlayback.send(msg);

								msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, 0, 0);
								mPlayback.send(msg);

								msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
								mPlayback.send(msg);
							} catch (RemoteException e) {
							}
							break;
						case MoefmAppManager.FAVRADIO:
							mgalMusicModel.setSelection(MoefmAppManager.FAVRADIO);
							try {
								msg = Message.obtain(null, MoefmPlaybackService.MSG_CHG_LIST, MoefmAppManager.FAVRADIO, -1);
								mPlayback.send(msg);

								msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, 0, 0);
								mPlayback.send(msg);

								msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
								mPlayback.send(msg);
							} catch (RemoteException e) {
							}
							break;
						case MoefmAppManager.FAVMUSIC:
							mgalMusicModel.setSelection(MoefmAppManager.FAVMUSIC);
							try {
								msg = Message.obtain(null, MoefmPlaybackService.MSG_CHG_LIST, MoefmAppManager.FAVMUSIC, -1);
								mPlayback.send(msg);

								msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, 0, 0);
								mPlayback.send(msg);

								msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
								mPlayback.send(msg);
							} catch (RemoteException e) {
							}
							break;
						case MoefmAppManager.FAVSONG:
							mgalMusicModel.setSelection(MoefmAppManager.FAVSONG);
							try {
								msg = Message.obtain(null, MoefmPlaybackService.MSG_CHG_LIST, MoefmAppManager.FAVSONG, -1);
								mPlayback.send(msg);

								msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, 0, 0);
								mPlayback.send(msg);

								msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
								mPlayback.send(msg);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						default:
							break;
						}
					}
				} else {
					// 列表为空或加载失败：停止播放并提示
					String text = null;
					
					// On failure the gallery still moves to the failed mode. Playback is reset and
					// the mode's cached favourite list is cleared. The playlist is then cleared
					// and a status request follows.
					mgalMusicModel.setSelection(listtype);
					try {
						msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_PLAYBACK);
						mPlayback.send(msg);

						switch (listtype) {
						case MoefmAppManager.FAVRADIO:
							// ePlaylistEmpty gives the "no favourites" message for the mode. Any
							// other status gives the generic load failure message.
							if (liststate == PlaylistStatus.ePlaylistEmpty) {
								text = getResources().getString(
										R.string.usernofavradio);
							} else {
								text = getResources().getString(
										R.string.loadsonglistfail);
							}
							msg = Message.obtain(null, MoefmPlaybackService.MSG_CLEAN_FAVRADIOLIST);
							mPlayback.send(msg);
							break;
						case MoefmAppManager.FAVMUSIC:
							if (liststate == PlaylistStatus.ePlaylistEmpty) {
								text = getResources().getString(
										R.string.usernofavmusic);
							} else {
								text = getResources().getString(
										R.string.loadsonglistfail);
							}

							msg = Message.obtain(null, MoefmPlaybackService.MSG_CLEAN_FAVMUSICLIST);
							mPlayback.send(msg);
							break;
						case MoefmAppManager.FAVSONG:
							if (liststate == PlaylistStatus.ePlaylistEmpty) {
								text = getResources().getString(
										R.string.usernofavsong);
							} else {
								text = getResources().getString(
										R.string.loadsonglistfail);
							}

							msg = Message.obtain(null, MoefmPlaybackService.MSG_CLEAN_FAVSONGLIST);
							mPlayback.send(msg);
							break;
						default:
							break;
						}

						msg = Message.obtain(null, MoefmPlaybackService.MSG_CLEAN_PLAYLIST);
						mPlayback.send(msg);

						msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
						mPlayback.send(msg);

						Toast.makeText(getApplicationContext(), text,
								Toast.LENGTH_SHORT).show();
					} catch (RemoteException e) {
					}
				}

				// 关闭进度对话框
				msg = Message.obtain(mUiupdate, MSG_PROGRESSDLG, 100, 0);
				// arg1 = 100 passes the >= 100 test in Uiupdate, so the spinner closes after both
				// success and failure.
				mUiupdate.sendMessage(msg);
				break;

			case MoefmPlaybackService.MSG_WHAT_BCAZREQ.eExit:
				// This ends only this activity. onDestroy then unbinds the service and unregisters
				// this receiver.
				finish();
				break;
			default:
				break;
			}
		}
	}

	// UI更新处理，只能在UI线程
	class Uiupdate extends Handler {
		/**
		 * The handler is created on the UI thread in onCreate and runs there, which is why the
		 * download thread and the receiver post their updates here.
		 */
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_SONGVIEW: {
				Bundle data = msg.getData();

				// This reads the same mupdateimg the receiver set before starting the download.
				// When the album is unchanged, the previous cover stays.
				if (mupdateimg) {
					byte[] imgdata = data.getByteArray("img");
					ImageButton ibt;

					// The cover button and the detail text both live in the flipper's single child
					// built by makeSongView.
					ibt = (ImageButton) mvfrPlaying.getChildAt(0).findViewById(
							R.id.ibtSong);
					if (imgdata != null) {
						ByteArrayInputStream bitmap = new ByteArrayInputStream(
								imgdata);
						ibt.setBackgroundDrawable(new BitmapDrawable(bitmap));
					} else {
						ibt.setBackgroundResource(R.drawable.songiconmissing);
					}

				}

				TextView txv;

				txv = (TextView) mvfrPlaying.getChildAt(0).findViewById(
						R.id.txDetail);
				txv.setText(data.getString("songinfo"));

				int songid = data.getInt("songid");
				int wikiid = data.getInt("wikiid");

				boolean favwiki = data.getBoolean("favwiki");
				boolean favsong = data.getBoolean("favsong");

				// The icon and tags come from this message's Bundle, so the buttons act on the
				// song it describes.
				if (favsong) {
					mibtFavsong.setImageResource(R.drawable.fav_song);
				} else {
					mibtFavsong.setImageResource(R.drawable.notfav_song);
				}

				// Favourite and hate read this tag back as the song id for their requests.
				mibtFavsong.setTag(songid);
				mibtHate.setTag(songid);
				// A new song enables the buttons that idle playback disabled, for a logged-in user.
				mibtFavsong.setEnabled(MoefmAppManager.isUserlog());
				mibtHate.setEnabled(MoefmAppManager.isUserlog());
			}
				break;
			case MSG_PROGRESSDLG:
				// The null check covers a progress message arriving before any dialog was created,
				// because dismissDialog throws for an id it never created.
				if (mProgressDlg != null && msg.arg1 >= 100) {
					dismissDialog(DLG_PROGRESS);
				}
				break;
			case MSG_UPDATESONGVIEW:
				// Sent with a delay from onResume. It only asks the service for status; the view
				// changes only when a broadcast comes back.
				Message message = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, -1, -1);
				try {
					mPlayback.send(message);
				} catch (RemoteException e) {
				}
				break;
			case MSG_UPDATEUI_PAUSE_PLAYING:
				TextView txv = (TextView) mvfrPlaying.getChildAt(0)
						.findViewById(R.id.txDetail);
				txv.setText(msg.getData().getString("songinfo"));
				break;

			// Idle playback shows the idle text and the missing cover icon, and disables favourite
			// and hate until the next song arrives.
			case MSG_UPDATEUI_PLAYBACKIDLE:
				((TextView) mvfrPlaying.getChildAt(0).findViewById(
						R.id.txDetail)).setText(R.string.playbackidle);

				((ImageButton) mvfrPlaying.getChildAt(0).findViewById(
						R.id.ibtSong))
						.setBackgroundResource(R.drawable.songiconmissing);

				mibtFavsong.setEnabled(false);
				mibtHate.setEnabled(false);

				break;

			default:
				super.handleMessage(msg);
			}
		}

	}

	protected void reflashTitle() {
		// With no logged-in user the title shows the no-user string; otherwise it shows the
		// username followed by a fixed suffix.
		if (MoefmAppManager.getLoginUser() == null) {
			setTitle(R.string.act_title_nouser); // 未登录
		} else {
			CharSequence title = MoefmAppManager.getLoginUser().getUsername()
					+ getResources().getString(R.string.act_title_oneuser);
			setTitle(title);
		}
	}

	protected View makeSongView() {
		// The view is inflated without a parent; the caller adds it to the flipper.
		View child = mInflater.inflate(R.layout.radio_vfr_playingview, null);
		ImageButton ibt = (ImageButton) child.findViewById(R.id.ibtSong);

		ibt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the cover toggles pause and play, but only when a playlist is loaded;
				// otherwise a toast says the playlist is empty.
				if (MoefmAppManager.getPlaylist() != null) {

					try {
						Message msg = Message.obtain(null, MoefmPlaybackService.MSG_PAUSE_OR_PLAY, 0, 0);
						mPlayback.send(msg);
					} catch (RemoteException e) {
					}
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.playlistempty, Toast.LENGTH_SHORT).show();
				}

			}
		});

		return child;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	// 左右滑动切换收藏的音乐或电台
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only FAVMUSIC and FAVRADIO with a cached list react, and more than 10 pixels of
		// horizontal travel picks the direction. Example: a swipe from x=300 to x=100 passes e1 >
		// e2 + 10 and sends MSG_CHG_LIST with arg2 = -2; a swipe from 100 to 300 sends arg2 = -1.
		// In those modes the fling counts as consumed even when it moves 10 pixels or less and
		// nothing is sent.
		boolean bconsum = false;

		int RadioMod = MoefmAppManager.getRadioMod();
		if (RadioMod == MoefmAppManager.FAVMUSIC && MoefmAppManager.getFavMusic() != null) {
			if ((e1.getX() > e2.getX() + 10)) {
				try {
					Message msg = Message.obtain(null, MoefmPlaybackService.MSG_CHG_LIST, RadioMod, -2);

					mPlayback.send(msg);

					msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, 0, 0);
					mPlayback.send(msg);

					msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
					mPlayback.send(msg);
				} catch (RemoteException e) {
				}

				Toast.makeText(this, "Prve Music", Toast.LENGTH_SHORT).show();

			} else if ((e2.getX() > e1.getX() + 10)) {

				try {
					Message msg = Message.obtain(null, MoefmPlaybackService.MSG_CHG_LIST, RadioMod, -1);

					mPlayback.send(msg);

					msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, 0, 0);
					mPlayback.send(msg);

					msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
					mPlayback.send(msg);
				} catch (RemoteException e) {
				}

				Toast.makeText(this, "Next Music", Toast.LENGTH_SHORT).show();
			}
			bconsum = true;
		} else if (RadioMod == MoefmAppManager.FAVRADIO && MoefmAppManager.getFavRadio() != null) {
			if ((e1.getX() > e2.getX() + 10)) {
				try {
					Message msg = Message.obtain(null, MoefmPlaybackService.MSG_CHG_LIST, RadioMod, -2);
					mPlayback.send(msg);

					msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, 0, 0);
					mPlayback.send(msg);

					msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
					mPlayback.send(msg);
				} catch (RemoteException e) {
				}

			} else if ((e2.getX() > e1.getX() + 10)) {

				try {
					Message msg = Message.obtain(null, MoefmPlaybackService.MSG_CHG_LIST, RadioMod, -1);
					mPlayback.send(msg);

					msg = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, 0, 0);
					mPlayback.send(msg);

					msg = Message.obtain(null, MoefmPlaybackService.MSG_REQ_PLAYBACKSTATUS, 0, 0);
					mPlayback.send(msg);
				} catch (RemoteException e) {
				}

				// In this branch RadioMod is FAVRADIO, so the toast reads "Next Radio".
				Toast.makeText(this,
						RadioMod == MoefmAppManager.FAVMUSIC ? "Next Music" : "Next Radio",
						Toast.LENGTH_SHORT).show();
			}
			bconsum = true;
		}

		return bconsum;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * The remaining gesture callbacks do nothing. Those that return a value report the event as
	 * unconsumed, so only flings have an effect.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
