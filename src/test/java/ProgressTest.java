import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The march, stage 1002, entered as the game does after the dive (1001) of a kind-2 level (4) or
 * a kind-3 level (12) of the map; then its rules.
 */
public class ProgressTest {
    /** From the main menu into level's 1001 stage, won by the cheat, on to the 1002 briefing, then play. */
    static void toMarch(int level) {
        if (Game.app == null)
            Game.toMainMenu();
        DCTuxedo.cheatEntered = true;
        DCTuxedo.currentLevel = level;
        DCTuxedo.startLoading(1001);
        Game.until(1001);
        Game.press('*');
        Game.tick(2, 30);
        Game.hold('5');
        Game.until(1002);
        assertEquals(3, ProgressScreen.state);
        Game.hold('5');
        assertEquals(0, ProgressScreen.state);
    }

    @Test
    public void kindTwoLevelWonByMarchingPaysCoins() {
        toMarch(4);
        int coins = DCTuxedo.coins;
        // A full keyboard's h is the keypad's 6: each press moves one route.
        Game.hold('h');
        Game.hold('h');
        assertEquals(2, ProgressScreen.route);
        for (int i = 0; i < 5; i++)
            Game.hold('6');
        for (int i = 0; i < 3; i++) {
            Game.hold('5');
            Game.tick(20, 30);
        }
        Game.until(13);
        assertTrue(DCTuxedo.levelStates[4] >= 2);
        assertTrue(DCTuxedo.coins > coins);
    }

    @Test
    public void kindThreeCheatWinRaisesRankAndShowsIntro() {
        toMarch(12);
        Game.press('*');
        assertEquals(0, World.getSquadsLeft());
        assertEquals(5, ProgressScreen.state);
        Game.until(22);
        assertEquals(2, DCTuxedo.playerRank);
        assertEquals(5, DCTuxedo.levelStates[12]);
        Game.press('5');
        Game.until(13);
        assertTrue(World.levelData[13][5] < DCTuxedo.playerRank);
    }

    @Test
    public void losingPaysNothingThenPauseResumeAndRetry() {
        DCTuxedo.levelStates[8] = 1;
        toMarch(8);
        int coins = DCTuxedo.coins;
        ProgressScreen.timeLeft = 30;
        Game.tick(1, 30);
        assertEquals(1, ProgressScreen.state);
        Game.until(13);
        assertEquals(coins, DCTuxedo.coins);
        assertEquals(1, DCTuxedo.levelStates[8]);
        toMarch(8);
        Game.press(-7);
        Game.until(0);
        Game.hold('5');
        Game.until(1002);
        assertEquals(0, ProgressScreen.state);
        Game.press(-7);
        Game.until(0);
        for (int i = 0; i < 3; i++)
            Game.hold('8');
        Game.hold('5');
        Game.tick(5, 30);
        Game.press(-6);
        Game.until(1001);
    }

    @Test
    public void endingAtRankSixThenCheatEndingResets() {
        DCTuxedo.playerRank = 5;
        toMarch(68);
        Game.press('*');
        Game.until(8);
        assertEquals(6, DCTuxedo.playerRank);
        DCTuxedo.coins = 170;
        Game.hold('5');
        Game.until(9);
        Game.hold('5');
        Game.tick(1, 30);
        assertEquals(5, DCTuxedo.levelStates[68]);
        DCTuxedo.startLoading(13);
        Game.until(13);
        World.squadBits = null;
        DCTuxedo.coins = 0;
        Game.press('7');
        Game.until(8);
        Game.hold('5');
        Game.until(7);
        Game.press(-7);
        Game.until(6);
        Game.press(-6);
        Game.until(0);
        assertEquals(1, DCTuxedo.playerRank);
    }

    @Test
    public void rules() {
        World.levelData = new int[69][];
        World.levelData[1] = new int[]{0, 0, 60, 90, 2, 4, 0, 0, 0, 0};
        DCTuxedo.currentLevel = 1;
        assertEquals(5, ProgressScreen.needed(1));
        assertEquals(10, ProgressScreen.squads(1, 16 | 64));
        assertEquals(115000, ProgressScreen.timeLimit(90, 1 | 128));
        assertEquals(32, ProgressScreen.squadSpeed(256));
        // With no stage played the cheat's slots score a won stage: 1 coin or more.
        World.squadBits = new short[32];
        World.initSquadBits();
        assertEquals(0, World.getSquadsLeft());
        assertTrue(World.computeCoins(World.getFishAndBears(), 60, World.getSquadsLeft()) > 0);
        // A squad meets a 2-hit bear: it is lost and the bear loses a hit; the next beats it.
        World.squadBits[0] = World.squadBits[1] = 3;
        World.unitX[0] = World.unitX[1] = 100;
        World.unitY[0] = World.unitY[1] = 200 << 16;
        ProgressScreen.bearX = new int[]{100 << 16};
        ProgressScreen.bearY = new int[]{195};
        ProgressScreen.bearKind = new int[]{1};
        ProgressScreen.bearHp = new int[]{2};
        ProgressScreen.fishY = new int[]{210, 150, 150, 150, 150, 150};
        World.collected = World.bonusB = 0;
        ProgressScreen.march(0, 0);
        ProgressScreen.march(1, 0);
        assertEquals(11, World.squadBits[1]);
        assertEquals(1, World.bonusB);
        assertEquals(1, World.collected);
        assertEquals(-1, ProgressScreen.fishY[0]);
        // Past the beaten bear a squad goes on and arrives at the goal line.
        World.squadBits[2] = 3;
        World.unitX[2] = 100;
        World.unitY[2] = 200 << 16;
        ProgressScreen.march(2, 170 << 16);
        assertEquals(7, World.squadBits[2]);
    }
}
