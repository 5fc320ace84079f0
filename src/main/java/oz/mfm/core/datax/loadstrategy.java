/*
 * Tells a loader whether more pages remain and gives the URL of the next one.
 */
package oz.mfm.core.datax;

public interface loadstrategy {
	boolean hasMoretoload();
	String buildNextloadURL();
}
