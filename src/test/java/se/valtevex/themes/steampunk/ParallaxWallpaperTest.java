/*
 * End-to-end Robolectric tests of the wallpaper service, its engines and their frames. AsyncTask
 * work goes to a PausedExecutorService, so bitmap loading runs only when a test calls runAll or
 * load(). GLES20 calls go to ShadowRecordingGLES20, whose per-frame records the asserts read.
 * frameAt sets the home-screen offset and renders one frame; drawn maps each draw's bound texture
 * back to a drawable name. The tests cover the preload sprite, caching across engines and
 * services, orientation changes, parallax scrolling, draw order and colours, screenshots and
 * destroyed engines.
 */
package se.valtevex.themes.steampunk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The service, its engines and their frames, as Android runs them: the GL thread's part is done
 * by hand and the loading tasks run when the test says.
 */
@RunWith(RobolectricTestRunner.class)
public class ParallaxWallpaperTest {

    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;

    /**
     * Tasks queue here until runAll, which lets a test look at the scene between loading steps.
     */
    private final PausedExecutorService mExecutor = new PausedExecutorService();
    private ParallaxWallpaper mService;
    private ParallaxWallpaper.ParallaxEngine mEngine;
    private GLSurfaceView.Renderer mRenderer;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(mExecutor);
        // The recording shadow's lists are static and survive between tests, so they are emptied
        // before each test.
        ShadowRecordingGLES20.reset();
    }

    private void start() {
        mService = Robolectric.setupService(ParallaxWallpaper.class);
        mEngine = WallpaperStart.createEngine(mService);
        mRenderer = WallpaperStart.startSurface(mEngine, WIDTH, HEIGHT);
    }

    /** Runs the queued loading tasks and delivers their results, until none is left. */
    private void load() {
        // Delivering a result on the main looper can queue another task, so the loop runs until
        // the executor is empty.
        do {
            mExecutor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (mExecutor.hasQueuedTasks());
    }

    private ShadowRecordingGLES20.Frame frameAt(float xOffset) {
        mEngine.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
        return WallpaperStart.frame(mRenderer);
    }

    private List<String> drawn(ShadowRecordingGLES20.Frame frame) {
        List<String> names = new ArrayList<String>();
        for (ShadowRecordingGLES20.Draw draw : frame.draws) {
            names.add(WallpaperStart.drawableName(mEngine, draw.texture));
        }
        return names;
    }

    private ShadowRecordingGLES20.Draw find(ShadowRecordingGLES20.Frame frame, String name) {
        // indexOf gives -1 for a name that was not drawn, so get throws and the test fails there.
        return frame.draws.get(drawn(frame).indexOf(name));
    }

    private float left(ShadowRecordingGLES20.Frame frame, String name) {
        // Element 0 of surfaceRect is the left edge, in surface pixels.
        return WallpaperStart.surfaceRect(find(frame, name), WIDTH, HEIGHT)[0];
    }

    @Test
    public void showsThePreloadSpriteUntilTheRegularBatchCompletes() {
        start();
        // No task has run and no texture is loaded, and SpriteSystem.draw skips sprites whose
        // texture is not loaded, so the frame has no draws.
        assertTrue(drawn(frameAt(0)).isEmpty());

        // A single run of the queued tasks plus an idle gives only the preload sprite.
        mExecutor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowRecordingGLES20.Frame preload = frameAt(0);
        assertEquals(Arrays.asList("preload_background4"), drawn(preload));
        // Drawn four times its size, it covers the scene.
        float[] rect = WallpaperStart.surfaceRect(preload.draws.get(0), WIDTH, HEIGHT);
        assertEquals(WIDTH * 2, rect[2] - rect[0], 0.5f);
        assertEquals(HEIGHT, rect[3] - rect[1], 0.5f);

        // A cancelled batch and a stale one change nothing.
        Object tag = ReflectionHelpers.getField(mService, "mBatchTag");
        // The batch is marked cancelled although its tag is current.
        mService.bitmapBatchLoaded(new SparseArray<Bitmap>(), tag, true);
        // This batch is not cancelled, but it carries a tag the service never issued.
        mService.bitmapBatchLoaded(new SparseArray<Bitmap>(), new Object(), false);
        assertEquals(Arrays.asList("preload_background4"), drawn(frameAt(0)));

        // Once the rest loads, all 31 scene sprites replace the preload sprite, and the only
        // texture deleted is the preload's own, which is now unused.
        load();
        List<String> regular = drawn(frameAt(0));
        assertEquals(31, regular.size());
        assertFalse(regular.contains("preload_background4"));
        assertEquals(Arrays.asList(preload.draws.get(0).texture),
                ShadowRecordingGLES20.deletedTextures);
    }

    @Test
    public void withTheBitmapsCachedNewEnginesAndServicesDrawEverySpriteAtOnce() {
        start();
        load();
        // A second engine on the same service draws every sprite in its first frame with no
        // loading step, because the bitmaps are already cached.
        mEngine = WallpaperStart.createEngine(mService);
        mRenderer = WallpaperStart.startSurface(mEngine, WIDTH, HEIGHT);
        assertEquals(31, frameAt(0).draws.size());

        // start() creates a new service; nothing is queued and every sprite is drawn at once.
        start();
        assertFalse(mExecutor.hasQueuedTasks());
        assertEquals(31, frameAt(0).draws.size());
    }

    @Test
    public void anOrientationChangeParsesTheSceneAgain() {
        start();
        load();
        // A configuration change with the same orientation leaves all 31 sprites drawn without any
        // loading.
        mService.onConfigurationChanged(mService.getResources().getConfiguration());
        assertEquals(31, frameAt(0).draws.size());

        RuntimeEnvironment.setQualifiers("+land");
        mService.onConfigurationChanged(mService.getResources().getConfiguration());
        // Bitmaps are cached per orientation, so the scene loads again.
        assertTrue(frameAt(0).draws.isEmpty());
        load();
        assertEquals(31, frameAt(0).draws.size());
    }

    @Test
    public void offsetsScrollNearerSpritesFurtherAndPreviewStaysCentred() {
        start();
        load();
        ShadowRecordingGLES20.Frame first = frameAt(0);
        ShadowRecordingGLES20.Frame centre = frameAt(0.5f);
        ShadowRecordingGLES20.Frame last = frameAt(1);

        // The 720 x 640 scene shows 360 units wide, 3 pixels each; depth 0 scrolls the rest.
        assertEquals(0, left(first, "foreground"), 0.5f);
        assertEquals(-WIDTH, left(last, "foreground"), 0.5f);
        // cog_05 at depth 240 moves 720 / (720 + 240) as far.
        assertEquals(WIDTH * 0.75f, left(first, "cog_05") - left(last, "cog_05"), 0.5f);

        ((ShadowWallpaperEngine) Shadow.extract(mEngine)).setPreview(true);
        // In preview mode, a frame at offset 0 has exactly the vertex positions of the frame at
        // offset 0.5, draw by draw.
        ShadowRecordingGLES20.Frame preview = frameAt(0);
        for (int i = 0; i < centre.draws.size(); i++) {
            assertArrayEquals(centre.draws.get(i).positions, preview.draws.get(i).positions, 0);
        }
    }

    @Test
    public void aFrameClearsToTheBackgroundAndDrawsFarToNear() {
        start();
        load();
        ShadowRecordingGLES20.Frame frame = frameAt(0);

        // The clear colour is the parsed 0xFF1E140C split into channels.
        assertArrayEquals(new float[] { 0x1E / 255f, 0x14 / 255f, 0x0C / 255f, 1 },
                frame.clearColor, 0.001f);
        List<String> names = drawn(frame);
        assertEquals("background_tiled", names.get(0));
        assertEquals("foreground", names.get(names.size() - 1));
        // Draws follow OrderByZ, farthest first, so a shadow lies farther back than its cog and
        // cog_05 farther back than cog_01.
        assertTrue(names.indexOf("cog_01_shadow") < names.indexOf("cog_01"));
        assertTrue(names.indexOf("cog_05") < names.indexOf("cog_01"));

        // The background repeats 11.25 times across the scene, and its top is farther than its
        // bottom, so it is sheared.
        float[] background = find(frame, "background_tiled").positions;
        // Positions hold x,y pairs for the top-left, top-right, bottom-left and bottom-right
        // corners; [2]-[0] is the top edge's width and [5]-[1] the height.
        assertEquals(64 * 11.25f, background[2] - background[0], 0.01f);
        assertEquals(64 * 10f, background[5] - background[1], 0.01f);
        // The top-left x [0] and the bottom-left x [4] differ because the top and bottom edges are
        // at different depths.
        assertNotEquals(background[0], background[4], 1);

        // The shadow's alpha comes from its ARGB colour; with no animation on it, nothing else
        // scales that alpha.
        assertArrayEquals(new float[] { 1, 1, 1, 0x99 / 255f }, find(frame, "cog_01_shadow").color,
                0.001f);
        assertArrayEquals(new float[] { 1, 1, 1, 1 }, find(frame, "cog_01").color, 0);
    }

    @Test
    public void aScreenshotSavesTheNextFrame() throws IOException {
        start();
        load();
        Application app = RuntimeEnvironment.getApplication();
        ((ParallaxRenderer) mRenderer).takeScreenshot(app);
        frameAt(0);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the size is read, without decoding the pixels, and the test checks that it matches
        // the surface.
        bounds.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(new File(app.getFilesDir(), "screenshot.png"))) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        assertEquals(WIDTH, bounds.outWidth);
        assertEquals(HEIGHT, bounds.outHeight);
    }

    @Test
    public void aDestroyedEngineGetsNoMoreCallbacks() {
        start();
        load();
        mEngine.onDestroy();
        // Had the engine still been registered, the empty scene shown while the landscape
        // bitmaps load would have marked all its textures for removal.
        RuntimeEnvironment.setQualifiers("+land");
        mService.onConfigurationChanged(mService.getResources().getConfiguration());
        // A frame is rendered directly, without setting an offset, so the asserts see whatever the
        // service changed after the engine was destroyed.
        mRenderer.onDrawFrame(null);
        assertTrue(ShadowRecordingGLES20.deletedTextures.isEmpty());
    }
}
