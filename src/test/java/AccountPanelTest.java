import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The community stand-in: its main-menu row, the last, opens screen 18; any key goes back.
 */
public class AccountPanelTest {
    @Test
    public void lastMainMenuRowOpensPanelAndAnyKeyCloses() {
        Game.toMainMenu();
        // Up from the first row wraps round to the last.
        Game.press('2');
        Game.press('5');
        Game.tick(2, 30);
        assertEquals(18, DCTuxedo.screen);
        Game.press('3');
        Game.until(0);
    }
}
