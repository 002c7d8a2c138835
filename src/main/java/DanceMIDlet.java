/*
 * Creates the Layout canvas on the first startApp only, and makes it current on every start or
 * resume. exit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DanceMIDlet extends MIDlet {
    public Layout layout = null;

    protected void startApp() {
        if (this.layout == null) {
            this.layout = new Layout(this);
        }
        Display.getDisplay(this).setCurrent(this.layout);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
