/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

public abstract class Object3D
{
    private int userID;

    public void setUserID(int userID)
    {
        this.userID = userID;
    }

    /** Searches this object; Group extends the search to its descendants. */
    public Object3D find(int userID)
    {
        return this.userID == userID ? this : null;
    }

    public int animate(int time)
    {
        return 0;
    }
}
