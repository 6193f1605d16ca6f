/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class Mesh extends Node
{
    private final VertexBuffer vertices;
    private final IndexBuffer[] submeshes;
    private final Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance)
    {
        this.vertices = vertices;
        this.submeshes = new IndexBuffer[] { submesh };
        this.appearances = new Appearance[] { appearance };
    }

    public int getSubmeshCount()
    {
        return submeshes.length;
    }

    public Appearance getAppearance(int index)
    {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance)
    {
        appearances[index] = appearance;
    }
}
