import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Plays the cutscene "intro" with a fade in and out, then level 0. A number key N loads level N.
 * Ticks, key presses and painting take turns on this canvas' lock.
 */
public final class SceneCanvas extends Canvas
{
	public final SceneRenderer renderer = new SceneRenderer();

	public SceneCanvas() throws Exception
	{
		renderer.initialize(getWidth(), getHeight());
		// 3 seconds of cutscene at 50 ms a tick, faded from and to black over half a second each,
		// seen through camera 1 of the cutscene.
		renderer.setupScene("intro", 3000, SceneMIDlet.TICK_MILLIS, true, true, 0, 0, 500, 500, 1, true, 0, false);
	}

	/**
	 * Advances the cutscene, and at its end starts level 0, or updates the running level; then
	 * repaints.
	 */
	public final void tick()
	{
		synchronized(this)
		{
			if(renderer.scene != null)
			{
				if(renderer.advance())
				{
					renderer.dispose();
					loadLevel(0);
				}
			}
			else if(renderer.overlay != null)
			{
				renderer.overlay.update();
			}
		}

		repaint();
		serviceRepaints();
	}

	/**
	 * A level with no file behind it leaves the running one as it is.
	 */
	public final synchronized void loadLevel(int level)
	{
		try
		{
			renderer.loadOverlay(level, Angles.readResource("level" + level));
			System.out.println("level " + level);
		}
		catch(Exception e)
		{
			System.out.println("no level " + level + ": " + e);
		}
	}

	protected final void keyPressed(int keyCode)
	{
		if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			loadLevel(keyCode - KEY_NUM0);
		}
	}

	protected final synchronized void paint(Graphics g)
	{
		try
		{
			renderer.render(g);
		}
		catch(Exception e)
		{
			renderer.endFrame(g);
		}
	}
}
