/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class Image2D extends Object3D
{
    public static final int RGB = 99;

    private final int format;
    private final Object image;

    /** image is the lcdui Image that the texture is made from; the stand-in only keeps it. */
    public Image2D(int format, Object image)
    {
        if(image == null)
            throw new NullPointerException();

        this.format = format;
        this.image = image;
    }
}
