/*
 * Drives the world map through the Game harness: toMap sets the current level, starts the loader
 * for screen 13 and ticks until the map is up, and the tests then press keys and tick so that
 * DCTuxedo's own loop carries each step. All tests in the class share one running game and its
 * static fields. Each test therefore sets the level states, coins and rank it depends on before
 * acting, and some put the rank back afterwards. The last tests call World directly, on the map
 * resource or on a hand-built byte stream, to check the links between levels, the format loadMap
 * reads, the marking done by markLevels and the rectangle tests behind visibility.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The world map as played from the main menu (intro, walking, entering, progress, shop, pause,
 * chapters, the cheat), then its rules: the map data, loading, marking and visibility.
 */
public class MapTest {
    /**
     * Invokes a private no-argument method of DCTuxedo by reflection; the null target works only
     * because the method is static, and anything it throws arrives wrapped in an
     * InvocationTargetException.
     */
    static void call(String name) throws Exception {
        Method method = DCTuxedo.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }

    /** A fresh game on the map, the cursor idle on level. */
    static void toMap(int level) {
        // Only the first test in the JVM goes through the main menu; later calls reuse the running
        // game and go straight to the loader.
        if (Game.app == null) {
            Game.toMainMenu();
        }
        // The level is set before startLoading so that the map opens with its cursor there. One
        // tick lets the loader start, until waits for screen 13, and five more ticks let the map
        // settle so that the next key acts on an idle cursor.
        DCTuxedo.currentLevel = level;
        DCTuxedo.startLoading(13);
        Game.tick(1, 30);
        Game.until(13);
        Game.tick(5, 30);
    }

    /** The shop, screen 20, with its menu up (state 1). */
    static void openShop() {
        // After screen 20 arrives, 30 ticks of 30 ms (900 ms of game time) pass before any key is
        // pressed.
        DCTuxedo.startLoading(20);
        Game.until(20);
        Game.tick(30, 30);
    }

    static void walk(int key) {
        // Sixty ticks of 30 ms after the press give 1.8 s of game time, enough for the walk to end
        // before currentLevel is read.
        Game.press(key);
        Game.tick(60, 30);
    }

    @Test
    public void playShowsIntroThenMapIntroThenMapOrShop() throws Exception {
        toMap(61);
        // After resetProgress, play from the main menu passes through screen 3 and then screen 22
        // before the map, and arriving there leaves level 61 at state 5 and level 1 at state 1.
        call("resetProgress");
        DCTuxedo.queuePanel(2);
        Game.tick(5, 30);
        Game.press('5');
        Game.until(3);
        Game.press(-6);
        Game.until(22);
        Game.press('5');
        Game.until(13);
        assertEquals(61, DCTuxedo.currentLevel);
        assertEquals(5, DCTuxedo.levelStates[61]);
        assertEquals(1, DCTuxedo.levelStates[1]);
        // On the map the right soft key leads to screen 0 with panel 4 on top, and a second right
        // soft key goes back to panel 2.
        Game.press(-7);
        Game.until(0);
        assertEquals(4, Game.activePanel());
        Game.press(-7);
        Game.tick(5, 30);
        assertEquals(2, Game.activePanel());
        // With 7 coins and no upgrades bought, play opens the shop (screen 20) first, and its back
        // key leads on to the map; with 6 coins, play goes straight to the map.
        DCTuxedo.coins = 7;
        DCTuxedo.upgradeCount = 0;
        Game.press('5');
        Game.until(20);
        Game.tick(30, 30);
        Game.press(-7);
        Game.until(13);
        DCTuxedo.coins = 6;
        DCTuxedo.queuePanel(2);
        Game.tick(5, 30);
        Game.press('5');
        Game.until(13);
    }

    @Test
    public void walkingNeedsACompletedEnd() {
        // Down from level 61 reaches level 1. Level 2 stays at state 0 throughout, yet the move
        // right from level 1 fails while level 1 is at 1 and succeeds once it is at 4, so the move
        // depends on the state of the level being left.
        toMap(61);
        walk('8');
        assertEquals(1, DCTuxedo.currentLevel);
        DCTuxedo.levelStates[1] = 1;
        DCTuxedo.levelStates[2] = 0;
        walk('6');
        assertEquals(1, DCTuxedo.currentLevel);
        DCTuxedo.levelStates[1] = 4;
        walk('6');
        assertEquals(2, DCTuxedo.currentLevel);
        walk('4');
        assertEquals(1, DCTuxedo.currentLevel);
    }

    @Test
    public void fireEntersOpenLevelAndAsksFirstOnCompletedOne() {
        // State 1 enters play at once (screen 1001). State 3 first opens screen 21, where the
        // right soft key returns to the map and the left soft key goes on into 1001.
        toMap(2);
        DCTuxedo.levelStates[2] = 1;
        Game.press('5');
        Game.until(1001);
        toMap(1);
        DCTuxedo.levelStates[1] = 3;
        Game.press('5');
        Game.until(21);
        Game.press(-7);
        Game.until(13);
        Game.press(-6);
        Game.until(21);
        Game.press(-6);
        Game.until(1001);
    }

