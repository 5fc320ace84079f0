package oz.mfm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import oz.mfm.R;
import oz.mfm.core.MoefmPlaybackAdapter.PlaybackStatus;
import oz.mfm.core.exception.MFMPlaylistException;

@RunWith(RobolectricTestRunner.class)
public class MoefmPlaybackAdapterTest {
	@Before
	public void setUp() throws Exception {
		MoefmHost.prepare();
		MoefmHost.accounts("1001");
		MoefmAppManager.startMoefmApp(MoefmHost.app());
	}

	/** One MediaPlayer plays a playlist: play, pause, next, play(pos), seekto and the playback info. */
	@Test
	public void playsPlaylist() throws Exception {
		String url = MoefmHost.app().getString(R.string.playlisturl) + "?api=json&music=21";
		MoefmPlaybackAdapter adapter = new MoefmPlaybackAdapter(new MoefmFavozlist(url));
		adapter.play();
		// Idling lets the zero-delay prepare complete, so the status is already playing.
		ShadowLooper.idleMainLooper();
		assertEquals(PlaybackStatus.ePlaying, adapter.getPlaybackInfo().currstatus);
		assertEquals("Cherry Blossom", adapter.getPlaybackInfo().currsongname);
		// Thirty seconds of looper time advance the shadow player's position to 30000 ms, which
		// reads as 30 after dividing by 1000.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		adapter.pause();
		assertEquals(PlaybackStatus.ePaused, adapter.getPlaybackInfo().currstatus);
		assertEquals(30, adapter.getPlaybackInfo().currPos / 1000);
		adapter.play();
		assertEquals(PlaybackStatus.ePlaying, adapter.getPlaybackInfo().currstatus);
		adapter.seekto(120000);
		// A seek reports preparing until the looper is idled, and then resumes at 120000 ms.
		assertEquals(PlaybackStatus.ePreparing, adapter.getPlaybackInfo().currstatus);
		ShadowLooper.idleMainLooper();
		assertEquals(PlaybackStatus.ePlaying, adapter.getPlaybackInfo().currstatus);
		assertEquals(120, adapter.getPlaybackInfo().currPos / 1000);
		adapter.next();
		ShadowLooper.idleMainLooper();
		assertEquals("First Wind", adapter.getPlaybackInfo().currsongname);
		adapter.play(4);
		// 201 seconds exceed the 200-second duration, so the song picked by play(4) completes and
		// the one after it is playing.
		ShadowLooper.idleMainLooper(201, TimeUnit.SECONDS);
		assertEquals("School Gate", adapter.getPlaybackInfo().currsongname);
		assertEquals(PlaybackStatus.ePlaying, adapter.getPlaybackInfo().currstatus);
		adapter.release();
	}

	/** The relax list plays forward only; play(pos) on it fails, and the song plays on. */
	@Test
	public void playByPositionOnRelax() throws Exception {
		String url = MoefmHost.app().getString(R.string.playlisturl) + "?api=json";
		MoefmPlaybackAdapter adapter = new MoefmPlaybackAdapter(new MoefmReleaxlist(url));
		adapter.play();
		ShadowLooper.idleMainLooper();
		assertThrows(MFMPlaylistException.class, () -> adapter.play(2));
		assertEquals(PlaybackStatus.ePlaying, adapter.getPlaybackInfo().currstatus);
		assertEquals("Sunrise Talk", adapter.getPlaybackInfo().currsongname);
		adapter.release();
	}
}
