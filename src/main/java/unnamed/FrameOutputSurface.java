package unnamed;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An offscreen target for a video decoder: the decoder renders into {@link #getSurface()}, the frame is
 * drawn with the {@link #getTextureRender() texture render} into a pbuffer of the output size, and
 * {@link #getBitmap()} reads it back. Owns its own EGL context, which is current on the creating thread.
 */
public class FrameOutputSurface extends EglSurfaceBase {

    private final int width;
    private final int height;

    private final DecoderSurface decoderSurface;
    private TextureRender textureRender;
    private ByteBuffer pixelBuffer;

    /**
     * Creates the EGL pbuffer of {@code width} x {@code height}, makes it current and prepares the
     * decoder's surface.
     */
    public FrameOutputSurface(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Bad output size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;

        setupEgl(EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, "unable to find RGBA8888 pbuffer EGL config");
        makeCurrent();

        textureRender = new TextureRender();
        textureRender.surfaceCreated();

        decoderSurface = new DecoderSurface(textureRender.getTextureId(), "FrameOutputSurface");

        pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    protected EGLSurface createEglSurface(EGLConfig config) {
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        EGLSurface pbuffer = EGL14.eglCreatePbufferSurface(eglDisplay, config, surfaceAttribs, 0);
        checkEglError("eglCreatePbufferSurface");
        return pbuffer;
    }

    /** The surface the decoder is configured with. */
    public Surface getSurface() {
        return decoderSurface.getSurface();
    }

    public TextureRender getTextureRender() {
        return textureRender;
    }

    /**
     * Waits until the decoder has delivered a new frame into the surface and latches it into the
     * texture.
     *
     * @throws RuntimeException when no frame arrives within 2.5 s
     */
    public void awaitNewImage() {
        decoderSurface.awaitFrame();
        checkGlError("before updateTexImage");
        decoderSurface.getSurfaceTexture().updateTexImage();
    }

    /**
     * Draws the latched frame into the pbuffer, with the viewport's lower left corner at
     * ({@code x}, {@code y}).
     */
    public void drawImage(int x, int y) {
        GLES20.glViewport(x, y, width, height);
        textureRender.drawFrame(decoderSurface.getSurfaceTexture());
    }

    /**
     * Reads the pbuffer into a new ARGB_8888 bitmap of the output size. GL rows run bottom up; the
     * texture render's transform decides which way up the picture lands.
     */
    public Bitmap getBitmap() {
        pixelBuffer.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        checkGlError("glReadPixels");
        pixelBuffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixelBuffer);
        return bitmap;
    }

    /**
     * Frees the EGL objects, the surface and the callback thread.
     */
    public void release() {
        releaseEgl();
        decoderSurface.release();
        textureRender = null;
    }

    /** Throws when GL reports an error since the last check. */
    static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Draws an external (decoder) texture on a full-viewport quad, turned by a rotation, then scaled and
     * optionally mirrored. Needs a current EGL context.
     */
    public static class TextureRender {

        private static final int FLOAT_SIZE_BYTES = 4;
        private static final int STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
        /** x, y, z, u, v of a triangle strip covering clip space. */
        private static final float[] QUAD = {
                -1.0f, -1.0f, 0, 0.f, 0.f,
                1.0f, -1.0f, 0, 1.f, 0.f,
                -1.0f, 1.0f, 0, 0.f, 1.f,
                1.0f, 1.0f, 0, 1.f, 1.f,
        };

        private static final String VERTEX_SHADER =
                "uniform mat4 uMVPMatrix;\n" +
                        "uniform mat4 uSTMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position = uMVPMatrix * aPosition;\n" +
                        "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                        "}\n";

        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform samplerExternalOES sTexture;\n" +
                        "void main() {\n" +
                        "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "}\n";

        private final FloatBuffer vertices;
        private final float[] mvpMatrix = new float[16];
        private final float[] stMatrix = new float[16];

        private int program;
        private int textureId = -12345;
        private int mvpMatrixHandle;
        private int stMatrixHandle;
        private int positionHandle;
        private int textureHandle;

        private float rotation;
        private float scaleX = 1f;
        private float scaleY = 1f;
        private boolean flipped;

        public TextureRender() {
            vertices = ByteBuffer.allocateDirect(QUAD.length * FLOAT_SIZE_BYTES)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertices.put(QUAD).position(0);
            Matrix.setIdentityM(stMatrix, 0);
        }

        public int getTextureId() {
            return textureId;
        }

        /** Mirrors the picture left to right. */
        public void setFlipped(boolean flipped) {
            this.flipped = flipped;
        }

        /** Rotation in degrees, counter-clockwise. */
        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        /** Scale of the quad; a negative value mirrors that axis. */
        public void setScale(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

        /** Draws the frame latched in {@code st} with this render's rotation, scale and flip. */
        public void drawFrame(SurfaceTexture st) {
            st.getTransformMatrix(stMatrix);
            Matrix.setIdentityM(mvpMatrix, 0);
            Matrix.rotateM(mvpMatrix, 0, rotation, 0f, 0f, 1f);
            Matrix.scaleM(mvpMatrix, 0, flipped ? -scaleX : scaleX, scaleY, 1f);
            draw(stMatrix, mvpMatrix);
        }

        /** Draws the external texture with the given texture and vertex transforms. */
        public void draw(float[] textureMatrix, float[] vertexMatrix) {
            checkGlError("onDrawFrame start");
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            GLES20.glUseProgram(program);
            checkGlError("glUseProgram");

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

            vertices.position(0);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, STRIDE_BYTES, vertices);
            GLES20.glEnableVertexAttribArray(positionHandle);

            vertices.position(3);
            GLES20.glVertexAttribPointer(textureHandle, 2, GLES20.GL_FLOAT, false, STRIDE_BYTES, vertices);
            GLES20.glEnableVertexAttribArray(textureHandle);

            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, vertexMatrix, 0);
            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, textureMatrix, 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");

            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glDisableVertexAttribArray(textureHandle);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            GLES20.glUseProgram(0);
        }

        /** Builds the program and the external texture; call with the EGL context current. */
        public void surfaceCreated() {
            program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            textureHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
            mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("glTexParameter");
        }

        /** Frees the program and the texture. */
        public void release() {
            if (program != 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
            if (textureId > 0) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = -12345;
            }
        }

        private static int createProgram(String vertexSource, String fragmentSource) {
            int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
            int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            int program = GLES20.glCreateProgram();
            if (program == 0) {
                throw new RuntimeException("glCreateProgram failed");
            }
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, pixelShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                String log = GLES20.glGetProgramInfoLog(program);
                GLES20.glDeleteProgram(program);
                throw new RuntimeException("Could not link program: " + log);
            }
            return program;
        }

        private static int loadShader(int shaderType, String source) {
            int shader = GLES20.glCreateShader(shaderType);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                String log = GLES20.glGetShaderInfoLog(shader);
                GLES20.glDeleteShader(shader);
                throw new RuntimeException("Could not compile shader " + shaderType + ": " + log);
            }
            return shader;
        }
    }
}
