/*
 * Drives the game through a GameDriver that types keys and advances time in steps, then reads back
 * canvas fields and screen pixels to check the level briefing, player movement, weapons, pick-ups,
 * enemies, force fields, teleporters, collision tracing, table reading and palette remapping. Most
 * tests start from play, which reaches a level's gameplay through level select; object, objectX
 * and objectY find placed map objects, and teleport moves the player and waits for the camera to
 * settle. The nodes, edges, activeObjects, actors and mapData tables are static on GameCanvas, so
 * they are shared by every driver a test creates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** J11 briefing to J19 teleporters, and the collision, table and palette rules they rest on. */
public class PlayTest {
    /** Level select (code #963#), level n, NORMAL or HARD, DONE at the briefing; hints off. */
    static GameDriver play(int level, boolean hard) throws Exception {
        GameDriver g = new GameDriver();
        // Typing the code opens level select; the first '5' confirms, then each '8' moves down one
        // level, so level n takes n - 1 presses.
        g.type("#963#");
        g.press('5');
        for (int i = 1; i < level; i++) {
            g.press('8');
        }
        g.press('5');
        // "85" steps down to the second difficulty before confirming; "5" alone takes the first.
        g.type(hard ? "85" : "5");
        // Keys are ignored for the first second of the briefing, so DONE would be lost without
        // this wait.
        g.wait(1000);
        g.press(-7);
        g.wait(100);
        g.canvas.hintsOn = false;
        return g;
    }


    /** Index in activeObjects of the first object of this type (or its negation once spawned). */
    static int object(GameCanvas c, int type) {
        for (int i = 0; i < c.activeCount; i++) {
            // Column 1 holds the object type, negated once the object has spawned, so comparing
            // the absolute value matches both cases.
            if (Math.abs(GameCanvas.activeObjects[i][1]) == type) {
                return i;
            }
        }
        // Fails the test with the missing type, rather than returning an index the callers would
        // use unchecked.
        throw new AssertionError("no object " + type);
    }

    static int objectX(GameCanvas c, int type) {
        // Column 0 of an active object is a node index, and the node's first two entries are its x
        // and y in pixels.
        return GameCanvas.nodes[GameCanvas.activeObjects[object(c, type)][0]][0];
    }

    static int objectY(GameCanvas c, int type) {
        return GameCanvas.nodes[GameCanvas.activeObjects[object(c, type)][0]][1];
    }

    /** Puts the player at (x, y) pixels and lets the camera and the objects catch up. */
    static void teleport(GameDriver g, int x, int y) {
        GameCanvas c = g.canvas;
        // Actor positions are 8.8 fixed point, so a pixel x of 100 is stored as 25600.
        player().posX = x << 8;
        player().posY = y << 8;
        player().dirty = true;
        g.wait(100);
        // Steps at most 100 times, 50 ms each, until the camera is within 1024 units (4 px in
        // 8.8), summed over both axes, of its target.
        for (int i = 0; i < 100 && Math.abs(c.cameraX - c.cameraTargetX) + Math.abs(c.cameraY - c.cameraTargetY) > 1024; i++) {
            g.step(50);
        }
        g.wait(100);
    }

    static int count(GameCanvas c, int type, int nearX) {
        int n = 0;
        // Only the first liveActors slots are searched, and dead actors there are skipped.
        for (int i = 0; i < c.liveActors; i++) {
            Actor a = GameCanvas.actors[i];
            // nearX is in 8.8 units like posX; shifting the difference gives pixels, and only
            // actors closer than 24 px are counted.
            if (a.alive && a.type == type && Math.abs((a.posX - nearX) >> 8) < 24) {
                n++;
            }
        }
        return n;
    }

    static int floorEdge(GameCanvas c) {
        for (int e = 0; e < c.edgeCount; e++) {
            // An edge whose two end nodes share a y is horizontal; the first one in table order is
            // returned.
            if (GameCanvas.nodes[GameCanvas.edges[e][0]][1] == GameCanvas.nodes[GameCanvas.edges[e][1]][1]) {
                return e;
            }
        }
        throw new AssertionError("no floor");
    }

