/*
 * Runs the file explorer under Robolectric on a card holding a folder with one subfolder, a 1.5 MB
 * image and a one-byte text file. The tests read rows straight from the list adapter, tap rows to
 * browse or pick, and long-press rows to reach the context menu. Picking finishes the explorer
 * with RESULT_OK and the chosen path as the result intent's action. Refusals show a toast and
 * leave it open.
 */
package com.telbefen.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbefen.android.unyaffs2.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdcardListExplorerTest {
	private File sdcard;

	@Before
	public void setUp() throws Exception {
		sdcard = Environment.getExternalStorageDirectory();
		new File(sdcard, "b_folder/inner").mkdirs();
		// 1572864 bytes is 1.5 × 1048576, which the list shows as 1.50MB; the one byte of c.txt
		// shows as 0.00MB.
		Files.write(new File(sdcard, "a.img").toPath(), new byte[1572864]);
		Files.write(new File(sdcard, "c.txt").toPath(), new byte[1]);
	}

	private SdcardListExplorer launch(String type) {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("type", type);
		return Robolectric.buildActivity(SdcardListExplorer.class, intent).setup().visible().get();
	}

	/** Each row as "name type size rights", as the list shows it. */
	private List<String> rows(SdcardListExplorer explorer) {
		List<String> rows = new ArrayList<String>();
		ListView list = explorer.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a map keyed by column name; the .. row has no size or rights,
			// so those print as null.
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			rows.add(row.get("fileName") + " " + row.get("fileType") + " " + row.get("fileSize") + " " + row.get("fileRight"));
		}
		return rows;
	}

	private String path(SdcardListExplorer explorer) {
		return ((TextView) explorer.findViewById(R.id.listviewPath)).getText().toString();
	}

	private void tap(SdcardListExplorer explorer, int position) {
		shadowOf(explorer.getListView()).performItemClick(position);
	}

	private void longPress(SdcardListExplorer explorer, int position, int menuItem) {
		ListView list = explorer.getListView();
		// Creates the row views so that getChildAt finds the row to long-press.
		shadowOf(list).populateItems();
		explorer.openContextMenu(list.getChildAt(position));
		// Menu items by index: 0 picks the folder, 1 leaves the explorer open, 2 opens the
		// new-folder dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
	}

	@Test
	public void listsAndBrowsesTheCard() {
		SdcardListExplorer explorer = launch("file");
		// The .. row comes first, then files and folders together in name order.
		assertEquals(Arrays.asList(".. Folder null null", "a.img File 1.50MB Read/Write",
				"b_folder Folder null Read/Write", "c.txt File 0.00MB Read/Write"), rows(explorer));

		tap(explorer, 2);
		assertEquals("Path: " + new File(sdcard, "b_folder"), path(explorer));
		assertEquals(Arrays.asList(".. Folder null null", "inner Folder null Read/Write"), rows(explorer));

		tap(explorer, 0);
		assertEquals("Path: " + sdcard, path(explorer));
		// Goes up at most 30 levels until the root is shown; one more tap there stays on / and
		// shows a toast.
		for (int i = 0; i < 30 && !path(explorer).equals("Path: /"); i++)
			tap(explorer, 0);
		tap(explorer, 0);
		assertEquals("Path: /", path(explorer));
		assertEquals("Already at the top level", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void picksOnlyAnImage() {
		SdcardListExplorer explorer = launch("file");
		// Row 3 is c.txt in the file listing, refused for its extension; row 1 is a.img.
		tap(explorer, 3);
		assertEquals("Not an .img file", ShadowToast.getTextOfLatestToast());
		assertFalse(explorer.isFinishing());

		tap(explorer, 1);
		assertTrue(explorer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
		assertEquals(new File(sdcard, "a.img").getPath(), shadowOf(explorer).getResultIntent().getAction());
	}

	@Test
	public void picksAFolderFromItsMenu() {
		SdcardListExplorer explorer = launch("dir");
		// In dir mode only folders are listed, so b_folder is row 1.
		assertEquals(Arrays.asList(".. Folder null null", "b_folder Folder null Read/Write"), rows(explorer));

		longPress(explorer, 1, 1);
		assertFalse(explorer.isFinishing());
		longPress(explorer, 1, 0);
		assertTrue(explorer.isFinishing());
		assertEquals(new File(sdcard, "b_folder").getPath(), shadowOf(explorer).getResultIntent().getAction());
	}

	private void mkdir(SdcardListExplorer explorer, String name) {
		longPress(explorer, 1, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs the work the dialog button posted to the main looper before the test checks its
		// outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void makesAFolderInsideTheChosenOne() {
		SdcardListExplorer explorer = launch("dir");
		// b_folder already holds inner, so making it fails with a toast and the explorer stays
		// open and usable.
		mkdir(explorer, "inner");
		assertEquals("Could not make the folder", ShadowToast.getTextOfLatestToast());
		assertFalse(explorer.isFinishing());
		tap(explorer, 1);
		assertEquals("Path: " + new File(sdcard, "b_folder"), path(explorer));

		explorer = launch("dir");
		mkdir(explorer, "fresh");
		File fresh = new File(sdcard, "b_folder/fresh");
		assertTrue(fresh.isDirectory());
		assertTrue(explorer.isFinishing());
		assertEquals(fresh.getPath(), shadowOf(explorer).getResultIntent().getAction());
	}
}