    @Test
    public void progressIsWrittenOnMapEntryAndReadAtStart() throws Exception {
        // The second toMap writes record g2, which starts with the rank as a byte and then the
        // coins as an int. The fields are then cleared and loadProgress reads them back, including
        // current level 2 over the 61 set just before.
        toMap(2);
        DCTuxedo.coins = 12;
        DCTuxedo.upgradeMask = 5;
        DCTuxedo.levelStates[5] = 3;
        toMap(2);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameScreen.readRecord("g2")));
        assertEquals(DCTuxedo.playerRank, in.readByte());
        assertEquals(12, in.readInt());
        DCTuxedo.coins = 0;
        DCTuxedo.upgradeMask = 0;
        DCTuxedo.currentLevel = 61;
        DCTuxedo.levelStates[5] = 0;
        call("loadProgress");
        assertEquals(12, DCTuxedo.coins);
        assertEquals(5, DCTuxedo.upgradeMask);
        assertEquals(2, DCTuxedo.currentLevel);
        assertEquals(3, DCTuxedo.levelStates[5]);
    }

    @Test
    public void shopBuysTheSelectedUpgradeAndBackLeaves() {
        // At rank 1 with nothing bought, fire buys the first upgrade (bit 1) and the left soft key
        // buys the next (bit 2), so upgradeMask goes 0, 1, 3. After each purchase the game returns
        // to the map.
        toMap(1);
        DCTuxedo.upgradeMask = 0;
        DCTuxedo.upgradeCount = 0;
        DCTuxedo.playerRank = 1;
        openShop();
        Game.press('5');
        assertEquals(1, DCTuxedo.upgradeMask);
        assertEquals(1, DCTuxedo.upgradeCount);
        Game.until(13);
        openShop();
        Game.press(-6);
        assertEquals(1 | 2, DCTuxedo.upgradeMask);
        Game.until(13);
        // Once back is chosen, neither fire nor the buy key buys.
        openShop();
        // After back is chosen, the later fire and left soft key leave upgradeMask at 3.
        Game.press(-7);
        Game.press('5');
        Game.press(-6);
        assertEquals(1 | 2, DCTuxedo.upgradeMask);
        Game.until(13);
    }

    @Test
    public void menuKeyOrHidingOpensPauseMenu() throws Exception {
        // The right soft key on the map opens pause panel 4, and fire returns to the map. pauseApp
        // also brings up panel 4, and down then fire opens panel 28; startApp is called last to
        // resume the MIDlet.
        toMap(1);
        Game.press(-7);
        Game.until(0);
        assertEquals(4, Game.activePanel());
        Game.press('5');
        Game.until(13);
        Game.app.pauseApp();
        Game.tick(2, 30);
        assertEquals(4, Game.activePanel());
        Game.press('8');
        Game.press('5');
        Game.tick(2, 30);
        assertEquals(28, Game.activePanel());
        Game.app.startApp();
    }

    @Test
    public void chapterLevelsOpenFromTheRankThatShowsThem() {
        // Only the rank changes between the two map entries: at rank 1 level 13 stays at 0, and at
        // rank 2 it opens at 1. Column 5 of level 13's data is expected to be 1. The rank goes
        // back to 1 because later tests share it.
        DCTuxedo.levelStates[12] = 5;
        DCTuxedo.levelStates[13] = 0;
        DCTuxedo.playerRank = 1;
        toMap(12);
        assertEquals(0, DCTuxedo.levelStates[13]);
        DCTuxedo.playerRank = 2;
        toMap(12);
        assertEquals(1, DCTuxedo.levelStates[13]);
        assertEquals(1, World.levelData[13][5]);
        DCTuxedo.playerRank = 1;
    }

    @Test
    public void cheatStarCompletesTheCurrentLevel() {
        toMap(2);
        // With cheatEntered set, '*' on the map takes level 2 from state 1 to 4, adds three coins
        // and opens level 4 at state 1. The flag is cleared last because the static outlives the
        // test.
        DCTuxedo.cheatEntered = true;
        DCTuxedo.levelStates[2] = 1;
        int coins = DCTuxedo.coins;
        Game.press('*');
        Game.until(13);
        assertEquals(4, DCTuxedo.levelStates[2]);
        assertEquals(coins + 3, DCTuxedo.coins);
        assertEquals(1, DCTuxedo.levelStates[4]);
        DCTuxedo.cheatEntered = false;
    }

    @Test
    public void mapDataLinksAlignAndPaysForEveryUpgradeAndTheGoodEnding() throws Exception {
        // For each link column k from 6 to 9 that names a level n, n must link back in column 6 +
        // (k−4) % 4, so k = 6 pairs with 8 and k = 7 with 9. Even columns join levels with equal
        // column 0, and odd columns join levels whose column 0 differs. Column 5 must match across
        // a link unless level 61 is involved or the level with the lower column 5 has column 4
        // equal to 3.
        World.loadMap(GameScreen.openResource(65536), 69, false, 4);
        int coins = 0;
        for (int i = 1; i < World.levelCount; i++) {
            int[] l = World.levelData[i];
            // Each level whose column 4 is 1 or 2 adds three coins, and the total must reach at
            // least 165.
            coins += l[4] == 1 || l[4] == 2 ? 3 : 0;
            for (int k = 6; k < 10; k++) {
                if (l[k] > 0) {
                    int[] n = World.levelData[l[k]];
                    assertEquals(i, n[6 + (k - 4) % 4]);
                    assertEquals(k % 2 == 0, n[0] == l[0]);
                    assertTrue(n[5] == l[5] || i == 61 || l[k] == 61 || (n[5] < l[5] ? n : l)[4] == 3);
                }
            }
        }
        assertTrue(coins >= 165);
        assertEquals(1, World.levelData[61][8]);
    }

    @Test
    public void loadMapReadsLevelsAndSparksSortedByY() throws Exception {
        // Writes four shorts, the last being the level count 69, then a presence byte for each
        // level, with ten shorts following only for levels 1 and 61. Next comes a count of one,
        // then that entry's byte and two shorts. Levels absent from the stream load as null.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(480);
        out.writeShort(960);
        out.writeShort(10);
        out.writeShort(69);
        for (int i = 0; i < 69; i++) {
            out.writeByte(i == 1 || i == 61 ? 1 : 0);
            for (int k = 0; i == 1 && k < 10; k++) {
                out.writeShort(new int[]{48, 120, 60, 0, 1, 0, 61, 0, 0, 0}[k]);
            }
            for (int k = 0; i == 61 && k < 10; k++) {
                out.writeShort(new int[]{48, 45, 0, 0, 0, 0, 0, 0, 1, 0}[k]);
            }
        }
        out.writeShort(1);
        out.writeByte(2);
        out.writeShort(100);
        out.writeShort(50);
        World.loadMap(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 69, false, 4);
        assertEquals(960, World.mapHeight);
        assertEquals(10, World.minCameraY);
        assertArrayEquals(new int[]{48, 120, 60, 0, 1, 0, 61, 0, 0, 0}, World.levelData[1]);
        assertEquals(null, World.levelData[2]);
        // The 89 entries start with zeros, and the last three are level 61, 256 and level 1. Level
        // 1, whose second value is 120, comes after level 61, whose second value is 45.
        assertEquals(89, World.entityIds.length);
        assertEquals(0, World.entityIds[0]);
        assertEquals(1, World.entityIds[88]);
        assertEquals(256, World.entityIds[87]);
        assertEquals(61, World.entityIds[86]);
        assertEquals(100, World.sparks[1]);
    }

    @Test
    public void markingCompletesWaypointRowsAndOpensMissionsNextToCompletedLevels() throws Exception {
        // With fresh states at rank 1, marking sets level 61 to 5 and opens level 1 but not level
        // 2. It then sets level 8 to 2 and clears column 4 of level 11, editing the loaded map
        // data in place. Marking again sets levels 10 and 11 to 5, opens levels 7, 9 and 12, and
        // leaves level 13 closed.
        World.loadMap(GameScreen.openResource(65536), 69, false, 4);
        byte[] states = new byte[69];
        DCTuxedo.playerRank = 1;
        World.markLevels(states);
        assertEquals(5, states[61]);
        assertEquals(1, states[1]);
        assertEquals(0, states[2]);
        states[8] = 2;
        World.levelData[11][4] = 0;
        World.markLevels(states);
        assertEquals(5, states[10]);
        assertEquals(5, states[11]);
        assertEquals(1, states[9]);
        assertEquals(1, states[7]);
        assertEquals(1, states[12]);
        assertEquals(0, states[13]);
    }

    @Test
    public void visibilityTestsOverlapOfRects() {
        // Both rectangles are given as x, y, width, height, and touching edges do not count as
        // overlap: a box at x 10 against width 10 is outside, and so is one at x −5 with width 5.
        assertTrue(World.isRectVisible(0, 0, 10, 10, 9, 9, 5, 5));
        assertFalse(World.isRectVisible(0, 0, 10, 10, 10, 0, 5, 5));
        assertFalse(World.isRectVisible(0, 0, 10, 10, -5, 0, 5, 5));
        // The 16-pixel frame with 8, 8 spans x − 8 to x + 8, as the results show. At x −7 it still
        // covers column 0, but at −8 it ends at 0 and is outside. At y 328 its top sits at 320,
        // below the screen, and a null sprite is never visible.
        Sprite sprite = new Sprite(new Frame[]{new Frame(javax.microedition.lcdui.Image.createImage(16, 16), 8, 8, 0)});
        assertTrue(World.isVisible(0, 0, 240, 320, -7, 0, sprite));
        assertFalse(World.isVisible(0, 0, 240, 320, -8, 0, sprite));
        assertFalse(World.isVisible(0, 0, 240, 320, 100, 328, sprite));
        assertFalse(World.isVisible(0, 0, 240, 320, 0, 0, null));
    }
}
