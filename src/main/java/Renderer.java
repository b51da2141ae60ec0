import javax.microedition.lcdui.Graphics;

/**
 * The score board (screen 15). finishLevel submits the sum of the best level scores; the board
 * keeps the best few totals on the device, and resetProgress clears them.
 */
public interface Renderer {
    /** The main-menu label of the board. */
    String getName();

    /** Forgets every total, on the device too. */
    void reset();

    /** Records values[0] as a total, e.g. submit(0, new int[]{120}, ""); board and text are unused. */
    void submit(int board, int[] values, String text);

    /** Called on entering screen 15 (soft keys cleared): shows the back soft key. */
    void setMode(int mode);

    /** Returns 1 once back (command 5, or fire) was pressed, else 0. */
    int update(int ms);

    /** Draws the title and the totals over the backdrop. */
    void draw(Graphics g);

    /** Key type 0 a press of a device code, 3 a soft-key command id. */
    void handleKey(int code, int type);
}
