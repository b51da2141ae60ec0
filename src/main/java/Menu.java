import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every menu, dialog, text page and message of the game. A panel has numbered slots and each row
 * sits in its slot; empty slots are skipped. Rows of kind 0 are bars (icon, label, an option's
 * value) that take the focus; rows of kind 1 are text wrapped to the width, or an image, and never
 * take it. Style 0 is a list whose rows stand over the backdrop, style 1 a page in a filled box;
 * frame 3 fits the box to its content and centres it (a dialog).
 * Keys: up and down move the focus over kind-0 rows and wrap, or scroll a panel without such rows
 * by one line; fire, or soft-key command 0 or 1 (select, OK), on the focused row gives {1, code};
 * fire, left and right on an option row also step its value. Any other soft-key command gives
 * {0, command}. update hands each result out once: a list whose focus is on slot 2 (code 102)
 * answers a fire press with {1, 102}, then null.
 */
public class Menu extends Panel {
    public static boolean simulatorCheck;
    public static boolean notSimulator;
    /**
     * Ms an up or down key has been held, counted by update: at 400 the focus moves again, and then
     * every 150 ms. DCTuxedo sets it to 0 when a panel opens. Repeat events (key type 2) are not
     * needed for this and are ignored.
     */
    public static int keyRepeat;
    private static Sprite[] titleSprites = new Sprite[2];
    private static Font[] menuFonts = new Font[3];
    private static final int INK = 0x102030;
    private static final int FOCUS = 0xFFB030;

    /**
     * The fill of the panel's box and of its unfocused rows.
     */
    public int backColor = 0xF0E8C8;
    private Font[] fonts = new Font[3];
    private MenuIcon[] skins = new MenuIcon[3];
    private int style;
    private int frame;
    private int inset = 6;
    private String title;
    private Image titleImage;
    /**
     * Per slot: the row's kind, -1 for an empty slot.
     */
    private int[] kinds = new int[0];
    private String[] texts;
    private Image[] images;
    private Sprite[] icons;
    private String[][] options;
    private int[] values;
    private int[] codes;
    private int[] softKeys = {-1, -1};
    private int focus;
    private int scroll;
    private int heldKey;
    private int[] result;
    /**
     * Set by layout: the box, the scrolled area below the title, the rows' height, and the focused
     * row's top and bottom within the rows.
     */
    private int boxX, boxY, boxW, boxH, areaY, areaH, bodyH, focusTop, focusBottom;

    public void setLayout(int style, int slots, int frame) {
        this.style = style;
        this.frame = frame;
        kinds = new int[slots];
        for (int i = 0; i < slots; i++)
            kinds[i] = -1;
        texts = new String[slots];
        images = new Image[slots];
        icons = new Sprite[slots];
        options = new String[slots][];
        values = new int[slots];
        codes = new int[slots];
    }

    /**
     * A title text, or an image shown instead; the flags (always 1, centred) are not needed.
     */
    public void addTitle(String text, Image image, int flags) {
        title = text;
        titleImage = image;
    }

    /**
     * A row; of images only the first is shown, centred.
     */
    public void addItem(int slot, int kind, String text, Image[] images, int code) {
        addIconItem(slot, kind, text, null, code);
        this.images[slot] = images == null ? null : images[0];
    }

    public void addIconItem(int slot, int kind, String text, Sprite icon, int code) {
        kinds[slot] = kind;
        texts[slot] = text;
        icons[slot] = icon;
        images[slot] = null;
        options[slot] = null;
        codes[slot] = code;
    }

    /**
     * A row showing labels[getItemValue(slot)], starting at 0; the images are not needed.
     */
    public void addOption(int slot, String text, Sprite icon, String[] labels, Image[] images, int code) {
        addIconItem(slot, 0, text, icon, code);
        options[slot] = labels;
        values[slot] = 0;
    }

    public void setItemValue(int slot, int value) {
        values[slot] = value;
    }

    public int getItemValue(int slot) {
        return values[slot];
    }

    /**
     * side 0 left, 1 right; command -1 leaves that side empty. Shown by open.
     */
    public void setSoftKey(int command, int side) {
        softKeys[side] = command;
    }

