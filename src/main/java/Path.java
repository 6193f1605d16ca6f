import java.io.DataInputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.VertexArray;

/**
 * The panels that mode 0 scrolls along. Stream order: count, height, texCoordRange, 12 positions
 * (x, y, z), 12 texture coordinates (u, v), one x, y, z scale, then count rows of 36 vertex
 * offsets. Panel i joins row i at its bottom to the next row at its top, and the last closes on the
 * first.
 */
public final class Path
{
	/**
	 * Shared by every panel of every path, like LevelScene.normals, and all point along +Z.
	 */
	public static final VertexArray normals = new VertexArray(12, 3, 1);

	public int count;
	public float height;
	public float texCoordRange;
	public float[] positions;
	public VertexArray texCoords;
	public Appearance appearance;
	public PanelMesh[] sprites;

	public Path(DataInputStream stream) throws Exception
	{
		count = stream.readInt();
		height = stream.readFloat();
		texCoordRange = stream.readFloat();
		positions = LevelScene.readFloats(stream, 36);

		short[] uvData = new short[24];
		byte[] normalData = new byte[36];

		for(int i = 0; i < 12; i++)
		{
			uvData[i * 2] = (short)stream.readInt();
			uvData[i * 2 + 1] = (short)stream.readInt();
			normalData[i * 3 + 2] = 127;
		}

		texCoords = new VertexArray(12, 2, 2);
		texCoords.set(0, 12, uvData);
		normals.set(0, 12, normalData);

		float[] scales = LevelScene.readFloats(stream, 3);
		int[][] rows = new int[count][36];

		for(int i = 0; i < count; i++)
		{
			for(int j = 0; j < 36; j++)
			{
				rows[i][j] = stream.readInt();
			}
		}

		sprites = new PanelMesh[count];

		for(int i = 0; i < count; i++)
		{
			sprites[i] = new PanelMesh(this, rows[(i + 1) % count], rows[i], scales[0], scales[1], scales[2]);
		}
	}
}
