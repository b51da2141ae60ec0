import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the carrier's sign-in/community service, which cannot be had here. It never gates
 * start-up or play (slots 2 and 3 answer false); its main-menu row, last, opens a panel that says
 * the service is not available, and any key closes it (result 3).
 */
public class DefaultAudioManager implements AudioManager {
    private boolean shown;
    private boolean closed;

    public int getAccountState() {
        return 1;
    }

    public String getAccountName() {
        return GameScreen.getString(252);
    }

    public boolean hasSaveSlot(int slot) {
        return slot == 4;
    }

    /**
     * The first update of a visit shows the back soft key (screen 18 opens with none).
     */
    public int update(int ms) {
        if (!shown) {
            shown = true;
            GameScreen.setSoftKeyLabel(5, 1);
        }
        if (closed) {
            shown = false;
            closed = false;
            return 3;
        }
        return 0;
    }

    public void draw(Graphics g) {
        HelpScreen.drawPage(g, getAccountName(), GameScreen.getString(253));
    }

    public void handleKey(int code, int type) {
        if (type == 0 || type == 3) {
            closed = true;
        }
    }
}
