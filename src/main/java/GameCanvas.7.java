import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	int[] dataWords;
	byte[][] buffers = new byte[4][];
	byte[] buffer;
	int selectedIndex2 = -1;
	int backgroundColor;
	int lineCount;
	int selectedIndex;
	int screenWidth;
	int screenHeight;
	boolean advancedMode;
	boolean pauseRequested;
	int clipX;
	int boxWidth;
	int backgroundColor2;
	boolean needsUpdate;
	boolean finished;
	boolean fireHeld;
	boolean hintsEnabled;
	int clipHeight;

	/**
	 * Screen state bits: 0x8000 loading, 0x1000 menu, 0x2000 game,
	 * 0x4000 opening, 0x10000 ending.
	 */
	int stateFlags;

	/**
	 * Game time in milliseconds, advanced while timerRunning is set.
	 */
	int frame;
	boolean timerRunning;
	boolean firstLevelIntro;
	boolean firstLevelTips;

	/**
	 * Sub state of the game screen: 2 playing, 3 level intro, 4 hint text.
	 */
	byte subState;
	byte levelIndex;
	int elapsed;
	byte levelPhase;
	int frameCount;
	int nextX;
	int hintIndex;
	boolean dirty;
	boolean dirty2;
	int messageGroup;
	int enemySpeed;
	int numMenuItems;
	boolean busy;
	byte subLevel;
	boolean levelCleared;
	int hintShownTime;
	short ballState;
	short activeCount;
	int menuTimer;
	boolean gameOver;
	static int[] colorSlots = new int[2];
	static Actor[] actors = new Actor[32];
	static Actor player;
	static short[][] nodes = new short[200][2];
	static short[][] edges = new short[75][2];

	/**
	 * Pages of hint text, one array per hint.
	 */
	String[][] labelStrings = new String[14][];
	short[] fontHeights = {325, 323, 321, 319, 317, 315};
	short[] altPitchTable = {313, 311, 313, 311, 313, 311};
	int villagesFixed;
	int[][] mapData;
	int menuPen;
	int hintPage;
	int selectedBtn;
	boolean visibilityChanged;
	int textX;
	int buttonWidth;
	TextBox hintBox;
	boolean boxActive;
	static char lastChar;
	int cameraX;
	int cameraY;
	int textX2;
	int playerAnim = 0;
	Random random = new Random(System.currentTimeMillis());
	int scoreValue = 0;
	int msgColor;
	static Image offscreenImage;
	static Graphics offscreenGraphics;
	int countdown;
	private AppMain app;

	final boolean canAvoid() {
		if (player.immune) {
			return false;
		}
		// stateTag counts jumps that gained under 4 units of height. After three such jumps the
		// enemy stops trying to jump.
		if (player.stateTag >= 3) {
			return false;
		}
		// A jump is considered when the target is not immune, or on a roll of about 30 in 256.
		boolean flag = !actors[0].immune;

		if ((nextRandom() & 0xff) < 30) {
			flag = true;
		}

		// Positions are fixed point with 8 fraction bits, so 2560 is 10 map units and 12800 is 50.
		if (player.posY - actors[0].posY > 2560 && flag) {
			byte f = 0;
			int y;
			int n = -1;
			int nx = player.posX >> 8;
			int ny = player.posY >> 8;

			if ((y = player.posX - actors[0].posX) < -12800) {
				f = 1;
			} else if (y > 12800) {
				f = -1;
			}

			// is there someplace we can jump to.
			if (f != 0) {
				n = traceMapSegment(nx, ny - 39, nx + player.turnDir * 90, ny - 39, null);
			}
			if (n >= 0) {
				// Refuse the jump when the edge hit is steeper than 45 degrees, meaning its height
				// span exceeds its width.
				if (Math.abs(nodes[edges[n][0]][1] - nodes[edges[n][1]][1])
						> nodes[edges[n][1]][0] - nodes[edges[n][0]][0]) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	final boolean canAttack() {
		if (player.type == 9) {
			return false;
		}
		// Subtracting before comparing keeps the cooldown check correct if frame wraps past
		// Integer.MAX_VALUE.
		if (frame - player.nextActionTime < 0) {
			return false;
		}
		if (!player.isOnScreen()) {
			return false;
		}
		// When bit 0x2000000 is set on the target, attacks are allowed only if bit 0x4 is set as
		// well.
		if ((actors[0].flags & 0x2000000) != 0 && (actors[0].flags & 0x2000004) != 0x2000004) {
			return false;
		}
		if (Math.abs(actors[0].posY - player.posY) > 7680) {
			return false;
		}
		return true;
	}

	/**
	 * Runs the AI state machine of the current enemy. Event 1 enters the
	 * state held in aiState[0], event 2 updates it.
	 */
	final boolean updateEnemyAi(byte[] aiState, int event) {
		byte state = aiState[0];
		int distance = 0;
		// aiState[3] selects the behaviour. Only kind 1 is handled; any other returns false.
		switch (aiState[3]) {
			case 1:
				// Shared checks run only on updates of a started state. They may call setAiState,
				// but state keeps the value read on entry, so the branch below still runs the old
				// state for this call.
				if (state != 0 && event == 2) {
					distance = approxDistance(player.posX - actors[0].posX, player.posY - actors[0].posY);
					if (state != 1 && state != 2) {
						if (state == 3 || state == 4) {
							if (player.wasHit && !player.immune) {
								setAiState(aiState, (byte) 4);
								player.wasHit = false;
							}
							if (distance > screenHeight << 8) {
								setAiState(aiState, (byte) 1);
							}
						}
					} else {
						// True when this enemy faces the target.
						boolean facingTarget = player.facingLeft == actors[0].posX < player.posX;
						if ((actors[0].flags & 0x2000000) != 0) {
							facingTarget = false;
						}
						if (facingTarget && player.type != 9 && Math.abs(actors[0].posY - player.posY) < 10240) {
							setAiState(aiState, (byte) 3);
						}
						if (player.wasHit && !player.immune) {
							setAiState(aiState, (byte) 3);
							player.wasHit = false;
						}
						if (!player.immune && isOffScreen(player, 32, 32)) {
							despawnActor(player, true);
							return false;
						}
					}
					// On the first level the dash state skips the slope check.
					if ((levelIndex != 0 || state != 10) && player.speedX != 0 && !player.immune) {
						int tileX = player.posX >> 8;
						int tileY = player.posY >> 8;
						short edge;
						// turn around in front of a steep slope
						if ((edge = traceMapSegment(tileX, tileY - 10, tileX + 25 * player.turnDir, tileY - 10, null)) >= 0
								&& Math.abs(nodes[edges[edge][0]][1] - nodes[edges[edge][1]][1]) > nodes[edges[edge][1]][0] - nodes[edges[edge][0]][0]) {
							setAiState(aiState, (byte) 13);
						}
					}
					if (player.health < 0 && state != 6) {
						setAiState(aiState, (byte) 6);
					}
				}
				if (state >= 0) {
					if (state == 0) {
						if (event == 2) {
							if (player.health < 0) {
								setAiState(aiState, (byte) 6);
							} else {
								setAiState(aiState, (byte) 12);
							}
							return true;
						}
					} else if (state == 12) {
						if (event == 1) {
							player.setAnimation(player.animations[0], 0);
							return true;
						}
						if (event == 2) {
							if (player.edgeIndex != -1) {
								setAiState(aiState, (byte) 1);
							}
							return true;
						}
					} else if (state == 1) {
						if (event == 1) {
							player.setAnimation(player.animations[1], 65536);
							player.stateTag = 0;
							return true;
						}
						if (event == 2) {
							int tileX = player.posX >> 8;
							if (player.edgeIndex >= 0) {
								short left = edges[player.edgeIndex][0];
								short right = edges[player.edgeIndex][1];
								if (player.turnDir < 0 && tileX < nodes[left][0] + 5 || player.turnDir > 0 && tileX > nodes[right][0] - 5) {
									setAiState(aiState, (byte) 2);
								}
								// Precedence gives (20 + (20 * skill >> 8)) >> 1, so skill 0 walks
								// at 10 and skill 255 at (20 + 19) >> 1 = 19.
								player.speedX = player.turnDir * (20 + (20 * player.skill >> 8) >> 1);
								if (player.turnDir > 0) {
									player.facingLeft = false;
								} else {
									player.facingLeft = true;
								}
							}
							if (distance < 6400 && (player.type == 9 || player.type == 12)) {
								setAiState(aiState, (byte) 8);
							}
							return true;
						}
					} else if (state == 2) {
						if (event == 1) {
							player.setAnimation(player.animations[0], 0);
							player.speedX = 0;
							// The shift applies to skill plus the random part: skill 100 and a
							// roll of 20 give 600 + (120 << 3) = 1560 ms of idling.
							player.stateTimer = frame + (600 + (player.skill + (nextRandom() & 0x3f) << 3));
							player.stateTag = 0;
							return true;
						}
						if (event == 2) {
							if (frame > player.stateTimer) {
								player.turnDir = (byte) -player.turnDir;
								setAiState(aiState, (byte) 1);
							}
							return true;
						}
					} else if (state == 3) {
						if (event == 1) {
							player.setAnimation(player.animations[1], 65536);
							if (player.posX < actors[0].posX) {
								player.facingLeft = false;
								player.turnDir = 1;
							} else {
								player.facingLeft = true;
								player.turnDir = -1;
							}
							// Reaction delay shrinks with skill: at skill 255 the wait is 100 to
							// 355 ms.
							player.stateTimer = frame + (100 + (255 - player.skill)) + (nextRandom() & 0xff);
							return true;
						}
						if (event == 2) {
							if (frame > player.stateTimer || distance < 6400) {
								if (player.posX < actors[0].posX) {
									player.facingLeft = false;
									player.turnDir = 1;
								} else {
									player.facingLeft = true;
									player.turnDir = -1;
								}
								if (canAvoid()) {
									setAiState(aiState, (byte) 7);
								} else if (player.stateTag >= 3) {
									setAiState(aiState, (byte) 2);
								} else if (actors[0].posY - player.posY > 10240 && actors[0].edgeIndex != player.edgeIndex) {
									setAiState(aiState, (byte) 1);
								} else if ((nextRandom() & 1) == 0 && !player.immune && player.type == 11) {
									setAiState(aiState, (byte) 9);
								} else if (distance < 10240 + (255 - player.skill >> 1 << 8) && canAttack()) {
									setAiState(aiState, (byte) 5);
								} else {
									player.stateTimer = frame + (100 + (255 - player.skill)) + (nextRandom() & 0xff);
								}
							}
							if (distance < 6400 && (player.type == 9 || player.type == 12)) {
								setAiState(aiState, (byte) 8);
							}
							player.speedX = player.turnDir * (20 + (20 * player.skill >> 8) >> 1);
							return true;
						}
					} else if (state == 5) {
						if (event == 1) {
							player.playAnimation(player.animations[3], 131072);
							player.speedX = 0;
							player.stateTimer = frame + (100 + (255 - player.skill)) + (nextRandom() & 0x1ff);
							player.nextActionTime = frame;
							spawnProjectile(player.posX, player.posY - 6656, player.facingLeft ? 1 : 2, 95);
							return true;
						}
						if (event == 2) {
							if (frame > player.stateTimer) {
								// True when the target faces this enemy.
								boolean targetFacing = actors[0].facingLeft == player.posX < actors[0].posX;
								int dy = Math.abs(actors[0].posY - player.posY);
								if (targetFacing && dy < 10240 || distance < 6400) {
									setAiState(aiState, (byte) 4);
								} else {
									setAiState(aiState, (byte) 3);
								}
							}
							return true;
						}
					} else if (state == 4) {
						if (event == 1) {
							player.speedX = 0;
							player.setAnimation(player.animations[5], 134217728);
							if (player.type != 9 && player.type != 12) {
								player.setHitBox(24, 20);
							} else {
								player.setHitBox(16, 20);
							}
							player.stateTimer = frame + (100 + (255 - player.skill)) + (nextRandom() & 0x1ff);
							return true;
						}
						if (event == 2) {
							if (frame > player.stateTimer && !player.immune) {
								if (distance < 6400) {
									setAiState(aiState, (byte) 8);
								} else {
									setAiState(aiState, (byte) 3);
								}
							}
							return true;
						}
						// Event 3 restores the standing hit box that was shrunk on entry.
						if (event == 3) {
							if (player.type != 9 && player.type != 12) {
								player.setHitBox(24, 39);
							} else {
								player.setHitBox(16, 26);
							}
							return true;
						}
					} else if (state == 9) {
						if (event == 1) {
							player.speedX = 0;
							player.setAnimation(player.animations[5], 134217728);
							player.setHitBox(24, 20);
							player.stateTimer = frame + 1500;
							if (player.posX < actors[0].posX) {
								player.facingLeft = false;
								player.turnDir = 1;
							} else {
								player.facingLeft = true;
								player.turnDir = -1;
							}
							return true;
						}
						if (event == 2) {
							// Random vertical drift between -4095 and 4096 on each update.
							player.speedY = 4096 - (nextRandom() & 0x1fff);
							if (distance < 6400) {
								setAiState(aiState, (byte) 8);
							} else if (frame > player.stateTimer) {
								setAiState(aiState, (byte) 10);
							}
							return true;
						}
						if (event == 3) {
							player.setHitBox(24, 39);
							player.speedY = 0;
							return true;
						}
					} else if (state == 10) {
						if (event == 1) {
							player.setAnimation(player.animations[1], 65536);
							player.stateTimer = frame + 750;
							return true;
						}
						if (event == 2) {
							if (distance < 6400) {
								setAiState(aiState, (byte) 8);
							} else if (frame > player.stateTimer) {
								setAiState(aiState, (byte) 3);
							}
							// The dash runs at four times the walk speed: 39 * 2 = 78 at skill
							// 255.
							player.speedX = player.turnDir * ((20 + (20 * player.skill >> 8)) * 2);
							return true;
						}
					} else if (state == 8) {
						if (event == 1) {
							player.speedX = 0;
							player.stateTimer = frame + 500;
							player.playAnimation(player.animations[9], 131072);
							if (player.posX < actors[0].posX) {
								player.facingLeft = false;
								player.turnDir = 1;
							} else {
								player.facingLeft = true;
								player.turnDir = -1;
							}
							// knock the target back
							if (actors[0].flags != 33554433) {
								actors[0].hitCount++;
								actors[0].wasHit = true;
								actors[0].knockbackX = (player.facingLeft ? -1 : 1) * 23040;
								actors[0].speedY = -15360;
							}
							return true;
						}
						if (event == 2) {
							if (frame > player.stateTimer) {
								// Types 8 and 11 keep fighting after a contact hit. All other
								// types are removed once the timer ends.
								if (player.type != 8 && player.type != 11) {
									player.active = false;
								} else {
									setAiState(aiState, (byte) 3);
								}
							}
							return true;
						}
					} else if (state == 7) {
						if (event == 1) {
							player.playAnimation(player.animations[4], 524288);
							int dir = 0;
							int dx;
							if ((dx = player.posX - actors[0].posX) < -12800) {
								dir = 1;
							} else if (dx > 12800) {
								dir = -1;
							}
							player.jumpStartY = (short) (player.posY >> 8);
							if (dir == 0) {
								startJump(player, (byte) 16);
							} else {
								startJump(player, (byte) dir);
							}
							return true;
						}
						if (event == 2) {
							if (player.speedY > 0) {
								setAiState(aiState, (byte) 11);
							}
							if (distance < 6400 && (player.type == 9 || player.type == 12)) {
								setAiState(aiState, (byte) 8);
							}
							return true;
						}
					} else if (state == 11) {
						if (event == 1) {
							player.playAnimation(player.animations[7], 1048576);
							return true;
						}
						if (event == 2) {
							if (!player.immune) {
								// count jumps that gained almost no height
								if (player.jumpStartY - (player.posY >> 8) < 4) {
									player.stateTag++;
								} else {
									player.stateTag = 0;
								}
								setAiState(aiState, (byte) 3);
							}
							return true;
						}
					} else if (state == 13) {
						if (event == 1) {
							player.setAnimation(player.animations[0], 0);
							player.speedX = 0;
							player.stateTimer = frame + (1000 + (nextRandom() & 0x7ff));
							return true;
						}
						if (event == 2) {
							if (player.wasHit) {
								setAiState(aiState, (byte) 4);
								player.wasHit = false;
							} else if (frame > player.stateTimer) {
								player.facingLeft = !player.facingLeft;
								player.turnDir = (byte) -player.turnDir;
								setAiState(aiState, (byte) 1);
							}
							return true;
						}
					} else {
						// Unknown states report false; state 6 is the death state.
						if (state != 6) {
							return false;
						}
						if (event == 1) {
							player.facingLeft = (nextRandom() & 1) == 0;
							player.playAnimation(player.animations[6], 33554436);
							player.removeTime = frame + 3000;
							player.speedY = 0;
							player.speedX = 0;
							playSound(3);
							dirty = true;
							if (levelIndex > 1) {
								// Drops item 83 or 84, always 83 on level 2, and nothing on the
								// first two levels. A negative extraLoot halves the count.
								int item = 80 + (nextRandom() & 1);
								item += 3;
								if (levelIndex == 2) {
									item = 83;
								}
								int count = 2;
								if (player.extraLoot < 0) {
									count = 1;
								}
								spawnPickup(player.posX >> 8, player.posY >> 8, item, count, (short) -1);
							}
							player.setHitBox(24, 10);
							return true;
						}
						if (event == 2) {
							if (frame > player.removeTime) {
								player.active = false;
							}
							return true;
						}
					}
				}
				return false;
			default:
				return false;
		}
	}

	final void showHint(int x, int y, int id) {
		// Ids 26 to 28 are shown even with hints turned off.
		if (!hintsEnabled && (id < 26 || id > 28)) {
			return;
		}
		// Ids 16 to 29 map onto labelStrings 0 to 13; index 9 is never shown.
		hintIndex = id - 16;
		if (hintIndex == 9) {
			return;
		}
		setSubState(4);
	}

	final void initHintScreen() {
		// Game time stands still while a hint is on screen.
		timerRunning = false;
		textX = 3;
		hintBox = new TextBox();
		hintBox.reset();
		// Proportional, plain, small font.
		hintBox.font = Font.getFont(64, 0, 8);
		hintBox.setColor(0);
		hintShownTime = (int) System.currentTimeMillis();
		hintPage = 0;
	}

	final void paintHint(boolean fullRedraw) {
		int lineHeight = hintBox.getLineHeight();
		setClipRect(0, 0, screenWidth, screenHeight);
		// A white band with a dark grey border, tall enough for one line of text.
		fillRect(0, 0, screenWidth, lineHeight + 8, 16777215);
		drawRect(0, 0, screenWidth, lineHeight + 8, 4210752);
		if (labelStrings[hintIndex][hintPage].length() > 0) {
			hintBox.drawText(labelStrings[hintIndex][hintPage], 0, labelStrings[hintIndex][hintPage].length(), textX, 5, 0);
		}
		// more pages follow
		if (hintPage < labelStrings[hintIndex].length - 1) {
			hintBox.drawText(">", 0, ">".length(), screenWidth - 12, 5, 0);
		}
	}

	final void hintKeyPressed(int keyCode, int action) throws Exception {
		// ignore keys during the first second
		if ((int) System.currentTimeMillis() - hintShownTime < 1000) {
			return;
		}
		// Only the fire game action or the 5 key turns pages.
		if (action != 8 && keyCode != 53) {
			return;
		}
		if (hintPage < labelStrings[hintIndex].length - 1) {
			hintPage++;
			return;
		}
		hintBox.dispose();
		hintBox = null;
		subState = 2;
		timerRunning = true;
	}

	final void resetGame() throws Exception {
		levelIndex = 0;
		actors[0] = new Actor();
		actors[0] = null;
	}

	final void startLevel() throws Exception {
		levelPhase = 0;
		levelCleared = false;
		if (levelIndex == 0) {
			firstLevelIntro = true;
			firstLevelTips = true;
		} else {
			firstLevelIntro = false;
			firstLevelTips = false;
		}
		subState = 3;
		setSubState(3);
	}

	final void updateGame(int elapsedMs) throws Exception {
		if (busy) {
			return;
		}
		if (subState == 2) {
			updatePlaying(elapsedMs);
			return;
		}
		if (subState == 3) {
			updateLevelIntro(elapsedMs);
		}
	}

	final void gameKeyPressed(int keyCode, int action) throws Exception {
		if (busy) {
			return;
		}
		if (subState == 2) {
			playKeyPressed(keyCode, action);
			return;
		}
		if (subState == 4) {
			hintKeyPressed(keyCode, action);
		}
	}

	final void gameKeyReleased(int keyCode, int action) {
		if (busy) {
			return;
		}
		if (subState == 2) {
			playKeyReleased(keyCode, action);
		}
	}

	final void paintGame(boolean fullRedraw) {
		if (busy) {
			return;
		}
		if (subState == 2) {
			paintPlaying(fullRedraw);
			return;
		}
		if (subState == 4) {
			paintHint(fullRedraw);
		}
	}

	final void openPauseMenu() throws Exception {
		stopSound();
		// A hint box open at pause is closed here and the game clock restarted, so resuming
		// returns straight to play.
		if (subState == 4) {
			hintBox.dispose();
			hintBox = null;
			timerRunning = true;
		}
		// 0x1008 is the menu bit plus 0x8; setState treats this pause menu combination specially.
		stateFlags = 4104;
		prepareMenu();
		try {
			enterMenu();
			return;
		} catch (Exception e) {
			// On failure, fall back to the game state before rethrowing.
			stateFlags = 8192;
			e.printStackTrace();
			throw e;
		}
	}

	final void resumeGame() throws Exception {
		leaveMenu();
		setSoftKeys(0, 589830);
		stateFlags = 8192;
		// While busy is set, the update, key and paint handlers return early, so nothing runs
		// while the view is rebuilt.
		busy = true;
		pauseRequested = false;
		dirty = true;
		dirty2 = true;
		refreshLayout();
		// Snap the camera down to a 16-unit grid: cameraX 5000 gives 19 & ~15 = 16, so 4096.
		initViewport((cameraX >> 8 & ~0xf) << 8, (cameraY >> 8 & ~0xf) << 8);
		if (subState == 4) {
			subState = 2;
		}
		busy = false;
	}

	final void setSubState(int newState) {
		// busy keeps updates, keys and painting out while the new sub state initialises. It is
		// cleared even if init throws.
		busy = true;
		subState = (byte) newState;
		try {
			if (newState == 2) {
				initPlaying();
			} else if (newState == 3) {
				initLevelIntro();
			} else if (newState == 4) {
				initHintScreen();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		busy = false;
	}

	final void newGame() throws Exception {
		loadGameData();
		resetGame();
		// A new game begins with the opening screen (0x4000) and game time at zero.
		stateFlags = 16384;
		frame = 0;
		timerRunning = true;
		gameOver = false;
		enterState();
	}

	final void enterState() throws Exception {
		try {
			if ((stateFlags & 0x2000) != 0) {
				startLevel();
			} else if ((stateFlags & 0x1000) != 0) {
				enterMenu();
			} else if ((stateFlags & 0x4000) != 0) {
				enterOpening();
			} else if ((stateFlags & 0x10000) != 0) {
				enterEnding();
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} catch (Error e) {
			e.printStackTrace();
			return;
		}
	}

	final void leaveState() {
		// The game state has no leave step.
		if ((stateFlags & 0x2000) != 0) {
			return;
		}
		if ((stateFlags & 0x1000) != 0) {
			leaveMenu();
			return;
		}
		if ((stateFlags & 0x4000) != 0) {
			leaveOpening();
			return;
		}
		if ((stateFlags & 0x10000) != 0) {
			leaveEnding();
		}
	}

	final void requestPause(boolean now) {
		if (now) {
			if ((stateFlags & 0x2000) != 0) {
				try {
					openPauseMenu();
					return;
				} catch (Exception e) {
					return;
				}
			}
		} else {
			// A deferred pause only sets a flag for later handling.
			pauseRequested = true;
		}
	}

	final void handleVisibilityChange(boolean visible) {
		// Hiding the game pauses it at once.
		if (!visible && (stateFlags & 0x2000) != 0) {
			try {
				requestPause(true);
			} catch (Exception e) {
				releaseResources();
				app.notifyDestroyed();
				return;
			}
		}
		visibilityChanged = true;
	}

	final void setState(int state) throws Exception {
		resetInput();
		// The pause menu is not left through leaveState; resumeGame calls leaveMenu itself.
		if ((stateFlags & 0x1008) != 4104) {
			leaveState();
		}
		System.gc();
		stateFlags = state;
		enterState();
	}

	final void tick(int elapsedMs) throws Exception {
		if (timerRunning) {
			frame += elapsedMs;
		}
		try {
			// Loading takes priority over every other state bit. Errors are printed and that tick
			// is dropped.
			if ((stateFlags & 0x8000) != 0) {
				updateLoading(elapsedMs);
			} else if ((stateFlags & 0x2000) != 0) {
				updateGame(elapsedMs);
			} else if ((stateFlags & 0x1000) != 0) {
				updateMenu(elapsedMs);
			} else if ((stateFlags & 0x4000) != 0) {
				updateOpening(elapsedMs);
			} else if ((stateFlags & 0x10000) != 0) {
				updateEnding(elapsedMs);
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	final void dispatchKeyPressed(int keyCode, int action) throws Exception {
		try {
			// Keys are ignored while loading.
			if ((stateFlags & 0x8000) == 0) {
				if ((stateFlags & 0x2000) != 0) {
					gameKeyPressed(keyCode, action);
				} else if ((stateFlags & 0x1000) != 0) {
					menuKeyPressed(keyCode, action);
				} else if ((stateFlags & 0x4000) != 0) {
					openingKeyPressed(keyCode, action);
				} else if ((stateFlags & 0x10000) != 0) {
					endingKeyPressed(keyCode, action);
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} catch (Error e) {
			e.printStackTrace();
			return;
		}
	}

	final void dispatchKeyReleased(int keyCode, int action) {
		if ((stateFlags & 0x8000) != 0) {
			return;
		}
		if ((stateFlags & 0x2000) != 0) {
			gameKeyReleased(keyCode, action);
			return;
		}
		if ((stateFlags & 0x1000) != 0) {
			menuKeyReleased(keyCode, action);
		}
	}
}
