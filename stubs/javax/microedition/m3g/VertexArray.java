/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
    private final int components;
    private final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        components = numComponents;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values)
    {
        System.arraycopy(values, 0, this.values, firstVertex * components, numVertices * components);
    }

    public void set(int firstVertex, int numVertices, byte[] values)
    {
        for(int i = 0; i < numVertices * components; i++)
            this.values[firstVertex * components + i] = values[i];
    }
}
