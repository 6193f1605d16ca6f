/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

/** A real 4x4 matrix, stored row by row, that the post* methods multiply on the right. */
public class Transform
{
    private final float[] m = new float[16];

    public Transform()
    {
        setIdentity();
    }

    public Transform(Transform transform)
    {
        set(transform);
    }

    public void set(Transform transform)
    {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void get(float[] matrix)
    {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void setIdentity()
    {
        for(int i = 0; i < 16; i++)
            m[i] = i % 5 == 0 ? 1 : 0;
    }

    public void postMultiply(Transform transform)
    {
        postMultiply(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz)
    {
        postMultiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
    }

    public void postScale(float sx, float sy, float sz)
    {
        postMultiply(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
    }

    /** angle in degrees about the axis (ax, ay, az), counter-clockwise looking down the axis. */
    public void postRotate(float angle, float ax, float ay, float az)
    {
        if(angle == 0)
            return;

        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float x = ax / length, y = ay / length, z = az / length;
        float c = (float) Math.cos(Math.toRadians(angle));
        float s = (float) Math.sin(Math.toRadians(angle));
        float t = 1 - c;

        postMultiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1 });
    }

    private void postMultiply(float[] b)
    {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);

        for(int row = 0; row < 4; row++)
            for(int col = 0; col < 4; col++)
            {
                float sum = 0;

                for(int k = 0; k < 4; k++)
                    sum += a[row * 4 + k] * b[k * 4 + col];

                m[row * 4 + col] = sum;
            }
    }
}
