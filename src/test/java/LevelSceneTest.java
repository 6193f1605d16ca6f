/*
 * Loads levels through one shared SceneRenderer on the emulated device and steps LevelScene to
 * check texture scrolling, draw counts, glow segment shifts, fog colour, camera placement and
 * frame looping. The level id passed to loadOverlay sets the mode apart from the file, so id 9 can
 * reuse level0's data.
 */
import static org.junit.Assert.*;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelSceneTest
{
	static SceneRenderer renderer;

	@BeforeClass
	public static void device() throws Exception
	{
		Emulator.start();
		renderer = new SceneRenderer();
		renderer.initialize(176, 208);
	}

	static LevelScene load(int id, int file) throws Exception
	{
		// Id and file are separate, so a mode can run on another level's data.
		renderer.loadOverlay(id, Angles.readResource("level" + file));
		return renderer.overlay;
	}

	static float[] matrix(Transform transform)
	{
		float[] m = new float[16];
		transform.get(m);
		return m;
	}

	static float textureOffset(Texture2D texture, int row)
	{
		Transform transform = new Transform();
		texture.getTransform(transform);
		// Texture2D matrices come back row-major, so index row * 4 + 3 is the translation of that
		// row: 0 for U, 1 for V.
		return matrix(transform)[row * 4 + 3];
	}

	@Test
	public void pathScrollsItsFloorAndDrawsPanelsAndLayers() throws Exception
	{
		LevelScene scene = load(0, 0);
		assertEquals(5, scene.path.count);
		assertSame(scene.skyAppearance, scene.path.appearance);
		assertNull(scene.floorAppearance.getFog());
		for(int i = 0; i < 40; i++)
		{
			scene.update();
		}
		// The floor's V offset is distance / 800 * 2, wrapped into 0..1, and the overlay's is
		// 0.007 per update, so 0.28 after 40.
		assertEquals(scene.distance / 800 * 2 % 1, textureOffset(scene.floorTexture, 1), 1e-5);
		assertEquals(40 * 0.007F % 1, textureOffset(scene.overlayTexture, 1), 1e-5);
		scene.render(SceneRenderer.graphics3D);
		assertEquals(4, LevelScene.drawIndex);
		// Mode 9 on the same file adds fog to the floor.
		assertNotNull(load(9, 0).floorAppearance.getFog());
	}

	@Test
	public void overheadScrollsItsTextureWithDistanceAndTime() throws Exception
	{
		LevelScene scene = load(1, 1);
		for(int i = 0; i < 30; i++)
		{
			scene.update();
		}
		// Here U moves 0.0005 per update, 0.015 after 30, while V runs at twice the path's rate
		// against distance.
		assertEquals(30 * 0.0005F, textureOffset(scene.floorTexture, 0), 1e-6);
		assertEquals(scene.distance / 800 * 4 % 1, textureOffset(scene.floorTexture, 1), 1e-5);
		scene.render(SceneRenderer.graphics3D);
		assertEquals(3, LevelScene.drawIndex);
		// At frame 250 nothing is drawn.
		scene.frame = 250;
		scene.render(SceneRenderer.graphics3D);
		assertEquals(0, LevelScene.drawIndex);
	}

	@Test
	public void glowShiftsInASegmentWhenScrollPassesASlot() throws Exception
	{
		LevelScene scene = load(2, 2);
		assertEquals(121, scene.slotSpan);
		// Segment i starts at index i.
		assertEquals(5, scene.segments[5].index);
		while(scene.scroll < 121)
		{
			assertEquals(0, scene.segments[0].index);
			scene.update();
		}
		assertEquals(1, scene.lastSlot);
		// Once scroll reaches one slot of 121, lastSlot becomes 1 and segment indices move up by
		// one, 0 to 1 and 5 to 6.
		assertEquals(1, scene.segments[0].index);
		assertEquals(6, scene.segments[5].index);
		// Segment 5 is then at 6 * 15 + 15 = 105 degrees.
		assertEquals(6 * 15 + 15, scene.segments[5].angle, 1e-3);
		scene.render(SceneRenderer.graphics3D);
	}

	@Test
	public void fogTunnelTakesItsFogColourFromTicks() throws Exception
	{
		LevelScene scene = load(3, 3);
		assertSame(scene.tunnelFog, SceneRenderer.getAppearance(scene.tunnelNode, 16).getFog());
		scene.render(SceneRenderer.graphics3D);
		// The fog starts pure red, and after 30 updates only its blue part has changed, to 0xF9.
		assertEquals(0xFF0000, scene.tunnelFog.getColor());
		for(int i = 1; i < 31; i++)
		{
			scene.update();
		}
		scene.render(SceneRenderer.graphics3D);
		assertEquals(0xFF00F9, scene.tunnelFog.getColor());
	}

	@Test
	public void cameraFollowsFovPitchAndPanTracks() throws Exception
	{
		LevelScene scene = load(0, 0);
		scene.update();
		float[] projection = new float[4];
		assertEquals(Camera.PERSPECTIVE, scene.camera.getProjection(projection));
		// One update moves the field of view from 60 by 10/600.
		assertEquals(60 + 10F / 600, projection[0], 1e-4);
		double pitch = Math.toRadians(scene.pitchTrack.valueAt(1));
		float[] m = matrix(scene.cameraTransform);
		assertEquals(0, m[3], 1e-3);
		// The camera sits 300 from the origin, turned by the pitch track at frame 1 in the Y-Z
		// plane, and not shifted in X.
		assertEquals(-300 * Math.sin(pitch), m[7], 1e-2);
		assertEquals(300 * Math.cos(pitch), m[11], 1e-2);
	}

	@Test
	public void framesHoldWrapOrLoopAtLoopLength() throws Exception
	{
		// Each case is id, file and the expected frame after 3 updates with loopLength 3: 0 wraps
		// to 0, 2 holds at 2, and 3 and 9 come back to 1.
		int[][] cases = {{0, 0, 2}, {2, 2, 2}, {3, 3, 1}, {9, 0, 1}};
		for(int c = 0; c < cases.length; c++)
		{
			LevelScene scene = load(cases[c][0], cases[c][1]);
			scene.loopLength = 3;
			scene.update();
			scene.update();
			float before = scene.distance;
			scene.update();
			assertEquals(cases[c][2], scene.frame);
			// Distance keeps growing on the update that reaches loopLength.
			assertTrue(scene.distance > before);
		}
		// The last loaded overlay's scroll equals its speed track at frame 1.
		assertEquals(renderer.overlay.speedTrack.valueAt(1), renderer.overlay.scroll, 1e-5);
	}

	@Test
	public void disposeEndsTheScene() throws Exception
	{
		LevelScene scene = load(0, 0);
		renderer.loadOverlay(3, Angles.readResource("level3"));
		// Loading another overlay deactivates the one before.
		assertFalse(scene.active);
		scene.update();
		scene.render(SceneRenderer.graphics3D);
		scene.dispose(SceneRenderer.graphics3D);
		// update and render on the inactive scene must not throw, and dispose then clears its
		// frame and speed track.
		assertEquals(0, scene.frame);
		assertNull(scene.speedTrack);
	}
}
