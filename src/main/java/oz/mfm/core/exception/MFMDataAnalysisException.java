/*
 * MFMException subtype that carries only a message, so callers can catch this case apart from the
 * others.
 */
package oz.mfm.core.exception;

public class MFMDataAnalysisException extends MFMException {
	public MFMDataAnalysisException(String msg)
	{
		super(msg);
	}
}
