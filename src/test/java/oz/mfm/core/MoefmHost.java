package oz.mfm.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import oz.mfm.appcomponent.MoefmAuthorizeActivity;
import oz.mfm.appcomponent.MoefmOauthwebActivity;
import oz.mfm.appcomponent.MoefmPlaybackService;
import stubs.MoefmStub;

/**
 * The host's part of Android, for the start and the tests: it starts the stand-in server, sets the
 * network, creates, starts, binds and stops the playback service, gives the MediaPlayer shadow
 * media info, and opens, brings forward and closes the activities that the app starts, as Android
 * would. It prints each screen that it reaches.
 */
public final class MoefmHost {
	/**
	 * Each controller is set up (created through resumed) when pushed, and stopped and destroyed
	 * when removed; the last element is the top screen.
	 */
	public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Null while no service exists; route builds it on the first start request.
	 */
	public static ServiceController<MoefmPlaybackService> service;
	/**
	 * A stop request stays pending while clients remain bound, and a later start clears it.
	 */
	static boolean stopRequested;
	/**
	 * The last printed screen text, null until show first prints; settle watches it for changes.
	 */
	static String screen;

	/** A fresh stand-in answers, and the app starts in a new process. */
	public static void prepare() {
		try {
			MoefmStub.stop();
			MoefmStub.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		newProcess();
	}

	/** A new process: Wi-Fi is up and the app holds no state in memory. */
	public static void newProcess() {
		MoefmAppManager.mMoefmAppContext = new MoefmAppContext();
		MoefmAppManager.mMoefmAppClient = null;
		stack.clear();
		service = null;
		stopRequested = false;
		screen = null;
		network(ConnectivityManager.TYPE_WIFI, "WIFI");
		// Every data source reports a duration of 200000 ms and no preparation delay, so a song
		// ends after 200 seconds of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
	}

	/** Makes the network of that type active; a null name means no network. */
	public static void network(int type, String name) {
		NetworkInfo info = null;
		if (name != null) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
			// ShadowNetworkInfo.newInstance takes no type name, so the field is set by reflection,
			// and getTypeName() then gives the name passed in.
			ReflectionHelpers.setField(info, "mTypeName", name);
		}
		// A null info makes getActiveNetworkInfo() return null, which reads as offline.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Starts the activity as its launcher would, then runs until done holds. */
	public static Activity launch(Class<? extends Activity> cls, BooleanSupplier done) {
		open(new Intent(app(), cls));
		run(done);
		return top();
	}

	/** Runs the main looper and the host's part until done holds, for at most 20 seconds. */
	public static void run(BooleanSupplier done) {
		// On timeout run returns quietly, so callers must assert afterwards that their condition
		// holds.
		long end = System.currentTimeMillis() + 20000;
		do {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			route();
			if (done.getAsBoolean())
				return;
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the screen has not changed for two seconds. */
	public static void settle() {
		// The one-element arrays let the lambda update its state between passes.
		long[] since = { System.currentTimeMillis() };
		String[] last = { screen };
		run(() -> {
			if (!String.valueOf(screen).equals(last[0])) {
				last[0] = screen;
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > 2000;
		});
	}

	/** Does what Android does with the services and activities that the app started or finished. */
	static void route() {
		Application app = app();
		// The first start request builds and creates the service and registers its onBind binder,
		// so that the app's bindService calls connect to it; every request then delivers
		// onStartCommand with flags 0 and start id 1.
		for (Intent it; (it = shadowOf(app).getNextStartedService()) != null;) {
			if (service == null) {
				service = Robolectric.buildService(MoefmPlaybackService.class, it).create();
				shadowOf(app).setComponentNameAndServiceForBindService(
						new ComponentName(app, MoefmPlaybackService.class), service.get().onBind(it));
			}
			stopRequested = false;
			service.startCommand(0, 1);
		}
		stopRequested |= shadowOf(app).getNextStoppedService() != null;
		// As on Android, a service that was asked to stop is destroyed only once no connection is
		// bound to it.
		if (stopRequested && service != null && shadowOf(app).getBoundServiceConnections().isEmpty()) {
			service.destroy();
			service = null;
		}
		// New activities are opened before finishing ones are closed. If A starts B and then
		// finishes, B is on top when A closes, so A goes away without anything below it being
		// resumed.
		for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null;)
			open(it);
		// A copy is iterated because close removes entries from stack.
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack))
			if (c.get().isFinishing())
				close(c);
		show();
	}

	static void open(Intent it) {
		ActivityController<? extends Activity> found = null;
		int launchMode;
		try {
			// The launch mode comes from the manifest. found ends up as the topmost instance of
			// the target class, because later matches overwrite earlier ones.
			launchMode = app().getPackageManager().getActivityInfo(it.getComponent(), 0).launchMode;
			for (ActivityController<? extends Activity> c : stack)
				if (c.get().getClass().getName().equals(it.getComponent().getClassName()))
					found = c;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		boolean clear = launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
				|| (it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		ActivityController<? extends Activity> last = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// For example, with a stack of List, Auth and Web, opening List as singleTask stops Web,
		// closes Web and Auth, and restarts List with the new intent. REORDER_TO_FRONT alone moves
		// List to the top and leaves the others where they are.
		if (found != null && (clear || (it.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)) {
			if (found == last) {
				found.pause().newIntent(it).resume();
				return;
			}
			last.pause().stop();
			while (clear && stack.get(stack.size() - 1) != found)
				close(stack.get(stack.size() - 1), false);
			stack.remove(found);
			stack.add(found);
			found.restart().newIntent(it).resume();
			return;
		}
		// The old top is paused before the new activity is set up and stopped only after it, which
		// is the order Android uses.
		if (last != null)
			last.pause();
		stack.add(Robolectric.buildActivity(activityClass(it), it).setup());
		if (last != null)
			last.stop();
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent it) {
		try {
			return (Class<? extends Activity>) Class.forName(it.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Destroys the activity; the one below it comes forward when it was on top. */
	static void close(ActivityController<? extends Activity> c) {
		close(c, c.get() == top());
	}

	/**
	 * Pass false only for an activity that is already paused, such as those above a cleared target
	 * or one that is not on top.
	 */
	static void close(ActivityController<? extends Activity> c, boolean resumeBelow) {
		if (resumeBelow)
			c.pause();
		c.stop().destroy();
		stack.remove(c);
		if (resumeBelow && !stack.isEmpty())
			stack.get(stack.size() - 1).restart().resume();
	}

	/** The user allows the account uid on the page that the top screen shows; the callback goes to `to`. */
	public static void allow(Activity to, String uid) throws IOException {
		callback(to, allowed(uid));
	}

	/** The callback address that the page that the top screen shows answers when the user allows the account uid. */
	public static Uri allowed(String uid) throws IOException {
		String page = top().getIntent().getStringExtra("verifierurl") + "&uid=" + uid;
		HttpURLConnection allow = (HttpURLConnection) new URL(page).openConnection();
		allow.setInstanceFollowRedirects(false);
		return Uri.parse(allow.getHeaderField("Location"));
	}

	/** The browser opens the callback address, which goes to `to`. */
	public static void callback(Activity to, Uri callback) {
		// ACTION_VIEW with the callback as data is what a browser delivers; the explicit component
		// lets open find the target class.
		open(new Intent(Intent.ACTION_VIEW, callback).setComponent(to.getComponentName()));
	}

	/** Stores the account uid through the app's re-authorize screen, which brings the account list forward. */
	public static void addAccount(String uid) throws IOException {
		// open is called directly, so the authorize screen is on the stack at once; the run below
		// then waits until it has opened the web screen.
		open(new Intent(app(), MoefmAuthorizeActivity.class));
		Activity authorize = top();
		run(() -> top() instanceof MoefmOauthwebActivity);
		allow(authorize, uid);
		run(authorize::isFinishing);
	}

	/** Stores these accounts, one after the other, and closes every screen. */
	public static void accounts(String... uids) throws IOException {
		for (String uid : uids) {
			addAccount(uid);
			// closeAll runs after each account, so every addAccount starts from an empty stack.
			closeAll();
		}
	}

	public static void closeAll() {
		// The top is closed each time, so every screen below is resumed briefly before it is
		// closed in turn.
		while (!stack.isEmpty())
			close(stack.get(stack.size() - 1));
	}

	/** The user presses that button of the shown dialog. */
	public static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Runs on the main looper whatever work the click posted.
		ShadowLooper.idleMainLooper();
	}

	/** Prints the top screen when it changed: its title, its texts, a shown dialog and the last toast. */
	static void show() {
		Activity a = top();
		if (a == null)
			return;
		// The text is the class name and title, then every shown non-empty text in view-tree
		// order, then the dialog if it is still showing, then the latest toast. It is printed only
		// when it differs from screen.
		StringBuilder s = new StringBuilder(a.getClass().getSimpleName()).append(" \"").append(a.getTitle()).append("\"");
		texts(a.getWindow().getDecorView(), s.append("\n  screen:"));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			texts(d.getWindow().getDecorView(), s.append("\n  dialog:"));
		if (ShadowToast.getLatestToast() != null)
			s.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
		if (!s.toString().equals(screen))
			System.out.println(screen = s.toString());
	}

	static void texts(View v, StringBuilder s) {
		// Buttons and edit fields are TextViews too, so their labels and contents appear as well.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.isShown())
			s.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), s);
	}

	/** Whether the thread has ended, waiting for it up to two seconds. */
	public static boolean ended(Thread thread) throws InterruptedException {
		thread.join(2000);
		return !thread.isAlive();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared.
			Thread.currentThread().interrupt();
		}
	}
}
