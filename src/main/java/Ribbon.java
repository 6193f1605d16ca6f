import java.io.DataInputStream;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * A layer of LevelScene: one shape drawn at several places, on the frames that its flag track
 * marks. Stream order: nodeIndex, a kind 1 KeyframeTrack, a count of placements, then x, y, z for
 * each.
 */
public final class Ribbon
{
	public int nodeIndex;
	public Node node;
	public KeyframeTrack visibility;
	public float[] placements;

	public Ribbon(DataInputStream stream) throws Exception
	{
		nodeIndex = stream.readInt();
		visibility = new KeyframeTrack(stream);
		placements = LevelScene.readFloats(stream, stream.readInt() * 3);
	}

	/**
	 * Renders node at m followed by each placement's translation, and counts each in
	 * LevelScene.drawIndex.
	 */
	public final void draw(Graphics3D graphics, int frame, Transform m)
	{
		if(!visibility.isActiveAt(frame))
		{
			return;
		}

		Transform transform = new Transform();

		for(int i = 0; i < placements.length; i += 3)
		{
			transform.set(m);
			transform.postTranslate(placements[i], placements[i + 1], placements[i + 2]);
			graphics.render(node, transform);
			LevelScene.drawIndex++;
		}
	}
}
