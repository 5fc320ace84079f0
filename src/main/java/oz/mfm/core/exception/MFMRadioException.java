/*
 * Message-only MFMException subtype, so callers can handle it separately from the other MFM
 * exceptions.
 */
package oz.mfm.core.exception;

public class MFMRadioException extends MFMException {
	public MFMRadioException(String msg)
	{
		super(msg);
	}
}
