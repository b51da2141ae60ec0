/*
 * Plays the main menu's rows through DCTuxedo with the Game harness, then tests Menu on its own:
 * focus movement, results from update, option cycling, text wrapping and page scrolling. update
 * returns a result as a pair, 1 with the row's code for a row and 0 with the command for a soft
 * key, and returns it once only. Panels are read by reflection from DCTuxedo's static panels
 * array. Because tests share one game, mainMenu reopens panel 2 rather than starting over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The main menu's jobs played through DCTuxedo, then Menu's own rules.
 */
public class MenuTest {
    /** A key press, then a tick more: a panel queued by the press opens at the start of a tick. */
    static void press(int code) {
        Game.press(code);
        Game.tick(1, 30);
    }

    /** Main menu (panel 2) with its focus on slot. */
    static void mainMenu(int slot) throws Exception {
        // A missing panels array or panel 2 means the game has not yet reached the main menu in
        // this JVM. Otherwise queuePanel(2) and two ticks bring panel 2 back from wherever the
        // last test left it.
        if (Game.field(DCTuxedo.class, "panels") == null || Game.panel(2) == null) {
            Game.toMainMenu();
        } else {
            DCTuxedo.queuePanel(2);
            Game.tick(2, 30);
        }
        assertEquals(2, Game.activePanel());
        // setFocus lands on the first row at or after the slot that takes focus, so slot 0 reads
        // back as 2.
        Game.panel(2).setFocus(slot);
    }

    @Test
    public void mainMenuFocusRepeatsAndLeftSoftKeyChooses() throws Exception {
        mainMenu(0);
        assertEquals(2, Game.panel(2).getSelected());
        // Down moves from 2 to 3. In the held sequence, 20 ticks of 30 ms give 600 ms, so moves
        // come on the press, at 400 ms and at 550 ms; the next would fall at 700 ms, after the
        // release, so the focus ends at 6.
        press('8');
        assertEquals(3, Game.panel(2).getSelected());
        // Held down: a move on the press, then at 400 ms and every 150 ms of the loop's ticks.
        GameScreen.instance.keyPressed('8');
        Game.tick(20, 30);
        GameScreen.instance.keyReleased('8');
        Game.tick(20, 30);
        assertEquals(6, Game.panel(2).getSelected());
        press(-6);
        assertEquals(5, Game.activePanel());
    }

    @Test
    public void helpPagesAndBack() throws Exception {
        // Slot 8 opens panel 10, and fire on each of its rows in turn opens panels 11 to 15. After
        // each one, back returns to 10 and down moves to the next row.
        mainMenu(8);
        press('5');
        assertEquals(10, Game.activePanel());
        for (int page = 11; page <= 15; page++) {
            press('5');
            assertEquals(page, Game.activePanel());
            press(-7);
            assertEquals(10, Game.activePanel());
            press('8');
        }
        press(-7);
        assertEquals(2, Game.activePanel());
    }

    @Test
    public void aboutAndBack() throws Exception {
        // Slot 9 opens panel 22, and back returns to panel 2.
        mainMenu(9);
        press('5');
        assertEquals(22, Game.activePanel());
        press(-7);
        assertEquals(2, Game.activePanel());
    }

    @Test
    public void optionsMusicSavedAndResetProgress() throws Exception {
        // Music mode 3 is set first. In panel 5, fire on option row 3 turns it to 0 and sets music
        // mode 0 at once. Leaving through screen 0 writes record s2 with byte 3 at 0. Slot 6 in
        // panel 5 then opens confirm panel 20, where the left soft key clears coins and returns to
        // panel 5.
        GameScreen.setMusicMode(3);
        mainMenu(6);
        press('5');
        assertEquals(5, Game.activePanel());
        Game.panel(5).setFocus(3);
        press('5');
        assertEquals(0, Game.panel(5).getItemValue(3));
        assertEquals(0, GameScreen.getMusicMode());
        press(-7);
        Game.until(0);
        Game.tick(2, 30);
        assertEquals(2, Game.activePanel());
        assertEquals(0, GameScreen.readRecord("s2")[3]);
        // Reset progress: panel 20, yes.
        DCTuxedo.coins = 7;
        Game.panel(2).setFocus(6);
        press('5');
        Game.panel(5).setFocus(6);
        press('5');
        assertEquals(20, Game.activePanel());
        press(-6);
        assertEquals(0, DCTuxedo.coins);
        assertEquals(5, Game.activePanel());
    }

    @Test
    public void exitAsksThenMoreGamesEnds() throws Exception {
        // The first right soft key sets pendingExit and the second clears it on panel 2. Right
        // then left sets moreGamesShown, and right after that sets redirected. Both flags are
        // cleared last because they outlive the test.
        mainMenu(0);
        press(-7);
        assertTrue(DCTuxedo.pendingExit);
        press(-7);
        assertTrue(!DCTuxedo.pendingExit);
        assertEquals(2, Game.activePanel());
        press(-7);
        press(-6);
        assertTrue(DCTuxedo.moreGamesShown);
        press(-7);
        assertTrue(Game.app.redirected);
        DCTuxedo.moreGamesShown = false;
        Game.app.redirected = false;
    }

