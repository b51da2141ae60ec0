import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Score board, screen 15: the main-menu row opens it and back returns; totals live in record b2.
 */
public class ScoreBoardTest {
    /** Main-menu rows above the board's: play, challenge, game channel. */
    static final int ROWS_TO_BOARD = 3;

    @Test
    public void keepsBestFiveTotalsInRecord() {
        Game.start();
        DefaultRenderer board = new DefaultRenderer();
        board.reset();
        int[] totals = {30, 90, 40, 10, 50, 60, 20};
        for (int i = 0; i < totals.length; i++) {
            board.submit(0, new int[]{totals[i]}, "");
        }
        assertArrayEquals(new int[]{90, 60, 50, 40, 30}, new DefaultRenderer().totals);
        board.reset();
        assertEquals(0, new DefaultRenderer().count);
    }

    @Test
    public void mainMenuRowOpensBoardAndBackReturns() {
        Game.toMainMenu();
        for (int i = 0; i < ROWS_TO_BOARD; i++) {
            Game.press('8');
        }
        Game.press('5');
        Game.tick(2, 30);
        assertEquals(15, DCTuxedo.screen);
        Game.press(-7);
        Game.until(0);
    }
}
