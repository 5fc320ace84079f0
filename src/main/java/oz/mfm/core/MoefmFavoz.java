/*
 * Fetches playlists for a list of favourite objects over the network in small batches and serves
 * them one at a time by position, wrapping at either end. Each constructor starts the background
 * loader, then loads the first batch on the calling thread into mBuffer and moves it into
 * mPlaylist. When getNextList or getPrveList sees the cursor near the end, the finished buffer is
 * moved into the playlist and the loader is woken to call addWikitoBuffer for the next batch.
 * mLefttoload counts the favourites not yet fetched. mLoadStatus is LOADING during a fetch, and
 * while it is set the buffer is not moved.
 */
package oz.mfm.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import oz.mfm.R;
import oz.mfm.core.datax.MoefmFavobjnetx;
import oz.mfm.core.datax.MoefouPlaylistnetx;
import oz.mfm.core.exception.MFMDataAnalysisException;
import oz.mfm.core.exception.MFMHttpClientException;
import oz.mfm.core.exception.MFMNoContainerException;
import oz.mfm.core.exception.MFMPlaylistException;

public class MoefmFavoz
{
    MoefmFavobjnetx mFavobjs;
    /**
     * mPlaylist holds the playlists that can be served; mBuffer holds fetched playlists that
     * fillPlaylistfrombuffer has not yet moved over.
     */
    List<MoefouPlaylistnetx> mPlaylist = new ArrayList<MoefouPlaylistnetx>();
    List<MoefouPlaylistnetx> mBuffer = new ArrayList<MoefouPlaylistnetx>();
    List<MoefmFavobj> mFavoz = null;
    /**
     * Reused for every batch, so the list returned by perpareFavobjlist is overwritten by the next
     * call.
     */
    List<MoefmFavobj> mFavoztoload = new ArrayList<MoefmFavobj>();
    Object[] mWikiIds;
    /**
     * -1 means nothing has been served yet, so the first getNextList returns index 0.
     */
    int mCurrentlist = -1;
    int mLoadStatus = 1;
    boolean mAllFavozinOne = false;
    /**
     * More is loaded once at most BUFFERNUM playlists remain from the cursor, and each batch takes
     * NUMBERTOLOAD favourites.
     */
    final int BUFFERNUM = 3;
    final int NUMBERTOLOAD = 2;
    final int LOADING=0;
    final int FINISH=1;
    loadBufferThread mloadbuffer;
    /**
     * Counts the tail of mFavoz still to fetch, so the next batch starts at mFavoz.size() -
     * mLefttoload.
     */
    int mLefttoload = 0;
    Context mContext;
    
    public MoefmFavoz(List<MoefmFavobj> favoz,Context context) throws MFMHttpClientException, MFMNoContainerException, MFMDataAnalysisException
    {
    	mFavoz=favoz;
    	// The thread starts itself here, before init, but only waits until fillPlaylistfrombuffer
    	// requests a load.
    	mloadbuffer=new loadBufferThread();
    	mLefttoload=mFavoz.size();   
    	mContext=context;
    	init();
    }
    
    public MoefmFavoz(List<MoefmFavobj> favoz,Context context,boolean allfavozinone) throws MFMHttpClientException, MFMNoContainerException, MFMDataAnalysisException
    {
    	mAllFavozinOne=allfavozinone;
    	mFavoz=favoz;
    	mloadbuffer=new loadBufferThread();
    	// A value of 1 makes the first perpareFavobjlist call fetch everything at once and then
    	// set the count to 0.
    	mLefttoload=1;   
    	mContext=context;
    	init();
    }
    
    public void init() throws MFMHttpClientException, MFMNoContainerException, MFMDataAnalysisException
    { 	
    	// Loads the first batch on the calling thread, then moves it with loadautomatic false so
    	// the loader is not woken.
    	addWikitoBuffer(mAllFavozinOne);
    	fillPlaylistfrombuffer(false);
    	
    }
    
    /**
     * Resets the cursor and both lists but keeps mAllFavozinOne, then fetches from the start of
     * the new list.
     */
    public void reloadlist(List<MoefmFavobj> favoz) throws MFMHttpClientException, MFMNoContainerException, MFMDataAnalysisException
    { 	
    	mFavoz=favoz;
    	mPlaylist.clear();
    	mBuffer.clear();
    	mCurrentlist=-1;
    	mLefttoload=mFavoz.size();   
    	init();  	
    }
   
    public boolean shouldload()
    {
    	// For example, 5 playlists with cursor 2 give 3 <= 3, so a load is due; at startup, 3
    	// playlists with cursor -1 give 4, and no load is due.
    	return (mPlaylist.size()-mCurrentlist)<=BUFFERNUM;
    }
    
