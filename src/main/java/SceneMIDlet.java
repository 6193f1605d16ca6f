import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the SceneCanvas, which plays the intro cutscene and then the levels, and ticks
 * it until the application is paused or destroyed.
 */
public final class SceneMIDlet extends MIDlet implements Runnable
{
	public static final int TICK_MILLIS = 50;

	public SceneCanvas canvas;
	private volatile boolean running;

	protected void startApp()
	{
		if(canvas == null)
		{
			try
			{
				canvas = new SceneCanvas();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				notifyDestroyed();
				return;
			}
		}

		Display.getDisplay(this).setCurrent(canvas);
		running = true;
		new Thread(this).start();
	}

	protected void pauseApp()
	{
		running = false;
	}

	protected void destroyApp(boolean unconditional)
	{
		running = false;
	}

	public void run()
	{
		while(running)
		{
			canvas.tick();

			try
			{
				Thread.sleep(TICK_MILLIS);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}
}
