package io.qualetor.otgcamera.camera;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An external (SurfaceTexture) texture that holds camera or decoder frames, drawn as a quad into
 * a viewport of the current surface. Every call runs on the render thread.
 */
public class USBCameraTexture {

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    /** The quad as a triangle strip: bottom left, bottom right, top left, top right. */
    private static final FloatBuffer sVertices = toFloatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    private static final FloatBuffer sWholeTexture = textureBoxToFloatBuffer(new RectF(0, 0, 1, 1));

    private static int sProgram;
    private static int sPositionLocation;
    private static int sTexCoordLocation;

    private final int mTextureId;
    private final int[] mViewport = new int[4];
    private FloatBuffer mTexRect;

    /** Compiles the shader program once per GL context. */
    public static void initialize() {
        if (sProgram != 0) {
            return;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        sPositionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        sTexCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
        sProgram = program;
    }

    public static void initializeDrawContext() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    /**
     * Texture coordinates of a box of the frame, in the order of the quad's vertices. The box is
     * in frame fractions with top 0 at the frame's first row, e.g. (0.5, 0, 1, 1) is its right half.
     */
    public static FloatBuffer textureBoxToFloatBuffer(RectF box) {
        return toFloatBuffer(new float[]{
                box.left, box.bottom, box.right, box.bottom, box.left, box.top, box.right, box.top});
    }

    public USBCameraTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTextureId = ids[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public int getTextureId() {
        return mTextureId;
    }

    public void setViewport(int x, int y, int width, int height) {
        mViewport[0] = x;
        mViewport[1] = y;
        mViewport[2] = width;
        mViewport[3] = height;
    }

    /** The part of the frame to draw, from textureBoxToFloatBuffer; null draws the whole frame. */
    public void setTexRect(FloatBuffer texRect) {
        mTexRect = texRect;
    }

    public void draw() {
        GLES20.glViewport(mViewport[0], mViewport[1], mViewport[2], mViewport[3]);
        GLES20.glUseProgram(sProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glVertexAttribPointer(sPositionLocation, 2, GLES20.GL_FLOAT, false, 0, sVertices);
        GLES20.glEnableVertexAttribArray(sPositionLocation);
        GLES20.glVertexAttribPointer(sTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0,
                mTexRect != null ? mTexRect : sWholeTexture);
        GLES20.glEnableVertexAttribArray(sTexCoordLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Draws the frame at (x + width) by (y + height) pixels into an offscreen buffer and reads the
     * rectangle (x, y, width, height) of it back, first row on top.
     */
    public Bitmap getBitmap(int x, int y, int width, int height) {
        int[] ids = new int[2];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glGenTextures(1, ids, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[1]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, x + width, y + height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, ids[1], 0);

        int[] viewport = mViewport.clone();
        FloatBuffer texRect = mTexRect;
        // Drawn upside down, so that glReadPixels, which starts at the bottom row, gives the
        // frame's first row first.
        setTexRect(textureBoxToFloatBuffer(new RectF(0, 1, 1, 0)));
        setViewport(0, 0, x + width, y + height);
        draw();
        setTexRect(texRect);
        setViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, ids, 0);
        GLES20.glDeleteTextures(1, ids, 1);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
