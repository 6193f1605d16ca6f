/*
 * Tests KeyframeTrack's reading and evaluation on streams written by track: times, then a kind
 * byte, and for kind 0 an interpolation byte (0 step, 1 linear, 2 hermite) before float arrays, or
 * for other kinds raw bytes. The values array comes first, and hermite tracks read three more
 * arrays after it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class KeyframeTrackTest
{
	/** Writes count, times, kind, then for kind 0 the interpolation and each float array. */
	static byte[] track(float[] times, int kind, int interpolation, float[][] arrays) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(times.length);
		for(int i = 0; i < times.length; i++)
		{
			out.writeFloat(times[i]);
		}
		out.writeByte(kind);
		// Only kind 0 has an interpolation byte, and only it stores floats, so other kinds take
		// one byte per key.
		if(kind == 0)
		{
			out.writeByte(interpolation);
		}
		for(int a = 0; a < arrays.length; a++)
		{
			for(int i = 0; i < arrays[a].length; i++)
			{
				if(kind == 0)
				{
					out.writeFloat(arrays[a][i]);
				}
				else
				{
					out.writeByte((int)arrays[a][i]);
				}
			}
		}
		return bytes.toByteArray();
	}

	static KeyframeTrack read(byte[] data) throws Exception
	{
		return new KeyframeTrack(new DataInputStream(new ByteArrayInputStream(data)));
	}

	@Test
	public void stepHoldsTheLastKeyAtOrBeforeTime() throws Exception
	{
		KeyframeTrack track = read(track(new float[]{0, 1, 2}, 0, 0, new float[][]{{5, 7, 9}}));
		// Before the first key step holds the first value; at 1.5 it keeps key 1's 7, and past the
		// end it gives 9.
		assertEquals(5, track.valueAt(-3), 0);
		assertEquals(7, track.valueAt(1.5F), 0);
		assertEquals(9, track.valueAt(8), 0);
		// A single key gives its value at any time.
		assertEquals(4, read(track(new float[]{3}, 0, 1, new float[][]{{4}})).valueAt(100), 0);
	}

	@Test
	public void linearExtendsTheFirstSegmentAndHoldsTheLastValue() throws Exception
	{
		KeyframeTrack track = read(track(new float[]{10, 20, 40}, 0, 1, new float[][]{{0, 10, 50}}));
		assertEquals(5, track.valueAt(15), 1e-4);
		assertEquals(30, track.valueAt(30), 1e-4);
		// Time 5 extends the first segment's slope of 1 backwards, 5 below 0, while after 40 the
		// value holds at 50.
		assertEquals(-5, track.valueAt(5), 1e-4);
		assertEquals(50, track.valueAt(40), 1e-4);
		assertEquals(50, track.valueAt(90), 1e-4);
	}

	@Test
	public void hermiteFollowsTensionBiasAndContinuity() throws Exception
	{
		float[] times = {0, 1, 2};
		float[] values = {0, 1, 3};
		float[] zero = {0, 0, 0};
		float[] half = {0, 0.5F, 0};
		// With the three extra arrays all zero, time 1.5 between values 1 and 3 gives 1.9375, and
		// 0.5 at the middle key lowers it to 1.8359375.
		assertEquals(1.9375, read(track(times, 0, 2, new float[][]{values, zero, zero, zero})).valueAt(1.5F), 1e-5);
		assertEquals(1.8359375, read(track(times, 0, 2, new float[][]{values, half, half, half})).valueAt(1.5F), 1e-5);
		KeyframeTrack track = read(track(times, 0, 2, new float[][]{values, half, zero, zero}));
		assertEquals(0.53125, track.valueAt(0.5F), 1e-5);
		float[] bias = {0, 0.5F, 0, 0};
		KeyframeTrack biased = read(track(new float[]{0, 1, 2, 3}, 0, 2, new float[][]{{0, 1, 3, 6}, new float[4], bias, new float[4]}));
		// 0.5 in the third array, the one set in the variable named bias, changes the first
		// segment's value at 0.5 to 0.46875.
		assertEquals(0.46875, biased.valueAt(0.5F), 1e-5);
		assertEquals(0, track.valueAt(-1), 0);
		assertEquals(3, track.valueAt(5), 0);
		// Values 2 to 10 over 0 to 4 with every extra set to 1 follow the straight line, 2 + 8/4 =
		// 4 at time 1.
		KeyframeTrack line = read(track(new float[]{0, 4}, 0, 2, new float[][]{{2, 10}, {1, 1}, {1, 1}, {1, 1}}));
		assertEquals(4, line.valueAt(1), 1e-5);
	}

	@Test
	public void flagsAndTheBytesOfOtherKindsKeepTheStreamAligned() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(track(new float[]{0, 5}, 7, 0, new float[][]{{1, 2}}));
		bytes.write(track(new float[]{0, 5, 9}, 1, 0, new float[][]{{1, 0, 1}}));
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// The kind 7 track must consume exactly its two bytes, or the flag track after it would be
		// misread.
		new KeyframeTrack(stream);
		KeyframeTrack flags = new KeyframeTrack(stream);
		assertTrue(flags.isActiveAt(4));
		// Flags 1, 0, 1 at 0, 5, 9: time 4 keeps the flag of 0, and 5 turns it off.
		assertFalse(flags.isActiveAt(5));
		assertTrue(flags.isActiveAt(9));
		// Both tracks together used up the whole stream.
		assertEquals(-1, stream.read());
	}
}
