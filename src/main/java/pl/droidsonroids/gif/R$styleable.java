/*
 * Static initializer sets a one-element int array and a constant zero.
 */
package pl.droidsonroids.gif;

public final class R$styleable {
    public static final int[] a;
    public static final int b;
    
    static {
        b = 0;
        a = new int[] { 2130969311 };
    }
}
