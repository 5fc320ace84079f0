/*
 * Keeps a playlist of songs fed in pages from the moefou API. loadListBuffer fetches the page at
 * mUpdatePlaylistURL into a separate buffer list, and fillListfromBuffer moves the buffered songs
 * into the playlist and can ask the background thread for the next page. Each load replaces
 * mUpdatePlaylistURL with the response's next_url, or with null when no further page is promised.
 * mLoadStatus is LOADING only while loadListBuffer runs, and the buffer is copied only when the
 * status is FINISH. Subclasses supply the list policy: initList, navigation by Playmod, and adding
 * and removing songs.
 */
package oz.mfm.core.datax;

import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import oz.mfm.core.MoefmAppManager;
import oz.mfm.core.MoefmFavobj;
import oz.mfm.core.MoefmSong;
import oz.mfm.core.exception.MFMDataAnalysisException;
import oz.mfm.core.exception.MFMHttpClientException;
import oz.mfm.core.exception.MFMNoContainerException;
import oz.mfm.core.exception.MFMPlaylistException;

public abstract class MoefouPlaylistnetx{

	
	public enum Playmod{
		eStraight,
		eCycle,
		eSingle
	}
	
	static final int LOADING = 0;
	static final int FINISH = 1;
	
	/**
	 * Both lists are the caller's own objects, held by reference, so the caller sees each add and
	 * clear.
	 */
	protected List<MoefmSong> mPlaylist = null;
	protected List<MoefmSong> mListBuffer = null;
	protected String mUpdatePlaylistURL = null;
	
	protected int mLoadStatus = FINISH;
	
	protected loadBufferThread mloadbuffer = null;
	
	/**
	 * initList runs from this constructor after the fields are set, so a subclass's own field
	 * initializers have not yet run when it executes.
	 */
	public MoefouPlaylistnetx(String URLofupdateSonglist,
			List<MoefmSong> Container,
			List<MoefmSong> ListBuffer) 
			throws MFMNoContainerException,MFMHttpClientException,MFMDataAnalysisException
	{
		mUpdatePlaylistURL = URLofupdateSonglist;
		mPlaylist = Container;
		mListBuffer = ListBuffer;
		
		
		// The thread is created but not started here. A load asked for before it waits is kept
		// by its flag.
		mloadbuffer = new loadBufferThread();
		
		initList();
	}

	/*Waits for a notify, then loads the next playlist page into the buffer*/
	public class loadBufferThread extends Thread
	{
		boolean mkeepresult = false;
		boolean mkeepnextpage = false;
		// Set with the notify, so a load asked for while the thread is not waiting is not lost.
		boolean mrequested = false;
		
