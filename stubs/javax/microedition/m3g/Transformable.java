/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
    private final Transform transform = new Transform();

    public void setTransform(Transform transform)
    {
        if(transform == null)
            this.transform.setIdentity();
        else
            this.transform.set(transform);
    }

    public void getTransform(Transform transform)
    {
        transform.set(this.transform);
    }
}
