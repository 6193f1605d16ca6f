/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
    private final int[] indices;
    private final int[] stripLengths;

    /** Implicit indices: firstIndex, firstIndex + 1, and so on, one strip after another. */
    public TriangleStripArray(int firstIndex, int[] stripLengths)
    {
        this(null, stripLengths);

        for(int i = 0; i < indices.length; i++)
            indices[i] = firstIndex + i;
    }

    public TriangleStripArray(int[] indices, int[] stripLengths)
    {
        int total = 0;

        for(int i = 0; i < stripLengths.length; i++)
            total += stripLengths[i];

        this.indices = new int[total];
        this.stripLengths = stripLengths;

        if(indices != null)
            System.arraycopy(indices, 0, this.indices, 0, total);
    }
}
