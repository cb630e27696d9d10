/*
 * MIDlet entry point that forwards the start, pause and destroy callbacks to one GameCanvas, and
 * ends the app if starting it throws.
 */
import javax.microedition.midlet.MIDlet;

public class AppMain extends MIDlet
{
    /**
     * Created once with this MIDlet when the instance is built, before any callback runs.
     */
    private GameCanvas controller = new GameCanvas(this);

    protected final void destroyApp(boolean unconditional) {
        this.controller.shutdown();
    }

    protected final void pauseApp() {
        controller.hideNotify();
    }

    protected final void startApp() {
        // Any failure during startup ends the MIDlet.
        try {
            this.controller.start();
        } catch (Error e) {
            notifyDestroyed();
        } catch (Exception e2) {
            notifyDestroyed();
        }
    }
}
