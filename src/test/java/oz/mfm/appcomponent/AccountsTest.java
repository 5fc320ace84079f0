package oz.mfm.appcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oz.mfm.R;
import oz.mfm.core.MoefmHost;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	@Before
	public void setUp() {
		MoefmHost.prepare();
	}

	/** J8: the page that re-authorize opens loads with JavaScript on, and its menu item reloads it. */
	@Test
	public void authorizationPageLoadsAndReloads() {
		Activity web = MoefmHost.launch(MoefmAuthorizeActivity.class, () -> MoefmHost.top() instanceof MoefmOauthwebActivity);
		WebView page = web.findViewById(R.id.webview);
		String url = web.getIntent().getStringExtra("verifierurl");
		assertTrue(url, url.startsWith("http://api.moefou.org/oauth/authorize?oauth_token="));
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		shadowOf(web).clickMenuItem(R.id.menuReflashOauthweb);
		assertEquals(1, shadowOf(page).getReloadInvocations());
	}
}
