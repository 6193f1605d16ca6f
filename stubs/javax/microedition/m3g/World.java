/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class World extends Group
{
    private Camera activeCamera;
    private Background background;

    public void setActiveCamera(Camera camera)
    {
        activeCamera = camera;
    }

    public Camera getActiveCamera()
    {
        return activeCamera;
    }

    public void setBackground(Background background)
    {
        this.background = background;
    }

    public Background getBackground()
    {
        return background;
    }
}
