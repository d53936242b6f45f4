/*
 * Keeps decoded artwork bitmaps in memory, keyed by URL, and downloads missing ones on background
 * threads. MusicService checks the cache before asking for a fetch, and is called back on the main
 * thread once an image is stored.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * In-memory cache of the items' thumbnails, filled off the main thread.
 */
public final class AlbumArtCache
{
	private static final AlbumArtCache sInstance = new AlbumArtCache();

	/**
	 * With no sizeOf override LruCache counts entries, so at most 20 bitmaps are kept and the
	 * least recently used one is dropped.
	 */
	private final LruCache<String, Bitmap> mBigImages = new LruCache<>(20);

	public static AlbumArtCache getInstance() {
		return sInstance;
	}

	public Bitmap getBigImage(String artUrl) {
		return mBigImages.get(artUrl);
	}

	/**
	 * Fetches the image at artUrl off the main thread and keeps it, then runs onFetched on the main
	 * thread. Nothing is kept or run when the image cannot be loaded.
	 */
	public void fetch(String artUrl, Runnable onFetched) {
		// Each call starts its own thread, so two fetches of the same URL both download it.
		new Thread(() -> {
			try (InputStream in = new URL(artUrl).openStream()) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null) {
					mBigImages.put(artUrl, bitmap);
					new Handler(Looper.getMainLooper()).post(onFetched);
				}
			} catch (IOException ignored) {
				// the notification keeps its placeholder art
			}
		}).start();
	}
}
