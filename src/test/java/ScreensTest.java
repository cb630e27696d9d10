/*
 * Checks the text screens, the high score screen, the MIDlet lifecycle, text wrapping and state
 * changes by driving the canvas from the main menu and reading fields, the driver's screen or the
 * back buffer. Its helpers find the scroll bar thumb, render a string off-screen and slide it down
 * the screen until all its ink matches, find the leftmost ink of a text row, measure a line the
 * way the wrap does, and read a data word's reference count. The wrap test feeds marked-up bytes
 * straight into datData and calls wrapText twice, first to count lines and then to fill the arrays
 * it sized, before drawing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** J9, J10 and J32: text screens, high scores, lifecycle; text wrapping and the screen states. */
public class ScreensTest {

    /** Top of the scroll bar's white thumb. */
    static int thumb(GameDriver g) {
        // Starts below the top of the screen and scans the column 3 px from the right edge for the
        // first white pixel.
        int y = 32;
        while (g.pixel(g.canvas.screenWidth - 3, y) != 0xffffff) {
            y++;
        }
        return y;
    }

    static int[] rgb(Image img) {
        int[] p = new int[img.getWidth() * img.getHeight()];
        img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return p;
    }

    /** First y at or below from where s, centred, appears on the screen in the colour c. */
    static int find(GameDriver g, String s, int color, int from) {
        Font f = g.canvas.textFont.font;
        int w = f.stringWidth(s);
        int h = f.getHeight();
        Image img = Image.createImage(w, h);
        Graphics gr = img.getGraphics();
        gr.setColor(0);
        gr.fillRect(0, 0, w, h);
        gr.setFont(f);
        gr.setColor(color);
        gr.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] ink = rgb(img);
        int[] screen = rgb(g.screen);
        int sw = g.screen.getWidth();
        // The string is assumed centred, so its left edge is half its width left of the screen's
        // middle.
        int x0 = sw / 2 - (w >> 1);
        for (int y = from; y + h <= g.screen.getHeight(); y++) {
            boolean match = true;
            for (int i = 0; i < ink.length && match; i++) {
                // Only pixels drawn in the colour must match; background pixels of the glyph box
                // are ignored.
                match = (ink[i] & 0xffffff) != color || (screen[(y + i / w) * sw + x0 + i % w] & 0xffffff) == color;
            }
            if (match) {
                return y;
            }
        }
        return -1;
    }

    /** Leftmost x of a row band of the back buffer with a pixel of the colour (-1: any ink), or -1. */
    static int left(GameCanvas c, int row, int color) {
        int[] p = rgb(c.backBuffer);
        int w = c.backBuffer.getWidth();
        for (int x = 0; x < c.screenWidth; x++) {
            for (int y = row * c.lineHeight; y < (row + 1) * c.lineHeight; y++) {
                // Scans column by column, so the first hit is the leftmost; a colour of -1 accepts
                // any pixel that is not black.
                if ((p[y * w + x] & 0xffffff) == color || color < 0 && (p[y * w + x] & 0xffffff) != 0) {
                    return x;
                }
            }
        }
        return -1;
    }

    /** Width of a line as wrapText adds it up: word by word, each with its space. */
    static int width(GameCanvas c, String s) {
        int w = 0;
        for (String word : s.split(" ")) {
            // Each word is measured with its trailing space, so a line's width includes a final
            // space.
            w += c.textFont.getTextWidth(word + " ", 0, word.length() + 1);
        }
        return w;
    }

    static int refs(GameCanvas c, int word) {
        // The low 16 bits of a data word hold how many users still hold that entry.
        return c.dataWords[word] & 0xffff;
    }

    @Test
    public void textScreensShowWrappedTextThatScrollsAndCloses() throws Exception {
        GameDriver g = MenuTest.menu();
        GameCanvas c = g.canvas;
        // "855" opens OPTIONS, then HELP.
        g.type("855");                                       // OPTIONS, HELP
        assertEquals(309, c.textIndex);
        assertFalse(c.autoScroll);
        // The text is longer than one view, so it can scroll.
        assertTrue(c.textLineCount > c.viewHeight / c.lineHeight);
        for (int i = 0; i < c.textLineCount; i++) {
            String line = c.textLines[i];
            assertTrue(width(c, line) < c.screenWidth - 2 * c.textX);
            assertEquals(line.toUpperCase(), line);
        }
        // A pixel of the scroll bar shows in red.
        assertEquals(0xff0000, g.pixel(c.screenWidth - 4, 100));
        int top = thumb(g);
        g.hold('8', 1000);
        int row = c.curRow;
        assertTrue(row > 2);
        assertTrue(thumb(g) > top);
        g.wait(500);
        // The row must not move once the key is released.
        assertEquals(row, c.curRow);                         // stops on release
        g.hold('2', 3000);
        assertEquals(0, c.curRow);
        assertEquals(top, thumb(g));
        g.press(-7);                                         // BACK
        assertFalse(c.isScrolling);
        assertEquals(589825, c.leftKeyLabel);
        assertEquals(589829, c.rightKeyLabel);
        g.type("85");                                        // ABOUT
        assertEquals(327, c.textIndex);
        String version = "VER." + g.app.getAppProperty("MIDlet-Version");
        // The last line of ABOUT is "VER." followed by the MIDlet-Version property.
        assertEquals(version, c.textLines[c.textLineCount - 1]);
        g.press(-7);
        g.press(-7);
        g.type("85");                                        // CREDITS
        assertEquals(329, c.textIndex);
        assertTrue(c.autoScroll);
        int start = c.curRow;
        for (int i = 0; i < 600 && c.isScrolling; i++) {
            g.step(100);
        }
        // Credits scroll by themselves from a row above the text to one past its last line, then
        // stop.
        assertTrue(start < 0 && c.curRow >= c.textLineCount);
        assertFalse(c.isScrolling);
        assertEquals(4097, c.stateFlags);
        assertEquals(589828, c.rightKeyLabel);
    }

    @Test
    public void highScoresShowTheFourSavedScoresUntilBack() throws Exception {
        GameDriver g = MenuTest.menu();
        GameCanvas c = g.canvas;
        g.type("85885");                                     // OPTIONS, HIGH SCORES
        assertTrue(c.showingStats);
        assertEquals(0, c.leftKeyLabel);
        assertEquals(589829, c.rightKeyLabel);
        int[] saved = MenuTest.config();
        int y = 0;
        for (int i = 1; i <= 4; i++) {
            // Scores are stored in BCD, so the hex string gives the decimal digits: 0x1250 shows
            // as "1250".
            y = find(g, Integer.toHexString(saved[i]), c.highlightColor, y);     // BCD
            assertTrue(y > 0);
            // Each next score must be at least one line below the previous.
            y += c.lineHeight;
        }
        g.press('5');
        assertTrue(c.showingStats);
        g.press(-7);
        assertFalse(c.showingStats);
        assertEquals(2, c.currentMenu);
        assertEquals(589825, c.leftKeyLabel);
    }

    @Test
    public void pauseAppStopsSoundAndTheLoopAndStartAppGoesOn() throws Exception {
        final GameDriver g = MenuTest.menu();
        final GameCanvas c = g.canvas;
        assertEquals(Sound.SOUND_PLAYING, c.sounds[0].getState());
        g.onEventThread(() -> {
            // Clears paused so pauseApp meets a running loop.
            c.paused = false;                                // the loop is running
            g.app.pauseApp();
        });
        assertEquals(Sound.SOUND_STOPPED, c.sounds[0].getState());
        int frame = c.frame;
        Thread.sleep(50);
        g.onEventThread(c::run);
        // While paused, run does not advance the frame count.
        assertEquals(frame, c.frame);
        g.onEventThread(g.app::startApp);
        Thread.sleep(100);
        assertTrue(c.frame > frame);                         // the frame loop runs by itself again
        // Pauses again so the loop does not keep running after the test.
        g.onEventThread(() -> c.paused = true);
    }

    @Test
    public void destroyAppShutsDownAndReleases() throws Exception {
        final GameDriver g = MenuTest.menu();
        final GameCanvas c = g.canvas;
        g.onEventThread(() -> g.app.destroyApp(true));
        assertTrue(c.paused);
        assertFalse(c.canvasReady);
        assertNull(c.menuEntries);
        assertNull(c.leftKeyImage);
        assertNull(c.dataWords);
    }

    @Test
    public void wrapTextBreaksAtTheViewWidthAndDrawLinesFollowsTheControlCodes() throws Exception {
        GameDriver g = MenuTest.menu();
        final GameCanvas c = g.canvas;
        int fit = c.screenWidth - 2 * c.textX;
        String is = "iiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiii";
        String pair = null;                                  // two words wider than the view with its margins
        // Tries lengths a and b from 1 until two words of upper-case I's, with their spaces, reach
        // the view width but overrun it by less than one margin.
        for (int a = 1; pair == null && a < 38; a++) {
            for (int b = 1; pair == null && b < 38; b++) {
                String wa = is.substring(0, a).toUpperCase() + " ";
                String wb = is.substring(0, b).toUpperCase() + " ";
                int w = width(c, wa) + width(c, wb);
                pair = w >= fit && w < fit + c.textX ? is.substring(0, a) + " " + is.substring(0, b) : null;
            }
        }
        final String words = pair + " these words keep going until the line is too wide for the screen";
        String markup = "{title}" + words + "|next~after|^centred|@";
        final byte[] text = new byte[markup.length()];
        for (int i = 0; i < text.length; i++) {
            int code = "{}|~^@".indexOf(markup.charAt(i));
            // Each markup character is mapped to a control byte: { -7, } -6, | -8, ~ -5, ^ -1, @
            // -9.
            text[i] = code < 0 ? (byte) markup.charAt(i) : new byte[] {-7, -6, -8, -5, -1, -9}[code];
        }
        g.onEventThread(() -> {
            c.datData[3] = text;
            c.textRow = 3;
            c.textPos = 0;
            c.textEnd = text.length;
            // The first call only counts lines, so the arrays can be sized before the second call
            // fills them.
            c.textLineCount = c.wrapText(true);
            c.textLines = new String[c.textLineCount];
            c.lineStyles = new int[c.textLineCount];
            c.wrapText(false);
            c.drawLines(0, 0, c.textLineCount);
        });
        String[] lines = c.textLines;
        assertEquals("TITLE ", lines[0]);
        StringBuilder joined = new StringBuilder();
        int n = 1;
        for (; !lines[n].equals("NEXT "); n++) {
            int w = width(c, lines[n]);
            assertTrue("line " + n + " is " + w + " px wide, the view " + fit, w < fit);
            if (!lines[n + 1].equals("NEXT ")) {
                // Each line is as full as it can be: the next line's first word would have pushed
                // it to the view width.
                assertTrue(w + width(c, lines[n + 1].substring(0, lines[n + 1].indexOf(' ') + 1)) >= fit);
            }
            joined.append(lines[n]);
        }
        assertTrue(n > 2);
        assertEquals(words.toUpperCase() + " ", joined.toString());
        String[] rest = {"NEXT ", "", "AFTER ", "CENTRED ", "VER." + g.app.getAppProperty("MIDlet-Version")};
        String[] got = new String[rest.length];
        System.arraycopy(lines, n, got, 0, rest.length);
        assertArrayEquals(rest, got);
        assertEquals(n + rest.length, c.textLineCount);
        assertArrayEquals(new int[] {1, 0, 0, 2, 2}, new int[] {c.lineStyles[0], c.lineStyles[1],
            c.lineStyles[n], c.lineStyles[n + 3], c.lineStyles[n + 4]});
        assertTrue(left(c, 0, c.highlightColor) >= 0);
        // Row 0 is drawn only in the highlight colour.
        assertEquals(-1, left(c, 0, c.textColor));
        assertEquals(-1, left(c, 1, c.highlightColor));
        int x = left(c, 1, -1);
        // Body text starts within 2 px of the left margin.
        assertTrue(x >= c.textX && x <= c.textX + 2);
        int w = width(c, lines[n + 3]);
        x = left(c, n + 3, -1);
        // A centred line starts half its width left of the middle of the screen shifted by half a
        // margin.
        assertTrue(Math.abs(x - (c.screenWidth / 2 + c.textX / 2 - w / 2)) <= 2);
    }

    @Test
    public void stateChangesPairTheirLeaveWithTheirEnterAndTheLoadingOverlayLastsOnePaint() throws Exception {
        final GameDriver g = new GameDriver();
        final GameCanvas c = g.canvas;
        // The high half of word 18 indexes the image entry used by frame set 16.
        int sprites = c.dataWords[18] >>> 16;                // the image entry of frame set 16
        int dat = c.dataWords[346] & 0xffff;                 // the file entry of the menus, blob 345
        assertEquals(2, refs(c, sprites));                   // opening: frame sets 6 and 2
        assertEquals(0, refs(c, dat));
        final int[] seen = new int[4];
        g.onEventThread(() -> {
            try {
                for (int i = 0; i < 3; i++) {
                    // Three '1' presses set the 0x8000 flag alongside 4097.
                    c.keyPressed('1');
                }
                seen[0] = c.stateFlags;
                c.tick(50);
                seen[1] = c.stateFlags;
                c.keyPressed('8');
                seen[2] = c.menuSelection[0];
                c.paint(g.screen.getGraphics());
                // 0x8000 survives a tick on its own and is cleared only once a paint has happened.
                c.tick(50);
                seen[3] = c.stateFlags;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertArrayEquals(new int[] {4097 | 0x8000, 4097 | 0x8000, 1, 4097}, seen);
        assertEquals(1, refs(c, sprites));                   // logo 16
        assertEquals(1, refs(c, dat));                       // the menus
        g.type("55");                                        // NEW GAME, NORMAL: the briefing
        assertNull(c.menuEntries);
        // Entering the briefing drops the menu images and sprites; the data file then holds the
        // briefing's text.
        assertEquals(0, refs(c, sprites));
        assertEquals(1, refs(c, dat));                       // its text
        MenuTest.playLevel(g);
        assertEquals(0, refs(c, dat));
        g.press(-7);                                         // PAUSE
        assertEquals(4104, c.stateFlags);
        g.onEventThread(() -> {
            try {
                c.changeState(0x4000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Calling changeState directly still builds the menu entries.
        assertNotNull(c.menuEntries);                           // not left through leaveState
    }
}
