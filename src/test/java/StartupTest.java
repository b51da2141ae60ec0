import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start-up as MicroEmulator runs it, with the MIDlet's own loop: countdown 24, loading bar 1, then
 * the splash 2; and the loop's ticks.
 */
public class StartupTest {
    @Test
    public void startsThroughCountdownAndLoadingToSplash() throws Exception {
        DCTuxedo app = Game.launch();
        StringBuffer seen = new StringBuffer();
        int last = -1;
        for (int i = 0; i < 5000 && last != 2; i++) {
            // Screen 0 is only the value before the first tick.
            if (DCTuxedo.screen != last && DCTuxedo.screen != 0) {
                last = DCTuxedo.screen;
                seen.append(last).append(' ');
            }
            Thread.sleep(1);
        }
        assertEquals("24 1 2 ", seen.toString());
        // The loop hands each tick its elapsed ms, which menus take as their time.
        long before = DCTuxedo.lastTime;
        Thread.sleep(200);
        assertTrue(DCTuxedo.lastTime > before);
        int tick = app.getTickTime();
        assertTrue("tick " + tick, tick >= 20 && tick < 200);
        // The "more games" overlay's keys set redirected, which ends the loop.
        app.redirected = true;
        Thread.sleep(200);
        long stopped = DCTuxedo.lastTime;
        Thread.sleep(200);
        assertEquals(stopped, DCTuxedo.lastTime);
    }
}
