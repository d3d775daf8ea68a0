/*
 * Runs a chain of GL filters, which may include nested groups, as one filter. Each step renders
 * into its own framebuffer, and that texture feeds the next step. addFilter rebuilds a flat list
 * with nested groups expanded, onInit creates one framebuffer per flat entry, onOutputSizeChanged
 * sizes them, and onDraw walks the flat list in order. The last step writes into its framebuffer,
 * exposed through getOutputTexture, or draws into the default framebuffer when outputToTexture is
 * false.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class FilterGroup extends BaseGlFilter {

    /**
     * A list of filters that might include other filter groups. You can use {@link #flatFilters} instead if you
     * want to use a flat list.
     */
    protected List<BaseGlFilter> filters;
    /**
     * A flattened list of filters; that is, if the list of {@link #filters} contained other filter groups, this list
     * will "expand" those (checked recursively). Rendering goes through this list in order.
     */
    protected List<BaseGlFilter> flatFilters;
    /**
     * Entry i is the render target of flat filter i.
     */
    protected List<Framebuffer> framebuffers;
    private boolean outputToTexture = true;
    /**
     * Stays -1 until an onDraw writes into a framebuffer.
     */
    private int outputTexture = -1;

    protected FilterGroup() {
        super(SamplerType.SAMPLER_2D);
        filters = new ArrayList<>();
        framebuffers = new ArrayList<>();
    }

    protected FilterGroup(boolean outputToTexture) {
        this();
        this.outputToTexture = outputToTexture;
    }

    /**
     * Rebuilds the list in place, flattening nested groups first so their lists are current; for
     * example [A, group(B, C), D] becomes [A, B, C, D].
     */
    private void flattenFilters() {
        if(filters == null)
            return;

        if (flatFilters == null) {
            flatFilters = new ArrayList<>();
        } else {
            flatFilters.clear();
        }

        for (BaseGlFilter filter : filters) {
            if(filter instanceof FilterGroup) {
                FilterGroup innerFilterGroup = (FilterGroup)filter;

                innerFilterGroup.flattenFilters();

                List<BaseGlFilter> innerFilters = innerFilterGroup.getFlatFilters();

                if (innerFilters != null && !innerFilters.isEmpty()) {
                    flatFilters.addAll(innerFilters);
                }
            } else {
                flatFilters.add(filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only top-level filters are called here; nested groups forward the call to their own
        // filters.
        for (BaseGlFilter filter : filters) {
            filter.onDestroy();
        }
    }

    @Override
    public void onPause() {
        for (BaseGlFilter filter : filters) {
            filter.onPause();
        }
    }

    public Framebuffer getFirstFramebuffer() {
        if (framebuffers == null || framebuffers.isEmpty()) {
            return null;
        }
        return framebuffers.get(0);
    }

    /**
     * When outputToTexture is false the last filter draws to the default framebuffer, so the last
     * framebuffer written is the second to last one.
     */
    public Framebuffer getOutputFramebuffer() {
        if (framebuffers != null && !framebuffers.isEmpty() && !outputToTexture) {
            return framebuffers.get(framebuffers.size() - 2);
        } else if (framebuffers != null && !framebuffers.isEmpty() && outputToTexture) {
            return framebuffers.get(framebuffers.size() - 1);
        } else {
            return null;
        }
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    protected List<BaseGlFilter> getFlatFilters() {
        return flatFilters;
    }

    /**
     * Null is ignored, and flattening after every add keeps flatFilters in step with filters.
     */
    public void addFilter(BaseGlFilter aFilter) {
        if (aFilter == null) {
            return;
        }

        filters.add(aFilter);

        flattenFilters();
    }

    @Override
    public void releaseResources() {
        for (BaseGlFilter filter : filters) {
            filter.cleanUp();
        }

        for (Framebuffer framebuffer : framebuffers) {
            framebuffer.release();
        }
    }

    public void setOutputToTexture(boolean outputToTexture) {
        this.outputToTexture = outputToTexture;
    }

    /**
     * At least one addFilter call must come first, because flatFilters is only created by
     * flattening.
     */
    @Override
    public void onInit(Context aContext) {
        super.onInit(aContext);

        for (BaseGlFilter filter : filters) {
            filter.onInit(aContext);
        }

        // Makes one framebuffer per flat filter and replaces any from an earlier init; their sizes
        // are set in onOutputSizeChanged.
        framebuffers.clear();
        for (int i = 0; i < flatFilters.size(); i++) {
            Framebuffer newFb = new Framebuffer();
            framebuffers.add(newFb);
            newFb.release();
        }

    }

    @Override
    public void onOutputSizeChanged(int width, int height, int rotation) {
        super.onOutputSizeChanged(width, height, rotation);

        for (BaseGlFilter filter : filters) {
            filter.onOutputSizeChanged(width, height, rotation);
        }

        int fbWidth = width;
        int fbHeight = height;
        // A rotation of 90 swaps the target size; for example 1080 × 1920 becomes 1920 × 1080.
        if (rotation == 90) {
            fbWidth = height;
            fbHeight = width;
        }

        for (Framebuffer framebuffer : framebuffers) {
            if (framebuffer.getWidth() != width || framebuffer.getHeight() != height) {
                framebuffer.setup(fbWidth, fbHeight, 1, false);
            }
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer) {
        // prepare goes to top-level filters only, not to the flattened entries.
        for (int i = 0; i < filters.size(); i++) {
            filters.get(i).prepare();
        }

        Framebuffer previousBuffer = null;
        boolean isNotLastFilter = false;

        for (int i = 0; i < flatFilters.size(); i++) {
            BaseGlFilter filter = flatFilters.get(i);
            isNotLastFilter = i < flatFilters.size() - 1;

            // The last filter draws to the default framebuffer unless outputToTexture is set.
            if (isNotLastFilter || outputToTexture) {
                // Clearing before drawing keeps the previous frame's pixels out of this step.
                Framebuffer currentBuffer = framebuffers.get(i);
                currentBuffer.bind();
                currentBuffer.attachTexture(0);

                GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }

            // The first step reads the group's input texture, and each later step reads the
            // previous step's output. That output always exists, because only the last step can
            // skip its framebuffer.
            if (i == 0) {
                filter.onDraw(textureId, cubeBuffer);
            } else {
                filter.onDraw(previousBuffer.getTexture(0), cubeBuffer);
            }

            if (isNotLastFilter || outputToTexture) {
                // Rebinds the default framebuffer so the next unbuffered draw, or the caller after
                // the loop, targets the screen.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                previousBuffer = framebuffers.get(i);
                outputTexture = previousBuffer.getTexture(0);
            }
        }
    }

    @Override
    public void setInput(QuadBuffer quadBuffer) {
        // Input geometry goes only to the first top-level filter, the one reading the source
        // texture, so a filter must already have been added.
        super.setInput(quadBuffer);

        filters.get(0).setInput(quadBuffer);
    }
}
