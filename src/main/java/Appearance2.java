/**
 * The sprite state of one actor: its top-left pixel, size, animation and frame, and the spawn
 * points of the sprite, one x, y pair of pixel offsets from its top-left for each sprite index.
 */
public final class Appearance2
{
	public int x;
	public int y;
	public int width;
	public int height;
	public byte animation;
	public byte frame;
	public byte[] spawnPoints;

	public Appearance2(int width, int height, byte[] spawnPoints)
	{
		this.width = width;
		this.height = height;
		this.spawnPoints = spawnPoints;
	}

	public Appearance2(Appearance2 source)
	{
		this(source.width, source.height, source.spawnPoints);
		x = source.x;
		y = source.y;
		animation = source.animation;
		frame = source.frame;
	}

	public final void setAnimation(byte animation)
	{
		this.animation = animation;
		frame = 0;
	}

	public final void setFrame(byte frame)
	{
		this.frame = frame;
	}

	/**
	 * The spawn point less half of other's size: other placed with its top-left at x + dx, y + dy
	 * is centred on the point.
	 */
	public final byte[] offsetFor(int spriteIndex, Appearance2 other)
	{
		return new byte[]
		{
			(byte)(spawnPoints[spriteIndex * 2] - other.width / 2),
			(byte)(spawnPoints[spriteIndex * 2 + 1] - other.height / 2)
		};
	}
}
