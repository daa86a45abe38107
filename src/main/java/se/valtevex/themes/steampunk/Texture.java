package se.valtevex.themes.steampunk;

/**
 * One bitmap's texture. The GL texture name and size are valid only while the texture is loaded.
 */
public class Texture {

    private final int mResId;
    private int mName = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private boolean mLoaded = false;
    /**
     * Set when no sprite uses the texture any more; the next unload deletes it.
     */
    private boolean mMarkedForRemoval = false;

    public Texture(int resId) {
        mResId = resId;
    }

    public int getResId() {
        return mResId;
    }

    public int getName() {
        return mName;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public boolean isMarkedForRemoval() {
        return mMarkedForRemoval;
    }

    public void setMarkedForRemoval(boolean markedForRemoval) {
        mMarkedForRemoval = markedForRemoval;
    }

    public void setLoaded(int name, int width, int height) {
        mName = name;
        mWidth = width;
        mHeight = height;
        mLoaded = true;
    }

    public void setUnloaded() {
        mName = 0;
        mLoaded = false;
    }
}
