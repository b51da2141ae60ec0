import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base and game loop. The first startApp shows GameScreen and starts the loop thread;
 * later calls are a resume. Each tick runs updateScreen with the ms since the last one, then
 * repaints. Keys arrive on the UI thread through sendKey and never run at the same time as a tick.
 */
public abstract class GameCanvas2 extends MIDlet implements Runnable {
    /**
     * The one running MIDlet.
     */
    public static GameCanvas2 app;
    /**
     * Set by the "more games" overlays: the loop ends and the MIDlet is destroyed.
     */
    public volatile boolean redirected;
    private Thread loop;
    /**
     * Milliseconds of the tick now running, which menus take as their elapsed time.
     */
    private int tickTime;

    public GameCanvas2() {
        app = this;
    }

    public static GameCanvas2 getInstance() {
        return app;
    }

    /**
     * Run before resources and records are read: they are read through GameScreen's class, so the
     * screen must exist, even before startApp.
     */
    public static void prepare() {
        if (GameScreen.instance == null)
            GameScreen.setMidlet(app);
    }

    /**
     * Makes the screen the one shown.
     */
    public static void attach(GameScreen screen) {
        Display.getDisplay(app).setCurrent(screen);
    }

    /**
     * Reading the canvas key states clears the keys it latched since the last read.
     */
    public static void clearKeys() {
        if (GameScreen.instance != null)
            GameScreen.instance.getKeyStates();
    }

    /**
     * The elapsed ms of the tick now running: 30 during a 30 ms tick.
     */
    public int getTickTime() {
        return tickTime;
    }

    public void startApp() {
        if (loop == null) {
            GameScreen.setMidlet(this);
            // Strings first: the countdown registers the soft keys, which read them.
            GameScreen.initStrings();
            // Shows the screen and marks its first showNotify as already handled.
            GameScreen.setMidletActive(true);
            onVisibility(2);
            markStarted();
            loop = new Thread(this);
            loop.start();
        } else {
            GameScreen.setMidletActive(true);
            synchronized (this) {
                onVisibility(1);
            }
        }
    }

    public void pauseApp() {
        GameScreen.setMidletActive(false);
        synchronized (this) {
            onVisibility(0);
        }
    }

    public void destroyApp(boolean unconditional) {
        loop = null;
    }

    public void sendKey(int code, int type) {
        synchronized (this) {
            handleKey(code, type);
        }
    }

    /**
     * About 30 ticks a second. Painting happens outside the lock, since it runs on the UI thread.
     */
    public void run() {
        Thread self = Thread.currentThread();
        while (loop == self && !redirected) {
            long start = System.currentTimeMillis();
            tick();
            long rest = 33 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException exception) {}
        }
        if (redirected)
            notifyDestroyed();
    }

    /**
     * One tick: the update, under the lock, with the ms since the last tick, then a repaint.
     */
    void tick() {
        synchronized (this) {
            tickTime = (int)(System.currentTimeMillis() - DCTuxedo.lastTime);
            markStarted();
            updateScreen(tickTime);
        }
        GameScreen.repaintNow();
    }

    /**
     * Drawn over the soft keys. This game draws nothing there; the hook is kept for the screen's
     * paint order.
     */
    public void paintOverlay(Graphics graphics) {}

    public abstract void handleKey(int keyCode, int keyType);

    public abstract void updateScreen(int delta);

    public abstract void paintScreen(Graphics graphics);

    public abstract void onVisibility(int state);

    public abstract void markStarted();
}
