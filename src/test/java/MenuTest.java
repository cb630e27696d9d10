/*
 * Drives the main, options, level select and pause menus with key codes through GameDriver, and
 * checks selections, entries, state flags and the ints saved in record 1 of RecordStore "config".
 * config() and saveConfig() read and write that record as big-endian ints, and restart() builds a
 * second GameCanvas whose start() reads it as a new start of the program would; that canvas is fed
 * keys and ticks by hand through press(g, c, key), not by the driver's step(). Most tests reach
 * the main menu with menu(), and sel() reads the selection of the current menu. menuEntries rows
 * are read in blocks of four ints with an enabled flag at offset 2, so entry 5 of menu 2 sits at 5
 * × 4 + 2 = 22.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** J3-J8 and J31: the menus, their commands and the saved settings. */
public class MenuTest {
    /**
     * Three presses of '1' from start-up land on the main menu, stateFlags 4097, as the continue
     * test checks for a restarted canvas.
     */
    static GameDriver menu() throws Exception {
        GameDriver g = new GameDriver();
        g.type("111");
        return g;
    }

    static int sel(GameCanvas c) {
        return c.menuSelection[c.currentMenu];
    }

    /** Record 1 of RecordStore "config" as ints. */
    static int[] config() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("config", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // The int count is the number of bytes left divided by 4; the default record has 14.
        int[] v = new int[in.available() / 4];
        for (int i = 0; i < v.length; i++) {
            v[i] = in.readInt();
        }
        return v;
    }

