/*
 * Adds an integer error code to the message; the one-argument constructor sets the code to 0.
 */
package oz.mfm.core.exception;

public class MFMHttpClientException extends MFMException {
	public final int mErrorcode;
	
    public MFMHttpClientException(String msg) {
		super(msg);
		mErrorcode=0;
	}

	public MFMHttpClientException(String msg,int errorcode) {
	    super(msg);
	    mErrorcode=errorcode;
   }
}
