/*
 * Runs SceneCanvas and SceneRenderer on the emulated device: the intro's ticks into level 0,
 * number keys, paint after a failed render, fade timing, a set scene drawn before the overlay,
 * camera activation, environment loading and the fade quad. Rendering goes into a 16 by 16
 * offscreen image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
	static Graphics graphics;

	@BeforeClass
	public static void device() throws Exception
	{
		Emulator.start();
		graphics = Image.createImage(16, 16).getGraphics();
	}

	@Test
	public void ticksFromTheIntroIntoLevelZero() throws Exception
	{
		SceneCanvas canvas = new SceneCanvas();
		World intro = canvas.renderer.scene;
		// The canvas looks through the intro's camera with user ID 1.
		assertSame(intro.find(1), intro.getActiveCamera());
		// 3000 ms at 50 ms a tick is 60 ticks, with no level during them.
		for(int i = 0; i < 60; i++)
		{
			assertNull(canvas.renderer.overlay);
			canvas.tick();
		}
		assertNull(canvas.renderer.scene);
		// On the intro's last tick the renderer is disposed, which strips the intro's meshes of
		// their appearances, and level 0 is loaded.
		assertNull(((Mesh)intro.find(2)).getAppearance(0));
		assertEquals(0, canvas.renderer.overlay.mode);
		canvas.tick();
		canvas.tick();
		// Two further ticks update the level to frame 2.
		assertEquals(2, canvas.renderer.overlay.frame);
	}

	@Test
	public void numberKeysLoadTheirLevelsAndMissingOnesChangeNothing() throws Exception
	{
		SceneCanvas canvas = new SceneCanvas();
		// Clears the intro first, so only the keys' levels remain.
		canvas.renderer.dispose();
		for(int level = 1; level < 4; level++)
		{
			canvas.keyPressed(Canvas.KEY_NUM0 + level);
			assertEquals(level, canvas.renderer.overlay.mode);
		}
		LevelScene running = canvas.renderer.overlay;
		// There is no level7 resource, so the running level stays and remains active.
		canvas.keyPressed(Canvas.KEY_NUM7);
		assertSame(running, canvas.renderer.overlay);
		assertTrue(running.active);
	}

	@Test
	public void paintReleasesTheTargetWhenRenderThrows() throws Exception
	{
		SceneCanvas canvas = new SceneCanvas();
		canvas.renderer.dispose();
		canvas.loadLevel(0);
		// Without its speed track the level's render throws, and paint's catch calls endFrame.
		canvas.renderer.overlay.speedTrack = null;
		canvas.paint(graphics);
		canvas.loadLevel(1);
		canvas.paint(graphics);
		// Frame 1 shows that the second paint rendered level 1 after the earlier failure.
		assertEquals(1, canvas.renderer.overlay.frame);
	}

	@Test
	public void fadesAndTheEndOfACutscene() throws Exception
	{
		SceneRenderer renderer = new SceneRenderer();
		renderer.initialize(176, 208);
		// 1000 ms in 100 ms ticks, fading in from 0x111111 over 200 ms and out to 0x222222 over
		// 300 ms, on a 0x333333 background.
		renderer.setupScene("intro", 1000, 100, true, true, 0x111111, 0x222222, 200, 300, 1, true, 0x333333, false);
		assertEquals(0x333333, renderer.scene.getBackground().getColor());
		assertFalse(renderer.advance());
		renderer.render(graphics);
		// After one tick, 100 of 200 ms of fade-in are left, so alpha is 0.5.
		assertEquals(0.5F, SceneRenderer.fadeAlpha, 1e-6);
		assertEquals(0x111111, SceneRenderer.fadeColor);
		for(int i = 0; i < 7; i++)
		{
			assertFalse(renderer.advance());
		}
		renderer.render(graphics);
		// At 800 ms, 100 ms into the fade-out that starts at 700, alpha is 1/3.
		assertEquals(1 / 3F, SceneRenderer.fadeAlpha, 1e-6);
		assertEquals(0x222222, SceneRenderer.fadeColor);
		assertFalse(renderer.advance());
		assertTrue(renderer.advance());
		// The scene reports its end from 1000 ms on, and elapsed stays at 1000.
		assertTrue(renderer.advance());
		assertEquals(1000, renderer.elapsed, 0);
		renderer.setupScene("intro", 200, 100, false, false, 0, 0, 1, 1, 1, false, 0, true);
		renderer.advance();
		assertTrue(renderer.advance());
		// With the last flag set, the end at 200 ms puts elapsed back to 0.
		assertEquals(0, renderer.elapsed, 0);
	}

	@Test
	public void aSetSceneIsDrawnInsteadOfTheOverlay() throws Exception
	{
		SceneRenderer renderer = new SceneRenderer();
		renderer.initialize(176, 208);
		renderer.loadOverlay(1, Angles.readResource("level1"));
		renderer.setupScene("intro", 1000, 100, false, false, 0, 0, 1, 1, 1, true, 0, false);
		renderer.render(graphics);
		// While a scene is set, the overlay is not updated.
		assertFalse(renderer.overlay.updated);
		renderer.dispose();
		renderer.render(graphics);
		// After dispose, render updates and draws the overlay instead.
		assertEquals(1, renderer.overlay.frame);
	}

	@Test
	public void activateCameraMovesTheCameraUnderTheWorld()
	{
		World world = new World();
		Group group = new Group();
		Camera camera = new Camera();
		camera.setUserID(9);
		world.addChild(group);
		group.addChild(camera);
		assertSame(camera, SceneRenderer.activateCamera(world, 9));
		// The camera is moved from its group to be a direct child of the world and made active.
		assertSame(world, camera.getParent());
		assertEquals(0, group.getChildCount());
		assertSame(camera, world.getActiveCamera());
	}

	@Test
	public void environmentsReloadOnlyOnAChangeOfId() throws Exception
	{
		SceneRenderer.setEnvironment(1);
		Texture2D texture = SceneRenderer.textures[0];
		Transform moved = new Transform();
		moved.postTranslate(0, 0.5F, 0);
		texture.setTransform(moved);
		SceneRenderer.setEnvironment(1);
		// Asking for the same id keeps the texture object, yet its transform is back to identity.
		assertSame(texture, SceneRenderer.textures[0]);
		texture.getTransform(moved);
		float[] m = new float[16];
		moved.get(m);
		assertEquals(0, m[7], 0);
		Mesh mesh = (Mesh)((World)SceneRenderer.sceneNodes[0]).find(1);
		SceneRenderer.unloadEnvironment();
		assertNull(SceneRenderer.textures);
		assertNull(SceneRenderer.sceneNodes);
		// Unloading drops both arrays and strips the appearances from the scene's meshes, so the
		// next load builds new textures.
		assertNull(mesh.getAppearance(0));
		SceneRenderer.setEnvironment(1);
		assertNotSame(texture, SceneRenderer.textures[0]);
	}

	@Test
	public void fadeQuadDrawsNothingAtAlphaZero()
	{
		SceneRenderer.setScreenSize(176, 208);
		// At alpha 0 the quad returns before the screen size changes; with alpha 10 the given
		// width 50 becomes screenWidth.
		SceneRenderer.drawFadeQuad(SceneRenderer.graphics3D, null, 50, 60, 0);
		assertEquals(176, SceneRenderer.screenWidth);
		SceneRenderer.drawFadeQuad(SceneRenderer.graphics3D, null, 50, 60, 10);
		assertEquals(50, SceneRenderer.screenWidth);
	}
}
