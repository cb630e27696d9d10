/*
 * Plays levels of the game through GameDriver with a clock held by the test, and checks crystals,
 * platforms, force fields, doors, the beam, the rising liquid, the HUD, hint boxes, exits, deaths,
 * the saved high scores and the pause menu, then the BCD arithmetic and score table that scoring
 * rests on. Most tests start from play(), which types the secret code, walks the level select and
 * waits out the briefing, so they begin in play on the chosen level. Helpers then teleport the
 * player with moveTo, dismiss hint boxes with closeHint, and read pixels either from the driver's
 * own painted image or from the emulator's display. Scores are packed BCD ints, so 0x400 reads as
 * 400 points. Every step runs on the host's event thread, so an assert after a step sees the state
 * of a finished frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** J20-J30 in play, and the BCD and high-score rules they rest on. */
public class LevelTest {
    /**
     * The value player().flags holds once the player has been killed: the death test asserts it
     * right after lethal hits, and the liquid test steps until it appears.
     */
    private static final int DEAD = 33554436;

    /** Starts level n (1-6) through the level select of the secret code, on NORMAL. */
    private static GameDriver play(int level) throws Exception {
        GameDriver g = new GameDriver();
        // With the secret code, NEW GAME opens a level select with every level enabled, as
        // MenuTest checks; the 100 ms of steps give the menu frames before NEW GAME is pressed.
        g.type("#963#");
        g.wait(100);
        g.press('5');                                        // NEW GAME: the level select
        // The select starts on level 1, so level n takes n - 1 presses of down, e.g. three for
        // play(4).
        for (int i = 1; i < level; i++) {
            g.press('8');
        }
        g.type("55");                                        // the level, then NORMAL
        closeBriefing(g);
        // 8192 is the stateFlags value seen during play, and levelIndex counts from zero, so
        // play(4) must land on index 3.
        assertEquals(8192, g.canvas.stateFlags);
        assertEquals(level - 1, g.canvas.levelIndex);
        return g;
    }

    /** Waits out the briefing's first second, presses DONE, and lets the level load and beam in. */
    private static void closeBriefing(GameDriver g) {
        // Polls for at most 100 steps of 50 ms, five seconds of game time, until stateFlags reads
        // 65536; if it never does the loop just ends and the caller's asserts fail instead.
        for (int i = 0; i < 100 && g.canvas.stateFlags != 65536; i++) {
            g.step(50);
        }
        g.wait(1000);
        g.press(-7);
        // 2.5 s of steps after DONE cover the load and beam-in, so the caller finds the level
        // ready.
        g.wait(2500);
    }

    /** Puts the player at (x, y) and lets the camera follow. */
    private static void moveTo(GameDriver g, final int x, final int y) {
        g.onEventThread(() -> {
            Actor p = GameCanvas.actors[0];
            // Positions are fixed point with 8 fraction bits, so x 640 is stored as 640 << 8 =
            // 163840; edgeA, edgeB and dirty are reset in the same event-thread call as the jump.
            p.posX = x << 8;
            p.posY = y << 8;
            p.edgeA = -1;
            p.edgeB = -1;
            p.dirty = true;
        });
        g.step(50);
        GameCanvas c = g.canvas;
        // Keeps stepping, at most 100 times, only while play goes on undisturbed (stateFlags 8192,
        // subState 2) and the camera is more than 1024 from its target; a hint box or a state
        // change ends the wait at once, which the crystal and exit tests depend on.
        for (int i = 0; i < 100 && c.stateFlags == 8192 && c.subState == 2 && Math.abs(c.cameraTargetX - c.cameraX) > 1024; i++) {
            g.step(50);
        }
    }


    /** Turns the pages of an open hint box until it closes. */
    private static void closeHint(GameDriver g) throws InterruptedException {
        Thread.sleep(1000);                                  // keys count after one second of real time
        // At most nine presses of fire; the assert then requires that the box has closed and
        // subState is back at 2.
        for (int i = 0; i < 9 && g.canvas.subState == 4; i++) {
            g.press('5');
        }
        assertEquals(2, g.canvas.subState);
    }

