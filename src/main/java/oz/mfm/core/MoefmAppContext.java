package oz.mfm.core;

import android.graphics.Bitmap;

import java.util.HashMap;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;

import oz.mfm.core.datax.MoefouPlaylistnetx;

///////////////////////// MFM Application Context  /////////////////////////
//This Object hold the MFM App Context, loaded and saved through MoefmAppContextfilex.
//It provides some useful resources, like favorite lists and playlists
//////////////////////////////////////////////////////////////////////////////// 

public class MoefmAppContext{	
	
	
	/////////////////MFM Application User Infomations//////////////  
	String LastUserID = null;
	//Current login user
	MoefouUser AppUser = null;
	/**
	 * A single consumer shared by all users. getValidConsumer in MoefmAppManager resets it with
	 * the chosen user's token and secret before each use.
	 */
	CommonsHttpOAuthConsumer validConsumer = null; 
	

	/////////////////App Basic Infomations/////////////////////////
	Integer RadioMod = 0 ;
	NameValuePair LastSongPlaying = null;
	
	
	/////////////////App Playlist Objs/////////////////////////////
	MoefouPlaylistnetx mReleaxlist = null;
	//Favorite SongList
	MoefmFavoz mFavsong = null;
	//Favorite MusicList
	MoefmFavoz mFavmusic = null;
	//Favorite RadioList
	MoefmFavoz mFavradio = null;
	//Current playlist
	MoefouPlaylistnetx mPlaylist = null;
	//Map of id to icon bitmap
	HashMap<String , Bitmap> mIconMap = null;
	
	
}
