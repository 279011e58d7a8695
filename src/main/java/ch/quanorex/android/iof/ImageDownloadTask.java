/*
 * Runs downloadFile for one slide position on a worker thread, then posts a DownloadCompleteAction
 * to the handler so the toast and viewer start run on the handler's thread.
 */
package ch.quanorex.android.iof;

import android.os.Handler;

class ImageDownloadTask implements Runnable {
	
	final SlidesActivity activity;
	final int position;
	final Handler handler;
	
	ImageDownloadTask(SlidesActivity activity, int position, Handler handler) {
		this.activity = activity;
		this.position = position;
		this.handler = handler;
	}
	
	public void run() {
		// download image file
		activity.downloadFile(position);
		// report download completion when finished
		handler.post(new DownloadCompleteAction(this));
	}
	
}
