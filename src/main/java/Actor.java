import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One game object. Position and velocity are in 1/1024 pixel, so pixel 5 is 5120. Angles are whole
 * degrees, and angle a moves along (-cos a, sin a), the way ActorScript.angleTo measures it.
 */
public final class Actor
{
	public int posX;
	public int posY;
	public int velocityX;
	public int velocityY;
	public int speed;
	public int angle;
	public int team;
	public int kind;
	public int category;
	public int health;
	public int maxHealth;
	public int timeToLive;
	public int action;
	public boolean enabled;
	public Actor[] templates;
	public Actor parent;
	public Appearance2 appearance;

	public Actor()
	{
	}

	/**
	 * A new actor of the template's kind, team, stats, templates and motion, with its own copy of
	 * the template's appearance.
	 */
	public Actor(Actor template)
	{
		kind = template.kind;
		team = template.team;
		category = template.category;
		health = template.health;
		maxHealth = template.maxHealth;
		enabled = template.enabled;
		timeToLive = template.timeToLive;
		templates = template.templates;
		velocityX = template.velocityX;
		velocityY = template.velocityY;
		speed = template.speed;
		angle = template.angle;
		appearance = new Appearance2(template.appearance);
	}

	/**
	 * Speed becomes the length of the velocity and angle its heading.
	 */
	public final void setVelocity(int x, int y)
	{
		velocityX = x;
		velocityY = y;
		speed = (int)Math.sqrt((double)x * x + (double)y * y);
		angle = Angles.angleOf(-x, y);
	}

	public final void setMotion(int speed, int angle)
	{
		this.speed = speed;
		this.angle = angle;
		velocityX = -speed * Angles.sin(angle + 90) / 1024;
		velocityY = speed * Angles.sin(angle) / 1024;
	}

	/**
	 * The sprite's top-left pixel follows the position, which is the sprite's centre.
	 */
	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;

		if(appearance != null)
		{
			appearance.x = (x >> 10) - appearance.width / 2;
			appearance.y = (y >> 10) - appearance.height / 2;
		}
	}

	/**
	 * (x, y) is the pixel point of the sprite that the Graphics anchor names. The actor's centre is
	 * set there, or moved by it when relative.
	 */
	public final void placeAt(int x, int y, int anchor, boolean relative)
	{
		if((anchor & Graphics.LEFT) != 0)
		{
			x += appearance.width / 2;
		}
		else if((anchor & Graphics.RIGHT) != 0)
		{
			x -= appearance.width / 2;
		}

		if((anchor & Graphics.TOP) != 0)
		{
			y += appearance.height / 2;
		}
		else if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= appearance.height / 2;
		}

		if(relative)
		{
			setPosition(posX + (x << 10), posY + (y << 10));
		}
		else
		{
			setPosition(x << 10, y << 10);
		}
	}

	/**
	 * With stop, the actor also keeps its heading at speed 0.
	 */
	public final void moveTo(int x, int y, boolean stop)
	{
		setPosition(x, y);

		if(stop)
		{
			setMotion(0, angle);
		}
	}

	public final void spawn()
	{
		ActorRegistry.actorLists[team].addElement(this);

		if(kind == 0)
		{
			ActorRegistry.targets.addElement(this);
		}
	}

	public final void setAction(int action)
	{
		this.action = action;
	}

	/**
	 * The actors in play. List 0 holds effects, lists 1 and 2 the two sides.
	 */
	public static final class ActorRegistry
	{
		public static Vector[] actorLists = { new Vector(), new Vector(), new Vector() };
		/** The kind 0 actors that homing may follow. */
		public static Vector targets = new Vector();
		/** The reference actor of ActorScript.resolveAngle. */
		public static Actor playerHeading;
		/** The template of the effect that a burst of kind 1 copies spawns. */
		public static Appearance2 spriteAppearance;
	}
}
