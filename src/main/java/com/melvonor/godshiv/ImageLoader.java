/*
 * Loads bitmaps from URLs into image views without blocking the caller. A hit in the in-memory map
 * is shown at once. A miss is fetched on a pool of three threads, stored in the map, then set on
 * the view from the activity's UI thread. Failed fetches leave the view unchanged and are not
 * cached, so a later call tries again.
 */
package com.melvonor.godshiv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	Context context;
	/**
	 * Keyed by URL and synchronized because pool threads write it while callers read it; entries
	 * are only ever added.
	 */
	Map<String, Bitmap> memoryCache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	ExecutorService executorService = Executors.newFixedThreadPool(3);

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void DisplayImageOnImageVw(final String url,
			final Activity activity, final ImageView imageView) {
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Two calls for the same URL before the first fetch finishes both miss the cache and both
		// download it.
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			// A non-200 reply or an IOException yields null. decodeStream also returns null for
			// bytes it cannot decode, and the caller treats that the same way.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