		public void setLoadStyle(boolean keepresult,boolean keepnext)
		{
			mkeepresult = keepresult;
			mkeepnextpage = keepnext;
		}
		@Override
		public void run()
		{
			// Any load failure, and an interrupt, is swallowed and the loop goes back to waiting,
			// so the thread never ends by itself.
			while(true)
			{
				try {
					synchronized(this)
					{
						while(!mrequested) wait();
						// The flag is cleared under the lock before loading, so a request made
						// during the load sets it again and gives one more load afterwards.
						mrequested = false;
					}
					// This call locks the playlist object, not the thread, so it never overlaps a
					// direct loadListBuffer call.
					loadListBuffer(mkeepresult, mkeepnextpage);
				} catch (MFMNoContainerException e) {
				} catch (MFMHttpClientException e) {
				} catch (MFMDataAnalysisException e) {
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	
	public List<MoefmSong> getSonglist()
	{
		return mPlaylist;
	}
	
	public abstract MoefmSong getSongAt(int index) throws MFMPlaylistException;
	
	public int getLoadbufferStatus()
	{
		return mLoadStatus;
	}
	
	public boolean hasMoreinBuffer()
	{
		return !mListBuffer.isEmpty();
	}
	
	public void setPlaylistURL(String url)
	{
		mUpdatePlaylistURL = url;
	}
	public boolean isEmptlist()
	{
		return mPlaylist.isEmpty();
	}
	
	public abstract MoefmSong removeSong(int index);
	
	public abstract boolean removeSong(MoefmSong song);
	
	public abstract boolean addSong(MoefmSong song);
	
	public abstract void initList()
			throws MFMNoContainerException,MFMHttpClientException,MFMDataAnalysisException;
	
	public abstract boolean hasMore();
	
	public abstract boolean shouldUpdatelist();
	
	public abstract void reloadList(String URLofupdateSonglist) 
			throws MFMNoContainerException,MFMHttpClientException,MFMDataAnalysisException;
	
	public boolean isBufferValid()
	{
		return mLoadStatus == FINISH;
	}
	
	public boolean isBufferLoading()
	{
		return mLoadStatus == LOADING;
	}
	
	/**
	 * Moves buffered songs in order only when no load is running. For example, three buffered
	 * songs with status FINISH grow the playlist by three and empty the buffer; during LOADING
	 * nothing is copied and no new load is requested.
	 */
	public void fillListfromBuffer(boolean loadautomatic)
	{
		if(isBufferValid() && hasMoreinBuffer())
		{
			for(int i = 0;i<mListBuffer.size();i++)
			{
				mPlaylist.add(mListBuffer.get(i));
			}
			mListBuffer.clear();
		}
		if(loadautomatic && isBufferValid() && hasMore())
		{
			// Locks the thread object, the same monitor that run waits on, which notify requires.
			synchronized(mloadbuffer)
			{
				mloadbuffer.mrequested = true;
				mloadbuffer.notify();
			}
		}	
	}
	
	 public abstract MoefmSong getNextSong(Playmod mod) throws MFMPlaylistException;
	 public abstract MoefmSong getPrevSong(Playmod mod) throws MFMPlaylistException;
	
	/**
	 * stillkeepResult keeps the songs of a non-target response, and stillReturnnexturl takes
	 * next_url even when no next page is promised.
	 */
	public synchronized void loadListBuffer(boolean stillkeepResult,boolean stillReturnnexturl) 
			throws MFMNoContainerException,MFMHttpClientException,MFMDataAnalysisException
	{
		if(mListBuffer == null)
		{
			throw new MFMNoContainerException("No container for result");
		}
		
		mLoadStatus = LOADING;

		try {
			
			JSONObject Jobj = null;
			JSONObject mfav = null;
			JSONObject Jinfo = null;
			JSONObject cover = null;
			
			CommonsHttpOAuthConsumer consumer = MoefmAppManager.getValidConsumer(MoefmAppManager.getLoginUser());
			String json = MoefmAppManager.getMoefmAppClient().easyGet(consumer,
					mUpdatePlaylistURL);

			Jobj = new JSONObject(json);
			Jobj = Jobj.getJSONObject("response");
			Jinfo = Jobj.getJSONObject("information");
			
			String maynext = Jinfo.getString("may_have_next");
			String is_target = Jinfo.getString("is_target");
			
			boolean isResponsevalid = is_target.equals("true");
			
			//update the next url
			if(!stillReturnnexturl && (!isResponsevalid || !maynext.equals("true")))
			{
				// For example, with stillReturnnexturl false, is_target "true" and may_have_next
				// "false", the URL becomes null.
				mUpdatePlaylistURL = null;
			}else
			{
				// If next_url is absent here, getString throws and the load ends as
				// MFMDataAnalysisException with the URL unchanged.
				mUpdatePlaylistURL = Jinfo.getString("next_url");
			}
			
			if(!(stillkeepResult || isResponsevalid))
			{
				//finish loading
				mLoadStatus = FINISH;
				// The status goes back to FINISH and the buffer keeps whatever it already held.
				return;
			}
			
			JSONArray Jsonarray = Jobj.getJSONArray("playlist");
			MoefmSong song = null;
			// Each song has its own try, and a song is added only once all its fields are read. An
			// entry that fails to parse is left out.
			for(int i = 0;i< Jsonarray.length();i++)try
			{
				Jobj = Jsonarray.getJSONObject(i);
				cover = Jobj.getJSONObject("cover");
				song = new MoefmSong();
				
				song.msongtitle = Jobj.getString("title");
				song.msongurl = Jobj.getString("url");
				song.msongfiletype = Jobj.getString("file_type");
				song.msmallcoverurl = cover.getString("small");
				song.mmediumcoverurl = cover.getString("medium");
				song.msongstream_time = Jobj.getString("stream_time");
				song.msongstream_len = Jobj.getInt("stream_length");
				song.mwiki_title = Jobj.getString("wiki_title");
				song.mwikiid = Integer.parseInt(Jobj.getString("wiki_id"));
				song.msubid = Integer.parseInt(Jobj.getString("sub_id"));
				
			    // Android's getString returns the text "null" for a JSON null, so this check skips
			    // favourites that are not set.
			    String objave = Jobj.getString("fav_wiki");
			    if(!objave.equals("null"))
			    	mfav = Jobj.getJSONObject("fav_wiki");
			    if(mfav!= null)
			    {
			    	MoefmFavobj fav = new MoefmFavobj();
			    	fav.mfav_date = mfav.getString("fav_date");
			    	fav.mfav_obj_type = mfav.getString("fav_obj_type");
			    	fav.mfav_obj_id = Integer.parseInt(mfav.getString("fav_obj_id"));
			    	fav.mfav_type = mfav.getString("fav_type");
			    	fav.mfav_id = Integer.parseInt(mfav.getString("fav_id"));
			    	fav.mfav_uid = mfav.getString("fav_uid");
			    	song.mfav_wiki = fav;
			    	// Reset so the fav_sub check below does not reuse this object.
			    	mfav = null;
			    }
			    objave = Jobj.getString("fav_sub");
			    if(!objave.equals("null"))
			    	mfav = Jobj.getJSONObject("fav_sub");
			    if(mfav!= null)
			    {
			    	MoefmFavobj fav = new MoefmFavobj();
			    	fav.mfav_date = mfav.getString("fav_date");
			    	fav.mfav_obj_type = mfav.getString("fav_obj_type");
			    	fav.mfav_obj_id = Integer.parseInt(mfav.getString("fav_obj_id"));
			    	fav.mfav_type = mfav.getString("fav_type");
			    	fav.mfav_id = Integer.parseInt(mfav.getString("fav_id"));
			    	fav.mfav_uid = mfav.getString("fav_uid");
			    	song.mfav_sub = fav;
			    	mfav = null;
			    }
			    mListBuffer.add(song);
			}catch(JSONException | NumberFormatException e)
			{
				
			}
		} catch (MFMHttpClientException e) {
			// A failed request also ends the load, so the buffer counts as valid again.
			mLoadStatus = FINISH;
			throw e;
		} catch (JSONException e) {
			mLoadStatus = FINISH;
			// A failure before the playlist array leaves the buffer unchanged, since songs are
			// added only inside the loop.
			throw new MFMDataAnalysisException(e.getMessage());
		}
		
		mLoadStatus = FINISH;
	}
}
