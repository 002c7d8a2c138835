/*
 * Base for background tasks tied to a screen id. Subclasses supply the lifecycle, render and input
 * callbacks plus two task bodies. startWithMode0 and startWithMode1 clear finished, pick a mode,
 * call app.prepareTask and start a thread; run then calls runTask for mode 0 and runAlternateTask
 * for any other mode.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameTask implements Runnable {
    public boolean finished = false;
    public boolean active = true;
    public Layout app;
    public final int screenId;
    private int mode = -1;

    public GameTask(Layout app, int screenId) {
        this.app = app;
        this.screenId = screenId;
    }

    public abstract void onTick(long time);

    public abstract void render(Graphics g);

    public abstract void onEnter();

    public abstract void onExit();

    public abstract void onPause();

    public abstract void onInput(int key);

    public abstract void runTask();

    public abstract void runAlternateTask();

    public final void startWithMode1() {
        finished = false;
        mode = 1;
        app.prepareTask();
        (new Thread(this)).start();
    }

    public final void startWithMode0() {
        finished = false;
        mode = 0;
        app.prepareTask();
        (new Thread(this)).start();
    }

    public void run() {
        app.taskIdle = false;

        try {
            if (mode == 0) {
                runTask();
            } else {
                runAlternateTask();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Throwable is caught above, so finished and taskIdle are set again even when the task
        // body throws.
        finished = true;
        app.taskIdle = true;
    }
}