    @Test
    public void gameChannelOverlay() throws Exception {
        // Slot 4 shows the channel prompt, and the right soft key closes it without redirecting. A
        // second fire followed by the left soft key redirects.
        mainMenu(4);
        press('5');
        assertTrue(DCTuxedo.channelPromptShown);
        press(-7);
        assertTrue(!DCTuxedo.channelPromptShown && !Game.app.redirected);
        press('5');
        press(-6);
        assertTrue(Game.app.redirected);
        Game.app.redirected = false;
    }

    @Test
    public void cheatOpensPanel9() throws Exception {
        mainMenu(0);
        // Ten digit presses on the main menu open panel 9, and back returns to panel 2.
        String keys = "0268272842";
        for (int i = 0; i < keys.length(); i++)
            press(keys.charAt(i));
        assertEquals(9, Game.activePanel());
        press(-7);
        assertEquals(2, Game.activePanel());
    }

    @Test
    public void hideAndShowStopsAndAsksForTheTune() throws Exception {
        // With music mode 3 and stateFlags[0] at 1, two ticks set SoundPlayer's playing field to
        // 65547. onVisibility(0) sets it to −1, and onVisibility(1) followed by two ticks sets it
        // back.
        GameScreen.setMusicMode(3);
        mainMenu(0);
        DCTuxedo.stateFlags[0] = 1;
        Game.tick(2, 30);
        assertEquals(new Integer(65547), Game.field(SoundPlayer.class, "playing"));
        Game.app.onVisibility(0);
        assertEquals(new Integer(-1), Game.field(SoundPlayer.class, "playing"));
        Game.app.onVisibility(1);
        Game.tick(2, 30);
        assertEquals(new Integer(65547), Game.field(SoundPlayer.class, "playing"));
    }

    /**
     * Builds rows at slot 0 (code 10), slot 1 (code −1, which takes no focus) and slot 3, a
     * two-value option with code 106, leaving slot 2 empty. It also sets soft key 5.
     */
    static Menu list() {
        Menu menu = new Menu();
        menu.setLayout(0, 5, 0);
        menu.addItem(0, 0, "a", null, 10);
        menu.addItem(1, 1, "text", null, -1);
        menu.addOption(3, "music", null, new String[]{"off", "on"}, null, 106);
        menu.setSize(240, 320);
        menu.setSoftKey(5, 1);
        return menu;
    }

    @Test
    public void focusSkipsRowsWithoutFocusAndWraps() {
        Game.start();
        Menu menu = list();
        menu.setFocus(1);
        assertEquals(3, menu.getSelected());
        menu.handleKey('8', 0);
        assertEquals(0, menu.getSelected());
        menu.handleKey('2', 0);
        assertEquals(3, menu.getSelected());
    }

    @Test
    public void updateGivesRowAndSoftKeyResultsOnce() {
        Game.start();
        Menu menu = list();
        menu.setFocus(0);
        menu.handleKey('5', 0);
        assertArrayEquals(new int[]{1, 10}, menu.update(30));
        assertNull(menu.update(30));
        menu.handleKey(0, 3);
        assertArrayEquals(new int[]{1, 10}, menu.update(30));
        menu.handleKey(5, 3);
        assertArrayEquals(new int[]{0, 5}, menu.update(30));
        // A page without rows that take the focus gives OK as a soft key.
        Menu page = DCTuxedo.buildPanel(null, "x");
        page.handleKey(1, 3);
        assertArrayEquals(new int[]{0, 1}, page.update(30));
    }

    @Test
    public void optionValuesCycle() {
        Game.start();
        Menu menu = list();
        menu.setFocus(3);
        menu.handleKey('6', 0);
        assertEquals(1, menu.getItemValue(3));
        assertArrayEquals(new int[]{1, 106}, menu.update(30));
        menu.handleKey('5', 0);
        assertEquals(0, menu.getItemValue(3));
        menu.handleKey('4', 0);
        assertEquals(1, menu.getItemValue(3));
        menu.setItemValue(3, 0);
        assertEquals(0, menu.getItemValue(3));
    }

    @Test
    public void wrapTextAndPageScroll() throws Exception {
        Game.start();
        Font font = Font.getDefaultFont();
        assertArrayEquals(new String[]{"ab", "", "cd"}, Menu.wrapText("ab\\n\\ncd", font, 1000));
        assertArrayEquals(new String[]{"hello ", "world"}, Menu.wrapText("hello world", font, font.stringWidth("hello wor")));
        String[] lines = Menu.wrapText("中文字符串测试", font, font.charWidth('中') * 3);
        assertArrayEquals(new String[]{"中文字", "符串测", "试"}, lines);
        // A long page scrolls line by line with down, not past its end, and back with up.
        Menu page = DCTuxedo.buildPanel(null, "中文字符串测试中文字符串测试中文字符串测试中文字符串测试中文字符串测试");
        // In a 60 by 60 page, each down scrolls one font height. Thirty more presses reach the
        // end, where scroll stops changing, and up moves back one line.
        page.setBounds(0, 0, 60, 60);
        page.setItemFonts(font, font, font);
        page.handleKey('8', 0);
        assertEquals(font.getHeight(), ((Integer) Game.field(page, "scroll")).intValue());
        for (int i = 0; i < 30; i++)
            page.handleKey('8', 0);
        int end = ((Integer) Game.field(page, "scroll")).intValue();
        page.handleKey('8', 0);
        assertEquals(end, ((Integer) Game.field(page, "scroll")).intValue());
        page.handleKey('2', 0);
        assertEquals(end - font.getHeight(), ((Integer) Game.field(page, "scroll")).intValue());
    }
}
