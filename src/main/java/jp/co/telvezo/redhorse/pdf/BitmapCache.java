/*
 * Holds bitmaps in an Android LruCache and recycles each one the cache evicts, replaces or clears,
 * so a bitmap must not be drawn after it leaves.
 */
package jp.co.telvezo.redhorse.pdf;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache<K> {

    private final LruCache<K, Bitmap> mCache;

    public BitmapCache(int maxSize) {
        // Without a sizeOf override, maxSize counts entries, not bytes.
        mCache = new LruCache<K, Bitmap>(maxSize) {
            @Override
            protected void entryRemoved(boolean evicted, K key, Bitmap oldValue, Bitmap newValue) {
                if (oldValue != null && !oldValue.isRecycled()) {
                    oldValue.recycle();
                }
            }
        };
    }

    public Bitmap getBitmap(K key) {
        return mCache.get(key);
    }

    public void putBitmap(K key, Bitmap bitmap) {
        mCache.put(key, bitmap);
    }

    public void clear() {
        mCache.evictAll();
    }
}
