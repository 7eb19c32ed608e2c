/*
 * Runs P2pDownloadServer end to end with Robolectric as the Android host. It creates the server,
 * queues one task per url, each in its own directory, and then waits for callbacks, moving the
 * fake clock on so that queued starts come due. The callback puts every finished url into a
 * blocking queue, whether it succeeded or failed. The main loop drains that queue to count pending
 * tasks down, prints the server's figures after each answer, and finally releases the server.
 */
package com.alvilin.backend.downloader.example;

import android.content.Context;

import com.alvilin.backend.downloader.IDownloadCallback;
import com.alvilin.backend.downloader.P2pDownloadServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The README's example: an app's part, run on Robolectric as the Android host. Queues each url of
 * -Durls (comma-separated) under -DsaveDir, prints every callback and the server's figures, then
 * releases the server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

	@Test
	public void run() throws InterruptedException {
		// The -1 limit keeps empty pieces, so an unset property gives one empty url; startDownload
		// rejects that, and pending stays 0.
		String[] urls = System.getProperty("urls", "").split(",", -1);
		File saveDir = new File(System.getProperty("saveDir", "target/downloads")).getAbsoluteFile();
		Context context = RuntimeEnvironment.getApplication();
		// Filled from callback threads and drained on this thread; a success and a failure both
		// count as one answer.
		final BlockingQueue<String> answered = new LinkedBlockingQueue<String>();
		IDownloadCallback callback = new IDownloadCallback() {
			public void onDownloadServerRelease() {
				System.out.println("onDownloadServerRelease()");
			}

			public void onDownloadSuccess(String url) {
				System.out.println("onDownloadSuccess(" + url + ")");
				answered.add(url);
			}

			public void onDownloadFailed(int msg, int ext1, float ext2, String url) {
				System.out.println("onDownloadFailed(" + msg + ", " + ext1 + ", " + ext2 + ", " + url + ")");
				answered.add(url);
			}
		};

		P2pDownloadServer server = new P2pDownloadServer(context);
		System.out.println("create() = " + server.create());
		int pending = 0;
		for (int i = 0; i < urls.length; i++) {
			// For example, index 2 saves under saveDir/task2, so no two tasks share a directory.
			String savePath = new File(saveDir, "task" + i).getPath();
			int result = server.startDownload(urls[i], savePath, callback);
			System.out.println("startDownload(" + urls[i] + ", " + savePath + ") = " + result);
			// Only starts that returned 0 will call back, so only those are waited for.
			pending += result == 0 ? 1 : 0;
		}
		// The server starts one queued task every 8 s of the host's clock; each runs about a second.
		for (int steps = 0; pending > 0 && steps <= urls.length; ) {
			String url = answered.poll(3, TimeUnit.SECONDS);
			if (url == null) {
				// Nothing arrived in 3 s of real time, so the clock jumps to the next start slot
				// instead of waiting.
				ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
				steps++;
				continue;
			}
			pending--;
			System.out.println("  progress " + server.getProgress(url) + "%, download "
					+ server.getDownloadRate(url) + " B/s, upload " + server.getUploadRate(url)
					+ " B/s, tasks " + server.getDownloadTaskCount());
		}
		System.out.println("release() = " + server.release());
	}
}
