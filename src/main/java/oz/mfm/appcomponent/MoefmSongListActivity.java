/*
 * Shows the songs of a playlist chosen by the launching intent, loads further songs on demand,
 * fetches small cover icons in the background and hands a tapped song to the playback service.
 * onCreate picks the playlist and sets up the adapter, an optional footer row, the handler and the
 * icon thread, while onStart and onStop bind and unbind the service whose Messenger the click
 * handler sends to. Worker threads never touch views; they post message codes to the
 * updateSongicon handler, which updates the footer, refreshes the adapter or wakes the icon
 * thread. Cover icons live in the mSaveddate Bundle as PNG bytes keyed by cover URL, shared by the
 * icon thread and getView under that Bundle's lock and carried across recreation through
 * onSaveInstanceState.
 */
package oz.mfm.appcomponent;

import android.annotation.SuppressLint;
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
import oz.mfm.core.MoefmSong;
import oz.mfm.core.datax.MoefouPlaylistnetx;
import oz.mfm.core.exception.MFMDataAnalysisException;
import oz.mfm.core.exception.MFMHttpClientException;
import oz.mfm.core.exception.MFMNoContainerException;
import oz.mfm.core.exception.MFMPlaylistException;

public class MoefmSongListActivity extends ListActivity{

	/**
	 * Playlist whose songlist backs the adapter; chosen once in onCreate and never replaced.
	 */
	MoefouPlaylistnetx currPlaylist;
	updateSongicon mUpdateitem;
	SonglistAdapter mSonglistadapter;
	/**
	 * Raw "pos" and "mod" intent extras, both -1 when absent; sent back to the service as arg2 and
	 * arg1 of MSG_CHG_LIST.
	 */
	int ListPos,Radiomod;
	
	/**
	 * Keeps mPlayback and mBound in step with the binding made in onStart.
	 */
	ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service.  We are communicating with the
			// service using a Messenger, so here we get a client-side
			// representation of that from the raw IBinder object.
	        mPlayback = new Messenger(service);
	        
