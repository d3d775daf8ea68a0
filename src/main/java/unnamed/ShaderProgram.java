/*
 * Wraps one GL program handle, with a cache from shader variable name to location that is cleared
 * whenever a new program is loaded.
 */
package unnamed;

import android.opengl.GLES20;

import java.util.HashMap;

/**
 * Class ShaderProgram - запускает шейдерную программу.
 *
 */
public final class ShaderProgram {

    private int programHandle = 0;

    private final HashMap<String, Integer> locationCache = new HashMap<String, Integer>();

    public void delete() {
        GLES20.glDeleteProgram(programHandle);
        programHandle = 0;
    }

    public int getHandle() {
        return programHandle;
    }

    public void use() {
        GLES20.glUseProgram(programHandle);
    }

    public int getLocation(final String attribName) {
        // Looks up an attribute first and then a uniform. Only found locations are cached, so a
        // missing name is looked up and logged again on every call.
        if (locationCache.containsKey(attribName))
            return locationCache.get(attribName);
        int location = GLES20.glGetAttribLocation(programHandle, attribName);
        if (location == -1) {
            location = GLES20.glGetUniformLocation(programHandle, attribName);
        }
        if (location == -1) {
            Logger.debug("Could not get attrib location for %s", attribName);
        } else
            locationCache.put(attribName, location);
        return location;
    }

    public void load(final String vert, final String frag) {
        programHandle = GlUtil.createProgram(vert, frag);
        // Cached locations belong to the old program, so they are dropped.
        locationCache.clear();
    }

}
