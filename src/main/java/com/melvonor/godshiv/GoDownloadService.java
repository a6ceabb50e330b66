/*
 * Downloads a file named by the intent extras into the app's external files directory as an .apk,
 * then opens it with the package installer. onHandleIntent runs these steps in order on the
 * IntentService worker thread: a start toast, an HTTP GET, a copy into the file, a finish toast,
 * then the install view. A reply other than 200 or any IOException shows the failure toast and
 * returns before the installer is started.
 */
package com.melvonor.godshiv;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GoDownloadService extends IntentService {

	public GoDownloadService() {
		super("GoDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("downloadFileName");
		String url = intent.getStringExtra("downloadUrl");

		showToast(R.string.server_begin_download);
		// The name gets an .apk suffix, so "GO Launcher" becomes "GO Launcher.apk".
		// FileOutputStream truncates any existing file of that name.
		File file = new File(getExternalFilesDir(null), fileName + ".apk");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			// Returning here happens before the output stream is opened, so no file is created on
			// a bad status.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				showToast(R.string.server_download_fail);
				return;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			// Copies in chunks of up to 8192 bytes until read returns -1 at the end of the stream.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			showToast(R.string.server_download_fail);
			return;
		}
		showToast(R.string.server_download_finish);

		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(installIntent);
	}

	private void showToast(final int resId) {
		// onHandleIntent runs on a worker thread: toasts belong to the UI thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), resId,
						Toast.LENGTH_LONG).show();
			}
		});
	}
}
