/*
 * Abstract base that holds a layer's float position, its integer size and the Context it was
 * created with. The size comes from the constructor and setSize. The position starts at 0,0 and
 * changes through setPosition for absolute moves or translate for relative ones.
 */
package unnamed;

public abstract class Layer
{
    private float x;
    private float y;
    private int width;
    private int height;
    private android.content.Context context;

    public Layer(android.content.Context context, int width, int height)
    {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    protected android.content.Context getContext()
    {
        return this.context;
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public float getX() { return x; }

    public float getY() { return y; }

    public int getHeight() { return height; }

    public int getWidth() { return width; }

    public void setPosition(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public void translate(float dx, float dy)
    {
        this.x += dx;
        this.y += dy;
    }
}
