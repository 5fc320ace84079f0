/*
 * A playlist that loads its songs from one URL through the parent's buffered loader and steps
 * through them by index. It wraps at either end only in eCycle mode and otherwise throws
 * MFMPlaylistException. Further URLs can be queued with addUpdateURL, and PopUpdateURL promotes
 * the next one once the current update URL is null.
 */
package oz.mfm.core;

import java.util.ArrayList;
import java.util.List;

import oz.mfm.core.datax.MoefouPlaylistnetx;
import oz.mfm.core.exception.MFMDataAnalysisException;
import oz.mfm.core.exception.MFMHttpClientException;
import oz.mfm.core.exception.MFMNoContainerException;
import oz.mfm.core.exception.MFMPlaylistException;

public class MoefmFavozlist extends MoefouPlaylistnetx{
	/**
	 * FIFO queue of URLs: PopUpdateURL takes them from index 0.
	 */
	List<String> mUpdateURLs=new ArrayList<String>();
	/**
	 * -1 means no song has been returned yet.
	 */
	int mCurrent=-1;
	final int BUFFERNUM = 6;
	final int LOADING=0;
	final int FINISH=1;
	
	public MoefmFavozlist(String URLofupdateSonglist)
			throws MFMHttpClientException, MFMNoContainerException,
			MFMDataAnalysisException
	{
		super(URLofupdateSonglist,new ArrayList<MoefmSong>(),new ArrayList<MoefmSong>());
	}

	@Override
	public void initList() throws MFMNoContainerException, MFMHttpClientException, MFMDataAnalysisException
	{
		// The load style is set before the loader starts, then the first batch is loaded and moved
		// on the calling thread without an automatic follow-up.
		mloadbuffer.setLoadStyle(false, false);
		mloadbuffer.start();
		super.loadListBuffer(false,false);
		super.fillListfromBuffer(false);
	}

	@Override
	public void reloadList(String URLofupdateSonglist)
			throws MFMNoContainerException, MFMHttpClientException,
			MFMDataAnalysisException
	{	   	
	}

	@Override
	public boolean hasMore()
	{
		// Has a side effect: it may promote a queued URL into mUpdatePlaylistURL.
		return PopUpdateURL() != null;
	}

	@Override
	public MoefmSong getNextSong(Playmod mod) throws MFMPlaylistException
	{
		MoefmSong tmp=null;
		if(shouldUpdatelist())
		{
			fillListfromBuffer(true);
		}
		
		// With 3 songs and the cursor at 2, eCycle wraps to 0 and any other mode throws.
		if(mCurrent<mPlaylist.size()-1)
		{
			mCurrent++;			
			tmp=mPlaylist.get(mCurrent);
						
		}
		else if(mod==Playmod.eCycle)
		{
 		   mCurrent=0;
		   tmp= mPlaylist.get(mCurrent);
		}
		else
		{
			throw new MFMPlaylistException("no song any more!");
		}
		return tmp;
	}
	
	@Override
	public MoefmSong getPrevSong(Playmod mod) throws MFMPlaylistException
	{
		MoefmSong tmp=null;
		if(shouldUpdatelist())
		{
			fillListfromBuffer(true);
		}
		
		// A cursor of 0, or -1 before the first song, wraps to the last song in eCycle mode and
		// throws otherwise.
		if(mCurrent>0&&mCurrent<mPlaylist.size())
		{
		  mCurrent--;	
		  tmp=mPlaylist.get(mCurrent);
		}
		else if(mod==Playmod.eCycle)
		{	
		  mCurrent=mPlaylist.size()-1;
		  tmp= mPlaylist.get(mCurrent);	   
		 }
		else
		{
			throw new MFMPlaylistException("no song any more!");
		}
		return tmp;
	}
	
	@Override
	public MoefmSong getSongAt(int position) throws MFMPlaylistException
	{
		if(position>=mPlaylist.size())
		{
			throw new MFMPlaylistException("no song any more!");
		}
		// The cursor moves here so later next and previous calls continue from this position.
		mCurrent=position;
		return mPlaylist.get(mCurrent);
	}

	@Override
	public synchronized boolean shouldUpdatelist()
	{
		// With 10 songs and the cursor at 5, 5 < 6 means a refill is due.
		return (mPlaylist.size()-mCurrent)<BUFFERNUM;
	}

	@Override
	public MoefmSong removeSong(int position)
	{
		return null;
	}
	
	@Override
	public boolean removeSong(MoefmSong song)
	{
		return mPlaylist.remove(song);
	}

	@Override
	public boolean addSong(MoefmSong song)
	{
		// Duplicates, judged by MoefmSong's equals, are rejected with false.
		if(!mPlaylist.contains(song))
		{
			return mPlaylist.add(song);
		}
		else
		{
			return false;
		}
	}

    public void addUpdateURL(String url)
    {
    	mUpdateURLs.add(url);
    }  
    
    protected synchronized String PopUpdateURL()
    {
    	// The current URL is only replaced once it is null, so a URL that is already set stays in
    	// use.
    	if((mUpdatePlaylistURL == null)&&(!mUpdateURLs.isEmpty()))
    	{
    		 mUpdatePlaylistURL=mUpdateURLs.remove(0);
    	}
		return mUpdatePlaylistURL;
    }

		
	
	  	
}
