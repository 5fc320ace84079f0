/*
 * Plays songs from the app's current playlist on one MediaPlayer, driven by message codes that
 * bound clients send through a Messenger. PlaybackHandler maps each code to a play, skip, pause,
 * list-change, list-load or list-clear action; these actions share the mInfo record and report
 * back through broadcast intents and a status-bar notification. Two worker threads block until
 * woken. LoadlistThread fetches the relax and favourite lists and stores them in MoefmAppManager,
 * and Playloger sends a listen log for a song handed to it. The handler dereferences the player,
 * both threads and the notification, so onStart must have run before any message arrives.
 */
package oz.mfm.appcomponent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import oz.mfm.R;
import oz.mfm.core.MoefmAppManager;
import oz.mfm.core.MoefmFavobj;
import oz.mfm.core.MoefmFavoz;
import oz.mfm.core.MoefmReleaxlist;
import oz.mfm.core.MoefmSong;
import oz.mfm.core.datax.MoefmFavobjnetx;
import oz.mfm.core.datax.MoefouPlaylistnetx;
import oz.mfm.core.exception.MFMDataAnalysisException;
import oz.mfm.core.exception.MFMHttpClientException;
import oz.mfm.core.exception.MFMNoContainerException;
import oz.mfm.core.exception.MFMPlaylistException;

/**
 * The service registers itself as all five listeners of the single player in onStart, so the
 * callback methods below always refer to mPlayback.
 */
