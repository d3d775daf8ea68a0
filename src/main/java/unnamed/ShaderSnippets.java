/*
 * Each constant holds the GLSL text of one function, and getSource hands it out for a shader's
 * source. Joining the texts in declaration order satisfies each function's need for the ones above
 * it.
 */
package unnamed;

/**
 * GLSL functions shared by the noise effects: 2D classic Perlin noise (cnoise) with its helpers.
 * Concatenate them in the order MOD289, PERMUTE, TAYLOR_INV_SQRT, FADE, CNOISE, because each uses
 * the ones before it.
 */
public enum ShaderSnippets {
    /**
     * Wraps each lane into the range 0 up to 289 as x minus floor(x / 289) times 289; for x = 300
     * that gives 300 - 289 = 11.
     */
    MOD289(""
            + "vec4 mod289(vec4 x)\n"
            + "{\n"
            + "    return x - floor(x * (1.0 / 289.0)) * 289.0;\n"
            + "}\n"),
    /**
     * Scrambles each lane with ((x * 34) + 1) * x and wraps the result through mod289; for x = 1
     * that is 35.
     */
    PERMUTE(""
            + "vec4 permute(vec4 x)\n"
            + "{\n"
            + "    return mod289(((x * 34.0) + 1.0) * x);\n"
            + "}\n"),
    /**
     * A linear approximation of 1/sqrt(r), used by CNOISE to normalise its gradients; for r = 0.5
     * it gives about 1.366.
     */
    TAYLOR_INV_SQRT(""
            + "vec4 taylorInvSqrt(vec4 r)\n"
            + "{\n"
            + "    return 1.79284291400159 - 0.85373472095314 * r;\n"
            + "}\n"),
    /**
     * The curve 6t^5 - 15t^4 + 10t^3, which maps 0 to 0, 0.5 to 0.5 and 1 to 1, so the blend
     * between corners eases in and out.
     */
    FADE(""
            + "vec2 fade(vec2 t)\n"
            + "{\n"
            + "    return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);\n"
            + "}\n"),
    /** Classic Perlin noise of a 2D point, in about -1..1. */
    CNOISE(""
            + "float cnoise(vec2 P)\n"
            + "{\n"
            + "    vec4 Pi = floor(P.xyxy) + vec4(0.0, 0.0, 1.0, 1.0);\n"
            + "    vec4 Pf = fract(P.xyxy) - vec4(0.0, 0.0, 1.0, 1.0);\n"
            + "    Pi = mod289(Pi);\n"
            + "    vec4 ix = Pi.xzxz;\n"
            + "    vec4 iy = Pi.yyww;\n"
            + "    vec4 fx = Pf.xzxz;\n"
            + "    vec4 fy = Pf.yyww;\n"
            + "    vec4 i = permute(permute(ix) + iy);\n"
            + "    vec4 gx = fract(i * (1.0 / 41.0)) * 2.0 - 1.0;\n"
            + "    vec4 gy = abs(gx) - 0.5;\n"
            + "    vec4 tx = floor(gx + 0.5);\n"
            + "    gx = gx - tx;\n"
            + "    vec2 g00 = vec2(gx.x, gy.x);\n"
            + "    vec2 g10 = vec2(gx.y, gy.y);\n"
            + "    vec2 g01 = vec2(gx.z, gy.z);\n"
            + "    vec2 g11 = vec2(gx.w, gy.w);\n"
            + "    vec4 norm = taylorInvSqrt(vec4(dot(g00, g00), dot(g01, g01), dot(g10, g10), dot(g11, g11)));\n"
            + "    g00 *= norm.x;\n"
            + "    g01 *= norm.y;\n"
            + "    g10 *= norm.z;\n"
            + "    g11 *= norm.w;\n"
            + "    float n00 = dot(g00, vec2(fx.x, fy.x));\n"
            + "    float n10 = dot(g10, vec2(fx.y, fy.y));\n"
            + "    float n01 = dot(g01, vec2(fx.z, fy.z));\n"
            + "    float n11 = dot(g11, vec2(fx.w, fy.w));\n"
            + "    vec2 fade_xy = fade(Pf.xy);\n"
            + "    vec2 n_x = mix(vec2(n00, n01), vec2(n10, n11), fade_xy.x);\n"
            + "    float n_xy = mix(n_x.x, n_x.y, fade_xy.y);\n"
            + "    return 2.3 * n_xy;\n"
            + "}\n");

    private final String source;

    ShaderSnippets(String source) {
        this.source = source;
    }

    /**
     * Every text ends with a newline, so snippets can be joined without separators.
     */
    public String getSource() {
        return source;
    }
}
