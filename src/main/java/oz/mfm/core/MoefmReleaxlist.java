/*
 * Endless forward-only playlist: getNextSong trims the songs already played before each refill, so
 * the list does not keep growing. The loader is set with setLoadStyle(true, true), and hasMore is
 * always true.
 */
package oz.mfm.core;

import java.util.ArrayList;

import oz.mfm.core.datax.MoefouPlaylistnetx;
import oz.mfm.core.exception.MFMDataAnalysisException;
import oz.mfm.core.exception.MFMHttpClientException;
import oz.mfm.core.exception.MFMNoContainerException;
import oz.mfm.core.exception.MFMPlaylistException;

/**
 * forward-only list; previous and edit calls return null or false, by-position calls throw
 */
public class MoefmReleaxlist extends MoefouPlaylistnetx {
	/**
	 * Index of the last song returned; -1 before the first one and after each trim.
	 */
	int mNext=-1;
	final int BUFFERNUM = 5;
	
	public MoefmReleaxlist(String URLofupdateSonglist) throws MFMNoContainerException,
			MFMHttpClientException, MFMDataAnalysisException
	{
		super(URLofupdateSonglist,new ArrayList<MoefmSong>(),new ArrayList<MoefmSong>());
	}
	
	@Override
	public void initList() throws MFMNoContainerException,
	MFMHttpClientException, MFMDataAnalysisException
	{
		// The load style is set before the loader starts, then the first batch is loaded and moved
		// on the calling thread.
		mloadbuffer.setLoadStyle(true,true);
		mloadbuffer.start();
		super.loadListBuffer(true,true);
		super.fillListfromBuffer(false);
	}

   @Override
   public void reloadList(String URLofupdateSonglist) throws MFMNoContainerException,
           MFMHttpClientException, MFMDataAnalysisException
   {
   }

	@Override
	public MoefmSong getNextSong(Playmod mod) throws MFMPlaylistException
	{
		// e.g. 8 songs with mNext 3 gives 5 <= 5: the 4 songs played so far, the current one
		// included, are dropped so the list does not grow, and the index restarts
		if(shouldUpdatelist())
		{
			for(int i=0;i<=mNext;i++)
			{
				mPlaylist.remove(0);
			}
			mNext=-1;
			fillListfromBuffer(true);
		}
		
		// Pre-increment: after a trim, mNext goes from -1 to 0. If the list is empty, get throws
		// IndexOutOfBoundsException.
		return mPlaylist.get(++mNext);
	}

	@Override
	public MoefmSong getPrevSong(Playmod mod) throws MFMPlaylistException
	{
		 return null;
	}
		

	@Override
	public MoefmSong getSongAt(int position) throws MFMPlaylistException
	{
		 throw new MFMPlaylistException("no song by position in this list!");
	}

	@Override
	public boolean shouldUpdatelist()
	{
		return (mPlaylist.size()-mNext)<=BUFFERNUM;	
	}

	@Override
	public MoefmSong removeSong(int position)
	{
		return null;
	}
	
	@Override
	public boolean removeSong(MoefmSong song)
	{
		return false;
	}

	@Override
	public boolean addSong(MoefmSong song)
	{
		return false;
	}

	@Override
	public boolean hasMore()
	{
		// Always true, so callers keep asking for more songs.
		return true;
	}

	
	
	
	
}
