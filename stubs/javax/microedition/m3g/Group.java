/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
    private final Vector children = new Vector();

    public void addChild(Node child)
    {
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child)
    {
        if(children.removeElement(child))
            child.parent = null;
    }

    public int getChildCount()
    {
        return children.size();
    }

    public Node getChild(int index)
    {
        return (Node) children.elementAt(index);
    }

    public Object3D find(int userID)
    {
        Object3D found = super.find(userID);

        for(int i = 0; found == null && i < children.size(); i++)
            found = getChild(i).find(userID);

        return found;
    }
}