    static int rgb(byte[] d, int at) {
        // Masking with 255 stops bytes of 128 and above from sign-extending, so three bytes always
        // pack as 0xRRGGBB.
        return (d[at] & 255) << 16 | (d[at + 1] & 255) << 8 | d[at + 2] & 255;
    }

    /** The target colour that palette block pal gives the source colour equal to from. */
    static int remapped(GameCanvas c, int pal, int from) throws Exception {
        // The palette's data file is loaded for the read and released again once the row array is
        // held in d.
        c.loadDatFor(pal);
        // The low half of word pal + 1 indexes another word whose high half selects the datData
        // row that holds the palette bytes.
        byte[] d = c.datData[c.dataWords[c.dataWords[pal + 1] & 0xffff] >> 16];
        int at = c.dataWords[pal];
        // The high half of word pal + 1 is the block length; half of it holds source colours, 3
        // bytes each, and the other half the targets in the same order.
        int half = c.dataWords[pal + 1] >>> 17;
        c.releaseDatFor(pal);
        // With half = 6 there are two sources, and a source found at at + 3 maps to the target at
        // at + 9.
        for (int k = at; k < at + half; k += 3) {
            if (rgb(d, k) == from) {
                return rgb(d, k + half);
            }
        }
        throw new AssertionError("colour not in palette " + pal);
    }

    static int pixel(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so results compare with plain 0xRRGGBB values.
        return p[0] & 0xffffff;
    }

    /** The tile sheet file of tile map map. */
    static String sheet(GameCanvas c, int map) {
        // The low half of word map + 1 indexes an entry, and the low half of the word after it is
        // the number used as the PNG name.
        return "/" + (c.dataWords[(c.dataWords[map + 1] & 0xffff) + 1] & 0xffff) + ".png";
    }

    static Actor player() {
        // Actor slot 0 is the player in every test here.
        return GameCanvas.actors[0];
    }

    @Test
    public void briefingTypesItsTextPageByPageThenShowsTheLevelBanner() throws Exception {
        GameDriver g = new GameDriver();
        GameCanvas c = g.canvas;
        g.type("111");
        g.type("55");                                        // NEW GAME, NORMAL
        g.step(50);
        assertEquals(65536, c.stateFlags);
        // The first text index shown is level 1's briefing.
        assertEquals(325, c.textIndex);                      // level 1's briefing
        assertEquals(589826, c.leftKeyLabel);                 // NEXT
        assertEquals(589831, c.rightKeyLabel);                 // DONE
        // textCursor counts characters in 8.8, so two 50 ms steps must advance it by exactly 2.
        int shown = c.textCursor >> 8;
        g.step(50);
        g.step(50);
        assertEquals(shown + 2, c.textCursor >> 8);            // one character per 50 ms
        assertEquals(0xffffff, g.pixel(12 + c.textX + 4, 40 + c.loadPhase * c.lineHeight + 4));
        // The left soft key (-6) is pressed before a second has passed, so the row must not move.
        g.press(-6);                                         // ignored in the first second
        assertEquals(0, c.curRow);
        g.wait(1000);
        assertFalse(c.isScrolling);                          // the first page ends with its style
        assertTrue(c.curRow > 0 && c.curRow < c.textLineCount);
        int row = c.curRow;
        // NEXT starts scrolling to the next page without changing the row at once, and resets
        // loadPhase to 0.
        g.press(-6);
        assertTrue(c.isScrolling);
        assertEquals(row, c.curRow);
        assertEquals(0, c.loadPhase);
        g.press(-7);
        assertTrue(c.levelBannerTimer > 0);
        int white = 0;
        for (int x = 0; x < c.screenWidth; x++) {
            // Counts white pixels in a 24 px band across the middle of the screen, where the level
            // banner is drawn.
            for (int y = c.screenHeight / 2 - 12; y < c.screenHeight / 2 + 12; y++) {
                white += g.pixel(x, y) == 0xffffff ? 1 : 0;
            }
        }
        assertTrue(white > 20);                              // "LEVEL 1" on the grid
        g.wait(200);
        // After 200 ms gameplay has begun: stateFlags 8192 and level index 0 for level 1.
        assertEquals(8192, c.stateFlags);
        assertEquals(2, c.subState);
        assertEquals(0, c.levelIndex);
    }

