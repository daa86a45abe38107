/*
 * The scene that every engine's renderer draws: its size in pixels, its background colour and the
 * sprites in drawing order. The service sets these on the main thread and the renderers read them
 * on their GL threads, so every method synchronizes on the system.
 */
package se.valtevex.themes.steampunk;

import android.graphics.Color;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpriteSystem {

    private float mSceneWidth = 1;
    private float mSceneHeight = 1;
    private int mBackgroundColor = Color.BLACK;
    private List<Sprite> mSprites = new ArrayList<Sprite>();

    public synchronized float getSceneWidth() {
        return mSceneWidth;
    }

    public synchronized float getSceneHeight() {
        return mSceneHeight;
    }

    public synchronized void setSceneSize(float width, float height) {
        mSceneWidth = width;
        mSceneHeight = height;
    }

    public synchronized void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public synchronized void setSprites(List<Sprite> sprites) {
        mSprites = sprites;
    }

    /**
     * GL thread. Clears to the background colour and draws the sprites in list order, skipping those
     * whose texture is not in GL yet. The view is as wide as the matrix shows; a scene wider than
     * that scrolls across it from its left edge at offset 0 to its right edge at offset 1.
     */
    public synchronized void draw(TextureLibrary library, float[] mvpMatrix, GlProgram program,
            float xOffset) {
        GLES20.glClearColor(Color.red(mBackgroundColor) / 255f, Color.green(mBackgroundColor) / 255f,
                Color.blue(mBackgroundColor) / 255f, Color.alpha(mBackgroundColor) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUniformMatrix4fv(program.getMatrixHandle(), 1, false, mvpMatrix, 0);

        final float viewWidth = 2f / mvpMatrix[0];
        final float scroll = mSceneWidth <= viewWidth ? 0
                : (xOffset - 0.5f) * (mSceneWidth - viewWidth);
        for (Sprite sprite : mSprites) {
            final Texture texture = library.get(sprite.getResId());
            if (texture != null && texture.isLoaded()) {
                sprite.draw(texture, program, xOffset, mSceneWidth, mSceneHeight, scroll);
            }
        }
    }

    /**
     * Main thread. Marks the textures that no sprite uses for removal and adds each sprite's texture,
     * so that a library made after the bitmaps were loaded still gets them.
     */
    public synchronized void cleanUpTextures(TextureLibrary library) {
        final Set<Integer> resIds = new HashSet<Integer>();
        for (Sprite sprite : mSprites) resIds.add(sprite.getResId());
        library.markUnused(resIds);
        for (int resId : resIds) library.add(new Texture(resId));
    }
}
