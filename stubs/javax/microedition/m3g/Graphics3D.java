/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

import java.util.Hashtable;

/** One instance; it tracks the bound target, and its clear, camera, light and render calls draw nothing. */
public class Graphics3D
{
    private static Graphics3D instance;
    private static Hashtable properties;

    private Object target;

    private Graphics3D()
    {
    }

    public static Graphics3D getInstance()
    {
        if(instance == null)
            instance = new Graphics3D();

        return instance;
    }

    public static Hashtable getProperties()
    {
        if(properties == null)
        {
            properties = new Hashtable();
            properties.put("supportMipmapping", Boolean.TRUE);
            properties.put("supportPerspectiveCorrection", Boolean.TRUE);
        }

        return properties;
    }

    public void bindTarget(Object target)
    {
        if(target == null)
            throw new NullPointerException();

        if(this.target != null)
            throw new IllegalStateException("a target is already bound");

        this.target = target;
    }

    public void releaseTarget()
    {
        if(target == null)
            throw new IllegalStateException("no target is bound");

        target = null;
    }

    public void clear(Background background)
    {
    }

    public void setCamera(Camera camera, Transform transform)
    {
    }

    public void resetLights()
    {
    }

    public int addLight(Light light, Transform transform)
    {
        return 0;
    }

    public void render(World world)
    {
    }

    public void render(Node node, Transform transform)
    {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform)
    {
    }
}
