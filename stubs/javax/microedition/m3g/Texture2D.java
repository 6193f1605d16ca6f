/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
    public static final int FUNC_REPLACE = 228;

    private final Image2D image;
    private int blending = 227;

    public Texture2D(Image2D image)
    {
        if(image == null)
            throw new NullPointerException();

        this.image = image;
    }

    public Image2D getImage()
    {
        return image;
    }

    public void setBlending(int func)
    {
        blending = func;
    }
}
