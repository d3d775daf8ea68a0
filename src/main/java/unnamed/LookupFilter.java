/*
 * Recolours each frame through a lookup image bound as a second texture. onAttach decodes the
 * image for the filter type and loads it into lookupTexture. Before each draw, onDrawArraysPre
 * binds that texture for the shader's sTexture2. releaseResources deletes it, so onAttach must run
 * again before the filter can draw.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.f2bmp4.videoeditor.R;

/**
 * Maps every colour through a lookup image (CRIMZ, BLOOP, INTENSE). The image is the usual 8 x 8
 * grid of squares: blue picks the square, red and green the position inside it; two squares are
 * read and mixed for the fractional blue.
 */
public class LookupFilter extends BaseGlFilter {

    /**
     * Worked example: blue 0.5 gives blueColor 31.5. floor 31 picks square x 7, y 3; ceil 32 picks
     * x 0, y 4. The two reads are mixed half and half. The 0.5/512 offset and the 0.125 - 1/512
     * scale keep each read inside its 64-texel square of a 512-wide image.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform sampler2D sTexture2;\n"
            + "void main()\n"
            + "{\n"
            + "    highp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n"
            + "    highp float blueColor = textureColor.b * 63.0;\n"
            + "    highp vec2 quad1;\n"
            + "    quad1.y = floor(floor(blueColor) / 8.0);\n"
            + "    quad1.x = floor(blueColor) - (quad1.y * 8.0);\n"
            + "    highp vec2 quad2;\n"
            + "    quad2.y = floor(ceil(blueColor) / 8.0);\n"
            + "    quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n"
            + "    highp vec2 texPos1;\n"
            + "    texPos1.x = (quad1.x * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * textureColor.r);\n"
            + "    texPos1.y = (quad1.y * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * textureColor.g);\n"
            + "    highp vec2 texPos2;\n"
            + "    texPos2.x = (quad2.x * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * textureColor.r);\n"
            + "    texPos2.y = (quad2.y * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * textureColor.g);\n"
            + "    lowp vec4 newColor1 = texture2D(sTexture2, texPos1);\n"
            + "    lowp vec4 newColor2 = texture2D(sTexture2, texPos2);\n"
            + "    lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n"
            + "    gl_FragColor = vec4(newColor.rgb, textureColor.a);\n"
            + "}\n";

    private final FilterType filterType;
    /**
     * Holds NO_TEXTURE until onAttach has run and again after releaseResources.
     */
    private int lookupTexture = GlUtil.NO_TEXTURE;

    public LookupFilter(FilterType filterType, SamplerType samplerType) {
        super(samplerType);
        this.filterType = filterType;
    }

    /**
     * The drawable holding the lookup image of a lookup filter type.
     */
    public static int getLookupResource(FilterType filterType) {
        switch (filterType) {
            case CRIMZ:
                return R.drawable.lookup_crimz;
            case BLOOP:
                return R.drawable.lookup_miss_etikate;
            case INTENSE:
                return R.drawable.lookup_intense;
            default:
                // Types without a lookup image fail here, so onAttach throws for them too.
                throw new IllegalArgumentException(filterType + " has no lookup image");
        }
    }

    @Override
    public FilterType getFilterType() {
        return filterType;
    }

    @Override
    public String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bitmap bitmap = BitmapUtils.decodeResource(context.getResources(), getLookupResource(filterType));
        // A failed decode stops here instead of leaving the shader to sample an unloaded texture.
        if (bitmap == null) {
            throw new IllegalStateException("Lookup image of " + filterType + " could not be decoded");
        }
        lookupTexture = GlUtil.loadTexture(bitmap, GlUtil.NO_TEXTURE, true);
    }

    /** Binds the lookup image to unit 3 for sTexture2, then selects unit 0 again. */
    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture);
        // The sampler uniform takes the unit number 3, not the texture id.
        GLES20.glUniform1i(getProgram().getLocation("sTexture2"), 3);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        // Resetting after the delete makes the filter look unattached again; a later onAttach
        // loads a fresh texture.
        GlUtil.deleteTexture(lookupTexture);
        lookupTexture = GlUtil.NO_TEXTURE;
    }
}
