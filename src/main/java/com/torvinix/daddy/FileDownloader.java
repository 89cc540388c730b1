/*
 * Runs HTTP downloads requested by intents on the IntentService worker thread and reports each
 * stage as a local broadcast that carries the request's extras. onHandleIntent reads the source,
 * target, accept header, rejected MIME types and overwrite flag, then downloadFile resolves the
 * target file, holds a Wi-Fi lock, broadcasts DOWNLOADING and hands a ProgressListener to
 * HttpDownloader.download. Cancel intents are checked in onStartCommand on the main thread, which
 * sets the shared cancelled flags. The listener passes its flag back from onProgress, and
 * onHandleIntent checks the service flag afterwards to send CANCELLED instead of DOWNLOADED.
 * broadcastManager is set in onCreate, before any broadcast is sent.
 */
package com.torvinix.daddy;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * A new listener is created for each download in downloadFile; onDestroy and onStartCommand
     * set its cancelled flag from the main thread.
     */
    ProgressListener progressListener;
    /**
     * Set by onDestroy or by a matching cancel request, and read by onHandleIntent after
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * The source URL and timestamp of the current request, written on the worker thread and
     * compared in onStartCommand to decide whether a cancel request targets this download.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * The volatile cancelled flag is set from the main thread and polled on each progress callback.
	 */
	@SuppressWarnings("WeakerAccess")
	final class ProgressListener implements HttpDownloader.Callback {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;
		
		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		// Report progress every 5% of the total, but no more often than every 2 MB.
		@Override
	    public final int getProgressStep() {
            // For example, a 100 MB total gives a 5 MB step; a 10 MB total gives 0.5 MB, so the
            // 2,097,152-byte floor wins; with a total of 0 the step is also 2 MB.
            return Math.max((int) (0.05 * totalBytes), 2048 * 1024);
	    }

	    /**
	     * Broadcasts PROGRESS while not cancelled; TOTAL_BYTES is whatever setTotalBytes stored,
	     * or 0 if it was never called. The return value is the cancel state, so it becomes true
	     * once cancelled.
	     */
	    @Override
	    public final boolean onProgress(long downloaded) {
	    	if (!cancelled) {
	    		Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction("com.torvinix.daddy.FileDownloader.broadcast.PROGRESS");
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		if (originalIntent != null)
	    			broadcastIntent.putExtras(originalIntent.getExtras());

	    		broadcastIntent.putExtra("com.torvinix.daddy.extra.FROM_URI", fromUri);
	    		broadcastIntent.putExtra("com.torvinix.daddy.extra.PROGRESS_BYTES", downloaded);
	    		broadcastIntent.putExtra("com.torvinix.daddy.extra.TOTAL_BYTES", totalBytes);
	    		FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
	    	}
	    	
	    	return cancelled;
	    }
	    
	    @Override
	    public final void setTotalBytes(long totalBytes) {
	    	this.totalBytes = totalBytes;
	    }
	}
	
	/**
	 * Returns the target file on success, or when the file already exists and overwrite is false.
	 * Returns null when either path is null or after an IOException has been broadcast as ERROR.
	 * Throws if a directory target yields no file name.
	 */
	private File downloadFile(String fromUri, String toUri, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toUri == null) {
			return null;
		}

		File file = new File(toUri);
		// For a directory target, the name is guessed from the URL, so "…/docs/report.pdf" into
		// dir becomes dir/report.pdf.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}

		// An existing file is returned without a download or a DOWNLOADING broadcast, so
		// onHandleIntent reports DOWNLOADED at once.
		if (!overwrite && file.exists()) {
			return file;
		}
		
		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		//noinspection deprecation
		WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		
		try {
			if ((wifiLock != null) ) {
				// Without reference counting, the single release in finally fully frees the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();

				} catch (UnsupportedOperationException e) {
					// A failed acquire is only logged; the download goes on without the lock.
					e.printStackTrace();
				}
			}
			
			String toPath = file.getAbsolutePath();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.torvinix.daddy.FileDownloader.broadcast.DOWNLOADING");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null)
				broadcastIntent.putExtras(originalIntent.getExtras());

			broadcastIntent.putExtra("com.torvinix.daddy.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.torvinix.daddy.extra.TO_PATH", toPath);
			this.broadcastManager.sendBroadcast(broadcastIntent);
			
			progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
			
			// Blocks the worker thread until the download completes or throws.
			HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			return file;
			
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);
			
		} finally {
			// Runs on success and on error alike, whenever the lock is held.
			if ((wifiLock != null) && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		
		// Reached only after an IOException.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
    	// Every broadcast in this class goes through this manager.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The listener flag makes the running download see the cancellation on its next progress
		// callback.
		this.cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		
		super.onDestroy();
	}

	/**
	 * Used by both onStartCommand and onHandleIntent, so a cancelled download can report CANCELLED
	 * more than once.
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvinix.daddy.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        	broadcastIntent.putExtras(originalIntent.getExtras());

        broadcastIntent.putExtra("com.torvinix.daddy.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvinix.daddy.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        	broadcastIntent.putExtras(originalIntent.getExtras());

        broadcastIntent.putExtra("com.torvinix.daddy.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.torvinix.daddy.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
    	
    	// A cancel is handled in onStartCommand; here it is no download.
    	if ("com.torvinix.daddy.FileDownloader.action.CANCEL".equals(intent.getAction())) {
    		return;
    	}
        // Stored in fields so onStartCommand can match later cancel requests against this
        // download.
        this.fromUri = intent.getStringExtra("com.torvinix.daddy.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.torvinix.daddy.extra.TIMESTAMP", 0);
        String toUri = intent.getStringExtra("com.torvinix.daddy.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.torvinix.daddy.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.torvinix.daddy.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.torvinix.daddy.extra.OVERWRITE", true);
        if ((fromUri == null) || (toUri == null)) {
        	broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        	return;
        }
        
        File file = downloadFile(fromUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the file, so a cancelled download reports CANCELLED even if downloadFile
        // returned a file.
        if (cancelled) {
        	broadcastCancelled(fromUri, intent);
        	return;
        }
        
        // A null file means ERROR was already broadcast, or a path was null.
        if (file != null) {
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction("com.torvinix.daddy.FileDownloader.broadcast.DOWNLOADED");
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        if (intent != null)
	        	broadcastIntent.putExtras(intent.getExtras());

	        broadcastIntent.putExtra("com.torvinix.daddy.extra.FROM_URI", fromUri);
	        broadcastIntent.putExtra("com.torvinix.daddy.extra.TO_PATH", file.getAbsolutePath());
	        this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

	@SuppressWarnings("UnusedReturnValue")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) && action.equals("com.torvinix.daddy.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.torvinix.daddy.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.torvinix.daddy.extra.TIMESTAMP", 0);
				// A timestamp of 0 on either side matches anything; otherwise a cancel stamped
				// 1000 matches a running 900 but not 1200.
				boolean isCurrent = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
				// A cancel with no URL stops whatever is running; otherwise the URL must be
				// non-empty and equal to the current one.
				if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && isCurrent)) {
					this.cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}

					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}

		// The cancel intent is still queued, and onHandleIntent returns early when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
