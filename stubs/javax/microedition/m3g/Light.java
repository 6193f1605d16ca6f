/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class Light extends Node
{
    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;
    public static final int OMNI = 130;

    private int mode;
    private float intensity = 1;

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setIntensity(float intensity)
    {
        this.intensity = intensity;
    }
}