    @Test
    public void levelFiveLoadsMirroredWithItsPaletteGeometrySpritesHudAndPause() throws Exception {
        // mapData is static and outlives earlier tests; clearing it proves the collision grid
        // checked below is built by this level.
        java.util.Arrays.fill(GameCanvas.mapData, (short) 0);  // no grid left from an earlier level
        GameDriver g = play(5, false);
        GameCanvas c = g.canvas;
        g.wait(300);
        assertEquals(8192, c.stateFlags);
        assertEquals(0, c.leftKeyLabel);
        assertEquals(589830, c.rightKeyLabel);                 // PAUSE
        assertTrue(c.levelSpritesLoaded);                              // level sprites loaded
        // The high byte of word currentMap + 1 picks the buffer that holds the map's tile bytes.
        byte[] tiles = c.buffers[c.dataWords[c.currentMap + 1] >> 24];
        assertTrue((tiles[0] & 0x40) != 0);                  // mirrored: each tile's flip bit turned
        assertTrue(player().posX >> 8 < objectX(c, 32));     // start left of the exit, as designed
        assertEquals(floorEdge(c), player().edgeA);        // the collision grid holds the floor
        int y = (player().posY >> 8) - 10;
        // Traces right along a row 10 px above the feet up to the map width (16 px per column); a
        // result of 0 or more means a wall segment was hit.
        assertTrue(c.traceMapSegment(player().posX >> 8, y, c.mapColumns << 4, y, null) >= 0);   // and the wall
        // Takes the sheet's pixel at (16, 0) as the ground colour and maps it through palette 341
        // to the colour expected on screen.
        int ground = remapped(c, 341, pixel(Image.createImage(sheet(c, c.currentMap)), 16, 0));
        // Converts the floor's y to 8.8, subtracts the 8.8 camera y and shifts back, giving a
        // screen row; the +4 lands inside the ground tile.
        int floorY = ((GameCanvas.nodes[GameCanvas.edges[floorEdge(c)][0]][1] << 8) - c.cameraY >> 8) + 4;
        assertEquals(ground, g.pixel(c.screenWidth - 30, floorY));
        assertEquals(0xb8d1df, g.pixel(0, c.screenHeight - 16));       // HUD frame
        // Pips are 4 px apart, so the sixth pip must match the first.
        assertEquals(g.pixel(9, c.screenHeight - 9), g.pixel(9 + 4 * 5, c.screenHeight - 9));
        assertTrue(g.pixel(9 + 4 * 5, c.screenHeight - 9) != 0);          // six health pips
    }

    static int apex(GameDriver g, char key) {
        // y grows downward, so the smallest posY seen during the jump is its highest point.
        int y = player().posY;
        int top = y;
        g.press(key);
        for (int i = 0; i < 30; i++) {
            g.step(50);
            top = Math.min(top, player().posY);
        }
        assertEquals(y, player().posY);                      // landed on the floor again
        // Subtraction binds tighter than the shift: with y = 0x5000 and top = 0x3800 this returns
        // 0x1800 >> 8 = 24 px.
        return y - top >> 8;
    }