    /** A pixel of the emulator's own display, which the frame loop's repaints draw after each step. */
    private static int shown(GameDriver g, final int x, final int y) {
        // Reads the J2SE device display's image rather than GameDriver.screen, so it sees what the
        // host's own repaint drew and not the driver's paint.
        final int[] rgb = new int[1];
        g.onEventThread(() -> ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1));
        return rgb[0] & 0xffffff;
    }

    /**
     * Record 1 of "config" begins with one int that is skipped, 1 in MenuTest's defaults, then the
     * four high scores; opening with false fails if the store is missing, and the exception is
     * rethrown unchecked so onEventThread passes it to the test.
     */
    private static int[] savedScores(GameDriver g) {
        final int[] s = new int[4];
        g.onEventThread(() -> {
            try {
                RecordStore rs = RecordStore.openRecordStore("config", false);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                in.readInt();
                for (int i = 0; i < 4; i++) {
                    s[i] = in.readInt();
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return s;
    }

    /**
     * actors[0] is the player; the pause test expects it to be null once QUIT has left the level.
     */
    static Actor player() {
        return GameCanvas.actors[0];
    }

    @Test
    public void crystalsShowHintsAndTheLastOneRemovesItsBarrier() throws Exception {
        GameDriver g = play(4);                              // three type-55 crystals, barrier 54
        GameCanvas c = g.canvas;
        // hintIndex values are written as a hint number less 16: 12 while more crystals of the
        // colour remain, 11 with one left and 10 once all are taken.
        moveTo(g, 640, 223);
        assertEquals(4, c.subState);
        assertEquals(28 - 16, c.hintIndex);                  // more of this colour left
        closeHint(g);
        moveTo(g, 700, 223);
        assertEquals(27 - 16, c.hintIndex);                  // one left
        closeHint(g);
        // The barrier is found from x 860 before the last crystal at 820 is taken, so its death
        // and the edge count one lower can be checked against values read beforehand.
        moveTo(g, 860, 223);
        Actor barrier = GameDriver.find(54);
        assertNotNull(barrier);
        int edges = c.edgeCount;
        moveTo(g, 820, 223);
        assertEquals(26 - 16, c.hintIndex);                  // all taken
        assertFalse(barrier.alive);
        assertEquals(edges - 1, c.edgeCount);
        closeHint(g);
        // Two seconds of holding right must carry the player past x 905, which needs the barrier
        // gone.
        g.hold('6', 2000);
        assertTrue(player().posX > 905 << 8);
        final GameDriver two = play(2);                      // with no free edge, barrier 50 can't stand
        final GameCanvas full = two.canvas;
        two.onEventThread(() -> {
            // addSegment is called until it returns a negative value, which is how the edge table
            // is filled here; on level 2 the barrier 50 must then be left out without any stack
            // trace on standard error and without a live actor.
            while (full.addSegment((short) 0, (short) 0, (short) 0, (short) 0) >= 0) {
            }
        });
        assertEquals("", GameDriver.printed(() -> moveTo(two, 860, 223)));
        assertNull(GameDriver.find(50));
    }

    @Test
    public void platformsComeAndGoAndTheDropPlatformFallsUnderThePlayer() throws Exception {
        GameDriver g = play(6);                              // 124 cycles, 125 drops
        GameCanvas c = g.canvas;
        Actor cycling = GameDriver.find(124);
        // Type 124 starts out charging; by frame 3100 it must have switched off and the edge count
        // must be one lower, so the platform and its edge go together.
        assertTrue(cycling.charging);
        int edges = c.edgeCount;
        while (c.frame < 3100) {
            g.step(50);
        }
        assertFalse(cycling.charging);
        assertEquals(edges - 1, c.edgeCount);
        moveTo(g, 500, 223);                                 // away, so the platform is put back
        assertNull(GameDriver.find(124));
        // Returning to x 150 while the cycle is off must bring the platform back off; up to 100
        // steps wait for find to see it, and frame < 8000 checks that this happened before the
        // cycle switches on again by frame 8100.
        g.onEventThread(() -> player().posX = 150 << 8);     // and back while its cycle is off
        for (int i = 0; i < 100 && GameDriver.find(124) == null; i++) {
            g.step(50);
        }
        cycling = GameDriver.find(124);
        assertFalse(cycling.charging);                       // it comes back off
        assertTrue(c.frame < 8000);
        while (c.frame < 8100) {
            g.step(50);
        }
        assertTrue(cycling.charging);
        // Standing on the drop platform at (210, 192): within 300 ms it must sink more than 8 px
        // (8 << 8 = 2048 units) below the rest height read from drop.height, and 3 s later be back
        // at exactly that height.
        moveTo(g, 210, 192);
        Actor drop = GameDriver.find(125);
        int rest = drop.height;
        g.wait(300);
        assertTrue(drop.posY > rest + (8 << 8));
        g.wait(3000);
        assertEquals(rest, drop.posY);
    }

    @Test
    public void forceFieldsHurtAndPushThePlayerBack() throws Exception {
        GameDriver g = play(4);                              // field 126 at x 340
        moveTo(g, 300, 223);
        // The key is pressed and never released, so the player keeps walking into the field until
        // timer leaves 6, for at most 60 steps; timer holds the health the tests check, 6 when
        // full.
        g.onEventThread(() -> g.canvas.keyPressed('6'));
        for (int i = 0; i < 60 && player().timer == 6; i++) {
            g.step(50);
        }
        assertEquals(5, player().timer);
        // A hit leaves both knockback and velY negative, and a second later the player must be
        // left of x 330, short of the field at 340.
        assertTrue(player().knockback < 0 && player().velY < 0);
        g.wait(1000);
        assertTrue(player().posX < 330 << 8);
    }

    @Test
    public void shotsLiftTheDoorUntilItOpens() throws Exception {
        GameDriver g = play(6);                              // door 30 at x 840
        GameCanvas c = g.canvas;
        moveTo(g, 760, 223);                                 // past the barrier, short of the hint
        Actor door = GameDriver.find(30);
        int bottom = door.posY;
        int edges = c.edgeCount;
        // Five shots, each followed by 600 ms in 20 ms steps; after shots one to four posY must
        // sit exactly 4 px per shot above the start, e.g. bottom - (8 << 8) = bottom - 2048 after
        // two, while the fifth opens the door instead.
        for (int i = 1; i <= 5; i++) {
            g.press('5');
            for (int t = 0; t < 600; t += 20) {
                g.step(20);                                  // frames as short as the host's
            }
            if (i < 5) {
                assertEquals(bottom - (i * 4 << 8), door.posY);  // each shot lifts it 4 px
            }
        }
        g.wait(1000);
        assertFalse(door.alive);
        // The open door takes two edges away, and the player can then walk through it past x 850.
        assertEquals(edges - 2, c.edgeCount);
        moveTo(g, 802, 223);
        g.hold('6', 1500);
        assertTrue(player().posX > 850 << 8);
    }

    @Test
    public void theLevelFiveBeamSweepsAndHurtsThePlayer() throws Exception {
        GameDriver g = play(5);
        GameCanvas c = g.canvas;
        g.onEventThread(() -> c.keyPressed('6'));
        // Walking right until subState leaves 2, at most 40 steps, reaches the beam's hint;
        // beamStarted is only checked once that box has closed.
        for (int i = 0; i < 40 && c.subState == 2; i++) {
            g.step(50);
        }
        g.onEventThread(() -> c.keyReleased('6'));
        assertEquals(24 - 16, c.hintIndex);                  // the beam hint on the way
        closeHint(g);
        assertTrue(c.beamStarted);
        int sweep = c.beamX;
        // Up to 300 steps, 15 s, for the beam to reach the player; the hit must have moved beamX
        // to the right and cut health from 6 to 3 with a knockback.
        for (int i = 0; i < 300 && player().timer == 6; i++) {
            g.step(50);
        }
        assertTrue(c.beamX > sweep);
        assertEquals(3, player().timer);
        assertTrue(player().knockback != 0);
    }

    @Test
    public void theLevelSixLiquidRisesAfterTheCrystalAndDrowns() throws Exception {
        GameDriver g = play(6);
        GameCanvas c = g.canvas;
        int level = c.liquidLevel;
        // For a second without the crystal the liquid level must not move; after the type-53
        // crystal it must rise within a second.
        g.wait(1000);
        assertEquals(level, c.liquidLevel);
        moveTo(g, 655, 223);                                 // the type-53 crystal
        closeHint(g);
        g.wait(1000);
        assertTrue(c.liquidLevel > level);
        // Steps of 200 ms, the largest step allows, cover up to 120 s until the player is dead;
        // then column x 5, above the bottom 16 rows, must show the liquid colour 0x8080ff
        // somewhere.
        for (int i = 0; i < 600 && player().flags != DEAD; i++) {
            g.step(200);
        }
        assertEquals(0, player().timer);
        boolean liquid = false;
        for (int y = 0; y < c.screenHeight - 16; y++) {
            liquid |= g.pixel(5, y) == 0x8080ff;
        }
        assertTrue(liquid);
    }

    @Test
    public void hudShowsHealthAmmoAndGrenadesAndRedrawsThemOnChange() throws Exception {
        GameDriver g = play(2);                              // ammo 83 at x 300, grenade 84 at x 620
        // Nine rows above the bottom runs through the HUD; x 29 lit and x 33 dark mark the sixth
        // and last health pip, and x 76 lit with x 105 dark bound the score digits before any
        // pickup.
        int y = g.canvas.screenHeight - 9;
        assertEquals(0xd03030, g.pixel(29, y));              // the sixth health pip
        assertEquals(0, g.pixel(33, y));
        assertEquals(0xc0c0c0, g.pixel(76, y));              // score digits
        assertEquals(0, g.pixel(105, y));
        moveTo(g, 300, 223);
        g.wait(100);
        // After the ammo pickup the host's display shows its icon at x 105 and count at x 110
        // while x 144 stays dark; the later grenade pickup fills x 144.
        assertEquals(0xf08020, shown(g, 105, y));            // ammo icon
        assertEquals(0xc0c0c0, shown(g, 110, y));            // and count
        assertEquals(0, shown(g, 144, y));
        moveTo(g, 620, 223);
        g.wait(100);
        assertEquals(0x30b050, shown(g, 144, y));            // grenade icon
        assertEquals(0xd03030, shown(g, 29, y));
        // One pending hit must clear the sixth pip at x 29 and leave the fifth at x 25 lit, as
        // redrawn by the host's own repaint.
        g.onEventThread(() -> player().pendingHits = 1);
        g.wait(100);
        assertEquals(0, shown(g, 29, y));
        assertEquals(0xd03030, shown(g, 25, y));
    }

    @Test
    public void aHintObjectOpensPagesTurnedByFireWhileTheClockStands() throws Exception {
        GameDriver g = play(1);                              // hint 16 at x 120
        GameCanvas c = g.canvas;
        g.onEventThread(() -> c.keyPressed('6'));
        for (int i = 0; i < 40 && c.subState == 2; i++) {
            g.step(50);
        }
        g.onEventThread(() -> c.keyReleased('6'));
        assertEquals(4, c.subState);
        assertEquals(0, c.hintIndex);
        // The open box draws white 3 px in from the top-right corner.
        assertEquals(0xffffff, g.pixel(c.screenWidth - 3, 3));
        int frame = c.frame;
        // Fire within the box's first real second does not turn the page, and 500 ms of steps
        // leave frame unchanged, so the game clock stands while the box is open.
        g.press('5');
        g.wait(500);
        assertEquals(frame, c.frame);
        assertEquals(0, c.hintPage);
        Thread.sleep(1000);
        g.press('5');
        assertEquals(1, c.hintPage);
        // labelStrings[0] holds the pages of hint 0; pressing -5 once per remaining page closes
        // the box, so -5 turns pages just as '5' does.
        int pages = c.labelStrings[0].length;
        for (int i = 1; i < pages; i++) {
            g.press(-5);
        }
        assertEquals(2, c.subState);
        g.wait(500);
        assertTrue(c.frame > frame);
    }

    @Test
    public void theExitAddsTheLevelBonusAndOpensTheNextBriefing() throws Exception {
        GameDriver g = play(4);                              // the exit is a type 35 here
        GameCanvas c = g.canvas;
        // (950, 185) is the exit on the levels these tests use; reaching it must end play within
        // 40 steps.
        moveTo(g, 950, 185);
        for (int i = 0; i < 40 && c.stateFlags == 8192; i++) {
            g.step(50);
        }
        // The 0x8000 bit is ignored in the comparison; the bonus is 100 points per level number in
        // BCD, 0x400 for level 4 from an empty score, and textIndex 317 matches MenuTest's 325 - 2
        // × 4 for level index 4.
        assertEquals(65536, c.stateFlags & ~0x8000);
        assertEquals(4, c.levelIndex);
        assertEquals(0x400, c.scoreValue);
        assertEquals(317, c.textIndex);
    }

    @Test
    public void theLevelSixExitShowsTheEndingThenTheCredits() throws Exception {
        GameDriver g = play(6);
        GameCanvas c = g.canvas;
        moveTo(g, 950, 185);
        for (int i = 0; i < 40 && c.stateFlags == 8192; i++) {
            g.step(50);
        }
        // Level six's bonus is 0x600; its exit opens text 279, the same one MenuTest's ENDING
        // entry opens, and closing that leads to stateFlags 5122 with text 329 scrolling by
        // itself, after which menu 0 must come back within a minute.
        assertEquals(0x600, c.scoreValue);
        assertEquals(279, c.textIndex);
        closeBriefing(g);
        assertEquals(5122, c.stateFlags & ~0x8000);
        assertEquals(329, c.textIndex);
        assertTrue(c.autoScroll);
        for (int i = 0; i < 60 && c.isScrolling; i++) {
            g.wait(1000);
        }
        assertFalse(c.isScrolling);
        assertEquals(0, c.currentMenu);
    }

    @Test
    public void deathRetriesTheLevelWithFiftyPointsLessAndFullHealth() throws Exception {
        GameDriver g = play(1);
        GameCanvas c = g.canvas;
        // Two hits before the exit leave health at 4, which carries into level 2 rather than being
        // refilled; four more hits there kill the player.
        g.onEventThread(() -> player().pendingHits = 2);
        g.step(50);
        moveTo(g, 950, 185);                                 // level 1 done: 100 points
        closeBriefing(g);
        assertEquals(1, c.levelIndex);
        assertEquals(4, player().timer);
        g.onEventThread(() -> player().pendingHits = 4);
        g.step(50);
        assertEquals(DEAD, player().flags);
        assertTrue(player().animator.active);
        // After 3.1 s of death animation, text 311 comes up; closing it retries level index 1 at
        // full health 6, with the 100 points of level 1 less 50, which is 0x50 in BCD.
        g.wait(3100);
        assertEquals(65536, c.stateFlags & ~0x8000);
        assertEquals(311, c.textIndex);
        closeBriefing(g);
        assertEquals(8192, c.stateFlags);
        assertEquals(1, c.levelIndex);
        assertEquals(6, player().timer);
        assertEquals(0x50, c.scoreValue);
    }

    @Test
    public void runScoresEnterTheTableAtDeathAndAtTheExitAndAreSaved() throws Exception {
        GameDriver g = play(1);
        GameCanvas c = g.canvas;
        // A run at 3500 dies at once from six hits; the death puts it into the default table
        // {5000, 4000, 3000, 1000} between 4000 and 3000, dropping 1000, and saves the table.
        g.onEventThread(() -> {
            c.scoreValue = 0x3500;
            player().pendingHits = 6;
        });
        g.wait(3200);
        int[] issue4 = {0x5000, 0x4000, 0x3500, 0x3000};
        assertArrayEquals(issue4, c.highScores);
        assertArrayEquals(issue4, savedScores(g));
        closeBriefing(g);
        // Setting 4500 before the exit of level 1 adds the bonus of 100, giving 4600, which
        // replaces this run's 3500 entry instead of taking a second row.
        g.onEventThread(() -> c.scoreValue = 0x4500);
        moveTo(g, 950, 185);
        g.wait(1000);
        assertArrayEquals(new int[] {0x5000, 0x4600, 0x4000, 0x3000}, savedScores(g));
    }

    @Test
    public void theCheatCodeRefillsHealthAmmoAndGrenades() throws Exception {
        GameDriver g = play(2);
        GameCanvas c = g.canvas;
        g.onEventThread(() -> player().timer = 2);
        // From health 2 the code must refill health to 6 and set spread ammo and grenades to
        // 0x100.
        g.type("62534876");
        assertEquals(6, player().timer);
        assertEquals(0x100, c.spreadAmmo);
        assertEquals(0x100, c.grenades);
    }

    @Test
    public void pauseOffersResumeToTheLevelAndQuitToTheMainMenu() throws Exception {
        GameDriver g = play(1);
        GameCanvas c = g.canvas;
        // A wall pixel read before PAUSE must come back after RESUME; while paused, 0x000080 is
        // drawn there, with menu 4 and stateFlags 4104.
        int wall = g.pixel(10, 100);
        g.press(-7);                                         // PAUSE
        g.wait(100);
        assertEquals(4104, c.stateFlags);
        assertEquals(4, c.currentMenu);
        assertEquals(0x000080, g.pixel(10, 100));
        g.press('5');                                        // RESUME
        g.wait(100);
        assertEquals(8192, c.stateFlags);
        assertEquals(wall, g.pixel(10, 100));
        int x = player().posX;
        g.hold('6', 500);
        assertTrue(player().posX > x);
        // hideNotify must pause exactly as the key does; from there, up from RESUME wraps to QUIT,
        // after which the player slot is empty.
        g.onEventThread(() -> c.hideNotify());
        assertEquals(4104, c.stateFlags);
        g.wait(100);
        g.press('2');                                        // up from RESUME wraps to QUIT
        g.press('5');
        g.wait(100);
        assertEquals(4097, c.stateFlags);
        assertNull(player());
    }

    @Test
    public void bcdAddCarriesDigitsAndSubtractGoesThroughTheNinesComplement() throws Exception {
        // 0x19 + 0x03 carries 9 + 3 = 12 into the tens, 0x22; 0x1234 + 0x8766 carries through all
        // four digits to 0x10000; eight nines plus one wrap to 0; 0x20 - 0x50 gives the
        // eight-digit nines' complement 0x99999970, that is 10^8 - 30.
        GameCanvas c = new GameDriver().canvas;
        assertEquals(0x22, c.addBcd(0x19, 0x03));
        assertEquals(0x10000, c.addBcd(0x1234, 0x8766));
        assertEquals(0, c.addBcd(0x99999999, 1));
        assertEquals(0x30, c.subtractBcd(0x50, 0x20));
        assertEquals(0x50, c.subtractBcd(0x100, 0x50));
        assertEquals(0x99999970, c.subtractBcd(0x20, 0x50));
    }

    @Test
    public void recordScoreKeepsTheTableDescendingWithOneEntryARun() throws Exception {
        GameDriver g = new GameDriver();
        final GameCanvas c = g.canvas;
        final int[][] table = new int[5][];
        final int[] slots = new int[5];
        // Five scores against the default table {5000, 4000, 3000, 1000}: setting scoreRank to -1
        // starts a new run, while within a run the entry at scoreRank is replaced and the table
        // sorted again.
        g.onEventThread(() -> {
            int[] scores = {0x3500, 0x4500, 0x4000, 0x4500, 0x500};
            boolean[] newRun = {true, false, true, false, true};
            for (int i = 0; i < 5; i++) {
                if (newRun[i]) {
                    c.scoreRank = -1;
                }
                c.scoreValue = scores[i];
                c.recordScore();
                table[i] = c.highScores.clone();
                slots[i] = c.scoreRank;
            }
        });
        // Equal scores go below those already there: a new run's 4000 lands in slot 3 under the
        // existing 4000, and its later 4500 moves it to slot 2; a run at 500 does not reach the
        // table and leaves scoreRank at -1.
        assertArrayEquals(new int[] {0x5000, 0x4000, 0x3500, 0x3000}, table[0]);
        assertEquals(2, slots[0]);
        assertArrayEquals(new int[] {0x5000, 0x4500, 0x4000, 0x3000}, table[1]);
        assertEquals(1, slots[1]);
        assertArrayEquals(new int[] {0x5000, 0x4500, 0x4000, 0x4000}, table[2]);
        assertEquals(3, slots[2]);
        assertArrayEquals(new int[] {0x5000, 0x4500, 0x4500, 0x4000}, table[3]);
        assertEquals(2, slots[3]);
        assertArrayEquals(table[3], table[4]);
        assertEquals(-1, slots[4]);
    }
}
