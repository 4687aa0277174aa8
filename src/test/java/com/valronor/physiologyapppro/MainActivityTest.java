/*
 * Robolectric tests for MainActivity's video flow: a status answer from the page leads to the
 * "Download" dialog, the chosen button leads to a download (or none), and a finished download
 * opens an ACTION_VIEW intent. Before any test runs, a local HttpServer serves a temp folder
 * holding one video, and the JVM proxy properties send the activity's HTTP requests to it. A fresh
 * activity is built before each test, and `answer` must run before the file and intent checks
 * because it waits on the download thread.
 */
package com.valronor.physiologyapppro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.VideoServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Written to the served file and later compared byte for byte with what the activity saved.
	 */
	static final byte[] VIDEO = "cardiac video bytes".getBytes();
	static HttpServer server;
	MainActivity activity;

	// The video stand-in serves a folder; the JVM's proxy setting points MY_URL at it.
	@BeforeClass
	public static void startServer() throws Exception {
		File videos = Files.createTempDirectory("videos").toFile();
		Files.write(new File(videos, "m1 Cardiac.mp4").toPath(), VIDEO);
		// Port 0 lets the system pick a free port, which is then read back from getAddress for the
		// proxy property.
		server = VideoServer.start(videos, 0);
		// These properties are JVM-wide, so every test in the class goes through the local server
		// until stopServer clears them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void start() {
		// setup() runs the activity through create, start and resume, so its views exist before
		// each test.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * The place where downloads are expected: a physiologyApp folder under external storage.
	 */
	File video(String name) {
		return new File(Environment.getExternalStorageDirectory(), "physiologyApp/" + name);
	}

	/**
	 * The "no" status must bring up the dialog. Idling the main looper runs the click handler, and
	 * join waits at most 5 seconds, after which the test goes on whether or not the thread has
	 * finished.
	 */
	void answer(String fileName, int button) throws InterruptedException {
		activity.getVideoStatus("no", fileName);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download", shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
		// YES downloads on a thread of its own; the main looper is left alone until the test idles it.
		if (activity.pbContentDownloadThread != null) {
			activity.pbContentDownloadThread.join(5000);
		}
	}

	void assertOpened(File file) {
		// Each call uses up one started intent, so a second check sees only what was started
		// later, or null if nothing was.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("video/mp4", intent.getType());
		assertEquals(Uri.fromFile(file), intent.getData());
	}

	@Test
	public void startsOnTheVideoPage() throws Exception {
		// The test depends on MainActivity giving its WebView id 100.
		WebView appView = activity.findViewById(100);
		assertEquals("file:///android_asset/www/index.html", shadowOf(appView).getLastLoadedUrl());
		assertSame(activity, shadowOf(appView).getJavascriptInterface("MyCls"));
		// open throws if the page asset is missing, which fails the test.
		activity.getAssets().open("www/index.html").close();
	}

	@Test
	public void yesDownloadsThenOpensTheVideo() throws Exception {
		answer("m1 Cardiac.mp4", AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(VIDEO, Files.readAllBytes(video("m1 Cardiac.mp4").toPath()));
		// A second idle runs what the finished download left on the main looper before the intent
		// and progress dialog are checked.
		shadowOf(getMainLooper()).idle();
		assertOpened(video("m1 Cardiac.mp4"));
		assertFalse(activity.pd.isShowing());
	}

	@Test
	public void noFetchesAndOpensNothing() throws Exception {
		answer("m1 Cardiac.mp4", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(video("m1 Cardiac.mp4").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void downloadedVideoOpensAtOnce() {
		// The "yes" status opens the video at once, with no dialog and no file check.
		activity.getVideoStatus("yes", "m1_Features_ipad.mp4");
		assertOpened(video("m1_Features_ipad.mp4"));
	}

	@Test
	public void failedDownloadOpensNothingAndWritesNothingOutsideTheFolder() throws Exception {
		// The server answers 404 for missing.mp4, while "../x.mp4" points outside physiologyApp;
		// neither may open anything or write x.mp4 to the storage root.
		answer("missing.mp4", AlertDialog.BUTTON_POSITIVE);
		answer("../x.mp4", AlertDialog.BUTTON_POSITIVE);
		shadowOf(getMainLooper()).idle();
		assertFalse(new File(Environment.getExternalStorageDirectory(), "x.mp4").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.pd.isShowing());
	}

	@Test
	public void backKeyFinishes() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refreshStartsMainActivityAnew() {
		activity.refresh();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
