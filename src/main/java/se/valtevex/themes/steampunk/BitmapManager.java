/*
 * Keeps decoded drawable resources in a memory-bounded LRU cache keyed by resource id and current
 * orientation, and decodes missing ones on AsyncTask workers. Callers ask loadBatch for a set of
 * ids. Bitmaps already present come back at once, and the rest go to a new BitmapLoadingTask. That
 * task first puts empty loading placeholders in the cache, then decodes bounds, reserves space and
 * decodes each bitmap. It reports each result and the finished batch to weakly held
 * BitmapManagerListener objects. mLock guards the cache and placeholder state, mTaskLock guards
 * the running-task list that waitForLoadingToComplete waits on, and mListenerLock guards the
 * listener list.
 */
package se.valtevex.themes.steampunk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BitmapManager {

    private static final String TAG = "BitmapManager";
    private static final boolean DEBUG = false;

    /**
     * Guards mCache together with the mLoading, mBitmap and size fields of its entries.
     */
    private final Object mLock = new Object();
    /**
     * Guards mTasks and is the monitor that waitForLoadingToComplete waits on and removeTask
     * notifies.
     */
    private final Object mTaskLock = new Object();
    private final Object mListenerLock = new Object();

    /**
     * Weak references, so a listener no longer referenced elsewhere is dropped the next time
     * listeners are notified or removeListener runs.
     */
    private final List<WeakReference<BitmapManagerListener>> mListeners = new LinkedList<WeakReference<BitmapManagerListener>>();
    private final List<BitmapLoadingTask> mTasks = new ArrayList<BitmapLoadingTask>();

    private final Context mContext;

    /**
     * Sizes are in kilobytes: sizeOf returns an entry's bytes divided by 1024, so the cacheSize
     * given to the int constructor must use the same unit.
     */
    private LruCache<Integer, CachedBitmap> mCache;

    private boolean mIgnoreOrientation = false;

    public BitmapManager(Context context, double cachePortion) {
        mContext = context.getApplicationContext();
        // maxMemory is in bytes, so this yields a kilobyte budget; e.g. a 65536 kB heap with
        // cachePortion 0.5 gives 32768 kB.
        final int cacheSize = (int) ((Runtime.getRuntime().maxMemory() / 1024) * cachePortion);
        initCache(cacheSize);
    }

    public BitmapManager(Context context, int cacheSize) {
        mContext = context.getApplicationContext();
        initCache(cacheSize);
    }

    /**
     * Returns null both when the id is absent and when only a loading placeholder is cached; never
     * starts a load.
     */
    public Bitmap get(int resId) {
        synchronized (mLock) {
            final int id = getId(resId);
            final CachedBitmap cachedBitmap = mCache.get(id);
            return cachedBitmap == null ? null : cachedBitmap.mBitmap;
        }
    }

    public void put(int resId, Bitmap bitmap) {
        synchronized (mLock) {
            mCache.put(getId(resId), new CachedBitmap(bitmap));
        }
    }

    /**
     * Reports the summed kilobyte sizes of the entries, not their count; a placeholder counts as 0
     * until its space is reserved.
     */
    public int size() {
        return mCache.size();
    }

    /**
     * Like loadBatch but never schedules decoding; ids that are missing or still loading are
     * simply absent from the result.
     */
    public SparseArray<Bitmap> getBatch(Set<Integer> resIds) {
        synchronized (mLock) {
            final SparseArray<Bitmap> existingBitmaps = new SparseArray<Bitmap>();
            for (int resId : resIds) {
                final CachedBitmap cachedBitmap = mCache.get(getId(resId));
                if (cachedBitmap != null) {
                    if (cachedBitmap.mBitmap != null) {
                        existingBitmaps.put(resId, cachedBitmap.mBitmap);
                    }
                }
            }
            return existingBitmaps;
        }
    }

    public SparseArray<Bitmap> loadBatch(Set<Integer> resIds) {
        return loadBatch(resIds, null, -1);
    }

    public SparseArray<Bitmap> loadBatch(Set<Integer> resIds, int targetDensity) {
        return loadBatch(resIds, null, targetDensity);
    }

    public SparseArray<Bitmap> loadBatch(Set<Integer> resIds, Object batchTag) {
        return loadBatch(resIds, batchTag, -1);
    }

    /**
     * Returns only bitmaps already decoded; the others are decoded in one background task and
     * delivered through listeners tagged with batchTag. A targetDensity of -1 leaves the decoder's
     * inTargetDensity at its default.
     */
    public SparseArray<Bitmap> loadBatch(Set<Integer> resIds, Object batchTag, int targetDensity) {
        synchronized (mLock) {
            final SparseArray<Bitmap> existingBitmaps = new SparseArray<Bitmap>();
            final Set<Integer> bitmapsToLoad = new HashSet<Integer>();
            for (int resId : resIds) {
                final CachedBitmap cachedBitmap = mCache.get(getId(resId));
                if (cachedBitmap != null) { // already in cache, or being loaded
                    if (cachedBitmap.mBitmap != null) {
                        existingBitmaps.put(resId, cachedBitmap.mBitmap);
                    } else {
                        // skip bitmaps that are already being loaded
                        if (!cachedBitmap.mLoading) {
                            // A placeholder whose mLoading was cleared by stopAllLoading is
                            // requested again.
                            bitmapsToLoad.add(resId);
                        }
                    }
                } else { // not in cache or being loaded, add to set of bitmaps to load
                    bitmapsToLoad.add(resId);
                }
            }

            if (bitmapsToLoad.size() > 0) {
                startLoadingBitmaps(bitmapsToLoad, batchTag, targetDensity);
            }
            return existingBitmaps;
        }
    }

    /**
     * Cancelling first makes running tasks discard their results, because updateCachedBitmap finds
     * the task cancelled or its placeholder gone, instead of refilling the emptied cache.
     */
    public void clear() {
        synchronized (mLock) {
            stopAllLoading();
            mCache.evictAll();
        }
    }

    /**
     * cancel(false) does not interrupt the worker; each task checks isCancelled before every id,
     * so a decode already in progress may finish. Clearing mLoading on every entry lets a later
     * loadBatch request those ids again.
     */
    public void stopAllLoading() {
        synchronized (mLock) {
            synchronized (mTaskLock) {
                for (BitmapLoadingTask task : mTasks) {
                    task.cancel(false);
                }
            }

            for (CachedBitmap cachedBitmap : mCache.snapshot().values()) {
                cachedBitmap.mLoading = false;
            }
        }
    }

    public boolean waitForLoadingToComplete() {
        return waitForLoadingToComplete(0);
    }

    /**
     * Blocks until the task list empties or timeout milliseconds pass (0 waits without limit),
     * then returns whether no task is left. An interrupt ends the wait early and sets the thread's
     * interrupt flag again.
     */
    public boolean waitForLoadingToComplete(long timeout) {
        synchronized (mTaskLock) {
            if (mTasks.size() > 0) {
                try {
                    mTaskLock.wait(timeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return mTasks.isEmpty();
        }
    }

    public boolean getIgnoreOrientation() {
        return mIgnoreOrientation;
    }

    /**
     * Switching changes every key produced by getId, so the cache is cleared rather than left
     * holding entries unreachable under the new keys.
     */
    public void setIgnoreOrientation(boolean ignoreOrientation) {
        synchronized (mLock) {
            if (mIgnoreOrientation != ignoreOrientation) {
                // orientation changed, cache may be invalidated
                mIgnoreOrientation = ignoreOrientation;
                clear();
            }
        }
    }

    public void addListener(BitmapManagerListener listener) {
        synchronized (mListenerLock) {
            mListeners.add(new WeakReference<BitmapManagerListener>(listener));
        }
    }

    /**
     * Also drops every reference whose listener has been garbage collected.
     */
    public void removeListener(BitmapManagerListener listener) {
        synchronized (mListenerLock) {
            for (Iterator<WeakReference<BitmapManagerListener>> itr = mListeners.iterator(); itr.hasNext(); ) {
                WeakReference<BitmapManagerListener> ref = itr.next();
                if (ref.get() == null || ref.get() == listener) {
                    itr.remove();
                }
            }
        }
    }

    public int getOrientation() {
        if (mIgnoreOrientation) {
            return Configuration.ORIENTATION_UNDEFINED; // only one orientation will be used
        }
        return mContext.getResources().getConfiguration().orientation;
    }

    /**
     * Folds the orientation into bits from 20 upward so one resource gets separate entries per
     * orientation. With orientation ignored (0) the key equals resId, while orientation 2 XORs
     * 0x200000 into it.
     */
    public int getId(int resId) {
        return resId ^ (getOrientation() << 20);
    }

    /**
     * The task is registered before execute so waitForLoadingToComplete already counts it; its
     * onComplete removes it again.
     */
    private void startLoadingBitmaps(Set<Integer> resIds, Object batchTag, int targetDensity) {
        final BitmapLoadingTask task = new BitmapLoadingTask();
        synchronized (mTaskLock) {
            mTasks.add(task);
        }
        task.execute(new TaskArguments(resIds, batchTag, targetDensity));
    }

    private void initCache(int cacheSize) {
        mCache = new LruCache<Integer, CachedBitmap>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, Integer key, CachedBitmap oldValue, CachedBitmap newValue) {
                if (oldValue != null && oldValue.mBitmap != null && newValue != null && oldValue.mBitmap != newValue.mBitmap) {
                }
            }

            @Override
            protected int sizeOf(Integer key, CachedBitmap value) {
                // Truncating kilobytes: a 100 x 100 entry (40000 bytes) counts as 39, and a
                // placeholder as 0 until reserveCacheSpace gives it dimensions. LruCache records
                // this at put time, so resizing an entry needs a remove and a put.
                return value.getSize() / 1024;
            }
        };
    }

    /**
     * Wakes waiters only when the last task leaves, matching waitForLoadingToComplete's empty-list
     * check.
     */
    private void removeTask(BitmapLoadingTask task) {
        synchronized (mTaskLock) {
            mTasks.remove(task);
            if (mTasks.isEmpty()) {
                mTaskLock.notifyAll();
            }
        }
    }

    /**
     * Holds either a decoded bitmap or a placeholder with null mBitmap; while mLoading is set,
     * loadBatch will not schedule the id again. Width and height determine the size charged to the
     * cache.
     */
    private static class CachedBitmap {

        private Bitmap mBitmap;
        private boolean mLoading;

        private int mWidth;
        private int mHeight;

        public CachedBitmap(Bitmap bitmap) {
            this.mBitmap = bitmap;
            this.mWidth = bitmap.getWidth();
            this.mHeight = bitmap.getHeight();
            this.mLoading = false;
        }

        public CachedBitmap(boolean loading) {
            this.mBitmap = null;
            this.mWidth = 0;
            this.mHeight = 0;
            this.mLoading = loading;
        }

        public int getSize() {
            // Assumes 4 bytes per pixel, e.g. 200 x 400 gives 320000 bytes.
            return mWidth * mHeight * 4;
        }
    }

    private static class TaskResult {
        private SparseArray<Bitmap> mLoadedBitmaps;
        private Object mBatchTag;

        public TaskResult(SparseArray<Bitmap> loadedBitmaps, Object batchTag) {
            this.mLoadedBitmaps = loadedBitmaps;
            this.mBatchTag = batchTag;
        }
    }

    private static class TaskProgress {
        private int mResId;
        private Bitmap mBitmap;
        private Object mBatchTag;

        public TaskProgress(int resId, Bitmap bitmap, Object batchTag) {
            this.mResId = resId;
            this.mBitmap = bitmap;
            this.mBatchTag = batchTag;
        }
    }

    private static class TaskArguments {
        private Set<Integer> mResIds;
        private Object mBatchTag;
        private int mDensity;

        public TaskArguments(Set<Integer> resIds, Object batchTag, int density) {
            this.mResIds = resIds;
            this.mBatchTag = batchTag;
            this.mDensity = density;
        }
    }

    /**
     * Decodes one batch off the main thread; progress and completion callbacks run on the main
     * thread, where listeners are notified.
     */
    private class BitmapLoadingTask extends AsyncTask<TaskArguments, TaskProgress, TaskResult> {

        @Override
        protected TaskResult doInBackground(TaskArguments... params) {
            Set<Integer> resIds = params[0].mResIds;
            Object batchTag = params[0].mBatchTag;
            int density = params[0].mDensity;

            SparseArray<Bitmap> loadedBitmaps = new SparseArray<Bitmap>();
            SparseArray<CachedBitmap> cachedBitmaps = new SparseArray<CachedBitmap>();

            synchronized (mLock) { // synchronized to avoid concurrent loading of the same bitmap ids
                // set all requested bitmaps as loading
                for (int resId : resIds) {
                    // Each id gets a fresh placeholder, replacing any entry already cached for it.
                    // A task whose placeholder is replaced this way later fails its identity
                    // checks and discards its own result.
                    CachedBitmap cachedBitmap = new CachedBitmap(true);
                    cachedBitmaps.put(resId, cachedBitmap);
                    mCache.put(getId(resId), cachedBitmap);
                }
            }

            for (int resId : resIds) {
                final CachedBitmap cachedBitmap = cachedBitmaps.get(resId);
                final int id = getId(resId);

                Bitmap bitmap = null;

                // Cancelled tasks and resource id 0 skip decoding but still pass through
                // updateCachedBitmap, so the placeholder is removed and a null result is reported.
                if (isCancelled() || resId == 0) {
                    bitmap = null;
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if (density != -1) {
                        options.inTargetDensity = density;
                    }

                    // get bitmap bounds
                    decodeBounds(resId, options);

                    // Estimated kilobytes at 4 bytes per pixel, in the cache's unit; e.g. scaled
                    // bounds of 200 x 400 give 312 kB. A bitmap larger than the whole cache is not
                    // decoded and is reported as null.
                    final int bitmapSize = options.outWidth * options.outHeight * 4 / 1024;
                    if (bitmapSize > mCache.maxSize()) {
                        Log.w(TAG, "Bitmap was to large to fit in cache - bitmap: " + bitmapSize + " kB, cache: " + mCache.maxSize() + " kB");
                    } else if (options.outWidth > 0 && options.outHeight > 0 && reserveCacheSpace(cachedBitmap, id, options)) {
                        // bitmap fits in cache and its slot is reserved, decode it
                        try {
                            // Must be reset after decodeBounds, otherwise decodeResource would
                            // again return only dimensions and no bitmap.
                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId, options);
                        } catch (OutOfMemoryError e) {
                            // Decode failures, including running out of memory, leave bitmap null
                            // so the id is reported as not loaded.
                            Log.w(TAG, "Failed to load bitmap - cache: " + mCache.size() + "/" + mCache.maxSize() + " kB", e);
                        } catch (RuntimeException e) {
                            Log.w(TAG, "Failed to load bitmap", e);
                        }
                    }
                }

                // bitmap loaded or not loaded, release it to the world
                bitmap = updateCachedBitmap(cachedBitmap, id, bitmap);

                // Every requested id gets an entry in the batch result, null when not loaded, even
                // after cancellation; only per-bitmap progress is suppressed once cancelled.
                loadedBitmaps.put(resId, bitmap);
                if (!isCancelled()) {
                    publishProgress(new TaskProgress(resId, bitmap, batchTag));
                }
            }

            return new TaskResult(loadedBitmaps, batchTag);
        }

        @Override
        protected void onProgressUpdate(TaskProgress... values) {
            final TaskProgress result = values[0];
            synchronized (mListenerLock) {
                // Iterates over a copy so entries for collected listeners can be removed from
                // mListeners during the loop.
                final Iterator<WeakReference<BitmapManagerListener>> itr = new ArrayList<WeakReference<BitmapManagerListener>>(mListeners).iterator();
                while (itr.hasNext()) {
                    final WeakReference<BitmapManagerListener> ref = itr.next();
                    final BitmapManagerListener listener = ref.get();
                    if (listener != null) {
                        listener.bitmapLoaded(result.mResId, result.mBitmap, result.mBatchTag);
                    } else {
                        mListeners.remove(ref);
                    }
                }
            }
        }

        @Override
        protected void onCancelled(TaskResult result) {
            // A cancelled task still reports its batch, with cancelled passed as true, and still
            // leaves the task list.
            onComplete(result);
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            onComplete(result);
        }

        private void onComplete(TaskResult result) {
            // Listeners are skipped when there is no result, but the task is removed from mTasks
            // in every case.
            if (result != null) {
                synchronized (mListenerLock) {
                    final Iterator<WeakReference<BitmapManagerListener>> itr = new ArrayList<WeakReference<BitmapManagerListener>>(mListeners).iterator();
                    while (itr.hasNext()) {
                        final WeakReference<BitmapManagerListener> ref = itr.next();
                        final BitmapManagerListener listener = ref.get();
                        if (listener != null) {
                            listener.bitmapBatchLoaded(result.mLoadedBitmaps, result.mBatchTag, isCancelled());
                        } else {
                            mListeners.remove(ref);
                        }
                    }
                }
            }

            removeTask(this);
        }

        private void decodeBounds(int resId, BitmapFactory.Options options) {
            // bitmap not in cache, get dimensions
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeResource(mContext.getResources(), resId, options);

                // Scales the source dimensions to the density the bitmap will be decoded at, e.g.
                // 100 x 200 with inDensity 160 and inTargetDensity 320 becomes 200 x 400.
                final double scale = (double) options.inTargetDensity / options.inDensity;
                options.outWidth = (int) (options.outWidth * scale);
                options.outHeight = (int) (options.outHeight * scale);
            } catch (RuntimeException e) {
                Log.w(TAG, "Failed to decode bitmap bounds", e);
            }
        }

        /**
         * Returns false when the placeholder is no longer the cache entry for id, because another
         * task replaced it or it was evicted or cleared. On success the re-put makes LruCache
         * charge the full estimated size now and evict older entries if needed, so the space is
         * held before the pixels are allocated.
         */
        private boolean reserveCacheSpace(CachedBitmap cachedBitmap, int id, BitmapFactory.Options options) {
            // make sure no other task has replaced the loading reference in the
            // cache
            synchronized (mLock) {
                // cached bitmap object is still in cache after decoding bounds
                boolean locked = false;
                if (cachedBitmap == mCache.get(id)) {
                    // prevent other tasks from loading the same bitmap
                    // removal will trigger entryRemoved() in mCache and reduce
                    // used space
                    mCache.remove(id);
                    cachedBitmap.mWidth = options.outWidth;
                    cachedBitmap.mHeight = options.outHeight;
                    // replace into, trigger entryRemoved(), set used space
                    mCache.put(id, cachedBitmap);

                    locked = true;
                }
                return locked;
            }
        }

        /**
         * Publishes the bitmap only if this task's placeholder is still cached and the task is not
         * cancelled. Otherwise it removes its own placeholder when still present, recycles any
         * decoded bitmap and returns null. mLoading is cleared in every case so the id can be
         * requested again.
         */
        private Bitmap updateCachedBitmap(CachedBitmap cachedBitmap, int id, Bitmap bitmap) {
            synchronized (mLock) {
                // make sure no other task has replaced the cached bitmap
                // reference during load
                if (cachedBitmap == mCache.get(id)) {
                    if (bitmap == null) {
                        mCache.remove(id);
                    } else if (isCancelled()) {
                        mCache.remove(id);
                        bitmap.recycle();
                        bitmap = null;
                    } else {
                        cachedBitmap.mBitmap = bitmap;
                    }
                } else {
                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
                cachedBitmap.mLoading = false;
                return bitmap;
            }
        }
    }
}
