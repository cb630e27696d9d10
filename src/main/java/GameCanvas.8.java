import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    byte[][] resourceData = new byte[4][];
    int selectedIndex2 = -1;
    long lastTickTime;
    int screenWidth;
    int screenHeight;
    boolean paused;
    boolean finished;
    boolean dirty;
    int selectedItem;
    boolean dirty2;
    boolean fireHeld;
    boolean loading;
    int frameCounter;
    int stateFlags;
    int frame;
    byte levelIndex;
    int scoreValue;
    byte actorCount2;
    int lineHeight;
    int comboCount;
    int comboTimer;
    int direction;
    int fadeAlpha;
    int fadeTimer;
    int countdown;
    byte bonusOn;
    int enemyX;
    byte direction2;
    boolean collided;
    short entryCount;
    short edgeCount;
    short activeCount;
    /**
     * A fixed pool of 32 actors in which slot 0 is the player. nodes, edges and activeObjects have
     * fixed capacities of 200, 75 and 90.
     */
    static Actor[] actors = new Actor[32];
    static short[][] nodes = new short[200][2];
    static short[][] edges = new short[75][2];
    static short[][] activeObjects = new short[90][2];
    short[][] animTable = {{1246, 1155, 0, 1207, 1141, 1113, 1075, 1127, 0, 1047, 0},
            {494, 566, 494, 505, 494, 374, 385, 494, 0, 385, 0}, {494, 566, 494, 505, 494, 374, 385, 494, 0, 385, 0}};
    short[] altPitchTable = {313, 311, 313, 311, 313, 311};
    int columnX;
    int bonusCount;
    ActorList actorList;
    boolean actorVisible;
    static char colorMode;
    int boxWidth;
    int cameraX;
    int cameraY;
    int crcReady = 0;
    Random random = new Random(System.currentTimeMillis());
    int elapsed;
    private AppMain app;
    static Graphics graphics;
    boolean isFullCanvas = false;
    boolean backgroundOffset = false;

    /**
     * Only the first set flag is drawn, in the order shown. Throwables are caught so one bad frame
     * does not abort paint.
     */
    final void dispatchFrame(boolean redraw) {
        try {
            if ((stateFlags & 0x8000) != 0) {
                drawBackground(redraw);
            } else if ((stateFlags & 0x2000) != 0) {
                paintCurrentScreen(redraw);
            } else if ((stateFlags & 0x1000) != 0) {
                drawScreen2(redraw);
            } else if ((stateFlags & 0x4000) != 0) {
                renderStage(redraw);
            } else if ((stateFlags & 0x10000) != 0) {
                drawScreen(redraw);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

    }

    public GameCanvas(AppMain main) {
        super();
        this.app = main;
        this.loading = false;
    }

    public final synchronized void showNotify() {
        this.startGame2();
        // A pending backgroundOffset requests exactly one extra repaint.
        if (this.backgroundOffset) {
            this.backgroundOffset = false;
            this.repaint();
        }

    }

    public final synchronized void hideNotify() {
        this.stopSound();
        if (this.backgroundOffset) {
            this.backgroundOffset = false;
            this.repaint();
        }

        this.pauseGame();
    }

    final synchronized void resetGame() {
        this.stopCanvas();
        System.currentTimeMillis();
    }

    protected final synchronized void keyPressed(int keyCode) {
        keyCode = this.resolveSoftKey(keyCode);
        int gameAction = 0;

        try {
            // For these key codes getGameAction is skipped and gameAction stays 0.
            if ((keyCode & 0xffff0) != 589824 && keyCode != -10) {
                gameAction = this.getGameAction(keyCode);
            }

            this.dispatchInput(keyCode, gameAction);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            // An Error while handling a key exits the application.
            this.resetGame();
            this.app.notifyDestroyed();
            return;
        }

        if (this.backgroundOffset) {
            this.backgroundOffset = false;
            this.repaint();
        }

    }

    protected final synchronized void keyReleased(int keyCode) {
        this.handleDragEvent(keyCode, this.getGameAction(keyCode));
        if (this.backgroundOffset) {
            this.backgroundOffset = false;
            this.repaint();
        }

    }

    final synchronized void startLevel() throws Exception {
        this.loading = true;
        startCanvas();
        this.loading = false;
        this.frameCounter = 0;
        System.currentTimeMillis();
    }

    /**
     * paint and run drive each other through callSerially and repaint, forming the frame loop.
     * When finished, paint still schedules run so it can shut down.
     */
    public final synchronized void paint(Graphics g) {
        if (this.finished) {
            Display.getDisplay(this.app).callSerially(this);
        } else {
            graphics = g;
            if (!this.isFullCanvas) {
                if (!this.finished) {
                    this.dispatchFrame(this.dirty);
                    if (this.dirty || this.dirty2) {
                        this.drawButtons(true);
                        this.dirty2 = false;
                    }
                }

                this.dirty = false;
            }

            // The static Graphics is valid only during paint, so it is cleared afterward.
            graphics = null;
            Display.getDisplay(this.app).callSerially(this);
        }
    }

    public final synchronized void run() {
        if (!this.paused) {
            if (this.finished) {
                Display.getDisplay(this.app).setCurrent(null);
                this.hideNotify();
                this.resetGame();
                this.app.notifyDestroyed();
            } else {
                try {
                    long now = System.currentTimeMillis();
                    int delta = (int)(now - this.lastTickTime);
                    this.lastTickTime = now;
                    // cap the frame step so a long pause does not cause a huge jump
                    if (delta > 200) {
                        delta = 200;
                    }

                    int step = delta;
                    if (!this.loading && !this.finished) {
                        for (int pass = 0; pass < 1; pass++) {
                            this.updateGame(step);
                        }
                    }
                } catch (Exception e) {
                    // Any throwable during an update ends the game on this same tick.
                    this.finished = true;
                } catch (Error e) {
                    this.finished = true;
                }

                ++this.frameCounter;
                if (this.finished) {
                    Display.getDisplay(this.app).setCurrent(null);
                    this.hideNotify();
                    this.resetGame();
                    this.app.notifyDestroyed();
                } else {
                    this.repaint();
                }
            }
        }
    }

    /**
     * Each activeObjects row holds a node index and a type. A positive type is waiting to spawn
     * and a negative one is already claimed. Every spawner sets collided on success, and the type
     * is then negated at the end of the pass. Positions are 8.8 fixed point, so x << 8 converts
     * pixels.
     */
    final void updateObjects() throws Exception {
        for (int index = 0; index < this.activeCount; ++index) {
            if (activeObjects[index][1] > 0) {
                short x = nodes[activeObjects[index][0]][0];
                short y = nodes[activeObjects[index][0]][1];
                short type = activeObjects[index][1];
                int marginX = 0;
                int marginY = 0;
                this.collided = false;
                if (type == 30) {
                    marginY = 32;
                }

                if (type >= 16 && type <= 29) {
                    // Pickups are claimed as soon as the player is within 20 px on both axes.
                    // onKeyPressed runs only if fire is held at that moment.
                    if (actors[0].posX > x - 20 << 8 && actors[0].posX < x + 20 << 8 && actors[0].posY > y - 20 << 8 && actors[0].posY < y + 20 << 8) {
                        if (this.fireHeld) {
                            this.onKeyPressed(x, y, type);
                        }

                        this.collided = true;
                    }
                } else if (x + 32 + marginX << 8 > this.cameraX
                        && x << 8 < this.cameraX + (this.screenWidth + 32 + marginX << 8)
                        && y + 32 + marginY << 8 > this.cameraY
                        && y << 8 < this.cameraY + (this.screenHeight + 32 + marginY << 8)) {
                    if (type >= 8 && type <= 14) {
                        if (type == 14) {
                            this.spawnProjectile(x, y, (short)index);
                        } else {
                            this.spawnMonster((int)x, (int)y, (int)type, (short)index);
                        }
                    } else if (type == 119 && this.bonusOn != 0) {
                        this.spawnMonster(x, y, 11, (short)index);
                    } else if (type == 35) {
                        if (this.levelIndex == 2) {
                            this.spawnSpring(x, y - 26, index, 116);
                        } else {
                            this.spawnPowerup(x, y, 32);
                        }
                    } else if (type >= 80 && type <= 86) {
                        this.spawnBlock(x, y, type, 0, (short)index);
                    } else if (type >= 40 && type <= 44) {
                        this.spawnEffect(x, y, index, type);
                    } else if (type == 30) {
                        this.spawnDoor(x, y, index, type);
                    } else if (type == 32) {
                        this.spawnPowerup(x, y, type);
                    } else if (type >= 120 && type <= 127) {
                        this.spawnWalker(x, y, index, type);
                    } else if (type == 118) {
                        // Clearing collided keeps this trigger entry positive, so it can fire
                        // again on later passes.
                        this.triggerSegment(x, y, index, type);
                        this.collided = false;
                    } else if (type >= 126 && type <= 127) {
                        int slot;
                        if ((slot = this.spawnWalker(x, y, index, type)) >= 0) {
                            activeObjects[actors[slot].knockback][1] = -118;
                        }
                    } else if (type >= 50 && type <= 57 && (type & 1) == 0) {
                        int slot;
                        if ((slot = this.spawnWalker(x, y, index, type)) >= 0) {
                            activeObjects[actors[slot].knockback][1] = -118;
                        }
                    } else if (type == 116) {
                        this.spawnSpring(x, y, index, type);
                    } else if (type >= 50 && type <= 57 && (type & 1) != 0) {
                        this.spawnBlock(x, y, type, 0, (short)index);
                    } else if (type == 112) {
                        // Fires at most once every 10000 frame units. The start point is 96 px
                        // right of the node, stepped left by 16 px (4096) until it is at or left
                        // of the camera.
                        if (Math.abs((actors[0].posX >> 8) - x) < 40 && Math.abs((actors[0].posY >> 8) - y) < 40 && this.frame - this.fadeAlpha > 10000) {
                            this.fadeTimer = x + 96 << 8;
                            this.fadeAlpha = this.frame;

                            while (this.fadeTimer > this.cameraX) {
                                this.fadeTimer -= 4096;
                            }

                            int row = 1;

                            // Spawns a hazard every 48 px (12288) across the screen plus 32 px.
                            // Rows alternate between 80 px (20480) above the camera top and the
                            // camera top itself.
                            while (this.fadeTimer < this.cameraX + (this.screenWidth + 32 << 8)) {
                                int slot = this.spawnHazard(this.fadeTimer, this.cameraY - row * 20480, 2, 95);
                                actors[slot].velY = 10240;
                                actors[slot].velX = 0;
                                actors[slot].computeBounds();
                                actors[slot].health = 1;
                                actors[slot].playAnimationLoop(1017, 0);
                                this.fadeTimer += 12288;
                                row = row > 0 ? 0 : 1;
                            }

                            type = 0;
                        }
                    } else if ((type == 110 && this.direction == 1 || type == 111 && this.direction == -1) && Math.abs((actors[0].posX >> 8) - x) < 40 && Math.abs((actors[0].posY >> 8) - y) < 40) {
                        // Sets the target 60 px (15360) to the side the player was heading, then
                        // reverses direction. A 110 records its entry index, and the next 111
                        // marks that entry -1.
                        this.comboTimer = (x << 8) + 15360 * this.direction;
                        this.direction = -this.direction;
                        if (type == 110) {
                            this.comboCount = index;
                        } else if (this.comboCount >= 0) {
                            activeObjects[this.comboCount][1] = -1;
                            this.comboCount = -1;
                        }
                    }
                }

                if (this.collided) {
                    activeObjects[index][1] = (short)(-type);
                }
            }
        }

    }

    // takes a free actor slot, keeping the active actors ordered by priority
    final int allocSprite(int priority) {
        int slot;
        slot = -1;

        int i;
        int j;
        for (i = 0; i < this.actorCount2; ++i) {
            if (!actors[i].alive) {
                this.removeSprite(i);
            }
        }

        if (this.actorCount2 < 32) {
            for (i = 1; i < this.actorCount2; ++i) {
                if (priority >= actors[i].extra) {
                    // The spare Actor object just past the live range is reused rather than
                    // allocated. Everything from i onward shifts down one, and variant is
                    // rewritten to match each actor's new index.
                    Actor free = actors[this.actorCount2];

                    for (j = this.actorCount2; j > i; --j) {
                        actors[j] = actors[j - 1];
                        actors[j].variant = (byte)j;
                    }

                    actors[i] = free;
                    slot = i;
                    ++this.actorCount2;
                    break;
                }
            }

            if (slot == -1) {
                slot = this.actorCount2++;
            }

            actors[slot].extra = (byte)priority;
            actors[slot].variant = (byte)slot;
        }

        return slot;
    }

    /**
     * Shifts the whole pool, not just the live range, and parks the removed object in slot 31 so
     * the 32 Actor instances are kept and reused.
     */
    final void removeSprite(int index) {
        Actor removed = actors[index];

        for (int i = index; i < 31; ++i) {
            actors[i] = actors[i + 1];
            actors[i].variant = (byte)i;
        }

        --this.actorCount2;
        actors[31] = removed;
        removed.variant = 31;
    }

    /**
     * Flips the linked entry's type back to positive so updateObjects can spawn it again. With
     * storePosition, the actor's pixel position is written back into the entry's node.
     */
    final void releaseObject(Actor actor, boolean storePosition) {
        if (actor.linkedSlot >= 0) {
            if (activeObjects[actor.linkedSlot][1] < 0) {
                activeObjects[actor.linkedSlot][1] = (short)(-activeObjects[actor.linkedSlot][1]);
            }

            if (storePosition) {
                nodes[activeObjects[actor.linkedSlot][0]][0] = (short)(actor.posX >> 8);
                nodes[activeObjects[actor.linkedSlot][0]][1] = (short)(actor.posY >> 8);
            }

            actor.alive = false;
        } else {
            actor.alive = false;
        }

    }

    /**
     * Returns true when the actor lies outside the camera rectangle widened by 32 px plus the
     * margins.
     */
    final boolean isOffScreen(Actor actor, int marginX, int marginY) {
        return actor.posX + (32 + marginX << 8) >= this.cameraX && actor.posX <= this.cameraX + (this.screenWidth + 32 + marginX << 8) && actor.posY + (32 + marginY << 8) >= this.cameraY && actor.posY <= this.cameraY + (this.screenHeight + 32 + marginY << 8) ? false : true;
    }

    final void spawnProjectile(int x, int y, short objectIndex) {
        int slot;
        if ((slot = this.allocSprite(2)) >= 0) {
            actors[slot].animator.start(1330, false, false);
            if (this.levelIndex < 3) {
                actors[slot].animator.phase = 3;
            } else {
                actors[slot].animator.phase = 2;
            }

            actors[slot].flags = 0;
            actors[slot].spawn(14, slot, 0, x, y);
            actors[slot].attackCooldown = 0;
            actors[slot].attackRange = 0;
            actors[slot].setSize(12, 23);
            actors[slot].timer = 3;
            actors[slot].dirty = false;
            actors[slot].linkedSlot = objectIndex;
            actors[slot].aggroTimer = -1;
            this.collided = true;
        }

    }

    final int spawnMonster(int x, int y, int type, short objectIndex) {
        // Types 8 to 10 map to rows 0 to 2, and types 11 to 13 map back onto the same rows.
        // animTable has only three rows.
        int idx = type - 8;
        if (type >= 11) {
            idx -= 3;
        }

        int slot;
        if ((slot = this.allocSprite(2)) >= 0) {
            actors[slot].setFrames(this.animTable[idx]);
            actors[slot].spawn(type, slot, 0, x, y);
            actors[slot].attackCooldown = 384;
            actors[slot].attackRange = 225;
            if (type != 9 && type != 12) {
                actors[slot].setSize(24, 39);
            } else {
                actors[slot].setSize(16, 26);
            }

            actors[slot].timer = 3;
            if (this.bonusOn != 0) {
                int health;
                // With bonus on, health is 127 to 255 after clamping. Otherwise it is 0 to 127.
                if ((health = 127 + (this.nextRandom() & 255)) > 255) {
                    health = 255;
                }

                actors[slot].health = (short)health;
            } else {
                actors[slot].health = (short)((this.nextRandom() & 255) >> 1);
            }

            actors[slot].dirty = true;
            actors[slot].linkedSlot = objectIndex;
            this.collided = true;
        }

        return slot;
    }

    final void spawnBlock(int x, int y, int type, int launch, short objectIndex) {
        int slot;
        if ((slot = this.allocSprite(1)) >= 0) {
            actors[slot].spawn(type, slot, 0, x, y);
            actors[slot].attackCooldown = 384;
            actors[slot].attackRange = 225;
            if (launch == 2) {
                // thrown away from the player
                actors[slot].knockback = actors[0].posX < x << 8 ? -23040 : 23040;
                actors[slot].velY = -30720;
            } else if (launch == 1) {
                actors[slot].knockback = -69120;
                actors[slot].velY = -30720;
            } else {
                actors[slot].knockback = 0;
                actors[slot].velY = 0;
            }

            actors[slot].setSize(8, 8);
            if (type != 86 && type != 85 && (type < 50 || type > 57 || (type & 1) == 0)) {
                actors[slot].dirty = true;
            } else {
                actors[slot].setSize(8, 14);
            }

            if (type >= 50 && type <= 57 && (type & 1) != 0) {
                actors[slot].charging = type != 57;
            }

            // Unlinked blocks get timer 8000 instead of 0.
            if (objectIndex >= 0) {
                actors[slot].linkedSlot = objectIndex;
                actors[slot].timer = 0;
            } else {
                actors[slot].linkedSlot = -1;
                actors[slot].timer = 8000;
            }

            this.collided = true;
        }

    }

    final int spawnHazard(int x, int y, int facing, int type) {
        int slot;
        if ((slot = this.allocSprite(2)) >= 0) {
            // x and y arrive in 8.8 and are converted to pixels. The hazard starts 8 px behind its
            // facing, and facing 1 means left.
            int offsetX = facing == 1 ? -8 : 8;
            actors[slot].spawn(type, slot, 1, (x >> 8) + offsetX, y >> 8);
            actors[slot].setSize(8, 8);
            actors[slot].animator.active = true;
            actors[slot].facingLeft = facing == 1;
            actors[slot].velX = ((facing == 1 ? -1 : 1) * 20) * 3;
            if (type == 94) {
                actors[slot].playAnimationLoop(1260, 0);
            } else {
                actors[slot].playAnimationLoop(1004, 0);
            }

            actors[slot].attackCooldown = 0;
            actors[slot].attackRange = 0;
            actors[slot].dirty = true;
            actors[slot].health = 0;
            if (type == 90) {
                actors[slot].charging = true;
                actors[slot].setSize(8, 8);
                actors[slot].attackCooldown = 384;
                actors[slot].attackRange = 0;
                actors[slot].velX = (facing == 1 ? -1 : 1) * 30;
                actors[slot].velY = -30720;
                actors[slot].playAnimationLoop(606, 0);
            } else {
                actors[slot].computeBounds();
                if (type == 94) {
                    // hits every living monster at once
                    for (int i = 0; i < this.actorCount2; ++i) {
                        if (actors[i].alive && actors[i].type >= 8 && actors[i].type <= 14) {
                            this.hitActor(actors[i], 250, 94, slot);
                        }
                    }
                }
            }
        }

        return slot >= 0 ? slot : -1;
    }

    final void spawnPowerup(int x, int y, int type) {
        int slot;
        if ((slot = this.allocSprite(0)) >= 0) {
            actors[slot].spawn(type, slot, 0, x, y);
            actors[slot].animator.start(784, true, false);
            actors[slot].setSize(32, 64);
            this.collided = true;
            actors[slot].timer = -1;
            // On level 1 the powerup stays inactive. On level 0 its timer holds a 64 px vertical
            // edge, or -1 if edges are full.
            if (this.levelIndex == 1) {
                actors[slot].active = false;
                return;
            }

            if (this.levelIndex == 0) {
                actors[slot].timer = this.addSegment((short)x, (short)y, (short)x, (short)(y - 64));
            }
        }

    }

    final void spawnEffect(int x, int y, int objectIndex, int type) {
        // Spawns only when the player is within 32 px vertically.
        if (Math.abs((actors[0].posY >> 8) - y) <= 32) {
            int slot;
            if ((slot = this.allocSprite(0)) >= 0) {
                actors[slot].spawn(type, slot, 0, x, y);
                actors[slot].setSize(8, 64);
                actors[slot].linkedSlot = (short)objectIndex;
                actors[slot].active = false;
                actors[slot].engaged = true;
                this.collided = true;
            }

        }
    }

    /**
     * Shifts later vertices down one and renumbers edge endpoints. The caller must then delete the
     * edge that used this vertex.
     */
    final void removeVertex(int vertex) {
        for (int i = vertex; i < 199; ++i) {
            nodes[i][0] = nodes[i + 1][0];
            nodes[i][1] = nodes[i + 1][1];
        }

        for (int i = 0; i < this.edgeCount; ++i) {
            if (edges[i][0] > vertex) {
                --edges[i][0];
            }

            if (edges[i][1] > vertex) {
                --edges[i][1];
            }
        }

        --this.entryCount;
    }

    /**
     * Drops the player's link if it points at the removed edge, then shifts every edge index above
     * it held by the player, level-5 doors and active walkers.
     */
    final void removeEdge(int edge) {
        if (actors[0].targetA == edge) {
            actors[0].targetA = -1;
            actors[0].targetB = -1;
            actors[0].dirty = true;
        }

        if (actors[0].targetA > edge) {
            --actors[0].targetA;
        }

        if (actors[0].targetB > edge) {
            --actors[0].targetB;
        }

        // removeVertex renumbers every edge endpoint above the removed vertex, so edges[edge][1]
        // is read only after the first removal and already holds its shifted index. Swapping these
        // two calls would remove the wrong vertex.
        this.removeVertex(edges[edge][0]);
        this.removeVertex(edges[edge][1]);

        for (int i = edge; i < 74; ++i) {
            edges[i][0] = edges[i + 1][0];
            edges[i][1] = edges[i + 1][1];
        }

        --this.edgeCount;

        for (int i = 1; i < this.actorCount2; ++i) {
            if (this.levelIndex == 5 && actors[i].alive && actors[i].type == 30) {
                if (actors[i].targetA > edge) {
                    --actors[i].targetA;
                }

                if (actors[i].targetB > edge) {
                    --actors[i].targetB;
                }
            } else if ((actors[i].type >= 120 && actors[i].type <= 127 || actors[i].type >= 50 && actors[i].type <= 57 && (actors[i].type & 1) == 0) && actors[i].active && actors[i].timer > edge) {
                --actors[i].timer;
            }
        }

    }

    final int addVertex(short x, short y) {
        if (this.entryCount < 200) {
            nodes[this.entryCount][0] = x;
            nodes[this.entryCount][1] = y;
            return this.entryCount++;
        } else {
            return -1;
        }
    }

    final short addSegment(short x1, short y1, short x2, short y2) {
        if (this.edgeCount < 75) {
            edges[this.edgeCount][0] = (short)this.addVertex(x1, y1);
            edges[this.edgeCount][1] = (short)this.addVertex(x2, y2);
            // Returns the new edge index, or -1 when either vertex or the edge table is full.
            return edges[this.edgeCount][0] >= 0 && edges[this.edgeCount][1] >= 0 ? this.edgeCount++ : -1;
        } else {
            return -1;
        }
    }

    /**
     * Returns the type-118 entry with the same x whose y is the largest one still above y, or -1.
     * Nodes at y <= 0 are never found, because bestY starts at 0.
     */
    final int findFloorSegment(int x, int y) {
        short bestY = 0;
        int found = -1;

        for (int i = 0; i < this.activeCount; ++i) {
            short nodeX = nodes[activeObjects[i][0]][0];
            short nodeY = nodes[activeObjects[i][0]][1];
            short type;
            if ((type = activeObjects[i][1]) == 118 && x == nodeX && nodeY < y && nodeY > bestY) {
                bestY = nodeY;
                found = i;
            }
        }

        return found;
    }

    /**
     * Only the first matching entry below y at the same x is spawned.
     */
    final void triggerSegment(int x, int y, int objectIndex, int type) {
        for (int i = 0; i < this.activeCount; ++i) {
            short nodeX = nodes[activeObjects[i][0]][0];
            short nodeY = nodes[activeObjects[i][0]][1];
            short nodeType;
            if ((nodeType = activeObjects[i][1]) >= 126 && nodeType <= 127 && x == nodeX && nodeY > y) {
                this.spawnWalker(nodeX, nodeY, i, nodeType);
                if (this.collided) {
                    activeObjects[i][1] = (short)(-activeObjects[i][1]);
                }

                return;
            }

            if (nodeType >= 50 && nodeType <= 57 && (nodeType & 1) == 0 && x == nodeX && nodeY > y) {
                this.spawnWalker(nodeX, nodeY, i, nodeType);
                if (this.collided) {
                    activeObjects[i][1] = (short)(-activeObjects[i][1]);
                }

                return;
            }
        }

    }

    final int spawnWalker(int x, int y, int objectIndex, int type) {
        // Types 126 and 127 spawn only when their low bit matches the low bit of enemyX.
        if (type >= 126 && type <= 127 && (type & 1) != (this.enemyX & 1)) {
            return -1;
        } else {
            int slot;
            if ((slot = this.allocSprite(0)) >= 0) {
                actors[slot].spawn(type, slot, 1, x, y);
                actors[slot].linkedSlot = (short)objectIndex;
                this.collided = true;
                boolean active = actors[slot].active;
                if (type < 125 && type >= 120) {
                    // Types 120 to 124 run on a 10000-unit cycle, each offset 2000 from the
                    // previous. For example, at frame 23500 a type 120 gets 20000, which is
                    // already past, so it becomes 25000 and starts charging.
                    int phase = this.frame % 10000;
                    int offset = type - 120;
                    actors[slot].aggroTimer = this.frame - phase;
                    actors[slot].aggroTimer += offset * 2000;
                    if (actors[slot].aggroTimer < this.frame) {
                        actors[slot].aggroTimer += 5000;
                        actors[slot].charging = true;
                        active = true;
                    } else if (actors[slot].aggroTimer + 5000 > this.frame) {
                        actors[slot].aggroTimer -= 5000;
                        actors[slot].charging = true;
                        active = true;
                    } else {
                        actors[slot].charging = false;
                        active = false;
                    }

                    actors[slot].active = true;
                } else if (type == 125) {
                    actors[slot].charging = true;
                }

                if (active) {
                    if (type >= 126 && type <= 127 || type >= 50 && type <= 57 && (type & 1) == 0) {
                        // The nearest type-118 entry directly above is claimed. Its node position
                        // is kept in velY/velX in 8.8, and height is the pixel distance from it
                        // down to y.
                        int floor = this.findFloorSegment(x, y);
                        actors[slot].knockback = floor;
                        if (floor != -1) {
                            activeObjects[floor][1] = (short)(-activeObjects[floor][1]);
                            actors[slot].velY = nodes[activeObjects[floor][0]][0] << 8;
                            actors[slot].velX = nodes[activeObjects[floor][0]][1] << 8;
                            actors[slot].height = y - (actors[slot].velX >> 8);
                        } else {
                            actors[slot].velY = actors[slot].posX;
                            actors[slot].velX = actors[slot].posY;
                            actors[slot].height = y;
                        }

                        actors[slot].setSize(5, actors[slot].height);
                        int topMargin = this.levelIndex != 0 && this.levelIndex != 5 ? 0 : 10;
                        // The vertical segment runs from 16 px below y up through height, plus 10
                        // px more on levels 0 and 5. If no edge is free, the actor is dropped and
                        // collided is cleared so the entry stays unclaimed.
                        actors[slot].timer = this.addSegment((short)x, (short)(y + 16), (short)x, (short)(y - actors[slot].height - topMargin));
                        if (actors[slot].timer < 0) {
                            actors[slot].alive = false;
                            this.collided = false;
                        }

                        this.rebuildSegments();
                    } else {
                        // Platform kinds get a 36 px horizontal segment centred on x. Timer holds
                        // the edge index.
                        actors[slot].timer = this.addSegment((short)(x - 18), (short)y, (short)(x + 18), (short)y);
                        actors[slot].height = actors[slot].posY;
                        if (actors[slot].timer < 0) {
                            actors[slot].alive = false;
                            this.collided = false;
                        }
                    }
                }
            }

            return slot;
        }
    }

    final void spawnDoor(int x, int y, int objectIndex, int type) {
        int slot;
        if ((slot = this.allocSprite(0)) >= 0) {
            // x snaps to the 16 px grid plus 1 and y snaps to the grid. Two 86 px walls sit 16 px
            // either side. Timer starts 71 px (18176) above the door position.
            actors[slot].spawn(type, slot, 0, (x & ~0xf) + 1, y & ~0xf);
            actors[slot].playAnimationLoop(1344, 0);
            actors[slot].setSize(34, 71);
            actors[slot].linkedSlot = (short)objectIndex;
            actors[slot].timer = actors[slot].posY - 18176;
            actors[slot].targetA = this.addSegment((short)(x - 16), (short)(y - 71), (short)(x - 16), (short)(y + 15));
            actors[slot].targetB = this.addSegment((short)(x + 16), (short)(y - 71), (short)(x + 16), (short)(y + 15));
            this.collided = true;
        }

    }

    final void spawnSpring(int x, int y, int objectIndex, int type) {
        int slot;
        if ((slot = this.allocSprite(0)) >= 0) {
            actors[slot].spawn(type, slot, 0, x, y);
            actors[slot].setSize(8, 8);
            actors[slot].linkedSlot = (short)objectIndex;
            this.collided = true;
        }

    }
}
