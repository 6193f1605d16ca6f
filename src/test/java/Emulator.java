import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's default device once, the way org.microemu.app.Headless does, so that
 * Image.createImage and Canvas work in tests.
 */
public final class Emulator
{
	private static boolean started;

	public static synchronized void start() throws Exception
	{
		if(started)
		{
			return;
		}

		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		Vector params = new Vector();
		params.addElement("--rms");
		params.addElement("memory");
		((Common)emulator.get(new Headless())).initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		started = true;
	}
}
