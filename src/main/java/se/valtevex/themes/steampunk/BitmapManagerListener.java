/*
 * Callback interface through which BitmapManager reports each decoded bitmap and each finished or
 * cancelled batch.
 */
package se.valtevex.themes.steampunk;

import android.graphics.Bitmap;
import android.util.SparseArray;

public interface BitmapManagerListener {

    public void bitmapLoaded(int resourceId, Bitmap bitmap, Object tag);

    public void bitmapBatchLoaded(SparseArray<Bitmap> loadedBitmaps, Object tag, boolean cancelled);

}