    static void saveConfig(int... v) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (int x : v) {
            out.writeInt(x);
        }
        // Opening with true creates the store if it is absent, but setRecord replaces record 1 and
        // so needs it to exist, which holds once a started game has saved.
        RecordStore rs = RecordStore.openRecordStore("config", true);
        rs.setRecord(1, b.toByteArray(), 0, b.size());
        rs.closeRecordStore();
    }

    /** The next start of the program: a new canvas runs its own start-up, then waits for the test. */
    static GameCanvas restart(final GameDriver g) {
        final GameCanvas[] c = new GameCanvas[1];
        g.onEventThread(() -> {
            c[0] = new GameCanvas(g.app);
            try {
                c[0].start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // paused is set in the same event-thread call as start(), so run() does nothing for
            // this canvas and only press(g, c, key) moves it on.
            c[0].paused = true;
        });
        return c[0];
    }

    /** A key press on a canvas of a later start, followed by a tick, a paint and a tick. */
    static void press(GameDriver g, final GameCanvas c, final int key) {
        // Paints into a scratch image; the two tick(20) calls give this canvas the frames that
        // step() gives only the driver's canvas.
        final Image img = Image.createImage(c.getWidth(), c.getHeight());
        g.onEventThread(() -> {
            try {
                c.keyPressed(key);
                c.keyReleased(key);
                c.tick(20);
                c.paint(img.getGraphics());
                c.tick(20);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static void playLevel(GameDriver g) {
        // 1.1 s lets the briefing's first second pass before DONE, and 300 ms more bring play in,
        // which the level select test checks as stateFlags 8192 and subState 2.
        g.wait(1100);
        g.press(-7);                                         // DONE ends the briefing
        g.wait(300);
    }

    static void touch(GameDriver g, int type) {
        GameCanvas c = g.canvas;
        for (int i = 0; i < c.activeCount; i++) {
            // Matches the absolute value of an entry's second field against the type; the first
            // field indexes nodes, whose first column is x in pixels, shifted by 8 into the
            // player's fixed-point posX, while y is left alone and 200 ms of steps let the touch
            // happen.
            if (Math.abs(GameCanvas.activeObjects[i][1]) == type) {
                final int x = GameCanvas.nodes[GameCanvas.activeObjects[i][0]][0];
                g.onEventThread(() -> GameCanvas.actors[0].posX = x << 8);
                g.wait(200);
                return;
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    @Test
    public void secretCodeMakesNewGameOpenTheWholeLevelSelect() throws Exception {
        GameDriver g = new GameDriver();
        GameCanvas c = g.canvas;
        // After the code the main menu must show in advanced mode, and NEW GAME opens menu 3 with
        // seven entries, each enabled: the six levels and ENDING.
        g.type("#963#");
        assertEquals(4097, c.stateFlags);
        assertTrue(c.advancedMode);
        g.press('5');                                        // NEW GAME
        assertEquals(3, c.currentMenu);
        assertEquals(7, c.itemCount);
        for (int i = 0; i < 7; i++) {
            assertEquals(1, c.menuEntries[3][i * 4 + 2]);
        }
    }

    @Test
    public void keysMoveTheSelectionRunEntriesGoBackAndExitEndsTheMidlet() throws Exception {
        final GameDriver g = menu();
        final GameCanvas c = g.canvas;
        assertEquals(1, sel(c));                             // NEW GAME: CONTINUE is disabled
        // Down is '8' or -2, up is '2' or -1, and '6'/-4 and '4'/-3 move the same two ways; from 1
        // the trace goes 2, 3, 2, 1 and again, never reaching disabled CONTINUE at 0.
        int[] keys = {'8', -2, '2', -1, '6', -4, '4', -3};
        int[] expected = {2, 3, 2, 1, 2, 3, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            g.press(keys[i]);
            assertEquals(expected[i], sel(c));
        }
        // '5', -5 and -6 each open menu 1 at depth 1 with right label 589829, and -7 goes back; at
        // depth 0 the label is 589828 and -7 exits.
        for (int key : new int[] {'5', -5, -6}) {
            g.press(key);
            assertEquals(1, c.currentMenu);
            assertEquals(1, c.menuDepth);
            assertEquals(589829, c.rightKeyLabel);
            g.press(-7);                                     // BACK
            assertEquals(0, c.currentMenu);
            assertEquals(0, c.menuDepth);
        }
        assertEquals(589828, c.rightKeyLabel);
        g.onEventThread(() -> c.keyPressed(-7));             // EXIT
        assertTrue(c.finished);
        // Once finished is set, one run() with paused cleared must end the MIDlet: the bridge has
        // no context for it any more and canvasReady is false.
        g.onEventThread(() -> {
            c.paused = false;
            c.run();
        });
        assertNull(MIDletBridge.getMIDletContext(g.app));
        assertFalse(c.canvasReady);
    }

    @Test
    public void newGameStartsLevelOneBriefingWithFullHealthAndNoScore() throws Exception {
        // Once on NORMAL and once on HARD, one down press lower, giving difficulty 0 and 2; a
        // score left at 250 must be cleared, health set to 6 and briefing 325 opened for level
        // index 0.
        for (int hard = 0; hard < 2; hard++) {
            GameDriver g = menu();
            final GameCanvas c = g.canvas;
            g.onEventThread(() -> c.scoreValue = 0x250);     // left from an earlier run
            g.press('5');
            assertEquals(1, c.currentMenu);
            if (hard == 1) {
                g.press('8');
            }
            g.press('5');
            assertEquals(0x10000, c.stateFlags & 0x1f000);
            assertEquals(325, c.textIndex);
            assertEquals(0, c.levelIndex);
            assertEquals(hard * 2, c.difficulty);
            assertEquals(6, c.savedHealth);
            assertEquals(0, c.scoreValue);
        }
    }

    @Test
    public void continueResumesTheSavedLevelDifficultyScoreAndHealth() throws Exception {
        GameDriver g = new GameDriver();
        // Field by field: version 1, four scores, one int, level index 3, difficulty 2, score 420,
        // health 4, sound 1, a 5, hints 1 and rank 0.
        saveConfig(1, 0x5000, 0x4000, 0x3000, 0x1000, 0, 3, 2, 0x420, 4, 1, 5, 1, 0);   // level 4, hard
        GameCanvas c = restart(g);
        for (char k : "111".toCharArray()) {
            press(g, c, k);
        }
        assertEquals(4097, c.stateFlags);
        assertEquals(0, sel(c));                             // CONTINUE
        press(g, c, '5');
        assertEquals(0x10000, c.stateFlags & 0x1f000);
        assertEquals(3, c.levelIndex);
        // Saved level index 3 gives briefing 325 - 2 × 3 = 319.
        assertEquals(319, c.textIndex);
        assertEquals(2, c.difficulty);
        assertEquals(0x420, c.scoreValue);
        assertEquals(4, c.savedHealth);
    }

    @Test
    public void levelSelectReachesEachLevelAndTheEnding() throws Exception {
        GameDriver g = new GameDriver();
        GameCanvas c = g.canvas;
        g.type("#963#");
        // Each pass ends back on the main menu; level index n takes n down presses in the select,
        // and its briefing is 325 - 2n, e.g. 315 for index 5.
        for (int level = 0; level < 6; level++) {
            if (level > 1) {
                g.press('8');                                // past CONTINUE, enabled from level 2 on
            }
            g.press('5');                                    // NEW GAME: level select
            for (int i = 0; i < level; i++) {
                g.press('8');
            }
            g.type("55");                                    // the level, NORMAL
            assertEquals(325 - 2 * level, c.textIndex);
            playLevel(g);
            assertEquals(8192, c.stateFlags);
            assertEquals(2, c.subState);
            assertEquals(level, c.levelIndex);
            g.press(-7);                                     // PAUSE, then QUIT TO MENU
            g.type("8885");
            assertEquals(4097, c.stateFlags);
        }
        // Down and fire open the select, and six downs reach ENDING at index 6, which sets
        // isBonusRound and opens text 279, the same text level six's exit shows.
        g.type("85888888");                                  // NEW GAME, ENDING
        g.press('5');
        assertEquals(0x10000, c.stateFlags & 0x1f000);
        assertTrue(c.isBonusRound);
        assertEquals(279, c.textIndex);
    }

    @Test
    public void optionsMenuTogglesSoundAndHintsSavesThemAndTheyGateSoundAndHints() throws Exception {
        GameDriver g = menu();
        GameCanvas c = g.canvas;
        assertEquals(Sound.SOUND_PLAYING, c.sounds[0].getState());    // the menu tune
        g.type("85");                                        // OPTIONS
        // Four downs from 0 go to 1, 2, 3 and then, skipping disabled 4, to 5.
        g.type("8888");
        assertEquals(5, sel(c));                             // SOUND: ON
        // Choosing SOUND: ON turns sound off and swaps the pair: entry 5 at 22 becomes disabled
        // and entry 6 at 26 enabled, so the selection moves to 6, and field 10 of the record saves
        // soundOn as 0 or 1.
        g.press('5');
        assertFalse(c.soundOn);
        assertEquals(6, sel(c));
        assertEquals(0, c.menuEntries[2][22]);
        assertEquals(1, c.menuEntries[2][26]);
        assertEquals(0, config()[10]);
        assertEquals(Sound.SOUND_STOPPED, c.sounds[0].getState());
        g.press(-7);                                         // the main menu does not play its tune
        assertEquals(Sound.SOUND_STOPPED, c.sounds[0].getState());
        // Reopening OPTIONS keeps the selection at 6, so the next fire picks SOUND: OFF.
        g.press('5');
        g.press('5');                                        // SOUND: OFF
        assertTrue(c.soundOn);
        assertEquals(5, sel(c));
        assertEquals(1, c.menuEntries[2][22]);
        assertEquals(0, c.menuEntries[2][26]);
        assertEquals(1, config()[10]);
        assertEquals(Sound.SOUND_PLAYING, c.sounds[0].getState());
        // Up from 5 skips disabled 4 to HINTS: ON at 3; choosing it turns hints off, swaps entries
        // 3 and 4 at 14 and 18, and saves 0 in field 12.
        g.type("25");                                        // HINTS: ON
        assertFalse(c.hintsOn);
        assertEquals(4, sel(c));
        assertEquals(0, c.menuEntries[2][14]);
        assertEquals(1, c.menuEntries[2][18]);
        assertEquals(0, config()[12]);
        g.press(-7);
        g.type("255");                                       // NEW GAME, NORMAL
        playLevel(g);
        // With hints off, touching hint object 16 and then ammo object 80 must leave play running
        // with no box.
        touch(g, 16);
        assertEquals(2, c.subState);                         // no hint box
        touch(g, 80);
        assertTrue(c.spreadAmmo != Integer.MAX_VALUE);        // the ammo is taken, with no hint box
        assertEquals(2, c.subState);
    }

    @Test
    public void pauseMenuTogglesHintsAndSoundAndSavesThem() throws Exception {
        GameDriver g = menu();
        GameCanvas c = g.canvas;
        // '5' twice picks NEW GAME, then NORMAL.
        g.type("55");
        playLevel(g);
        g.press(-7);                                         // PAUSE
        assertEquals(4, c.currentMenu);
        // The pause menu holds the same ON/OFF pairs, hints at entries 1 and 2 (offsets 6 and 10)
        // and sound at 3 and 4 (14 and 18); choosing one moves the selection to its partner and
        // saves field 12 or 10.
        g.type("85");                                        // HINTS: ON
        assertFalse(c.hintsOn);
        assertEquals(2, sel(c));
        assertEquals(0, c.menuEntries[4][6]);
        assertEquals(1, c.menuEntries[4][10]);
        assertEquals(0, config()[12]);
        g.press('5');                                        // HINTS: OFF
        assertTrue(c.hintsOn);
        assertEquals(1, sel(c));
        assertEquals(1, config()[12]);
        // With hints on again entry 2 is disabled, so down from 1 skips to SOUND: ON at 3.
        g.type("85");                                        // SOUND: ON
        assertFalse(c.soundOn);
        assertEquals(4, sel(c));
        assertEquals(0, c.menuEntries[4][14]);
        assertEquals(1, c.menuEntries[4][18]);
        assertEquals(0, config()[10]);
        g.press(-7);                                         // BACK resumes
        assertEquals(8192, c.stateFlags);
        // Hints are back on, so touching object 16 in play must open the box.
        touch(g, 16);
        assertEquals(4, c.subState);                         // the hint box
    }

    @Test
    public void changedSettingsAndProgressAreSavedAndReadAtTheNextStart() throws Exception {
        GameDriver g = new GameDriver();
        g.type("#963#");
        g.type("58585");                                     // NEW GAME, LEVEL 2, HARD
        playLevel(g);
        // Starting the level saves at once: field 0 is 1, field 6 the level index 1 and field 7
        // the difficulty 2.
        int[] saved = config();
        assertEquals(1, saved[0]);
        assertEquals(1, saved[6]);
        assertEquals(2, saved[7]);
        g.press(-7);
        // The pause toggles save again, so the new canvas must read both settings off along with
        // the level, difficulty and scores of the earlier save.
        g.type("8585");                                      // PAUSE: hints off, sound off
        GameCanvas next = restart(g);
        assertEquals(1, next.savedLevel);
        assertEquals(2, next.savedDifficulty);
        assertFalse(next.soundOn);
        assertFalse(next.hintsOn);
        for (int i = 0; i < 4; i++) {
            assertEquals(saved[1 + i], next.highScores[i]);
        }
    }

    @Test
    public void configRecordRoundTripsAndAMissingOrOtherVersionRecordGivesDefaults() throws Exception {
        GameDriver g = new GameDriver();
        final GameCanvas c = g.canvas;
        g.onEventThread(() -> {
            // Each field gets a value other than its default, is saved, overwritten and read back
            // within one event-thread call while paused is set, so no frame runs in between.
            c.highScores = new int[] {0x9000, 0x800, 0x70, 6};
            c.unlockedLevels = 3;
            c.savedLevel = 5;
            c.savedDifficulty = 2;
            c.savedScore = 0x1234;
            c.savedHealth = 4;
            c.soundOn = false;
            c.hintsOn = false;
            c.scoreRank = 2;
            c.saveConfig();
            c.highScores = new int[4];
            c.savedLevel = c.savedDifficulty = c.savedScore = c.savedHealth = c.scoreRank = 0;
            c.soundOn = c.hintsOn = true;
            c.loadConfig();
        });
        assertEquals(1, config()[0]);
        assertEquals(0x9000, c.highScores[0]);
        assertEquals(6, c.highScores[3]);
        assertEquals(0, c.unlockedLevels);                      // read but not kept
        assertEquals(5, c.savedLevel);
        assertEquals(2, c.savedDifficulty);
        assertEquals(0x1234, c.savedScore);
        assertEquals(4, c.savedHealth);
        assertFalse(c.soundOn);
        assertFalse(c.hintsOn);
        assertEquals(2, c.scoreRank);

        // Field by field: version 1, scores 5000 down to 1000, five zeros, sound 1, a 5, hints 1
        // and rank -1.
        int[] defaults = {1, 0x5000, 0x4000, 0x3000, 0x1000, 0, 0, 0, 0, 0, 1, 5, 1, -1};
        // Three bad starts: no store, a store with no record, and a record whose first int is 2;
        // each must yield the defaults and rewrite the record with them, the health field aside.
        for (int missing = 0; missing < 3; missing++) {
            if (missing == 0) {
                RecordStore.deleteRecordStore("config");
            } else if (missing == 1) {
                RecordStore.deleteRecordStore("config");
                RecordStore.openRecordStore("config", true).closeRecordStore();
            } else {
                saveConfig(2, 0x9000, 0x800, 0x70, 6, 0, 5, 2, 0x1234, 4, 0, 5, 0, 2);
            }
            g.onEventThread(() -> {
                c.soundOn = c.hintsOn = false;
                c.loadConfig();
            });
            assertEquals(0x5000, c.highScores[0]);
            assertEquals(0x1000, c.highScores[3]);
            assertEquals(0, c.savedLevel);
            assertEquals(0, c.savedScore);
            assertTrue(c.soundOn);
            assertTrue(c.hintsOn);
            assertEquals(-1, c.scoreRank);
            int[] record = config();
            record[9] = 0;                                   // the health has no default
            assertEquals(java.util.Arrays.toString(defaults), java.util.Arrays.toString(record));
        }
    }

    @Test
    public void selectionSkipsDisabledEntriesBothWaysAndWrapsAround() throws Exception {
        GameDriver g = menu();
        GameCanvas c = g.canvas;
        // Up from NEW GAME skips disabled CONTINUE and wraps to the last entry, 3; down from 3
        // wraps to 0 and skips on to 1.
        g.press('2');
        assertEquals(3, sel(c));                             // up from NEW GAME past CONTINUE
        g.press('8');
        assertEquals(1, sel(c));
        g.type("85");                                        // OPTIONS: entries 4 and 6 are disabled
        assertEquals(0, sel(c));
        // From 0, up wraps to disabled 6 and lands on 5, up again skips 4 to 3, down skips 4 to 5,
        // and down skips 6 and wraps to 0.
        int[] keys = {'2', '2', '8', '8'};
        int[] expected = {5, 3, 5, 0};
        for (int i = 0; i < keys.length; i++) {
            g.press(keys[i]);
            assertEquals(expected[i], sel(c));
        }
    }
}
