/*
 * Tests drive a GameDriver through start-up and the opening: one checks the loaded data and
 * default settings, one lets the phases run out on time, and one skips them with key presses; each
 * asserts on the canvas's fields and on screen pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1 start and J2 opening. */
public class StartTest {
    @Test
    public void startLoadsDataSoundsAndSettingsAndShowsTheOpening() throws Exception {
        GameDriver g = new GameDriver();
        GameCanvas c = g.canvas;
        assertTrue(c.dataWords.length > 1000);
        assertNotNull(c.sounds[0]);
        assertTrue(c.soundOn && c.hintsOn);           // sound and hints on by default
        assertEquals(0x4000, c.stateFlags);
        g.step(50);
        assertEquals(0xcc0000, g.pixel(1, 1));               // phase 0: the red screen
    }

    @Test
    public void openingRunsItsPhasesThenOpensTheMainMenu() throws Exception {
        GameDriver g = new GameDriver();
        // The first 2600 ms wait reaches step 1 and the second reaches step 3; after 5200 ms more
        // the flags read 4097 and menu 0 is open.
        g.wait(2600);
        assertEquals(1, g.canvas.stateStep);                 // white screen with sprite 2
        assertEquals(0xffffff, g.pixel(1, 1));
        g.wait(2600);
        assertEquals(3, g.canvas.stateStep);                 // star field, ticker 12 and logo 16
        assertEquals(16, g.canvas.logoIndex);
        g.wait(5200);
        assertEquals(4097, g.canvas.stateFlags);
        assertEquals(0, g.canvas.currentMenu);
    }

    @Test
    public void aWrongKeySkipsAPhaseAndFromPhaseTwoOpensTheMenu() throws Exception {
        GameDriver g = new GameDriver();
        g.press('1');
        assertEquals(1, g.canvas.stateStep);
        assertEquals(0x4000, g.canvas.stateFlags);
        // The first press moves to phase 2, and the second, from phase two, opens the menu.
        g.type("11");
        assertEquals(4097, g.canvas.stateFlags);
    }
}
