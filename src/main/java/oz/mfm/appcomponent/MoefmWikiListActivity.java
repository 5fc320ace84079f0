/*
 * Shows one of the app's favourite lists as rows with a cover icon and a title or number, loads
 * more entries on request, and hands picks to the playback service. The list comes from the
 * MoefmFavoz that MoefmAppManager returns for the mode in the launching intent. Entries are
 * fetched into a buffer on a background thread and then moved into the shown list by WikiHandler
 * on the main thread. A second thread downloads cover images into mSaveddate, a Bundle shared with
 * the UI and kept across recreation, and is woken by LOAD_ICON messages. Every read or write of
 * mSaveddate is guarded by its own lock.
 */
package oz.mfm.appcomponent;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import oz.mfm.R;
import oz.mfm.core.MoefmAppManager;
import oz.mfm.core.MoefmFavoz;
import oz.mfm.core.MoefmFavozlist;
import oz.mfm.core.MoefmSong;
import oz.mfm.core.exception.MFMDataAnalysisException;
import oz.mfm.core.exception.MFMHttpClientException;
import oz.mfm.core.exception.MFMNoContainerException;

public class MoefmWikiListActivity extends ListActivity{
	MoefmFavoz mFavoz ;
	WikiAdapter mAdapter;
	WikiHandler mWikihandler;
	View mLoadingItem;
	AnimationDrawable mloadingAnimation;
	loadIconThread mloadWikiIcon;
	/**
	 * Holds PNG bytes keyed by small-cover URL; when a saved state exists it is that same Bundle
	 * object, so restored icons are found at once.
	 */
	Bundle mSaveddate;
	/**
	 * List mode from the "wiki" extra, -1 when absent; decides both the row text and the list the
	 * playback service switches to.
	 */
	int Radiomod;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mSaveddate = savedInstanceState;
		if(mSaveddate == null){
			mSaveddate = new Bundle();
		}
		
		mWikihandler = new WikiHandler();
		Intent it = this.getIntent();
		// Only FAVRADIO and FAVMUSIC select a list.
		Radiomod = it.getIntExtra("wiki", -1);
		switch (Radiomod) {
		case MoefmAppManager.FAVRADIO:
			mFavoz = MoefmAppManager.getFavRadio();
			break;
		case MoefmAppManager.FAVMUSIC:
			mFavoz = MoefmAppManager.getFavMusic();
			break;
		}
		mAdapter = new WikiAdapter(this.getApplicationContext());
		
