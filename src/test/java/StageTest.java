/*
 * Drives the dive stage through the real game loop with Game's key and tick helpers, then checks
 * StageScreen's static fields and DCTuxedo's coins, level states and scores. toBriefing starts the
 * app if needed, and enter loads stage 1001 for level 1 at a chosen state. The tests assume these
 * modes: 1 play, 2 failed, 4 result, 5 briefing and 6 info page. The final test calls the stage's
 * rule methods directly, with no game running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The dive, stage 1001, on kind-1 level 1 of the placeholder map: briefing, info page, play, result,
 * failure, pause, replay and the cheat; then its rules.
 */
public class StageTest {
    /** From the main menu into level 1's briefing (mode 5), with the level at the given state. */
    static void toBriefing(int state) {
        if (Game.app == null)
            Game.toMainMenu();
        enter(state);
    }

    static void enter(int state) {
        DCTuxedo.currentLevel = 1;
        DCTuxedo.levelStates[1] = (byte) state;
        DCTuxedo.startLoading(1001);
        Game.tick(1, 30);
        Game.until(1001);
        assertEquals(5, StageScreen.mode);
    }

    /** Dives with a bear held under the penguin until n bears are hit. */
    static void hit(int n) {
        // The mode check ends the loop once play stops, for example when time runs out, so the
        // loop cannot keep pressing forever.
        while (StageScreen.hits < n && StageScreen.mode == 1) {
            StageScreen.bearSpeed[0] = 0;
            // On each pass bear 0 is frozen at the penguin's x plus MARGIN * 1000, so the dive
            // pressed next lands on it.
            StageScreen.bearX[0] = StageScreen.penguinX + StageScreen.MARGIN * 1000;
            Game.hold('5');
            Game.tick(10, 60);
        }
    }

    @Test
    public void briefingInfoPlayWinPaysCoinsAndScore() {
        toBriefing(1);
        int coins = DCTuxedo.coins;
        Game.press(-7);
        assertEquals(6, StageScreen.mode);
        Game.press(-7);
        assertEquals(5, StageScreen.mode);
        Game.press(-6);
        assertEquals(1, StageScreen.mode);
        // Four hits past the goal. If goal is 5, that makes 9 hits, a score of 45 and the 3 coins
        // that computeCoins(9, 60, 5) gives in rules.
        hit(StageScreen.goal + 4);
        Game.tick(1, 30);
        assertEquals(4, StageScreen.mode);
        Game.hold('5');
        assertEquals(coins + 3, DCTuxedo.coins);
        assertEquals(4, DCTuxedo.levelStates[1]);
        assertEquals(5 * (StageScreen.goal + 4), DCTuxedo.levelScores[1]);
    }

    @Test
    public void timeOutFailsThenRetryAndMap() {
        toBriefing(1);
        Game.hold('5');
        StageScreen.timeLeft = 30;
        Game.tick(2, 30);
        assertEquals(2, StageScreen.mode);
        Game.press(-6);
        assertEquals(1, StageScreen.mode);
        // Retry restarts the clock well above the 30 ms left, so the second time-out needs
        // timeLeft set again.
        assertTrue(StageScreen.timeLeft > 50000);
        StageScreen.timeLeft = 30;
        Game.tick(2, 30);
        Game.press(-7);
        Game.until(13);
        assertEquals(1, DCTuxedo.levelStates[1]);
    }

    @Test
    public void pauseResumeRetryQuit() throws Exception {
        toBriefing(1);
        Game.hold('5');
        Game.press(-7);
        Game.until(0);
        Game.hold('5');
        Game.until(1001);
        assertEquals(1, StageScreen.mode);
        Game.press(-7);
        Game.until(0);
        // Music switched in the pause menu, then retry: the setting is saved on the way.
        for (int i = 0; i < 2; i++)
            Game.hold('8');
        Game.hold('5');
        Game.hold('8');
        Game.hold('5');
        Game.tick(5, 30);
        assertEquals(GameScreen.getMusicMode(), GameScreen.readRecord("s2")[3]);
        Game.press(-6);
        Game.until(1001);
        assertEquals(5, StageScreen.mode);
        Game.hold('5');
        Game.press(-7);
        Game.until(0);
        Game.press(-7);
        Game.tick(5, 30);
        Game.press(-6);
        Game.tick(5, 30);
        assertEquals(0, DCTuxedo.screen);
        // activePanel is private, so it is read by reflection; quitting from the pause menu must
        // land on screen 0 with panel 2.
        java.lang.reflect.Field panel = DCTuxedo.class.getDeclaredField("activePanel");
        panel.setAccessible(true);
        assertEquals(2, panel.getInt(null));
    }

    @Test
    public void replayPaysOnlyTheImprovementAndCheatCompletes() {
        // The level starts at state 3, and this time only the goal is reached, so the win pays no
        // coins and the state stays at 3.
        toBriefing(3);
        int coins = DCTuxedo.coins;
        Game.hold('5');
        hit(StageScreen.goal);
        StageScreen.timeLeft = 30;
        Game.tick(2, 30);
        Game.hold('5');
        assertEquals(coins, DCTuxedo.coins);
        assertEquals(3, DCTuxedo.levelStates[1]);
        Game.until(13);
        enter(1);
        // The '*' key works only with cheatEntered set; it ends the dive as won with exactly goal
        // hits, which here moves the state from 1 to 2.
        DCTuxedo.cheatEntered = true;
        Game.press('*');
        Game.tick(1, 30);
        assertEquals(4, StageScreen.mode);
        assertEquals(StageScreen.goal, World.getDiveHits());
        Game.hold('5');
        assertEquals(2, DCTuxedo.levelStates[1]);
    }

    @Test
    public void rules() {
        // With 60 and 5 fixed, 4 hits give 0 coins, 5 or 6 give 1, 7 gives 2 and 9 give 3.
        assertEquals(0, World.computeCoins(4, 60, 5));
        assertEquals(1, World.computeCoins(5, 60, 5));
        assertEquals(1, World.computeCoins(6, 60, 5));
        assertEquals(2, World.computeCoins(7, 60, 5));
        assertEquals(3, World.computeCoins(9, 60, 5));
        assertEquals(2, World.computeCoinsAdded(9, 60, 5, 1, true));
        assertEquals(0, World.computeCoinsAdded(5, 60, 5, 2, true));
        // wrap keeps a position within 0 to 240000: 239000 + 60 * 100 = 245000 comes back as 5000,
        // and 0 - 20 * 100 = -2000 comes back as 238000.
        assertEquals(5000, StageScreen.wrap(239000, 60, 100, 240000));
        assertEquals(238000, StageScreen.wrap(0, -20, 100, 240000));
        // With bear 0 at 120000, a gap of 34000 counts as a hit on index 0, and a gap of 35000
        // returns -1.
        StageScreen.bearX = new int[]{120000, 300000, 300000};
        assertEquals(0, StageScreen.findHit(86000, 14));
        assertEquals(-1, StageScreen.findHit(85000, 14));
        // Flags 1 | 128 raise the 60 s limit from 60000 to 85000 ms.
        assertEquals(60000, ProgressScreen.timeLimit(60, 0));
        assertEquals(85000, ProgressScreen.timeLimit(60, 1 | 128));
    }
}
