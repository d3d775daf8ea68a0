/*
 * Draws a textured quad with OpenGL ES 2.0 and a selectable color filter, which can sample a
 * lookup-table bitmap on texture unit 3. useFilterProgram builds the shader program and caches its
 * attribute and uniform locations. prepare must then run before draw, which throws otherwise. draw
 * runs tasks queued by reloadFilter, builds the MVP matrix from the shared projection, the base
 * model matrix and the stored rotation, scale and translation, then draws the strip with the frame
 * texture on unit 0. setTexture and updateTexCoords crop the texture coordinates.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.f2bmp4.videoeditor.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL ES 2.0 rect with textures on it.
 */
public class FilterTextureRect extends BaseGlRect {

    /**
     * Static scratch matrix shared by all instances; draw overwrites it on every call.
     */
    private static float[] tmpMatrix = new float[16];
    private static FloatBuffer positionBuffer = createVertexBuffer();

    private int lookupTexture;
    private int mvpLocation = -1;
    private int positionLocation = -1;
    private int program = -1;
    private int textureId = -1;
    private int textureAlphaLocation = -1;
    private int filterTypeLocation;
    private int textureHeight = -1;
    private int textureWidth = -1;
    /**
     * Static, so whichever instance last ran initProgram sets this location for all of them.
     */
    private static int texCoordLocation = -1;
    private float rotationAngle = 0;
    private float rotationAxisX = 0;
    private float rotationAxisY = 0;
    private float rotationAxisZ = 1f;
    private float translateX = 0;
    private float translateY = 0;
    private float translateZ = 0;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private Bitmap lookupBitmap;
    private FloatBuffer texCoordBuffer;
    private boolean prepared;
    private Context context;

    public FilterTextureRect(Context context) {
        super();
        this.context = context;
        // Copy the default texture coordinates into a buffer of our own so they can be cropped
        FloatBuffer textureBasicBuffer = createTexCoordBuffer();
        // 4 bytes per float and 2 floats per vertex, in a direct native-order buffer as GL needs
        // for client-side arrays.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 2 * vertexCount);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(textureBasicBuffer);
        ((Buffer) textureBasicBuffer).position(0);
        ((Buffer) floatBuffer).position(0);
        texCoordBuffer = floatBuffer;
    }