    @Test
    public void playerWalksStandsOnTheFloorStopsAtWallsAndJumps() throws Exception {
        GameDriver g = play(1, false);
        GameCanvas c = g.canvas;
        g.wait(300);
        int floor = GameCanvas.nodes[GameCanvas.edges[floorEdge(c)][0]][1];
        // A standing player's feet rest 1 px above the floor line.
        assertEquals(floor - 1, player().posY >> 8);
        int x = player().posX;
        g.hold('6', 500);
        assertTrue(player().posX - x > 20 << 8);
        assertFalse(player().facingLeft);
        assertEquals(floor - 1, player().posY >> 8);
        int jump = apex(g, '2');
        assertTrue(jump > 20);
        g.press('8');
        // Pressing '8' crouches, which sets sizeY to 23.
        assertEquals(23, player().sizeY);                    // crouched
        g.wait(300);
        assertTrue(apex(g, '2') > jump + 8);                 // a crouch jump goes higher
        x = player().posX;
        apex(g, '1');
        assertTrue(player().posX < x - (10 << 8));           // 1 jumps to the left
        // -3 is held for 2 s, long enough to reach the wall from the start.
        g.hold(-3, 2000);
        int wall = GameCanvas.nodes[GameCanvas.edges[floorEdge(c)][0]][0];
        x = player().posX;
        // The wall is taken as the x of the floor edge's first node; the player must stop within
        // 12 px to its right.
        assertTrue(x > wall << 8 && x < wall + 12 << 8);     // stopped by the left wall
        g.hold(-3, 500);
        assertTrue(player().posX > wall << 8 && player().posX < wall + 12 << 8);
        assertTrue(player().facingLeft);
    }

    @Test
    public void fireShootsWithACooldownAndSpreadAmmoFiresThreeShots() throws Exception {
        GameDriver g = play(1, false);
        GameCanvas c = g.canvas;
        g.wait(600);
        g.press('5');
        // A shot (type 94) is counted only within 24 px of the player.
        assertEquals(1, count(c, 94, player().posX));
        assertTrue(GameDriver.find(94).velX > 0);
        // -5 fires as well as '5'; the count stays at one during the cooldown.
        g.press(-5);
        assertEquals(1, count(c, 94, player().posX));       // within the 500 ms cooldown
        g.wait(500);
        g.press(-5);
        assertEquals(1, count(c, 94, player().posX));
        teleport(g, objectX(c, 80), objectY(c, 80));
        // Spread ammo is kept in BCD, so 0x10 means ten shots.
        assertEquals(0x10, c.spreadAmmo);
        // subtractBcd steps 0x10, 0x09, ... 0x01, which gives ten rounds of the loop.
        for (int n = 0x10; n > 0; n = c.subtractBcd(n, 1)) {
            g.wait(500);
            g.press('5');
            assertEquals(3, count(c, 94, player().posX));
            // The last spread shot leaves Integer.MAX_VALUE rather than zero.
            assertEquals(n == 1 ? Integer.MAX_VALUE : c.subtractBcd(n, 1), c.spreadAmmo);
        }
        g.wait(500);
        g.press('5');
        assertEquals(1, count(c, 94, player().posX));       // spread ammo used up
        assertTrue(player().frameSet == c.playerFrames);
    }

    @Test
    public void pickUpsGiveAmmoGrenadesHealthAndPointsAndLessOnHard() throws Exception {
        for (boolean hard : new boolean[] {false, true}) {
            GameDriver g = play(1, hard);
            GameCanvas c = g.canvas;
            g.wait(300);
            teleport(g, objectX(c, 80), objectY(c, 80));
            // The same pick-up gives 0x10 rounds on NORMAL but 0x06 on HARD.
            assertEquals(hard ? 0x06 : 0x10, c.spreadAmmo);
            teleport(g, objectX(c, 81), objectY(c, 81));
            assertEquals(3, c.grenades);
            // Health is set to 2 first, so the gain from the pick-ups shows below the maximum.
            player().timer = 2;
            int score = c.scoreValue;
            for (int type = 82; type <= 86; type++) {
                final int t = type;
                // Spawns each of types 82 to 86 just above the player's feet on the event thread,
                // where the game itself runs.
                g.onEventThread(() -> c.spawnBlock(player().posX >> 8, (player().posY >> 8) - 2, t, 0, (short) -1));
                g.wait(100);
            }
            // Together they give 4 health on NORMAL (2 to 6) and 3 on HARD (2 to 5), 5 or 3 BCD
            // rounds of ammo (0x10 to 0x15, 0x06 to 0x09), one grenade and 0x25 BCD points.
            assertEquals(hard ? 5 : 6, player().timer);
            assertEquals(hard ? 0x09 : 0x15, c.spreadAmmo);
            assertEquals(4, c.grenades);
            assertEquals(c.addBcd(score, 0x25), c.scoreValue);
        }
    }

