/*
 * Tests P2pDownloadServer through its public calls under Robolectric. Each test checks return
 * codes, what a Recorder callback hears, task counts, and the SharedPreferences file of saved
 * url-to-directory entries. Timed work runs on the server's own event thread. The tests reach that
 * thread's looper through reflection and run it by idling it or by moving the shadow clock, so the
 * 8 s queue spacing and the 15 s restore spacing can be checked to the millisecond. Network
 * changes are made by setting the shadow ConnectivityManager's active network and sending the
 * connectivity broadcast. A test that releases its server itself sets the field to null, so
 * tearDown does not release it a second time.
 */
package com.alvilin.backend.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/** What an app calls on P2pDownloadServer, with the engine stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class P2pDownloadServerTest {

	/**
	 * Two different urls, so the tests can tell their callbacks and tasks apart.
	 */
	private static final String A = "magnet:?xt=urn:btih:aaaa";
	private static final String B = "magnet:?xt=urn:btih:bbbb";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	private P2pDownloadServer server;
	private final Recorder callback = new Recorder();

	/** What the app's callback is told, one line an event. */
	static class Recorder implements IDownloadCallback {
		/**
		 * The queue is unbounded, so a callback thread never blocks on add.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		public void onDownloadServerRelease() {
			events.add("release");
		}

		public void onDownloadSuccess(String url) {
			events.add("success " + url);
		}

		public void onDownloadFailed(int msg, int ext1, float ext2, String url) {
			events.add("failed " + msg + " " + ext1 + " " + ext2 + " " + url);
		}

		String next() throws InterruptedException {
			// Callbacks come from other threads, so this waits up to 10 s of real time and fails
			// with a clear message instead of returning null.
			String event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("no callback in time", event);
			return event;
		}
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.release();
		}
	}

	/** Sets the active network: a ConnectivityManager type, or -1 for none. */
	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type gives a null active network, which the server treats the same as losing
		// Wi-Fi/Ethernet.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void broadcastNetwork(int type) throws Exception {
		network(type);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The main looper must be idled first, because that is where the receiver runs; only after
		// that has its work been posted to the event thread, which is idled next.
		shadowOf(Looper.getMainLooper()).idle();
		idleEvents();
	}

	private Looper eventLooper() throws Exception {
		// Reads the private handler field to get the event looper; renaming that field breaks
		// every test that runs events.
		Field handler = P2pDownloadServer.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		return ((Handler) handler.get(server)).getLooper();
	}

	/** Runs what is due on the server's event thread. */
	private void idleEvents() throws Exception {
		shadowOf(eventLooper()).idle();
	}

	private void advance(long millis) throws Exception {
		// Moving the clock makes delayed messages due, and idling then runs them; for example,
		// 7999 ms leaves an 8000 ms start still waiting.
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		idleEvents();
	}

	private SharedPreferences saved() {
		// The server keeps its saved url-to-directory entries in this file, as the success test
		// shows.
		return context.getSharedPreferences("bt_source_dir_pref", Context.MODE_PRIVATE);
	}

	private P2pDownloadServer created() {
		server = new P2pDownloadServer(context);
		assertEquals(0, server.create());
		return server;
	}

	private String dir(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private void awaitProgress(String url, float progress) throws InterruptedException {
		// Waits at most 100 × 50 ms = 5 s of real time, because progress moves with real time and
		// not with the shadow clock; the exact assertion after the loop catches a timeout.
		for (int i = 0; i < 100 && server.getProgress(url) < progress; i++) {
			Thread.sleep(50);
		}
		assertEquals(progress, server.getProgress(url), 0);
	}

	@Test
	public void createIsAvailableOnlyOnALaterInstance() {
		// The first server created is expected to report false, and a server created after a
		// release is expected to report true.
		assertFalse(created().isAvailable());
		server.release();
		assertTrue(created().isAvailable());
	}

	@Test
	public void queuedDownloadEndsInSuccessAndIsSaved() throws Exception {
		created();
		assertEquals(0, server.startDownload(A, dir("a"), callback));
		assertEquals("success " + A, callback.next());
		// The success callback comes before the entry is saved on the event thread, so the thread
		// is idled before the read.
		idleEvents();
		assertEquals(dir("a"), saved().getString(A, null));
	}

	/** Two end events waiting on the event thread together each reach their callback. */
	@Test
	public void endEventsWaitingTogetherAreEachDelivered() throws Exception {
		created();
		server.startDownload(A, dir("a"), callback);
		server.startDownload(B, dir("b"), callback);
		// Pausing the looper lets both events wait in the queue together before either one is
		// handled.
		shadowOf(eventLooper()).pause();
		server.onP2PEngineEvent(1, 0, 100, A);
		server.onP2PEngineEvent(1, 0, 100, B);
		shadowOf(eventLooper()).unPause();
		assertEquals("success " + A, callback.next());
		assertEquals("success " + B, callback.next());
	}

	@Test
	public void queuedDownloadRejectsEmptyUrlAndStartsTasksEightSecondsApart() throws Exception {
		created();
		assertEquals(-1, server.startDownload(null, dir("a"), callback));
		assertEquals(-1, server.startDownload("", dir("a"), callback));
		server.startDownload(A, dir("a"), callback);
		server.startDownload(B, dir("b"), callback);
		// The first queued task starts as soon as the looper is idled; the second is held for 8 s.
		idleEvents();
		assertEquals(1, server.getDownloadTaskCount());
		advance(7999);
		// At 7999 ms B has no task yet, so its progress reads -1.
		assertEquals(-1, server.getProgress(B), 0);
		advance(1);
		assertEquals(2, server.getDownloadTaskCount());
	}

	@Test
	public void engineErrorsReachTheCallback() throws Exception {
		String missing = dir("missing.torrent");
		server = new P2pDownloadServer(context);
		// The server was never created, so the callback gets failure 5 with ext1 -1 instead of the
		// task being queued.
		server.startDownload(A, dir("a"), callback);
		assertEquals("failed 5 -1 0.0 " + A, callback.next());
		assertEquals(0, server.create());
		server.startDownload(missing, dir("m"), callback);
		// Moving the clock 8 s makes the queued start due; the missing torrent then fails with
		// ext1 -2.
		advance(8000);
		assertEquals("failed 1 -2 0.0 " + missing, callback.next());
	}

	@Test
	public void directStartRestartsARunningTask() throws Exception {
		created();
		// The two-argument form starts the task at once, with no queue and no callback.
		assertEquals(0, server.startDownload(A, dir("a")));
		awaitProgress(A, 100);
		// Starting a url that is already running restarts it: progress drops below 100, and the
		// task count stays 1.
		assertEquals(0, server.startDownload(A, dir("a")));
		assertTrue(server.getProgress(A) < 100);
		assertEquals(1, server.getDownloadTaskCount());
		// A missing torrent file is reported straight back as -2.
		assertEquals(-2, server.startDownload(dir("missing.torrent"), dir("m")));
	}

	@Test
	public void pauseAndContinueOneTask() throws Exception {
		created();
		server.startDownload(A, dir("a"));
		assertEquals(0, server.pauseDownload(A));
		float paused = server.getProgress(A);
		// 300 ms of real time shows that progress stays frozen while the task is paused.
		Thread.sleep(300);
		assertEquals(paused, server.getProgress(A), 0);
		assertEquals(0, server.getDownloadRate(A));
		assertEquals(0, server.continueDownload(A));
		awaitProgress(A, 100);
	}

	@Test
	public void pauseAndContinueAllTasks() throws Exception {
		created();
		server.startDownload(A, dir("a"));
		server.startDownload(B, dir("b"));
		assertEquals(0, server.pauseAllDownloadTasks());
		assertEquals(0, server.getDownloadRate(A) + server.getDownloadRate(B));
		assertEquals(0, server.continueAllDownloadTasks());
		assertTrue(server.getDownloadRate(A) > 0 && server.getDownloadRate(B) > 0);
	}

	@Test
	public void stopEndsEveryTask() {
		created();
		server.startDownload(A, dir("a"));
		server.startDownload(B, dir("b"));
		assertEquals(0, server.stop());
		assertEquals(0, server.getDownloadTaskCount());
	}

	@Test
	public void removeTaskDropsCallbackSavedEntryAndEngineTask() throws Exception {
		created();
		server.startDownload(A, dir("a"), callback);
		server.startDownload(B, dir("b"), callback);
		// A starts first and finishes; B is still waiting in the queue when both are removed.
		assertEquals("success " + A, callback.next());
		idleEvents();
		assertEquals(0, server.removeTask(A));
		server.removeTask(B);
		// B's 8 s slot passes, but nothing starts, because B was removed.
		advance(8000);
		assertFalse(saved().contains(A));
		assertEquals(0, server.getDownloadTaskCount());
		server.release();
		// Removed tasks get no release callback, so the queue stays empty.
		assertNull(callback.events.poll());
		server = null;
	}

	@Test
	public void engineSettingsAndLastError() {
		created();
		// Each setter is expected to return 0 for these names and values.
		assertEquals(0, server.setStringProp("tracker", "udp://localhost:6969"));
		assertEquals(0, server.setIntProp("max_peers", 40));
		assertEquals(0, server.setDoubleProp("ratio", 1.5));
		server.startDownload(dir("missing.torrent"), dir("m"));
		// The failed start leaves an error message that names the missing path.
		assertTrue(server.getError().contains(dir("missing.torrent")));
	}

	@Test
	public void statusFollowsTheTaskState() throws Exception {
		created();
		server.startDownload(A, dir("a"));
		// While a task downloads, it has a download rate and no upload; after it reaches 100,
		// download drops to 0 and upload becomes positive.
		assertTrue(server.getDownloadRate(A) > 0);
		assertEquals(0, server.getUploadRate(A));
		awaitProgress(A, 100);
		assertEquals(0, server.getDownloadRate(A));
		assertTrue(server.getUploadRate(A) > 0);
		assertEquals(1, server.getDownloadTaskCount());
		assertEquals(-1, server.getProgress(B), 0);
	}

	@Test
	public void networkLostStopsTasksAndRegainedStartsSavedOnes() throws Exception {
		// The folder is created so that the saved entry's directory exists; restores drop entries
		// whose files are missing.
		saved().edit().putString(A, tmp.newFolder("a").getPath()).commit();
		// Mobile does not count as Wi-Fi/Ethernet, so create restores nothing, but the queued B
		// still starts.
		network(ConnectivityManager.TYPE_MOBILE);
		created();
		server.startDownload(B, dir("b"), callback);
		idleEvents();
		assertEquals(1, server.getDownloadTaskCount());
		broadcastNetwork(ConnectivityManager.TYPE_WIFI);
		// When Wi-Fi is regained, the saved A is started next to B.
		assertEquals(2, server.getDownloadTaskCount());
		broadcastNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals(0, server.getDownloadTaskCount());
		// Going back to mobile stops every task, and B's callback gets msg -5 with ext1 0.
		assertEquals("failed -5 0 0.0 " + B, callback.next());
	}

	/** The pending 8 s and 15 s starts wait until Wi-Fi/Ethernet is back. */
	@Test
	public void noActiveNetworkCountsAsLostAndHoldsPendingStarts() throws Exception {
		String c = "magnet:?xt=urn:btih:cccc";
		saved().edit().putString(A, tmp.newFolder("a").getPath())
				.putString(B, tmp.newFolder("b").getPath()).commit();
		network(ConnectivityManager.TYPE_WIFI);
		created();
		server.startDownload(c, dir("c"), callback);
		// A null callback is accepted; only c's failure event is expected later.
		server.startDownload(c + "d", dir("d"), null);
		idleEvents();
		assertEquals(2, server.getDownloadTaskCount());
		broadcastNetwork(-1);
		assertEquals("failed -5 0 0.0 " + c, callback.next());
		// 15 s covers both pending delays, and the count stays 0, showing that both starts were
		// held.
		advance(15000);
		assertEquals(0, server.getDownloadTaskCount());
		broadcastNetwork(ConnectivityManager.TYPE_WIFI);
		assertEquals(2, server.getDownloadTaskCount());
	}

	/** A repeated Wi-Fi/Ethernet broadcast would start the second saved task at once. */
	@Test
	public void createOnEthernetRestoresSavedTasksFifteenSecondsApart() throws Exception {
		saved().edit().putString(A, tmp.newFolder("a").getPath())
				.putString(B, tmp.newFolder("b").getPath()).commit();
		network(ConnectivityManager.TYPE_ETHERNET);
		created();
		idleEvents();
		// On Ethernet, the first saved entry is restored right away.
		assertEquals(1, server.getDownloadTaskCount());
		broadcastNetwork(ConnectivityManager.TYPE_WIFI);
		// After the Wi-Fi broadcast, the second restore still waits the full 15 s: the count is 1
		// at 14999 ms and 2 at 15000 ms.
		advance(14999);
		assertEquals(1, server.getDownloadTaskCount());
		advance(1);
		assertEquals(2, server.getDownloadTaskCount());
	}

	@Test
	public void restoreDropsEntriesWhoseFilesAreMissing() throws Exception {
		File data = tmp.newFolder("data");
		new File(data, "piece").createNewFile();
		String torrent = tmp.newFile("kept.torrent").getPath();
		String goneTorrent = dir("gone.torrent");
		// There are three entries: one with a missing directory, one whose torrent file is missing
		// but whose data folder exists, and one whose torrent file exists.
		saved().edit().putString(A, dir("gone")).putString(goneTorrent, data.getPath())
				.putString(torrent, "").commit();
		network(ConnectivityManager.TYPE_WIFI);
		created();
		// Moving the clock 0 ms runs the immediate restore, and each 15 s step runs one later
		// restore.
		advance(0);
		advance(15000);
		advance(15000);
		assertEquals(0, server.getDownloadTaskCount());
		assertFalse(saved().contains(A));
		assertFalse(saved().contains(goneTorrent));
		// Dropping the entry with the missing torrent also deletes its data folder, while the
		// entry whose torrent file exists stays saved.
		assertFalse(data.exists());
		assertTrue(saved().contains(torrent));
	}

	@Test
	public void releaseTellsCallbacksAndEndsEverything() throws Exception {
		created();
		server.startDownload(A, dir("a"), callback);
		idleEvents();
		// The thread is taken before release, while the looper is still reachable through the
		// handler.
		Thread events = eventLooper().getThread();
		assertEquals(0, server.release());
		assertEquals("release", callback.next());
		events.join(5000);
		assertFalse(events.isAlive());
		// After release the event thread has ended, the connectivity receiver is unregistered, no
		// tasks remain, and any new start returns -1.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		assertEquals(0, server.getDownloadTaskCount());
		assertEquals(-1, server.startDownload(B, dir("b")));
		server = null;
	}
}
