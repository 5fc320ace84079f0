/*
 * Holds the app's global state in one static MoefmAppContext and exposes it through static getters
 * and setters, so every caller shares the same login user, radio mode, favourites and playlists.
 * startMoefmApp has to run first: it loads the saved context, logs in the stored account whose id
 * matches the last user id, and creates the shared OAuth consumer that getValidConsumer later
 * resets with a user's token. endMoefmApp writes the context back. The playlist and favourite
 * accessors are synchronized on the class, so threads read and swap them one at a time.
 */
package oz.mfm.core;

import android.content.Context;

import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import oz.mfm.core.datax.MoefmAppContextfilex;
import oz.mfm.core.datax.MoefouPlaylistnetx;
import oz.mfm.core.datax.MoefouUserdbx;
import oz.mfm.core.exception.MFMHttpClientException;
import oz.mfm.core.exception.MFMNoContainerException;
import oz.mfm.core.exception.MFMPlaylistException;
import oz.mfm.core.net.HttpClientAdapter;
import oz.mfm.core.net.MoefmAuthorize;

public class MoefmAppManager {
	
		//context of moefm app lifecycle
		static MoefmAppContext mMoefmAppContext = new MoefmAppContext();
		//moefm app http client
		static HttpClientAdapter mMoefmAppClient = null;
		//relex playlist
		public static final int RELEAX =0;
		//favradio playlist
		public static final int FAVRADIO =1;
		//favmusic playlist
		public static final int FAVMUSIC =2;
		//favsong playlist
		public static final int FAVSONG =3;
		
		public static void startMoefmApp(Context context){
			//Do to init the moefm app,load last context
			//Do users initilize
			LoadAppContext(context);
			//get user list from db, set last exit user as default login user 
			MoefouUserdbx dbx = new MoefouUserdbx(context);
			// findRec writes its results into musers, so a list must be in place before the call.
			dbx.musers = new ArrayList<MoefouUser>();
			try{
				// A nonzero count means the last user was found in the local database, and the
				// first match becomes the login user.
				if(dbx.findRec(mMoefmAppContext.LastUserID)!=0){
					login(dbx.musers.get(0));
				}
			}catch(MFMNoContainerException e){}
			//init consumer for app
			mMoefmAppContext.validConsumer = MoefmAuthorize.getConsumer();
		}
		public static void login(MoefouUser user){
			mMoefmAppContext.AppUser = user;
		}
		/**
		 * Returns the user who was logged in, or null if there was none.
		 */
		public static MoefouUser logout(){
			MoefouUser user = mMoefmAppContext.AppUser;
			mMoefmAppContext.AppUser = null;
			return user;
		}
		public static MoefouUser getLoginUser(){
			return mMoefmAppContext.AppUser;
		}
		public static void endMoefmApp(Context context){
			//Do to save app data
			SaveAppContext(context);
		}
		/**
		 * The user list uses the returned consumer to sign a test request for the tapped account
		 * before logging it in.
		 */
		public static CommonsHttpOAuthConsumer getValidConsumer(MoefouUser user){
			return MoefmAuthorize.resetConsumer(mMoefmAppContext.validConsumer , user.mToken, user.mSecert);
		}
		public static void setValidConsumer(CommonsHttpOAuthConsumer consumer){
			mMoefmAppContext.validConsumer  = consumer;		
		}
		public static void LoadAppContext(Context context){
			MoefmAppContextfilex cfx = new MoefmAppContextfilex(context, mMoefmAppContext);				
			cfx.load();
		}
		public static void SaveAppContext(Context context){
			MoefmAppContextfilex  cfx = new MoefmAppContextfilex(context, mMoefmAppContext);			
			cfx.save();
		}
		//lazily created shared http client
		public static synchronized HttpClientAdapter getMoefmAppClient(){
			 // If construction throws, the field stays null and null is returned, so the next call
			 // tries again.
			 if(mMoefmAppClient==null)
				try{
					 mMoefmAppClient = new HttpClientAdapter();
				}catch(MFMHttpClientException e){	}
			return mMoefmAppClient;
		}
		