    /** The AI states an enemy of this type goes through in the next ms. */
    static java.util.Set<Integer> states(GameDriver g, int type, int ms) {
        java.util.Set<Integer> seen = new java.util.TreeSet<>();
        // Samples every 50 ms; the TreeSet keeps each state once and in order.
        for (; ms > 0; ms -= 50) {
            g.step(50);
            Actor e = GameDriver.find(type);
            // find returns null once the enemy is gone, and such samples are skipped.
            if (e != null) {
                seen.add((int) e.aiState[0]);
            }
        }
        return seen;
    }

    static void throwGrenade(GameDriver g, int x, char key) {
        teleport(g, x, 223);
        // A '7' throw first taps '4' and any other key taps '6', turning the player to face the
        // way the grenade will fly.
        g.hold(key == '7' ? '4' : '6', 20);
        g.wait(500);
        g.press(key);
    }

    @Test
    public void grenadeIsThrownBouncesAndItsBlastHurtsEnemiesDoorsAndThePlayer() throws Exception {
        GameDriver g = play(1, false);
        GameCanvas c = g.canvas;
        teleport(g, objectX(c, 81), objectY(c, 81));
        assertEquals(3, c.grenades);
        throwGrenade(g, 100, '7');
        assertEquals(2, c.grenades);
        g.wait(300);
        Actor grenade = GameDriver.find(90);
        assertTrue(grenade.velX < 0);
        boolean bounced = false;
        // Stops after 2 s or as soon as the grenade's type changes from 90.
        for (int i = 0; i < 40 && grenade.type == 90; i++) {
            int falling = grenade.velY;
            g.step(50);
            // A bounce is a step where velY goes from positive (falling) to negative (rising).
            bounced |= falling > 0 && grenade.velY < 0;
        }
        assertTrue(bounced);
        // Thrown 90 px left of the enemy so the blast lands next to it.
        throwGrenade(g, objectX(c, 8) - 90, '9');
        Actor enemy = GameDriver.find(8);
        g.wait(3500);
        assertTrue(enemy.timer < 0);                          // 3 hit points, the blast does 4
        // AI state 6 is the dying state, as the walker test also checks.
        assertEquals(6, enemy.aiState[0]);
        int health = player().timer;
        // x = 36 puts the throw against the left wall, so the blast goes off next to the player.
        throwGrenade(g, 36, '7');
        g.wait(800);
        assertEquals(health - 4, player().timer);             // blast at the wall, next to the player
        g = play(6, false);
        c = g.canvas;
        assertEquals(1, c.grenades);                           // level 6 gives one grenade
        throwGrenade(g, objectX(c, 30) - 70, '9');
        g.wait(1500);
        Actor door = GameDriver.find(30);
        // 4194304 is 0x400000, the flag the door holds once blown open.
        assertEquals(4194304, door.flags);                    // blown open: it rises away
        int y = door.posY;
        g.step(50);
        assertTrue(door.posY < y);
    }

