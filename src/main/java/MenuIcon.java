import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A skin of one part of a Menu (Menu.setSkins: its box, a row, the focused row): the colour the
 * part is filled with and an optional edge sprite, whose first frame is tiled along the top and
 * last frame along the bottom, as World.panelTiles edges the game's boxes. DCTuxedo builds none
 * (menuIcons stays empty), so menus fall back to their backColor and panelTiles.
 */
public class MenuIcon {
    public int color;
    public Sprite edge;

    public MenuIcon(int color, Sprite edge) {
        this.color = color;
        this.edge = edge;
    }

    public void draw(Graphics g, int x, int y, int w, int h) {
        fill(g, x, y, w, h, color, edge);
    }

    /**
     * Fills the rectangle, outlines it in dark ink and tiles the edge frames from its left side,
     * the last tile pulled back to end at its right side: 16-pixel tiles over 40 pixels start at
     * 0, 16 and 24. Boxes 10 pixels tall or less get no edges.
     */
    static void fill(Graphics g, int x, int y, int w, int h, int color, Sprite edge) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(0x303030);
        g.drawRect(x, y, w - 1, h - 1);
        if (edge != null && h > 10) {
            Image top = edge.getFrame(0).image;
            Image bottom = edge.getFrame(edge.frameCount() - 1).image;
            for (int px = x; px < x + w; px += top.getWidth()) {
                int tx = Math.min(px, x + w - top.getWidth());
                g.drawImage(top, tx, y, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bottom, tx, y + h - bottom.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
