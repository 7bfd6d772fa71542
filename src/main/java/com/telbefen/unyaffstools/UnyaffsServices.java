/*
 * Runs an Unyaffs extraction of an image file into an output directory on a worker thread, and
 * reports its progress by broadcast while it runs. onStart takes both paths from the start intent
 * and starts the worker, which posts mNotifyRunnable to the main-thread handler and then calls
 * Unyaffs.startUnyaffs. The runnable polls the shared Unyaffs every 500 ms and broadcasts its
 * thread id, counts and duration. It also shows or clears a notification depending on which
 * activity is in front. A stopThread broadcast caught by the receiver registered in onCreate sets
 * isCancelUnzip, which the next poll turns into an interrupt and stopSelf; onDestroy unregisters
 * the receiver and clears notification 11337.
 */
package com.telbefen.unyaffstools;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.telbefen.android.unyaffs2.R;
import com.telbefen.android.unyaffs2.UnyaffsActivity;

public class UnyaffsServices extends Service {

	private String imageFileName = null;
	private String outputDirPath = null;
	/**
	 * Created with the service on the main thread, so mNotifyRunnable runs there and not on the
	 * worker.
	 */
	private Handler mHandler = new Handler();
	/**
	 * One Unyaffs per service instance: the worker runs it while the poll reads its counters.
	 */
	private Unyaffs unyaffs = new Unyaffs();
	private Thread thread = null;
	/**
	 * Static, so it outlives a single service instance; onStart adds one per started worker and
	 * the worker takes it back as it begins.
	 */
	private static int threadsCount = 0;
	/**
	 * Set by the receiver and read by the poll, both on the main thread.
	 */
	private boolean isCancelUnzip = false;
	private IntentFilter intentFilter = null;
	private updateFromUnyaffsActivity broadcastReceiver = null;

	@Override
	public IBinder onBind(Intent intent) {

		// Binding is not supported; clients reach the service only through start intents and
		// broadcasts.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The host restarts a killed service without an intent. A start while the worker runs is
		// dropped too, as a second worker would share its Unyaffs.
		if (intent == null || (thread != null && thread.isAlive()))
			return;
		// A cancel sent while no run went must not stop this one.
		isCancelUnzip = false;
		imageFileName = (String)intent.getSerializableExtra("imageFileName");
		outputDirPath = (String)intent.getSerializableExtra("outputDirPath");
		threadsCount++;
		// now when the service is started, this thread is started
		thread = new Thread(new UnyaffsThread());
		thread.start();
	}

	class UnyaffsThread implements Runnable {
		public void run() {
			// Posting first starts polling at once; from then on the poll keeps itself going by
			// re-posting.
			mHandler.post(mNotifyRunnable);	
			threadsCount--;
			// The same Unyaffs serves every start, so it is reset before each run.
			unyaffs.reset();
			unyaffs.startUnyaffs(imageFileName,outputDirPath);
		}
	}
	Runnable mNotifyRunnable = new Runnable() {
		private boolean isNotified = false;
		public void run() {
			Intent intent = new Intent("com.telbefen.android.unyaffs.action");
			if (!isCancelUnzip){
				// Read once, before the count: the worker may end the run between two reads.
				long unzipDuration = unyaffs.getUnzipDuration();
				intent.putExtra("current_unyaffs_thread_id", unyaffs.getCurrent_unyaffs_thread_id());
				intent.putExtra("threads_count", threadsCount);
				intent.putExtra("unzip_count", unyaffs.getUnzip_count());
				intent.putExtra("unzip_duration", unzipDuration);
				sendBroadcast(intent);
				// A zero duration is taken as a run still going, so the poll re-posts itself after
				// 500 ms; any other value ends polling and clears the notification.
				if (unzipDuration == 0){					
					ifNotify();				
					mHandler.postDelayed(mNotifyRunnable, 500);
				}else {
					mHandler.removeCallbacks(mNotifyRunnable);
					isCancelUnzip = false;
					stopNotifyUnyaffs();
				}
			}else {
				// On cancel the worker is interrupted, which ends its read loop, and the service is
				// stopped. Nothing is re-posted, so polling ends here.
				if (thread != null)
					thread.interrupt();
				stopSelf();
			}
		}

		// The notification is shown only while neither UnyaffsActivity nor SdcardListExplorer is
		// in front; otherwise it is cleared.
		private void ifNotify(){
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			// getRunningTasks(1) returns the foreground task, whose top activity decides.
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			if (cn.getClassName().equals("com.telbefen.android.unyaffs2.UnyaffsActivity") || 
					cn.getClassName().equals("com.telbefen.explorer.SdcardListExplorer")) {
				stopNotifyUnyaffs();
			} else {
				notifyUnyaffs();
			}
		}

		private void notifyUnyaffs() {
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			if (!cn.getClassName().equals("com.telbefen.android.unyaffs2.UnyaffsActivity") &&
					!cn.getClassName().equals("com.telbefen.explorer.SdcardListExplorer")) {
				isNotified = true;
				NotificationManager notificationManager = 
					(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification note = new Notification(R.drawable.icon, 
						getString(R.string.notify_unyaffs_hide), System.currentTimeMillis());
				// Tapping the notification opens UnyaffsActivity.
				PendingIntent pi = PendingIntent.getActivity(UnyaffsServices.this, 0, 
						new Intent(UnyaffsServices.this, UnyaffsActivity.class), Intent.FILL_IN_PACKAGE);
				note.setLatestEventInfo(getApplicationContext(), 
						getString(R.string.notify_unyaffs), 
						getString(R.string.notify_unyaffs), pi);		
				// The same id is cancelled in stopNotifyUnyaffs and onDestroy, so all three must
				// match.
				notificationManager.notify(11337, note);
			}
		}

		private void stopNotifyUnyaffs() {
			isNotified = false;
			NotificationManager notificationManager = 
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(11337);
		}
	};

	private IntentFilter getIntentFilter(){
		if (intentFilter == null){
			intentFilter = new IntentFilter();
			intentFilter.addAction("com.telbefen.android.unyaffs.stopThread");
		}
		return intentFilter;
	}

	@Override
	public void onCreate() {
		broadcastReceiver = new updateFromUnyaffsActivity();
		// Registered for the whole life of the service; onDestroy does the matching unregister.
		registerReceiver(broadcastReceiver, getIntentFilter());    
		super.onCreate();
	}

	class updateFromUnyaffsActivity extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as false, so a stopThread broadcast without it clears a
			// pending cancel.
			isCancelUnzip = intent.getBooleanExtra("isCancelUnzip", false);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		NotificationManager notificationManager = 
			(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(11337);
		super.onDestroy();
	}
}