    @Test
    public void walkersPatrolChaseShootJumpAndDieForPointsAndADrop() throws Exception {
        GameDriver g = play(3, false);
        GameCanvas c = g.canvas;
        final int ledge = objectX(c, 11) - 90;
        // Adds an 80 px ledge at y = 192, centred 90 px left of enemy 11, and stands the player on
        // it one pixel up.
        g.onEventThread(() -> c.addSegment((short) (ledge - 40), (short) 192, (short) (ledge + 40), (short) 192));
        player().posX = ledge << 8;
        player().posY = 191 << 8;
        assertTrue(states(g, 11, 3000).contains(7));          // jumps up to the player above
        // The player is put on the floor 100 px left of enemy 12, close enough to be chased and
        // shot at.
        player().posX = objectX(c, 12) - 100 << 8;
        player().posY = 223 << 8;
        java.util.Set<Integer> seen = states(g, 12, 4000);
        assertTrue(seen.contains(1) && seen.contains(3) && seen.contains(5));   // patrol, chase, shoot
        c.grenades = 1;                                        // a grenade to end it with
        throwGrenade(g, (GameDriver.find(12).posX >> 8) - 80, '9');
        int score = c.scoreValue;
        assertTrue(states(g, 12, 3500).contains(6));          // dies
        // A kill adds 0x25 in BCD to the score.
        assertEquals(c.addBcd(score, 0x25), c.scoreValue);
        assertNotNull(GameDriver.find(83));                           // and drops ammo on level 3
    }

    @Test
    public void sniperFiresDownThenTurnsWalkerAndStrikesDebrisRainsAndHardModeAddsWalkers() throws Exception {
        GameDriver g = play(5, false);
        GameCanvas c = g.canvas;
        teleport(g, objectX(c, 14) - 60, 223);
        Actor sniper = GameDriver.find(14);
        boolean down = false;
        for (int i = 0; i < 60; i++) {
            g.step(50);
            // Looks for any type-95 shot moving downward during 3 s.
            down |= GameDriver.find(95) != null && GameDriver.find(95).velY > 0;
        }
        assertTrue(down);                                     // shot down at the player
        int health = player().timer;
        player().posX = sniper.posX;
        java.util.Set<Integer> seen = states(g, 9, 2500);
        // With the player moved underneath, the type-14 sniper has turned into type 9.
        assertEquals(9, sniper.type);                         // passed underneath on level 5: a walker
        assertTrue(seen.contains(8));                         // that hits the player up close
        assertTrue(player().timer < health);
        g = play(1, false);
        c = g.canvas;
        // Ten seconds pass first so the debris timer can fire when the player arrives.
        g.wait(10000);                                        // debris falls at most once per 10 s
        teleport(g, objectX(c, 112), 223);
        int rain = 0;
        for (int i = 0; i < c.liveActors; i++) {
            Actor a = GameCanvas.actors[i];
            // Debris falls straight down: no horizontal speed and a positive velY.
            rain += a.alive && a.type == 95 && a.velX == 0 && a.velY > 0 ? 1 : 0;
        }
        assertTrue(rain >= 3);
        final GameCanvas full = c;
        final GameDriver one = g;
        one.onEventThread(() -> {                             // the next fall with a full actor pool
            // Spawns hazards until spawnHazard returns a negative index, leaving no free actor
            // slot.
            while (full.spawnHazard(player().posX, player().posY - (100 << 8), 2, 95) >= 0) {
            }
            // Puts debrisTime 10001 ms in the past so the very next step tries another fall with
            // the pool full.
            full.debrisTime = full.frame - 10001;
        });
        // That step must print nothing.
        assertEquals("", GameDriver.printed(() -> one.step(50)));
        for (boolean hard : new boolean[] {false, true}) {
            g = play(4, hard);
            c = g.canvas;
            teleport(g, objectX(c, 119) - 60, 223);
            // The extra walker near object 119 is present only on HARD.
            assertEquals(hard, GameDriver.find(11) != null);
        }
    }