		// The footer and its animation exist only when more entries can be loaded or are buffered.
		// START_ITEMLOADING and STOP_ITEMLOADING use both.
		if(mFavoz.hasMore()||mFavoz.hasMoreInBuffer()){
			mLoadingItem = mAdapter.buildLoadWikiItem();
			this.getListView().addFooterView(mLoadingItem);
			mloadingAnimation = (AnimationDrawable) this.getApplicationContext().getResources().getDrawable(R.drawable.favloadinganimation);			
		}	
		this.getListView().setAdapter(mAdapter);
		super.onCreate(savedInstanceState);
		// Starting the thread here runs a first icon pass over the entries already loaded, without
		// waiting for a LOAD_ICON.
		mloadWikiIcon = new loadIconThread();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saving the cache lets a recreated activity show its icons without refetching. The icon
	    // thread writes the cache too, so every access holds its lock.
	    synchronized (mSaveddate) {
	        outState.putAll(mSaveddate);
	    }
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the icon thread, which would otherwise keep this activity.
		mloadWikiIcon.interrupt();
	}
    @Override
    protected void onStart() {
        super.onStart();
	    // The service connection is only live between onStart and onStop, so mBound and mPlayback
	    // follow the activity's visible lifetime.
	    Intent it = new Intent(this,MoefmPlaybackService.class);
	    bindService(it,mConnection,Context.BIND_AUTO_CREATE);
    }
    @Override
    protected void onStop() {
        super.onStop();
        unbindService(mConnection);
    }

	Messenger mPlayback ;
	ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mPlayback = new Messenger(service);
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
            mPlayback = null;
        }
    };
    /**
     * Set and cleared only by mConnection's callbacks; onListItemClick checks it before using
     * mPlayback.
     */
    boolean mBound = false;
    /**
     * Returns null when nothing is loaded, otherwise one URL per loaded entry taken from its first
     * song. An entry with an empty song list leaves a null slot, so a list of 3 entries where the
     * second has no songs gives {url0, null, url2}.
     */
    public String[] getFavozIconURLs(){
    	int size = mFavoz.getLoadedList().size();
    	String[] urls = null;
    	MoefmFavozlist favozlist;
    	MoefmSong Song;
    	if(size != 0){
    		urls = new String[size];
    		for(int i = 0;i<size;i++){
    			favozlist = (MoefmFavozlist) mFavoz.getLoadedList().get(i);
    			try {
					Song = favozlist.getSonglist().get(0);
					urls[i] = Song.msmallcoverurl;
				} catch (IndexOutOfBoundsException e) {
				}			
    		}
     	}
    	return  urls;
    }
    /**
     * Built in onCreate on the main thread, so every case below runs there and may touch views and
     * the adapter.
     */
    class WikiHandler extends Handler{
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what){
    		case  UPDATE_ICON: mAdapter.notifyDataSetChanged();break;
    		case  LOAD_ICON:
    			// Sets the flag and notifies under the thread's lock, which the icon thread waits
    			// on.
    			synchronized (mloadWikiIcon) {
    				mloadWikiIcon.requested = true;
    				mloadWikiIcon.notify();
				}
    			break;
    		case  START_ITEMLOADING:
    			Viewholder holder = (Viewholder)mLoadingItem.getTag();
    			holder.wikiIcon.setImageDrawable(mloadingAnimation);
    			mloadingAnimation.start();
    			holder.wikiinfo.setText(R.string.favlistitemtx_loading0);
    			break;
    		case  STOP_ITEMLOADING:
    			// Moves buffered entries into the loaded list before the adapter is told of the
    			// change, so getCount grows here.
    			mFavoz.fillPlaylistfrombuffer(false);
    			mloadingAnimation.stop();
    			// The footer is dropped only when neither the server nor the buffer has more;
    			// otherwise it goes back to its "more" look after the animation stops.
    			if(!mFavoz.hasMore()&&!mFavoz.hasMoreInBuffer()){
    				getListView().removeFooterView(mLoadingItem);
    			}else{
    			    Viewholder holder1 = (Viewholder)mLoadingItem.getTag();
            		holder1.wikiIcon.setImageResource(R.drawable.more);
                	holder1.wikiinfo.setText(R.string.favlistitemtx_more);
    			}
    			mAdapter.notifyDataSetChanged();
    			break;	
    		default:
    			super.handleMessage(msg);
    		}
    	}
    }
	/**
	 * For the footer only wikiIcon and wikiinfo are set; wikigo stays null there.
	 */
	class Viewholder{
		ImageView wikiIcon;
		TextView wikiinfo;
		ImageButton wikigo;
	}
	
	class  WikiAdapter extends BaseAdapter{
		LayoutInflater mInflater;
		public WikiAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		public View buildLoadWikiItem(){
			// The footer uses a different layout and view ids from the normal rows in getView.
			View v = mInflater.inflate(R.layout.favlist_itemcontent, null);
			Viewholder holder = new Viewholder();
			holder.wikiIcon = (ImageView)v.findViewById(R.id.imgFavicon);
			holder.wikiinfo = (TextView)v.findViewById(R.id.txFavinfo);
    		holder.wikiIcon.setImageResource(R.drawable.more);
        	holder.wikiinfo.setText(R.string.favlistitemtx_more);
        	v.setTag(holder);
			return v;
		}
		/**
		 * Counts only loaded entries; the footer is added to the ListView, not to this adapter.
		 */
		public int getCount() {
			return mFavoz.getLoadedList().size();
		}
		public Object getItem(int position) {
			return mFavoz.getLoadedList().get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Viewholder holder;
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.wikilist_itemcotent, null);
				holder = new Viewholder();
				holder.wikiIcon = (ImageView)convertView.findViewById(R.id.imgWikiicon);
				holder.wikiinfo = (TextView)convertView.findViewById(R.id.txWikiinfo);
				holder.wikigo = (ImageButton)convertView.findViewById(R.id.ibtWikigo);
				holder.wikigo.setOnClickListener(new SonggoListener());
				convertView.setTag(holder);
			}else{
				holder = (Viewholder)convertView.getTag();
			}
			// The row's position travels on the button's tag, because one SonggoListener instance
			// stays attached to a recycled row.
			holder.wikigo.setTag(position);
			MoefmFavozlist item = (MoefmFavozlist) getItem(position);
			MoefmSong song;
			BitmapDrawable icon;
			try {
				song = item.getSonglist().get(0);
				
				// In radio mode the text is the label plus a 1-based index, so position 0 shows
				// the label followed by 1.
				if(Radiomod==MoefmAppManager.FAVRADIO){
					String text =  getApplicationContext().getResources().getString(R.string.favradionumber)+ (position+1);
					holder.wikiinfo.setText(text);
				}else{
					holder.wikiinfo.setText(song.mwiki_title);
				}
				String url = song.msmallcoverurl;
				byte[] icondata;
				synchronized (mSaveddate) {
					icondata = mSaveddate.getByteArray(url);
				}
				if(icondata != null){
					ByteArrayInputStream is = new ByteArrayInputStream(icondata);
					// The bytes are the PNG the icon thread stored for this URL, decoded again on
					// every bind.
					icon = new BitmapDrawable(is);
					holder.wikiIcon.setImageDrawable(icon);
				}else{
					// A recycled row drops the icon of its previous item.
					holder.wikiIcon.setImageDrawable(null);
				}				
			} catch (IndexOutOfBoundsException ex) {
				// An entry without songs shows an empty row, not the recycled row's item.
				holder.wikiinfo.setText(null);
				holder.wikiIcon.setImageDrawable(null);
			}
			return convertView;
		}
	}
	/**
	 * Starting itself from the constructor means `new LoadWikiThread()` is enough to begin a load.
	 */
	class LoadWikiThread extends Thread{
		public LoadWikiThread() {
			start();
		}
		public void run(){	
			// The load runs on its own thread and every failure is ignored, so the outer thread
			// only learns it is over from the buffer's flag.
			new Thread(){
				public void run(){
					try {
						mFavoz.addWikitoBuffer(false);
					} catch (MFMHttpClientException ex) {					
					} catch (MFMNoContainerException ex) {
					} catch (MFMDataAnalysisException ex) {
					}
				}
			}.start();
			// poll until the load has finished and the buffer is flagged valid again
			while(true){
				// Polls every 100 ms; an interrupt just moves on to the next check.
				try {
					sleep(100);
				} catch (InterruptedException e) {
				}
				if(mFavoz.isBuffervalid())
					break;
			}
			// STOP_ITEMLOADING is queued before LOAD_ICON on the same handler, so the new entries
			// are in the list before the icon thread is woken to read their URLs.
			Message msg = Message.obtain();
			msg.what = STOP_ITEMLOADING;
			mWikihandler.sendMessage(msg);
			msg = Message.obtain();
			msg.what = LOAD_ICON;
			mWikihandler.sendMessage(msg);
		}
	}
	/**
	 * Values of Message.what for WikiHandler; the same codes come from this activity's threads.
	 */
	final int STOP_ITEMLOADING = 0;
	final int START_ITEMLOADING = 1;
	final int LOAD_ICON = 2;
	final int UPDATE_ICON = 3;
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Message msg;
		// A click on the last visible row while more entries remain or are buffered is taken as a
		// load-more request, not a song pick.
		if(position == l.getLastVisiblePosition()&&(mFavoz.hasMore()||mFavoz.hasMoreInBuffer())){
			msg = Message.obtain();
			// Entries already buffered are shown straight away, with no network load.
			if(mFavoz.hasMoreInBuffer()){
				msg.what = STOP_ITEMLOADING;
				mWikihandler.sendMessage(msg);
				msg = Message.obtain();
				msg.what = LOAD_ICON;
				mWikihandler.sendMessage(msg);
			}else if(mFavoz.isBuffervalid()){
				new LoadWikiThread();
				msg.what = START_ITEMLOADING;
				mWikihandler.sendMessage(msg);	
			}
		}else if(mBound){
				// A tap before the service is connected does nothing.
				Message msg1;
				try {
					// Passes the mode and the clicked position to the playback service, then
					// MSG_RS_AND_PLAY with both arguments -1.
					msg1 = Message.obtain(null,MoefmPlaybackService.MSG_CHG_LIST,Radiomod,position);
					mPlayback.send(msg1);
					msg1 = Message.obtain(null, MoefmPlaybackService.MSG_RS_AND_PLAY, -1, -1);
					mPlayback.send(msg1);
					// CLEAR_TOP brings back an existing MoefmRadioActivity and closes the
					// activities above it.
					Intent it = new Intent(this,MoefmRadioActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(it);	
				} catch (RemoteException e) {
					e.printStackTrace();
				}							
		}
	}
	class SonggoListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Reads the position that getView stored on the button for the row being shown.
			int pos = ((Integer) v.getTag());
			Intent it = new Intent(MoefmWikiListActivity.this,MoefmSongListActivity.class);
			it.putExtra("mod", Radiomod);
			it.putExtra("pos", pos);
			startActivity(it);
		}	
	}
	/**
	 * Downloads missing cover icons, one pass per wake-up, until it is interrupted.
	 */
	class loadIconThread extends Thread{
		// Set with the notify, so a LOAD_ICON handled during a pass is not lost.
		boolean requested = false;
		loadIconThread(){
			start();
		}
		public void run(){
			while(true){
				try {			
					// The URLs are read again on each pass, so entries added by STOP_ITEMLOADING
					// are covered after the next LOAD_ICON.
					String[] urls = getFavozIconURLs();
					URL Url;
					URLConnection conn;
					InputStream is;
					Bitmap iconbitmap;
					BitmapDrawable icon;
					boolean New = false;
					if(urls != null){
						for(int i = 0;i<urls.length;i++)try{
							byte[] cached;
							synchronized (mSaveddate) {
								cached = mSaveddate.getByteArray(urls[i]);
							}
							if(cached==null){
								// Set before the download, so a pass in which a fetch fails still
								// sends UPDATE_ICON.
								New = true;
								Url = new URL(urls[i]);
								conn = Url.openConnection();
								is = conn.getInputStream();
								icon = new BitmapDrawable(is);
								is.close();
								iconbitmap = icon.getBitmap();
								if(iconbitmap!=null){
									ByteArrayOutputStream os = new ByteArrayOutputStream();
									// Stored as PNG bytes because a Bundle can hold byte arrays
									// but a drawable can't be put in it as is.
									iconbitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
									synchronized (mSaveddate) {
										mSaveddate.putByteArray(urls[i], os.toByteArray());
									}
								}
							
							}					 
						}catch (IOException ex) {
							// A cover that can't be fetched, or has no URL, is tried again on the
							// next pass.
						}
					}
					// A pass in which every icon was already cached causes no redraw.
					if(New){
					  Message msg = Message.obtain();
					  msg.what = UPDATE_ICON;
					  mWikihandler.sendMessage(msg);
					}   
					// The loop checks the flag rather than relying on a bare wait, so a request
					// made during the pass starts another pass at once.
					synchronized (this) {
						while(!requested) wait();
						requested = false;
					}		
				} catch (InterruptedException ex) {
					return;
				}
			}
		}
	}
}