    /**
     * The inset of text from the box's sides in pixels (6 unless set).
     */
    public void setInset(int pixels) {
        inset = pixels;
    }

    /**
     * Focuses slot, or when it takes no focus the next row after it that does: on a list whose
     * slot 0 is empty, setFocus(0) focuses the first row.
     */
    public void setFocus(int slot) {
        focus = slot;
        if (!focusable(slot) && next(slot, 1) != -1)
            focus = next(slot, 1);
    }

    public int getSelected() {
        return focus;
    }

    public void setSkins(MenuIcon box, MenuIcon row, MenuIcon focused) {
        skins[0] = box;
        skins[1] = row;
        skins[2] = focused;
    }

    /**
     * Overrides, for this panel, the title, item and focused item fonts of setFonts; null keeps one.
     */
    public void setItemFonts(Font title, Font item, Font focused) {
        fonts[0] = title;
        fonts[1] = item;
        fonts[2] = focused;
    }

    /**
     * Shows this panel's soft keys in place of any others, and starts it afresh: scrolled to the
     * top, no key held, no result waiting.
     */
    public void open() {
        GameScreen.clearSoftKeys();
        for (int side = 0; side < 2; side++)
            if (softKeys[side] != -1)
                GameScreen.setSoftKeyLabel(softKeys[side], side);
        scroll = 0;
        heldKey = 0;
        result = null;
    }

    /**
     * type 0 press, 1 release, 2 repeat (ignored), 3 a soft-key command id in code.
     */
    public void handleKey(int code, int type) {
        if (type == 3) {
            if ((code == 0 || code == 1) && focusable(focus)) {
                choose(1);
            } else {
                result = new int[]{0, code};
            }
            return;
        }
        int key = GameScreen.mapGameAction(code);
        if (type == 1) {
            heldKey = 0;
        } else if (type == 0) {
            if (key == 50 || key == 56) {
                heldKey = key;
                keyRepeat = 0;
                move(key == 50 ? -1 : 1);
            } else if (key == 53 && focusable(focus)) {
                choose(1);
            } else if ((key == 52 || key == 54) && focusable(focus) && options[focus] != null) {
                choose(key == 52 ? -1 : 1);
            }
        }
    }

    /**
     * Steps an option row's value by step, wrapping, and gives the row's code.
     */
    private void choose(int step) {
        if (options[focus] != null)
            values[focus] = (values[focus] + step + options[focus].length) % options[focus].length;
        result = new int[]{1, codes[focus]};
    }

    private boolean focusable(int slot) {
        return slot >= 0 && slot < kinds.length && kinds[slot] == 0;
    }

    /**
     * The first slot after from, going in dir and wrapping, that takes the focus; -1 if none does.
     */
    private int next(int from, int dir) {
        int n = kinds.length;
        for (int i = 1; i <= n; i++) {
            int slot = ((from + dir * i) % n + n) % n;
            if (kinds[slot] == 0)
                return slot;
        }
        return -1;
    }

    private void move(int dir) {
        if (next(focus, dir) != -1) {
            focus = next(focus, dir);
        } else {
            scroll += dir * font(1).getHeight();
            layout();
        }
    }

    /**
     * Repeats a held up or down key (see keyRepeat) and returns the waiting result, once.
     */
    public int[] update(int ms) {
        if (heldKey != 0) {
            keyRepeat += ms;
            if (keyRepeat >= 400) {
                keyRepeat = 250;
                move(heldKey == 50 ? -1 : 1);
            }
        }
        int[] chosen = result;
        result = null;
        return chosen;
    }

    /**
     * Draws the content of a boxed panel inside its bounds; the caller has drawn the frame.
     */
    public void draw(Graphics g) {
        layout();
        drawContent(g);
    }

    /**
     * Draws a full-screen panel moved by x, y: pages and dialogs in a filled box, lists without one.
     */
    public void draw(Graphics g, int x, int y) {
        g.translate(x, y);
        layout();
        if (style == 1 || frame == 3)
            drawFrame(g, boxX, boxY, boxW, boxH);
        drawContent(g);
        g.translate(-x, -y);
    }