    private void bindLookupTexture() {
        if (lookupBitmap != null) {
            // Bind the lookup texture to texture unit 3
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture);
        }
    }

    private void initProgram() {
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        GlUtil.checkGlError("glGetAttribLocation");

        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GlUtil.checkGlError("glGetAttribLocation");

        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GlUtil.checkGlError("glGetUniformLocation");

        GLES20.glUseProgram(program);

        // initSamplers and loadLookupTexture set uniforms, so they must run while the program is
        // bound by glUseProgram.
        initSamplers();
        loadLookupTexture();
        GLES20.glUseProgram(0);
        GlUtil.checkGlError("TexturedAlignedRect setup complete");
    }

    private void initSamplers() {
        int textureUniform = GLES20.glGetUniformLocation(program, "sTexture");
        GlUtil.checkGlError("glGetUniformLocation sTexture");
        // sTexture samples unit 0, where draw binds the frame texture.
        GLES20.glUniform1i(textureUniform, 0);
        GlUtil.checkGlError("glUniform1i");

        textureAlphaLocation = GLES20.glGetUniformLocation(program, "uTextureAlpha");
        GlUtil.checkGlError("glGetUniformLocation uTextureAlpha");
        setTextureAlpha(1.0f);

        // The CRIMZ lookup bitmap is loaded by default, while the filter type uniform starts at
        // NORMAL.
        loadLookupBitmap(FilterType.CRIMZ, context.getResources());
        filterTypeLocation = GLES20.glGetUniformLocation(program, "uFilterType");
        GLES20.glUniform1i(filterTypeLocation, FilterType.NORMAL.ordinal());
    }

    private void loadLookupTexture() {
        if (lookupBitmap == null) {
            return;
        }

        int lut = GLES20.glGetUniformLocation(program, "sTexture2");
        GlUtil.checkGlError("glGetUniformLocation sTexture2");
        // The previous lookup texture is deleted before the new upload, so each reload replaces
        // it.
        GlUtil.deleteTexture(lookupTexture);
        lookupTexture = GlUtil.loadTexture(lookupBitmap, -1, false);
        // Points sTexture2 at unit 3, the unit bindLookupTexture uses.
        GLES20.glUniform1i(lut, 3);
    }

    public void setTranslateY(float translateY) {
        this.translateY = translateY;
    }

    public void draw() {
        GlUtil.checkGlError("Text Render: draw start");
        if (!prepared) {
            throw new RuntimeException("Text Render: not prepared");
        }

        // Tasks queued by reloadFilter run here on the GL thread, while the program bound by
        // prepare is in use.
        runPendingOnDrawTasks();

        // Set on every frame because updateTexCoords may have rewritten the buffer; the stride of
        // 8 bytes is two floats.
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GlUtil.checkGlError("Text Render: glVertexAttribPointer");

        //bind the lookup texture
        bindLookupTexture();

        // Matrices are multiplied as P·M·R·S·T, so a vertex is translated first, then scaled, then
        // rotated. With translateX=1 and scaleX=2, the quad moves 2 units before the rotation.
        Matrix.multiplyMM(tmpMatrix, 0, MvpHolder.projectionMatrix, 0, modelMatrix, 0);
        Matrix.rotateM(tmpMatrix, 0, rotationAngle, rotationAxisX, rotationAxisY, rotationAxisZ);
        Matrix.scaleM(tmpMatrix, 0, scaleX, scaleY, 1.0f);
        Matrix.translateM(tmpMatrix, 0, translateX, translateY, translateZ);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, tmpMatrix, 0);
        GlUtil.checkGlError("Text Render: glUniformMatrix4fv");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtil.checkGlError("Text Render: glActiveTexture");

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GlUtil.checkGlError("Text Render: glBindTexture");

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GlUtil.checkGlError("Text Render: glDrawArrays");
    }

    /**
     * Cleanup.
     */
    public void release() {
        prepared = false;
        // Only the position array is disabled, although prepare enabled both arrays.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glUseProgram(0);
    }

    /**
     * Set everything up and tell GL that we are using positions and texture as arrays.
     */
    public void prepare() {
        GLES20.glUseProgram(program);
        GlUtil.checkGlError("glUseProgram");

        GLES20.glEnableVertexAttribArray(positionLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray");

        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, positionBuffer);
        GlUtil.checkGlError("glEnableVertexAttribPointer");

        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        prepared = true;
    }

    public void useFilterProgram(FilterType filterType) {
        // Wrapper filter types are unwrapped so that the shaders of the inner filter are used.
        BaseGlFilter filter = FilterFactory.create(filterType, SamplerType.SAMPLER_2D);
        if (filter instanceof ShaderSource) {
            filter = ((ShaderSource) filter).getWrappedFilter();
        } else if (filter instanceof ShaderSourceVariant) {
            filter = ((ShaderSourceVariant) filter).getWrappedFilter();
        }

        // initProgram then reads every location again from the new program.
        program = GlUtil.createProgram(filter.getVertexShader(), filter.getFragmentShader());
        initProgram();
    }

    public void setTextureAlpha(float alpha) {
        // Applies only to the program in use; initSamplers calls it while the program is bound.
        GLES20.glUniform1f(textureAlphaLocation, alpha);
        GlUtil.checkGlError("glUniform1f: setTextureAlpha error.");
    }

    public void setTranslateX(float translateX) {
        this.translateX = translateX;
    }

    /**
     * We set the scale after rotation takes place so this has no effect on the rotation axis
     *
     * @param sx scale x (1.0f = 100%)
     * @param sy scale y (1.0f = 100%)
     */
    public void setScale(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public void reloadFilter(final FilterType filterType) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Filter types without a lookup texture keep the current lookup bitmap and
                // texture, and only the type uniform changes.
                if (filterType.hasLookupTexture()) {
                    loadLookupBitmap(filterType, context.getResources());
                    loadLookupTexture();
                }
                GLES20.glUniform1i(filterTypeLocation, filterType.ordinal());
                GlUtil.checkGlError("glUniform1i: reloadFilterTextureAndValue error.");
            }
        });
    }


    public void setRotation(float angle) {
        this.rotationAngle = angle;
    }

    public void loadLookupBitmap(FilterType filterType, Resources resources) {
        // Only three filter types map to lookup images; any other type clears the bitmap, so
        // binding and uploading are skipped.
        if (filterType.equals(FilterType.CRIMZ)) {
            lookupBitmap = BitmapUtils.decodeResourceRgb565(resources, R.drawable.lookup_crimz);
        } else if (filterType.equals(FilterType.BLOOP)) {
            lookupBitmap = BitmapUtils.decodeResourceRgb565(resources, R.drawable.lookup_miss_etikate);
        } else if (filterType.equals(FilterType.INTENSE)) {
            lookupBitmap = BitmapUtils.decodeResourceRgb565(resources, R.drawable.lookup_intense);
        } else {
            lookupBitmap = null;
        }
    }

    /**
     * Width and height in pixels; updateTexCoords divides by them, so call this before cropping.
     */
    public void setTexture(int textureId, int w, int h) {
        this.textureId = textureId;
        textureWidth = w;
        textureHeight = h;
    }

    /**
     * Modify the texture coordinates to crop the image.
     */
    public void updateTexCoords(Rect crop) {
        // A 1000x500 texture with crop (100,50,900,450) gives u=0.1, v=0.9, s=0.1, t=0.9.
        float u = (float) crop.left / textureWidth;
        float v = (float) crop.right / textureWidth;
        float s = (float) crop.top / textureHeight;
        float t = (float) crop.bottom / textureHeight;
        FloatBuffer fb = texCoordBuffer;
        // Writes the corners as (left,bottom), (right,bottom), (left,top), (right,top), where
        // bottom comes from crop.bottom, and pairs them with the positions in the same order.
        fb.put(u).put(t);
        fb.put(v).put(t);
        fb.put(u).put(s);
        fb.put(v).put(s);
        ((Buffer) fb).position(0);
    }
}
