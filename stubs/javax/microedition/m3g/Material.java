/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class Material extends Object3D
{
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    private float shininess;
    private final int[] colors = new int[4];

    public void setShininess(float shininess)
    {
        this.shininess = shininess;
    }

    /** target is AMBIENT, DIFFUSE, EMISSIVE or SPECULAR, or several of them or'ed. */
    public void setColor(int target, int argb)
    {
        for(int i = 0; i < 4; i++)
            if((target & (AMBIENT << i)) != 0)
                colors[i] = argb;
    }
}
