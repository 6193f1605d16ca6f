/*
 * Holds keyframe times together with either float values or boolean flags and samples them at a
 * given time. The constructor reads a count, the times and a kind byte. Kind 0 then has an
 * interpolation byte, values and, for spline mode, tension, bias and continuity; kind 1 has flags,
 * and any other kind has count bytes that are skipped. valueAt uses step, linear or spline
 * interpolation according to the interpolation byte, and isActiveAt uses the same key search as
 * step mode. All the searches assume the times ascend.
 */
import java.io.DataInputStream;

public final class KeyframeTrack
{
 public final boolean isActiveAt(float time)
 {
  return this.flags[this.indexAt(time)];
 }

 /**
  * Returns the last key whose time is not after time, or 0 when time comes before every key. For
  * example, times 0, 1, 2 and time 1.5 give 1.
  */
 public final int indexAt(float time)
 {
  int index = 0;
  for(int i = 0; i < this.count && !(this.times[i] > time); i++) index = i;
  return index;
 }

 public final float valueAt(float time)
 {
  if(this.count == 1)
  {
   return this.values[0];
  }
  else if(this.interpolation == 0)
  {
   return this.values[this.indexAt(time)];
  }
  else if(this.interpolation == 1)
  {
   int key;
   // Finds the segment that contains time. For example, times 0, 2, 4 and time 3 give key 1. A
   // time before the first key gives key 0 and extrapolates backward along the first segment.
   for(key = 1; key < this.count; key++)
   {
    if(this.times[key] >= time)
    {
     key--;
     break;
    }
   }
   // The loop ran off the end, meaning time is after the last key, so the track holds its final
   // value.
   if(key >= this.count - 1)
   {
    return this.values[this.count - 1];
   }
   float slope = (this.values[key + 1] - this.values[key]) / (this.times[key + 1] - this.times[key]);
   float start = this.values[key];
   return slope * (time - this.times[key]) + start;
  }
  else
  {
   // Hermite spline with per-key tension, bias and continuity
   // previous and afterNext are -1 at the ends of the range. cursor is the index that afterNext
   // takes next.
   int previous = -1;
   int current = 0;
   int last = this.count - 1;
   if(time < this.times[0])
   {
    return this.values[0];
   }
   if(time > this.times[last])
   {
    return this.values[last];
   }
   int next = 1;
   if(2 >= this.count)
   {
    float fraction = (time - this.times[0]) / (this.times[1] - this.times[0]);
    return this.values[0] + fraction * (this.values[1] - this.values[0]);
   }
   int afterNext = 2;
   int cursor = 3;
   // Slides the four-key window forward. For times 0, 1, 2, 3 and time 2.5 it stops at the segment
   // from 2 to 3 with afterNext -1, because no key follows.
   while(this.times[next] < time)
   {
    previous = current;
    current = next;
    next = afterNext;
    if(cursor >= this.count)
    {
     afterNext = -1;
     break;
    }
    afterNext = cursor++;
   }
   float inFactor = 0.0F;
   float outFactor = 0.0F;
   float span = this.times[next] - this.times[current];
   float t = (time - this.times[current]) / span;
   float t2 = t * t;
   float t3 = t * t2;
   // Hermite basis weights. For example, t = 0.5 gives weightEnd 0.5, weightStart 0.5,
   // weightInTangent 0.125 and weightOutTangent -0.125.
   float weightEnd = 3.0F * t2 - t3 - t3;
   float weightStart = 1.0F - weightEnd;
   float weightInTangent = t3 - t2 - t2 + t;
   float weightOutTangent = t3 - t2;
   // Tension, bias and continuity at each end of the segment scale the incoming and outgoing
   // chords that form the tangents.
   float startIn = (1.0F - this.tension[current]) * (1.0F + this.bias[current]) * (1.0F + this.continuity[current]);
   float startOut = (1.0F - this.tension[current]) * (1.0F - this.bias[current]) * (1.0F - this.continuity[current]);
   float endIn = (1.0F - this.tension[next]) * (1.0F + this.bias[next]) * (1.0F - this.continuity[next]);
   float endOut = (1.0F - this.tension[next]) * (1.0F - this.bias[next]) * (1.0F + this.continuity[next]);
   // These factors rescale the tangents when the neighbouring segments are longer or shorter than
   // the current one.
   if(previous != -1)
   {
    inFactor = span / (this.times[next] - this.times[previous]);
   }
   if(afterNext != -1)
   {
    outFactor = span / (this.times[afterNext] - this.times[current]);
   }
   float delta = this.values[next] - this.values[current];
   float startTangent;
   if(previous == -1)
   {
    // With no previous key, the start tangent uses only the current segment's change, weighted by
    // the average of the two factors.
    startTangent = 0.5F * (startIn + startOut) * delta;
   }
   else
   {
    startTangent = inFactor * (startIn * (this.values[current] - this.values[previous]) + startOut * delta);
   }
   float endTangent;
   if(afterNext == -1)
   {
    endTangent = 0.5F * (endIn + endOut) * delta;
   }
   else
   {
    endTangent = outFactor * (endIn * delta + endOut * (this.values[afterNext] - this.values[next]));
   }
   return this.values[current] * weightStart + this.values[next] * weightEnd + startTangent * weightInTangent + endTangent * weightOutTangent;
  }
 }

 public KeyframeTrack(DataInputStream stream) throws Exception
 {
  this.count = stream.readInt();
  this.times = LevelScene.readFloats(stream, this.count);
  this.kind = stream.readByte();
  if(this.kind == 0)
  {
   this.interpolation = stream.readByte();
   this.values = LevelScene.readFloats(stream, this.count);
   if(this.interpolation == 2)
   {
    this.tension = LevelScene.readFloats(stream, this.count);
    this.bias = LevelScene.readFloats(stream, this.count);
    this.continuity = LevelScene.readFloats(stream, this.count);
   }
  }
  else
   if(this.kind == 1)
    this.flags = LevelScene.readBooleans(stream, this.count);
   else
    LevelScene.readBytes(stream, this.count);
 }

 public int count;
 public float[] times;
 public float[] values;
 public boolean[] flags;
 public byte kind;
 public byte interpolation;

 public float[] tension;
 public float[] bias;
 public float[] continuity;
}