    @Test
    public void consoleOpensTheForceFieldsOfOneColourAndEndsLevelThree() throws Exception {
        GameDriver g = play(4, false);
        GameCanvas c = g.canvas;
        teleport(g, objectX(c, 116), objectY(c, 116));
        assertNotNull(GameDriver.find(126));
        // Fields 126 and 127 are never both present: only one colour stands at a time.
        assertEquals(null, GameDriver.find(127));                     // one colour stands at a time
        int edges = c.edgeCount;
        // '0' uses the console the player stands on.
        g.press('0');
        g.wait(5000);
        assertEquals(null, GameDriver.find(126));
        // The opened field's collision segment is removed, so the edge count drops by one.
        assertEquals(edges - 1, c.edgeCount);                     // its wall segment is gone
        assertEquals(0, player().flags);                      // the camera tour is over
        teleport(g, objectX(c, 127) + 40, 223);
        assertNotNull(GameDriver.find(127));                          // now the other colour stands
        final GameDriver three = play(3, false);
        c = three.canvas;
        teleport(three, objectX(c, 35), 223);
        // Using the exit on level 3 ends the level; the step must print nothing.
        assertEquals("", GameDriver.printed(() -> three.press('0')));   // the ended level's tick stops cleanly
        assertEquals(65536, c.stateFlags);
        // The next briefing shows (stateFlags 65536) with levelIndex 3.
        assertEquals(3, c.levelIndex);
    }

    @Test
    public void teleporterBeamsThePlayerToThePartnerPad() throws Exception {
        GameDriver g = play(2, false);
        GameCanvas c = g.canvas;
        // 33554433 is 0x2000001, the flags seen while beaming; the player is inactive meanwhile.
        assertEquals(33554433, player().flags);               // level 2 starts beaming in
        assertFalse(player().active);
        g.wait(1000);
        assertTrue(player().active);
        assertEquals(0, player().flags);
        int pad = objectX(c, 40);
        int partner = -1;
        for (int i = 0; i < c.activeCount; i++) {
            short[] o = GameCanvas.activeObjects[i];
            // The partner is the other type-40 pad, told apart by its x.
            if (Math.abs(o[1]) == 40 && GameCanvas.nodes[o[0]][0] != pad) {
                partner = GameCanvas.nodes[o[0]][0];
            }
        }
        // Keys are pressed and released directly so the walk stops as soon as the pad's x is
        // reached.
        g.onEventThread(() -> c.keyPressed('6'));
        while (player().posX >> 8 < pad) {
            g.step(50);
        }
        g.onEventThread(() -> c.keyReleased('6'));
        g.wait(500);
        assertEquals(33554433, player().flags);               // standing on the pad: beams out
        g.wait(2000);
        // The player lands one 16 px tile right of the partner's tile: a partner at x = 200 gives
        // 192 + 16 = 208.
        assertEquals((partner & ~15) + 16, player().posX >> 8);
        assertTrue(player().active);
    }

    @Test
    public void traceFindsTheNearestSegmentCrossedAndCountsAddedSegments() throws Exception {
        GameDriver g = play(1, false);
        GameCanvas c = g.canvas;
        int floor = floorEdge(c);
        int floorY = GameCanvas.nodes[GameCanvas.edges[floor][0]][1];
        int wallX = GameCanvas.nodes[GameCanvas.edges[floor][0]][0];
        // hit receives the x and y where the trace stops.
        int[] hit = new int[3];
        assertEquals(floor, c.traceMapSegment(100, 100, 100, 300, hit));
        assertEquals(100, hit[0]);
        // The stop point is one pixel above the line crossed.
        assertEquals(floorY - 1, hit[1]);                     // just above the line
        short wall = c.traceMapSegment(100, 150, 0, 150, hit);
        // A leftward trace at y = 150 hits a vertical edge, whose two nodes share an x.
        assertEquals(GameCanvas.nodes[GameCanvas.edges[wall][0]][0], GameCanvas.nodes[GameCanvas.edges[wall][1]][0]);
        assertEquals(wallX, hit[0]);
        assertEquals(-1, c.traceMapSegment(100, 50, 150, 60, hit));
        // A miss returns -1 and leaves the trace's end point in hit.
        assertEquals(150, hit[0]);                            // a miss keeps the end point
        assertEquals(60, hit[1]);
        int edges = c.edgeCount;
        short ledge = c.addSegment((short) 80, (short) 150, (short) 120, (short) 150);
        // addSegment returns the new edge's index, which is the old edge count.
        assertEquals(edges, ledge);
        assertEquals(ledge, c.traceMapSegment(100, 100, 100, 300, hit));   // the nearer of two
        assertEquals(149, hit[1]);
        c.addSegment((short) 80, (short) (floorY + 8), (short) 120, (short) (floorY + 8));
        // Started at y = 160, below the ledge, the trace meets the floor before the segment 8 px
        // under it.
        assertEquals(floor, c.traceMapSegment(100, 160, 100, 300, hit));   // the nearer of two again
        teleport(g, 100, 140);
        assertEquals(149, player().posY >> 8);                // lands and stands on the added one
        assertEquals(ledge, player().edgeA);
        // Fills the table up to 75 edges; each add must succeed until then.
        while (c.edgeCount < 75) {
            assertTrue(c.addSegment((short) 0, (short) 0, (short) 1, (short) 1) >= 0);
        }
        assertEquals(-1, c.addSegment((short) 0, (short) 0, (short) 1, (short) 1));   // table full
    }

