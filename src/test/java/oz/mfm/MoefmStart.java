/*
 * Drives one whole app start in Robolectric: the host is prepared first, MoefmActivity is launched
 * with a condition that holds at once, and settle carries the run on from there.
 */
package oz.mfm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oz.mfm.appcomponent.MoefmActivity;
import oz.mfm.core.MoefmHost;

/**
 * The start: runs the app in Robolectric, its host here, against the stand-in in stubs/, and
 * prints each screen that it reaches until the app settles (mvn -q test -Dtest=MoefmStart).
 */
@RunWith(RobolectricTestRunner.class)
public class MoefmStart {
	@Test
	public void start() {
		MoefmHost.prepare();
		MoefmHost.launch(MoefmActivity.class, () -> true);
		MoefmHost.settle();
	}
}
