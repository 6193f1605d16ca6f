/*
 * Runs one encoded command for an actor. load reads an opcode byte and its operands from the byte
 * array, applies any immediate effect and stores the state that update then advances once per call
 * until done becomes 1. The opcodes ease velocity, turn and accelerate, set attributes, spawn
 * bursts of copies from templates, home on the nearest opposing actor, add a sine wobble, wait,
 * set an action and glide to a point. load must run before update, because update branches on the
 * opcode that load stores; opcodes 2 and 7 finish inside load.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ActorScript
{
 private ActorScript(Actor owner, byte[] data)
 {
  this.owner = owner;
  this.data = data;
 }

 /**
  * Stores the owner and the bytes without parsing them; nothing happens until load is called.
  */
 public static final ActorScript create(Actor owner, byte[] data)
 {
  return new ActorScript(owner, data);
 }

 /**
  * Operands are read in the exact order the encoding stores them, so reading one out of turn would
  * misalign every later one. readShort gives signed 16-bit values, readByte signed bytes, and read
  * an unsigned 0 to 255 byte.
  */
 public final void load() throws Exception
 {
  DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.data));
  this.opcode = stream.readByte();
  switch(this.opcode)
  {
  case 0:
  {
   // Opcode 0 eases velocity toward (endX, endY), taking ticksX and ticksY updates for the two
   // axes.
   this.endX = stream.readShort();
   this.endY = stream.readShort();
   int ticksX = stream.read();
   int ticksY = stream.read();
   if(ticksX == 0)
   {
    // A tick count of 0 sets the axis at once and leaves stepX at 0, so update keeps this axis at
    // endX and it already passes the end test.
    this.owner.setVelocity(this.endX, this.owner.velocityY);
   }
   else
   {
    // Integer division truncates. For example, going from 0 to 10 over 3 ticks gives a step of 3,
    // and update clamps the fourth step so the axis lands exactly on 10. A step that truncates to
    // 0 becomes 1 toward the end, so a change smaller than its tick count still ends.
    this.stepX = (this.endX - this.owner.velocityX) / ticksX;
    if(this.stepX == 0) this.stepX = this.endX < this.owner.velocityX ? -1 : 1;
   }
   if(ticksY == 0)
   {
    this.owner.setVelocity(this.owner.velocityX, this.endY);
   }
   else
   {
    this.stepY = (this.endY - this.owner.velocityY) / ticksY;
    if(this.stepY == 0) this.stepY = this.endY < this.owner.velocityY ? -1 : 1;
   }
   // With both axes set at once there is nothing left to step, so the script ends here.
   if(ticksX == 0 && ticksY == 0)
   {
    this.done = 1;
   }
   break;
  }
  case 1:
  {
   // -1 in snapAngle or snapSpeed means that part is stepped later by update rather than set now.
   int snapAngle = -1;
   int snapSpeed = -1;
   this.endAngle = this.resolveAngle(stream.readShort());
   this.angleStep = stream.readShort();
   if(this.angleStep == 0)
   {
    snapAngle = this.endAngle;
   }
   else
   {
    if(this.endAngle == this.owner.angle)
     snapAngle = this.endAngle;
   }
   this.endSpeed = stream.readShort();
   int ticks = stream.read();
   // A negative end speed means keep the current speed.
   if(this.endSpeed < 0)
    this.endSpeed = this.owner.speed;
   if(ticks == 0)
   {
    snapSpeed = this.endSpeed;
   }
   else
   {
    if(this.endSpeed == this.owner.speed)
     snapSpeed = this.endSpeed;
    else
    {
     this.speedStep = (this.endSpeed - this.owner.speed) / ticks;
     if(this.speedStep == 0) this.speedStep = this.endSpeed < this.owner.speed ? -1 : 1;
    }
   }
   // Whatever is snapped is applied in one setMotion call, and the other component keeps its
   // current value.
   if(snapAngle != -1 || snapSpeed != -1)
   {
    int speed = this.owner.speed;
    int angle = this.owner.angle;
    if(snapAngle != -1)
     angle = snapAngle;
    if(snapSpeed != -1)
     speed = snapSpeed;
    this.owner.setMotion(speed, angle);
   }
   // The script ends only when both angle and speed are already final; otherwise update steps what
   // remains.
   if(snapAngle == -1 || snapSpeed == -1) break;
   this.done = 1;
   break;
  }
  case 2:
  {
   // Opcode 2 sets attributes in one go. The health value also becomes maxHealth, and -1 for
   // animation or frame leaves that one unchanged.
   byte animation = stream.readByte();
   byte category = stream.readByte();
   byte health = stream.readByte();
   boolean enabled = stream.readBoolean();
   byte frame = stream.readByte();
   this.owner.category = category;
   this.owner.health = health;
   this.owner.maxHealth = health;
   this.owner.enabled = enabled;
   if(animation != -1)
    this.owner.appearance.setAnimation(animation);
   if(frame != -1)
    this.owner.appearance.setFrame(frame);
   this.done = 1;
   break;
  }
  case 3:
   this.angleOffset = stream.readShort();
   this.angleSpacing = stream.readShort();
   this.copyCount = stream.readShort();
   this.interval = stream.readShort();
   this.templateIndex = stream.readByte();
   // In interval mode the counter starts full, so the first copy appears after interval updates
   // rather than at once.
   this.intervalCounter = this.interval;
   this.baseSpeed = stream.readShort();
   this.burstCount = stream.readByte();
   this.burstDelay = stream.readByte();
   this.waitTicks = this.burstDelay;
   this.copySpeedStep = stream.readShort();
   // copySpeed grows by copySpeedStep per copy, so each copy of a burst can move faster or slower
   // than the one before.
   this.copySpeed = this.baseSpeed;
   this.spriteIndex = stream.read();
   break;
  case 4:
  {
   // Opcode 4 turns the owner toward the nearest target. A resolved heading of -1 keeps the
   // current angle.
   int heading = this.resolveAngle(stream.readShort());
   if(heading == -1)
    heading = this.owner.angle;
   this.turnSpeed = stream.readShort();
   this.turnTicks = stream.readShort();
   this.owner.setMotion(this.owner.speed, heading);
   int listIndex = 1;
   // Team 1 searches list 2 and every other team searches list 1.
   if(this.owner.team == 1)
   {
    listIndex = 2;
   }
   Actor nearest = null;
   int bestDistance = Integer.MAX_VALUE;
   for(int index = 0; index < Actor.ActorRegistry.actorLists[listIndex].size(); index++)
   {
    Actor candidate = (Actor)Actor.ActorRegistry.actorLists[listIndex].elementAt(index);
    if(candidate.kind == 0)
    {
     // Uses Manhattan distance and only candidates of kind 0. The strict comparison keeps the
     // first candidate found when distances tie.
     int distance = Math.abs(candidate.posX - this.owner.posX) + Math.abs(candidate.posY - this.owner.posY);
     if(distance < bestDistance)
     {
      bestDistance = distance;
      nearest = candidate;
     }
    }
   }
   this.target = nearest;
   // With no candidate, homing has nothing to follow and ends at once.
   if(this.target == null)
    this.done = 1;
   break;
  }
  case 5:
  {
   this.scaleX = stream.readShort();
   this.scaleY = stream.readShort();
   short startAngle = stream.readShort();
   this.spinStep = stream.readShort();
   this.spinCount = stream.readShort();
   this.spinAngle = startAngle;
   // The velocity before the wobble is saved so that update can restore it when the spin finishes.
   this.baseX = this.owner.velocityX;
   this.baseY = this.owner.velocityY;
   break;
  }
  case 6:
   this.timer = stream.readShort();
   break;
  case 7:
  {
   int action = stream.read();
   this.owner.setAction(action);
   this.done = 1;
   break;
  }
  case 8:
   // Shifting by 10 bits puts the target on the same scale as posX and posY, which update
   // subtracts from it.
   this.targetX = stream.readShort() << 10;
   this.targetY = stream.readShort() << 10;
   this.maxSpeed = stream.readShort();
   this.speedDivisor = stream.read();
   // With either value 0 the owner is moved straight to the target. This also keeps update from
   // dividing by a zero speedDivisor.
   if(this.maxSpeed == 0 || this.speedDivisor == 0)
   {
    this.owner.moveTo(this.targetX, this.targetY, true);
    this.done = 1;
   }
   break;
  }
  stream.close();
 }

 // Values between -1360 and -640 are offsets from the direction towards the registry's reference actor,
 // values between -2360 and -1640 offsets from the owner's current angle; anything else is absolute.
 public final int resolveAngle(int value)
 {
  if(value > -1360 && value < -640)
  {
   // For example, -1090 gives -90 plus the angle toward the reference actor, so 45 becomes -45.
   // The result can fall outside 0 to 360, and the spawning code adds 360 once when it is
   // negative.
   return value + 1000 + this.angleTo(Actor.ActorRegistry.playerHeading);
  }
  if(value > -2360 && value < -1640)
  {
   // For example, -1970 with a current angle of 100 gives 130.
   return value + 2000 + this.owner.angle;
  }
  return value;
 }

 public final int angleTo(Actor other)
 {
  // The x difference is taken as owner minus other but the y difference as other minus owner;
  // homing and the reference offsets in resolveAngle both use this same convention.
  return Angles.angleOf(this.owner.posX - other.posX, other.posY - this.owner.posY);
 }

 /**
  * Called once per tick after load. Once done is 1 it returns at once; opcodes 2 and 7 have no
  * branch here because load already finished them.
  */
 public final void update() throws Exception
 {
  if(this.done == 1) return;
  switch(this.opcode)
  {
  case 0:
  {
   // Each axis moves by its step and is clamped at its end so it never overshoots; an axis whose
   // step is 0 stays where it is.
   int x = this.owner.velocityX + this.stepX;
   if(this.stepX > 0)
   {
    if(x > this.endX) x = this.endX;
   }
   else if(this.stepX < 0)
    if (x < this.endX) x = this.endX;
   int y = this.owner.velocityY + this.stepY;
   if(this.stepY > 0)
   {
    if(y > this.endY) y = this.endY;
   }
   else if(this.stepY < 0)
    if (y < this.endY) y = this.endY;
   this.owner.setVelocity(x, y);
   if(x == this.endX && y == this.endY)
    this.done = 1;
   break;
  }

  case 1:
  {
   int angle = this.owner.angle;
   int speed = this.owner.speed;
   if(angle != this.endAngle)
   {
    int previous = this.owner.angle;
    angle = this.owner.angle + this.angleStep;
    // Snaps when this step crosses the end angle. For example, at 350 with step 15 and end 10 the
    // angle becomes 365, which wraps to 5, and the next call gives 20, which crosses 10 and snaps
    // to it. An angle of exactly 360 is kept unwrapped.
    if((this.angleStep > 0 && angle >= this.endAngle && previous < this.endAngle) || 
     (this.angleStep < 0 && angle <= this.endAngle && previous > this.endAngle))
     angle = this.endAngle;
    else if(angle > 360)
     angle -= 360;
    else
     if(angle < 0) angle += 360;
   }
   if(speed != this.endSpeed)
   {
    speed = this.owner.speed + this.speedStep;
    // The speed step is clamped at endSpeed, in the same way as the axes in opcode 0.
    if((this.speedStep > 0 && speed > this.endSpeed) || (this.speedStep < 0 && speed < this.endSpeed))
     speed = this.endSpeed;
   }
   this.owner.setMotion(speed, angle);
   if(angle == this.endAngle && speed == this.endSpeed)
    this.done = 1;
   break;
  }

  case 3:
   // After a burst, wait burstDelay + 1 updates before rearming from baseSpeed; burstDelay 3 counts
   // waitTicks down 2, 1, 0, -1. This branch breaks before the burstsDone check, so burstsDone
   // rises once per completed burst.
   if(this.spawnDone)
   {
    this.waitTicks--;
    if(this.waitTicks > -1) break;
    this.spawnedCount = 0;
    this.copySpeed = this.baseSpeed;
    this.waitTicks = this.burstDelay;
    this.spawnDone = false;
    break;
   }
   if(this.interval == 0)
   {
    // Spawn all copies at once
    Actor template = this.owner.templates[this.templateIndex];
    // The offset places the copy relative to the owner's sprite point chosen by spriteIndex.
    byte[] offset = this.owner.appearance.offsetFor(this.spriteIndex, template.appearance);
    int spawnX = this.owner.appearance.x + offset[0];
    int spawnY = this.owner.appearance.y + offset[1];
    Actor copy = null;
    for(int i = 0; i < this.copyCount; i++)
    {
     copy = new Actor(template);
     // For example, an offset of 0 with spacing 30 and three copies gives angles 0, 30 and 60.
     int angle = this.resolveAngle(this.angleOffset) + i * this.angleSpacing;
     if(angle < 0)
      angle += 360;
     copy.setMotion(this.copySpeed, angle);
     copy.setPosition(0, 0);
     copy.placeAt(spawnX, spawnY, Graphics.TOP | Graphics.LEFT, true);
     copy.parent = this.owner;
     copy.spawn();
     this.copySpeed += this.copySpeedStep;
    }
    // Only one effect is made, at the position of the last copy spawned.
    if(template.kind == 1)
    {
     Actor effect = new Actor();
     effect.appearance = new Appearance2(Actor.ActorRegistry.spriteAppearance);
     effect.enabled = true;
     effect.category = 1;
     effect.health = 1;
     effect.maxHealth = 1;
     effect.timeToLive = 5;
     effect.setPosition(copy.posX, copy.posY);
     effect.spawn();
    }
    this.spawnDone = true;
   }
   else
   {
    // Spawn one copy every interval ticks
    this.intervalCounter--;
    // With interval 3 the counter goes 2, 1, 0, so one shot is fired every third update. It is
    // reset after each shot and is not reset when the next burst rearms.
    if(this.intervalCounter <= 0)
    {
     Actor shot = new Actor(this.owner.templates[this.templateIndex]);
     int angle = this.resolveAngle(this.angleOffset) + this.spawnedCount * this.angleSpacing;
     if(angle < 0)
      angle += 360;
     shot.setMotion(this.copySpeed, angle);
     byte[] offset = this.owner.appearance.offsetFor(this.spriteIndex, shot.appearance);
     shot.setPosition(0, 0);
     shot.placeAt(this.owner.appearance.x + offset[0], this.owner.appearance.y + offset[1], Graphics.TOP | Graphics.LEFT, true);
     shot.parent = this.owner;
     shot.spawn();
     this.intervalCounter = this.interval;
     this.spawnedCount++;
     this.copySpeed += this.copySpeedStep;
     if(shot.kind == 1)
     {
      Actor effect = new Actor();
      effect.appearance = new Appearance2(Actor.ActorRegistry.spriteAppearance);
      effect.enabled = true;
      effect.category = 1;
      effect.health = 1;
      effect.maxHealth = 1;
      effect.timeToLive = 5;
      effect.setPosition(shot.posX, shot.posY);
      effect.spawn();
     }
     // The burst counts as complete after copyCount shots, which starts the wait handled at the
     // top of this branch.
     if(this.spawnedCount >= this.copyCount) this.spawnDone = true;
    }
   }
   if(this.spawnDone)
   {
    this.burstsDone++;
    // When the last burst completes, the script ends without waiting for burstDelay.
    if(this.burstsDone >= this.burstCount)
     this.done = 1;
   }
   break;

  case 4:
  {
   // A positive turnTicks is pre-decremented, so 3 ends the script on the third update before any
   // turn is made on it; 0 or less never times out. The script also ends once the target leaves
   // the registry's targets.
   if((this.turnTicks > 0 && --this.turnTicks <= 0) || !Actor.ActorRegistry.targets.contains(this.target))
   {
    this.done = 1;
    break;
   }
   int turn = this.turnSpeed;
   int wanted = this.angleTo(this.target);
   int difference = wanted - this.owner.angle;
   // Turn along the shorter way round
   if(difference > 0)
   {
    // For example, wanted 10 with angle 350 gives a difference of -340, which is not above -180,
    // so the turn stays positive and the angle wraps past 360 toward 10.
    if(difference > 180)
     turn = -turn;
   }
   else if(difference > -180)
    turn = -turn;
   int previous = this.owner.angle;
   int angle = this.owner.angle + turn;
   // Snap onto the wanted angle when this step crosses it or starts on it, else wrap into range.
   if((turn > 0 && angle >= wanted && previous < wanted) || (turn < 0 && angle <= wanted && previous >= wanted))
    angle = wanted;
   else if(angle > 360)
    angle -= 360;
   else if(angle < 0)
    angle += 360;
   this.owner.setMotion(this.owner.speed, angle);
   break;
  }

  case 5:
   // With spinStep 30 and spinCount 2, 24 updates add 720 degrees, and the 25th update restores
   // the saved velocity and ends the script.
   if(this.spunSoFar >= 360 * this.spinCount)
   {
    this.owner.setVelocity(this.baseX, this.baseY);
    this.done = 1;
   }
   else
   {
    this.spunSoFar += this.spinStep;
    int fromAngle = this.spinAngle % 360;
    int toAngle = fromAngle + this.spinStep;
    short fromValue = Angles.sin(fromAngle);
    short toValue = Angles.sin(toAngle);
    // Velocity is set to the change in sine between consecutive angles times the scale. A scale of
    // 0 or less leaves that axis at its current velocity.
    int delta = toValue - fromValue;
    int x = this.owner.velocityX;
    if(this.scaleX > 0) 
     x = delta * this.scaleX;
    int y = this.owner.velocityY;
    if(this.scaleY > 0) 
     y = delta * this.scaleY;
    this.owner.setVelocity(x, y);
    this.spinAngle = toAngle;
   }
   break;

  case 6:
   // A timer of 3 ends the script on the third update, and a timer of 0 or less ends it on the
   // first.
   if(--this.timer <= 0)
    this.done = 1;
   break;

  case 8:
  {
   int x = this.targetX - this.owner.posX;
   int y = this.targetY - this.owner.posY;
   // Velocity is set to the full remaining offset, and owner.speed is read right after that.
   this.owner.setVelocity(x, y);
   if(this.owner.speed <= 512)
   {
    // Close enough: motion stops and moveTo puts the owner exactly on the target.
    this.owner.setMotion(0, this.owner.angle);
    this.owner.moveTo(this.targetX, this.targetY, false);
    this.done = 1;
    break;
   }
   // Otherwise speed becomes speed / speedDivisor capped at maxSpeed; for example, 10240 / 4 gives
   // 2560.
   int speed = this.owner.speed / this.speedDivisor;
   if(speed > this.maxSpeed)
    speed = this.maxSpeed;
   if(speed != this.owner.speed)
    this.owner.setMotion(speed, this.owner.angle);
   break;
  }
  }
 }

 public byte opcode;
 public Actor owner;
 public byte[] data;
 public int endX;
 public int endY;
 public int stepX;
 public int stepY;
 /**
  * 0 while running and 1 once finished. Nothing resets it, so a finished script stays finished.
  */
 public byte done;
 public int endAngle;
 public int angleStep;
 public int endSpeed;
 public int speedStep;
 public int angleOffset;
 public int angleSpacing;
 public int copyCount;
 public int interval;
 public int baseSpeed;
 public int templateIndex;
 public int burstCount;
 public int burstDelay;
 public int copySpeedStep;
 public int spriteIndex;
 /**
  * Copies fired in the current burst. It is reset when the next burst rearms.
  */
 public int spawnedCount;
 public int intervalCounter;
 public int burstsDone;
 public int waitTicks;
 public int copySpeed;
 public boolean spawnDone;
 public int turnSpeed;
 public int turnTicks;
 public Actor target;
 public int scaleX;
 public int scaleY;
 public int spinStep;
 public int spinCount;
 public int spinAngle;
 /**
  * Cumulative degrees turned by opcode 5, compared against 360 times spinCount.
  */
 public int spunSoFar;
 public int baseX;
 public int baseY;
 public int timer;
 public int targetX;
 public int targetY;
 public int maxSpeed;
 public int speedDivisor;
}
