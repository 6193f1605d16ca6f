import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Whole degrees in fixed point, where 1024 is 1.0, the game's resources, and the count of loading
 * steps.
 */
public final class Angles
{
	public static int loadingSteps;

	/**
	 * Any int is wrapped into 0..359 first, so 370 and -350 both give sin 10.
	 */
	public static final short sin(int degrees)
	{
		degrees %= 360;

		if(degrees < 0)
		{
			degrees += 360;
		}

		return (short)Math.floor(Math.sin(Math.toRadians(degrees)) * 1024 + 0.5);
	}

	/**
	 * The direction of (x, y) in 0..359, so that angleOf(sin(a + 90), sin(a)) is a.
	 */
	public static final int angleOf(int x, int y)
	{
		int angle = (int)Math.floor(Math.toDegrees(Math.atan2(y, x)) + 0.5);
		return angle < 0 ? angle + 360 : angle;
	}

	public static final InputStream openResource(String name)
	{
		return Angles.class.getResourceAsStream("/" + name);
	}

	public static final byte[] readResource(String name) throws IOException
	{
		InputStream stream = openResource(name);

		if(stream == null)
		{
			throw new IOException("missing resource " + name);
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		for(int n; (n = stream.read(buffer)) > 0;)
		{
			bytes.write(buffer, 0, n);
		}

		stream.close();
		return bytes.toByteArray();
	}

	public static final void updateLoading()
	{
		loadingSteps++;
	}
}
