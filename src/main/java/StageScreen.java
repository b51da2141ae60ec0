import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Stage 1001, the dive mission. A penguin commando flies right across the top at
 * World.scrollSpeed px/s and wraps round the screen edge; fire makes it dive straight down and
 * climb back. Bears walk along the ground; a dive whose bottom meets a bear is a hit. The stage is
 * won when the time runs out with getDiveGoal() hits or more, or at once with goal + 4 hits (the
 * most coins); it fails when the time runs out short of the goal. Positions are in 1/1000 px.
 * Modes: 0 idle (left), 1 play, 2 failed (stageMenu), 3 completed (turns into 4), 4 the result on
 * World.pageMenu (fire goes on), 5 the briefing World.pageMenu, 6 the info page World.infoMenu.
 */
public class StageScreen {
    static final int BEARS = 3;
    static final int FLY_Y = 50;
    static final int DIVE_SPEED = 300;
    /** A bear is 24 px wide and leaves the screen by this much before it wraps. */
    static final int MARGIN = 20;
    public static int mode;
    public static Menu stageMenu;
    public static boolean fireHeld;
    /** Bears hit and bears needed (World.getDiveHits(), World.getDiveGoal()). */
    static int hits;
    static int goal;
    /** Play time left in ms. */
    static int timeLeft;
    static int hitRange;
    /** Penguin x (1/1000 px), y (px), state 0 flying, 1 diving, 2 climbing. */
    static int penguinX;
    static int penguinY;
    static int penguinState;
    /** Fire as the last tick saw it: a dive, a start or going on needs a new press. */
    static boolean lastFire;
    static int[] bearX = new int[BEARS];
    static int[] bearSpeed = new int[BEARS];
    /** The last hit: where, and ms left to show it. */
    static int puffX;
    static int puffTime;
    static Sprite penguin;
    static Sprite bear;
    static Sprite puff;

    /**
     * Loader steps 0..11: 0 the sprites from DCTuxedo.spriteFrames (sets 22 penguin, 25 bear, 21
     * hit), 1 the rules, 2 the briefing and info pages; after 11 the briefing (mode 5) shows.
     */
    public static void load(int step) {
        if (step == 0) {
            penguin = sprite(22);
            bear = sprite(25);
            puff = sprite(21);
        } else if (step == 1) {
            reset();
        } else if (step == 2) {
            String[] v = {"" + goal, "" + timeLeft / 1000, "" + (goal + 2), "" + (goal + 4), "" + goal};
            World.pageMenu = DCTuxedo.buildPanel(GameScreen.getString(88),
                    GameScreen.formatString(GameScreen.getString(190), v));
            World.pageMenu.setSoftKey(200, 1);
            World.infoMenu = DCTuxedo.buildPanel(GameScreen.getString(20), GameScreen.getString(85));
            World.infoMenu.setSoftKey(5, 1);
        } else if (step == 11) {
            World.pageTime = 0;
            mode = 5;
        }
    }

    private static Sprite sprite(int set) {
        Frame[] frames = DCTuxedo.spriteFrames[set];
        return frames == null ? null : new Sprite(frames, true);
    }

    /**
     * Starts the play afresh (mode 1) with the rules of the current level and the bought upgrades:
     * goal 6 + chapter (one fewer with bit 32), time levelData[level][2] seconds (+10 with bit 1,
     * +15 with bit 128), flight 60 px/s (-15 each with bits 2 and 4), hit range 10 px (18 with bit
     * 8). Chapter 0 without upgrades: 6 bears in 60 s.
     */
    public static void reset() {
        int mask = DCTuxedo.upgradeMask;
        int level = DCTuxedo.currentLevel;
        int chapter = World.levelData != null && World.levelData[level] != null ? World.levelData[level][5] : 0;
        goal = 6 + chapter - ((mask & 32) != 0 ? 1 : 0);
        timeLeft = ProgressScreen.timeLimit(DCTuxedo.getTimeLimit(), mask);
        World.scrollSpeed = 60 - ((mask & 2) != 0 ? 15 : 0) - ((mask & 4) != 0 ? 15 : 0);
        hitRange = (mask & 8) != 0 ? 18 : 10;
        hits = 0;
        penguinX = 0;
        penguinY = FLY_Y;
        penguinState = 0;
        puffTime = 0;
        for (int i = 0; i < BEARS; i++) {
            bearX[i] = (i + 1) * DCTuxedo.screenWidth * 1000 / (BEARS + 1);
            bearSpeed[i] = (20 + 4 * chapter + 6 * i) * (i % 2 == 0 ? 1 : -1);
        }
        fireHeld = false;
        lastFire = true;
        mode = 1;
    }

    /**
     * A position moved by speed px/s over ms, wrapped to 0..width-1 (all in 1/1000 px): x 239000
     * moved 60 px/s for 100 ms on a 240000 width gives 5000.
     */
    static int wrap(int x, int speed, int ms, int width) {
        x = (x + speed * ms) % width;
        return x < 0 ? x + width : x;
    }

