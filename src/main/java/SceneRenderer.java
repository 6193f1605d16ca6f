/*
 * Drives 3D drawing on the shared Graphics3D. It plays an animated M3G World with optional fade
 * quads, or renders a LevelScene overlay when no world is set up. Scenes and textures load from
 * resources, with a raw-data fallback. A depth-first node walker, steered by static scratch
 * fields, counts meshes, swaps appearances or strips them on release. Calls run as initialize,
 * setupScene, then advance and render each frame, then dispose; setEnvironment separately loads
 * per-environment textures and nodes.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class SceneRenderer
{
    public static Graphics3D graphics3D;
    
    public static int screenWidth;
    public static int screenHeight;
    
    public LevelScene overlay;
    
    /**
     * Texture names per environment id, aligned with envNodeNames; row 3 is null, so that
     * environment loads no textures.
     */
    private static final String[][] envTextureNames = new String[][] {
        new String[] { "env1_side", "env1_bottom", "env1_mountain", "env1_river" },
        new String[] { "env2_bottom", "env2_rock", "env2_volcano" },
        new String[] { "env3_bottom", "env3_section", "env3_section2" },
        null
    };
    
    /**
     * Scene files per environment id; a leading '*' is stripped and makes loadScene return a lone
     * mesh instead of its world.
     */
    private static final String[][] envNodeNames = new String[][] {
        new String[] { "env1_bridge", "env1_rock1", "env1_rock2", "env1_river" },
        new String[] { "env2_rock", "env2_volcano" },
        new String[] { "env3_pipe", "*env3_circle1", "*env3_circle2" },
        new String[] { "env3_boss" }
    };
    
    public boolean ready;
    
    /**
     * Animation clock: each advance adds frameStep to elapsed up to duration, in the units
     * World.animate receives and the fade lengths use.
     */
    public float duration;
    public float frameStep;
    public float elapsed;
    
    private boolean fadeInEnabled;
    private boolean fadeOutEnabled;
    
    private int fadeOutColor;
    private int fadeInColor;
    
    private int fadeOutLength;
    private int fadeInLength;
    
    private boolean looping;
    
    /**
     * Scratch for walkNodes: meshCount is reset before a counting walk, and lastMesh holds the
     * most recently visited mesh.
     */
    private static int meshCount;
    
    public static boolean supportsMipmapping = false;
    public static boolean supportsPerspectiveCorrection = false;
    
    /**
     * Fade strength 0..1, clamped in drawFade; render sets it together with fadeColor before each
     * fade pass.
     */
    public static float fadeAlpha = 0.0f;
    public static int fadeColor;
    
    private static Appearance fadeAppearance = null;
    private static Camera camera;
    
    private static VertexBuffer quadBuffer;
    private static TriangleStripArray quadStrip;
    
    /**
     * -1 means no environment is loaded; unloadEnvironment resets it.
     */
    public static int currentEnvironment = -1;
    
    public static Texture2D[] textures;
    public static Node[] sceneNodes;
    
    /**
     * Set only for the length of an applyAppearance walk.
     */
    private static Appearance overrideAppearance;
    
    public World scene;
    
    private static Mesh lastMesh;
    
    private static boolean initialized;
    
    public SceneRenderer()
    {
        Hashtable ht = Graphics3D.getProperties();
        
        try
        {
            // A missing key yields null and the unboxing throws, so the catch leaves the flags
            // false; a failure on the first key also skips the second.
            supportsMipmapping = ((Boolean) ht.get("supportMipmapping")).booleanValue();
            supportsPerspectiveCorrection = ((Boolean) ht.get("supportPerspectiveCorrection")).booleanValue();
        }
        catch(Exception e)
        {
            // do nothing
        }
    }
    
    public final void initialize(int width, int height) throws Exception
    {
        setScreenSize(width, height);
        
        // render does nothing until this is set.
        ready = true;
    }
    
    public static final void setScreenSize(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
        
        // The Graphics3D singleton is fetched once; later calls only update the stored size.
        if(graphics3D == null)
            graphics3D = Graphics3D.getInstance();
    }
    
    public final void loadOverlay(int id, byte[] data) throws Exception
    {
        // Only one overlay is kept, so the old one is disposed before the new one is built.
        releaseOverlay();
        overlay = new LevelScene(id, data);
    }
    
    public final void releaseOverlay()
    {
        if(overlay != null)
            overlay.dispose(graphics3D);
        
        overlay = null;
        System.gc();
    }
    
    public final void render(Graphics g) throws Exception
    {
        if(!this.ready)
            return;
        
        graphics3D.bindTarget(g);
        
        // A set-up world takes priority; the overlay draws only while no scene is active.
        if(this.scene != null)
        {
            graphics3D.render(scene);
            
            if(fadeOutEnabled)
            {
                // draw fade out
                float factor = elapsed / fadeOutLength;
                
                // The fade-out weakens over time: with fadeOutLength 20 and elapsed 5 the factor
                // is 0.25 and alpha 0.75, and from elapsed 20 on nothing is drawn. A zero length
                // gives an infinite or NaN factor, which fails the test and skips the fade.
                if(factor < 1.0f)
                {
                    fadeAlpha = 1.0f - factor;
                    fadeColor = fadeOutColor;
                    
                    drawFade();
                }
            }
            
            // The fade-in grows toward the end: duration 100, elapsed 90 and fadeInLength 20 give
            // alpha 0.5, rising to full alpha at duration. It is drawn after the fade-out, so it
            // lies on top when both show.
            if(fadeInEnabled)
            {
                // draw fade in
                float factor = (duration - elapsed) / fadeInLength;
                
                if(factor < 1.0f)
                {
                    fadeAlpha = 1.0f - factor;
                    fadeColor = fadeInColor;
                    
                    drawFade();
                }
            }
        }
        else if(this.overlay != null)
        {
            overlay.render(graphics3D);
        }
        
        graphics3D.releaseTarget();
    }
    
    public final void endFrame(Graphics g)
    {
        // Any exception from releaseTarget is swallowed here.
        try { graphics3D.releaseTarget(); } catch(Exception e) {}
    }
    
    public static final Node loadScene(String name, boolean keepMesh)
    {
        if(name == null)
            return null;
        
        Object3D[] objects = null;
        
        try
        {
            // The resource path is tried first. Any failure falls back to bytes from
            // Angles.readResource, and a failure there becomes a RuntimeException naming the
            // scene.
            try
            {
                // load named resource
                objects = Loader.load("/" + name + ".m3g");
            }
            catch(Exception e)
            {
                // if that fails, load from raw data
                objects = Loader.load(Angles.readResource(name + ".m3g"), 0);
            }
        }
        catch(Exception e)
        {
            throw new RuntimeException("cannot load scene " + name + ": " + e);
        }
        
        World world = null;
        
        // loop through world objects and fix up nodes
        Angles.updateLoading();
        // Picking is disabled on every loaded node, and the last World in the array becomes the
        // root used below.
        for(int n = 0; n < objects.length; n++)
        {
            Object3D obj = objects[n];
            
            if(obj instanceof World)
                world = (World) obj;
            
            if(obj instanceof Node)
                ((Node) obj).setPickingEnable(false);
        }
        
        meshCount = 0;
        // If the file holds no World, the walk does nothing, meshCount stays 0 and null is
        // returned.
        walkNodes(world, NODE_COUNT_MESH);
        // With exactly one mesh in the tree, lastMesh is that mesh, so it is returned directly
        // while still attached to its world.
        if(meshCount == 1 && !keepMesh)
        {
            // return the single mesh
            Mesh ret = lastMesh;
            lastMesh = null;
            return ret;
        }
        
        return world;
    }
    
    public static final Texture2D loadTexture(String name, int format)
    {
        Angles.updateLoading();
        
        // check input
        if(name == null)
            return null;
        
        try
        {
            Image image = null;
            
            // This uses the same fallback as loadScene. Any failure, including building the
            // Image2D or Texture2D, makes the method return null.
            try
            {
                image = Image.createImage("/" + name + ".png");
            }
            catch(Exception e)
            {
                InputStream stream = Angles.openResource(name + ".png");
                // The stream is closed whether decoding succeeds or not.
                try { image = Image.createImage(stream); } finally { stream.close(); }
            }
            
            return new Texture2D(new Image2D(format, image));
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    public static final void setAppearance(Node n, Appearance a, int id)
    {
        if(n == null)
            return;
        
        // For a World, the id selects the one object to change; any other node is changed along
        // with its whole subtree, and the id is ignored.
        if(n instanceof World)
            n = (Node) ((World) n).find(id);
        
        applyAppearance(n, a);
    }
    
    public static final Appearance getAppearance(Node n, int id)
    {
        // This climbs parents until it finds a World, so n must sit under one. A mesh match
        // returns the appearance of its first submesh.
        if(n instanceof World)
        {
            Object3D o = ((World) n).find(id);
            
            if(o instanceof Mesh)
                return ((Mesh) o).getAppearance(0);
            else if(o instanceof Appearance)
                return (Appearance) o;
            else
                return null;
        }
        else
        {
            return getAppearance(n.getParent(), id);
        }
    }
    
    public static final void applyAppearance(Node n, Appearance a)
    {
        if(n == null)
            return;
        
        // walkNodes receives the appearance through this static field, which is cleared afterwards
        // so no reference lingers.
        overrideAppearance = a;
        walkNodes(n, NODE_SET_APPEARANCE);
        overrideAppearance = null;
    }
    
    public static final void releaseNode(Node n)
    {
        if(n == null)
            return;
        
        walkNodes(n, NODE_RELEASE);
    }
    
    private static final int NODE_RELEASE = 3;
    private static final int NODE_SET_APPEARANCE = 2;
    private static final int NODE_COUNT_MESH = 1;
    
    /**
     * Depth-first walk: a Mesh gets the chosen operation, then a Group has its children visited in
     * index order. lastMesh is updated on every mesh visit, whatever the operation.
     */
    private static final void walkNodes(Node n, int operation)
    {
        if(n == null)
            return;
        
        if(n instanceof Mesh)
        {
            Mesh mesh = (Mesh) n;
            int numSubmeshes = mesh.getSubmeshCount();
            
            lastMesh = mesh;
            
            switch(operation)
            {
                case NODE_COUNT_MESH:
                    meshCount++;
                    break;
                    
                case NODE_SET_APPEARANCE:
                    for(int x = 0; x < numSubmeshes; x++)
                        mesh.setAppearance(x, overrideAppearance);
                    
                    break;
                    
                case NODE_RELEASE:
                    // Release empties each submesh appearance of texture unit 0, material, polygon
                    // mode, fog and compositing mode, then detaches it from the mesh.
                    for(int x = 0; x < numSubmeshes; x++)
                    {
                        Appearance a = mesh.getAppearance(x);
                        
                        if(a != null)
                        {
                            a.setTexture(0, null);
                            a.setMaterial(null);
                            a.setPolygonMode(null);
                            a.setFog(null);
                            a.setCompositingMode(null);
                        }
                        
                        mesh.setAppearance(x, null);
                    }
                    break;
            }
        }
        
        if(n instanceof Group)
        {
            Group group = (Group) n;
            int children = group.getChildCount();
            
            for(int x = 0; x < children; x++)
                walkNodes(group.getChild(x), operation);
        }
    }
    
    /**
     * Draws the screen quad in white with alpha 0..255 and the caller's appearance: alpha 128
     * gives default color 0x80FFFFFF, and zero draws nothing.
     */
    public static final void drawFadeQuad(Graphics3D g, Appearance a, int w, int h, int alpha)
    {
        if(alpha == 0)
            return;
        
        setScreenSize(w, h);
        // The quad and camera are built from the size known at the first fade draw; later sizes do
        // not rebuild them.
        initFadeResources();
        
        final int color = 0xFFFFFF;
        quadBuffer.setDefaultColor((alpha << 24) | color);
        
        g.resetLights();
        g.setCamera(camera, null);
        g.render(quadBuffer, quadStrip, a, null);
    }
    
    public static final void drawFade()
    {
        // Clamping to 0..1 keeps the byte packing below in range.
        if(fadeAlpha < 0.0f)
            fadeAlpha = 0.0f;
        
        if(fadeAlpha > 1.0f)
            fadeAlpha = 1.0f;
        
        if(fadeAlpha == 0.0f)
            return;
        
        if(fadeAppearance == null)
        {
            // Built once: alpha blending with no depth test or depth write lets the quad cover
            // everything already drawn, and with culling off its winding does not matter.
            CompositingMode cm = new CompositingMode();
            cm.setBlending(CompositingMode.ALPHA);
            cm.setAlphaWriteEnable(false);
            cm.setDepthTestEnable(false);
            cm.setDepthWriteEnable(false);
            
            PolygonMode pm = new PolygonMode();
            pm.setCulling(PolygonMode.CULL_NONE);
            pm.setShading(PolygonMode.SHADE_FLAT);
            
            fadeAppearance = new Appearance();
            fadeAppearance.setCompositingMode(cm);
            fadeAppearance.setPolygonMode(pm);
            
            initFadeResources();
        }
        
        // An alpha of 0.5 truncates to 127, so fadeColor 0x123456 packs to 0x7F123456. No color
        // array is set, so this default color tints the whole quad.
        final int alpha = (int) (255.0f * fadeAlpha);
        final int color = (fadeColor & 0xFFFFFF) | (alpha << 24);
        quadBuffer.setDefaultColor(color);
        
        // Lights are cleared, and the camera and quad both render untransformed, so the quad sits
        // at z 0 inside the -1000..1000 depth range.
        graphics3D.resetLights();
        graphics3D.setCamera(camera, null);
        graphics3D.render(quadBuffer, quadStrip, fadeAppearance, null);
    }
    
    private static final void initFadeResources()
    {
        if(camera == null)
        {
            camera = new Camera();
            // A parallel view screenHeight units tall with aspect width/height, so one unit equals
            // one pixel.
            camera.setParallel(screenHeight, (float) screenWidth / (float) screenHeight, -1000.0f, 1000.0f);
            
            quadBuffer = new VertexBuffer();
            
            VertexArray positions = new VertexArray(4, 3, 2);
            
            // The quad spans half the screen each way: for 240x320, x runs -120..120 and y
            // -160..160, filling the view.
            short minX = (short) -(screenWidth / 2);
            short maxX = (short) (screenWidth / 2);
            
            short minY = (short) -(screenHeight / 2);
            short maxY = (short) (screenHeight / 2);
            
            positions.set(0, 4, new short[] { minX, minY, 0, maxX, minY, 0, minX, maxY, 0, maxX, maxY, 0 });
            quadBuffer.setPositions(positions, 1.0f, null);
            
            // One strip of four vertices from index 0 forms two triangles.
            quadStrip = new TriangleStripArray(0, new int[] { 4 });
            
            short[] texCoordData = new short[] { 0, 0,   255, 0,   0, 255,   255, 255 };
            VertexArray texCoords = new VertexArray(texCoordData.length / 2, 2, 2);
            texCoords.set(0, texCoordData.length / 2, texCoordData);
            
            // Coordinates 0..255 scaled by 1/256 map to roughly 0..1.
            quadBuffer.setTexCoords(0, texCoords, 1.0f / 256.0f, null);
        }
    }
    
    /**
     * Resets the clock and fade settings, then loads with keepMesh true so a single-mesh file
     * still yields its world. It climbs parents to a World, activates the camera and sets the
     * background.
     */
    public final void setupScene(String sceneName, int length, float step, boolean fadeOut, boolean fadeIn, int fadeOutColor, int fadeInColor, int fadeOutLength, int fadeInLength, int cameraID, boolean clearEnabled, int clearColor, boolean looping)
    {
        this.elapsed = 0.0f;
        this.duration = length;
        this.frameStep = step;
        this.fadeOutEnabled = fadeOut;
        this.fadeInEnabled = fadeIn;
        this.fadeOutColor = fadeOutColor;
        this.fadeInColor = fadeInColor;
        this.fadeOutLength = fadeOutLength;
        this.fadeInLength = fadeInLength;
        this.looping = looping;
        
        // load scene
        Node node = loadScene(sceneName, true);
        
        // walk up to the enclosing world
        while(!(node instanceof World))
            node = node.getParent();
        
        // activate camera
        this.scene = (World) node;
        activateCamera((World) node, cameraID);
        
        // setup scene
        // An existing background is reused. Depth is always cleared so each frame starts with a
        // fresh depth buffer.
        Background bg = scene.getBackground();
        
        if(bg == null)
            bg = new Background();
        
        bg.setColor(clearColor);
        bg.setColorClearEnable(clearEnabled);
        bg.setDepthClearEnable(true);
        
        scene.setBackground(bg);
    }
    
    public static final Camera activateCamera(World world, int cameraID)
    {
        // The camera, found by user ID, becomes a direct child of the world. It is removed from
        // its old parent first, since a node can have only one parent, and that parent's transform
        // no longer applies.
        Camera cam = (Camera) world.find(cameraID);
        Group parent = (Group) cam.getParent();
        
        if(parent != null)
            parent.removeChild(cam);
        
        world.addChild(cam);
        world.setActiveCamera(cam);
        return cam;
    }
    
    public final boolean advance()
    {
        elapsed += frameStep;
        
        boolean end = false;
        // Reaching or passing duration reports the end: with duration 100 and step 30, the fourth
        // call reaches 120 and returns true. Looping then resets to 0; otherwise it clamps to 100
        // and keeps returning true.
        if(elapsed >= duration)
        {
            end = true;
            
            if(looping)
                elapsed = 0.0f;
            else
                elapsed = duration;
        }
        
        // Elapsed is rounded to the nearest integer: 12.6 becomes 13.
        this.scene.animate((int) (0.5f + elapsed));
        return end;
    }
    
    public final void dispose()
    {
        // Appearances are stripped first, and clearing the scene lets render fall back to the
        // overlay.
        releaseNode(this.scene);
        this.scene = null;
    }
    
    public static final void setEnvironment(int id)
    {
        ensureInitialized();
        
        // Re-selecting the loaded environment skips the reload and only resets each texture's
        // transform to identity.
        if(id == currentEnvironment)
        {
            if(textures != null)
            {
                for(int x = 0; x < textures.length; x++)
                {
                    if(textures[x] != null)
                        textures[x].setTransform(new Transform());
                }
            }
            
            return;
        }
        
        // The id must be 0..3 to index the name tables. currentEnvironment is set before loading,
        // and for id 3 textures stays null after the unload.
        unloadEnvironment();
        
        currentEnvironment = id;
        
        if(envTextureNames[id] != null)
        {
            textures = new Texture2D[envTextureNames[id].length];
            
            for(int z = 0; z < envTextureNames[id].length; z++)
                textures[z] = loadTexture(envTextureNames[id][z], Image2D.RGB);
        }
        
        if(envNodeNames[id] != null)
        {
            sceneNodes = new Node[envNodeNames[id].length];
            
            for(int z = 0; z < envNodeNames[id].length; z++)
            {
                String name = envNodeNames[id][z];
                boolean keep = true;
                
                // A '*' prefix is stripped and loads with keepMesh false, so a file with a single
                // mesh yields that mesh.
                if(name != null && name.startsWith("*"))
                {
                    name = name.substring(1);
                    keep = false;
                }
                
                sceneNodes[z] = loadScene(name, keep);
            }
        }
    }
    
    public static final void unloadEnvironment()
    {
        currentEnvironment = -1;
        textures = null;
        
        // Textures are simply dropped, while scene nodes also have their appearances stripped.
        if(sceneNodes != null)
            for(int k = 0; k < sceneNodes.length; k++)
                releaseNode(sceneNodes[k]);
        
        sceneNodes = null;
    }
    
    private static void ensureInitialized()
    {
        // Only records that the first call happened.
        if(!initialized)
        {
            initialized = true;
        }
    }
}
