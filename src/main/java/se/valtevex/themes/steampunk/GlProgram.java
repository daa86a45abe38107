/*
 * Builds the one shader program used for drawing. The vertex shader transforms positions by an MVP
 * matrix and passes the texture coordinates and a uniform color through. The fragment shader
 * multiplies the sampled texel by that color in premultiplied form. The constructor compiles,
 * links and binds the program, then caches the locations callers need for the matrix, color,
 * vertex and texture-coordinate attributes and sampler. Every GLES20 call here needs a current
 * OpenGL ES 2.0 context on the calling thread, so construction belongs on the render thread.
 */
package se.valtevex.themes.steampunk;

import android.opengl.GLES20;
import android.opengl.GLU;

public class GlProgram {
    private static final String VERTEX_SHADER_CODE =
            "uniform mat4 uMvpMatrix;" +
                    "uniform vec4 uColor;" +
                    "varying vec4 aColor;" +
                    "attribute vec4 vPosition;" +
                    "attribute vec2 aTexCoord;" +
                    "varying vec2 vTexCoord;" +
                    "void main() {" +
                    "gl_Position = uMvpMatrix * vPosition;" +
                    "vTexCoord = aTexCoord;" +
                    "aColor = uColor;" +
                    "}";
    /**
     * Premultiplies the tint: a color of (1, 0.5, 0, 0.5) becomes (0.5, 0.25, 0, 0.5) before being
     * multiplied component-wise with the texel.
     */
    private static final String FRAGMENT_SHADER_CODE =
            "precision mediump float;" +

                    "varying vec2 vTexCoord;" +
                    "uniform sampler2D sTexture;" +
                    "varying vec4 aColor;" +

                    "void main() {" + // multiply everything with alpha to create premultiplied alpha
                    "gl_FragColor = vec4(aColor.rgb * aColor.a, aColor.a)" +
                    "* texture2D(sTexture, vTexCoord);" +
                    "}";
    private final int mProgram;
    private final int mMatrixHandle;
    private final int mColorHandle;
    private final int mVertexHandle;
    private final int mUvHandle;
    private final int mSamplerHandle;

    public GlProgram() {
        mProgram = createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);
        mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMvpMatrix");
        mColorHandle = GLES20.glGetUniformLocation(mProgram, "uColor");
        mVertexHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        mUvHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "sTexture");

        // A single check after all five lookups reports any pending GL error under one label.
        checkGlError("glGetUniformLocation/glGetAttribLocation");
    }

    public int getProgram() {
        return mProgram;
    }

    public int getMatrixHandle() {
        return mMatrixHandle;
    }

    public int getColorHandle() {
        return mColorHandle;
    }

    public int getVertexHandle() {
        return mVertexHandle;
    }

    public int getUvHandle() {
        return mUvHandle;
    }

    public int getSamplerHandle() {
        return mSamplerHandle;
    }

    /**
     * Throws with the operation name, numeric code and GLU description when a GL error flag is
     * pending. glGetError reads one flag per call, so other pending errors stay set.
     */
    public static void checkGlError(String glOperation) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            final String errorMsg = glOperation + ": glError " + error + " " + GLU.gluErrorString(error);
            throw new RuntimeException(errorMsg);
        }
    }

    private static int createProgram(String vertexShader, String fragmentShader) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

        final int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vs);
        GLES20.glAttachShader(p, fs);
        GLES20.glLinkProgram(p);
        checkGlError("glLinkProgram");
        // Leaves the new program bound as the current program once the constructor returns.
        GLES20.glUseProgram(p);
        checkGlError("glUseProgram");

        return p;
    }

    private static int loadShader(int type, String shaderCode){
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        return shader;
    }
}
