/*
 * Root checked exception of this family; each constructor passes a message, a cause, or both to
 * Exception.
 */
package oz.mfm.core.exception;

public class MFMException extends Exception {
	public MFMException(String msg)
	{
		super(msg);
	}
	public MFMException(Throwable throwable)
	{
		super(throwable);
	}
	public MFMException(String msg, Throwable throwable)
	{
		super(msg,throwable);
	}
}
