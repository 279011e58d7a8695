/*
 * Runs after ImageDownloadTask's download call returns, on the thread of the handler it was posted
 * to. It shows a confirmation toast, asks the media scanner to index the saved image and, when
 * openAfterDownload is set, opens the image in a viewer app.
 */
package ch.quanorex.android.iof;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

class DownloadCompleteAction implements Runnable {
	
	final ImageDownloadTask task;
	
	DownloadCompleteAction(ImageDownloadTask task) {
		this.task = task;
	}
	
	public void run() {
		// show download confirmation toast
		Toast.makeText(task.activity, "Bild unter Download gespeichert", Toast.LENGTH_SHORT).show();
		// refresh media store to make downloaded file accessible to other apps
		File savedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), task.activity.fileNames[task.position]);
		// Rebuilds the same Downloads path that downloadFile writes to, so other apps find the
		// file once the scan has run.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(savedFile); 
		mediaScanIntent.setData(contentUri);
		task.activity.sendBroadcast(mediaScanIntent);
		// open download with appropriate app
		if (task.activity.openAfterDownload) {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(savedFile), "image/*");
			task.activity.startActivity(intent);
		}
	}
	
}
