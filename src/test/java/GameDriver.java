import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts AppMain in MicroEmulator's Headless host, in this JVM, and drives its canvas on the
 * host's event thread as the frame loop does, with the clock in the test's hands.
 */
final class GameDriver {
    final AppMain app;
    final GameCanvas canvas;
    final Image screen;

    GameDriver() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppMain"});
        app = (AppMain) MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(app);
        for (int i = 0; i < 500 && !(display.getCurrent() instanceof GameCanvas); i++) {
            Thread.sleep(10);
        }
        canvas = (GameCanvas) display.getCurrent();
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // The test owns the clock from here: run() does nothing while paused is set.
        onEventThread(new Runnable() {
            public void run() {
                canvas.paused = true;
            }
        });
    }

    /** Runs r on the host's event thread, where the game's own calls run, and waits for it. */
    void onEventThread(final Runnable r) {
        final Throwable[] failure = new Throwable[1];
        final Object done = new Object();
        final boolean[] finished = new boolean[1];
        Display.getDisplay(app).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                synchronized (done) {
                    finished[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!finished[0]) {
                try {
                    done.wait(10000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    /** One pass of the frame loop, run() then paint, with ms (at most 200) since the last. */
    void step(final int ms) {
        onEventThread(new Runnable() {
            public void run() {
                canvas.lastTickTime = System.currentTimeMillis() - ms;
                canvas.paused = false;
                canvas.run();
                canvas.paused = true;
                canvas.paint(screen.getGraphics());
            }
        });
    }

    /** Lets ms of game time pass in steps of 50. */
    void wait(int ms) {
        for (; ms > 0; ms -= 50) {
            step(Math.min(ms, 50));
        }
    }

    void press(final int keyCode) {
        onEventThread(new Runnable() {
            public void run() {
                canvas.keyPressed(keyCode);
            }
        });
        step(20);
        onEventThread(new Runnable() {
            public void run() {
                canvas.keyReleased(keyCode);
            }
        });
        step(20);
    }

    /** Presses the keys of a string, e.g. "#963#" or "5". */
    void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Holds a key down for ms of game time. */
    void hold(final int keyCode, int ms) {
        onEventThread(new Runnable() {
            public void run() {
                canvas.keyPressed(keyCode);
            }
        });
        wait(ms);
        onEventThread(new Runnable() {
            public void run() {
                canvas.keyReleased(keyCode);
            }
        });
        step(20);
    }

    /** What the game prints on standard error, where its printStackTrace goes, while r runs. */
    static String printed(Runnable r) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            r.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    /** The first live actor of this type, or null. */
    static Actor find(int type) {
        for (int i = 0; i < GameCanvas.actors.length && GameCanvas.actors[i] != null; i++) {
            if (GameCanvas.actors[i].alive && GameCanvas.actors[i].type == type) {
                return GameCanvas.actors[i];
            }
        }
        return null;
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