    /**
     * The panel's box look at any rectangle, as World.drawPanelOverlay grows it.
     */
    public void drawFrame(Graphics g, int x, int y, int w, int h) {
        fill(g, x, y, w, h, 0);
    }

    private void fill(Graphics g, int x, int y, int w, int h, int part) {
        if (skins[part] != null) {
            skins[part].draw(g, x, y, w, h);
        } else {
            MenuIcon.fill(g, x, y, w, h, part == 2 ? FOCUS : backColor, part == 0 ? World.panelTiles : null);
        }
    }

    private Font font(int i) {
        if (fonts[i] != null)
            return fonts[i];
        return menuFonts[i] != null ? menuFonts[i] : Font.getDefaultFont();
    }

    /**
     * Places the box: a boxed panel's bounds; a full-screen one above the soft keys, inset by 6 for
     * a page or dialog; a dialog's box fits its content and is centred. Then keeps the focused row
     * in view and the scroll within the rows.
     */
    private void layout() {
        boxX = x;
        boxY = y;
        boxW = width;
        boxH = height;
        if (!boxed) {
            boxH = height - GameScreen.getLineHeight() - 4;
            if (style == 1 || frame == 3) {
                boxX += 6;
                boxY += 6;
                boxW -= 12;
                boxH -= 6;
            }
        }
        int w = boxW - 2 * inset;
        int titleH = drawTitle(null, 0, 0, w);
        bodyH = drawBody(null, 0, 0, w);
        if (frame == 3 && !boxed && titleH + bodyH + 10 < boxH) {
            boxY += (boxH - titleH - bodyH - 10) >> 1;
            boxH = titleH + bodyH + 10;
        }
        areaY = boxY + 5 + titleH;
        areaH = boxY + boxH - 5 - areaY;
        if (focusable(focus)) {
            scroll = Math.min(scroll, focusTop);
            scroll = Math.max(scroll, focusBottom - areaH);
        }
        scroll = Math.max(0, Math.min(scroll, bodyH - areaH));
    }

    private void drawContent(Graphics g) {
        int left = boxX + inset;
        int w = boxW - 2 * inset;
        drawTitle(g, left, boxY + 5, w);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(boxX, areaY, boxW, areaH);
        drawBody(g, left, areaY - scroll, w);
        g.setClip(clipX, clipY, clipW, clipH);
        // Arrows show that rows lie above or below the area.
        int ax = boxX + boxW - 8;
        g.setColor(INK);
        if (scroll > 0)
            g.fillTriangle(ax - 4, areaY + 5, ax + 4, areaY + 5, ax, areaY);
        if (scroll < bodyH - areaH)
            g.fillTriangle(ax - 4, areaY + areaH - 5, ax + 4, areaY + areaH - 5, ax, areaY + areaH);
    }

    /**
     * Draws the title (g null only measures) and returns its height. A list's title text stands on
     * a bar, with the title sprites beside it on full-screen panels.
     */
    private int drawTitle(Graphics g, int left, int top, int w) {
        if (titleImage != null) {
            if (g != null)
                g.drawImage(titleImage, left + w / 2, top, Graphics.TOP | Graphics.HCENTER);
            return titleImage.getHeight() + 4;
        }
        if (title == null || title.length() == 0)
            return 0;
        Font f = font(0);
        String[] lines = wrapText(title, f, w);
        int h = lines.length * f.getHeight();
        if (g != null) {
            if (style == 0 && !boxed)
                fill(g, left, top - 2, w, h + 4, 1);
            g.setFont(f);
            g.setColor(INK);
            for (int i = 0; i < lines.length; i++)
                g.drawString(lines[i], left + w / 2, top + i * f.getHeight(), Graphics.TOP | Graphics.HCENTER);
            int half = f.stringWidth(lines[0]) / 2 + 14;
            for (int i = 0; i < 2 && !boxed; i++)
                if (titleSprites[i] != null)
                    titleSprites[i].draw(g, left + w / 2 + (i == 0 ? -half : half), top + f.getHeight() / 2);
        }
        return h + 6;
    }

