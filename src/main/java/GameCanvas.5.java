import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	int[] dataWords;
	byte[][] resourceBlocks = new byte[4][];
	int loadedResource = -1;
	int pendingKey;
	int tickCount;
	int animFrames2;

	//screen resolution
	int screenWidth;
	int screenHeight;

	boolean dirty;
	int clipHeight;
	int eventCode;
	boolean dirty2;
	int frame;
	boolean optionFlag;
	byte gameState;
	byte ballState;
	short ballY;
	int ballSpeed;
	int levelTimer;
	boolean levelDone;
	byte levelIndex;
	int scoreValue;
	int offsetTarget;
	byte actorCount2;
	int seedValue;
	int comboCount;
	int comboTimer;
	int direction;
	boolean mapReady;
	int fadeAlpha;
	int fadeTarget;
	int activeEnemies;
	boolean hudDirty;
	boolean hudRedraw;
	int bestScore;
	int elapsed;
	int enemyTimer;
	int enemySpeed;
	int enemyX;
	MenuState levelState;
	byte direction2;
	int menuTimer;
	short numNodes;
	short heroY;
	short activeCount;
	static int[] axisBuf = new int[2];
	static int[] axisStates = new int[2];
	static byte[] cheatHistory = new byte[8]; //keeps the last commands for the cheat code
	static Actor[] actors = new Actor[32];
	static int[] cameraPos = new int[3];
	static short[][] nodes = new short[200][2];
	static short[][] edges = new short[75][2];
	static short[][] activeObjects = new short[90][2];
	int[] digitFrames = new int[]{
			0xF2, //0
			0xEE, //1
			0xEA, //2
			0xE6, //3
			0xE2, //4
			0xDE, //5
			0xDA, //6
			0xD6, //7
			0xD2, //8
			0xCE  //9
	};
	short[] pickupFrames = new short[]{
		0x0165,
		0x0163,
		0x0161,
		0x015F,
		0x015D,
		0x015B
	};
	short[] spawnDefaults =new short[]{
		(short)0x0359,
		(short)0x02B4,
		(short)0x0000,
		(short)0x0331,
		(short)0x02A6,
		(short)0x028A,
		(short)0x0267,
		(short)0x0298,
		(short)0x03CE
	};

	short[] spawnAlt=new short[]{
		(short)0x0359,
		(short)0x02DC,
		(short)0x0000,
		(short)0x0331,
		(short)0x02A6,
		(short)0x028A,
		(short)0x0267,
		(short)0x0298,
		(short)0x03CE
	};
	short[] animFrames =new short[]{
		(short)0x0106,
		(short)0x0086,
		(short)0x0026,
		(short)0x0106,
		(short)0x0086,
		(short)0x00F6,
		(short)0x00F6
	};
	String[][] labelStrings=new String[14][];

	// text block IDs loaded for level objects 16 to 29
	short[] fontWidths2=new short[]{
		0x0133, 0x0127, 0x0125, 0x0123,
		0x0121, 0x011F, 0x011D, 0x011B,
		0x0119, 0x0131, 0x012F, 0x012D,
		0x012B, 0x0129
	};

	short[] fontHeights =new short[]{
			0x0145,
			0x0143,
			0x0141,
			0x013F,
			0x013D,
			0x013B
	};

	short[] altPitchTable=new short[]{
			0x0139,
			0x0137,
			0x0139,
			0x0137,
			0x0139,
			0x0137
	};

	int[] cellTypes;
	int[][] starField;
	String[] hintStrings;
	int[] fontWidths;
	int textIndex;
	int textOffset;
	int spriteCount;
	int loadStep;
	int textX2;
	ActorList actorList;
    int actorSlot;
	static char inputChar;

	int cameraX;
	int cameraY;
	int columns;
	int drawLayer;
	int hudVisible;
	int hudDirty2;
	int mapCols;
	int viewMode;

	long[] crcTable=new long[256];

	int crcReady=0;

	Random random=new Random(System.currentTimeMillis());

	static Image bufferImage;

	static Image imageSheetB;

	static Graphics gfx;
	int checksum;
	static final byte[] sineTable = {
		0,
		48,
		89,
		117,
		127,
		117,
		89,
		48,
		0,
		-48,
		-89,
		-117,
		-127,
		-117,
		-89,
		-48
	};
	static byte[] pickupCounts = new byte[3];

    // maps a key code and its game action to the current command
    final void handleKey(int keyCode, int keyEvent) throws Exception
    {
        // A new key press cancels the horizontal push left by the previous command.
        if (ballState != 0)
		{
			actors[0].velX = 0;
        }

		actors[0].dirty = true;
		ballY = 0;
		// While the player's flags equal this value, input is dropped and no command is set.
		if (actors[0].flags == 33554436)
		{
			ballState = 0;
			return;
        }
        // The numeric keys arrive as their character codes (49 is '1', 57 is '9'). Each of these
        // commands returns at once, skipping the game-action chain.
        if (keyCode == 49) {
			ballState = 6;
            return;
        }
        if (keyCode == 51) {
			ballState = 7;
            return;
		}
		if (keyCode == 55)
		{
			ballState = 8;
            return;
        }
        if (keyCode == 57) {
			ballState = 9;
			return;
		}
		// Fire or '5' is tested before the direction keys, so it wins when both apply. The '*' and
		// '0' checks below run after this chain and override its result.
		if (keyEvent == 8 || keyCode == 53)
		{
			ballState = 5;
        } else if ((keyCode != -6 && keyEvent == 2) || keyCode == 52) {
			ballState = 3;
		} else if (keyEvent == 5 || keyCode == 54) {
			ballState = 4;
        } else if ((keyEvent == 1) && keyCode != 50) {
			ballState = 0xb;
        } else if (keyEvent == 1 || keyCode == 50) {
			ballState = 1;
        } else if (keyEvent == 6 || keyCode == 56) {
			ballState = 2;
		}
		if (keyCode == 42) {
			ballState = 10;
            return;
        }
        // This is the same key code that loadLevel passes to setButtonImages.
        if (keyCode == 589830) {
        	reloadGame();
            return;
		}
		if (keyCode == 48) {
			ballState = 12;
        }

    }

    final void checkCheatCode(int keyCode, int keyEvent)
    {
    	for (int counter = 0; counter < 7; counter++)
        {
        	cheatHistory[counter] = cheatHistory[counter + 1];
        }
        // The history is a sliding window of the last 8 commands, oldest first. The cheat matches
        // only when all eight line up in order.
        cheatHistory[7] = ballState;

    	//cheat sequence refills ammo, bombs and health
        if (cheatHistory[0] == 4 && cheatHistory[1] == 1 && cheatHistory[2] == 5 && cheatHistory[3] == 7
                && cheatHistory[4] == 3 && cheatHistory[5] == 2 && cheatHistory[6] == 8 &&cheatHistory[7] == 4)
        {

			// The HUD caps what it shows: 256 for bestScore is shown as 99 (cap 153, 0x99) and
			// elapsed as 9.
			bestScore = 256;
			elapsed = 256;
			actors[0].timer=6;
			hudDirty = true;
        }

    	// ballY counts the time since the last key press (handleKey zeroes it, updateGame2 adds
    	// delta). A command only takes effect while that is under 300.
    	if (ballY < 300)
        {
            processAction();
            applyTurn();
	    }
		ballState = 0;
		ballY = 0;
		actors[0].velX = 0;
	}

    final void fireBoost()
    {
    	// Boost and shield share nextActionTime, so either one starts a 500-unit cooldown for
    	// both. Each boost uses one unit of elapsed.
    	if (frame - actors[0].nextActionTime > 500 && elapsed > 0)
        {
			actors[0].playAnimation(actors[0].frameSet[8], 33554434);
			actors[0].nextActionTime = frame;
            enemyTimer = 300;
            elapsed--;
            hudDirty = true;
        }
	}

    final void applyShield()
    {
    	if (frame - actors[0].nextActionTime > 500)
        {
        	int dir = actors[0].facingLeft ? 1 : 2;
        	int objIndex;

        	actors[0].playAnimation(actors[0].frameSet[3], 0x20000);
        	actors[0].nextActionTime = frame;
            // Integer.MAX_VALUE in bestScore means no limit. Then only one hazard is fired and
            // nothing is counted.
            if (bestScore != Integer.MAX_VALUE)
            {
            	// Three hazards start 22, 23 and 21 pixels above the player (5632 >> 8 = 22). The
            	// first is moved 3 pixels (768 >> 8) times dir ahead, the others fan out
            	// vertically.
            	if ((objIndex = spawnHazard(actors[0].posX, actors[0].posY - 5632, dir, 94)) != -1)
                {
                	actors[objIndex].posX += dir * 768;
                }
            	if ((objIndex = spawnHazard(actors[0].posX,  actors[0].posY - 5888, dir, 94)) != -1)
                {
                	actors[objIndex].velY = 6400;
                }
            	if ((objIndex = spawnHazard(actors[0].posX, actors[0].posY - 5376, dir, 94)) != -1)
                {
                	actors[objIndex].velY = -6400;
                }
            	// bestScore is kept in BCD, so it is decremented with subtractBcd, not with -1.
            	bestScore = subtractBcd(bestScore, 1);
            	if (bestScore == 0)
                {
                	// When the count runs out, the player switches to spawnDefaults and the limit
                	// is removed, the same pairing that loadLevel uses.
                	actors[0].setFrames(spawnDefaults);
                	bestScore = Integer.MAX_VALUE;
                }
            	hudDirty = true;
            }
            else
            {
            	spawnHazard(actors[0].posX, actors[0].posY - 5632, dir, 94);
            }

            playSound(2);
        }
	}

    final void processAction()
    {
		// This flag bit blocks all commands. Case 12 sets it while the camera tours the level, and
		// updateGame2 clears it when the tour ends.
		if ((actors[0].flags & 33554432) != 0)
		{
			return;
		}
		switch (ballState)
		{
			case 1:
				if (actors[0].aggroTimer > 200)
				{
					if (actors[0].flags != 134217728)
					{
						applyKnockback(actors[0], (byte)0);
					}
					else
					{
						applyKnockback(actors[0], (byte)16);
					}
				}
				return;
			case 5:
				applyShield();
				return;
			case 6:
				if (actors[0].aggroTimer > 200)
				{
					applyKnockback(actors[0], (byte)-1);
				}
				return;
			case 7:
				if (actors[0].aggroTimer > 200)
				{
					applyKnockback(actors[0], (byte)1);
				}
				return;
			case 11:
				if (actors[0].aggroTimer > 200)
                {
                    if (actors[0].flags != 134217728)
                    {
                        if (actors[0].facingLeft)
                        {
                            applyKnockback(actors[0], (byte)-1);
                        }
                        else
                        {
                            applyKnockback(actors[0], (byte)1);
                    	}
                    }
                    else
                    {
                    	applyKnockback(actors[0], (byte)16);
                    }
                }
                return;
			case 8:
			case 9:
				fireBoost();
				return;
			case 2:
				if (actors[0].flags != 134217728)
				{
					if (!actors[0].frozen)
					{
						actors[0].playAnimation(actors[0].frameSet[5], 134217728);
					}
				}
				return;
			case 3:
				actors[0].velX = -28;
				actors[0].dirty = true;
				return;
			case 4:
				actors[0].velX = 28;
				actors[0].dirty = true;
				return;
			case 12:
				// enemySpeed is an index into activeObjects, with -1 meaning none. direction2 must
				// be 0, so a tour cannot start while one is running.
				if (enemySpeed != -1 && direction2 == 0)
				{
					int bestY;
					int bestX;
					if (levelIndex == 2)
					{
						try
						{
							// On level 2 this command moves on to the next level instead. Any
							// exception from that is swallowed.
							nextLevel(true);
							return;
						}
						catch (Exception e)
						{
							return;
						}
					}
					else
					{
						bestX = -1;
						bestY = -1;
						int bestDist = 9999;
						for (int i = 0; i < activeCount; i++)
						{
							short x = nodes[activeObjects[i][0]][0];
							short y = nodes[activeObjects[i][0]][1];
							int type;
							int dist;
							// This finds the type 126/127 object nearest, by Manhattan distance,
							// to the node of activeObjects[enemySpeed].
							if ((type = Math.abs(activeObjects[i][1])) >= 126 && type <= 127 &&
									(dist = (Math.abs(x - nodes[activeObjects[enemySpeed][0]][0]) + Math.abs(y - nodes[activeObjects[enemySpeed][0]][1]))) < bestDist)
							{
								bestX = x <<8;
								bestY = y<<8;
								bestDist = dist;
							}
						}
						if (bestX != -1 && bestY != -1)
						{
							// The view starts 16 pixels (4096 >> 8) left of the target.
							bestX = bestX - 4096;
							int camY = ((bestY - ((screenHeight - 16)/2 <<8)));
							// If fewer than half of mapCols rows remain between camY and the map
							// bottom (drawLayer rows of 16 px), camY is pinned so that half the
							// rows stay in view.
							if (((drawLayer<<4)- (camY>>8)) < (mapCols<<4)/2)
								camY = ((drawLayer<<4) - (mapCols<<4)/2)<<8;
							centerViewOn(bestX, camY);
							direction2 = 1;
							actors[0].deadlineTime = frame + 10000;
							actors[0].playAnimationLoop(actors[0].frameSet[0], 33554432);
						}
					}
				}
		}
	}

    final void applyTurn()
    {
    	if ((actors[0].flags & 33554432) != 0)
        {
            return;
        }
        int turn = 0;
        switch (ballState) {
	        case 1:
	            return;
	        case 2:
	            return;
        	case 3:
	            actors[0].facingLeft = true;
	            return;
        	case 4:
	            actors[0].facingLeft = false;
	            break;
	        case 5:
	            return;
        	case 6:
	            return;
        	case 7:
	            return;
        	default:
	            break;
		}
	}

    final void updateSpawner(int delta)
    {
    	if (!mapReady)
        {
        	return;
        }
        if (cameraX - comboTimer > 10240)
        {
        	if (direction < 0 && comboCount >= 0)
            {
            	// When the sweep restarts while moving left, the marked object gets type -1 and
            	// the mark is cleared.
            	activeObjects[comboCount][1] = -1;
            	comboCount = -1;
            }
        	comboTimer = cameraX - 10240;
        	direction = 1;
        }
        else if (comboTimer - cameraX > (screenWidth << 8) + 10240)
        {
        	direction = -1;
        }
    	// comboTimer is an x position in 1/256 pixels. It sweeps at 6 per delta unit and turns
    	// back once it is more than 40 px behind the camera or more than 40 px past the screen's
    	// right edge.
    	comboTimer += (direction * delta) * 6;
    	// This traces from the sweep point toward 50 px behind it and 400 px down. The point found
    	// goes into cameraPos, where the new enemies spawn.
    	traceMapSegment(comboTimer >> 8, 0, (comboTimer >> 8) - 50 * direction, 400, cameraPos);
    	fadeTarget += delta;
    	int spawned = 0;
    	int objIndex;
    	// One enemy per 200 units of accumulated time, at most 5 alive. Time keeps accumulating
    	// while the cap is reached, so the backlog spawns in a burst later.
    	while (fadeTarget > 200 && activeEnemies < 5
    			&& (objIndex = allocSprite(2)) >= 0)
        {
        	actors[objIndex].spawn(101, objIndex, 0, cameraPos[0], cameraPos[1] + 25);
        	actors[objIndex].animator.setAnimation(385, true, false);
        	actors[objIndex].animator.running = true;
        	actors[objIndex].dirty = false;
        	// Horizontal drift is 2..9 per delta unit and the vertical speed is -4..-19. Each
        	// enemy lives 300 units.
        	actors[objIndex].knockback = (nextRandom() & 7) + 2;
        	actors[objIndex].velY = -((nextRandom() & 15) + 4);
        	activeEnemies++;
        	actors[objIndex].timer = 300;
        	fadeTarget -= 200;
        }
        for (int counter = 0; counter < 32; counter++)
        {
        	if (actors[counter].type == 101 && actors[counter].alive)
            {
            	actors[counter].posX += actors[counter].knockback * delta;
            	actors[counter].timer -= delta;
            	if (actors[counter].timer <= 0)
                {
                	actors[counter].alive = false;
                	activeEnemies--;
                }
            	else
                {
                	actors[counter].posY += actors[counter].velY * delta;
                }
            }
        }
	}

    final void updateGame2(int delta) throws Exception
    {
		ballY += delta;
		processAction();
        if (direction2 == 0)
        {
			for (int counter = 0; counter < actorCount2; counter++)
			{
				if (actors[counter].alive)
				{
					actors[counter].update(delta);
				}
            }
        	if (gameState != 2)
            {
            	return;
            }
			updateObjects();
			updateSprites(delta);
        	positionCamera();
        	if (levelIndex == 4)
            {
            	updateSpawner(delta);
            }
        	if (levelIndex == 5)
            {
            	updateScroll(delta);
            }
        }
        else if (direction2 == 1)
        {
        	updateObjects();
        	if (Math.abs(((hudVisible - cameraX)) >> 8) <= 15 && Math.abs(((hudDirty2 - cameraY)) >> 8) <= 15)
            {
            	direction2 = 2;
            	menuTimer = frame;
            }
        }
        else if (direction2 == 2)
        {
        	if (frame - menuTimer > 1000)
            {
            	direction2 = 3;
            	menuTimer = frame;

            	// Starts at 1 so the player is never removed. Only the 126/127 objects whose type
            	// parity matches enemyX are removed. Then enemyX flips, so the next tour removes
            	// the other parity.
            	for (int counter = 1; counter < actorCount2; counter++)
                {
                	if (actors[counter].alive && actors[counter].type >= 126 && actors[counter].type <= 127 && (actors[counter].type & 1) == (enemyX & 1))
                    {
						if (actors[counter].knockback != -1)
                        {
							// A negated type marks the object as used. loadLevel restores every
							// type with Math.abs.
							activeObjects[actors[counter].knockback][1] = (short)-activeObjects[actors[counter].knockback][1];
                        }
                        removeEdge(actors[counter].timer);
                        actors[counter].active = false;
                        releaseObject(actors[counter], false);
                    }
                }
            	enemyX = 1 - enemyX;
            	updateObjects();
            }
        }
        else if (direction2 == 3)
        {
			updateObjects();
			if (frame - menuTimer > 500)
            {
				direction2 = 4;
				menuTimer = frame;
            }
        }
        else
        {
        	positionCamera();
        	updateObjects();
        	// The tour ends only after 1000 units and once the player is on screen (with a 32 px
        	// margin). Then the player's flags and deadline are cleared.
        	if (frame - menuTimer > 1000 && actors[0].posX > cameraX && actors[0].posX < cameraX + ((screenWidth + 32) << 8) && actors[0].posY > cameraY && actors[0].posY < cameraY + ((screenHeight + 32) << 8))
            {
            	direction2 = 0;
				actors[0].flags = 0;
				actors[0].deadlineTime = 0;
            }
        }
		moveCamera(delta);
		return;
	}




	final void positionCamera()
    {
    	int shift = 0;
    	int dist;
        // On level 4, within 64 px of the traced point, the view shifts 32 px (8192 >> 8) toward
        // the point when the player faces away from it.
        if (levelIndex == 4 && Math.abs((dist = approxDistance((actors[0].posX >> 8) - cameraPos[0], (actors[0].posY >> 8) - cameraPos[1]))) < 64)
        {
        	int dir = (cameraPos[0] << 8) < actors[0].posX ? -1 : 1;
			boolean flipped = dir == -1;
            if (actors[0].facingLeft != flipped)
            {
            	shift += dir * 8192;
            }
        }
		int y = 5120;
		if (actors[0].targetA > -1)
		{
			int edge = actors[0].targetA;
			axisStates[0] = nodes[edges[edge][1]][0] - nodes[edges[edge][0]][0];
			axisStates[1] = nodes[edges[edge][1]][1] - nodes[edges[edge][0]][1];
			// slope is dy*256/dx. A vertical edge keeps 512. On an edge that rises in the facing
			// direction, the view drops 40 px instead of 20.
			int slope = 512;
			if (axisStates[0] != 0)
			{
				slope = ((axisStates[1] << 8) << 8) / (axisStates[0] << 8);
			}
			if (slope != 0)
			{
				if ((slope < 0 && actors[0].facingLeft) || (slope > 0 && !actors[0].facingLeft))
				{
					y = 10240;
				}
			}
		}
		if (actors[0].flags == 134217728)
        {
			y += 7680;
        }
        else if (levelIndex == 1 || levelIndex == 4)
        {
        	y -= 2560;
        }
        int x = 50;
        if (screenWidth > 128)
        {
        	x = 40;
        }
		// The view leads the player by 50 px (40 on screens wider than 128). It puts the player
		// 3/8 of the screen height from the top: with a height of 208 that is 52 + 26 = 78 px,
		// before adding y.
		centerViewOn(((actors[0].posX + ((actors[0].facingLeft) ? (-x << 8) : (x << 8))) + shift), ((actors[0].posY - (((screenHeight >> 1 >> 1) + (screenHeight >> 3)) << 8)) + y));
	}

    final void updateSprites(int delta) throws Exception
    {
    	int beginX, beginY = 0;
        for (int i = 0; i < actorCount2; i++)
        {
        	if (actors[i].alive)
            {
            	if (actors[i].type >= 8 && actors[i].type <= 14)
                {
					hitAllOfType(actors[i], delta, 94);
                }
            	if ((actors[i].type == 7 || actors[i].type == 105) && actors[i].flags != 33554436 && actors[i].flags != 33554433)
                {
					hitAllOfType(actors[i], delta, 95);
					handleItemPickups();
                }
            	if (actors[i].dirty)
                {
					beginX = actors[i].posX >> 8;
					beginY = actors[i].posY >> 8;
					moveActor(actors[i], delta);
					if ((actors[i].posX >> 8) != beginX)
					{
						// startX keeps the last whole-pixel x, updated only when the pixel column
						// changes.
						actors[i].startX = beginX << 8;
					}

					// stop moving once the actor rests on a sloped edge
					if (beginX == (actors[i].posX >> 8) && beginY == (actors[i].posY >> 8) && actors[i].targetB > -1
							&& nodes[edges[actors[i].targetB][0]][0] != nodes[edges[actors[i].targetB][1]][0] && !actors[i].frozen
							&& ((actors[i].type >= 80 && actors[i].type <= 86) || (actors[i].type == 7 && (actors[i].flags != 33554433))))
                    {
						actors[i].dirty = false;
                    }
                }
            }
        }
	}

    // draws the level, the sprites and the HUD
    final void renderFrame(boolean isTextMode)
    {
    	drawBorders();
		clipHeight = screenHeight - 16;

        if (levelIndex == 4)
        {
        	drawGlow();
        }

		// Drawn from last to first, so actor 0 ends up on top.
		for (int i = actorCount2 - 1; i >= 0; i--)
		{
			if (actors[i].alive)
			{
				actors[i].render();
			}
		}

		if (levelIndex == 5)
		{
			drawStripes();
		}
		clipHeight = screenHeight;
        if (hudRedraw)
        {
        	drawHud();
        }

        // A HUD change is drawn on the next frame, not this one. loadLevel sets both flags so the
        // first frame draws it.
        if (hudDirty)
        {
        	hudRedraw = true;
        }
        // The cursor blinks, changing every 256 frame units.
        if ((frame >> 8 & 1) != 0)
        {
        	drawCursor(screenWidth - 12, screenHeight - 10);
        }
        else
        {
        	fillRectClip(screenWidth - 12, screenHeight - 10, 5, 4, 0);
        }
    }

    final void updateScroll(int delta) throws Exception
    {
    	// pickupCounts[1] counts kind 53 objects, since (53 - 50) >> 1 = 1. When none remain, the
    	// level starts to rise.
    	if (pickupCounts[1] == 0 && !levelDone)
        {
        	levelTimer = 1;
        	levelDone = true;
        }
        if (levelTimer > 0)
        {
        	if (ballSpeed < 97280)
            {
            	// It rises by 1344/1024 per delta unit up to 380 px (97280 >> 8). It sinks eight
            	// times faster.
            	ballSpeed += ((1344) * delta) >> 10;
            }
        }
        else if (levelTimer < 0)
        {
        	if (ballSpeed > 0)
            {
        		ballSpeed -= ((10752) * delta) >> 10;
            }
        }
		boolean turnFlag = ballSpeed >> 8 > drawLayer << 4;
		int yOff;
		// The player's top is 28 or 38 px above posY, depending on the flags. Once it is below the
		// surface line, one hit is queued.
		if (((yOff = (actors[0].posY >> 8) - (actors[0].flags == 134217728 ? 28 : 38)) > (drawLayer << 4) - (ballSpeed >> 8)))
		{
			turnFlag = true;
		}
		if (turnFlag && actors[0].height == 0 && actors[0].flags != 33554433)
        {
			actors[0].pendingHits = 1;
			actors[0].engaged = true;
        }
    }

    final void drawStripes()
    {
    	int y = (drawLayer << 4) - (ballSpeed >> 8) - (cameraY >> 8);
    	int beginDrawy;
    	if ((beginDrawy = screenHeight - 16 - y) > 0)
        {
        	if ((frame / 256 & 1) == 1)
            {
        		y++;
            }
        }
      // A do-while draws at least one line, even when the surface is at or below the playfield
      // bottom.
      do
      {
    	  fillRectClip(0, y, screenWidth, 1, 0x8080FF);
    	  y += 2;
    	  beginDrawy -= 2;
      }
      while(beginDrawy > 0);
	}

    final void drawGlow()
    {
		if (!mapReady)
        {
			return;
        }
    	setClipRect(0, 0, screenWidth, screenHeight - 16);
    	// glow = sine/4 + 32, so it ranges from 0 to 63 and 192 + glow never goes past 255.
    	int glow = (sineTable[frame >> 5 & 15] >> 2) + 32;
    	int colorA = 0xff0000 | ((((0 + glow) > 255) ? 255 : 0 + glow) << 1 << 8) | (((128 + glow) > 255) ? 255 : 128 + glow);
    	int colorB = 0xff0000 | (((128 + glow) > 255) ? 255 : 128 + glow) << 8 | (((192 + glow) > 255) ? 255 : 192 + glow);
    	int dx = comboTimer - cameraX >> 8;
    	int dy = 0 - cameraY >> 8;
    	int sx = cameraPos[0] - (cameraX >> 8);
    	int sy = cameraPos[1] - (cameraY >> 8);
    	drawLineClip(dx - 2, dy, sx - 2, sy, colorA);
    	drawLineClip(dx - 1, dy, sx - 1, sy, colorB);
    	drawLineClip(dx + 0, dy, sx + 0, sy, 0x00FFFFFF);
    	drawLineClip(dx + 1, dy, sx + 1, sy, 0x00FFFFFF);
    	drawLineClip(dx + 2, dy, sx + 2, sy, colorB);
    	drawLineClip(dx + 3, dy, sx + 3, sy, colorA);
    }


    final void drawHud()
    {
		// The space left after the fixed HUD parts is split into three gaps. On a 176 px screen
		// that is (176 - 130) / 3 = 15.
		int barWidth = screenWidth - 82 - 16 - 32;
		int pad = 0;
		int gap;
		if (barWidth > 0)
		{
			gap = barWidth / 3;//how much space should we left between hud elements
		}
		else
		{
			gap = 0;
		}
		fillRectClip(0, screenHeight - 16, screenWidth, 16, 0x00000000);
		drawRectColor(0, screenHeight - 16, screenWidth - 1, 15, 0xB8D1DF);
    	drawRectColor(1, screenHeight - 15, screenWidth - 3, 13, 0x6B7B8A);
    	drawRectColor(1, screenHeight - 14, screenWidth - 3, 11, 0xE0F5F9);
    	for (int counter = 0; counter < actors[0].timer; counter++)
    	{
    		drawSprite(138, 8 + counter * 4, screenHeight - 11);
    	}
		int y = 28 + gap;
		// 39321 is 0x9999, the largest four-digit BCD value. Likewise 153 is 0x99.
		int tmpScore = scoreValue > 39321 ? 39321 : scoreValue;
		drawNumber(tmpScore, y, screenHeight - 11, 4);
    	y += 34;
    	int yBest = y + gap;
    	if (bestScore != Integer.MAX_VALUE)
    	{
    		drawSprite(262, yBest + 10, screenHeight - 13);
    		yBest += 8;
    		drawNumber(bestScore > 153 ? 153 : bestScore, yBest, screenHeight - 11, 2);
    		yBest += 18;
    	}
    	else
    	{
    		yBest += 26;
    	}
    	int yElapsed = yBest + gap;
    	if (elapsed > 0)
    	{
    		drawParts(readTableWord((short) ((dataWords[606] & ~0xffff) >> 16), 0), yElapsed + 12, screenHeight - 6);
    		yElapsed += 8;
    		drawNumber(elapsed > 9 ? 9 : elapsed, yElapsed, screenHeight - 11, 1);
        }
    	hudDirty = false;
		hudRedraw = false;
    }

    // draws numChars hexadecimal (BCD) digits, right to left
    final void drawNumber(int beginValue, int x_pos, int y_pos, int numChars)
    {
    	int x = x_pos + numChars * 8;
    	for (int i = 0; i < numChars; i++)
		{
			// Every nibble must be 0..9, since it indexes digitFrames directly. For example,
			// 0x0125 with 4 digits draws 0, 1, 2, 5.
			int char2 = beginValue & 15;
			beginValue >>= 4;
			drawSprite(digitFrames[char2], x, y_pos);
			x -= 8;
		}
	}

    final void loadLevel() throws Exception
    {
        levelDone = false;
        frame = 0;
		textX2 = 3;
		ballState = 0;
		fadeAlpha = 0;
    	loadLevelData(pickupFrames[levelIndex]);
    	// After mirroring, each edge is swapped so that endpoint 0 has the smaller x.
    	if (levelIndex == 4 || levelIndex == 2)
        {
        	// mirror the level horizontally
        	for (int i = 0; i < numNodes; i++)
            {
        		int pad1 = 0;
				nodes[i][0] = (short)((columns << 4) - nodes[i][0]);
        		int pad2 = 0;
            }
        	for (int i = 0; i < heroY; i++)
            {
				if (nodes[edges[i][0]][0] > nodes[edges[i][1]][0])
                {
                	short temp = edges[i][0];
					edges[i][0] = edges[i][1];
					edges[i][1] = temp;
                }
            }
        }
		if (levelIndex == 4)
		{
			addSegment((short)0x40, (short)0, (short)0x40, (short)400);
		}

		levelState = new MenuState(this);
		levelState.reset();

		for (int i = 0; i < 32; i++)
		{
			actors[i] = new Actor(this);
			actors[i].initRenderer();
		}

		if (levelIndex == 5)
        {
			ballSpeed = -40960;
			levelTimer = -1;
			if (elapsed == 0)
            {
				elapsed = 1;
			}
        }
		//map is shorter than the screen
		if ((drawLayer << 4) < screenHeight)
        {
            cameraY = 0;
        }
        else
        {
        	cameraY = (drawLayer - mapCols) << 4 << 8;
        }
        initMenu(true);
        for (int i = 0; i < 3; i++)
        {
            pickupCounts[i] = 0;
        }
        for (int i = 0; i < activeCount; i++)
        {
        	// Undo the negation that marks objects as used in an earlier run.
        	activeObjects[i][1] = (short)Math.abs(activeObjects[i][1]);
        	if (activeObjects[i][1] != 7 && activeObjects[i][1] != 6)
        	{
				if (activeObjects[i][1] == 33)
				{
					// The start view is centred on the type 33 object and snapped down to a 16 px
					// grid.
					cameraX = ((nodes[activeObjects[i][0]][0] - (screenWidth >> 1)) & -16) << 8;
					cameraY = ((nodes[activeObjects[i][0]][1] - (screenHeight >> 1)) & -16) << 8;
					activeObjects[i][1] = (short)-activeObjects[i][1];
				}
				else if (activeObjects[i][1] >= 16 && activeObjects[i][1] <= 29)
				{
					int labelIdx = activeObjects[i][1] - 16;
					// loadTextBlock fills hintStrings, so each result must be stored before the
					// next load replaces it.
					loadTextBlock(fontWidths2[labelIdx]);
					labelStrings[labelIdx] = hintStrings;
					fontWidths = null;
					releaseDatFor(textIndex);
				}
				else if (activeObjects[i][1] >= 50 && activeObjects[i][1] <= 57)
				{
					short kind;
                    if ((kind = activeObjects[i][1]) == 51 || kind == 53 || kind == 55 || kind == 57)
					{
						pickupCounts[kind - 50 >> 1]++;
					}
				}
			}
			else
			{
				// Types 6 and 7 place the player; type 6 faces left.
				actors[0].spawn(7, 0, 0, nodes[activeObjects[i][0]][0], nodes[activeObjects[i][0]][1]);
				actors[0].height = 0;
				actors[0].timer = 6;
				actors[0].facingLeft = activeObjects[i][1] == 6;
			}
        }
        if (levelIndex == 0)
        {
        	loadTextBlock((fontWidths2[3]));
        	labelStrings[3] = hintStrings;
        	fontWidths = null;
        	releaseDatFor(textIndex);
        	loadTextBlock((fontWidths2[4]));
        	labelStrings[4] = hintStrings;
        	fontWidths = null;
        	releaseDatFor(textIndex);
        }
        if (levelIndex != 0)
        {
			loadTextBlock((fontWidths2[10]));
        	labelStrings[10] = hintStrings;
        	fontWidths = null;
        	releaseDatFor(textIndex);
			loadTextBlock((fontWidths2[11]));
        	labelStrings[11] = hintStrings;
        	fontWidths = null;
        	releaseDatFor(textIndex);
			loadTextBlock((fontWidths2[12]));
        	labelStrings[12] = hintStrings;
        	fontWidths = null;
        	releaseDatFor(textIndex);
        }
        // actorList is null from here on, once all text blocks are loaded.
        actorList.releaseFont();
        actorList = null;
		loadLevelSprites();
		levelState.start(784, true, false);

		allocSprite(2);
        actors[0].timer = animFrames2;
        if (bestScore == Integer.MAX_VALUE)
        {
			actors[0].setFrames(spawnDefaults);
        }
		else
		{
			actors[0].setFrames(spawnAlt);
        }
        actors[0].attackCooldown = 384;
        actors[0].attackRange = 225;
		actors[0].alive = true;
		actors[0].dirty = true;
		actors[0].nextActionTime = 0;
		actors[0].aggroTimer = 0;
		actors[0].playAnimationLoop(actors[0].frameSet[0], 0);
		actorCount2 = 1;
		enemySpeed = -1;
		enemyX = 0;
        direction2 = 0;
        fadeTarget = 0;
		activeEnemies = 0;
		setButtonImages(0, 589830);
		dirty = false;
		dirty2 = false;
		hudDirty = true;
		hudRedraw = true;
		enemyTimer = 0;
		scoreValue = offsetTarget;
        mapReady = false;

		comboCount = -1;
        initViewport(cameraX, cameraY);

		if (levelIndex == 5 || levelIndex == 1)
        {
        	// Levels 1 and 5 start with the player flagged and inactive.
        	actors[0].flags = 33554433;
        	actors[0].active = false;
        }
        setPausedFlag();
    }

}
