/*
 * Drives a three-step OAuth sign-in tracked by the step field. In eAuth, onStart requests a token
 * and opens the web page at the returned URL. The provider's callback arrives through onNewIntent,
 * which exchanges the verifier, fetches the user's details with the signed consumer, and saves or
 * updates the user record before returning to the user list. A failure in either step leaves step
 * at eAuth.
 */
package oz.mfm.appcomponent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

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

public class MoefmAuthorizeActivity extends Activity {
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authorize);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every return to the foreground, but only eAuth acts, so coming back from
		// the web page in eVerifier does not request a second token.
		if (step==OauthStep.eAuth){
			mOauthProvider = MoefmAuthorize.getProvider();
			mOauthConsumer = MoefmAuthorize.getConsumer();
			
			try {
				// The provider and consumer stay in fields because the verifier exchange in
				// onNewIntent must use the same pair that requested the token.
				String verifierurl = MoefmAuthorize.authoize(mOauthProvider, mOauthConsumer);
				step=OauthStep.eVerifier;
			    Intent it = new Intent(this,MoefmOauthwebActivity.class);
			    it.putExtra("verifierurl", verifierurl);
			    startActivity(it);
			} catch (OAuthMessageSignerException
					| OAuthNotAuthorizedException
					| OAuthExpectationFailedException
					| OAuthCommunicationException e) {
				// step stays eAuth, so the next onStart tries the request again.
				Toast.makeText(this, R.string.requestfail, Toast.LENGTH_SHORT).show();
			}
					
		}

	}
	@Override
	protected void onRestart() {
		super.onRestart();

	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/***************正常执行**AcitivityPart********/
	OauthStep step = OauthStep.eAuth;
	
	CommonsHttpOAuthProvider mOauthProvider = null;
	CommonsHttpOAuthConsumer mOauthConsumer = null;
	String mAccessToken = null;
	String mTokenSecret = null;
	
	@Override
	protected void onNewIntent(Intent intent) {
		//成功了之后回调到这里.
		if(step==OauthStep.eVerifier){
			// The callback URI carries the verifier as its oauth_verifier query parameter.
			String verifier = intent.getData().getQueryParameter("oauth_verifier");
			try {
				MoefmAuthorize.verifier(mOauthProvider,mOauthConsumer , verifier);
				step = OauthStep.efinish;
				String APIurl = getResources().getString(R.string.userdetialapi);
				// After the exchange the consumer holds the access token and secret, which
				// createUser stores with the returned JSON.
				String Json = MoefmAppManager.getMoefmAppClient().easyGet(mOauthConsumer, APIurl);
				//IO.
				MoefouUserdbx userdbx = new MoefouUserdbx(getApplicationContext());
				userdbx.musers = new ArrayList<MoefouUser>();
				MoefouUser user = userdbx.createUser(Json,
						mOauthConsumer.getToken(), mOauthConsumer.getTokenSecret());
				// findRec fills musers with any stored record for this user id; an empty list
				// means a new user, otherwise the existing record is replaced with the fresh
				// tokens.
				userdbx.findRec(user.getUserid());
				if(userdbx.musers.isEmpty()){
					userdbx.musers.add(user);
					userdbx.addRec();
				}
				else{
					userdbx.musers.clear();
					userdbx.musers.add(user);
					userdbx.modRec();
				}
				
				Intent it = new Intent(this,MoefuUserListActivity.class);
				// REORDER_TO_FRONT brings an existing user list instance forward instead of
				// stacking a new one.
				it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(it);
				finish();
				
			} catch (OAuthMessageSignerException|
					OAuthNotAuthorizedException|
					OAuthExpectationFailedException|
					OAuthCommunicationException|MFMHttpClientException | MFMNoContainerException e) {
				// Nothing is stored; the next onStart starts the authorization again.
				step = OauthStep.eAuth;
			} 
		}
	}
	/**
	 * efinish is set once the verifier is accepted; neither onStart nor onNewIntent acts in that
	 * state.
	 */
	enum OauthStep{eAuth,eVerifier,efinish}
}
