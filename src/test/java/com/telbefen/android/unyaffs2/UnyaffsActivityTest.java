/*
 * Drives the main screen end to end under Robolectric: each choice is made by clicking a button
 * and feeding the explorer's result back. The service is then built from the intent the screen
 * started and run until its final broadcast. The first test checks the extracted file, the done
 * text and the cancel broadcast. The second checks the toasts for a missing or read-only card and
 * a missing output folder, and the failure text for an image that does not exist.
 */
package com.telbefen.android.unyaffs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.telbefen.explorer.SdcardListExplorer;
import com.telbefen.unyaffstools.UnyaffsServices;
import com.telbefen.unyaffstools.UnyaffsServicesTest;
import com.telbefen.unyaffstools.YaffsImage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the app in its host: Robolectric launches the main screen, which runs an extraction. */
@RunWith(RobolectricTestRunner.class)
public class UnyaffsActivityTest {

	/**
	 * Checks that the click opened the explorer with the expected type extra, then answers with
	 * the chosen path as the result intent's action, which is where onActivityResult reads it.
	 */
	private void choose(UnyaffsActivity activity, int button, String type, File chosen) {
		activity.findViewById(button).performClick();
		Intent explorer = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SdcardListExplorer.class.getName(), explorer.getComponent().getClassName());
		assertEquals(type, explorer.getStringExtra("type"));
		shadowOf(activity).receiveResult(explorer, Activity.RESULT_OK, new Intent(chosen.getPath()));
	}

	@Test
	public void extractsTheChosenImage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sdcard = Environment.getExternalStorageDirectory();
		// Three chunks: the folder header, the file header and one data chunk for the ten content
		// bytes, which is why the status reads 3 chunks.
		File image = new YaffsImage()
				.header(3, 2, 1, "system", 0, 0, "")
				.file(3, 2, "build.prop", "ro.build=1".getBytes())
				.write(new File(sdcard, "system.img"));
		File out = new File(sdcard, "out");
		UnyaffsActivity activity = Robolectric.buildActivity(UnyaffsActivity.class).setup().get();

		choose(activity, R.id.chooseImage, "file", image);
		choose(activity, R.id.chooseOutput, "dir", out);
		activity.findViewById(R.id.startUnyaffs).performClick();
		Intent started = shadowOf(activity).getNextStartedService();
		// Puts the main screen in front in the shadowed task list before the run starts.
		UnyaffsServicesTest.setTopActivity(UnyaffsActivity.class.getName());
		Robolectric.buildService(UnyaffsServices.class, started).create().startCommand(0, 1);
		// The broadcast's own duration is reused in the expected text, since the elapsed time
		// differs from run to run.
		long duration = UnyaffsServicesTest.awaitRunEnd().getLongExtra("unzip_duration", 0);

		assertEquals("ro.build=1", new String(Files.readAllBytes(new File(out, "system/build.prop").toPath())));
		assertEquals("Done: 3 chunks in " + duration + " ms",
				((TextView) activity.findViewById(R.id.unzipStatus)).getText().toString());

		activity.findViewById(R.id.cancelUnyaffs).performClick();
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		// The cancel is the latest broadcast the application has sent.
		Intent cancel = sent.get(sent.size() - 1);
		assertEquals("com.telbefen.android.unyaffs.stopThread", cancel.getAction());
		assertTrue(cancel.getBooleanExtra("isCancelUnzip", false));
	}

	@Test
	public void refusesWhatCannotBeServed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		UnyaffsActivity activity = Robolectric.buildActivity(UnyaffsActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);

		activity.findViewById(R.id.chooseImage).performClick();
		assertEquals("The SD card is not available", ShadowToast.getTextOfLatestToast());
		// Read-only refuses the output choice just below, yet still lets the image choice further
		// down go through.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		activity.findViewById(R.id.chooseOutput).performClick();
		assertEquals("The SD card is not writable", ShadowToast.getTextOfLatestToast());
		assertNull(shadow.getNextStartedActivity());

		choose(activity, R.id.chooseImage, "file", new File(Environment.getExternalStorageDirectory(), "system.img"));
		activity.findViewById(R.id.startUnyaffs).performClick();
		assertEquals("Choose an output folder first", ShadowToast.getTextOfLatestToast());
		assertNull(shadow.getNextStartedService());

		// the image is missing: the run ends and the screen says so
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The card root as output folder with an image path that was never written, so the run
		// fails and the failed text shows.
		choose(activity, R.id.chooseOutput, "dir", Environment.getExternalStorageDirectory());
		activity.findViewById(R.id.startUnyaffs).performClick();
		UnyaffsServicesTest.setTopActivity(UnyaffsActivity.class.getName());
		Robolectric.buildService(UnyaffsServices.class, shadow.getNextStartedService()).create().startCommand(0, 1);
		UnyaffsServicesTest.awaitRunEnd();
		assertEquals("The image could not be extracted",
				((TextView) activity.findViewById(R.id.unzipStatus)).getText().toString());
	}
}
