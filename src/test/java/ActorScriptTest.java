/*
 * Tests ActorScript opcodes by writing small byte scripts, loading them onto an owner actor and
 * calling update until done reaches 1, then checking the owner's motion and state and the actors
 * that scripts add to ActorRegistry. Each script's first byte picks the opcode and the rest are
 * its operands, written as bytes or shorts by the layout string. Positions are pixels shifted left
 * by 10 and velocities are raw 1/1024 units.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class ActorScriptTest
{
	@Before
	public void emptyRegistry()
	{
		// The registry is static, so fresh lists before each test keep one test's spawns out of
		// the next test's counts.
		Actor.ActorRegistry.actorLists = new Vector[]{new Vector(), new Vector(), new Vector()};
		Actor.ActorRegistry.targets = new Vector();
		// The 6 by 6 effect appearance that bursts of kind 1 copies place in list 0.
		Actor.ActorRegistry.spriteAppearance = new Appearance2(6, 6, null);
	}

	/** Loads a script whose bytes are written by layout: 'b' a byte, 's' a short, one a value. */
	static ActorScript load(Actor owner, String layout, int[] values) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for(int i = 0; i < values.length; i++)
		{
			// Any layout character other than 's' writes a single byte, and layout must be at
			// least as long as values.
			if(layout.charAt(i) == 's')
			{
				out.writeShort(values[i]);
			}
			else
			{
				out.writeByte(values[i]);
			}
		}
		ActorScript script = ActorScript.create(owner, bytes.toByteArray());
		// load runs the opcode's setup at once, so an opcode that finishes there already reports
		// done 1 with no update.
		script.load();
		return script;
	}

	static int updatesToEnd(ActorScript script) throws Exception
	{
		int updates = 0;
		// The script must reach done 1, or this loop never returns.
		while(script.done != 1)
		{
			script.update();
			updates++;
		}
		return updates;
	}

	static Actor actor(int team, int kind, int pixelX, int pixelY)
	{
		Actor actor = new Actor();
		actor.team = team;
		actor.kind = kind;
		// A 16 by 16 sprite centred on the pixel has its top-left 8 pixels up and left, so spawn
		// point (8, 0) lies at (pixelX, pixelY - 8).
		actor.appearance = new Appearance2(16, 16, new byte[]{8, 0});
		actor.setPosition(pixelX << 10, pixelY << 10);
		return actor;
	}

	@Test
	public void velocityRampClampsOntoItsEndAndSnapsAZeroTickAxis() throws Exception
	{
		Actor owner = actor(1, 0, 0, 0);
		// Opcode 0 towards velocity (10, -6) over 3 ticks: Y is already -6 after load, and X takes
		// 4 updates to land exactly on 10.
		ActorScript script = load(owner, "bssbb", new int[]{0, 10, -6, 3, 0});
		assertEquals(-6, owner.velocityY);
		assertEquals(4, updatesToEnd(script));
		assertEquals(10, owner.velocityX);
		assertEquals(-6, owner.velocityY);
		// With 0 ticks the ramp ends in load and X is set straight to 1.
		assertEquals(1, load(owner, "bssbb", new int[]{0, 1, 2, 0, 0}).done);
		assertEquals(1, owner.velocityX);
		// A gap of 3 spread over 5 ticks is too small for whole steps, yet X still ends exactly on
		// 3.
		ActorScript small = load(owner, "bssbb", new int[]{0, 3, 2, 5, 0});
		for(int i = 0; i < 5; i++)
		{
			small.update();
		}
		assertEquals(1, small.done);
		assertEquals(3, owner.velocityX);
	}

	@Test
	public void turnWrapsSnapsAndChangesSpeed() throws Exception
	{
		Actor owner = actor(1, 0, 0, 0);
		owner.setMotion(1000, 350);
		// Target angle 10, step 15, target speed 2000 over 2 ticks: 350 + 15 wraps to 5, and speed
		// moves halfway to 1500.
		ActorScript script = load(owner, "bsssb", new int[]{1, 10, 15, 2000, 2});
		script.update();
		assertEquals(5, owner.angle);
		assertEquals(1500, owner.speed);
		// Another step of 15 would pass 10, so the angle stops on 10.
		script.update();
		assertEquals(10, owner.angle);
		assertEquals(2000, owner.speed);
		assertEquals(1, script.done);
		// A step of 0 sets the angle in load, and a speed of -1 leaves the speed at 2000.
		assertEquals(1, load(owner, "bsssb", new int[]{1, 200, 0, -1, 5}).done);
		assertEquals(200, owner.angle);
		assertEquals(2000, owner.speed);
		ActorScript small = load(owner, "bsssb", new int[]{1, 200, 0, 2003, 5});
		for(int i = 0; i < 5; i++)
		{
			small.update();
		}
		assertEquals(1, small.done);
		assertEquals(2003, owner.speed);
	}

	@Test
	public void stateAndActionEndInLoad() throws Exception
	{
		Actor owner = actor(1, 0, 0, 0);
		owner.appearance.setAnimation((byte)4);
		owner.appearance.setFrame((byte)2);
		// Opcode 2: animation -1 keeps animation 4, category 3, health and maxHealth 9, enabled 1,
		// frame 5.
		assertEquals(1, load(owner, "bbbbbb", new int[]{2, -1, 3, 9, 1, 5}).done);
		assertEquals(3, owner.category);
		assertEquals(9, owner.maxHealth);
		assertEquals(9, owner.health);
		assertTrue(owner.enabled);
		assertEquals(4, owner.appearance.animation);
		assertEquals(5, owner.appearance.frame);
		// Animation 1 goes through setAnimation, which resets the frame to 0, and frame -1 then
		// leaves it there.
		load(owner, "bbbbbb", new int[]{2, 1, 3, 9, 0, -1});
		assertEquals(1, owner.appearance.animation);
		assertEquals(0, owner.appearance.frame);
		// The byte written as 200 is read back unsigned, so action is 200 and not -56.
		assertEquals(1, load(owner, "bb", new int[]{7, 200}).done);
		assertEquals(200, owner.action);
	}

	static Actor ownerWithTemplate(int templateKind)
	{
		Actor owner = actor(1, 0, 100, 100);
		Actor template = actor(2, templateKind, 0, 0);
		// A 4 by 4 template with no spawn points of its own.
		template.appearance = new Appearance2(4, 4, null);
		owner.templates = new Actor[]{template};
		return owner;
	}

	@Test
	public void burstSpawnsFannedCopiesAtTheSpawnPointAndRearms() throws Exception
	{
		Actor owner = ownerWithTemplate(1);
		// offset 90, spacing 10, 3 copies, interval 0, template 0, speed 1000, 2 bursts, delay 1,
		// speed step 100, sprite 0
		ActorScript script = load(owner, "bssssbsbbsb", new int[]{3, 90, 10, 3, 0, 0, 1000, 2, 1, 100, 0});
		// One update fires the first burst of 3 copies, fanned 10 degrees apart from 90, with
		// speed rising by 100 per copy.
		script.update();
		Vector copies = Actor.ActorRegistry.actorLists[2];
		assertEquals(3, copies.size());
		for(int i = 0; i < 3; i++)
		{
			Actor copy = (Actor)copies.elementAt(i);
			assertEquals(90 + i * 10, copy.angle);
			assertEquals(1000 + i * 100, copy.speed);
			assertEquals(100 << 10, copy.posX);
			// Owner top-left (92, 92) plus spawn point (8, 0) gives (100, 92), and offsetFor
			// subtracts 2 from each axis, so each 4 by 4 copy is centred there.
			assertEquals(92 << 10, copy.posY);
			assertSame(owner, copy.parent);
			assertNotSame(owner.templates[0].appearance, copy.appearance);
		}
		// Kind 1 copies add one effect per burst to list 0, at the same spawn point.
		assertEquals(1, Actor.ActorRegistry.actorLists[0].size());
		assertEquals(92 << 10, ((Actor)Actor.ActorRegistry.actorLists[0].elementAt(0)).posY);
		// The second burst comes 3 updates later, doubling copies to 6 and effects to 2.
		assertEquals(3, updatesToEnd(script));
		assertEquals(6, copies.size());
		assertEquals(2, Actor.ActorRegistry.actorLists[0].size());
	}

	@Test
	public void timedBurstSpawnsOneCopyEachInterval() throws Exception
	{
		Actor owner = ownerWithTemplate(0);
		// Offset -2000, spacing 90, 2 copies, one every 2 ticks, speed 500, a single burst of kind
		// 0 copies.
		ActorScript script = load(owner, "bssssbsbbsb", new int[]{3, -2000, 90, 2, 2, 0, 500, 1, 0, 0, 0});
		// Set after load, so the owner's heading of 30, which offset -2000 resolves to, is read
		// when the copies spawn.
		owner.setMotion(0, 30);
		script.update();
		Vector copies = Actor.ActorRegistry.actorLists[2];
		assertEquals(0, copies.size());
		script.update();
		assertEquals(1, copies.size());
		assertEquals(30, ((Actor)copies.elementAt(0)).angle);
		assertEquals(2, updatesToEnd(script));
		// The second copy follows 90 degrees on from the first, at 120.
		assertEquals(120, ((Actor)copies.elementAt(1)).angle);
		// Kind 0 copies become homing targets and spawn no effects.
		assertEquals(2, Actor.ActorRegistry.targets.size());
		assertEquals(0, Actor.ActorRegistry.actorLists[0].size());
	}

	@Test
	public void homingTurnsTheShortWayOntoTheNearestTarget() throws Exception
	{
		Actor owner = actor(1, 1, 0, 0);
		owner.setMotion(1000, 0);
		actor(2, 0, 10, 0).spawn();
		// Closer than both, but kind 1 is never added to targets, so it cannot be chosen.
		actor(2, 1, 0, 1).spawn();
		Actor nearest = actor(2, 0, 0, -3);
		nearest.spawn();
		ActorScript script = load(owner, "bsss", new int[]{4, -1, 45, 0});
		// Of the kind 0 targets at distances 10 and 3, load picks the nearer one.
		assertSame(nearest, script.target);
		script.update();
		// The target lies straight up, heading 270, and turning -90 is shorter than +270, so steps
		// of 45 go 0 to 315.
		assertEquals(315, owner.angle);
		script.update();
		assertEquals(270, owner.angle);
		assertEquals(0, owner.velocityX);
		// At 270, -cos is 0 and sin is -1024, so speed 1000 becomes velocity (0, -1000).
		assertEquals(-1000, owner.velocityY);
		script.update();
		assertEquals(270, owner.angle);
		Actor.ActorRegistry.targets.removeElement(nearest);
		// Once its target leaves targets, the next update ends the script.
		script.update();
		assertEquals(1, script.done);
		Actor.ActorRegistry.targets.addElement(nearest);
		// Start heading 90, step 1, length 3: the script ends after 3 updates with the heading at
		// 92.
		assertEquals(3, updatesToEnd(load(owner, "bsss", new int[]{4, 90, 1, 3})));
		assertEquals(92, owner.angle);
		Actor.ActorRegistry.actorLists[2].removeAllElements();
		// With list 2 empty no target is found even though targets still holds actors, so the
		// script ends in load.
		assertEquals(1, load(owner, "bsss", new int[]{4, -1, 45, 0}).done);
	}

	@Test
	public void oscillationFollowsTheSineAndRestoresTheVelocity() throws Exception
	{
		Actor owner = actor(1, 0, 0, 0);
		owner.setVelocity(7, 9);
		ActorScript script = load(owner, "bsssss", new int[]{5, 2, 0, 0, 90, 1});
		// Each of the first 4 updates sets X to plus or minus 2048, which is 2 << 10, while Y
		// keeps 9.
		int[] expected = {2048, -2048, -2048, 2048};
		for(int i = 0; i < 4; i++)
		{
			script.update();
			assertEquals(expected[i], owner.velocityX);
			assertEquals(9, owner.velocityY);
		}
		// A fifth update ends the script and puts back X = 7.
		assertEquals(1, updatesToEnd(script));
		assertEquals(7, owner.velocityX);
		// Opcode 6 with 3 takes 3 updates to end.
		assertEquals(3, updatesToEnd(load(owner, "bs", new int[]{6, 3})));
	}

	@Test
	public void moveToSlowsDownAndStopsOnTheTarget() throws Exception
	{
		Actor owner = actor(1, 0, 0, 0);
		// Move to pixel (10, 0) at speed 2000.
		ActorScript script = load(owner, "bsssb", new int[]{8, 10, 0, 2000, 4});
		script.update();
		assertEquals(2000, owner.speed);
		assertEquals(2000, owner.velocityX);
		while(script.done != 1)
		{
			// The script only sets velocity, so the test moves the owner itself before each
			// update.
			owner.setPosition(owner.posX + owner.velocityX, owner.posY + owner.velocityY);
			script.update();
		}
		assertEquals(10 << 10, owner.posX);
		assertEquals(0, owner.speed);
		// Speed 0 jumps straight to (3, 4) in load.
		assertEquals(1, load(owner, "bsssb", new int[]{8, 3, 4, 0, 4}).done);
		assertEquals(3 << 10, owner.posX);
		assertEquals(4 << 10, owner.posY);
	}

	@Test
	public void resolveAngleRanges() throws Exception
	{
		Actor owner = actor(1, 0, 0, 0);
		owner.setMotion(0, 30);
		// Straight below the owner, so the heading to it is 90.
		Actor.ActorRegistry.playerHeading = actor(2, 0, 0, 5);
		ActorScript script = ActorScript.create(owner, null);
		// -990 is 10 past -1000, giving the heading to playerHeading plus 10, and -1300 gives 90 -
		// 300, which is not wrapped.
		assertEquals(90 + 10, script.resolveAngle(-990));
		assertEquals(90 - 300, script.resolveAngle(-1300));
		// -2000 is the owner's own heading of 30, and -1700 adds 300 to it.
		assertEquals(30, script.resolveAngle(-2000));
		assertEquals(30 + 300, script.resolveAngle(-1700));
		// These lie outside both relative ranges, so they come back unchanged.
		int[] absolute = {-1360, -640, -2360, -1640, -1, 45};
		for(int i = 0; i < absolute.length; i++)
		{
			assertEquals(absolute[i], script.resolveAngle(absolute[i]));
		}
	}
}
