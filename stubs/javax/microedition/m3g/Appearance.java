/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class Appearance extends Object3D
{
    private Material material;
    private Fog fog;
    private PolygonMode polygonMode;
    private CompositingMode compositingMode;
    private final Texture2D[] textures = new Texture2D[2];

    public void setMaterial(Material material)
    {
        this.material = material;
    }

    public Material getMaterial()
    {
        return material;
    }

    public void setFog(Fog fog)
    {
        this.fog = fog;
    }

    public Fog getFog()
    {
        return fog;
    }

    public void setPolygonMode(PolygonMode polygonMode)
    {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode)
    {
        this.compositingMode = compositingMode;
    }

    public void setTexture(int index, Texture2D texture)
    {
        textures[index] = texture;
    }
}
