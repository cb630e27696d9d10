import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public final class GameCanvas extends FullCanvas implements Runnable
{
	byte[][] buffers = new byte[4][];
	int selectedIndex = -1;
	boolean running;
	int state;
	boolean paused;
	int level;
	int frame;
	boolean firstRun;
	boolean ended;
	byte levelIndex;
	byte actorCount2;
	boolean hudDirty;
	int bestScore;
	int elapsed;
	byte bonusOn;
	byte mode;
	int maxHitRange;
	short edgeTotal;
	short heroY;
	short heroWidth;
	short activeCount;
	short dynamicEdgeStart;
	/**
	 * Static scratch arrays shared by the geometry methods. Every call overwrites them.
	 */
	static int[] keyCodes = new int[2];
	static int[] keyStates = new int[2];
	static int[] axisBuf = new int[2];
	static int[] axisStates = new int[2];
	static int[] colorSlots = new int[2];
	static int[] colorStates = new int[2];
	static int[] paletteSlots = new int[3];
	static Actor[] actors = new Actor[32];
	/**
	 * nodes hold pixel coordinates, and edges hold pairs of node indices.
	 */
	static short[][] nodes = new short[200][2];
	static short[][] edges = new short[75][2];
	static short[][] activeObjects = new short[90][2];
	static short[] mapData = new short[380];
	short[] spawnAlt = {857, 732, 0, 817, 678, 650, 615, 664, 974};
	short[] frameTable = {313, 311, 313, 311, 313, 311};
	int[] values;
	int[][] grid;
	int lastTime;
	int columns;
	int drawLayer;
	Random random = new Random(System.currentTimeMillis());
	int step = 0;
	static byte[] pickupCounts = new byte[3];

	// Intersects two segments given as origin and direction; returns 1 and writes both
	// parameters (8.8 fixed point) into result when they are not parallel, else 2.
	final int segmentIntersect(int[] originA, int[] dirA,
			int[] originB, int[] dirB,
			int[] result) {
		int k = 2;
		int cross;
		// Near-parallel rule: the squared cross product must exceed 1/256 of the product of the
		// squared lengths, with both sides pre-shifted by 16. So pairs whose angle has a sine of
		// about 1/16 or less count as parallel and return 2.
		long crossSq = ((cross = dirA[0] * dirB[1] - dirA[1] * dirB[0]) >> 4) * (cross >> 4);

		// colorStates is shared static scratch, overwritten by every call.
		colorStates[0] = originB[0] - originA[0];
		colorStates[1] = originB[1] - originA[1];

		if (crossSq > (long) (dirA[0] * dirA[0] + dirA[1] * dirA[1] >> 4)
				* (dirB[0] * dirB[0] + dirB[1] * dirB[1] >> 4) >> 8)
		{
			k = 1;

			// This is 2^30 / cross. A cross product times this value, shifted right 22, equals
			// that product divided by cross times 256, and 256 is one full segment length.
			int inverse = 1073741824 / cross;

			result[0] = (int) ((long) (colorStates[0]
					* dirB[1] - colorStates[1]
					* dirB[0])
					* inverse >> 22);
			result[1] = (int) ((long) (colorStates[0]
					* dirA[1] - colorStates[1] * dirA[0])
					* inverse >> 22);
		}

		return k;
	}

	// Approximate length of the vector (dx, dy) without a square root.
	final int approxDistance(int dx, int dy) {
		if (dx < 0) dx = -dx;

		if (dy < 0) dy = -dy;

		int i;
		int j;
		if (dx < dy)
		{
			i = dx;
			j = dy;
		} else
		{
			i = dy;
			j = dx;
		}

		// Max-plus-min length estimate scaled by 1024. For (3, 4): 4*1007 + 3*441 = 5351, minus
		// 4*40 because 4 < 48, gives 5191, and (5191 + 512) >> 10 = 5.
		int dist = j * 1007 + i * 441;

		if (j < (i << 4)) dist -= j * 40;

		return dist + 512 >> 10;
	}

	final void normalize(int[] vector) {
		// Scales the vector to length 256. For (3, 4): 65536 / 5 = 13107, giving (153, 204).
		int i = 65536 / approxDistance(vector[0], vector[1]);

		vector[0] = (vector[0] * i >> 8);
		vector[1] = (vector[1] * i >> 8);
	}

	final void updateTriggers()
	{
		for (int i = 0; i < actorCount2; i++)
			if ((actors[i].type >= 94) && (actors[i].type <= 95))
			{
				actors[i].computeBounds();
			}
	}

	final void moveActor(Actor actor, int delta)
	{
		if (actor.type == 105) return;

		// This is delta * 256 / 1024, so a delta of 1024 becomes 256, which is 1.0 in the 8.8
		// format used for positions and velocities.
		int scaled = delta << 8 >> 10;

		int newX;
		if ((actor.targetB > -1) && (nodes[edges[actor.targetB][1]][0] == nodes[edges[actor.targetB][0]][0]))
		{
			newX = actor.posX;
		}
		else
		{
			newX = actor.posX + (actor.velX * delta >> 1);
		}

		if (actor.attackRange != 0)
		{
			int knockback = actor.knockback;
			int accel = actor.knockback < 0 ? actor.attackRange : -actor.attackRange;
			if (actor.knockback == 0) accel = 0;
			// Displacement is v*t + a*t^2/2, with 128 standing for 0.5. The acceleration always
			// opposes knockback, and knockback is zeroed instead of changing sign, so it only
			// decays.
			int offset = (knockback * scaled >> 8) + (128 * accel * (scaled * scaled >> 8) >> 8);
			int change = scaled * accel;
			newX += offset;
			int newKnockback = actor.knockback + change;

			if (((actor.knockback > 0) && (newKnockback > 0)) || ((actor.knockback < 0) && (newKnockback < 0)))
			{
				actor.knockback = newKnockback;
			}
			else
			{
				actor.knockback = 0;
			}
		}

		// Types 8 to 14 in scratch state 1 or 2, standing on a flat edge with index below
		// heroWidth, move only horizontally.
		if ((actor.type >= 8) && (actor.type <= 14) && ((actor.scratch[0] == 1) || (actor.scratch[0] == 2)) && (actor.targetA < this.heroWidth) && (actor.targetA >= 0)
				&& (nodes[edges[actor.targetA][0]][1] == nodes[edges[actor.targetA][1]][1]))
		{
			actor.posX = newX;
			return;
		}

		int velY = actor.velY;
		short gravity = actor.attackCooldown;
		int fall = (velY * scaled >> 8) + (128 * gravity * (scaled * scaled >> 8) >> 8);

		actor.velY += scaled * gravity;

		if (actor.velY > 89600) actor.velY = 89600;

		int newY = actor.posY + fall;

		if ((actor.type >= 94) && (actor.type <= 95))
		{
			// Types 94 and 95 skip map collision. Passing boundLeft in the direction of travel
			// snaps them onto (boundLeft, boundRight) and sets targetA to 0.
			if (((actor.velX > 0) && (newX >> 8 > actor.boundLeft)) || ((actor.velX < 0) && (newX >> 8 < actor.boundLeft)))
			{
				actor.posX = (actor.boundLeft << 8);
				actor.posY = (actor.boundRight << 8);
				actor.targetA = 0;

				return;
			}
			if ((actor.velX == 0) && (newY >> 8 > actor.boundRight))
			{
				actor.targetA = 0;
				actor.posX = newX;
				actor.posY = newY;
				return;
			}

			actor.targetA = -1;
			actor.posX = newX;
			actor.posY = newY;

			return;
		}

		int remaining = newX - actor.posX;

		short edge = traceMapSegment(actor.posX >> 8, actor.posY >> 8, newX >> 8, newY >> 8, paletteSlots);
		int slide = 0;

		if (edge > -1)
		{
			if (actor.boundLeft != (short) paletteSlots[0])
			{
				actor.boundLeft = (short) paletteSlots[0];
				actor.boundRight = (short) paletteSlots[2];
			}

			newX = paletteSlots[0] << 8;

			// An edge whose two nodes share x is a vertical wall. It clamps y only while falling.
			if (nodes[edges[edge][1]][0] == nodes[edges[edge][0]][0])
			{
				if (actor.velY > 0) newY = paletteSlots[1] << 8;
			}
			else newY = paletteSlots[1] << 8;

			// slide is the horizontal distance the clamp cut off. The loop below spends it moving
			// along a non-vertical edge.
			slide = remaining - (newX - actor.posX);

			if (actor.velY > 0) actor.frozen = false;
		}
		else if ((actor.velY > 25600) || (actor.velY < 0))
		{
			actor.frozen = true;
		}

		int slidX = newX;
		int slidY = newY;
		short wall = -1;

		// Resolve collisions, sliding along sloped edges and stopping at walls.
		while (edge > -1)
		{
			axisStates[0] = (nodes[edges[edge][1]][0] - nodes[edges[edge][0]][0]);
			axisStates[1] = (nodes[edges[edge][1]][1] - nodes[edges[edge][0]][1]);

			int slope;
			// Slope classes are 512 for vertical, 0 for flat and ±128 for sloped. Only magnitudes
			// below 256 allow sliding.
			if (axisStates[0] == 0) slope = 512;
			else if (axisStates[1] == 0) slope = 0;
			else if (axisStates[1] > 0) slope = 128; else {
				slope = -128;
			}

			slide -= slidX - newX;

			if (actor.boundLeft != (short) paletteSlots[0])
			{
				actor.boundLeft = (short) paletteSlots[0];
				actor.boundRight = (short) paletteSlots[2];
			}

			int vertical = 0;

			if (nodes[edges[edge][1]][0] == nodes[edges[edge][0]][0])
			{
				slide = 0;
				vertical = 1;
				wall = edge;
			}

			slidX = newX = paletteSlots[0] << 8;

			if (vertical != 0)
			{
				if (actor.velY > 0) slidY = newY = paletteSlots[1] << 8;
			}
			else slidY = newY = paletteSlots[1] << 8;

			if (actor.charging)
			{
				if ((actor.type == 90) && (vertical != 0)) actor.nextActionTime -= 3000;
				if (actor.velY > 4)
				{
					// On a bounce, horizontal speed keeps 167/256 of its value and vertical speed
					// is reversed and halved. At 4 or less it stops.
					actor.velX = (actor.velX * 167 >> 8);
					actor.velY = (-actor.velY >> 1);
				}
				else {
					actor.velY = 0;
				}
			}
			else if (actor.velY > 0)
			{
				actor.velY = 20000;
				actor.knockback = 0;
			}

			if (((vertical == 0) && (actor.velY >= 0)) || ((actor.type >= 94) && (actor.type <= 95)))
			{
				actor.targetA = edge;
			}

			actor.targetB = edge;

			if ((vertical == 0) && (Math.abs(slope) < 256) && (Math.abs(slide) > 0))
			{
				normalize(axisStates);

				slidX = newX + (axisStates[0] * slide >> 8);
				slidY = newY + (axisStates[1] * slide >> 8);
			}

			if (vertical != 0)
			{
				int touching;

				if (actor.targetA < 0) touching = 0;
				else if ((edges[actor.targetA][0] != edges[wall][0]) && (edges[actor.targetA][0] != edges[wall][1]) && (edges[actor.targetA][1] != edges[wall][0]) && (edges[actor.targetA][1] != edges[wall][1]))
				{
					touching = 0;
				}
				else touching = 1;

				// Pushes the actor 4 pixels (1024) off the wall on the side of startX. This is
				// skipped when the actor stands on an edge sharing a node with the wall and is
				// below neither wall end.
				if ((touching == 0) || (actor.posY >> 8 > nodes[edges[wall][0]][1]) || (actor.posY >> 8 > nodes[edges[wall][1]][1]))
				{
					int wallX = nodes[edges[wall][1]][0] << 8;
					if (actor.startX < wallX)
					{
						newX = slidX = wallX - 1024;
						newY = slidY;
					}
					else if (actor.startX > wallX)
					{
						newX = slidX = wallX + 1024;
						newY = slidY;
					}
				}
			}

			if ((newX == slidX) && (newY == slidY))
			{
				edge = -1;
			}
			else
			{
				edge = traceMapSegment(newX >> 8, newY >> 8, slidX >> 8, slidY >> 8, paletteSlots);
			}

			// A wall ends the loop, so at most one wall is handled per move. Otherwise tracing
			// repeats from the clamped point as long as sliding changed the position.
			if (vertical != 0) edge = -1;
		}

		actor.posX = slidX;
		actor.posY = slidY;

		if ((actor.targetB >= 0) && (nodes[edges[actor.targetB][0]][1] != nodes[edges[actor.targetB][1]][1]))
		{
			while ((actor.boundLeft == actor.posX >> 8) && (actor.boundRight == actor.posY >> 8)) actor.posY -= 128;
		}

		if (actor.type != 7) return;
		if (actor.posX < 0) actor.posX = 2048;

		// drawLayer << 12 is drawLayer*16 pixels in 8.8.
		if (actor.posY <= (this.drawLayer << 12)) return;
		// Traces straight up to y 0 and puts the actor 2 pixels above the first edge crossed.
		if (traceMapSegment(actor.posX >> 8, actor.posY >> 8, actor.posX >> 8, 0, paletteSlots) >= 0)
			actor.posY = ((paletteSlots[1] - 2) << 8);
	}

	final boolean overlaps(Actor first, Actor second) {
		// Boxes are centred horizontally on posX and extend sizeY upward from posY. Touching edges
		// count as overlap.
		if ((first.posX >> 8) - (first.sizeX >> 1) - ((second.posX >> 8) - (second.sizeX >> 1)) < -first.sizeX) {
			return false;
		}

		if ((first.posX >> 8) - (first.sizeX >> 1) - ((second.posX >> 8) - (second.sizeX >> 1)) > second.sizeX) {
			return false;
		}

		if ((first.posY >> 8) - first.sizeY - ((second.posY >> 8) - second.sizeY) < -first.sizeY) {
			return false;
		}

		if ((first.posY >> 8) - first.sizeY - ((second.posY >> 8) - second.sizeY) > second.sizeY) {
			return false;
		}

		return true;
	}

	final void handleItemPickups()
	{
		// Scans all 32 slots, not just actorCount2, so every slot must hold an Actor.
		for (int i = 0; i < actors.length; i++)
		{
			if (!actors[i].alive)
				continue;
			byte type;
			if ((type = actors[i].type) >= 80 && type <= 86)
			{
				if (!overlaps(actors[i], actors[0]))
					continue;
				int amount = 0;
				switch (actors[i].type)
				{
				case 80:
					amount = 5;

					if (bonusOn != 0) {
						amount = 3;
					}
					break;
				// Falls through into 84, so type 81 adds 3 and type 84 adds 1.
				case 81:
					amount = 2;

				case 84:
					amount++;
					this.elapsed = addBcd(amount, this.elapsed);

					if (this.elapsed > 6) this.elapsed = 6;

					actors[i].alive = false;
					playSound(4);
					this.hudDirty = true;

					if (this.firstRun) {
						this.firstRun = false;
						onKeyPressed(actors[0].posX, actors[0].posY, 19);
					}
					continue;
				case 82:
					if (actors[0].timer < 6)
					{
						if (this.bonusOn != 0)
						{
							actors[0].timer += 3;
						}
						else
						{
							actors[0].timer += 6;
						}

						if (actors[0].timer > 6) {
							actors[0].timer = 6;
						}

						actors[i].alive = false;
						this.hudDirty = true;
						playSound(4);
					}
					continue;
				case 83:
					break;
				// Falls through into 85, so type 86 scores 5 and then 16.
				case 86:
					addScore(5);
				case 85:
					addScore(16);
					actors[i].alive = false;
					this.hudDirty = true;
					playSound(4);
					continue;
				default:
					continue;
				}

				int bonus;
				if (bonusOn != 0) {
					bonus = addBcd(amount, 3);
				} else {
					bonus = addBcd(amount, 5);
				}

				// Integer.MAX_VALUE marks bestScore as unset. The first pickup sets it without the
				// cap of 21.
				if (bestScore == Integer.MAX_VALUE)
				{
					bestScore = bonus;
				}
				else
				{
					bestScore = addBcd(bestScore, bonus);

					if (bestScore > 21) {
						bestScore = 21;
					}
				}

				actors[i].alive = false;
				this.hudDirty = true;

				if (actors[0].flags == 134217728) {
					actors[0].setFrames(spawnAlt);
					actors[0].playAnimation(actors[0].frameSet[5], 134217728);
				} else {
					actors[0].setFrames(spawnAlt);
				}

				if (this.ended) {
					this.ended = false;
					onKeyPressed(actors[0].posX, actors[0].posY, 20);
				}

				playSound(4);
			} else {
				if ((type < 50) || (type > 57) || ((type & 0x1) == 0) ||
						(!actors[i].charging) || (!overlaps(actors[i], actors[0])))
					continue;
				// Odd types from 51 map to counters, e.g. type 53 gives k = 1. The matching even
				// type is 50 + 2k.
				int k = type - 50 >> 1;

				actors[i].charging = false;

				activeObjects[actors[i].linkedSlot][1] = 57;
				pickupCounts[k]--;

				if (pickupCounts[k] <= 0)
				{
					int n = 0;
					while (n < activeCount)
					{
						int objectType;
						// Compares absolute values so an entry already negated still matches. Only
						// the first match is negated before the loop breaks.
						if ((objectType = Math.abs(activeObjects[n][1])) != 50 + (k << 1))
						{
							n++;
							continue;
						}
						activeObjects[n][1] = (short) -objectType;

						for (int other = 0; other < actorCount2; other++)
						{
							if ((actors[other].type != objectType) || (!actors[other].alive))
								continue;
							actors[other].alive = false;
							removeEdge(actors[other].timer);
						}
						break;
					}
					onKeyPressed(actors[0].posX, actors[0].posY, 26);
					continue;
				}

				if (pickupCounts[k] < 2)
				{
					onKeyPressed(actors[0].posX, actors[0].posY, 27);
				}
				else
				{
					onKeyPressed(actors[0].posX, actors[0].posY, 28);
				}
			}
		}
	}

	final boolean canReach(Actor mover, Actor target, int frames)
	{
		axisBuf[0] = (mover.posX >> 8);
		axisBuf[1] = (mover.posY >> 8);

		frames += 10;

		// A negative velocity is shifted as a positive value and then negated, so rounding goes
		// toward zero in both directions.
		if (mover.velX < 0) axisStates[0] = (-(-mover.velX * frames >> 1 >> 8));
		else {
			axisStates[0] = (mover.velX * frames >> 1 >> 8);
		}
		axisStates[1] = (mover.velY * (frames << 8) >> 10 >> 8 >> 8);

		colorSlots[0] = 0;
		colorSlots[1] = 0;

		return rayHitsActor(axisBuf[0], axisBuf[1], axisStates[0], axisStates[1], target);
	}

	final boolean rayHitsActor(int startX, int startY, int dirX, int dirY, Actor actor)
	{
		axisBuf[0] = startX;
		axisBuf[1] = startY;
		axisStates[0] = dirX;
		axisStates[1] = dirY;
		// Tests the ray against both box diagonals: top-left to bottom-right, then top-right to
		// bottom-left. colorSlots[0] is the parameter along the diagonal and must stay below
		// maxHitRange.
		keyCodes[0] = ((actor.posX >> 8) - (actor.sizeX >> 1));
		keyCodes[1] = ((actor.posY >> 8) - actor.sizeY);
		keyStates[0] = actor.sizeX;
		keyStates[1] = actor.sizeY;

		if ((segmentIntersect(keyCodes, keyStates, axisBuf, axisStates, colorSlots) == 1) && (colorSlots[0] >= 0) && (colorSlots[0] <= 256) && (colorSlots[1] >= 0) && (colorSlots[1] <= 256) && (colorSlots[0] < this.maxHitRange))
		{
			return true;
		}

		colorSlots[0] = 0;
		colorSlots[1] = 0;

		keyCodes[0] = ((actor.posX >> 8) + (actor.sizeX >> 1));
		keyCodes[1] = ((actor.posY >> 8) - actor.sizeY);

		keyStates[0] = (-actor.sizeX);
		keyStates[1] = actor.sizeY;

		if ((segmentIntersect(keyCodes, keyStates, axisBuf, axisStates, colorSlots) == 1) && (colorSlots[0] >= 0) && (colorSlots[0] <= 256) && (colorSlots[1] >= 0) && (colorSlots[1] <= 256) && (colorSlots[0] < this.maxHitRange))
		{
			return true;
		}

		return false;
	}

	final void spawnAtTop(Actor actor) {
		actor.nextActionTime = this.frame;
		// Moves the actor down 12 pixels (3072 in 8.8).
		actor.posY += 3072;
		actor.type = 91;
		actor.pendingHits = 2;
		actor.setSize(32, 32);
		actor.playAnimation(385, 0);
	}

	final void resetActor(Actor actor)
	{
		actor.nextActionTime = this.frame;
		actor.dirty = false;
		actor.type = 91;
		actor.pendingHits = 0;
		actor.playAnimation(1291, 0);
	}

	final int hitActorsOfType(Actor target, int frames, int type, int first, int count)
	{
		int hits = 0;
		int velSum = 0;

		keyCodes[0] = ((target.posX >> 8) - (target.sizeX >> 1));
		keyCodes[1] = ((target.posY >> 8) - target.sizeX);
		keyStates[0] = target.sizeX;
		keyStates[1] = target.sizeY;
		// 512 accepts any point on a diagonal. Each hit lowers the limit to its own parameter, so
		// a later actor must hit earlier along the diagonal.
		this.maxHitRange = 512;

		for (int k = first; k < first + count; k++)
			if ((actors[k].type == type) && (actors[k].alive) && (canReach(actors[k], target, frames)))
			{
				this.maxHitRange = colorSlots[0];
				// keyCodes and keyStates now hold the diagonal set by rayHitsActor, so this places
				// the actor on the hit point in 8.8.
				actors[k].posX = (colorSlots[0] * keyStates[0] + (keyCodes[0] << 8));
				actors[k].posY = (colorSlots[0] * keyStates[1] + (keyCodes[1] << 8));
				hits++;

				if (actors[k].health != 0)
				{
					spawnAtTop(actors[k]);
				}
				else
				{
					resetActor(actors[k]);
				}

				velSum += actors[k].velX;
			}

		target.pendingHits += hits;

		if (hits > 0)
		{
			target.engaged = true;
			// The summed x velocity of the hitters picks the push direction. A sum of zero pushes
			// toward negative x.
			target.knockback = ((velSum > 0 ? 1 : -1) * 23040);
			target.velY = -15360;

			if (target == actors[0]) target.dirty = true;
		}

		return hits;
	}

	final int hitAllOfType(Actor target, int frames, int type) {
		return hitActorsOfType(target, frames, type, 0, 32);
	}

	final int hitFirstOfType(Actor target, int frames, int type, int index) {
		return hitActorsOfType(target, frames, type, index, 1);
	}

	final int applyKnockback(Actor actor, byte direction)
	{
		short hitEdge;
		// Probes from 2 pixels above to 4 pixels below the feet. The push applies only when an
		// edge is found there.
		if ((hitEdge = traceMapSegment(actor.posX >> 8, (actor.posY >> 8) - 2, actor.posX >> 8, (actor.posY >> 8) + 4, (int[])null)) > -1)
		{
			actor.posY -= 256;

			if (direction == -1) actor.knockback = -46080;
			else if (direction == 1) { actor.knockback = 46080;
			}

			if (direction == 16) actor.velY = -49152; else
				actor.velY = -39936;

			if (actor.knockback < 0) actor.facingLeft = true;
			else if (actor.knockback > 0) {
				actor.facingLeft = false;
			}
		}

		// For actors[0] this runs whether or not ground was found.
		if (actor == actors[0])
		{
			actor.targetB = -1;

			actor.dirty = true;
		}

		return hitEdge;
	}

	// Finds the nearest map edge crossed by the segment from (startX, startY) to (endX, endY),
	// checking the grid cells it covers and then the extra edges; returns -1 when none is hit.
	final short traceMapSegment(int startX, int startY, int endX, int endY, int[] hit)
	{
		// When nothing is hit, hit keeps the end point.
		if (hit != null)
		{
			hit[0] = endX;

			hit[1] = endY;
		}

		keyCodes[0] = startX;
		keyCodes[1] = startY;

		keyStates[0] = (endX - startX);
		keyStates[1] = (endY - startY);

		// Effectively unlimited. Each accepted hit lowers it, so the edge kept is the nearest
		// along the segment. The field is shared with rayHitsActor.
		this.maxHitRange = 16777215;

		short nearest = -1;
		byte lastColumn;
		byte firstColumn;

		// Grid cells are 64 pixels wide and 128 tall. Levels 2 and 4 count columns from x =
		// columns*16.
		if ((levelIndex != 4) && (levelIndex != 2))
		{
			byte column = (byte) (startX >> 6);
			lastColumn = column;
			firstColumn = column;

			if (column != endX >> 6)
			{
				// Only one neighbouring column is added, and only for moves of 8 or more pixels.
				if (keyStates[0] < -7) firstColumn--;
				if (keyStates[0] > 7) lastColumn++;
			}
		}
		else
		{
			byte column = (byte) ((columns << 4) - startX >> 6);
			lastColumn = column;
			firstColumn = column;

			if (column != (columns << 4) - endX >> 6)
			{
				if (keyStates[0] < -7) lastColumn++;
				if (keyStates[0] > 7) firstColumn--;
			}
		}

		byte row = (byte) (startY >> 7);
		byte lastRow = row;
		byte firstRow = row;

		if (row != endY >> 7)
		{
			if (keyStates[1] < -7) firstRow = (byte) (endY >> 7); else
				if (keyStates[1] > 7) { lastRow = (byte) (endY >> 7);
				}
		}
		if (firstColumn < 0) firstColumn = 0;
		if (lastColumn < firstColumn) lastColumn = firstColumn;
		if (firstRow < 0) firstRow = 0;
		if (lastRow < firstRow) lastRow = firstRow;
		// mapData[2] is the row count and mapData[3] the column count.
		if (lastColumn > mapData[3] - 1) lastColumn = (byte) (mapData[3] - 1);
		if (firstColumn > lastColumn) firstColumn = lastColumn;
		if (lastRow > mapData[2] - 1) lastRow = (byte) (mapData[2] - 1);
		if (firstRow > lastRow) firstRow = lastRow;

		int cellRow = firstRow - 1;
		short cursor = 1;
		short cursorEnd = 0;
		short edge = 0;
		short extraEdge = this.dynamicEdgeStart;

		while (true)
		{
			if (cursor < cursorEnd)
			{
				edge = mapData[cursor++];
			}
			else if (cellRow < lastRow)
			{
				cellRow++;
				// mapData[5 + cell] is where that cell's edge list starts in mapData, and the next
				// cell's entry ends it. So a span of cells in one row is read as one run.
				short startCell = (short) (cellRow * mapData[3] + firstColumn + 5);
				short endCell = (short) (cellRow * mapData[3] + lastColumn + 5 + 1);
				cursor = mapData[startCell];
				cursorEnd = mapData[endCell];

				if (mapData[4] != 0)
				{
					// Offsets for cell entries at or beyond index mapData[4] are stored 256 lower.
					if (startCell >= mapData[4]) cursor += 256;
					if (endCell >= mapData[4]) cursorEnd += 256;
				}
			}
			else
			{
				// After the grid, edges from dynamicEdgeStart up to heroY - 1 are always tested.
				if (extraEdge >= heroY) return nearest;
				edge = extraEdge++;
			}

			axisBuf[0] = nodes[edges[edge][0]][0];
			axisBuf[1] = nodes[edges[edge][0]][1];

			axisStates[0] = (nodes[edges[edge][1]][0] - nodes[edges[edge][0]][0]);
			axisStates[1] = (nodes[edges[edge][1]][1] - nodes[edges[edge][0]][1]);

			// Rejects edges whose x range lies wholly to one side of the segment before computing
			// the intersection.
			if (((keyCodes[0] > axisStates[0] + axisBuf[0]) && (keyCodes[0] > axisBuf[0]) && (keyStates[0] + keyCodes[0] > axisStates[0] + axisBuf[0]) && (keyStates[0] + keyCodes[0] > axisBuf[0]))
					|| ((axisBuf[0] > keyStates[0] + keyCodes[0]) && (axisBuf[0] > keyCodes[0]) && (axisStates[0] + axisBuf[0] > keyStates[0] + keyCodes[0]) && (axisStates[0] + axisBuf[0] > keyCodes[0]))
					|| (segmentIntersect(keyCodes, keyStates, axisBuf, axisStates, colorSlots) != 1) || (colorSlots[0] < 0) || (colorSlots[0] > 256) || (colorSlots[1] < 0) || (colorSlots[1] > 256) || (colorSlots[0] >= this.maxHitRange))
			{
				continue;
			}

			nearest = edge;

			if ((hit != null) && (nearest != -1))
			{
				hit[0] = (colorSlots[0] * keyStates[0] + (keyCodes[0] << 8) >> 8);
				hit[1] = (colorSlots[0] * keyStates[1] + (keyCodes[1] << 8) >> 8);
				hit[2] = hit[1];

				if (nodes[edges[nearest][0]][0] != nodes[edges[nearest][1]][0])
				{
					int edgeDx = nodes[edges[nearest][1]][0] - nodes[edges[nearest][0]][0];
					int edgeDy = nodes[edges[nearest][1]][1] - nodes[edges[nearest][0]][1];
					int offsetX = hit[0] - nodes[edges[nearest][0]][0];

					// On a non-vertical edge, a hit on or below the line moves up one pixel.
					// hit[2] keeps the unmoved y.
					if (edgeDx * (hit[1] - nodes[edges[nearest][0]][1]) >= offsetX * edgeDy) hit[1]--;
				}
			}

			this.maxHitRange = colorSlots[0];
		}
	}

	final void writeValue(byte[] data, byte value)
	{
		data[0] = 0;
		data[2] = 0;
		data[3] = value;
		encodeBytes(data, 1);
	}

	final void encodeBytes(byte[] data, int mode)
	{
		updateEnemyAction(data, mode);

		// setPendingByte raises data[2] and puts the next byte in data[1]. Each round clears the
		// flag first, so the loop ends when a round queues nothing.
		while (data[2] != 0)
		{
			data[2] = 0;
			updateEnemyAction(data, 3);

			data[0] = data[1];
			updateEnemyAction(data, 1);
		}
	}

	final void encodeHeader(byte[] data) {
		encodeBytes(data, 2);
	}

	final void setPendingByte(byte[] data, byte value) {
		data[2] = 1;
		data[1] = value;
	}
}