    /**
     * The index of the first bear within range px of x (1/1000 px), or -1: a bear at 100 px is hit
     * by a dive at 86 px with range 14, but not at 85.
     */
    static int findHit(int x, int range) {
        for (int i = 0; i < BEARS; i++) {
            if (Math.abs(bearX[i] - MARGIN * 1000 - x) <= range * 1000) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fire is held while fireHeld is set (DCTuxedo sets it on press, clears it on release) or the
     * canvas latched a tap shorter than a tick; only a new press dives, starts or goes on.
     */
    public static void update(int ms) {
        boolean fire = fireHeld | (GameScreen.instance.getKeyStates() & GameCanvas.FIRE_PRESSED) != 0;
        boolean press = fire && !lastFire;
        lastFire = fire;
        World.pageTime += ms;
        if (mode == 5 || mode == 6) {
            (mode == 5 ? World.pageMenu : World.infoMenu).update(ms);
            if (press) {
                reset();
                GameScreen.clearSoftKeys();
                GameScreen.setSoftKeyLabel(9, 0);
            }
        } else if (mode == 2) {
            stageMenu.update(ms);
        } else if (mode == 3) {
            complete();
        } else if (mode == 4) {
            World.pageMenu.update(ms);
            if (press) {
                mode = 0;
                if (World.levelData[DCTuxedo.currentLevel][4] == 1) {
                    DCTuxedo.finishLevel(0);
                } else {
                    ProgressScreen.diveHits = hits;
                    DCTuxedo.startLoading(1002);
                }
            }
        } else if (mode == 1) {
            play(ms, press);
        }
    }

    private static void play(int ms, boolean press) {
        int width = DCTuxedo.screenWidth * 1000;
        int bottom = DCTuxedo.screenHeight - 52;
        for (int i = 0; i < BEARS; i++) {
            bearX[i] = wrap(bearX[i], bearSpeed[i], ms, width + 2000 * MARGIN);
        }
        if (penguinState == 0) {
            penguinX = wrap(penguinX, World.scrollSpeed, ms, width);
            if (press) {
                penguinState = 1;
            }
        } else if (penguinState == 1) {
            penguinY += DIVE_SPEED * ms / 1000;
            if (penguinY >= bottom) {
                penguinY = bottom;
                penguinState = 2;
                int i = findHit(penguinX, hitRange);
                if (i >= 0) {
                    hits++;
                    puffX = penguinX;
                    puffTime = 400;
                    // The bear walks in again from off the screen behind it.
                    bearX[i] = bearSpeed[i] > 0 ? 0 : width + 2000 * MARGIN - 1;
                }
            }
        } else {
            penguinY -= 2 * DIVE_SPEED * ms / 1000;
            if (penguinY <= FLY_Y) {
                penguinY = FLY_Y;
                penguinState = 0;
            }
        }
        puffTime -= ms;
        timeLeft -= ms;
        if (hits >= goal + 4 || timeLeft <= 0 && hits >= goal) {
            mode = 3;
        } else if (timeLeft <= 0) {
            timeLeft = 0;
            stageMenu = DCTuxedo.buildPanel(GameScreen.getString(194),
                    GameScreen.formatString(GameScreen.getString(195), new String[]{"" + hits, "" + goal}));
            stageMenu.setSoftKey(202, 0);
            stageMenu.setSoftKey(203, 1);
            stageMenu.open();
            mode = 2;
        }
        if (bear != null) {
            bear.update(ms);
            penguin.update(ms);
        }
    }

    /**
     * Completion (mode 3, the cheat's too: it counts the bears needed as hit): the result page on
     * World.pageMenu, with levelResult the coins this run adds to those the level has paid.
     */
    private static void complete() {
        if (hits < goal) {
            hits = goal;
        }
        int paid = DCTuxedo.levelStates[DCTuxedo.currentLevel] - 1;
        World.levelResult = World.computeCoinsAdded(hits, World.scrollSpeed, goal, paid < 0 ? 0 : paid, true);
        String[] v = {"" + hits, "" + goal, "" + World.computeCoins(hits, World.scrollSpeed, goal),
                "" + World.levelResult, "" + hits * 5};
        boolean paying = World.levelData[DCTuxedo.currentLevel][4] == 1;
        World.pageMenu = DCTuxedo.buildPanel(GameScreen.getString(191),
                GameScreen.formatString(GameScreen.getString(paying ? 192 : 193), v));
        World.pageMenu.setSoftKey(-1, 0);
        World.pageMenu.setSoftKey(9, 1);
        World.pageMenu.open();
        World.pageTime = 0;
        mode = 4;
    }

    public static void draw(Graphics g) {
        int w = DCTuxedo.screenWidth;
        int h = DCTuxedo.screenHeight;
        int ground = h - 40;
        g.setColor(0x9cd0f0);
        g.fillRect(0, 0, w, ground);
        g.setColor(0xe8f0f8);
        g.fillRect(0, ground, w, h - ground);
        for (int i = 0; i < BEARS; i++) {
            drawSprite(g, bear, bearX[i] / 1000 - MARGIN, ground - 12, 0x805030);
        }
        int x = penguinX / 1000;
        drawSprite(g, penguin, x, penguinY, 0x202838);
        // Near an edge the penguin shows on both sides, so it is never lost.
        drawSprite(g, penguin, x < 12 ? x + w : x - w, penguinY, 0x202838);
        if (puffTime > 0) {
            drawSprite(g, puff, puffX / 1000, ground - 12, 0xffe040);
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0x102040);
        g.drawString(hits + "/" + goal, w - 4, 4, Graphics.TOP | Graphics.RIGHT);
        g.drawString("" + (timeLeft + 999) / 1000, 4, 4, Graphics.TOP | Graphics.LEFT);
        Menu menu = mode == 2 ? stageMenu : mode == 6 ? World.infoMenu : mode >= 4 ? World.pageMenu : null;
        if (menu != null) {
            menu.draw(g);
        }
    }

    private static void drawSprite(Graphics g, Sprite sprite, int x, int y, int color) {
        if (sprite != null) {
            sprite.draw(g, x, y);
        } else {
            g.setColor(color);
            g.fillRect(x - 12, y - 12, 24, 24);
        }
    }
}