    @Test
    public void readTableWordReadsTheUnsignedHalvesAfterTheHeader() throws Exception {
        GameCanvas c = new GameDriver().canvas;
        int b = c.dataWords.length - 3;
        // Writes the last three words; the high half of the first is the header and is not read as
        // an entry.
        c.dataWords[b] = 0x7fff0003;                          // the high half is the header
        c.dataWords[b + 1] = 0x8001fffe;
        c.dataWords[b + 2] = 0x12340000;
        // Entry i is read from the halves in order low(b), high(b + 1), low(b + 1), high(b + 2).
        assertEquals(3, c.readTableWord(b, 0));
        // The halves are unsigned, so 0x8001 comes back as 32769, not a negative number.
        assertEquals(0x8001, c.readTableWord(b, 1));          // 32768 and up: an index, not negative
        assertEquals(0xfffe, c.readTableWord(b, 2));
        assertEquals(0x1234, c.readTableWord(b, 3));
    }

    @Test
    public void paletteRemapTakesTheNearestSourcesTargetAndRewritesTheChunkCrc() throws Exception {
        GameDriver g = new GameDriver();
        GameCanvas c = g.canvas;
        String name = sheet(c, c.levelMaps[4]);
        Image plain = Image.createImage(name);
        int slot = c.images.length - 1;
        // Applies palette 341 while the image loads, then the target is cleared so later loads are
        // unchanged.
        c.setImageLoadTarget(2, 341);
        c.loadImage(name, slot, false);
        c.setImageTarget(-1, null);
        assertNotNull(c.images[slot]);                        // still decodes: the PLTE CRC was rewritten
        for (int x = 0; x < 48; x += 16) {
            // Checks pixels at x = 0, 16 and 32 of the top row against the palette's table.
            assertEquals(remapped(c, 341, pixel(plain, x, 0)), pixel(c.images[slot], x, 0));
        }
        int ground = pixel(plain, 16, 0);
        // A colour 3, 2 and 1 steps off the ground colour, which is not in the palette itself.
        byte[] entry = {(byte) ((ground >> 16) + 3), (byte) ((ground >> 8) - 2), (byte) (ground + 1)};
        c.setImageLoadTarget(2, 341);
        c.applyColorEffect(entry, 0, 3);
        assertEquals(remapped(c, 341, ground), rgb(entry, 0));   // an off colour takes its nearest source's target
        byte[] chunk = {'I', 'E', 'N', 'D', 0, 0, 0, 0};
        // Writes the CRC of bytes 0 to 3 into bytes 4 to 7.
        c.writeCrc(chunk, 4, 0);
        CRC32 crc = new CRC32();
        crc.update(chunk, 0, 4);
        // The first three bytes give the top 24 bits and the last byte the bottom 8; the long cast
        // keeps the top bit from going negative.
        assertEquals(crc.getValue(), (long) rgb(chunk, 4) << 8 | chunk[7] & 255);
    }
}
