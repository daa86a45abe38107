/*
 * Renders the sprite scene with OpenGL ES 2.0 on the thread that calls these callbacks.
 * onSurfaceCreated sets up blending, builds the shader program and reloads textures.
 * onSurfaceChanged, and any change in scene size, rebuild the combined projection-view matrix.
 * onDrawFrame syncs textures and has the sprite system draw at the latest horizontal offset.
 * setXOffset and takeScreenshot are called from elsewhere and only set fields that the next frame
 * reads.
 */
package se.valtevex.themes.steampunk;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws sprites on a surface.
 */
public class ParallaxRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "ParallaxRenderer";
    private static final boolean DEBUG = false;

    /**
     * True means no screenshot is pending. takeScreenshot clears it, and the next drawn frame
     * saves an image and sets it back. Volatile and written after the context, so a frame that
     * sees it cleared also sees the context.
     */
    private volatile boolean mScreenshotTaken = true;
    private Context mScreenshotContext = null;

    private final float[] mMVPMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];

    private GlProgram mProgram = null;
    /**
     * Volatile because setXOffset writes it from the engine while the rendering thread reads it.
     */
    private volatile float mXOffset = 0;
    private double mAverageDrawingTime = 0;

    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    /**
     * The scene size last used for the matrices; onDrawFrame compares the sprite system's size
     * against it.
     */
    private float mSceneWidth = 1;
    private float mSceneHeight = 1;

    private final SpriteSystem mSpriteSystem;
    private final TextureLibrary mTextureLibrary;

    public ParallaxRenderer(SpriteSystem spriteSystem, TextureLibrary textureLibrary) {
        mSpriteSystem = spriteSystem;
        mTextureLibrary = textureLibrary;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Update scene.
        final float newSceneWidth = mSpriteSystem.getSceneWidth();
        final float newSceneHeight = mSpriteSystem.getSceneHeight();
        // Rebuilds the matrices only when the scene size has changed since the last frame, for
        // example after the configuration is reloaded.
        if (newSceneWidth != mSceneWidth || newSceneHeight != mSceneHeight) {
            mSceneWidth = newSceneWidth;
            mSceneHeight = newSceneHeight;
            updateView();
        }

        // Textures are unloaded and then loaded on every frame here, because GL calls need the
        // rendering thread's current context.
        mTextureLibrary.unloadTextures();
        mTextureLibrary.loadTextures();

        mSpriteSystem.draw(mTextureLibrary, mMVPMatrix, mProgram, mXOffset);

        // The pixels are read after drawing, so the capture contains this frame.
        if (!mScreenshotTaken) {
            Bitmap b = createBitmapScreenshot();
            saveBitmap("screenshot.png", b);
            mScreenshotTaken = true;
            mScreenshotContext = null;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        updateView();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE with ONE_MINUS_SRC_ALPHA is the blend for textures whose colours are already
        // multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        mProgram = new GlProgram();
        GLES20.glUniform1i(mProgram.getSamplerHandle(), 0);  // Texture unit 0.
        // A newly created surface comes with a new GL context, so the library's textures are
        // created again.
        mTextureLibrary.reloadAllTextures();
    }

    public void cleanUpTextures() {
        mSpriteSystem.cleanUpTextures(mTextureLibrary);
    }

    public void setXOffset(float xOffset) {
        mXOffset = xOffset;
    }

    public void takeScreenshot(Context context) {
        mScreenshotContext = context;
        mScreenshotTaken = false;
    }

    private void updateView() {
        // Uses the smaller scene-to-surface ratio, so the scene fills the surface on one axis. For
        // a 1000 by 800 scene on a 500 by 1000 surface the ratios are 2 and 0.8. Using 0.8, the
        // view spans 400 by 800 scene units: the full height and part of the width.
        float ratio = Math.min(
            mSpriteSystem.getSceneWidth() / mSurfaceWidth,
            mSpriteSystem.getSceneHeight() / mSurfaceHeight);
        float widthHalf = mSurfaceWidth * ratio / 2f;
        float heightHalf = mSurfaceHeight * ratio / 2f;

        // Projection matrix.
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        Matrix.orthoM(mProjectionMatrix, 0, -widthHalf, widthHalf, -heightHalf, heightHalf, 0, 1f);

        // Create a matrix for the camera position.
        Matrix.setLookAtM(mViewMatrix, 0, 0f, 0f, -1f, 0f, 0f, 0f, 0f, -1f, 0f);

        // Create the MVP matrix by multiplying the projection matrix with the view matrix.
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
    }

    private Bitmap createBitmapScreenshot() {
        int screenshotSize = mSurfaceWidth * mSurfaceHeight;
        ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
        bb.order(ByteOrder.nativeOrder());
        // Rows come back bottom row first, with four bytes per pixel in the order R, G, B, A.
        GLES20.glReadPixels(0, 0, mSurfaceWidth, mSurfaceHeight,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
        int pixelsBuffer[] = new int[screenshotSize];
        bb.asIntBuffer().get(pixelsBuffer);
        for(int i = 0; i < screenshotSize; i++) {
            // On a little-endian device each native-order int holds A, B, G, R from high byte to
            // low. Swapping the lowest and third bytes gives the A, R, G, B layout that Bitmap
            // expects.
            pixelsBuffer[i] =
                ((pixelsBuffer[i] & 0xff) << 16) |
                ((pixelsBuffer[i] & 0xff0000) >> 16) |
                (pixelsBuffer[i] & 0xff00ff00);
        }

        Bitmap bitmap = Bitmap.createBitmap(mSurfaceWidth, mSurfaceHeight, Bitmap.Config.ARGB_8888);
        // Starting at the last row with a negative stride writes GL's bottom row to the bitmap's
        // top, which turns the image upright.
        bitmap.setPixels(pixelsBuffer,
                screenshotSize - mSurfaceWidth, -mSurfaceWidth,
                0, 0, mSurfaceWidth, mSurfaceHeight);
        return bitmap;
    }

    private void saveBitmap(String filename, Bitmap bitmap) {
        if (mScreenshotContext == null || bitmap == null) return;
        FileOutputStream out = null;
        try {
            // Writes into the app's private files directory, replacing any earlier screenshot with
            // the same name.
            out = mScreenshotContext.openFileOutput(filename, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
