/*
 * Robolectric tests of the account flow: the start screen's network, mobile-data and token checks,
 * the account list, and adding, picking, deleting and re-authorizing accounts. Every test starts
 * from MoefmHost.prepare, stores accounts by id through MoefmHost.accounts, and drives screens
 * with MoefmHost.launch, run and press, which carry the app on until a given condition holds. The
 * static helpers read the result back: stored accounts straight from MoefouUserdbx, rows from the
 * list view, the text of the latest dialog. Stopping MoefmStub makes requests fail, and stopping
 * then starting it makes a stored token refused.
 */
package oz.mfm.appcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import oz.mfm.R;
import oz.mfm.core.MoefmAppManager;
import oz.mfm.core.MoefmHost;
import oz.mfm.core.MoefouUser;
import oz.mfm.core.datax.MoefouUserdbx;
import stubs.MoefmStub;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * Runs before each test, so every test begins with the host prepared; accounts and network
	 * settings are added afterwards by the test itself.
	 */
	@Before
	public void setUp() {
		MoefmHost.prepare();
	}

	/**
	 * String.valueOf turns a null message into the text "null" instead of throwing, so wait
	 * conditions can compare it; there must be a latest dialog, which start() checks before
	 * calling this.
	 */
	static String dialog() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * The musers list is replaced with a fresh one before findRec, so the result holds only what
	 * this lookup adds; stored() passes null and gets every stored account back.
	 */
	static List<MoefouUser> stored(String uid) throws Exception {
		MoefouUserdbx dbx = new MoefouUserdbx(MoefmHost.app());
		dbx.musers = new ArrayList<MoefouUser>();
		dbx.findRec(uid);
		return dbx.musers;
	}

	/**
	 * Names come back in the order the store returns them, which the tests compare as whole lists,
	 * e.g. ["mio", "ritsu"] after two accounts.
	 */
	static List<String> stored() throws Exception {
		List<String> names = new ArrayList<>();
		for (MoefouUser u : stored(null))
			names.add(u.getUsername());
		return names;
	}

	/** The names on the list's rows, and whether each row shows an avatar. */
	static List<String> rows(ListActivity list) {
		List<String> rows = new ArrayList<>();
		ListView view = list.getListView();
		for (int i = 0; i < view.getChildCount(); i++) {
			// Each row is expected to have both an icon and a name view; a missing one would fail
			// here with a null pointer.
			ImageView icon = view.getChildAt(i).findViewById(R.id.icon);
			// A row whose icon was made from bmp_defaulticon counts as having no avatar, so the
			// add row reads as its bare text and an account row gets "+avatar" appended.
			rows.add(((TextView) view.getChildAt(i).findViewById(R.id.name)).getText()
					+ (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.bmp_defaulticon ? "" : "+avatar"));
		}
		return rows;
	}

	/** An account whose token the service no longer accepts: the service restarted and forgot it. */
	static void storeRevoked() throws Exception {
		// The stop followed by start is what makes the stored token refused; a stop on its own
		// leaves every request failing instead, which serviceDownIsUnavailable relies on.
		MoefmHost.accounts("1001");
		MoefmStub.stop();
		MoefmStub.start();
	}

	/**
	 * Runs the start screen until the latest dialog is showing exactly the given message; the null
	 * and isShowing checks come first because dialog() needs an existing dialog.
	 */
	static Activity start(String shown) {
		return MoefmHost.launch(MoefmActivity.class, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && dialog().equals(shown));
	}

	/** With no account the start asks for authorization, and OK opens the account list. */
	@Test
	public void startWithoutAccountLeadsToAccountList() {
		start("An account needs authorization.");
		// The playback service is already bound while the authorization dialog is still up.
		assertTrue(MoefmHost.service.get() != null);
		MoefmHost.press(DialogInterface.BUTTON_POSITIVE);
		// run only carries the app on until the list screen is on top; the title check after it
		// depends on that.
		MoefmHost.run(() -> MoefmHost.top() instanceof MoefuUserListActivity);
		assertEquals("No account logged in", MoefmHost.top().getTitle());
	}

	/** A stored account that the service accepts opens the radio. */
	@Test
	public void startWithAcceptedAccountOpensRadio() throws Exception {
		MoefmHost.accounts("1001");
		MoefmHost.launch(MoefmActivity.class, () -> MoefmHost.top() instanceof MoefmRadioActivity);
		assertEquals("mio is logged in", MoefmHost.top().getTitle());
	}

	/** Mobile data asks first; accepting goes on with the check, declining closes the app. */
	@Test
	public void mobileDataAsksFirst() {
		// With mobile data the start screen asks before it checks any account.
		MoefmHost.network(ConnectivityManager.TYPE_MOBILE, "mobile");
		Activity main = start("You are on mobile data. Continue?");
		MoefmHost.press(DialogInterface.BUTTON_POSITIVE);
		MoefmHost.run(() -> dialog().equals("An account needs authorization."));
		assertEquals("An account needs authorization.", dialog());
		// The first start screen is finished and the host run until nothing is on top, so the
		// second launch below starts from an empty stack.
		main.finish();
		MoefmHost.run(() -> MoefmHost.top() == null);
		main = start("You are on mobile data. Continue?");
		MoefmHost.press(DialogInterface.BUTTON_NEGATIVE);
		// Declining finishes the start screen right away, with no further running of the host.
		assertTrue(main.isFinishing());
	}

	/** With no network the start says so, and OK closes it. */
	@Test
	public void noNetworkClosesOnOk() {
		MoefmHost.network(0, null);
		Activity main = start("Network unavailable.");
		MoefmHost.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	/** A refused token deletes the account and logs it out, then asks for authorization. */
	@Test
	public void refusedTokenDeletesAccount() throws Exception {
		// The account is stored with a token the server no longer accepts, so the start's check
		// gets a refusal rather than a plain failure.
		storeRevoked();
		start("An account needs authorization.");
		// The refusal both logs the account out and removes it from the store, so nothing is left
		// to log in with.
		assertNull(MoefmAppManager.getLoginUser());
		assertTrue(stored().isEmpty());
	}

	/** Any other failure says the service is unavailable, and OK closes the app. */
	@Test
	public void serviceDownIsUnavailable() throws Exception {
		MoefmHost.accounts("1001");
		MoefmStub.stop();
		Activity main = start("The radio service is unavailable.");
		// Unlike a refused token, an unreachable service keeps the stored account.
		assertEquals(Arrays.asList("mio"), stored());
		MoefmHost.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	/** Leaving the start screen saves the login account and the mode; the next start keeps them. */
	@Test
	public void savedContextKeepsAccountAndMode() throws Exception {
		MoefmHost.accounts("1001", "1002");
		// Waiting for a playlist means the start screen has logged in and the radio has loaded its
		// list.
		MoefmHost.launch(MoefmActivity.class, () -> MoefmAppManager.getPlaylist() != null);
		// Index 0 of the stack is the start screen, which sits beneath the radio once that has
		// opened.
		Activity main = MoefmHost.stack.get(0).get();
		// The login account and the mode are changed straight on the app manager, so the values
		// saved on leaving differ from the defaults the next start would pick.
		MoefmAppManager.login(stored("1002").get(0));
		MoefmAppManager.setRadioMod(MoefmAppManager.FAVMUSIC);
		main.finish();
		// One screen left means the start screen has gone through its finish, where the context is
		// saved.
		MoefmHost.run(() -> MoefmHost.stack.size() == 1);
		// newProcess drops the in-memory state, so the next start can only get the account and
		// mode from what was saved.
		MoefmHost.newProcess();
		MoefmHost.launch(MoefmActivity.class, () -> MoefmHost.top() instanceof MoefmRadioActivity);
		assertEquals("ritsu is logged in", MoefmHost.top().getTitle());
		assertEquals(MoefmAppManager.FAVMUSIC, (int) MoefmAppManager.getRadioMod());
	}

	/** Leaving the start screen with no account logged in saves no account, and its self-check thread ends. */
	@Test
	public void leavingWithoutAccount() throws Exception {
		MoefmActivity main = (MoefmActivity) start("An account needs authorization.");
		main.finish();
		MoefmHost.run(() -> MoefmHost.top() == null);
		// The start screen's self-check thread must have ended once the screen has finished.
		assertTrue(MoefmHost.ended(main.mSyschecker));
		MoefmHost.newProcess();
		start("An account needs authorization.");
		assertNull(MoefmAppManager.getLoginUser());
	}

	/** The list shows each stored account with its avatar, then the add row; the title names the login account. */
	@Test
	public void accountListShowsAccounts() throws Exception {
		MoefmHost.accounts("1001", "1002");
		// The list is launched directly, so the app manager is started here instead of by the
		// start screen; after it the first stored account is logged in.
		MoefmAppManager.startMoefmApp(MoefmHost.app());
		ListActivity list = (ListActivity) MoefmHost.launch(MoefuUserListActivity.class, () -> true);
		assertEquals(Arrays.asList("mio+avatar", "ritsu+avatar", "Add an account"), rows(list));
		assertEquals("mio is logged in", list.getTitle());
	}

	/** The add row opens the authorization page; its callback stores the account and lists it. */
	@Test
	public void addAccountFromList() throws Exception {
		MoefmAppManager.startMoefmApp(MoefmHost.app());
		ListActivity list = (ListActivity) MoefmHost.launch(MoefuUserListActivity.class, () -> true);
		// With no stored account the add row is the only row, at position 0.
		shadowOf(list.getListView()).performItemClick(0);
		MoefmHost.run(() -> MoefmHost.top() instanceof MoefmOauthwebActivity);
		// allow completes the authorization page for account 1002 and delivers its callback to the
		// list.
		MoefmHost.allow(list, "1002");
		// Two rows means one account row plus the add row, so the new account has been stored and
		// the list refreshed.
		MoefmHost.run(() -> MoefmHost.top() == list && rows(list).size() == 2);
		assertEquals(Arrays.asList("ritsu+avatar", "Add an account"), rows(list));
		assertEquals(Arrays.asList("ritsu"), stored());
	}

	/** Picking another account logs it in, drops the service's lists and plays relax for it. */
	@Test
	public void pickAnotherAccount() throws Exception {
		MoefmHost.accounts("1001", "1002");
		Activity radio = MoefmHost.launch(MoefmActivity.class, () -> MoefmAppManager.getPlaylist() != null);
		// The old relax list is kept so the wait below can tell that a new one was loaded for the
		// new account.
		Object relax = MoefmAppManager.getReleaxlist();
		shadowOf(radio).clickMenuItem(R.id.menurechangeuser);
		MoefmHost.run(() -> MoefmHost.top() instanceof MoefuUserListActivity);
		// Position 1 is the second stored account, the one not logged in.
		shadowOf(((ListActivity) MoefmHost.top()).getListView()).performItemClick(1);
		// The relax list must be new, not null, and be the list that plays; any one of these alone
		// would pass before the switch has finished.
		MoefmHost.run(() -> MoefmAppManager.getReleaxlist() != null && MoefmAppManager.getReleaxlist() != relax
				&& MoefmAppManager.getPlaylist() == MoefmAppManager.getReleaxlist());
		// The account list closes itself and the same radio instance is back on top, now titled
		// for the new account.
		assertSame(radio, MoefmHost.top());
		assertEquals("ritsu is logged in", radio.getTitle());
		assertEquals("ritsu", MoefmAppManager.getLoginUser().getUsername());
	}

	/** A tap on an account before the service is connected does nothing. */
	@Test
	public void pickBeforeServiceConnects() throws Exception {
		MoefmHost.accounts("1001", "1002");
		Activity radio = MoefmHost.launch(MoefmActivity.class, () -> MoefmAppManager.getPlaylist() != null);
		shadowOf(radio).clickMenuItem(R.id.menurechangeuser);
		MoefmHost.run(() -> MoefmHost.top() instanceof MoefuUserListActivity);
		MoefuUserListActivity list = (MoefuUserListActivity) MoefmHost.top();
		// Calling the connection's callback directly makes the list behave as if the service had
		// gone away.
		list.mConnection.onServiceDisconnected(null);
		shadowOf(list.getListView()).performItemClick(1);
		// Without a service the tap changes no login and leaves the list open.
		assertEquals("mio", MoefmAppManager.getLoginUser().getUsername());
		assertFalse(list.isFinishing());
	}

	/** A refused token deletes the account and opens re-authorize; another failure only toasts. */
	@Test
	public void pickFailures() throws Exception {
		storeRevoked();
		MoefmAppManager.startMoefmApp(MoefmHost.app());
		ListActivity list = (ListActivity) MoefmHost.launch(MoefuUserListActivity.class, () -> true);
		// Position 0 is the only stored account, whose token is refused.
		shadowOf(list.getListView()).performItemClick(0);
		MoefmHost.run(() -> MoefmHost.top() instanceof MoefmOauthwebActivity);
		// A refused token toasts, deletes the account, closes the list and opens the authorization
		// page.
		assertEquals("mio needs authorization again", ShadowToast.getTextOfLatestToast());
		assertTrue(stored().isEmpty());
		assertTrue(list.isFinishing());
		// After closing everything the same account is stored again; MoefmStub was started again
		// in storeRevoked, so the list can load.
		MoefmHost.closeAll();
		MoefmHost.accounts("1001");
		list = (ListActivity) MoefmHost.launch(MoefuUserListActivity.class, () -> true);
		// MoefmStub is stopped only after the list is up, so the failure comes from the tap's own
		// request.
		MoefmStub.stop();
		shadowOf(list.getListView()).performItemClick(0);
		assertEquals("Request failed", ShadowToast.getTextOfLatestToast());
		// A failure that is not a refusal keeps the account stored.
		assertEquals(Arrays.asList("mio"), stored());
	}

	/** A long press asks before deleting; OK deletes and logs out, Cancel keeps, the add row is no account. */
	@Test
	public void deleteAccount() throws Exception {
		MoefmHost.accounts("1001", "1002");
		MoefmAppManager.startMoefmApp(MoefmHost.app());
		ListActivity list = (ListActivity) MoefmHost.launch(MoefuUserListActivity.class, () -> true);
		ListView view = list.getListView();
		// The arguments are view, row, position and id; the add row at position 2 is not taken as
		// a long press, so no dialog appears.
		assertFalse(view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(2), 2, 2));
		// An account row consumes the long press and shows the confirm dialog, which Cancel then
		// closes with nothing deleted.
		assertTrue(view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(1), 1, 1));
		MoefmHost.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("mio", "ritsu"), stored());
		// Deleting the logged-in account at position 0 also logs it out, so the title changes to
		// no account.
		view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(0), 0, 0);
		MoefmHost.press(DialogInterface.BUTTON_POSITIVE);
		MoefmHost.run(() -> rows(list).size() == 2);
		assertEquals(Arrays.asList("ritsu"), stored());
		assertNull(MoefmAppManager.getLoginUser());
		assertEquals("No account logged in", list.getTitle());
	}

	/** Re-authorize stores the account, or updates a stored one, and brings the account list forward. */
	@Test
	public void reauthorizeStoresOrUpdates() throws Exception {
		// addAccount runs the whole re-authorize flow and leaves the account list on top.
		MoefmHost.addAccount("1001");
		assertEquals(Arrays.asList("mio+avatar", "Add an account"), rows((ListActivity) MoefmHost.top()));
		// The first token is kept to show that the second authorization replaces it.
		String token = stored("1001").get(0).getAccessToken();
		MoefmHost.closeAll();
		MoefmHost.addAccount("1001");
		// Authorizing the same account again updates its record instead of adding a second one.
		assertEquals(Arrays.asList("mio"), stored());
		assertNotEquals(token, stored("1001").get(0).getAccessToken());
	}

	/** A callback that fails stores nothing; when the screen starts again it asks for authorization again. */
	@Test
	public void reauthorizeAfterFailedCallback() throws Exception {
		// Runs until the authorization page is on top; the authorize screen stays beneath it at
		// index 0 of the stack.
		MoefmHost.launch(MoefmAuthorizeActivity.class, () -> MoefmHost.top() instanceof MoefmOauthwebActivity);
		Activity authorize = MoefmHost.stack.get(0).get();
		// allowed only yields the callback address, so MoefmStub can be stopped before it is
		// delivered and the callback's own request fails.
		Uri callback = MoefmHost.allowed("1001");
		MoefmStub.stop();
		MoefmHost.callback(authorize, callback);
		// After the failed callback the authorize screen is on top again and nothing was stored.
		assertSame(authorize, MoefmHost.top());
		assertTrue(stored().isEmpty());
		MoefmStub.start();
		// The top screen goes through pause, stop, restart and resume, which makes the authorize
		// screen start over and open the page again.
		MoefmHost.stack.get(MoefmHost.stack.size() - 1).pause().stop().restart().resume();
		MoefmHost.run(() -> MoefmHost.top() instanceof MoefmOauthwebActivity);
		assertTrue(MoefmHost.top() instanceof MoefmOauthwebActivity);
		MoefmHost.allow(authorize, "1001");
		// This time the callback succeeds and the authorize screen finishes itself.
		MoefmHost.run(authorize::isFinishing);
		assertEquals(Arrays.asList("mio"), stored());
	}

	/** The page that re-authorize opens loads with JavaScript on, and its menu item reloads it. */
	@Test
	public void authorizationPageLoadsAndReloads() {
		Activity web = MoefmHost.launch(MoefmAuthorizeActivity.class, () -> MoefmHost.top() instanceof MoefmOauthwebActivity);
		WebView page = web.findViewById(R.id.webview);
		// The page address comes in the intent's "verifierurl" extra and carries the request token
		// as a query parameter.
		String url = web.getIntent().getStringExtra("verifierurl");
		assertTrue(url, url.startsWith("http://api.moefou.org/oauth/authorize?oauth_token="));
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		shadowOf(web).clickMenuItem(R.id.menuReflashOauthweb);
		// The menu item triggers exactly one reload of the page.
		assertEquals(1, shadowOf(page).getReloadInvocations());
	}
}
