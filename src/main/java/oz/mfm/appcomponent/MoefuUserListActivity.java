/*
 * Shows the locally stored accounts as a list with one extra row at the end for adding an account,
 * and lets the user switch to, add or delete an account. The rows come from muserdata, which
 * onCreate hands to the MoefouUserdbx helper so that each findRec call fills it, and the adapter
 * reads that same list. Tapping the extra row starts an OAuth request and opens a web activity;
 * onNewIntent later reads the oauth_verifier parameter, finishes the exchange and stores or
 * updates the account. Tapping an account checks its token with a request, logs it in through
 * MoefmAppManager and, if the user changed, sends reset messages to the playback service, which is
 * bound from onStart to onStop.
 */
package oz.mfm.appcomponent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import oz.mfm.R;
import oz.mfm.core.MoefmAppManager;
import oz.mfm.core.MoefouUser;
import oz.mfm.core.datax.MoefouUserdbx;
import oz.mfm.core.exception.MFMHttpClientException;
import oz.mfm.core.exception.MFMNoContainerException;
import oz.mfm.core.net.MoefmAuthorize;

public class MoefuUserListActivity  extends ListActivity implements AdapterView.OnItemLongClickListener {
	
	/**
	 * Keeps mPlayback and mBound in step with the playback service connection; onListItemClick
	 * sends messages only while mBound is true.
	 */
	ServiceConnection mConnection = new ServiceConnection() { 
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) { 
			mPlayback = new Messenger(service);  
			mBound = true ; 
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) { 
			mBound = false ; 
			mPlayback = null;
		} 
	};
	boolean mBound;
	Messenger mPlayback;
	
	/**
	 * The helper's findRec, addRec, modRec and delRec are used here with records placed in, or
	 * read back from, its musers list.
	 */
	MoefouUserdbx mdbx = new MoefouUserdbx(this);
	/**
	 * Backing list for the adapter; from onCreate on it is the same object as mdbx.musers, so
	 * clearing or filling either one changes the rows.
	 */
	List<MoefouUser> muserdata = new ArrayList<MoefouUser>();
	EfficientAdapter mUserlistAdapter = null;
	/**
	 * Account picked by a tap or a long press; delUser and the dialog buttons act on it, and it is
	 * reset to null afterwards.
	 */
	MoefouUser mSelectUser = null;
	private final int DLG_DELETEUSER = 1;
	/**
	 * Kept from the add-account tap until onNewIntent, which needs the same provider and consumer
	 * to finish the token exchange with the verifier.
	 */
	CommonsHttpOAuthProvider mOauthProvider = null;
	CommonsHttpOAuthConsumer mOauthConsumer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mUserlistAdapter = new EfficientAdapter(this);
		setListAdapter(mUserlistAdapter);
		getListView().setOnItemLongClickListener(this);
		//[get user list from database]
		try {
			// Must come before findRec: the helper writes its results into musers, and this makes
			// them land in the adapter's list.
			mdbx.musers = muserdata;
			muserdata.clear();
			// findRec(null) is the call used throughout this activity to reload the full account
			// list.
			mdbx.findRec(null);
		}catch (MFMNoContainerException e1) {
			
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes the title from MoefmAppManager's login state each time the activity becomes
		// visible.
		reflashTitle();
		Intent it = new Intent(this , MoefmPlaybackService.class);
		// Bound here and unbound in onStop, so mPlayback is set only while the activity is
		// visible.
		bindService(it, mConnection, Context.BIND_AUTO_CREATE);
	}
	@Override
	protected void onStop() {
		super.onStop();
		unbindService(mConnection);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			// Reloads from the database on return to this activity, then redraws the rows.
			muserdata.clear();
			mdbx.findRec(null);
			mUserlistAdapter.notifyDataSetChanged();
		}catch (MFMNoContainerException e) {e.printStackTrace();}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		//[add or update the user returned from the oauth authorize web view]
		String verifier = intent.getData().getQueryParameter("oauth_verifier");
		try {
			// Exchanges the verifier for an access token using the provider and consumer saved by
			// the add-account tap; the consumer then carries the token and secret used by the next
			// two calls.
			MoefmAuthorize.verifier(mOauthProvider , mOauthConsumer, verifier);
			String Json = MoefmAppManager.getMoefmAppClient().easyGet(mOauthConsumer , getResources().getString(R.string.userdetialapi));
			MoefouUser user = mdbx.createUser(Json, mOauthConsumer.getToken(), mOauthConsumer.getTokenSecret());
			mdbx.musers.clear();
			// Looks the user id up first so that an account already stored is updated with modRec
			// instead of being added twice.
			mdbx.findRec(user.getUserid());
			if(!mdbx.musers.isEmpty()){
				mdbx.musers.clear();
				mdbx.musers.add(user);
				mdbx.modRec();
			}else{
				mdbx.musers.add(user);
				mdbx.addRec();
			}
			mdbx.musers.clear();
			// Reloads the whole list so that the adapter shows the new or updated account.
			mdbx.findRec(null);
			mUserlistAdapter.notifyDataSetChanged();
		} catch (OAuthMessageSignerException | OAuthNotAuthorizedException | OAuthExpectationFailedException
				| OAuthCommunicationException | MFMHttpClientException | MFMNoContainerException e) {
			// No account is added, so the user is told.
			Toast.makeText(this, R.string.requestfail, Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		// The last position is the add-account row, since getCount is the number of users plus
		// one. A tap on an account before the service is connected does nothing.
		if(position == l.getCount() - 1){
			//login a new moefou account
			if(mOauthProvider == null)
				mOauthProvider = MoefmAuthorize.getProvider();
			// A fresh consumer is made on every add-account tap, while the provider is created
			// once and reused.
			mOauthConsumer = MoefmAuthorize.getConsumer();
			try {
				// On failure no web activity is opened, and the exception message is shown
				// instead.
				String verifierurl = MoefmAuthorize.authoize(mOauthProvider, mOauthConsumer);
				Intent it = new Intent(this, MoefmOauthwebActivity.class);
				it.putExtra("verifierurl", verifierurl);
				startActivity(it);
			} catch (OAuthMessageSignerException | OAuthNotAuthorizedException | OAuthExpectationFailedException
					| OAuthCommunicationException e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}else if(mBound){//set current user to login user, and do authorize
			boolean changeuser = false ;
			MoefouUser user = (MoefouUser)l.getAdapter().getItem(position);
			mSelectUser = user;
			String url = getResources().getString(R.string.userdetialapi);
			// Builds a consumer from the tapped account's stored token and secret; the request
			// that follows serves as the check that they are still accepted.
			CommonsHttpOAuthConsumer cumr = MoefmAppManager.getValidConsumer(user);
			try{
				MoefmAppManager.getMoefmAppClient().easyGet(cumr , url);
				// Only a different user, or having no user logged in, triggers login and the
				// playback resets; tapping the current user goes straight to the radio screen with
				// changeuser false.
				if(MoefmAppManager.getLoginUser() == null || 
						!user.getUserid().equals(MoefmAppManager.getLoginUser().getUserid()) ){
					MoefmAppManager.login(user);
					//tell the playback service to reload its lists for the new user
					Message msg = Message.obtain(null , MoefmPlaybackService.MSG_RS_PLAYBACK);
					mPlayback.send(msg);
					msg = Message.obtain(null , MoefmPlaybackService.MSG_CLEAN_FAVMUSICLIST);
					mPlayback.send(msg);
					msg = Message.obtain(null , MoefmPlaybackService.MSG_CLEAN_FAVRADIOLIST);
					mPlayback.send(msg);
					msg = Message.obtain(null , MoefmPlaybackService.MSG_CLEAN_FAVSONGLIST);
					mPlayback.send(msg);
					msg = Message.obtain(null , MoefmPlaybackService.MSG_CLEAN_RELEAXLIST);
					mPlayback.send(msg);	
					changeuser = true;
				}
				Intent it = new Intent(this , MoefmRadioActivity.class);
				it.putExtra("changeuser",changeuser);
				// With CLEAR_TOP, a radio activity already running in the task is brought forward
				// and the activities above it are closed; this list is finished as well.
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
				MoefuUserListActivity.this.finish();
			}catch(MFMHttpClientException e){
				//error code 1: the user's access key is no longer valid
				if(e.mErrorcode == 1){
					String text = new StringBuilder().append(mSelectUser.getUsername())
					.append(" ").append(getResources().getString(R.string.useraccesskeyvalid)).toString();
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
					// mSelectUser is still set here because the finally block runs later, so
					// delUser removes the tapped account and logs it out if it was the logged-in
					// one.
					delUser();
					Intent it = new Intent(this,MoefmAuthorizeActivity.class);
					startActivity(it);
					MoefuUserListActivity.this.finish();
				}else{
					String text = getResources().getString(R.string.requestfail);
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				}
			}catch (RemoteException e) {
			}finally{
				// Cleared on every path, on success and on failure.
				mSelectUser = null;
			}
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,long id) {
		// Returning false for the add row leaves the long press unhandled, so no dialog appears.
		if(pos == parent.getCount() - 1)
			return false;
		mSelectUser = (MoefouUser)parent.getAdapter().getItem(pos);
		// The managed dialog is built once by onCreateDialog and then reused; its buttons act on
		// whichever account mSelectUser holds when they are pressed.
		showDialog(DLG_DELETEUSER);
		return true;
	}
	
	/**
	 * Deletes mSelectUser from the database. delRec works on mdbx.musers, so the list is briefly
	 * made to hold only that user and is then refilled with every stored account. If the deleted
	 * account is the logged-in one, it is logged out first, so the refreshed title becomes the
	 * no-user title.
	 */
	public void delUser(){
		if(MoefmAppManager.getLoginUser()!= null && 
				mSelectUser.getUserid().equals(MoefmAppManager.getLoginUser().getUserid())){
			MoefmAppManager.logout();
		}
		muserdata.clear();
		muserdata.add(mSelectUser);
		try {
			mdbx.delRec();
			muserdata.clear();
			mdbx.findRec(null);
			mUserlistAdapter.notifyDataSetChanged();
			reflashTitle();
			mSelectUser = null;
		} catch (MFMNoContainerException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sets the title to the logged-in user's name followed by a resource suffix, or to a fixed
	 * no-user title.
	 */
	public void reflashTitle(){
		if(MoefmAppManager.getLoginUser() == null)
			setTitle(R.string.act_title_nouser);
		else{
			CharSequence title = new StringBuilder().append(MoefmAppManager.getLoginUser().getUsername())
					.append(getResources().getString(R.string.act_title_oneuser)).toString();
			setTitle(title);
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id){
			case DLG_DELETEUSER:{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dlgmsg_user_deluser);
				// Back does not dismiss it, so only the two buttons close it; the negative one
				// also clears mSelectUser.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.dlgbttx_net_anp_positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						delUser();
					}
				});
				builder.setNegativeButton(R.string.dlgbttx_net_anp_negative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						mSelectUser = null;
					}
				});
				dialog = builder.create();
				break;
			}
		}
		return dialog;
	}
	
	
	
	
	/**
	 * Adapter over muserdata with one extra trailing row for adding an account; that row's item is
	 * null, and it shows a default name and icon.
	 */
	private class EfficientAdapter extends BaseAdapter {
        
        LayoutInflater mInflater;
        
        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            // Example: two stored accounts give three rows, positions 0 and 1 for the accounts and
            // 2 for the add row.
            return muserdata.size()+ 1;
        }
        public Object getItem(int position) {
        	if(position < muserdata.size())
        		return muserdata.get(position);
        	else
        		return null;
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * Reuses convertView and its ViewHolder tag so that findViewById runs only when a row is
         * first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.userlist_itemcontent, null);
                holder = new ViewHolder();
                holder.username = (TextView) convertView.findViewById(R.id.name);
                holder.usericon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows before the last one read from mdbx.musers, which is the same list as muserdata.
            if(position == getCount()-1){
            	//set default user
            	holder.username.setText(R.string.tx_appnouser);
				holder.usericon.setImageResource(R.drawable.bmp_defaulticon);
            }else{
            	//set local user
            	holder.username.setText(mdbx.musers.get(position).getUsername());
        		Bitmap icon = mdbx.musers.get(position).getUserIcon().getBitmap();
        		// An account without a loaded bitmap falls back to the default icon.
        		if(icon== null)
        			holder.usericon.setImageResource(R.drawable.bmp_defaulticon);
        		else
        			holder.usericon.setImageBitmap(icon);
            }
            return convertView;
        }
    }
    
    class ViewHolder {
    	TextView username;
    	ImageView usericon;
    }
}
