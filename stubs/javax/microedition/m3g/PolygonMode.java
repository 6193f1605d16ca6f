/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;

    private int culling = 160;
    private int shading = 165;
    private boolean perspectiveCorrection;

    public void setCulling(int mode)
    {
        culling = mode;
    }

    public void setShading(int mode)
    {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable)
    {
        perspectiveCorrection = enable;
    }
}
