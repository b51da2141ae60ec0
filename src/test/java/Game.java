import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test harness: starts DCTuxedo the way MicroEmulator does, headless on a 240x320 screen, then
 * stops its loop thread so that a test runs the ticks itself. Each test class runs in a JVM of its
 * own (see the pom), so each starts from a fresh game with an empty record store.
 */
public class Game {
    static DCTuxedo app;

    /**
     * Starts the MIDlet with its own loop running, as MicroEmulator's headless launcher does.
     */
    static DCTuxedo launch() {
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory",
                "--resizableDevice", "240", "320", "DCTuxedo"});
        return (DCTuxedo) GameCanvas2.app;
    }

    static DCTuxedo start() {
        if (app == null) {
            app = launch();
            app.destroyApp(false);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        return app;
    }

    /**
     * Runs n ticks through the loop's own tick, each ms after the one before.
     */
    static void tick(int n, int ms) {
        for (int i = 0; i < n; i++) {
            DCTuxedo.lastTime = System.currentTimeMillis() - ms;
            app.tick();
        }
    }

    /**
     * Ticks 30 ms at a time until DCTuxedo.screen is the given one, at most 2000 ticks.
     */
    static void until(int screen) {
        for (int i = 0; i < 2000 && DCTuxedo.screen != screen; i++)
            tick(1, 30);
        if (DCTuxedo.screen != screen)
            throw new AssertionError("screen " + DCTuxedo.screen + " instead of " + screen);
    }

    /**
     * Starts the game and waits on the main menu (screen 0, panel 2).
     */
    static DCTuxedo toMainMenu() {
        start();
        until(2);
        press('5');
        until(0);
        tick(5, 30);
        return app;
    }

    /**
     * A press and release of a key code as the device sends it: '5' fire, '2' '8' '4' '6' arrows,
     * -6 and -7 the left and right soft keys.
     */
    static void press(int code) {
        GameScreen.instance.keyPressed(code);
        GameScreen.instance.keyReleased(code);
        tick(1, 30);
    }

    /**
     * Holds a key over one tick, as a player's press does, then lets it go.
     */
    static void hold(int code) {
        GameScreen.instance.keyPressed(code);
        tick(1, 30);
        GameScreen.instance.keyReleased(code);
        tick(1, 30);
    }

    /**
     * A private field's value: a static one when owner is a class, such as DCTuxedo's panels.
     */
    static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static int activePanel() throws Exception {
        return ((Integer) field(DCTuxedo.class, "activePanel")).intValue();
    }

    static Menu panel(int i) throws Exception {
        return ((Menu[]) field(DCTuxedo.class, "panels"))[i];
    }
}