    public boolean hasMore()
    {
    	return (mLefttoload!=0);
    }
    
    public boolean hasMoreInBuffer()
    {
    	return !mBuffer.isEmpty();
    }
    
    public boolean isBuffervalid()
    {
    	return mLoadStatus==FINISH;
    }
    
	public MoefouPlaylistnetx getWikiPlaylist(int pos) throws MFMPlaylistException
	{
		if(pos>mPlaylist.size()-1)
		{
			throw new MFMPlaylistException("no this song!");
		}
		// Setting the cursor here makes the next getNextList or getPrveList continue from this
		// position.
		mCurrentlist=pos;
		return mPlaylist.get(mCurrentlist);
	}
	
	public void addWikiPlaylist(MoefouPlaylistnetx list)
	{
		// Duplicates are judged by the playlist type's equals.
		if(!mPlaylist.contains(list))
		{
			mPlaylist.add(list);
		}	
	}
	
	public MoefouPlaylistnetx removeWikiPlaylist(int pos)
	{
		return mPlaylist.remove(pos);
	}
	
	public MoefouPlaylistnetx getNextList()
	{
		MoefouPlaylistnetx tmp=null;
		
		// The refill runs before the cursor moves so newly loaded playlists can be reached. At the
		// last index the cursor wraps to 0, and on an empty playlist get(0) throws
		// IndexOutOfBoundsException.
		if(shouldload())
		{
			fillPlaylistfrombuffer(true);
		}
		
		if(mCurrentlist<mPlaylist.size()-1)
		{
			mCurrentlist++;			
			tmp=mPlaylist.get(mCurrentlist);
						
		}
		else
		{
 		   mCurrentlist=0;
		   tmp= mPlaylist.get(mCurrentlist);
		}
		return tmp;
	}
	
	public MoefouPlaylistnetx getPrveList()
	{
		MoefouPlaylistnetx tmp=null;
				
		if(shouldload())
		{
			fillPlaylistfrombuffer(true);
		}
		
		// A cursor of 0, or -1 before anything is served, wraps to the last playlist.
		if(mCurrentlist<=0)
		{	
		  mCurrentlist=mPlaylist.size()-1;
		  tmp= mPlaylist.get(mCurrentlist);
		   
		 }
		else
		{
		  mCurrentlist--;	
		  tmp=mPlaylist.get(mCurrentlist);
		}
		return tmp;
	}
	
	public List<MoefouPlaylistnetx> getLoadedList()
	{
		// Returns the live list, so changes made by the caller affect what is served.
		return mPlaylist;
	}
		
	public void addFavoz(List<MoefmFavobj> favoz,boolean allfavozinOne)
	{
		
		// True appends the new favourites and adds them to the pending count. False replaces the
		// list, so the next batch starts again at index 0.
		if(allfavozinOne)
		{
			mFavoz.addAll(favoz);
			mLefttoload+=favoz.size();
		}
		else
		{
			mFavoz.clear();
			mFavoz.addAll(favoz);
			mLefttoload=favoz.size();
		}
		
	}
    
    protected String buildfavURL(MoefmFavobj[] favoz)
    {
    	// Every id uses the type of the first element. Two objects with ids 12 and 34 give
    	// <base>?api=json&<type>=12,34. An empty array throws ArrayIndexOutOfBoundsException at
    	// favoz[0].
    	String i_id_url =mContext.getResources().getString(R.string.playlisturl);
    	i_id_url+="?api="+"json"+"&";
    	i_id_url+=favoz[0].mfav_obj_type+"="; 	
    	for(int i=0;i<favoz.length-1;i++){
    		i_id_url+=favoz[i].mfav_obj_id+","; 
    	}
    	i_id_url+=favoz[favoz.length-1].mfav_obj_id; 
    	
    	return i_id_url;
    }
    
    protected String buildfavURL(MoefmFavobj favo)
    {
    	String fav_url =mContext.getResources().getString(R.string.playlisturl);
     
    	fav_url+="?api="+"json"+"&";
    	fav_url+=favo.mfav_obj_type+"="; 	
    	fav_url+=favo.mfav_obj_id; 
    	
    	return fav_url;
    }
  
