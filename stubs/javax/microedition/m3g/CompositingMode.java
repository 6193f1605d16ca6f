/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private boolean alphaWrite = true;
    private boolean colorWrite = true;
    private boolean depthWrite = true;
    private boolean depthTest = true;
    private float depthOffsetFactor;
    private float depthOffsetUnits;

    public void setBlending(int mode)
    {
        blending = mode;
    }

    public void setAlphaWriteEnable(boolean enable)
    {
        alphaWrite = enable;
    }

    public void setColorWriteEnable(boolean enable)
    {
        colorWrite = enable;
    }

    public void setDepthWriteEnable(boolean enable)
    {
        depthWrite = enable;
    }

    public void setDepthTestEnable(boolean enable)
    {
        depthTest = enable;
    }

    public void setDepthOffset(float factor, float units)
    {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }
}
