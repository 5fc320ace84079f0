/*
 * Message-only MFMException subtype, so callers can catch it apart from its siblings.
 */
package oz.mfm.core.exception;

public class MFMPlaylistException extends MFMException {
	public MFMPlaylistException(String msg)
	{
		super(msg);
	}
}
