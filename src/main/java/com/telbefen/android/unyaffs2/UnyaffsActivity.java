/*
 * Lets the user pick an image file and an output folder through the explorer screen, after
 * checking the SD card state, and shows each chosen path in a TextView. Start passes both paths as
 * intent extras to the extraction service, and cancel sends a broadcast for the service to listen
 * for. Progress comes back as broadcasts whose duration extra selects one of three status texts.
 * The receiver is registered only while the screen is resumed, so broadcasts sent while it is
 * paused never reach it.
 */
package com.telbefen.android.unyaffs2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telbefen.explorer.SdcardListExplorer;
import com.telbefen.unyaffstools.UnyaffsServices;
import com.telbefen.utils.FileUtils;

/**
 * <p>Main screen: picks an image and an output folder, starts, follows and cancels the extraction.</p>
 */
public class UnyaffsActivity extends Activity {
	/**
	 * The two request codes tell onActivityResult which TextView the returned path belongs to.
	 */
	private static final int REQUEST_IMAGE = 1;
	private static final int REQUEST_OUTPUT = 2;

	private FileUtils fileUtils = new FileUtils();
	private TextView imagePath = null;
	private TextView outputPath = null;
	private TextView unzipStatus = null;
	/**
	 * Registered in onResume and removed in onPause; it writes to unzipStatus, which onCreate sets
	 * before the screen can resume.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int count = intent.getIntExtra("unzip_count", 0);
			long duration = intent.getLongExtra("unzip_duration", 0);
			// A duration of 0 means the run is still going, a negative one means it failed, and a
			// positive one is the elapsed time; for example count 3 with duration 12 shows the
			// done text with both numbers.
			if (duration == 0)
				unzipStatus.setText(getString(R.string.unzip_progress, count));
			else if (duration < 0)
				unzipStatus.setText(getString(R.string.unzip_failed));
			else
				unzipStatus.setText(getString(R.string.unzip_done, count, duration));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		imagePath = (TextView)findViewById(R.id.imagePath);
		outputPath = (TextView)findViewById(R.id.outputPath);
		unzipStatus = (TextView)findViewById(R.id.unzipStatus);

		findViewById(R.id.chooseImage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Read again on each click, before the check, so the card state at that moment
				// decides.
				fileUtils.SdcardState();
				if (fileUtils.ismExternalStorageAvailable())
					startExplorer("file", REQUEST_IMAGE);
				else
					showToast(R.string.sdcard_unavailable);
			}
		});
		findViewById(R.id.chooseOutput).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fileUtils.SdcardState();
				// Writing needs more than availability: a card mounted read-only can still give
				// the image but not the output folder.
				if (fileUtils.ismExternalStorageWriteable())
					startExplorer("dir", REQUEST_OUTPUT);
				else
					showToast(R.string.sdcard_not_writeable);
			}
		});
		findViewById(R.id.startUnyaffs).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both paths must be set before the service starts; an empty one only shows a
				// toast.
				if (imagePath.getText().length() == 0) {
					showToast(R.string.empty_image);
				}
				else if (outputPath.getText().length() == 0) {
					showToast(R.string.empty_output);
				}
				else {
					Intent intent = new Intent(UnyaffsActivity.this, UnyaffsServices.class);
					intent.putExtra("imageFileName", imagePath.getText().toString());
					intent.putExtra("outputDirPath", outputPath.getText().toString());
					startService(intent);
				}
			}
		});
		findViewById(R.id.cancelUnyaffs).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sent as a broadcast rather than to the service directly, so it reaches whichever
				// receiver is registered for that action.
				Intent intent = new Intent("com.telbefen.android.unyaffs.stopThread");
				intent.putExtra("isCancelUnzip", true);
				sendBroadcast(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(broadcastReceiver, new IntentFilter("com.telbefen.android.unyaffs.action"));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(broadcastReceiver);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		//the explorer answers with the chosen path as the intent's action
		if (requestCode == REQUEST_IMAGE)
			imagePath.setText(data.getAction());
		else if (requestCode == REQUEST_OUTPUT)
			outputPath.setText(data.getAction());
	}

	private void startExplorer(String type, int requestCode) {
		Intent intent = new Intent(UnyaffsActivity.this, SdcardListExplorer.class);
		intent.putExtra("type", type);
		startActivityForResult(intent, requestCode);
	}

	private void showToast(int resId) {
		Toast.makeText(UnyaffsActivity.this, getString(resId), Toast.LENGTH_SHORT).show();
	}
}
