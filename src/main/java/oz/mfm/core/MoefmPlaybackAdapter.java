/*
 * Drives an Android MediaPlayer from a playlist and keeps its state in a PlaybackInfo. The adapter
 * registers itself for all five player callbacks. nextplay resets the player, sets the song URL
 * and prepares it asynchronously; onPrepared then starts playback, and onCompletion calls next, so
 * songs play one after another. seekto saves the current status in laststatus, and onSeekComplete
 * restores it. Play, pause and seek check currstatus first, so calls made in the wrong state are
 * ignored.
 */
package oz.mfm.core;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;

import java.io.IOException;

import oz.mfm.core.datax.MoefouPlaylistnetx;
import oz.mfm.core.exception.MFMPlaylistException;
import oz.mfm.core.exception.MFMRadioException;

public class MoefmPlaybackAdapter implements OnBufferingUpdateListener,
OnCompletionListener, OnErrorListener, OnPreparedListener,
OnSeekCompleteListener 
{
	MediaPlayer mPlayback = null;
	PlaybackInfo mPlaybackInfo = null;
	MoefouPlaylistnetx mPlaylist = null;
	/**
	 * Defaults to cycling, so reaching the end of the playlist wraps instead of throwing.
	 */
	MoefouPlaylistnetx.Playmod mPlaymod = MoefouPlaylistnetx.Playmod.eCycle;
	
	enum PlaybackStatus
	{
		eIdle, ePlaying, ePaused, ePreparing, eError,
	};

	public MoefmPlaybackAdapter(MoefouPlaylistnetx playlist)
	{
		mPlayback = new MediaPlayer();
		mPlayback.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayback.setOnErrorListener(this);
		mPlayback.setOnBufferingUpdateListener(this);
		mPlayback.setOnPreparedListener(this);
		mPlayback.setOnCompletionListener(this);
		mPlayback.setOnSeekCompleteListener(this);
		
		mPlaybackInfo = new PlaybackInfo();
		mPlaylist = playlist;
	}
	
	/**
	 * Changes made directly on the returned player are not reflected in mPlaybackInfo.
	 */
	public MediaPlayer unWarpper()
	{
		return mPlayback;
	}
	
	public void release()
	{
		// The player cannot be used after this.
		mPlayback.release();
	}
	
	public void setPlaylist(MoefouPlaylistnetx playlist)
	{
		mPlaylist = playlist;
	}

	public void setPlaymod(MoefouPlaylistnetx.Playmod mod)
	{
		mPlaymod = mod;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		// Puts back the status that seekto saved before it set ePreparing.
		mPlaybackInfo.currstatus = mPlaybackInfo.laststatus;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Called once prepareAsync from nextplay completes.
		mPlayback.start();
		mPlaybackInfo.currstatus = PlaybackStatus.ePlaying;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Returning false makes MediaPlayer go on to call onCompletion, which tries the next song.
		mPlayback.reset();
		mPlaybackInfo.currstatus = PlaybackStatus.eIdle;
		mPlaybackInfo.currsongname = null;
		mPlaybackInfo.stream_tm = null;
		mPlaybackInfo.streamlen = 0;
		mPlaybackInfo.currPos = 0;
		mPlaybackInfo.bufferpercent = 0;
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		try
		{
			// Advances automatically, so playback runs through the playlist.
			next();
		}
		catch (MFMPlaylistException e)
		{
			// no next song: playback has stopped, so the status goes back to idle
			mPlaybackInfo.currstatus = PlaybackStatus.eIdle;
			e.printStackTrace();
		}
		catch (MFMRadioException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		mPlaybackInfo.bufferpercent = percent;
	}

	public void play() throws MFMPlaylistException, MFMRadioException
	{
		// Idle starts the next song, while playing or paused resumes. While preparing or in error,
		// the call is ignored.
		if (mPlaybackInfo.currstatus == PlaybackStatus.eIdle)
		{
			next();
		}
		else if (mPlaybackInfo.currstatus != PlaybackStatus.ePreparing
				&& mPlaybackInfo.currstatus != PlaybackStatus.eError)
		{
			mPlayback.start();
			mPlaybackInfo.currstatus = PlaybackStatus.ePlaying;
		}
	}

	public void play(int pos) throws MFMPlaylistException, MFMRadioException
	{
		// getSongAt also moves the playlist cursor, so the following next() continues after this
		// song.
		nextplay(mPlaylist.getSongAt(pos));
	}
	
	public void pause()
	{
		// Pausing while already paused is allowed and leaves the status as ePaused.
		if ((mPlaybackInfo.currstatus == PlaybackStatus.ePlaying)
				|| (mPlaybackInfo.currstatus == PlaybackStatus.ePaused))
		{
			mPlayback.pause();
			mPlaybackInfo.currstatus = PlaybackStatus.ePaused;
		}
	}

	public void next() throws MFMPlaylistException, MFMRadioException
	{
		nextplay(mPlaylist.getNextSong(mPlaymod));
	}

	public PlaybackInfo getPlaybckInfo()
	{
		return mPlaybackInfo;
	}

	protected void nextplay(MoefmSong next) throws MFMPlaylistException,
	MFMRadioException
	{
		// reset returns the player to its idle state, which MediaPlayer needs before
		// setDataSource. If a call below throws, the status stays eIdle and the exception is
		// wrapped in MFMRadioException.
		mPlayback.reset();
		mPlaybackInfo.currstatus = PlaybackStatus.eIdle;
		mPlaybackInfo.currPos = 0;
		mPlaybackInfo.bufferpercent = 0;
		try
		{
			mPlayback.setDataSource(next.msongurl);
			// Returns at once; onPrepared starts playback later.
			mPlayback.prepareAsync();
			mPlaybackInfo.currsongname = next.msongtitle;
			mPlaybackInfo.currstatus = PlaybackStatus.ePreparing;
			mPlaybackInfo.streamlen = next.msongstream_len;
			mPlaybackInfo.stream_tm = next.msongstream_time;
			mPlaybackInfo.currsongcover=next.msmallcoverurl;

		}
		catch (IllegalArgumentException e)
		{
			throw new MFMRadioException(e.getMessage());
		}
		catch (IllegalStateException e)
		{
			throw new MFMRadioException(e.getMessage());
		}
		catch (IOException e)
		{
			throw new MFMRadioException(e.getMessage());
		}
	}	
   
	/**
	 * While the seek runs, the status is ePreparing, so play and pause are ignored until
	 * onSeekComplete.
	 */
	public void seekto(int msec)
	{
		if ((mPlaybackInfo.currstatus == PlaybackStatus.ePlaying)
				|| (mPlaybackInfo.currstatus == PlaybackStatus.ePaused))
		{
			mPlaybackInfo.laststatus = mPlaybackInfo.currstatus;
			mPlayback.seekTo(msec);
			mPlaybackInfo.currstatus = PlaybackStatus.ePreparing;
		}
	}
	
	/**
	 * Unlike getPlaybckInfo, this refreshes currPos in milliseconds from the player while playing
	 * or paused.
	 */
	public PlaybackInfo getPlaybackInfo()
    {
    	if ((mPlaybackInfo.currstatus == PlaybackStatus.ePlaying)
                || (mPlaybackInfo.currstatus == PlaybackStatus.ePaused))
    	{
    		mPlaybackInfo.currPos = mPlayback.getCurrentPosition();
    	}   	
    	
    	return mPlaybackInfo;
    }

	/**
	 * A single mutable object handed out by reference, so callers see later updates.
	 */
	public class PlaybackInfo
	{
		public PlaybackStatus currstatus = PlaybackStatus.eIdle;
		public PlaybackStatus laststatus = PlaybackStatus.eIdle;
		public String currsongname = null;
		public String stream_tm = null;
		public String currsongcover=null;
		public int streamlen = 0;
		public int currPos = 0;
		public int bufferpercent = 0;
	}

	
}
