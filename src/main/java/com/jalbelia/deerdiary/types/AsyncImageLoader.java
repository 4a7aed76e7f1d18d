package com.jalbelia.deerdiary.types;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads images from their URLs on a background thread and keeps them in a cache shared by every
 * screen, so an image already shown is returned at once.
 */
public class AsyncImageLoader {
	
	private static AsyncImageLoader instance;
	private final HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	public static synchronized AsyncImageLoader getInstance() {
		if( instance == null ) {
			instance = new AsyncImageLoader();
		}
		return instance;
	}
	
	/**
	 * Returns the cached drawable, or null after starting the download; the callback then gets
	 * the drawable on the UI thread. A failed download calls nothing.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		synchronized( imageCache ) {
			SoftReference<Drawable> reference = imageCache.get(imageUrl);
			if( reference != null && reference.get() != null ) {
				return reference.get();
			}
		}
		
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				if( drawable != null ) {
					synchronized( imageCache ) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
					handler.post(new Runnable() {
						public void run() {
							imageCallback.imageLoaded(drawable, imageUrl);
						}
					});
				}
			}
		}.start();
		
		return null;
	}
	
	private static Drawable loadImageFromUrl(String imageUrl) {
		Drawable drawable = null;
		
		try {
			InputStream in = new URL(imageUrl).openStream();
			try {
				drawable = Drawable.createFromStream(in, "src");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return drawable;
	}
	
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
