/*
 * Thrown by the record methods in the data classes when no container list has been set.
 */
package oz.mfm.core.exception;

public class MFMNoContainerException extends MFMException {
	public MFMNoContainerException(String msg)
	{
		super(msg);
	}
}