    /**
     * With 5 favourites and 5 left, the first call takes indices 0 and 1, leaving 3. The next call
     * takes 2 and 3, leaving 1. The else branch then takes index 4, leaving 0. In all-in-one mode
     * it returns mFavoz itself.
     */
    synchronized List<MoefmFavobj> perpareFavobjlist(boolean allfavozinone)
    {
    	List<MoefmFavobj> tmp;
    	
    	if(allfavozinone)
    	{
    		mLefttoload=0;
    		tmp=mFavoz;
    	}
    	else
    	{
    		mFavoztoload.clear();
    	
    		if(NUMBERTOLOAD<=mLefttoload)
    		{
    			int starttoload=mFavoz.size()-mLefttoload;
    			for(int i=starttoload;i< (starttoload+NUMBERTOLOAD);i++)
    			{
    				mFavoztoload.add(mFavoz.get(i));
    			}
    			mLefttoload-=NUMBERTOLOAD;
    	    }
    		else
    		{
    			for(int i=mFavoz.size()-mLefttoload;i<mFavoz.size();i++)
    			{
    				mFavoztoload.add(mFavoz.get(i));
    				mLefttoload=0;
    			}
    		}		
    		tmp=mFavoztoload;
    	 }
    	return tmp;
    }

    public void fillPlaylistfrombuffer(boolean loadautomatic)
    {
    	
    	// Moving the buffer while a fetch is adding to it is avoided by checking the status first.
    	if(mLoadStatus==FINISH)
    	{
        	if(mBuffer.size()!=0)
    		{
    			for(int i=0;i<mBuffer.size();i++)
    			{
    				mPlaylist.add(mBuffer.get(i));
    		    }
    			mBuffer.clear();
    		}
    	}
    	
    	if(loadautomatic&&isBuffervalid()&&hasMore())
    	{	
    		synchronized (mloadbuffer) {
    			// notify must hold the thread's monitor, otherwise IllegalMonitorStateException;
    			// the flag keeps the request when the loader is not waiting
    			mloadbuffer.mrequested = true;
    			mloadbuffer.notify();
    		}
    	}
    }

	/**
	 * Synchronized on this, as perpareFavobjlist is, so a call from the constructor and one from
	 * the loader never prepare batches at the same time. Playlists that come back empty are not
	 * buffered.
	 */
	public synchronized boolean addWikitoBuffer(boolean AllFavozinOne) throws MFMHttpClientException, MFMNoContainerException, MFMDataAnalysisException
	{
		// while LOADING, fillPlaylistfrombuffer leaves the buffer alone and does not wake the
		// loader; a failed fetch ends the load as well
		mLoadStatus=LOADING;  
		try{
			List<MoefmFavobj> favoz=perpareFavobjlist(AllFavozinOne);
		
			if(AllFavozinOne)
			{					
				// all favourites go into a single playlist request
				MoefmFavobj[] favs=favoz.toArray(new MoefmFavobj[0]);
				String url= buildfavURL(favs);
		 	    MoefouPlaylistnetx list=new MoefmFavozlist(url);
				if(!list.isEmptlist())
		        {
	     	    	mBuffer.add(list);
	             }	
			}
			
		
			else
			{
				for(int i=0;i<favoz.size();i++)
				{                              
					String url= buildfavURL(favoz.get(i));
			    	MoefouPlaylistnetx list=new MoefmFavozlist(url);
			    	if(!list.isEmptlist())
			    	{
			    		mBuffer.add(list);
			    	}	            
				}
			}
		}finally{
			// Without finally, a failed fetch would leave LOADING set, and fillPlaylistfrombuffer
			// would never move the buffer or wake the loader again.
			mLoadStatus=FINISH;
		}
		return true;
	}	
	
	/**
	 * Inner class: it reads mAllFavozinOne and calls addWikitoBuffer on the enclosing object.
	 */
	class loadBufferThread extends Thread
    {
    	// set with the notify, so a load asked for while the thread is not waiting is not lost
    	boolean mrequested = false;
    	public loadBufferThread() 
    	{  		
    		start();
    	}
    	
    	@Override
    	public void run() 
    	{
    		// each wake-up fetches one batch; load exceptions are swallowed so the loop keeps running,
    		// and an interrupt ends it
    		while(true) 
    		{
    			try {
    				synchronized (this)
    				{
    				  while(!mrequested) wait();
    				  mrequested = false;
    				}
    				// The fetch runs outside this thread's monitor, so new requests can be flagged
    				// while it is running.
    				addWikitoBuffer(mAllFavozinOne);
    				
    			} catch (MFMHttpClientException e) {
    				
    			} catch (MFMNoContainerException e) {
    				
    			} catch (MFMDataAnalysisException e) {
    				
    			} catch (InterruptedException e) {
    				return;
    			}
    		}
        }
  }
}
