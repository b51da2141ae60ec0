import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Help reader, screen 16: nothing in the game enters it, so the test sets the pending screen.
 */
public class HelpScreenTest {
    @Test
    public void pagesAndBackToMainMenu() {
        Game.toMainMenu();
        DCTuxedo.setPendingScreen(16);
        Game.tick(2, 30);
        assertEquals(16, DCTuxedo.screen);
        Game.press('6');
        assertEquals(1, HelpScreen.page);
        Game.press('2');
        Game.press('2');
        assertEquals(4, HelpScreen.page);
        // The right soft key is back (command 5).
        Game.press(-7);
        Game.until(0);
    }
}
