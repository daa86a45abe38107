/*
 * Stand-in for the GPU: a Robolectric shadow of GLES20 that replaces Robolectric's own. It hands
 * out texture, shader and program names and uniform and attribute locations, and records what each
 * frame does: the clear colour, and for each draw call the bound texture, uColor, uMvpMatrix and
 * the vertex positions. It rasterises nothing; the GL calls it does not shadow stay no-ops.
 */
package se.valtevex.themes.steampunk;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowRecordingGLES20 {

    /** One glDrawArrays call and the state it drew with. */
    public static class Draw {
        public int texture;
        public float[] color;
        public float[] mvpMatrix;
        public float[] positions;
    }

    /** What happened from one glClear to the next. */
    public static class Frame {
        public float[] clearColor;
        public final List<Draw> draws = new ArrayList<Draw>();
    }

    public static final List<Frame> frames = new ArrayList<Frame>();
    public static final List<Integer> deletedTextures = new ArrayList<Integer>();

    private static final List<String> sLocations = new ArrayList<String>();
    private static final Map<String, float[]> sUniforms = new HashMap<String, float[]>();
    private static final Map<String, float[]> sAttributes = new HashMap<String, float[]>();
    private static int sNames = 0;
    private static float[] sClearColor = new float[4];
    private static int sTexture = 0;

    /** Robolectric resets only its own shadows, so a test that reads the records calls this first. */
    public static void reset() {
        frames.clear();
        deletedTextures.clear();
        sLocations.clear();
        sUniforms.clear();
        sAttributes.clear();
        sNames = 0;
        sClearColor = new float[4];
        sTexture = 0;
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) textures[offset + i] = ++sNames;
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) deletedTextures.add(textures[offset + i]);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return ++sNames;
    }

    @Implementation
    protected static int glCreateProgram() {
        return ++sNames;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return location(name);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return location(name);
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        sClearColor = new float[] { red, green, blue, alpha };
    }

    @Implementation
    protected static void glClear(int mask) {
        final Frame frame = new Frame();
        frame.clearColor = sClearColor;
        frames.add(frame);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        sTexture = texture;
    }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
        sUniforms.put(sLocations.get(location), new float[] { x, y, z, w });
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose,
            float[] value, int offset) {
        final float[] matrix = new float[16 * count];
        System.arraycopy(value, offset, matrix, 0, matrix.length);
        sUniforms.put(sLocations.get(location), matrix);
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized,
            int stride, Buffer ptr) {
        final FloatBuffer buffer = ((FloatBuffer) ptr).duplicate();
        final float[] values = new float[buffer.remaining()];
        buffer.get(values);
        sAttributes.put(sLocations.get(index), values);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        final Draw draw = new Draw();
        draw.texture = sTexture;
        draw.color = sUniforms.get("uColor");
        draw.mvpMatrix = sUniforms.get("uMvpMatrix");
        draw.positions = sAttributes.get("vPosition");
        frames.get(frames.size() - 1).draws.add(draw);
    }

    private static int location(String name) {
        if (!sLocations.contains(name)) sLocations.add(name);
        return sLocations.indexOf(name);
    }
}
