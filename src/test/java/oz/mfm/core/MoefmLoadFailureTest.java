package oz.mfm.core;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oz.mfm.R;
import oz.mfm.core.datax.MoefmFavobjnetx;
import oz.mfm.core.exception.MFMHttpClientException;
import stubs.MoefmStub;

/** A fetch that fails ends its load, so the lists can be loaded again. */
@RunWith(RobolectricTestRunner.class)
public class MoefmLoadFailureTest {
	@Before
	public void setUp() throws Exception {
		MoefmHost.prepare();
		MoefmHost.accounts("1001");
		MoefmAppManager.startMoefmApp(MoefmHost.app());
	}

	@Test
	public void failedFavouriteBatch() throws Exception {
		List<MoefmFavobj> radios = new ArrayList<>();
		MoefmFavobjnetx favs = new MoefmFavobjnetx();
		favs.setContainer(radios);
		favs.load(MoefmFavobjnetx.makeFavobjURL(true, null, "radio", "1", 1, 99));
		MoefmFavoz favoz = new MoefmFavoz(radios, MoefmHost.app());
		// From here on, every request fails to connect.
		MoefmStub.stop();
		assertThrows(MFMHttpClientException.class, () -> favoz.addWikitoBuffer(false));
		assertTrue(favoz.isBuffervalid());
	}

	@Test
	public void failedSongPage() throws Exception {
		MoefmFavozlist songs = new MoefmFavozlist(MoefmHost.app().getString(R.string.playlisturl) + "?api=json&music=21");
		MoefmStub.stop();
		assertThrows(MFMHttpClientException.class, () -> songs.loadListBuffer(false, false));
		assertTrue(songs.isBufferValid());
	}
}
