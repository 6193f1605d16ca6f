/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
    Node parent;
    private boolean picking = true;

    public Node getParent()
    {
        return parent;
    }

    public void setPickingEnable(boolean enable)
    {
        picking = enable;
    }
}
