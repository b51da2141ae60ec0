import javax.microedition.lcdui.Graphics;

/**
 * The account panel (screen 18): the carrier's sign-in/community service.
 */
public interface AudioManager {
    /** 0 puts the panel's main-menu row first, 1 last. */
    int getAccountState();

    /** The main-menu row's label; null hides the row. */
    String getAccountName();

    /** Whether screen 18 opens: slot 2 at start-up, 3 before play, 4 from the main-menu row. */
    boolean hasSaveSlot(int slot);

    /** 0 while open, else a result: 3 closed, 4 a save was loaded. */
    int update(int ms);

    void draw(Graphics g);

    /** Key type 0 a press of a device code, 3 a soft-key command id. */
    void handleKey(int code, int type);
}