public class MoefmPlaybackService extends Service 
								  implements MediaPlayer.OnBufferingUpdateListener,
											 MediaPlayer.OnCompletionListener,
											 MediaPlayer.OnErrorListener,
											 MediaPlayer.OnPreparedListener,
											 MediaPlayer.OnSeekCompleteListener
{
	//播放状态
	public enum PlaybackStatus
	{
		/**
		 * eIdle follows a reset or error, and ePreparing lasts from prepareAsync in sing until
		 * onPrepared. play() refuses to start while in ePreparing or eError.
		 */
		eIdle,ePlaying,ePaused,ePreparing,eError
	}
	//播放列表状态
	public enum PlaylistStatus
	{
		/**
		 * LoadlistThread writes this after each list load; ePlaylistEmpty means the pages loaded
		 * without error but held no objects.
		 */
		eIdle,ePlaylistError,ePlaylistOk,ePlaylistEmpty
	}
	//播放列表加载 状态
	static final int LOADLIST_ST_LOADING = 22;
	/**
	 * These are the two values of mLoadStatus; the code only compares them, so the numbers just
	 * need to differ.
	 */
	static final int LOADLIST_ST_FREE = LOADLIST_ST_LOADING+1;
	
	/**
	 * The one status record every broadcast reads: the handler and player callbacks write the
	 * playback fields, and LoadlistThread writes listStatus and listtype.
	 */
	public class PlaybackInfo
	{
		public PlaybackStatus	currstatus = PlaybackStatus.eIdle;
		public PlaybackStatus	laststatus = PlaybackStatus.eIdle;
		public PlaylistStatus	listStatus = PlaylistStatus.eIdle;
		/**
		 * Holds a MoefmAppManager list id, -1 before any load, or getRadioMod() after a full load.
		 */
		public int				listtype = -1;
		
		public MoefmSong		playingsong = null;
		public int				playpos = 0;
		/**
		 * The last percent reported by onBufferingUpdate; sing, onError and MSG_RS_PLAYBACK reset
		 * it to 0.
		 */
		public int				bufferpercent = 0;
	}
	//播放状态信息
	PlaybackInfo			mInfo = new PlaybackInfo();
	/**
	 * A new instance is built on every onStart; notifyPlaybackinfo fills in its text and posts it
	 * under ID_RADIONOTIFICATION.
	 */
	Notification			mNotification;
	
	//线程
	LoadlistThread 			mLoadlist;
	/**
	 * Besides sending logs, this thread object is the monitor through which the handler and
	 * onCompletion hand songs over.
	 */
	Playloger				mPlayloger;
	//播放状态 通知id。
	static final int		ID_RADIONOTIFICATION = 21;
	
	//接收消息
	static final int 		MSG_PLAY = 0;
	/**
	 * Message codes are consecutive from MSG_PLAY = 0 up to MSG_RADIO_EXIT = 20. Clients send
	 * them by these names.
	 */
	static final int		MSG_RS_AND_PLAY = MSG_PLAY + 1;
	static final int		MSG_NEXTPLAY = MSG_RS_AND_PLAY + 1;
	static final int		MSG_PAUSE_OR_PLAY = MSG_NEXTPLAY + 1;
	static final int		MSG_RS_PLAYBACK = MSG_PAUSE_OR_PLAY + 1;
	static final int		MSG_RS_LIST	= MSG_RS_PLAYBACK + 1;
	static final int		MSG_CHG_LIST = MSG_RS_LIST + 1;
	static final int		MSG_CHG_PLAYMOD = MSG_CHG_LIST + 1;
	static final int		MSG_REQ_PLAYBACKSTATUS = MSG_CHG_PLAYMOD + 1;
	static final int		MSG_REQ_PALYLISTSTATUS = MSG_REQ_PLAYBACKSTATUS + 1;
	static final int		MSG_ADDSONG_TO_FAVSONGLIST = MSG_REQ_PALYLISTSTATUS + 1;
	static final int		MSG_DELSONG_FROM_FAVSONGLIST = MSG_ADDSONG_TO_FAVSONGLIST + 1;
	static final int		MSG_ADDMUSIC_TO_MUSICLIST = MSG_DELSONG_FROM_FAVSONGLIST + 1;
	static final int		MSG_DELMUSIC_FROM_MUSICLIST = MSG_ADDMUSIC_TO_MUSICLIST + 1;
	static final int		MSG_CHG_SONG_AND_PLAY = MSG_DELMUSIC_FROM_MUSICLIST + 1;
	static final int		MSG_CLEAN_FAVMUSICLIST = MSG_CHG_SONG_AND_PLAY + 1;
	static final int		MSG_CLEAN_FAVRADIOLIST = MSG_CLEAN_FAVMUSICLIST+ 1;
	static final int		MSG_CLEAN_FAVSONGLIST = MSG_CLEAN_FAVRADIOLIST + 1;
	static final int		MSG_CLEAN_RELEAXLIST = MSG_CLEAN_FAVSONGLIST+ 1;
	static final int		MSG_CLEAN_PLAYLIST = MSG_CLEAN_RELEAXLIST + 1;
	static final int		MSG_RADIO_EXIT = MSG_CLEAN_PLAYLIST+ 1;
	
	//播放日志请求
	static final String PLAY_LOG = "http://moe.fm/ajax/log?log_obj_type=sub&log_type=listen&obj_type=song&api=json";
	//播放状态消息处理
	MediaPlayer				mPlayback = null;
	/**
	 * The order passed to getNextSong; it starts as eCycle, and MSG_CHG_PLAYMOD replaces it.
	 */
	MoefouPlaylistnetx.Playmod		mPlaymod = MoefouPlaylistnetx.Playmod.eCycle;
	/**
	 * Created during field initialization, so it is bound to the looper of the thread that builds
	 * the service; cases run one at a time on that thread.
	 */
	class PlaybackHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_PLAY:
				// play() resumes, or from eIdle starts the next song; notifyPlaybackinfo then
				// posts the title, or returns early if no song is set.
				play();
				notifyPlaybackinfo();
				break;
			// Skips by play mode without handing the current song to the logger, unlike
			// MSG_NEXTPLAY.
			case MSG_RS_AND_PLAY:
				next();
				notifyPlaybackinfo();
				break;
			case MSG_NEXTPLAY:
			{
				// arg1 is a playlist index; a negative value means advance by mPlaymod instead.
				int ind = msg.arg1;
				if(mInfo.currstatus == MoefmPlaybackService.PlaybackStatus.ePlaying)
				{
					// A song counts as listened once more than 80% has played: at 170000 of 200000
					// ms the ratio is 0.85 and it is logged, at 150000 ms it is 0.75 and it is
					// not.
					double percent = (float)mPlayback.getCurrentPosition()/mPlayback.getDuration();
					if(percent > 0.8) 
					{
						// Java requires holding the monitor to call notify(). The song is handed
						// over before next() replaces playingsong, and the logger takes it even if
						// it was not waiting.
						synchronized (mPlayloger)
						{
							mPlayloger.mSong = mInfo.playingsong;
							mPlayloger.notify();
						}
					}
				}
				if(ind >= 0)next(ind);
				else next();
				notifyPlaybackinfo();
			}
				break;
			case MSG_PAUSE_OR_PLAY:
				if(mInfo.currstatus == PlaybackStatus.ePlaying)
				{
					// The ePlaying broadcast kind is used for the pause too; it carries ePaused
					// and the paused text.
					mPlayback.pause();
					mInfo.currstatus = PlaybackStatus.ePaused;
					broadcastPlaybackinfo(MSG_WHAT_BCAZREQ.ePlaying,MoefmRadioActivity.NEXTACT_NOTHING);
				}
				else {
					// From eIdle, play() calls next(), so this broadcast carries ePreparing and no
					// KEY_SONGINFO, since only ePaused and ePlaying get text.
					play();
					broadcastPlaybackinfo(MSG_WHAT_BCAZREQ.ePlaying,MoefmRadioActivity.NEXTACT_NOTHING);
				}
				break;
			case MSG_RS_PLAYBACK:
				// Clears the same fields as onError, but sends no broadcast and leaves the
				// notification as it is.
				mPlayback.reset();
				mInfo.currstatus = PlaybackStatus.eIdle;
				mInfo.playingsong = null;
				mInfo.playpos = 0;
				mInfo.bufferpercent = 0;
				break;
			case MSG_RS_LIST:
				// Only one load runs at a time; a request made during a load is refused with a
				// toast rather than queued.
				if(mLoadStatus ==  LOADLIST_ST_FREE)
				{	
					synchronized (mLoadlist) {
						mLoadStatus = LOADLIST_ST_LOADING;
						// arg1 names one list id, or -1 to load all of them; broadcast is true, so
						// the finished load sends NEXTACT_RADIO_START.
						mLoadlist.setRuningParam(msg.arg1, 
								msg.arg1 == -1, 
								true
							);
						mLoadlist.mRequested = true;
						mLoadlist.notify();
					}
				}else Toast.makeText(getApplicationContext(), R.string.loadingsonglist, Toast.LENGTH_SHORT).show();
				break;
			case MSG_CHG_LIST:
			{
				//改变播放列表。
				int listid = msg.arg1;
				// An lparm of 0 or more selects a list directly, -1 selects the next one and -2 the
				// previous one. Any other value leaves the playlist unchanged.
				int lparm = msg.arg2;
				// Only the playlist stored in MoefmAppManager changes; the current song keeps
				// playing, and the next next() call draws from the new list. Unknown ids change
				// nothing.
				switch (listid) {
				case MoefmAppManager.RELEAX:
					//Releax
					MoefmAppManager.setPlaylist(MoefmAppManager.getReleaxlist());
					break;
				case MoefmAppManager.FAVRADIO:
					//Favobj Radio
					try {
						if(lparm >= 0)
						{
							MoefmAppManager.setPlaylist(MoefmAppManager.getFavRadioPlaylist(lparm));
						}else if(lparm == -1)
						{
							MoefmAppManager.setPlaylist(MoefmAppManager.getNextFavRadiolist());
						}
						else if(lparm == -2)
						{
							MoefmAppManager.setPlaylist(MoefmAppManager.getPrveFavRadiolist());
						}
					} catch (MFMPlaylistException e) {
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					break;
				case MoefmAppManager.FAVMUSIC:
					//Favobj Music
					try {
						if(lparm >= 0)
						{
							MoefmAppManager.setPlaylist(MoefmAppManager.getFavMusicPlaylist(lparm));
						}else if(lparm == -1)
						{
							MoefmAppManager.setPlaylist(MoefmAppManager.getNextFavMusicPlaylist());
						}
						else if(lparm == - 2)
						{
							MoefmAppManager.setPlaylist(MoefmAppManager.getPrveFavMusicPlaylist());
						}
					} catch (MFMPlaylistException e) {
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					break;
				case MoefmAppManager.FAVSONG:
					//Favsong
					try {
						MoefmAppManager.setPlaylist(MoefmAppManager.getFavsonglist());
					} catch (MFMPlaylistException e) {
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}

			}
				
				break;
			case MSG_CHG_PLAYMOD:
			{
				Bundle pmod = msg.getData();
				// The "mod" extra must hold a Playmod: another type makes the cast throw, and a
				// missing key stores null.
				mPlaymod = (MoefouPlaylistnetx.Playmod)pmod.get("mod");
			}
				break;
			case MSG_REQ_PLAYBACKSTATUS:
				//回传用户的流媒体播放状态
				broadcastPlaybackinfo(MSG_WHAT_BCAZREQ.eSong, MoefmRadioActivity.NEXTACT_NOTHING);
				break;
			case MSG_REQ_PALYLISTSTATUS:
				//回传用户的播放列表状态
				broadcastPlaybackinfo(MSG_WHAT_BCAZREQ.eList, MoefmRadioActivity.NEXTACT_NOTHING);
				break;
			case MSG_ADDSONG_TO_FAVSONGLIST:
				break;
			case MSG_ADDMUSIC_TO_MUSICLIST:
				break;
			case MSG_DELSONG_FROM_FAVSONGLIST:
				break;
			case MSG_DELMUSIC_FROM_MUSICLIST:
				break;
			case MSG_CHG_SONG_AND_PLAY:
			{
				int ind = msg.arg1;
				// Unlike MSG_NEXTPLAY, this neither hands the current song to the logger nor posts
				// a notification.
				next(ind);
			}
				break;
			case MSG_CLEAN_RELEAXLIST:
				// The clean codes drop a stored list in MoefmAppManager; the song now playing
				// keeps playing.
				MoefmAppManager.setRelexlist(null);
				break;
			case MSG_CLEAN_PLAYLIST:
				MoefmAppManager.setPlaylist(null);
				break;
			case MSG_CLEAN_FAVMUSICLIST:
				MoefmAppManager.setFavMusic(null);
				break;
			case MSG_CLEAN_FAVRADIOLIST:
				MoefmAppManager.setFavRadio(null);
				break;
			case MSG_CLEAN_FAVSONGLIST:
				MoefmAppManager.setFavsong(null);
				break;
			case MSG_RADIO_EXIT:
				// Only broadcasts eExit; it does not stop playback or the service.
				broadcastPlaybackinfo(MSG_WHAT_BCAZREQ.eExit, MoefmRadioActivity.NEXTACT_NOTHING);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
	//接收客户端消息
	Messenger					mMsger = new Messenger(new PlaybackHandler());
	
	//播放列表是否 在更新
	int							mLoadStatus = LOADLIST_ST_FREE;
	/**
	 * One instance lives for the service's lifetime and runs a load pass each time the handler
	 * wakes it.
	 */
	class LoadlistThread extends Thread
	{
		/**
		 * These three are set by setRuningParam while the handler holds this thread's monitor, and
		 * run reads them after leaving wait().
		 */
		boolean mLoadAll;
		boolean	mBroadcast;
		int		mLoadwhat;
		// Set with the notify, so a load asked for while the thread is not waiting is not lost.
		boolean mRequested = false;
		MoefmPlaybackService mService;
		public LoadlistThread(MoefmPlaybackService service)
		{
			mService = service;
			// The thread starts as soon as onStart constructs it and blocks in run until the first
			// request.
			this.start();
		}
		public void setRuningParam(int loadwhat,boolean loadall,boolean broadcast)
		{
			mLoadAll = loadall;
			mBroadcast = broadcast;
			mLoadwhat = loadwhat;
		}
		public void run()
		{
			while(true)
			{
				// Each request runs exactly one load pass, then it blocks here again. The handler
				// only asks while mLoadStatus is LOADLIST_ST_FREE, and marks it loading at once.
				synchronized (this) {
					try {
						while(!mRequested) wait();
						mRequested = false;
					} catch (InterruptedException e) {
						return;
					}
				}
				
				String tag;
				// The user id goes into each favourite URL; it is null when no user is logged in.
				if(MoefmAppManager.isUserlog())tag = MoefmAppManager.getLoginUser().getUserid();
				else tag = null;
				if(mLoadAll || mLoadwhat == MoefmAppManager.RELEAX)
				{
					try
					{
						// The relax URL comes from resources, and logged-in users get "?api=json"
						// appended before the list object is built from it.
						String relexurl = mService.getResources().getString(R.string.playlisturl);
						if(MoefmAppManager.isUserlog())
							relexurl = relexurl + "?api=json";
						MoefouPlaylistnetx pl = new MoefmReleaxlist(relexurl);
						MoefmAppManager.setRelexlist(pl);
						mService.mInfo.listtype = MoefmAppManager.RELEAX;
						mService.mInfo.listStatus = PlaylistStatus.ePlaylistOk;
					}
					catch(MFMNoContainerException e)
					{
						mService.mInfo.listStatus = PlaylistStatus.ePlaylistError;
					}
					catch(MFMHttpClientException e)
					{
						mService.mInfo.listStatus = PlaylistStatus.ePlaylistError;
					}
					catch(MFMDataAnalysisException e)
					{
						mService.mInfo.listStatus = PlaylistStatus.ePlaylistError;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			
				if(mLoadAll || mLoadwhat == MoefmAppManager.FAVRADIO)
				{
					try
					{
						MoefmFavobjnetx objnetx = new MoefmFavobjnetx();
						List<MoefmFavobj> objlist = new ArrayList<MoefmFavobj>();
						// Pages are fetched from 1 upward, each load adding to objlist, until a
						// load returns 0. For example, two non-empty pages mean three requests,
						// for pages 1, 2 and 3.
						int page = 0;
						objnetx.setContainer(objlist);
						// listtype is set before the fetch, so a failed favourite-radio load still
						// reports FAVRADIO with ePlaylistError.
						mService.mInfo.listtype = MoefmAppManager.FAVRADIO;
						//逐页加载，直到返回 0
						do{
							++page;
						}while(objnetx.load(MoefmFavobjnetx.makeFavobjURL(true, tag, "radio", "1", page,99)) != 0);
						
						if(objlist.size()> 0 )
						{
							MoefmFavoz favradio = new MoefmFavoz(objlist,getApplicationContext());
							MoefmAppManager.setFavRadio(favradio);
							mService.mInfo.listStatus = PlaylistStatus.ePlaylistOk;
						}
						else mService.mInfo.listStatus = PlaylistStatus.ePlaylistEmpty;
					}catch(MFMHttpClientException e)
					{
						mService.mInfo.listStatus = PlaylistStatus.ePlaylistError;
					}catch(MFMNoContainerException e)
					{
						mService.mInfo.listStatus = PlaylistStatus.ePlaylistError;
					}catch(MFMDataAnalysisException e)
					{
						mService.mInfo.listStatus = PlaylistStatus.ePlaylistError;
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				
				if(mLoadAll || mLoadwhat == MoefmAppManager.FAVMUSIC)
				{
					try
					{
						MoefmFavobjnetx objnetx = new MoefmFavobjnetx();
						List<MoefmFavobj> objlist = new ArrayList<MoefmFavobj>();
						int page = 0;
						objnetx.setContainer(objlist);
						
						// As with radios, listtype is set before the fetch and so survives a
						// failed load.
						mService.mInfo.listtype = MoefmAppManager.FAVMUSIC;
						do{
							++page;
						}while(objnetx.load(MoefmFavobjnetx.makeFavobjURL(true, tag, "music", "1", page,99)) != 0);
						
						if(objlist.size() > 0)
						{
							MoefmFavoz favmusic = new MoefmFavoz(objlist,getApplicationContext());
							MoefmAppManager.setFavMusic(favmusic);
							mService.mInfo.listStatus = PlaylistStatus.ePlaylistOk;
						}else mService.mInfo.listStatus = PlaylistStatus.ePlaylistEmpty;
					}catch(MFMHttpClientException e)
					{
						mService.mInfo.listStatus = PlaylistStatus.ePlaylistError;
					}catch(MFMNoContainerException e)
					{
						mService.mInfo.listStatus = PlaylistStatus.ePlaylistError;
					}catch(MFMDataAnalysisException e)
					{
						mService.mInfo.listStatus = PlaylistStatus.ePlaylistError;
					}
				}
				if(mLoadAll || mLoadwhat == MoefmAppManager.FAVSONG)
				{
					try
					{
						MoefmFavobjnetx objnetx = new MoefmFavobjnetx();
						List<MoefmFavobj> objlist = new ArrayList<MoefmFavobj>();
						int page = 0;
						objnetx.setContainer(objlist);
						do{
							++page;
						}while(objnetx.load(MoefmFavobjnetx.makeFavobjURL(false, tag, "song", "1", page,99)) != 0);
							
						if(objlist.size() > 0)
						{
							MoefmFavoz favsong = new MoefmFavoz(objlist,getApplicationContext(),true);
							MoefmAppManager.setFavsong(favsong);
							mService.mInfo.listStatus = PlaylistStatus.ePlaylistOk;
						}
						else mService.mInfo.listStatus = PlaylistStatus.ePlaylistEmpty;
						// Set after the fetch, so when the song-favourite load throws, listtype
						// keeps its earlier value.
						mService.mInfo.listtype = MoefmAppManager.FAVSONG;
					}catch(MFMHttpClientException e)
					{
						mService.mInfo.listStatus = PlaylistStatus.ePlaylistError;
					}catch(MFMNoContainerException e)
					{
						mService.mInfo.listStatus = PlaylistStatus.ePlaylistError;
					}catch(MFMDataAnalysisException e)
					{
						mService.mInfo.listStatus = PlaylistStatus.ePlaylistError;
					}
				}
				// After a full load, listStatus reflects only the last section that set it, since
				// each section overwrites it; listtype is replaced by getRadioMod().
				if(mLoadAll)
				{
					mService.mInfo.listtype = MoefmAppManager.getRadioMod();
				}
				// The finished load asks the radio to start the list. Handler-side list requests
				// ask for nothing.
				if(mBroadcast)mService.broadcastPlaybackinfo(MSG_WHAT_BCAZREQ.eList, MoefmRadioActivity.NEXTACT_RADIO_START);
				// The handler accepts a new MSG_RS_LIST only from this point, after the broadcast
				// is sent.
				mLoadStatus = LOADLIST_ST_FREE;
				}
		}
	}
	//播放日志
	class Playloger extends Thread
	{
		// The song to log. It is kept until the thread takes it, so a song handed over while a
		// request runs is logged next.
		MoefmSong mSong;
		/**
		 * Starts at once and blocks until a song is handed over.
		 */
		public Playloger()
		{
			this.start();
		}
		
		public void run()
		{
			while(true)
			{
				try {
					MoefmSong song;
					synchronized (this) 
					{
						while(mSong == null) wait();
						song = mSong;
						mSong = null;
					}
					// The listen log uses the song handed over with the notify, identified by
					// msubid. The request is signed with the logged-in user's consumer, outside the
					// monitor, so the handler never waits for it.
					StringBuilder url = new StringBuilder(PLAY_LOG);
					url.append("&obj_id=");url.append(song.msubid);
					CommonsHttpOAuthConsumer cumr = MoefmAppManager.getValidConsumer(MoefmAppManager.getLoginUser());
					MoefmAppManager.getMoefmAppClient().easyGet(cumr, url.toString());
				} catch (InterruptedException e) {
					// onDestroy interrupts the thread; an interrupt during the wait ends it.
					return;
				}catch(final MFMHttpClientException e)
				{
					// A toast needs a Looper, so it is shown from the main thread.
					new Handler(getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(MoefmPlaybackService.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}
	
	
	
	//系统电话监听器
	class PhoneListener extends PhoneStateListener
	{
		/**
		 * Pauses on ringing or off-hook and resumes on idle; the idle branch resumes any ePaused
		 * state, including a pause made through MSG_PAUSE_OR_PLAY.
		 */
		public void onCallStateChanged(int state,String incomenumber)
		{
			switch(state)
			{
			case TelephonyManager.CALL_STATE_IDLE:
				if(mInfo.currstatus == PlaybackStatus.ePaused)
				{
					mPlayback.start();
					mInfo.currstatus = PlaybackStatus.ePlaying;
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if(mInfo.currstatus == PlaybackStatus.ePlaying)
				{
					mPlayback.pause();
					mInfo.currstatus = PlaybackStatus.ePaused;
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if(mInfo.currstatus == PlaybackStatus.ePlaying)
				{
					mPlayback.pause();
					mInfo.currstatus = PlaybackStatus.ePaused;
				}
				break;
			}
		}
	}
	PhoneListener			mPhoneListener;
	//系统通知声明
	NotificationManager mNotifyManager;
	@Override
	public IBinder onBind(Intent intent) {
		// Clients talk to the service only through this Messenger, sending the MSG_ codes above.
		return mMsger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}
	@Override
	public void onStart(Intent intent, int startId)
	{
		// The player, the call-state listener and both worker threads are created only on the
		// first start. Every start command still replaces the notification.
		if(mPlayback == null)
		{
			mPlayback = new MediaPlayer();
			//设置消息监听器
			mPlayback.setOnErrorListener(this);
			mPlayback.setOnBufferingUpdateListener(this);
			mPlayback.setOnPreparedListener(this);
			mPlayback.setOnCompletionListener(this);
			mPlayback.setOnSeekCompleteListener(this);
			
			// The call-state listener is registered once, alongside the player, and onDestroy
			// removes it.
			TelephonyManager phyM = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			phyM.listen(mPhoneListener = new PhoneListener(), PhoneStateListener.LISTEN_CALL_STATE);
		}
		
		// The threads are created once; later start commands reuse them.
		if(mLoadlist == null) mLoadlist = new LoadlistThread(this);
		if(mPlayloger == null) mPlayloger = new Playloger();
		mNotifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		//通知属性。
		CharSequence info = this.getResources().getString(R.string.notification);
		long time = System.currentTimeMillis();
		mNotification = new Notification(R.drawable.notifyicon, info, time);
	}
	public void onDestroy()
	{
		// The call-state listener goes with the player, so no call reaches the released player.
		((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		// onDestroy dereferences the player and both threads, so it relies on onStart having
		// created them.
		mPlayback.release();
		// An interrupt ends both worker threads.
		mLoadlist.interrupt();
		mPlayloger.interrupt();
		// Removes the playback notification along with any others this service posted.
		mNotifyManager.cancelAll();
		super.onDestroy();
	}

	public void onSeekComplete(MediaPlayer mp) 
	{
	}
	
	/**
	 * Reached after prepareAsync in sing; playback starts immediately, so ePreparing always moves
	 * to ePlaying here.
	 */
	public void onPrepared(MediaPlayer mp) 
	{
		mPlayback.start();
		mInfo.currstatus = PlaybackStatus.ePlaying;
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion as well; with the status now eIdle,
		// no log is sent, and next() moves on to another song.
		mPlayback.reset();
		mInfo.currstatus = PlaybackStatus.eIdle;
		mInfo.playingsong = null;
		mInfo.playpos = 0;
		mInfo.bufferpercent = 0;
		return false;
	}

	/**
	 * Only a song that was playing is logged; after an error the status is eIdle, so nothing is
	 * handed to the logger.
	 */
	public void onCompletion(MediaPlayer mp) {
		//唤醒播放完成信号
		if(mInfo.currstatus == PlaybackStatus.ePlaying)
		{
			synchronized (mPlayloger)
			{
				mPlayloger.mSong = mInfo.playingsong;
				mPlayloger.notify();
			}
		}
		
		next();
		//告诉主模块。播放的音乐结束了。
		broadcastPlaybackinfo(MSG_WHAT_BCAZREQ.eSong,MoefmRadioActivity.NEXTACT_NOTHING);
		// A song that next() started is preparing; only then is the notification refreshed.
		if(mInfo.currstatus == PlaybackStatus.ePreparing)notifyPlaybackinfo();
	}

	/**
	 * MediaPlayer reports how much of the stream is buffered, as a percent from 0 to 100.
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mInfo.bufferpercent = percent;
	}

	//播放
	void play()
	{
		// From ePaused this resumes; from ePlaying it calls start again and stays ePlaying.
		if(mInfo.currstatus == PlaybackStatus.eIdle)
		{
			next();
		}else if(mInfo.currstatus == PlaybackStatus.ePreparing
				 || mInfo.currstatus == PlaybackStatus.eError)
		{
			//准备中或出错时不启动播放
		}else 
		{
			mPlayback.start();
			mInfo.currstatus = PlaybackStatus.ePlaying;
		}
	}
	//切换到指定歌曲
	void next(int ind)
	{
		try {
			// If the playlist rejects the index, the exception is shown as a toast and the player
			// is left as it was.
			MoefmSong next = MoefmAppManager.getPlaylist().getSongAt(ind);
			sing(next);
		} catch (MFMPlaylistException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	void next()
	{
		//切换下一首
		try {
			// The playlist picks the song according to mPlaymod.
			MoefmSong next = MoefmAppManager.getPlaylist().getNextSong(mPlaymod);
			sing(next);
		} catch (MFMPlaylistException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	//播放
	void sing(MoefmSong song)
	{
		try {
			// Resetting first lets setDataSource be called whatever state the player is in. If
			// either call throws, the status stays eIdle and playingsong keeps the previous song.
			mPlayback.reset();
			mInfo.currstatus = PlaybackStatus.eIdle;
			mInfo.playpos = 0;
			mInfo.bufferpercent = 0;
			mPlayback.setDataSource(song.msongurl);
			mPlayback.prepareAsync();
			mInfo.currstatus = PlaybackStatus.ePreparing;
			mInfo.playingsong = song;
		} catch (IllegalArgumentException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		} catch (IllegalStateException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	//通知播放的信息
	static final String BCSTACTION = "playbackservice_broadcast";
	protected void notifyPlaybackinfo()
	{
		Context context = getApplicationContext();
		CharSequence info = this.getResources().getString(R.string.notification);
		// With no song loaded, for example when next() failed, there is nothing to show.
		if(mInfo.playingsong == null)return;
		CharSequence sname = mInfo.playingsong.msongtitle;
		Intent notifyIntent = new Intent(this,MoefmRadioActivity.class);
		// Tapping the notification opens MoefmRadioActivity.
		PendingIntent softin = PendingIntent.getActivity(this, 0, notifyIntent, 0);
		mNotification.setLatestEventInfo(context, info, sname, softin);
		
		mNotifyManager.notify(ID_RADIONOTIFICATION, mNotification);
	}
	//行为回传
	static final String KEY_WHAT = "bcaztype";
	static final String KEY_NXTACTION = "nextact";
	static final String KEY_LISTTYPE = "listtype";
	static final String KEY_LISTSTATUS = "liststatus";
	static final String KEY_SONGSTATUS = "songstatus";
	static final String KEY_SONGINFO = "songinfo";
	static final String KEY_SMALLCOVER = "cover";
	static final String KEY_WIKIID = "wikiid";
	static final String KEY_SONGID = "songid";
	static final String KEY_FAVSONG = "favsong";
	static final String KEY_FAVWIKI = "favwiki";
	/**
	 * Carries the PlaybackStatus enum itself, not a position.
	 */
	static final String KEY_PLAYINGPOS = "playingstatue";
	/**
	 * The broadcast kinds sent under KEY_WHAT; the private constructor keeps it from being
	 * instantiated.
	 */
	static final class MSG_WHAT_BCAZREQ
	{
		static final int eSong = 0;
		static final int eList = 1;
		static final int eExit = 2;
		static final int ePlaying = 3;
		
		private MSG_WHAT_BCAZREQ(){}
	}
	/**
	 * Each broadcast carries BCSTACTION, KEY_WHAT and KEY_NXTACTION, plus extras that depend on
	 * the kind; a kind not listed here is never sent.
	 */
	protected void broadcastPlaybackinfo(int broadcastwhat,int nxtaction)
	{
		Intent bcazintent = new Intent();
		bcazintent.setAction(BCSTACTION);
		bcazintent.putExtra(KEY_WHAT, broadcastwhat);
		bcazintent.putExtra(KEY_NXTACTION, nxtaction);
		switch(broadcastwhat)
		{
		case MSG_WHAT_BCAZREQ.ePlaying:
			{
				bcazintent.putExtra(KEY_PLAYINGPOS, mInfo.currstatus);
				// Only ePaused and ePlaying add KEY_SONGINFO; ePreparing, eIdle and eError send
				// the status alone.
				if(mInfo.currstatus == PlaybackStatus.ePaused)
				{
					String songinfo = getResources().getString(R.string.songstatus_pause);
					bcazintent.putExtra(KEY_SONGINFO, songinfo);
				}else if(mInfo.currstatus == PlaybackStatus.ePlaying)
				{
					String songinfo = mInfo.playingsong.msongtitle;
					bcazintent.putExtra(KEY_SONGINFO, songinfo);
				}
				
				sendBroadcast(bcazintent);
			}
			break;
		case MSG_WHAT_BCAZREQ.eList:
			bcazintent.putExtra(KEY_LISTSTATUS, mInfo.listStatus);
			bcazintent.putExtra(KEY_LISTTYPE, mInfo.listtype);
			sendBroadcast(bcazintent);
			break;
		case MSG_WHAT_BCAZREQ.eSong:
			// The song fields are added only when a song is set; KEY_SONGSTATUS is always sent.
			if(mInfo.playingsong != null)
			{
				bcazintent.putExtra(KEY_SONGINFO, mInfo.playingsong.msongtitle);
				bcazintent.putExtra(KEY_SMALLCOVER, mInfo.playingsong.msmallcoverurl);
				bcazintent.putExtra(KEY_WIKIID, mInfo.playingsong.mwikiid);
				bcazintent.putExtra(KEY_SONGID, mInfo.playingsong.msubid);
				// The favourite flags are true when the song holds the matching favourite object.
				bcazintent.putExtra(KEY_FAVSONG, mInfo.playingsong.mfav_sub != null);
				bcazintent.putExtra(KEY_FAVWIKI, mInfo.playingsong.mfav_wiki != null);
			}
			bcazintent.putExtra(KEY_SONGSTATUS, mInfo.currstatus);
			sendBroadcast(bcazintent);
			break;
		case MSG_WHAT_BCAZREQ.eExit:
			sendBroadcast(bcazintent);
			break;
		}
	}
}
