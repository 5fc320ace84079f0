/*
 * Runs the OAuth 1.0a flow with the signpost library. authoize takes a provider and a consumer,
 * gets a request token and returns the URL the user opens. When the callback brings back a
 * verifier, pass it to verifier with the same two objects, because the request token is held in
 * the consumer; the consumer then holds the access token and secret. Later, getAuthorizedConsumer
 * builds a signing consumer from stored tokens, and resetConsumer loads them into an existing one.
 */
package oz.mfm.core.net;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class MoefmAuthorize {
	 final  static String CONSUMERKEY="YOUR_CONSUMER_KEY";
	 final  static String KEYSECERT="YOUR_CONSUMER_SECRET";
	 
	 final  static String REQUESTTOKENURL="http://api.moefou.org/oauth/request_token";
	 final  static String ACCESSTOKENURL="http://api.moefou.org/oauth/access_token";
	 final  static String AUTHORIZEURL="http://api.moefou.org/oauth/authorize";
	 final  static String CALLBACKURL="androidapp://MoefmAuthorize";
     /**
      * Returns a new provider on each call, so the instance given to authoize must be kept for
      * verifier.
      */
     static public CommonsHttpOAuthProvider getProvider(){
    	 return new CommonsHttpOAuthProvider(REQUESTTOKENURL, ACCESSTOKENURL, AUTHORIZEURL);
     }
     static public CommonsHttpOAuthConsumer getConsumer(){
    	 return new CommonsHttpOAuthConsumer(CONSUMERKEY,KEYSECERT );
     }
     /*get the Authorized consumer sample*/
     static public CommonsHttpOAuthConsumer getAuthorizedConsumer(String accessToken, String accessAuthorizeSecert)
     {
    	 CommonsHttpOAuthConsumer consumer = getConsumer();
    	 consumer.setTokenWithSecret( accessToken, accessAuthorizeSecert );
    	 return consumer;
     }
     /**
      * Changes the given consumer in place and returns that same instance.
      */
     static public CommonsHttpOAuthConsumer resetConsumer(CommonsHttpOAuthConsumer consumer,
    		                                              String accessToken, 
    		                                              String accessAuthorizeSecert){
    	 consumer.setTokenWithSecret(accessToken, accessAuthorizeSecert);
    	 return consumer;
     }
     /*这个函数用来得到授权用的URL,并根据url完成后面两个授权过程*/
     static public String authoize(CommonsHttpOAuthProvider provider,
    		                           CommonsHttpOAuthConsumer consumer) 
								throws OAuthMessageSignerException, 
									   OAuthNotAuthorizedException, 
									   OAuthExpectationFailedException, 
									   OAuthCommunicationException
	 {
	      return provider.retrieveRequestToken(consumer, CALLBACKURL);
	 }
     
     static public void verifier (CommonsHttpOAuthProvider provider,
    		                          CommonsHttpOAuthConsumer consumer,
    		                          String verifier)
    		                        		  throws OAuthMessageSignerException, 
    		                        		  OAuthNotAuthorizedException, 
    		                        		  OAuthExpectationFailedException, 
    		                        		  OAuthCommunicationException
     {
    	 // 1.0a mode makes the provider send the verifier with the access token request.
    	 provider.setOAuth10a(true); 
    	 provider.retrieveAccessToken(consumer, verifier);
     }
	    
	    
}