	        mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
	        mBound = false;
	        mPlayback = null;
		}
	};
	
	boolean mBound = false;
	Messenger mPlayback = null;
	AnimationDrawable mSongloadingAnima = null;
	View mLoadingItemView = null;
	/**
	 * Holds the saved state passed to onCreate, or a new Bundle, and doubles as the cover icon
	 * cache.
	 */
	Bundle mSaveddate = null;
	int itemloadstatus = 7;
	UpdateIconThread mUpdateSongIcon = null;
	
	/**
	 * Starts itself from its constructor, so constructing it is enough to begin loading.
	 */
	class loadSongThread extends Thread{
		public loadSongThread() {
			start();
		}

		@Override
		public void run() {
			
			// The blocking load runs on its own thread with its exceptions swallowed, while this
			// thread only polls the buffer.
			new Thread(){
				public void run(){
					try {
						currPlaylist.loadListBuffer(false, false);
					} catch (MFMNoContainerException | MFMHttpClientException
							| MFMDataAnalysisException e) {
					}
				}
			}.start();
			// Polls every 100 ms. Once the buffer is valid it posts STOP_ITEMLOADING, which moves
			// the buffered songs into the list, then LOAD_ICON to wake the icon thread.
			while(true){
				try {
					sleep(100);
				} catch (InterruptedException e) {}
				if(currPlaylist.isBufferValid()){
					Message msg = Message.obtain();
					msg.what = STOP_ITEMLOADING;
					mUpdateitem.sendMessage(msg);
					
					msg = Message.obtain();
					msg.what = LOAD_ICON;
					mUpdateitem.sendMessage(msg);
					return;
				}
			}
		}	
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Without a saved state the cache starts empty, so every cover is fetched on the first
		// icon pass.
		mSaveddate = savedInstanceState;
		if(mSaveddate == null)
			mSaveddate = new Bundle();
		
		final Intent intent =  getIntent();
		// The "mod" value selects the playlist source below. Any unmatched value, including -1,
		// falls to the app's current playlist.
		Radiomod = intent.getIntExtra("mod", -1);
		ListPos = intent.getIntExtra("pos", -1);
		
		try {
			switch(Radiomod){//TODO:ADD Playlist
			case MoefmAppManager.FAVRADIO:
				currPlaylist = MoefmAppManager.getFavRadioPlaylist(ListPos);
				break;
			case MoefmAppManager.FAVMUSIC:
				currPlaylist = MoefmAppManager.getFavMusicPlaylist(ListPos);
				break;
			case MoefmAppManager.FAVSONG:
				currPlaylist = MoefmAppManager.getFavsonglist();
				break;
			default:
				currPlaylist = MoefmAppManager.getPlaylist();
			}
		} catch (MFMPlaylistException e) {
			// Any playlist error also falls back to the current playlist, so currPlaylist is
			// non-null whenever the playlist getters return one.
			currPlaylist = MoefmAppManager.getPlaylist();
		}
		mUpdateitem = new updateSongicon();
		mSonglistadapter = new SonglistAdapter(getApplicationContext());

		// The footer row exists only while more songs can be loaded or are buffered. The handler
		// code that uses mLoadingItemView and mSongloadingAnima depends on this.
		if(currPlaylist.hasMore()||currPlaylist.hasMoreinBuffer()){
			mSongloadingAnima = (AnimationDrawable) getApplicationContext().getResources()
					.getDrawable(R.drawable.favloadinganimation);
			mLoadingItemView = mSonglistadapter.buildLoadingItemView();
			getListView().addFooterView(mLoadingItemView);
		}
		
		getListView().setAdapter(mSonglistadapter);
		
		super.onCreate(savedInstanceState);
		//Update Icon's thread
		mUpdateSongIcon = new UpdateIconThread();
		
	}
	
	/**
	 * Runs on the main thread, while the icon thread may still be adding entries.
	 */
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Carries the cover icon cache (cover URL to PNG bytes) into the next savedInstanceState,
		// so icons are not fetched again. The icon thread writes the cache too, so every access
		// holds its lock.
		synchronized (mSaveddate) {
			outState.putAll(mSaveddate);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the icon thread, which would otherwise keep this activity.
		mUpdateSongIcon.interrupt();
	}
	
	
	/* Service */
	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; mBound becomes true only once
		// onServiceConnected runs.
		final Intent it = new Intent(this,MoefmPlaybackService.class);
		bindService(it, mConnection, Context.BIND_AUTO_CREATE);		
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(mConnection);
	}

	/**
	 * Starts itself when constructed, so its first pass runs at once without a LOAD_ICON.
	 */
	class UpdateIconThread extends Thread{
		// Set with the notify, so a LOAD_ICON handled during a pass is not lost.
		boolean requested = false;
		
		public UpdateIconThread() {
			start();
		}
		@Override
		public void run() {
			while(true){
				try {
					// The URL list is rebuilt on every pass, so songs added since the last pass
					// are covered.
					String[] Urls = getSongUrls();
					// Set as soon as any cover is missing from the cache, even if the fetch then
					// fails, so one UPDATE_ICON may follow a pass that stored nothing.
					boolean New = false;
					for(int i = 0;i < Urls.length;i++)try{
						final byte[] cached;
						synchronized (mSaveddate) {
							cached = mSaveddate.getByteArray(Urls[i]);
						}
						if(cached == null){
							New = true;
							final URL url = new URL(Urls[i]);
							final URLConnection conn = url.openConnection();

							final InputStream is = conn.getInputStream();
							// Decodes the stream directly; if decoding fails the bitmap is null
							// and nothing is cached.
							final BitmapDrawable icon = new BitmapDrawable(is);
							is.close();
							
							final Bitmap iconbitmap = icon.getBitmap();
							if(iconbitmap != null){
								ByteArrayOutputStream os = new ByteArrayOutputStream();
								// Re-encodes as PNG so the icon fits in a Bundle as bytes and
								// survives onSaveInstanceState.
								iconbitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
								synchronized (mSaveddate) {
									mSaveddate.putByteArray(Urls[i], os.toByteArray());
								}
							}
						}
					}catch (IOException e) {
						// A cover that can't be fetched is tried again on the next pass.
					}
					if(New){
						Message msg = Message.obtain();
						msg.what = UPDATE_ICON;
						mUpdateitem.sendMessage(msg);
					}
					// Sleeps until LOAD_ICON sets requested. interrupt() from onDestroy throws
					// here and ends the thread.
					synchronized (this) {
						while(!requested) wait();
						requested = false;
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
	
	/**
	 * Called on the icon thread; the songlist is read once per index.
	 */
	public String[] getSongUrls(){
		final int size = currPlaylist.getSonglist().size();
		String[] Urls = new String[size];
		for(int i = 0;i < size;i ++){
			Urls[i] = currPlaylist.getSonglist().get(i).msmallcoverurl;
		}
		return Urls;
	}
	
	@Override
	public void onListItemClick(final ListView l,final View v, final int position, final long id) {
		// A tap on the last visible row while more songs exist is treated as the "more" footer.
		// Buffered songs are shown at once; otherwise the loading thread starts and the footer
		// begins to animate.
		if(position == l.getLastVisiblePosition()&&(currPlaylist.hasMore()||currPlaylist.hasMoreinBuffer())){
			Message msg = Message.obtain();
			if(currPlaylist.hasMoreinBuffer()){
				msg.what = STOP_ITEMLOADING;
				mUpdateitem.sendMessage(msg);
				
				msg = Message.obtain();
				msg.what = LOAD_ICON;
				mUpdateitem.sendMessage(msg);
			}
			else if(currPlaylist.isBufferValid()){
				new loadSongThread();
				msg.what = START_ITEMLOADING;
				mUpdateitem.sendMessage(msg);
			}
			return;
		}
		
		// A tap before the service is connected does nothing.
		if(!mBound) return;
		// Compares by identity: when another playlist is playing, the service first switches lists
		// using the same mod and pos this activity was started with, then plays the tapped
		// position.
		if(currPlaylist != MoefmAppManager.getPlaylist()){
			Message msg = Message.obtain(null,MoefmPlaybackService.MSG_CHG_LIST,Radiomod,ListPos);
			try {
				mPlayback.send(msg);
				msg = Message.obtain(null,MoefmPlaybackService.MSG_CHG_SONG_AND_PLAY,position,-1);
				mPlayback.send(msg);
			} catch (RemoteException e) {}
		}
		else{
			Message msg = Message.obtain(null,MoefmPlaybackService.MSG_CHG_SONG_AND_PLAY,position,-1);
			try {
				mPlayback.send(msg);
			} catch (RemoteException e) {}
		}
		
		final Intent intent = new Intent(this,MoefmRadioActivity.class);
		// CLEAR_TOP reuses an existing radio activity in the task and finishes everything above
		// it, including this list.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}



	@SuppressLint("HandlerLeak")
	class updateSongicon extends Handler{

		@Override
		public void handleMessage(final Message msg) {
			// Runs on the main thread. Worker threads and onListItemClick reach views only through
			// these codes.
			switch(msg.what){
			case START_ITEMLOADING:
				// Uses mLoadingItemView, which exists only when the footer was added in onCreate.
				Viewholder holder = (Viewholder) mLoadingItemView.getTag();
				holder.imgFavicon.setImageDrawable(mSongloadingAnima);
				mSongloadingAnima.start();
				holder.txFavinfo.setText(R.string.favlistitemtx_loading0);
				break;
			case STOP_ITEMLOADING:
				// Runs on the main thread, because the handler was created in onCreate. The footer
				// is removed once nothing more can be loaded or is buffered; otherwise it is reset to
				// its "more" look.
				currPlaylist.fillListfromBuffer(false);
				if(!currPlaylist.hasMore() && !currPlaylist.hasMoreinBuffer())
					getListView().removeFooterView(mLoadingItemView);
				else{
					mSongloadingAnima.stop();
					holder = (Viewholder) mLoadingItemView.getTag();
					holder.imgFavicon.setImageResource(R.drawable.more);
					holder.txFavinfo.setText(R.string.favlistitemtx_more);
				}
				mSonglistadapter.notifyDataSetChanged();
				break;
			// Sets the flag and notifies under the thread's monitor, so a wake-up sent while the
			// thread is fetching is kept for its next wait.
			case LOAD_ICON:
				synchronized (mUpdateSongIcon) {
					mUpdateSongIcon.requested = true;
					mUpdateSongIcon.notify();
				}
				break;
			case UPDATE_ICON:
				mSonglistadapter.notifyDataSetChanged();
				break;
			case UPDATE_TEXT:
				break;
			default:
				super.handleMessage(msg);
			}
		}
		
	}
	/**
	 * Message codes shared by the worker threads and the handler. UPDATE_TEXT is accepted but does
	 * nothing.
	 */
	final int
		UPDATE_TEXT = 0,
		UPDATE_ICON = 1,
		UPDATE_LIST = 4,
		LOAD_ICON = 9,
		STOP_ITEMLOADING = 5,
		START_ITEMLOADING = 6;
	/**
	 * Counts only songs; the footer row is added through the ListView and not through this
	 * adapter.
	 */
	class SonglistAdapter extends BaseAdapter{

		LayoutInflater mInflater;
		public SonglistAdapter(final Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Builds the footer row in its idle "more" state, with its Viewholder attached as the tag
		 * the handler reads.
		 */
		public View buildLoadingItemView(){
			final View convertView = mInflater.inflate(R.layout.favlist_itemcontent, null);
			final Viewholder holder = new Viewholder();
			holder.txFavinfo = (TextView)convertView.findViewById(R.id.txFavinfo);
			holder.imgFavicon = (ImageView)convertView.findViewById(R.id.imgFavicon);
			
			holder.imgFavicon.setImageResource(R.drawable.more);
			holder.txFavinfo.setText(R.string.favlistitemtx_more);
			
			convertView.setTag(holder);
			return convertView;
		}
		
		@Override
		public int getCount() {
			return currPlaylist.getSonglist().size();
		}
		
		@Override
		public Object getItem(final int position) {
			return currPlaylist.getSonglist().get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			Viewholder holder;
			// Rows are recycled, so views are looked up only when a row is first inflated and are
			// then read back from the tag.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.favlist_itemcontent, null);
				holder = new Viewholder();
				holder.txFavinfo = (TextView)convertView.findViewById(R.id.txFavinfo);
				holder.imgFavicon = (ImageView)convertView.findViewById(R.id.imgFavicon);
				convertView.setTag(holder);
			}
			else{
				holder = (Viewholder) convertView.getTag();
			}
			final MoefmSong song = (MoefmSong)getItem(position);
			holder.txFavinfo.setText(song.msongtitle);
			final String url = song.msmallcoverurl;
			final byte[] icon;
			synchronized (mSaveddate) {
				icon = mSaveddate.getByteArray(url);
			}
			if(icon != null){
				// Decodes the cached PNG bytes again on every bind. A cover that is not cached yet
				// shows no image until UPDATE_ICON triggers a redraw.
				final ByteArrayInputStream is = new ByteArrayInputStream(icon);
				holder.imgFavicon.setImageDrawable(new BitmapDrawable(is));
			}else{
				// A recycled row drops the icon of its previous song.
				holder.imgFavicon.setImageDrawable(null);
			}
			return convertView;
		}
		
	}
	
	class Viewholder{
		public ImageView imgFavicon;
		public TextView txFavinfo;
	}

}
