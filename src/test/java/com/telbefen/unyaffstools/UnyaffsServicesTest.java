/*
 * Runs the extraction service under Robolectric and follows it through the broadcasts it sends and
 * the notification it posts. The host side is imitated: setTopActivity fills the shadowed task
 * list, and awaitRunEnd advances the main looper while sleeping in real time so the extraction off
 * the test thread can progress. A named pipe holds a run open for the notification and cancel
 * tests, since reading it blocks until the test writes the image.
 */
package com.telbefen.unyaffstools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telbefen.android.unyaffs2.UnyaffsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnyaffsServicesTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	/** The host's part: which activity is in front. */
	public static void setTopActivity(String className) {
		// A single task whose top activity has the given class name; the package name is
		// arbitrary.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("some.package", className);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Lets the service poll every 500 ms until it broadcasts a set duration, and returns that broadcast. */
	public static Intent awaitRunEnd() throws InterruptedException {
		// At most 200 rounds, each of 500 ms looper time and 25 ms real sleep; a run still going
		// after that fails the test.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			Intent last = sent.isEmpty() ? null : sent.get(sent.size() - 1);
			// Any nonzero duration ends the wait, so a failed run with a negative duration returns
			// as well as a finished one.
			if (last != null && last.getLongExtra("unzip_duration", 0) != 0)
				return last;
			Thread.sleep(25);
		}
		throw new AssertionError("the run did not end");
	}

	private Intent startIntent(File image, File outputDir) {
		return new Intent(app, UnyaffsServices.class)
				.putExtra("imageFileName", image.getPath())
				.putExtra("outputDirPath", outputDir.getPath());
	}

	private UnyaffsServices start(File image, File outputDir) {
		return Robolectric.buildService(UnyaffsServices.class, startIntent(image, outputDir)).create().startCommand(0, 1).get();
	}

	/** A named pipe: it holds the run open until the test writes the image into it. */
	private File heldImage() throws Exception {
		File pipe = new File(temp.getRoot(), "held.img");
		// Needs a host with mkfifo; a nonzero exit code fails the test at once.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		return pipe;
	}

	private YaffsImage sample() {
		return new YaffsImage().header(3, 2, 1, "system", 0, 0, "").file(3, 2, "build.prop", "ro.x=1".getBytes());
	}

	/**
	 * Null while the service has no notification posted under that id.
	 */
	private Object notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11337);
	}

	@Test
	public void broadcastsProgressUntilTheRunEnds() throws Exception {
		setTopActivity(UnyaffsActivity.class.getName());
		File out = temp.newFolder("out");
		File image = sample().write(temp.newFile("system.img"));
		UnyaffsServices service = start(image, out);

		Intent last = awaitRunEnd();
		assertEquals("com.telbefen.android.unyaffs.action", last.getAction());
		assertEquals(3, last.getIntExtra("unzip_count", 0));
		assertTrue(new File(out, "system/build.prop").isFile());

		// a cancel while no run goes leaves the next run alone
		app.sendBroadcast(new Intent("com.telbefen.android.unyaffs.stopThread").putExtra("isCancelUnzip", true));
		shadowOf(Looper.getMainLooper()).idle();
		// The same service object gets a second start with start id 2 and still reports all 3
		// chunks.
		service.onStart(startIntent(image, out), 2);
		assertEquals(3, awaitRunEnd().getIntExtra("unzip_count", 0));
		// the host restarts a killed service without an intent: nothing runs
		service.onStart(null, 3);
		// Broadcast count before two seconds of looper time; it must not grow.
		int sent = shadowOf(app).getBroadcastIntents().size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void notifiesWhileTheAppIsInTheBackground() throws Exception {
		File pipe = heldImage();
		File out = temp.newFolder("out");
		setTopActivity("some.other.Activity");
		UnyaffsServices service = start(pipe, out);
		// Waits up to 100 rounds of 25 ms for the notification to appear while the pipe blocks the
		// run.
		for (int i = 0; i < 100 && notification() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(notification());
		// a second start while the run goes is not run beside it
		service.onStart(startIntent(new File(temp.getRoot(), "missing.img"), out), 2);

		setTopActivity("com.telbefen.explorer.SdcardListExplorer");
		// With the explorer in front the notification is removed within one 500 ms step, and it
		// comes back once another app is in front.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(notification());

		setTopActivity("some.other.Activity");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotNull(notification());

		try (FileOutputStream writer = new FileOutputStream(pipe)) {
			writer.write(sample().toByteArray());
		}
		// Writing the image unblocks the run; once it ends the notification is gone.
		awaitRunEnd();
		assertNull(notification());
	}

	@Test
	public void cancelStopsTheWorkerAndTheService() throws Exception {
		setTopActivity(UnyaffsActivity.class.getName());
		File pipe = heldImage();
		File out = temp.newFolder("out");
		UnyaffsServices service = start(pipe, out);
		// Gives the run real time to start and reach the pipe before the cancel arrives.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		app.sendBroadcast(new Intent("com.telbefen.android.unyaffs.stopThread").putExtra("isCancelUnzip", true));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shadowOf(service).isStoppedBySelf());

		// the image comes after the cancel: the worker extracts none of it
		try (FileOutputStream writer = new FileOutputStream(pipe)) {
			writer.write(sample().toByteArray());
		} catch (IOException closedByTheWorker) {
		}
		Thread.sleep(200);
		assertFalse(new File(out, "system").exists());
	}
}
