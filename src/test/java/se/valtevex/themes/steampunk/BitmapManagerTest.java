/*
 * Robolectric tests of BitmapManager in which the test class is itself the listener: it records
 * every bitmapLoaded id in order and each batch with its cancelled flag, and checks that the tag
 * given to loadBatch comes back in every callback. runLoading drives the loading by idling the
 * main looper until the manager reports that it is done, so posted callbacks are delivered before
 * the asserts run. The tests cover cache hits, stopping mid-batch, a listener removing itself,
 * orientation-specific keys, and decoding at a target density under a cache size limit.
 */
package se.valtevex.themes.steampunk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapManagerTest implements BitmapManagerListener {

    /**
     * The tests compare this set with a HashSet of mLoaded, so they check which ids loaded but not
     * the order or how often.
     */
    private static final Set<Integer> COGS =
            new HashSet<Integer>(Arrays.asList(R.drawable.cog_01, R.drawable.cog_02));

    private final List<Integer> mLoaded = new ArrayList<Integer>();
    /**
     * mBatches and mCancelled grow together, so index i in each describes the same batch callback.
     */
    private final List<SparseArray<Bitmap>> mBatches = new ArrayList<SparseArray<Bitmap>>();
    private final List<Boolean> mCancelled = new ArrayList<Boolean>();
    /**
     * A single object, so assertSame in the callbacks proves the tag is passed through unchanged.
     */
    private final Object mTag = new Object();
    /**
     * When set, the first bitmapLoaded stops all loading on this manager, which cancels a batch
     * while it is running.
     */
    private BitmapManager mStopOnFirstBitmap = null;

    @Override
    public void bitmapLoaded(int resourceId, Bitmap bitmap, Object tag) {
        assertSame(mTag, tag);
        mLoaded.add(resourceId);
        if (mStopOnFirstBitmap != null) mStopOnFirstBitmap.stopAllLoading();
    }

    @Override
    public void bitmapBatchLoaded(SparseArray<Bitmap> loadedBitmaps, Object tag, boolean cancelled) {
        assertSame(mTag, tag);
        mBatches.add(loadedBitmaps);
        mCancelled.add(cancelled);
    }

    private BitmapManager manager(int cacheSizeKb) {
        BitmapManager manager = new BitmapManager(RuntimeEnvironment.getApplication(), cacheSizeKb);
        manager.addListener(this);
        return manager;
    }

    /**
     * One idle may not be enough because loading can post further callbacks, so the loop repeats
     * until waitForLoadingToComplete(10) returns true.
     */
    private static void runLoading(BitmapManager manager) {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!manager.waitForLoadingToComplete(10));
    }

    @Test
    public void loadsABatchThenServesItFromTheCache() {
        BitmapManager manager = manager(4096);
        // Nothing is cached yet, so the first call returns no bitmaps and they arrive only through
        // the callbacks.
        assertEquals(0, manager.loadBatch(COGS, mTag).size());
        runLoading(manager);

        assertEquals(COGS, new HashSet<Integer>(mLoaded));
        assertEquals(1, mBatches.size());
        // Exactly one batch callback arrives, and it is not cancelled.
        assertEquals(Arrays.asList(false), mCancelled);
        assertEquals(200, mBatches.get(0).get(R.drawable.cog_01).getWidth());

        // The second call finds both cogs cached and returns them at once, so nothing is left to
        // wait for.
        assertEquals(2, manager.loadBatch(COGS, mTag).size());
        assertTrue(manager.waitForLoadingToComplete(0));
        assertSame(mBatches.get(0).get(R.drawable.cog_02), manager.get(R.drawable.cog_02));
    }

    @Test
    public void aBatchStoppedWhileLoadingReportsCancelled() {
        BitmapManager manager = manager(4096);
        mStopOnFirstBitmap = manager;
        manager.loadBatch(COGS, mTag);
        runLoading(manager);

        // The test checks only that the single batch callback is flagged cancelled, not how many
        // bitmaps arrived first.
        assertEquals(Arrays.asList(true), mCancelled);
    }

    @Test
    public void aListenerThatRemovesItselfLeavesTheOthersTheirCallbacks() {
        final BitmapManager manager = manager(4096);
        final List<Integer> removerLoaded = new ArrayList<Integer>();
        BitmapManagerListener remover = new BitmapManagerListener() {
            @Override
            public void bitmapLoaded(int resourceId, Bitmap bitmap, Object tag) {
                removerLoaded.add(resourceId);
                manager.removeListener(this);
            }

            @Override
            public void bitmapBatchLoaded(SparseArray<Bitmap> loadedBitmaps, Object tag, boolean cancelled) {
            }
        };
        // The test listener is removed and added again so that both listeners are registered, with
        // remover added first.
        manager.removeListener(this);
        manager.addListener(remover);
        manager.addListener(this);
        manager.loadBatch(COGS, mTag);
        runLoading(manager);

        // remover drops out after its first bitmap, while the test listener still sees every id
        // and the one batch, so a listener removing itself mid-dispatch costs the others nothing.
        assertEquals(1, removerLoaded.size());
        assertEquals(COGS, new HashSet<Integer>(mLoaded));
        assertEquals(1, mBatches.size());
    }

    @Test
    public void keysDifferPerOrientationUntilItIsIgnored() {
        BitmapManager manager = manager(4096);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        manager.put(R.drawable.cog_01, bitmap);
        // The bitmap was put under the starting orientation, so after the switch to landscape the
        // same id misses.
        RuntimeEnvironment.setQualifiers("+land");
        assertNull(manager.get(R.drawable.cog_01));

        // With orientation ignored, the bitmap put in landscape is still found after switching to
        // portrait, and getId returns the plain resource id.
        manager.setIgnoreOrientation(true);
        manager.put(R.drawable.cog_01, bitmap);
        RuntimeEnvironment.setQualifiers("+port");
        assertSame(bitmap, manager.get(R.drawable.cog_01));
        assertEquals(R.drawable.cog_01, manager.getId(R.drawable.cog_01));
    }

    @Test
    public void decodesAtTheTargetDensityAndSkipsBitmapsLargerThanTheCache() {
        // 200 x 200 at 480 dpi is 600 x 600: 1406 kB, more than a 1024 kB cache holds.
        BitmapManager manager = manager(1024);
        manager.loadBatch(COGS, mTag, 480);
        runLoading(manager);

        // cog_01 is missing from both the batch and the cache, while cog_02 fits and comes back
        // decoded 480 pixels wide.
        assertNull(mBatches.get(0).get(R.drawable.cog_01));
        assertEquals(480, mBatches.get(0).get(R.drawable.cog_02).getWidth());
        assertNull(manager.get(R.drawable.cog_01));
        assertNotNull(manager.get(R.drawable.cog_02));
    }
}
