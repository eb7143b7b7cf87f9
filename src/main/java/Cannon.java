/*
 * MIDlet entry point: it builds one CannonCanvas up front and, on each startApp, resets the
 * canvas's shared static gameState to the logo state before showing it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Cannon extends MIDlet {
    private CannonCanvas canvas;
    private Display display = Display.getDisplay(this);

    public Cannon() {
        canvas = new CannonCanvas();
    }

    public void startApp() {
        CannonCanvas.gameState = CannonCanvas.STATE_LOGO;
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
