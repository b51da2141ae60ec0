import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The help reader of screen 16: five pages, each a title and a text (87 shows 81 then 82, 90 shows
 * 84, 88 shows 85, 89 shows 86, 91 shows 83). Left or up turns back a page, right or down forward,
 * wrapping round; back (command 5) leaves.
 */
public class HelpScreen {
    private static final int[][] pages = {{87, 81, 82}, {90, 84}, {88, 85}, {89, 86}, {91, 83}};
    static int page;
    private static boolean closed;

    public static void open() {
        page = 0;
        closed = false;
        GameScreen.setSoftKeyLabel(5, 1);
    }

    /** Returns 1 once back was pressed, else 0. */
    public static int update(int ms) {
        return closed ? 1 : 0;
    }

    public static void draw(Graphics g) {
        int[] ids = pages[page];
        StringBuffer text = new StringBuffer(GameScreen.getString(ids[1]));
        if (ids.length > 2) {
            text.append("\\n\\n").append(GameScreen.getString(ids[2]));
        }
        drawPage(g, GameScreen.getString(ids[0]), text.toString());
        g.drawString("< " + (page + 1) + "/" + pages.length + " >", GameScreen.getScreenWidth() / 2,
                GameScreen.getScreenHeight() - GameScreen.getLineHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public static void handleKey(int code, int type) {
        if (type == 3 && code == 5) {
            closed = true;
        }
        int key = type == 0 ? GameScreen.mapGameAction(code) : 0;
        if (key == 52 || key == 50) {
            page = (page + pages.length - 1) % pages.length;
        } else if (key == 54 || key == 56) {
            page = (page + 1) % pages.length;
        }
    }

    /**
     * Draws title centred at the top in the large font and text below it, wrapped to the screen
     * width in the medium font (a "\n" pair breaks a line), in dark ink over the backdrop. Used by
     * the score board and the account panel too.
     */
    static void drawPage(Graphics g, String title, String text) {
        int w = GameScreen.getScreenWidth();
        Font big = DCTuxedo.fonts[0];
        Font font = DCTuxedo.fonts[1];
        g.setColor(0x402000);
        g.setFont(big);
        g.drawString(title, w / 2, 8, Graphics.TOP | Graphics.HCENTER);
        g.setFont(font);
        String[] lines = Menu.wrapText(text, font, w - 16);
        int y = 16 + big.getHeight();
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 8, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }
}
