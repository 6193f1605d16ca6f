/* Plain stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this keeps
 * what the project hands it and draws nothing. Not the real renderer. */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the project's text placeholders, not real M3G files: lines starting with # are comments,
 * then one object a line, its class name and user id ("World 0", "Mesh 15", "Camera 1", "Group 5").
 * The first World holds the others as its children; each Mesh has one submesh with an Appearance of
 * its own.
 */
public class Loader
{
    public static Object3D[] load(String name) throws IOException
    {
        InputStream in = Loader.class.getResourceAsStream(name);

        if(in == null)
            throw new IOException("no resource " + name);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];

        for(int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);

        in.close();
        return load(bytes.toByteArray(), 0);
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException
    {
        String[] lines = new String(data, offset, data.length - offset, "UTF-8").split("\n");
        Object3D[] objects = new Object3D[lines.length];
        World world = null;
        int count = 0;

        for(int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();

            if(line.length() == 0 || line.startsWith("#"))
                continue;

            int space = line.indexOf(' ');
            String kind = line.substring(0, space);
            Object3D object;

            if(kind.equals("World"))
                object = new World();
            else if(kind.equals("Group"))
                object = new Group();
            else if(kind.equals("Camera"))
                object = new Camera();
            else if(kind.equals("Mesh"))
                object = new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] { 3 }), new Appearance());
            else
                throw new IOException("not a placeholder object: " + line);

            object.setUserID(Integer.parseInt(line.substring(space + 1).trim()));

            if(world == null && object instanceof World)
                world = (World) object;
            else if(world != null)
                world.addChild((Node) object);
            else
                throw new IOException("the World comes first: " + line);

            objects[count++] = object;
        }

        Object3D[] result = new Object3D[count];
        System.arraycopy(objects, 0, result, 0, count);
        return result;
    }
}
