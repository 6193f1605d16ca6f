import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * One piece of the glow tunnel. It sits index * slotSpan along the track (Y), off the axis on an
 * ellipse of radii radiusA (X) and radiusB (Z), at an angle that grows by twist a slot and turns by
 * twist each update.
 */
public final class Segment
{
	public int index;
	public int segmentLength;
	public float radiusA;
	public float radiusB;
	public float ringRadius;
	public int slotSpan;
	public float twist;
	public float angle;

	public Segment(int index, int segmentLength, float radiusA, float radiusB, float ringRadius, int slotSpan, float twist)
	{
		this.index = index;
		this.segmentLength = segmentLength;
		this.radiusA = radiusA;
		this.radiusB = radiusB;
		this.ringRadius = ringRadius;
		this.slotSpan = slotSpan;
		this.twist = twist;
		angle = index * twist;
	}

	public final void scroll()
	{
		angle += twist;
	}

	/**
	 * Draws the tunnel piece segmentLength long and the ring scaled by ringRadius, both moved back
	 * along the track by scroll.
	 */
	public final void render(Graphics3D graphics, Node tunnelNode, Node ringNode, float scroll)
	{
		double radians = Math.toRadians(angle);
		Transform transform = new Transform();
		transform.postTranslate(radiusA * (float)Math.cos(radians), index * slotSpan - scroll, radiusB * (float)Math.sin(radians));

		Transform ringTransform = new Transform(transform);
		ringTransform.postScale(ringRadius, ringRadius, ringRadius);
		transform.postScale(1, segmentLength, 1);

		graphics.render(tunnelNode, transform);
		graphics.render(ringNode, ringTransform);
	}
}