		public static Integer getRadioMod(){
			return mMoefmAppContext.RadioMod;
		}
		public static void setRadioMod(Integer mod){
			mMoefmAppContext.RadioMod = mod;
		}
		public static boolean isUserlog(){
			return mMoefmAppContext.AppUser != null;
		}
		public static void setLastlogUserid(String id){
			mMoefmAppContext.LastUserID = id;
		}
		public static String getLastLogUserid(){
			return mMoefmAppContext.LastUserID;
		}
		public static synchronized  MoefouPlaylistnetx getReleaxlist(){
			return mMoefmAppContext.mReleaxlist;
		}
		public static synchronized  void setRelexlist(MoefouPlaylistnetx playlist){
			mMoefmAppContext.mReleaxlist = playlist;
		}
		
		/**
		 * The setters of the three favourite objects end the loader thread of the one they replace.
		 */
		public static synchronized  MoefmFavoz getFavsong(){
			return mMoefmAppContext.mFavsong;
		}
		public static synchronized  void setFavsong(MoefmFavoz favsong){
			if(mMoefmAppContext.mFavsong != null)mMoefmAppContext.mFavsong.mloadbuffer.interrupt();
			mMoefmAppContext.mFavsong = favsong;
		}
		public static synchronized  MoefouPlaylistnetx getFavsonglist() throws MFMPlaylistException{
			// Favourite songs are read only from the playlist at index 0, while music and radio
			// favourites are read by position.
			return mMoefmAppContext.mFavsong.getWikiPlaylist(0);
			
		}
		public static synchronized  void setFavsonglist(MoefouPlaylistnetx playlist){
			mMoefmAppContext.mFavsong.addWikiPlaylist(playlist);
		}
		
		public static synchronized MoefmFavoz getFavMusic(){
			return mMoefmAppContext.mFavmusic;
		}
		public static synchronized void setFavMusic(MoefmFavoz favmusic){
			if(mMoefmAppContext.mFavmusic != null)mMoefmAppContext.mFavmusic.mloadbuffer.interrupt();
			mMoefmAppContext.mFavmusic = favmusic;
		}
		public static synchronized MoefouPlaylistnetx getFavMusicPlaylist(int pos) throws MFMPlaylistException{
			return mMoefmAppContext.mFavmusic.getWikiPlaylist(pos);
		}
		public static synchronized void setFavMusicPlaylist(MoefouPlaylistnetx playlist) {
			mMoefmAppContext.mFavmusic.addWikiPlaylist(playlist);
		}
		/**
		 * These next and previous calls delegate to the current MoefmFavoz, so it must have been
		 * set through setFavMusic or setFavRadio first.
		 */
		public static synchronized MoefouPlaylistnetx getNextFavMusicPlaylist(){
			return mMoefmAppContext.mFavmusic.getNextList();
		}
		public static synchronized MoefouPlaylistnetx getPrveFavMusicPlaylist(){
			return mMoefmAppContext.mFavmusic.getPrveList();
		}
		
		public static synchronized MoefmFavoz getFavRadio(){
			return mMoefmAppContext.mFavradio;
		}
		public static synchronized void setFavRadio(MoefmFavoz favradio){
			if(mMoefmAppContext.mFavradio != null)mMoefmAppContext.mFavradio.mloadbuffer.interrupt();
			mMoefmAppContext.mFavradio = favradio;
		}
		public static synchronized MoefouPlaylistnetx getFavRadioPlaylist(int pos) throws MFMPlaylistException{
			return mMoefmAppContext.mFavradio.getWikiPlaylist(pos);
		}
		public static synchronized void setFavRadiolist(MoefouPlaylistnetx playlist){
			mMoefmAppContext.mFavradio.addWikiPlaylist(playlist);
		}
		public static synchronized MoefouPlaylistnetx getNextFavRadiolist(){
			return mMoefmAppContext.mFavradio.getNextList();
		}
		public static synchronized MoefouPlaylistnetx getPrveFavRadiolist(){
			return mMoefmAppContext.mFavradio.getPrveList();
		}
		
		public static synchronized MoefouPlaylistnetx getPlaylist(){
			return mMoefmAppContext.mPlaylist;
		}
		public synchronized static void setPlaylist(MoefouPlaylistnetx playlist){
			mMoefmAppContext.mPlaylist = playlist;
		}
		
}
