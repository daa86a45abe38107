/*
 * One engine's textures, keyed by resource id. The main thread adds textures and marks unused ones
 * for removal; the GL thread uploads the bitmaps that the BitmapManager holds and deletes what is
 * marked. Every method synchronizes on the library, so the two threads see one state.
 */
package se.valtevex.themes.steampunk;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.SparseArray;

import java.util.Set;

public class TextureLibrary {

    private final BitmapManager mBitmapManager;
    private final SparseArray<Texture> mTextures = new SparseArray<Texture>();

    public TextureLibrary(BitmapManager bitmapManager) {
        mBitmapManager = bitmapManager;
    }

    /**
     * Keeps the texture already held for the same resource id, if any.
     */
    public synchronized void add(Texture texture) {
        if (mTextures.get(texture.getResId()) == null) {
            mTextures.put(texture.getResId(), texture);
        }
    }

    public synchronized Texture get(int resId) {
        return mTextures.get(resId);
    }

    /**
     * Marks every texture whose id is not in usedResIds for removal, and keeps the others.
     */
    public synchronized void markUnused(Set<Integer> usedResIds) {
        for (int i = 0; i < mTextures.size(); i++) {
            mTextures.valueAt(i).setMarkedForRemoval(!usedResIds.contains(mTextures.keyAt(i)));
        }
    }

    /**
     * GL thread. Uploads each texture not in GL yet whose bitmap is cached; the others stay pending.
     */
    public synchronized void loadTextures() {
        for (int i = 0; i < mTextures.size(); i++) {
            final Texture texture = mTextures.valueAt(i);
            if (texture.isLoaded()) continue;
            final Bitmap bitmap = mBitmapManager.get(texture.getResId());
            if (bitmap == null) continue;

            final int[] names = new int[1];
            GLES20.glGenTextures(1, names, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, names[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            texture.setLoaded(names[0], bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * GL thread. Deletes the textures marked for removal and drops them from the library.
     */
    public synchronized void unloadTextures() {
        for (int i = mTextures.size() - 1; i >= 0; i--) {
            final Texture texture = mTextures.valueAt(i);
            if (!texture.isMarkedForRemoval()) continue;
            if (texture.isLoaded()) {
                GLES20.glDeleteTextures(1, new int[] { texture.getName() }, 0);
                texture.setUnloaded();
            }
            mTextures.removeAt(i);
        }
    }

    /**
     * A new GL context holds none of the old textures, so each is uploaded again on the next load.
     */
    public synchronized void reloadAllTextures() {
        for (int i = 0; i < mTextures.size(); i++) {
            mTextures.valueAt(i).setUnloaded();
        }
    }
}
