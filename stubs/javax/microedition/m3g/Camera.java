/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class Camera extends Node
{
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int projection = PARALLEL;
    private final float[] params = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        setProjection(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    public void setParallel(float height, float aspectRatio, float near, float far)
    {
        setProjection(PARALLEL, height, aspectRatio, near, far);
    }

    private void setProjection(int type, float a, float b, float near, float far)
    {
        projection = type;
        params[0] = a;
        params[1] = b;
        params[2] = near;
        params[3] = far;
    }

    public int getProjection(float[] params)
    {
        System.arraycopy(this.params, 0, params, 0, 4);
        return projection;
    }
}
