/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
    private VertexArray positions;
    private VertexArray normals;
    private final VertexArray[] texCoords = new VertexArray[2];
    private final float[] texCoordScales = new float[2];
    private float positionScale;
    private int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        this.positions = positions;
        positionScale = scale;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        this.texCoords[index] = texCoords;
        texCoordScales[index] = scale;
    }

    public void setNormals(VertexArray normals)
    {
        this.normals = normals;
    }

    public void setDefaultColor(int argb)
    {
        defaultColor = argb;
    }
}
