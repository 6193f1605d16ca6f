/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class Fog extends Object3D
{
    private int color;
    private float near;
    private float far;

    public void setLinear(float near, float far)
    {
        this.near = near;
        this.far = far;
    }

    public void setColor(int rgb)
    {
        color = rgb & 0xFFFFFF;
    }

    public int getColor()
    {
        return color;
    }
}
