/*
 * Robolectric tests of the radio screen and the playback service: modes, song and list screens,
 * favourites, the listen log, list reloads, exit, phone calls and gestures. setUp sends System.out
 * into a buffer so heard() can find the "heard <id> " lines printed for logged listens; tearDown
 * restores the console and echoes what was caught. start logs an account in through the start
 * screen and waits for the first relax song. Most waits go through await, which carries the host
 * on until a condition holds and then asserts it, so a wait that never ends up true fails at that
 * line.
 */
package oz.mfm.appcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import oz.mfm.R;
import oz.mfm.appcomponent.MoefmPlaybackService.PlaybackStatus;
import oz.mfm.core.MoefmAppManager;
import oz.mfm.core.MoefmFavobj;
import oz.mfm.core.MoefmHost;
import oz.mfm.core.datax.MoefmFavobjnetx;
import stubs.MoefmStub;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	MoefmRadioActivity radio;
	/**
	 * Collects everything printed during one test; heard() searches it and tearDown prints it to
	 * the real console.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Taken when the test instance is created, before setUp replaces System.out, so tearDown can
	 * put the original stream back.
	 */
	PrintStream console = System.out;

	@Before
	public void setUp() throws Exception {
		MoefmHost.prepare();
		System.setOut(new PrintStream(out, true));
	}

	/** The account logs in at the start, and the radio plays relax. */
	void start(String uid) throws Exception {
		MoefmHost.accounts(uid);
		// The wait needs both the radio on top and the first relax song shown while playing, so
		// the tests start from a known song.
		MoefmHost.launch(MoefmActivity.class, () -> MoefmHost.top() instanceof MoefmRadioActivity && playing("Sunrise Talk"));
		radio = (MoefmRadioActivity) MoefmHost.top();
	}

	@After
	public void tearDown() {
		System.setOut(console);
		System.out.print(out);
	}

	/** The song that the radio screen shows, once the service plays it. */
	boolean playing(String title) {
		MoefmRadioActivity top = (MoefmRadioActivity) MoefmHost.top();
		// A title alone is not enough: the service must also report ePlaying, so a paused song
		// with the same title does not count.
		return MoefmHost.service.get().mInfo.currstatus == PlaybackStatus.ePlaying && title.equals(nowPlaying(top));
	}

	static String nowPlaying(MoefmRadioActivity radio) {
		// The song text is read from the first child of mvfrPlaying, the view that holds what the
		// radio shows now.
		return ((TextView) radio.mvfrPlaying.getChildAt(0).findViewById(R.id.txDetail)).getText().toString();
	}

	/** Whether a song of that wiki plays. */
	boolean playingWiki(int wiki) {
		// The radio must also be back on top, so this only holds once the list screen that started
		// the song has closed.
		return MoefmHost.service.get().mInfo.currstatus == PlaybackStatus.ePlaying && MoefmHost.top() == radio
				&& MoefmHost.service.get().mInfo.playingsong.mwikiid == wiki;
	}

	ListActivity openLists() {
		return menu(R.id.menushiftwiki, MoefmWikiListActivity.class);
	}

	boolean heard(int song) {
		// The trailing space keeps ids apart: "heard 110 " does not match a line for song 1101.
		return out.toString().contains("heard " + song + " ");
	}

	void await(BooleanSupplier done) {
		MoefmHost.run(done);
		// Asserting after run turns a wait that gave up into a test failure at this point.
		assertTrue(done.getAsBoolean());
	}

	void mode(int mode, String first) {
		// Mode constants double as positions in mgalMusicModel, so selecting the position is what
		// switches the mode.
		radio.mgalMusicModel.setSelection(mode);
		await(() -> MoefmHost.top() == radio && playing(first) && MoefmAppManager.getRadioMod() == mode);
	}

	static List<String> rows(ListActivity list) {
		List<String> rows = new ArrayList<>();
		ListView view = list.getListView();
		for (int i = 0; i < view.getChildCount(); i++)
			rows.add(((TextView) view.getChildAt(i).findViewById(
					view.getChildAt(i).findViewById(R.id.txWikiinfo) != null ? R.id.txWikiinfo : R.id.txFavinfo)).getText().toString());
		return rows;
	}

	/** Whether the screen's saved state keeps its views' state. */
	static boolean savesViewState(Activity screen) {
		Bundle saved = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(screen, saved);
		// Android stores the view hierarchy's state under this key only when the screen's views
		// are saved with its state.
		return saved.containsKey("android:viewHierarchyState");
	}

	ListActivity menu(int item, Class<? extends ListActivity> screen) {
		shadowOf(radio).clickMenuItem(item);
		// The screen must be on top and have at least one row, so callers never read an empty
		// list.
		MoefmHost.run(() -> screen.isInstance(MoefmHost.top()) && ((ListActivity) MoefmHost.top()).getListView().getChildCount() > 0);
		return (ListActivity) MoefmHost.top();
	}

	/** The modes of a logged-in account; a list not loaded yet is loaded first, a loaded one plays at once. */
	@Test
	public void modesLoadThenSwitch() throws Exception {
		start("1001");
		// The mode gallery offers four modes for an account that is logged in.
		assertEquals(4, radio.mgalMusicModel.getAdapter().getCount());
		mode(MoefmAppManager.FAVRADIO, "Moonlight Call");
		mode(MoefmAppManager.FAVMUSIC, "Cherry Blossom");
		mode(MoefmAppManager.FAVSONG, "First Wind");
		Object favsong = MoefmAppManager.getFavsong();
		mode(MoefmAppManager.RELEAX, "Coffee Break");
		// Coming back to fav song plays its list at once from the kept object, which the
		// assertSame below checks.
		mode(MoefmAppManager.FAVSONG, "Cherry Blossom");
		assertSame(favsong, MoefmAppManager.getFavsong());
	}

	/** An account with no favourites gets the toasts, and playback stops. */
	@Test
	public void noFavourites() throws Exception {
		start("1002");
		// Account 1002 has no favourites, so choosing fav radio leaves nothing to play.
		radio.mgalMusicModel.setSelection(MoefmAppManager.FAVRADIO);
		await(() -> "Nothing is playing".equals(nowPlaying(radio)));
		assertEquals("You have no favourite radios", ShadowToast.getTextOfLatestToast());
		assertEquals(PlaybackStatus.eIdle, MoefmHost.service.get().mInfo.currstatus);
		// Playback stops, the service goes idle and no playlist is kept.
		assertNull(MoefmAppManager.getPlaylist());
		shadowOf(radio).clickMenuItem(R.id.menushiftwiki);
		assertEquals("You have no favourite radios", ShadowToast.getTextOfLatestToast());
		shadowOf(radio).clickMenuItem(R.id.menushiftsong);
		assertEquals("The playlist is empty", ShadowToast.getTextOfLatestToast());
		assertSame(radio, MoefmHost.top());
		// The favourite button is disabled while no song plays, and enabled again once relax
		// plays.
		assertFalse(radio.mibtFavsong.isEnabled());
		radio.mgalMusicModel.setSelection(MoefmAppManager.RELEAX);
		await(() -> playing("Coffee Break") && radio.mibtFavsong.isEnabled() && radio.mibtHate.isEnabled());
	}

	/** A mode chosen before the service is connected is loaded and played once it is. */
	@Test
	public void modeBeforeServiceConnects() throws Exception {
		start("1001");
		// The binder is taken before the disconnect so the same connection can be restored later.
		IBinder binder = MoefmHost.service.get().onBind(null);
		radio.mConnection.onServiceDisconnected(null);
		radio.mgalMusicModel.setSelection(MoefmAppManager.FAVRADIO);
		// The chosen mode is recorded even without a service; loading and playing wait for the
		// reconnect.
		await(() -> MoefmAppManager.getRadioMod() == MoefmAppManager.FAVRADIO);
		radio.mConnection.onServiceConnected(null, binder);
		await(() -> playing("Moonlight Call"));
	}

	/** The title, cover and notification show the song; tapping the cover pauses and plays. */
	@Test
	public void nowPlayingAndPause() throws Exception {
		start("1001");
		View cover = radio.mvfrPlaying.getChildAt(0).findViewById(R.id.ibtSong);
		// The cover's background becomes a bitmap once the song's image has been fetched.
		await(() -> cover.getBackground() instanceof BitmapDrawable);
		// The playback notification is looked up under id 21 and shows the song title as its text.
		Notification note = shadowOf(radio.getSystemService(NotificationManager.class)).getNotification(21);
		assertEquals("Sunrise Talk", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		cover.performClick();
		// A paused song shows "Paused" in place of its title.
		await(() -> nowPlaying(radio).equals("Paused"));
		assertEquals(PlaybackStatus.ePaused, MoefmHost.service.get().mInfo.currstatus);
		cover.performClick();
		await(() -> playing("Sunrise Talk"));
	}

	/** A song whose cover can't be fetched still shows its title, with the missing-cover image. */
	@Test
	public void coverUnreachable() throws Exception {
		start("1001");
		mode(MoefmAppManager.FAVMUSIC, "Cherry Blossom");
		View cover = radio.mvfrPlaying.getChildAt(0).findViewById(R.id.ibtSong);
		await(() -> cover.getBackground() instanceof BitmapDrawable);
		// With MoefmStub stopped after the first cover was fetched, the next song's cover cannot
		// load and falls back to songiconmissing.
		MoefmStub.stop();
		fling(50, 300);
		await(() -> playing("Summer Festival"));
		assertEquals(R.drawable.songiconmissing, shadowOf(cover.getBackground()).getCreatedFromResId());
	}

	/** Next plays the next song and logs one heard past 80%; a completed song is logged and the next plays. */
	@Test
	public void nextAndListenLog() throws Exception {
		start("1001");
		// 170 seconds of playback counts as past 80% of the first song, while the 100 seconds in
		// skippedSongIsNotLogged does not.
		ShadowLooper.idleMainLooper(170, TimeUnit.SECONDS);
		radio.mibtNext.performClick();
		await(() -> playing("Coffee Break") && heard(1101));
		// 201 seconds lets the second song run to its end, which logs it and starts the next one.
		ShadowLooper.idleMainLooper(201, TimeUnit.SECONDS);
		await(() -> playing("Train Window") && heard(1102));
	}

	/** A listen log that fails is toasted, and the logger goes on. */
	@Test
	public void failedListenLogToasts() throws Exception {
		start("1001");
		ShadowLooper.idleMainLooper(170, TimeUnit.SECONDS);
		MoefmStub.stop();
		radio.mibtNext.performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		// The logger thread stays alive after the failed log and its toast.
		assertTrue(MoefmHost.service.get().mPlayloger.isAlive());
	}

	/** A song skipped before 80% is not logged. */
	@Test
	public void skippedSongIsNotLogged() throws Exception {
		start("1001");
		ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
		radio.mibtNext.performClick();
		await(() -> playing("Coffee Break"));
		// Logging runs on another thread, so the test waits half a second before asserting that no
		// log line appeared.
		MoefmHost.sleep(500);
		assertFalse(heard(1101));
	}

	/** The relax list goes on past its first page. */
	@Test
	public void relaxPagesOn() throws Exception {
		start("1001");
		// Eight presses of next go past the first page of the relax list; each title must play in
		// turn.
		String[] titles = { "Coffee Break", "Train Window", "Bright Street", "Open Door", "Blue Sky", "Late Breakfast",
				"Moonlight Call", "Quiet Road" };
		for (String title : titles) {
			radio.mibtNext.performClick();
			await(() -> playing(title));
		}
	}

	/** The button removes or adds the song on the server, flips its icon and toasts; a failure, or a tap before the song is known, toasts. */
	@Test
	public void favouriteSong() throws Exception {
		MoefmHost.accounts("1001");
		// The launch does not wait for a song, so the first tap below comes while the button's tag
		// is still null.
		radio = (MoefmRadioActivity) MoefmHost.launch(MoefmActivity.class, () -> MoefmHost.top() instanceof MoefmRadioActivity);
		ImageButton fav = radio.mibtFavsong;
		assertNull(fav.getTag());
		fav.performClick();
		assertEquals("Could not add the song to favourites", ShadowToast.getTextOfLatestToast());
		// The tag is set once the song is known; this song starts as a favourite, shown by the
		// fav_song icon.
		await(() -> fav.getTag() != null && playing("Sunrise Talk"));
		assertEquals(R.drawable.fav_song, shadowOf(fav.getDrawable()).getCreatedFromResId());
		fav.performClick();
		assertEquals("Song removed from favourites", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.notfav_song, shadowOf(fav.getDrawable()).getCreatedFromResId());
		fav.performClick();
		assertEquals("Song added to favourites", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.fav_song, shadowOf(fav.getDrawable()).getCreatedFromResId());
		MoefmStub.stop();
		fav.performClick();
		// With MoefmStub stopped the remove request fails and gets its own toast.
		assertEquals("Could not remove the song from favourites", ShadowToast.getTextOfLatestToast());
	}

	/** The hate button sends its request and toasts, and the song is not made a favourite; a failure toasts. */
	@Test
	public void hateSong() throws Exception {
		start("1003");
		// The hate button is usable only once its tag is set for the playing song.
		await(() -> radio.mibtHate.getTag() != null);
		radio.mibtHate.performClick();
		assertEquals("Song marked as hated", ShadowToast.getTextOfLatestToast());
		List<MoefmFavobj> favsongs = new ArrayList<>();
		MoefmFavobjnetx favs = new MoefmFavobjnetx();
		favs.setContainer(favsongs);
		// Reads the account's favourite songs straight from the server into favsongs, to prove
		// that hating did not make the song a favourite.
		favs.load(MoefmFavobjnetx.makeFavobjURL(false, null, "song", "1", 1, 99));
		assertTrue(favsongs.isEmpty());
		MoefmStub.stop();
		radio.mibtHate.performClick();
		assertEquals("Could not mark the song as hated", ShadowToast.getTextOfLatestToast());
	}

	/** The menu removes and adds the playing song's music. */
	@Test
	public void favouriteMusic() throws Exception {
		start("1001");
		mode(MoefmAppManager.FAVMUSIC, "Cherry Blossom");
		// mfavwiki true means the playing song's music is a favourite, so the remove item is the
		// one that applies first.
		await(() -> radio.mfavwiki);
		shadowOf(radio).clickMenuItem(R.id.menufavmusic);
		assertEquals("Music removed from favourites", ShadowToast.getTextOfLatestToast());
		shadowOf(radio).clickMenuItem(R.id.menunotfavmusic);
		assertEquals("Music added to favourites", ShadowToast.getTextOfLatestToast());
	}

	/** The favourite radios list numbered rows with covers; tapping a row plays that list from its first song. */
	@Test
	public void favouriteLists() throws Exception {
		start("1001");
		mode(MoefmAppManager.FAVRADIO, "Moonlight Call");
		ListActivity lists = openLists();
		assertEquals(Arrays.asList("Radio 1", "Radio 2", "More"), rows(lists));
		await(() -> ((ImageView) lists.getListView().getChildAt(0).findViewById(R.id.imgWikiicon)).getDrawable() != null);
		assertTrue(savesViewState(lists));
		shadowOf(lists.getListView()).performItemClick(1);
		// Tapping position 1 plays wiki 11 from its first song and closes the list screen.
		await(() -> playingWiki(11) && playing("Sunrise Talk"));
		assertTrue(lists.isDestroyed());
		// The list's icon thread has ended once the screen is destroyed.
		assertTrue(MoefmHost.ended(((MoefmWikiListActivity) lists).mloadWikiIcon));
	}

	/** Covers that can't be fetched leave the icon thread waiting and no other list's cover on a row. */
	@Test
	public void favouriteListsWithoutCovers() throws Exception {
		start("1001");
		mode(MoefmAppManager.FAVRADIO, "Moonlight Call");
		// The wait needs the background buffer filled, so the "More" row has lists ready.
		await(() -> MoefmAppManager.getFavRadio().isBuffervalid() && MoefmAppManager.getFavRadio().hasMoreInBuffer());
		MoefmWikiListActivity lists = (MoefmWikiListActivity) openLists();
		ListView view = lists.getListView();
		await(() -> ((ImageView) view.getChildAt(0).findViewById(R.id.imgWikiicon)).getDrawable() != null);
		MoefmStub.stop();
		// "More" is tapped after MoefmStub stops, so the new rows get no covers.
		shadowOf(view).performItemClick(2);
		await(() -> rows(lists).size() == 5);
		ShadowLooper.idleMainLooper();
		MoefmHost.sleep(1000);
		// With no covers to fetch, the icon thread is left waiting rather than ending.
		assertEquals(Thread.State.WAITING, lists.mloadWikiIcon.getState());
		View row = view.getChildAt(0);
		// Row 0's view is reused for position 2, as a list recycles views; its icon must be
		// cleared, not keep the first list's cover.
		lists.mAdapter.getView(2, row, view);
		assertNull(((ImageView) row.findViewById(R.id.imgWikiicon)).getDrawable());
	}

	/** A tap on a list's row before the service is connected does nothing. */
	@Test
	public void listTapsBeforeServiceConnects() throws Exception {
		start("1001");
		mode(MoefmAppManager.FAVRADIO, "Moonlight Call");
		MoefmWikiListActivity lists = (MoefmWikiListActivity) openLists();
		lists.mConnection.onServiceDisconnected(null);
		shadowOf(lists.getListView()).performItemClick(1);
		assertFalse(lists.isFinishing());
		// The go button still opens the song list without a service; only playing a row needs it.
		lists.getListView().getChildAt(0).findViewById(R.id.ibtWikigo).performClick();
		MoefmHost.run(() -> MoefmHost.top() instanceof MoefmSongListActivity && rows((ListActivity) MoefmHost.top()).size() > 1);
		MoefmSongListActivity songs = (MoefmSongListActivity) MoefmHost.top();
		songs.mConnection.onServiceDisconnected(null);
		shadowOf(songs.getListView()).performItemClick(1);
		assertFalse(songs.isFinishing());
	}

	/** The "more" row shows further lists after one tap; the first row and its go button play the first list. */
	@Test
	public void favouriteListsMoreAndFirstRow() throws Exception {
		start("1001");
		mode(MoefmAppManager.FAVRADIO, "Moonlight Call");
		await(() -> MoefmAppManager.getFavRadio().isBuffervalid() && MoefmAppManager.getFavRadio().hasMoreInBuffer());
		ListActivity lists = openLists();
		// The first tap on "More" at position 2 shows five rows, with "More" again last at
		// position 4.
		shadowOf(lists.getListView()).performItemClick(2);
		await(() -> rows(lists).size() == 5);
		// The second tap on "More" leaves five radios and no "More" row.
		shadowOf(lists.getListView()).performItemClick(4);
		await(() -> rows(lists).equals(Arrays.asList("Radio 1", "Radio 2", "Radio 3", "Radio 4", "Radio 5")));
		shadowOf(lists.getListView()).performItemClick(1);
		await(() -> playingWiki(11));
		shadowOf(openLists().getListView()).performItemClick(0);
		await(() -> playingWiki(12));
		shadowOf(openLists().getListView()).performItemClick(1);
		await(() -> playingWiki(11));
		// The go button of row 0 opens that list's songs instead of playing it.
		openLists().getListView().getChildAt(0).findViewById(R.id.ibtWikigo).performClick();
		MoefmHost.run(() -> MoefmHost.top() instanceof MoefmSongListActivity);
		ListActivity songs = (ListActivity) MoefmHost.top();
		await(() -> rows(songs).size() > 2);
		// Position 2 of that song list holds "City Lights", which is then tapped and played.
		assertEquals("City Lights", rows(songs).get(2));
		shadowOf(songs.getListView()).performItemClick(2);
		await(() -> playing("City Lights"));
	}

	/** A radio fetched in the background is reached through "more"; looking at the lists keeps the position. */
	@Test
	public void favouriteListsBufferedAndPosition() throws Exception {
		start("1003");
		mode(MoefmAppManager.FAVRADIO, "Moonlight Call");
		radio.mibtNext.performClick();
		// Account 1003 moves on to its next song, and the wait needs a filled buffer so "More" has
		// a radio to show.
		await(() -> playing("Quiet Road") && MoefmAppManager.getFavRadio().isBuffervalid() && MoefmAppManager.getFavRadio().hasMoreInBuffer());
		ListActivity lists = openLists();
		assertEquals(Arrays.asList("Radio 1", "Radio 2", "More"), rows(lists));
		shadowOf(lists.getListView()).performItemClick(2);
		await(() -> rows(lists).equals(Arrays.asList("Radio 1", "Radio 2", "Radio 3")));
		// Looking at the lists and going back keeps the playing position, so next plays "City
		// Lights".
		back(lists);
		radio.mibtNext.performClick();
		await(() -> playing("City Lights"));
	}

	void back(ListActivity list) {
		list.onBackPressed();
		MoefmHost.run(() -> MoefmHost.top() == radio);
	}

	/** Songs fetched in the background are reached through "more"; looking at the list keeps the position. */
	@Test
	public void songListBufferedAndPosition() throws Exception {
		start("1001");
		mode(MoefmAppManager.FAVMUSIC, "Cherry Blossom");
		for (String title : new String[] { "First Wind", "Green Bud" }) {
			radio.mibtNext.performClick();
			await(() -> playing(title));
		}
		// Two songs in, the playlist's buffer must hold more songs before the song list opens.
		await(() -> MoefmAppManager.getPlaylist().isBufferValid() && MoefmAppManager.getPlaylist().hasMoreinBuffer());
		ListActivity songs = menu(R.id.menushiftsong, MoefmSongListActivity.class);
		// Position 6 is the "More" row after six songs; tapping it adds the buffered songs, for
		// eight rows.
		assertEquals("More", rows(songs).get(6));
		shadowOf(songs.getListView()).performItemClick(6);
		await(() -> rows(songs).size() == 8);
		back(songs);
		radio.mibtNext.performClick();
		// After going back, next carries on from "Green Bud" to "New Class".
		await(() -> playing("New Class"));
	}

	/** The song list shows the playlist's songs; "more" loads the next page; tapping a song plays it. */
	@Test
	public void songList() throws Exception {
		start("1001");
		mode(MoefmAppManager.FAVMUSIC, "Cherry Blossom");
		ListActivity songs = menu(R.id.menushiftsong, MoefmSongListActivity.class);
		assertEquals(Arrays.asList("Cherry Blossom", "First Wind", "Green Bud", "New Class", "Warm Rain", "School Gate",
				"More"), rows(songs));
		shadowOf(songs.getListView()).performItemClick(6);
		// Tapping "More" at position 6 loads the next page, ending with "Petal Letter" and "April
		// Song".
		await(() -> rows(songs).equals(Arrays.asList("Cherry Blossom", "First Wind", "Green Bud", "New Class",
				"Warm Rain", "School Gate", "Petal Letter", "April Song")));
		assertTrue(savesViewState(songs));
		shadowOf(songs.getListView()).performItemClick(7);
		await(() -> playing("April Song"));
		// The song list's icon thread has ended once a song was picked.
		assertTrue(MoefmHost.ended(((MoefmSongListActivity) songs).mUpdateSongIcon));
	}

	/** Each reload item loads its list again, and all reloads every list. */
	@Test
	public void reloadLists() throws Exception {
		start("1001");
		int[] items = { R.id.menureloadlist_reloadreleax, R.id.menureloadlist_reloadfavradio,
				R.id.menureloadlist_reloadfavmusic, R.id.menureloadlist_reloadfavsong, R.id.menureloadlist_reloadall };
		for (int item : items) {
			Object[] before = lists();
			shadowOf(radio).clickMenuItem(item);
			// Waits until the progress dialog has closed and whatever title now shows is playing.
			await(() -> !radio.mProgressDlg.isShowing() && playing(nowPlaying(radio)));
			Object[] after = lists();
			for (int list = 0; list < 4; list++)
				assertEquals(item == items[list] || item == R.id.menureloadlist_reloadall, before[list] != after[list]);
			// Index 0, the relax list, is left out; every other replaced list must have its
			// mloadbuffer thread ended.
			for (int list = 1; list < 4; list++)
				if (before[list] != null && before[list] != after[list])
					assertTrue(MoefmHost.ended(ReflectionHelpers.getField(before[list], "mloadbuffer")));
		}
	}

	static Object[] lists() {
		// The order must match items[] in reloadLists: relax, fav radio, fav music, fav song.
		return new Object[] { MoefmAppManager.getReleaxlist(), MoefmAppManager.getFavRadio(),
				MoefmAppManager.getFavMusic(), MoefmAppManager.getFavsong() };
	}

	/** Change user opens the account list. */
	@Test
	public void changeUser() throws Exception {
		start("1001");
		shadowOf(radio).clickMenuItem(R.id.menurechangeuser);
		MoefmHost.run(() -> MoefmHost.top() instanceof MoefuUserListActivity);
		assertTrue(MoefmHost.top() instanceof MoefuUserListActivity);
	}

	/** Exit closes the radio and the start screen, stops the service (calls no longer reach it) and saves the context. */
	@Test
	public void exit() throws Exception {
		start("1001");
		MoefmPlaybackService service = MoefmHost.service.get();
		shadowOf(radio).clickMenuItem(R.id.menuexit);
		// Exit leaves no screen and clears the service reference.
		await(() -> MoefmHost.stack.isEmpty() && MoefmHost.service == null);
		// Stopping the service also removes its notification.
		assertEquals(0, shadowOf(service.getSystemService(NotificationManager.class)).size());
		PlaybackStatus status = service.mInfo.currstatus;
		shadowOf(service.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A call after exit leaves the status as it was, so the phone listener no longer reaches
		// the service.
		assertEquals(status, service.mInfo.currstatus);
		MoefmHost.newProcess();
		// In a fresh process the saved context still names the last account.
		MoefmAppManager.LoadAppContext(MoefmHost.app());
		assertEquals("1001", MoefmAppManager.getLastLogUserid());
	}

	void fling(float from, float to) {
		// Three touch events on one row, 20 ms apart: down at from, a move halfway and up at to;
		// from 50 to 300 moves to the right.
		long t = SystemClock.uptimeMillis();
		radio.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		radio.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
		radio.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 200, 0));
	}

	/** In fav music mode a fling right plays the next list, a fling left the previous one. */
	@Test
	public void flingBetweenLists() throws Exception {
		start("1001");
		mode(MoefmAppManager.FAVMUSIC, "Cherry Blossom");
		fling(50, 300);
		// A right fling in fav music plays the next list, whose first song is "Summer Festival".
		await(() -> playing("Summer Festival"));
		fling(300, 50);
		await(() -> playing("First Wind"));
	}

	/** Ringing or off-hook pauses playback; idle resumes it. */
	@Test
	public void phoneCallsPause() throws Exception {
		start("1001");
		MoefmPlaybackService service = MoefmHost.service.get();
		TelephonyManager phone = service.getSystemService(TelephonyManager.class);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// The status changes at once as the call state is set, with no host run in between.
		assertEquals(PlaybackStatus.ePaused, service.mInfo.currstatus);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(PlaybackStatus.ePlaying, service.mInfo.currstatus);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(PlaybackStatus.ePaused, service.mInfo.currstatus);
	}

	/** The back key moves the task to the back, and playback goes on. */
	@Test
	public void backKeepsPlaying() throws Exception {
		start("1001");
		// onKeyDown consumes the back key, sends the task to the back and does not finish the
		// radio.
		assertTrue(radio.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(radio).isTaskMovedToBack());
		assertFalse(radio.isFinishing());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// Ten seconds later the service is still playing.
		assertEquals(PlaybackStatus.ePlaying, MoefmHost.service.get().mInfo.currstatus);
	}
}
