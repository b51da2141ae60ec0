/*
 * Enters mode 1004 from the main menu and plays a round by setting World's static cells, clock and
 * cursor between key presses and ticks. It then checks the results through worldState, worldScore
 * and eventPanel. The later tests call startRound, catchAt, updateWorld and moveCursor directly
 * without the loop. All tests share one game, so enter returns to panel 2 when the game is already
 * running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * Mode 1004, the challenge round on World: entered from the main menu (row 2, string 15), played
 * with the arrows and fire, ended by its clock, left through the pause and confirm panels.
 */
public class ModeTest {
    /** Main menu: down to slot 3 (string 15, code 112), fire, and the loader ends in 1004. */
    static void enter() throws Exception {
        if (Game.app == null) {
            Game.toMainMenu();
        } else {
            DCTuxedo.queuePanel(2);
            Game.tick(2, 30);
        }
        Menu main = ((Menu[]) Game.field(DCTuxedo.class, "panels"))[2];
        // The loop stops after 12 presses, so a menu that never reaches slot 3 fails in until
        // instead of looping forever.
        for (int i = 0; i < 12 && main.getSelected() != 3; i++) {
            Game.press('8');
        }
        Game.press('5');
        Game.until(1004);
    }

    @Test
    public void roundResultAndPlayAgain() throws Exception {
        enter();
        assertEquals(0, World.worldState);
        assertTrue(World.timeLeft > 59000);
        // The two arrow presses bring the cursor onto cell 5, as the score of 10 shows. With 50 ms
        // left, five 30 ms ticks end the round in state 13 with an event panel up.
        World.cellKind[5] = 1;
        World.cellTime[5] = 1000;
        Game.press('6');
        Game.press('8');
        Game.press('5');
        assertEquals(10, World.worldScore);
        World.timeLeft = 50;
        Game.tick(5, 30);
        assertEquals(13, World.worldState);
        assertNotNull(World.eventPanel);
        // Left soft key: 202 play again.
        Game.press(-6);
        assertEquals(0, World.worldState);
        assertEquals(0, World.worldScore);
        assertTrue(World.timeLeft > 59000);
    }

    @Test
    public void pauseAndQuitThroughConfirm() throws Exception {
        enter();
        Game.press(-7); // soft key 9, menu (it takes the right side)
        Game.until(0);
        assertEquals(4, Game.activePanel());
        Game.press(-7); // 13, quit
        Game.tick(2, 30);
        assertEquals(25, Game.activePanel());
        Game.press(-6); // 2, yes
        Game.tick(5, 30);
        assertEquals(0, DCTuxedo.screen);
        assertEquals(2, Game.activePanel());
    }

    @Test
    public void leaveFromResult() throws Exception {
        enter();
        // Three 30 ms ticks use up the 10 ms left, so the right soft key acts on the result panel.
        World.timeLeft = 10;
        Game.tick(3, 30);
        Game.press(-7); // 13, leave
        Game.until(0);
        Game.tick(2, 30);
        assertEquals(2, Game.activePanel());
    }

    @Test
    public void catchScoresFishAndBear() {
        // Kind 1 scores 10 and kind 2 scores 30. A catch empties the cell, so a second catch there
        // scores 0 and the total is 40.
        World.startRound();
        World.cellKind[0] = 1;
        World.cellKind[1] = 2;
        assertEquals(10, World.catchAt(0));
        assertEquals(30, World.catchAt(1));
        assertEquals(0, World.catchAt(1));
        assertEquals(40, World.worldScore);
        assertEquals(0, World.cellKind[0] + World.cellKind[1]);
    }

    @Test
    public void clockEndsRoundInState13() throws Exception {
        if (Game.app == null) {
            Game.toMainMenu();
        }
        // The round is still running after 59990 ms, and 10 ms more end it in state 13. The
        // 30-point catch made just before becomes bestScore.
        World.startRound();
        World.updateWorld(59990);
        assertEquals(0, World.worldState);
        World.cellKind[3] = 2;
        World.catchAt(3);
        World.updateWorld(10);
        assertEquals(13, World.worldState);
        assertEquals(30, World.bestScore);
        assertNotNull(World.eventPanel);
    }

    @Test
    public void cursorStaysOnField() {
        // moveCursor clamps each axis: a step below 0 stays at 0, and six steps of +1 stop at 3.
        World.startRound();
        World.moveCursor(-1, -1);
        assertEquals(0, World.cursorColumn + World.cursorRow);
        for (int i = 0; i < 6; i++) {
            World.moveCursor(1, 1);
        }
        assertEquals(3, World.cursorColumn);
        assertEquals(3, World.cursorRow);
    }
}