    /**
     * Draws the rows from top (g null only measures, and notes the focused row's place) and returns
     * their height. Bars leave 20 pixels on the left for World.cursorSprite at the focused one.
     */
    private int drawBody(Graphics g, int left, int top, int w) {
        int start = top;
        Font f = font(1);
        for (int s = 0; s < kinds.length; s++) {
            int h;
            if (kinds[s] == 0) {
                h = Math.max(f.getHeight(), icons[s] == null ? 0 : icons[s].getHeight()) + 2;
                if (s == focus) {
                    focusTop = top - start;
                    focusBottom = focusTop + h;
                }
                if (g != null)
                    drawRow(g, s, left, top, w, h);
                h += 2;
            } else if (kinds[s] == 1 && images[s] != null) {
                h = images[s].getHeight() + 4;
                if (g != null)
                    g.drawImage(images[s], left + w / 2, top, Graphics.TOP | Graphics.HCENTER);
            } else if (kinds[s] == 1) {
                String[] lines = wrapText(texts[s], f, w);
                h = lines.length * f.getHeight() + 4;
                for (int i = 0; g != null && i < lines.length; i++) {
                    g.setFont(f);
                    g.setColor(INK);
                    g.drawString(lines[i], left, top + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            } else {
                h = 0;
            }
            top += h;
        }
        return top - start;
    }

    /**
     * A bar: its fill, the icon (sprites are anchored at their centre, as loadFrameSet makes them),
     * the label, and an option's value at the right as "< value >".
     */
    private void drawRow(Graphics g, int s, int left, int top, int w, int h) {
        boolean focused = s == focus;
        int x = left + 20;
        w -= 20;
        if (focused && World.cursorSprite != null)
            World.cursorSprite.draw(g, left + 9, top + h / 2);
        fill(g, x, top, w, h, focused ? 2 : 1);
        int textX = x + 6;
        if (icons[s] != null) {
            icons[s].draw(g, textX + icons[s].getWidth() / 2, top + h / 2);
            textX += icons[s].getWidth() + 6;
        }
        Font f = font(focused ? 2 : 1);
        g.setFont(f);
        g.setColor(INK);
        int textY = top + (h - f.getHeight()) / 2;
        if (texts[s] != null)
            g.drawString(texts[s], textX, textY, Graphics.TOP | Graphics.LEFT);
        if (options[s] != null)
            g.drawString("< " + options[s][values[s]] + " >", x + w - 6, textY, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * steps bands of equal height from c1 to c2: 100 pixels from 0x000000 to 0xFF0000 in 5 steps
     * are 20-pixel bands of red 0, 63, 127, 191 and 255.
     */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int steps) {
        for (int i = 0; i < steps; i++) {
            int t = steps > 1 ? i * 256 / (steps - 1) : 0;
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int a = c1 >> shift & 255;
                color |= (a + (((c2 >> shift & 255) - a) * t >> 8)) << shift;
            }
            g.setColor(color);
            int bandY = y + h * i / steps;
            g.fillRect(x, bandY, w, y + h * (i + 1) / steps - bandY);
        }
    }

    /**
     * Lines of text no wider than width (a line holds at least one character). A literal
     * backslash-n pair breaks a line, so "a\\n\\nb" gives "a", "", "b". A line that would end inside
     * a latin word breaks after its last space instead, if it has one; Chinese breaks anywhere.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (text != null) {
            int end = text.indexOf("\\n", start);
            String part = text.substring(start, end < 0 ? text.length() : end);
            int from = 0;
            do {
                int to = from;
                while (to < part.length() && (to == from || font.substringWidth(part, from, to + 1 - from) <= width))
                    to++;
                if (to < part.length() && part.charAt(to) > ' ' && part.charAt(to) < 128
                        && part.charAt(to - 1) < 128 && part.lastIndexOf(' ', to) > from)
                    to = part.lastIndexOf(' ', to) + 1;
                lines.addElement(part.substring(from, to));
                from = to;
            } while (from < part.length());
            if (end < 0)
                break;
            start = end + 2;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Drawn left and right of full-screen panels' title texts.
     */
    public static void setTitleSprites(Sprite left, Sprite right) {
        titleSprites[0] = left;
        titleSprites[1] = right;
    }

    public static void setFonts(Font title, Font item, Font focused) {
        menuFonts[0] = title;
        menuFonts[1] = item;
        menuFonts[2] = focused;
    }
}
