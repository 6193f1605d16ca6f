/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class Background extends Object3D
{
    private int color;
    private boolean colorClear = true;
    private boolean depthClear = true;

    public void setColor(int argb)
    {
        color = argb;
    }

    public int getColor()
    {
        return color;
    }

    public void setColorClearEnable(boolean enable)
    {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable)
    {
        depthClear = enable;
    }
}
