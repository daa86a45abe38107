/*
 * One image of the scene: a bitmap whose top-left corner stands at (x, y) in scene pixels, repeated
 * repeatX by repeatY times, tinted by an ARGB colour and placed at a depth. A single z gives the
 * whole sprite one depth; topZ and bottomZ give its top and bottom edges depths of their own. The
 * onOffsetChanging animation is played by the home-screen offset: offset 0 is its start and offset 1
 * its end.
 */
package se.valtevex.themes.steampunk;

import android.graphics.Color;
import android.opengl.GLES20;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Comparator;

public class Sprite {

    private int mResId = 0;
    private float mX = 0;
    private float mY = 0;
    private float mRepeatX = 1;
    private float mRepeatY = 1;
    private int mColor = Color.WHITE;
    private float mDensity = 1;
    private float mTopZ = 0;
    private float mBottomZ = 0;
    private Animation mOnOffsetChangingAnimation = null;

    private final Transformation mTransformation = new Transformation();
    /**
     * The quad's corners, top left, top right, bottom left and bottom right, for a triangle strip.
     */
    private final float[] mCorners = new float[8];
    private final FloatBuffer mVertices = createFloatBuffer();
    private final FloatBuffer mTexCoords = createFloatBuffer();

    public Sprite() {
        setRepeat(1, 1);
    }

    public int getResId() {
        return mResId;
    }

    public void setResId(int resId) {
        mResId = resId;
    }

    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * The texture coordinates run to the repeat counts, so the texture repeats across the quad.
     */
    public void setRepeat(float repeatX, float repeatY) {
        mRepeatX = repeatX;
        mRepeatY = repeatY;
        mTexCoords.put(new float[] { 0, 0, repeatX, 0, 0, repeatY, repeatX, repeatY }).position(0);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setDensity(float density) {
        mDensity = density;
    }

    public void setZ(float z) {
        mTopZ = z;
        mBottomZ = z;
    }

    public void setTopZ(float topZ) {
        mTopZ = topZ;
    }

    public void setBottomZ(float bottomZ) {
        mBottomZ = bottomZ;
    }

    /**
     * A range counts as the mean of its two depths.
     */
    public float getZ() {
        return (mTopZ + mBottomZ) / 2f;
    }

    public void setOnOffsetChangingAnimation(Animation animation) {
        mOnOffsetChangingAnimation = animation;
        // Played by the offset, not the clock: time 0 is offset 0.
        animation.setStartTime(0);
    }

    /**
     * Draws the sprite with the program's handles; the caller has set the matrix. scroll is the
     * parallax shift of depth 0; a corner at depth z shifts by scroll * W / (W + z), so farther
     * corners move less.
     */
    public void draw(Texture texture, GlProgram program, float xOffset, float sceneWidth,
            float sceneHeight, float scroll) {
        final float width = texture.getWidth() * mRepeatX;
        final float height = texture.getHeight() * mRepeatY;
        final float[] corners = mCorners;
        corners[0] = 0;     corners[1] = 0;
        corners[2] = width; corners[3] = 0;
        corners[4] = 0;     corners[5] = height;
        corners[6] = width; corners[7] = height;

        float alpha = Color.alpha(mColor) / 255f;
        final Animation animation = mOnOffsetChangingAnimation;
        if (animation != null) {
            // Pivots given relative to the sprite resolve against the quad's size.
            animation.initialize((int) width, (int) height, (int) sceneWidth, (int) sceneHeight);
            mTransformation.clear();
            animation.getTransformation((long) (xOffset * animation.getDuration()), mTransformation);
            mTransformation.getMatrix().mapPoints(corners);
            alpha *= mTransformation.getAlpha();
        }

        for (int i = 0; i < 4; i++) {
            final float z = i < 2 ? mTopZ : mBottomZ;
            mVertices.put(2 * i,
                    corners[2 * i] + mX - sceneWidth / 2f - scroll * sceneWidth / (sceneWidth + z));
            mVertices.put(2 * i + 1, corners[2 * i + 1] + mY - sceneHeight / 2f);
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getName());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                mRepeatX == 1 ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                mRepeatY == 1 ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT);
        GLES20.glUniform4f(program.getColorHandle(), Color.red(mColor) / 255f,
                Color.green(mColor) / 255f, Color.blue(mColor) / 255f, alpha);
        GLES20.glVertexAttribPointer(program.getVertexHandle(), 2, GLES20.GL_FLOAT, false, 0,
                mVertices);
        GLES20.glEnableVertexAttribArray(program.getVertexHandle());
        GLES20.glVertexAttribPointer(program.getUvHandle(), 2, GLES20.GL_FLOAT, false, 0,
                mTexCoords);
        GLES20.glEnableVertexAttribArray(program.getUvHandle());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static FloatBuffer createFloatBuffer() {
        return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Farthest first, so that nearer sprites draw over farther ones.
     */
    public static class OrderByZ implements Comparator<Sprite> {
        @Override
        public int compare(Sprite lhs, Sprite rhs) {
            return Float.compare(rhs.getZ(), lhs.getZ());
        }
    }
}
