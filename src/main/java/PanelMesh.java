/*
 * Builds a 12-vertex panel from a Path. Each vertex is the path position plus a per-vertex offset,
 * scaled per axis and stored as 16-bit integers in a VertexBuffer. The buffer also takes the
 * path's texture coordinates and the shared Path normals. Every instance renders through one
 * static strip array with the path's appearance, so panels differ only in their positions.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class PanelMesh
{
    /**
     * Indices 0..11 are split by stripLengths into two strips of six consecutive vertices, each
     * forming four triangles; every PanelMesh shares them.
     */
    public static final int[] indices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    public static final int[] stripLengths = { 6, 6 };
    public static final TriangleStripArray stripArray = new TriangleStripArray(indices, stripLengths);
    
    private VertexBuffer vertexBuffer;
    public Path source;
    public float height;
    
    public PanelMesh(Path path, int[] topOffsets, int[] bottomOffsets, float scaleX, float scaleY, float scaleZ)
    {
        vertexBuffer = new VertexBuffer();
        
        this.source = path;
        this.height = path.height * scaleY;
        
        VertexArray posArray = new VertexArray(12, 3, 2);
        
        short[] newPositions = new short[12 * 3];
        int i, x, y, z;
        
        for(int n = 0; n < 12; n++)
        {
            i = n * 3;
            x = i;
            y = i + 1;
            z = i + 2;
            
            // odd vertices take the bottom offsets, even ones the top offsets
            if((i & 1) == 1)
            {
                // The sum is scaled and then cast, which drops the fraction: position 100, offset
                // 5 and scaleX 2 give 210, and results beyond the short range wrap.
                newPositions[x] = (short) ((path.positions[x] + bottomOffsets[x]) * scaleX);
                newPositions[y] = (short) ((path.positions[y] + bottomOffsets[y]) * scaleY);
                newPositions[z] = (short) ((path.positions[z] + bottomOffsets[z]) * scaleZ);
            }
            else
            {
                // Top offsets are read one vertex later, so vertex 2 uses topOffsets 9..11 and
                // topOffsets needs at least 36 entries.
                newPositions[x] = (short) ((path.positions[x] + topOffsets[x + 3]) * scaleX);
                newPositions[y] = (short) ((path.positions[y] + topOffsets[y + 3]) * scaleY);
                newPositions[z] = (short) ((path.positions[z] + topOffsets[z + 3]) * scaleZ);
            }
        }
        
        posArray.set(0, 12, newPositions);
        vertexBuffer.setPositions(posArray, 1.0f, null);
        
        vertexBuffer.setTexCoords(0, path.texCoords, 1.0f / path.texCoordRange, null);
        vertexBuffer.setNormals(Path.normals);
        
        Angles.updateLoading();
    }
    
    public final void draw(Graphics3D g, Transform transform)
    {
        // This is an immediate-mode render, so it must run while a target is bound on g.
        g.render(vertexBuffer, stripArray, this.source.appearance, transform);
    }
}
