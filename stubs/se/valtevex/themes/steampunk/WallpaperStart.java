/*
 * The start: does Android's part for a live wallpaper under Robolectric, and no more. It starts
 * ParallaxWallpaper, lets the main looper run until the scene's bitmaps are loaded, creates an
 * engine and makes it visible, then does the GL thread's part with the renderer that the engine
 * handed its GLSurfaceView: surface created, surface changed, and a frame for each home-screen
 * offset and one in preview. Each frame is printed from what the GPU stand-in recorded: the clear
 * colour, then every sprite drawn, in order, as its drawable's name, its rectangle on the surface
 * and its colour. Run it with
 *     mvn -q test -Dtest=WallpaperStart [-Dsurface.width=1080 -Dsurface.height=1920 -Doffsets=0,0.5,1]
 */
package se.valtevex.themes.steampunk;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

    @Test
    public void start() {
        final int width = Integer.getInteger("surface.width", 1080);
        final int height = Integer.getInteger("surface.height", 1920);
        final String[] offsets = System.getProperty("offsets", "0,0.5,1").split(",");

        final ServiceController<ParallaxWallpaper> service =
                Robolectric.buildService(ParallaxWallpaper.class).create();
        runUntilLoaded(service.get());
        final ParallaxWallpaper.ParallaxEngine engine = createEngine(service.get());
        final GLSurfaceView.Renderer renderer = startSurface(engine, width, height);

        for (String offset : offsets) {
            final float xOffset = Float.parseFloat(offset);
            engine.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
            print("offset " + offset, engine, frame(renderer), width, height);
        }
        ((ShadowWallpaperEngine) Shadow.extract(engine)).setPreview(true);
        engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
        print("preview", engine, frame(renderer), width, height);

        engine.onDestroy();
        service.destroy();
    }

    /**
     * Runs the main looper, which delivers the loading tasks' results, until no batch is loading.
     */
    static void runUntilLoaded(ParallaxWallpaper service) {
        final BitmapManager bitmaps =
                ((ParallaxApplicationContext) service.getApplicationContext()).getBitmapManager();
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!bitmaps.waitForLoadingToComplete(10));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ParallaxWallpaper.ParallaxEngine createEngine(ParallaxWallpaper service) {
        final ParallaxWallpaper.ParallaxEngine engine =
                (ParallaxWallpaper.ParallaxEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        return engine;
    }

    /**
     * The GL thread's first steps, with the renderer that the engine gave its view.
     */
    static GLSurfaceView.Renderer startSurface(ParallaxWallpaper.ParallaxEngine engine, int width,
            int height) {
        final GLSurfaceView.Renderer renderer =
                ReflectionHelpers.getField(engine.mSurfaceView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        return renderer;
    }

    static ShadowRecordingGLES20.Frame frame(GLSurfaceView.Renderer renderer) {
        renderer.onDrawFrame(null);
        return ShadowRecordingGLES20.frames.get(ShadowRecordingGLES20.frames.size() - 1);
    }

    /**
     * The bounds of a draw's vertices on the surface, in pixels from its top-left corner: left,
     * top, right, bottom.
     */
    static float[] surfaceRect(ShadowRecordingGLES20.Draw draw, int width, int height) {
        final float[] rect = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        final float[] m = draw.mvpMatrix;
        for (int i = 0; i < draw.positions.length; i += 2) {
            final float x = draw.positions[i];
            final float y = draw.positions[i + 1];
            final float w = m[3] * x + m[7] * y + m[15];
            final float px = ((m[0] * x + m[4] * y + m[12]) / w + 1) / 2 * width;
            final float py = (1 - (m[1] * x + m[5] * y + m[13]) / w) / 2 * height;
            rect[0] = Math.min(rect[0], px);
            rect[1] = Math.min(rect[1], py);
            rect[2] = Math.max(rect[2], px);
            rect[3] = Math.max(rect[3], py);
        }
        return rect;
    }

    /**
     * The drawable whose texture in the engine's library has the given GL name.
     */
    static String drawableName(ParallaxWallpaper.ParallaxEngine engine, int textureName) {
        final TextureLibrary library = ReflectionHelpers.getField(engine, "mTextureLibrary");
        for (java.lang.reflect.Field field : R.drawable.class.getFields()) {
            final Texture texture = library.get(ReflectionHelpers.getStaticField(field));
            if (texture != null && texture.isLoaded() && texture.getName() == textureName) {
                return field.getName();
            }
        }
        return "texture " + textureName;
    }

    private static void print(String title, ParallaxWallpaper.ParallaxEngine engine,
            ShadowRecordingGLES20.Frame frame, int width, int height) {
        System.out.println("frame, " + title + ": clear " + argb(frame.clearColor) + ", "
                + frame.draws.size() + " sprites");
        for (ShadowRecordingGLES20.Draw draw : frame.draws) {
            final float[] r = surfaceRect(draw, width, height);
            System.out.println(String.format(Locale.ROOT, "  %-20s [%7.1f, %7.1f, %7.1f, %7.1f] %s",
                    drawableName(engine, draw.texture), r[0], r[1], r[2], r[3], argb(draw.color)));
        }
    }

    private static String argb(float[] c) {
        return String.format(Locale.ROOT, "#%02X%02X%02X%02X", Math.round(c[3] * 255),
                Math.round(c[0] * 255), Math.round(c[1] * 255), Math.round(c[2] * 255));
    }
}
