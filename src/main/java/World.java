import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world the screens share: the menus' hill backdrop and boxes, the world map (screens 13, 20,
 * 21, 22), the state the two missions (1001, 1002) hand to DCTuxedo, and mode 1004, a game of its
 * own played on screen 1004.
 */
public class World {
    // ---- menus: backdrop, boxes, random numbers ----
    /**
     * The hill backdrop's colours: sky at the top, sky at the horizon, ground at the horizon, ground
     * at the bottom. setLevelType picks them from levelColors.
     */
    public static int[] skyColors = new int[4];
    /**
     * The two hill strips, the second null for level type 2.
     */
    public static Sprite[] bgSprites = new Sprite[2];
    /**
     * Box edge tiles (frame set 97): frame 0 runs along a box's top, frame 4 along its bottom.
     */
    public static Sprite panelTiles;
    public static Image renderBuffer;
    /**
     * The marker menus draw beside their focused row.
     */
    public static Sprite cursorSprite;
    private static final int[][] levelColors = {
            {0x3070C8, 0xB8E0F8, 0x5C8C48, 0x2C4C24},
            {0x283068, 0xA0A8D8, 0xE8ECF4, 0x9098B8},
            {0x583888, 0xF0A868, 0xC8B080, 0x705030},
            {0x101830, 0x304870, 0x484848, 0x181818}};
    private static java.util.Random random = new java.util.Random();

    /**
     * Loads the box edge tiles, frame set 97, for good: its loader flag is set only for map targets,
     * but boxes are drawn on the menus too. The set's id is entry 97 of r9 entry 126.
     */
    public static void init() {
        try {
            DataInputStream in = GameScreen.openResource(589950);
            in.skipBytes(96 * 4);
            int id = in.readInt();
            in.close();
            panelTiles = new Sprite(Sprite.loadFrames(id));
        } catch (IOException e) {
        }
    }

    /**
     * A fresh screen-sized renderBuffer (the screen size is known from start-up step 60 on), to be
     * drawn again (needsRender).
     */
    public static void clear() {
        renderBuffer = Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        needsRender = true;
    }

    /**
     * Type 0 is a green day (hill sets 124 and 123), 1 snow at dusk (126, 125), 2 a desert evening
     * (127 alone), 3 the stage's night, which keeps the strips. A strip whose set is not loaded
     * (DCTuxedo.spriteFrames) keeps the one before.
     */
    public static void setLevelType(int type) {
        System.arraycopy(levelColors[type], 0, skyColors, 0, 4);
        if (type < 3) {
            Frame[] front = DCTuxedo.spriteFrames[type == 0 ? 124 : type == 1 ? 126 : 127];
            Frame[] back = type == 2 ? null : DCTuxedo.spriteFrames[type == 0 ? 123 : 125];
            if (front != null) {
                bgSprites[0] = new Sprite(front);
                bgSprites[1] = back == null ? null : new Sprite(back);
            }
        }
    }

    /**
     * 0 to n - 1; 0 when n is 0 or less.
     */
    public static int randomInt(int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    /**
     * The sine scaled by 1024, with 256 phase units to the full circle: sine(64) is 1024, sine(128)
     * is 0 and sine(192) is -1024.
     */
    public static int sine(int phase) {
        return (int) Math.round(Math.sin(phase * Math.PI / 128) * 1024);
    }

    /**
     * A boxed menu over the screen: up to timer 1000 its frame grows from a line at the box's
     * middle to full height (eased: half height at 333 ms), and from 1001 on the menu is drawn in it.
     */
    public static void drawPanelOverlay(Graphics g, Menu menu, int timer) {
        int h = menu.getHeight();
        if (timer <= 1000)
            h = h * sine(Math.max(timer, 0) * 64 / 1000) >> 10;
        menu.drawFrame(g, menu.getX(), menu.getY() + ((menu.getHeight() - h) >> 1), menu.getWidth(), h);
        if (timer > 1000)
            menu.draw(g);
    }

    public static void setCursorSprite(Sprite sprite) {
        cursorSprite = sprite;
    }

    // ---- the world map ----
    /**
     * 69, the count loadMap is called with, until a map is read: loadProgress sizes the level
     * states from it at start-up, before any map is loaded.
     */
    public static int levelCount = 69;
    /**
     * levelData[i] = {x, y, time limit of 1001, of 1002 (seconds), kind, chapter, then the level
     * linked up, right, down, left (0 none)}; a null row is no level. 61 is home.
     */
    public static int[][] levelData;
    public static int mapWidth;
    public static int mapHeight;
    public static int minCameraY;
    /**
     * Entry 0 is 0 (drawMap starts at 1), then levels 1..levelCount-1 and sparks 256..275 sorted
     * by y, so that lower ones draw later: a level at y 195 follows a spark at y 50.
     */
    public static int[] entityIds;
    /**
     * Three ints per spark, 20 sparks: type 1..4 (0 is none), x, y.
     */
    public static int[] sparks;
    public static boolean needsRender;
    public static Sprite markerSprite;
    public static Sprite shadowSprite;
    public static Sprite coinSprite;
    /**
     * Ground of chapters 0..4: the floe under each shown level.
     */
    private static final int[] chapterColors = {0xE8F4FC, 0xD0ECC8, 0xF4E4C0, 0xDCD4F0, 0xF0CCC4};

    /**
     * Reads the map (written by ResourceBuilder from res/map.txt): shorts width, height, minCameraY and the level count; per level a
     * present byte and, if 1, 6 + links shorts; then a short spark count and per spark a byte type
     * and shorts x, y (levels and flag are unused: the count comes from the data). It runs at step
     * 0 of every map and stage load, so it also marks the levels for this map entry (markLevels).
     */
    public static void loadMap(DataInputStream in, int levels, boolean flag, int links) throws IOException {
        mapWidth = in.readShort();
        mapHeight = in.readShort();
        minCameraY = in.readShort();
        levelCount = in.readShort();
        levelData = new int[levelCount][];
        for (int i = 0; i < levelCount; i++) {
            if (in.readByte() != 0) {
                levelData[i] = new int[6 + links];
                for (int k = 0; k < 6 + links; k++) {
                    levelData[i][k] = in.readShort();
                }
            }
        }
        sparks = new int[60];
        int count = in.readShort();
        for (int i = 0; i < count * 3; i += 3) {
            sparks[i] = in.readByte();
            sparks[i + 1] = in.readShort();
            sparks[i + 2] = in.readShort();
        }
        in.close();
        entityIds = new int[levelCount + 20];
        for (int i = 1; i < entityIds.length; i++) {
            int id = i < levelCount ? i : 256 + i - levelCount;
            int j = i;
            for (; j > 1 && entityY(entityIds[j - 1]) > entityY(id); j--) {
                entityIds[j] = entityIds[j - 1];
            }
            entityIds[j] = id;
        }
        markLevels(DCTuxedo.levelStates);
    }

    private static int entityY(int id) {
        if (id >= 256) {
            return sparks[(id - 256) * 3 + 2];
        }
        return levelData[id] == null ? 0 : levelData[id][1];
    }

    /**
     * Opens the way, as walking needs a completed end: home 61 is completed (5); a level of a
     * shown chapter (below DCTuxedo.playerRank) at state 0 or 1 next to a completed one (2 to 5)
     * becomes completed (5) if a waypoint (kind 0), else open (1). Repeated until nothing changes,
     * so a row of waypoints after a completed level completes at once.
     */
    static void markLevels(byte[] states) {
        if (states == null || states.length < levelCount || levelCount <= 61) {
            return;
        }
        states[61] = 5;
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int i = 1; i < levelCount; i++) {
                int[] level = levelData[i];
                for (int k = 6; level != null && level[5] < DCTuxedo.playerRank && k < 10; k++) {
                    if (level[k] > 0 && states[level[k]] >= 2 && states[i] < 2) {
                        changed |= level[4] == 0;
                        states[i] = (byte) (level[4] == 0 ? 5 : 1);
                    }
                }
            }
        }
    }

    /**
     * The map's ground in the screen rect x, y, w, h whose top left shows map point camX, camY:
     * sea with a 32-pixel grid moving with the map, and under each level of a shown chapter (below
     * DCTuxedo.playerRank) a floe in its chapter's colour. Floes of a row touch, so chapters read
     * as areas and hidden ones stay sea.
     */
    public static void drawBackground(Graphics g, int x, int y, int w, int h, int camX, int camY) {
        g.setClip(x, y, w, h);
        g.setColor(0x3A78B8);
        g.fillRect(x, y, w, h);
        g.setColor(0x4482C0);
        for (int gx = x - (camX & 31); gx < x + w; gx += 32) {
            g.drawLine(gx, y, gx, y + h);
        }
        for (int gy = y - (camY & 31); gy < y + h; gy += 32) {
            g.drawLine(x, gy, x + w, gy);
        }
        for (int i = 1; levelData != null && i < levelCount; i++) {
            int[] level = levelData[i];
            if (level != null && level[5] < DCTuxedo.playerRank) {
                int fx = x + level[0] - camX - 33;
                int fy = y + level[1] - camY - 30;
                if (isRectVisible(x, y, w, h, fx, fy, 66, 60)) {
                    g.setColor(chapterColors[level[5] % 5]);
                    g.fillRoundRect(fx, fy, 66, 60, 24, 24);
                }
            }
        }
    }

    /**
     * Whether sprite, drawn with its anchor at px, py, overlaps the rect x, y, w, h: a 16x16 frame
     * anchored at 8, 8 drawn at -7, 0 shows its right column in a rect at 0, 0. Null never shows.
     */
    public static boolean isVisible(int x, int y, int w, int h, int px, int py, Sprite sprite) {
        return sprite != null && isRectVisible(x, y, w, h, px - sprite.getAnchorX(), py - sprite.getAnchorY(),
                sprite.getWidth(), sprite.getHeight());
    }

    /**
     * Whether rect rx, ry, rw, rh overlaps rect x, y, w, h; touching edges do not: 0, 0, 10, 10 and
     * 10, 0, 5, 5 do not overlap.
     */
    public static boolean isRectVisible(int x, int y, int w, int h, int rx, int ry, int rw, int rh) {
        return rx < x + w && rx + rw > x && ry < y + h && ry + rh > y;
    }

    /**
     * The coin label at the top left: a dark box with the coin icon, then "coins/cost" while an
     * upgrade is left to buy (12/15), else the coins alone. flag is unused.
     */
    public static void drawCoinLabel(Graphics g, int coins, int cost, boolean flag, Sprite icon) {
        StringBuffer text = new StringBuffer().append(coins);
        if (DCTuxedo.hasUpgradesLeft()) {
            text.append('/').append(cost);
        }
        if (DCTuxedo.fonts != null) {
            g.setFont(DCTuxedo.fonts[1]);
        }
        int th = g.getFont().getHeight();
        int iw = icon == null ? 0 : icon.getWidth() + 3;
        g.setClip(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
        g.setColor(0x203048);
        g.fillRoundRect(2, 2, iw + g.getFont().stringWidth(text.toString()) + 10, th + 4, 8, 8);
        if (icon != null) {
            icon.draw(g, 7 + icon.getAnchorX(), 4 + ((th - icon.getHeight()) >> 1) + icon.getAnchorY());
        }
        g.setColor(0xFFE060);
        g.drawString(text.toString(), 7 + iw, 4, Graphics.TOP | Graphics.LEFT);
    }

    // ---- mission 1001, the dive ----
    /** The dive penguin's flight speed in px/s (StageScreen.reset: 60, slower with upgrades). */
    public static int scrollSpeed;
    /** The coins the shown result adds to what the level has paid (computeCoinsAdded). */
    public static int levelResult;
    /** The mission's briefing page (its goal and coins), then its result page; infoMenu its help. */
    public static Menu pageMenu;
    public static Menu infoMenu;
    /** Ms since the shown page opened; callers set it to 0 when they open one. */
    public static int pageTime;

    /** Bears hit in the 1001 stage. */
    public static int getDiveHits() { return StageScreen.hits; }

    /** Bears the 1001 stage needs. */
    public static int getDiveGoal() { return StageScreen.goal; }

    /**
     * Coins for done of needed: 0 below needed (not completed), 1 from needed, 2 from needed + 2,
     * 3 from needed + 4. With needed 5: 4 gives 0, 5 and 6 give 1, 7 gives 2, 9 or more 3. speed is
     * not part of the rule (the slow-flight upgrades already ease it).
     */
    public static byte computeCoins(int done, int speed, int needed) {
        return (byte) (done < needed ? 0 : done < needed + 2 ? 1 : done < needed + 4 ? 2 : 3);
    }

    /**
     * The coins of computeCoins(done, speed, needed) less those already paid, not below 0 if
     * clamp: 3 coins with 1 paid gives 2, and 1 coin with 2 paid gives 0 (-1 unclamped).
     */
    public static int computeCoinsAdded(int done, int speed, int needed, int paid, boolean clamp) {
        int coins = computeCoins(done, speed, needed) - paid;
        return clamp && coins < 0 ? 0 : coins;
    }

    // ---- mission 1002, the march ----
    /** Fish the squads of stage 1002 picked up (1 point each in the level score). */
    public static int collected;
    /** Bears beaten in stage 1002 by size: small (1 hit), middle (2 hits), big (3 hits). */
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    /** The goal flag of stage 1002; a won stage pans the camera to its focusX, focusY. */
    public static Sprite focusTarget;
    /** Set by the first completion of a kind-3 level: the map then shows intro 22 (8 at rank 6). */
    public static boolean pendingCutscene;
    /**
     * One slot per squad of stage 1002, as bits: 1 a squad, 2 sent, 4 at the goal, 8 lost. So 0 is
     * no squad, 1 waits, 3 marches, 7 arrived and 11 fell to a bear.
     */
    public static short[] squadBits;
    /** Field position of each slot's squad: x in pixels (its route), y in 16.16. */
    public static int[] unitX = new int[32];
    public static int[] unitY = new int[32];
    /** Camera left edge of stage 1002 in 16.16, and the pan of scrollTo: 16.16 per ms, ms left. */
    public static int cameraX;
    public static int panVelocity;
    public static int panTime;

    /**
     * What the squads picked up and beat: fish plus bears beaten. With computeCoins's rule a won
     * stage (getSquadsLeft() 0) pays 1 coin, 2 from 2 of these, 3 from 4.
     */
    public static int getFishAndBears() {
        return collected + bonusA + bonusB + bonusC;
    }

    /**
     * Squads still to send to the goal: the level's needed less those there, so 0 once the stage
     * is won. Needing 3 with 1 there gives 2.
     */
    public static int getSquadsLeft() {
        return Math.max(0, ProgressScreen.needed(DCTuxedo.currentLevel) - countSlots(7));
    }

    /** Slots holding exactly these bits: countSlots(3) is the squads marching. */
    public static int countSlots(int bits) {
        int n = 0;
        for (int i = 0; squadBits != null && i < 32; i++)
            if (squadBits[i] == bits)
                n++;
        return n;
    }

    /**
     * Sends n waiting squads, giving their slots the bits kind at the foot of the selected route:
     * kind 3 marches up from there, kind 7 (the cheat's) stands at the goal at once and may also
     * be a squad already marching.
     */
    public static void spawnUnit(int kind, int n) {
        for (int i = 0; n > 0 && i < 32; i++) {
            if (squadBits[i] == 1 || kind == 7 && squadBits[i] == 3) {
                squadBits[i] = (short) kind;
                unitX[i] = ProgressScreen.routeX(ProgressScreen.route);
                unitY[i] = (kind == 7 ? ProgressScreen.GOAL_Y : DCTuxedo.screenHeight - ProgressScreen.START_GAP) << 16;
                n--;
            }
        }
    }

    /**
     * Pans the camera's top-left to (x, y) in ms. The field is one screen tall, so only x moves,
     * kept on the field: on a 720-wide field and a 240-wide screen, x 600 stops at 480.
     */
    public static void scrollTo(int x, int y, int ms) {
        x = Math.max(0, Math.min(x, ProgressScreen.fieldWidth() - DCTuxedo.screenWidth));
        panTime = Math.max(ms, 1);
        panVelocity = ((x << 16) - cameraX) / panTime;
    }

    /**
     * Fills squadBits as a won stage of the current level: its needed squads at the goal, none to
     * send. The cheat's ending calls it, since finishLevel(2) scores getFishAndBears/getSquadsLeft.
     */
    public static void initSquadBits() {
        int needed = ProgressScreen.needed(DCTuxedo.currentLevel);
        for (int i = 0; i < 32; i++)
            squadBits[i] = (short) (i < needed ? 7 : 0);
    }

    // ---- mode 1004 ----
    /** 0 while a round runs, 13 once its time ran out: eventPanel then shows the result. */
    public static int worldState;
    /** The result page of a finished round, soft keys 202 (play again) and 13 (leave). */
    public static Menu eventPanel;
    /** The field is 4 by 4 cells; cell i lies in column i % 4, row i / 4 (cell 6: column 2, row 1). */
    static final int FIELD_SIZE = 4;
    /** A round lasts 60 s. */
    static final int ROUND_TIME = 60000;
    /** cellKind[i]: 0 an empty hole, 1 a fish (10 points), 2 a bear (30 points). */
    static int[] cellKind = new int[FIELD_SIZE * FIELD_SIZE];
    /** Milliseconds cell i keeps its fish or bear before it dives again. */
    static int[] cellTime = new int[FIELD_SIZE * FIELD_SIZE];
    static int cursorColumn;
    static int cursorRow;
    static int worldScore;
    static int bestScore;
    static int timeLeft;
    /** Ms since the last fish or bear came up; in state 13 the ms the result page is open. */
    static int spawnTimer;
    /** Hole, fish and bear: frame sets 98, 99 and 100, which startLoading flags for 1004. */
    static Sprite[] fieldSprites;

    /**
     * The loader of screen 1004, one call per step 0..11: step 0 makes the field sprites and the
     * snow-at-dusk backdrop (the caller sets it only when coming back from the pause menu), step 11
     * starts a round.
     */
    public static void loadWorld(int step) {
        if (step == 0) {
            setLevelType(1);
            fieldSprites = new Sprite[3];
            for (int i = 0; i < 3; i++) {
                fieldSprites[i] = new Sprite(DCTuxedo.spriteFrames[98 + i]);
            }
        } else if (step == 11) {
            startRound();
        }
    }

    /**
     * A new round: every hole empty, the cursor top left, score 0, 60 s on the clock, state 0.
     */
    static void startRound() {
        for (int i = 0; i < cellKind.length; i++) {
            cellKind[i] = 0;
        }
        cursorColumn = 0;
        cursorRow = 0;
        worldScore = 0;
        timeLeft = ROUND_TIME;
        spawnTimer = 0;
        worldState = 0;
    }

    /**
     * Runs on every entry to screen 1004 (after loading, or back from pause panel 4): the round
     * goes on as it was, only soft key 9 (menu) is shown again. In state 13 the caller opens
     * eventPanel, which brings its own soft keys.
     */
    public static void showRoundSoftKeys() {
        GameScreen.clearSoftKeys();
        if (worldState != 13) {
            GameScreen.setSoftKeyLabel(9, 0);
        }
    }

    /**
     * Keys of screen 1004. In play, arrows (press or repeat) move the cursor, fire catches what is
     * under it, soft key 9 opens pause panel 4. After the round, 202 starts a new one and 13 goes
     * straight to the main menu (panel 2; nothing is lost, so no confirm panel).
     */
    public static void handleKey(int code, int type) {
        if (type == 3) {
            if (worldState != 13) {
                if (code == 9) {
                    DCTuxedo.queuePanel(4);
                }
            } else if (code == 202) {
                startRound();
                showRoundSoftKeys();
            } else if (code == 13) {
                DCTuxedo.stateFlags[0] = 1;
                DCTuxedo.queuePanel(2);
            }
            return;
        }
        if (worldState == 13 || type == 1) {
            return;
        }
        switch (GameScreen.mapGameAction(code)) {
            case 50:
                moveCursor(0, -1);
                break;
            case 56:
                moveCursor(0, 1);
                break;
            case 52:
                moveCursor(-1, 0);
                break;
            case 54:
                moveCursor(1, 0);
                break;
            case 53:
                if (type == 0) {
                    catchAt(cursorRow * FIELD_SIZE + cursorColumn);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the cursor one cell, kept on the field: left from column 0 stays in column 0.
     */
    static void moveCursor(int dx, int dy) {
        cursorColumn = Math.max(0, Math.min(FIELD_SIZE - 1, cursorColumn + dx));
        cursorRow = Math.max(0, Math.min(FIELD_SIZE - 1, cursorRow + dy));
    }

    /**
     * Fire on a cell: a fish scores 10, a bear 30, and the hole is empty again. An empty hole
     * scores nothing. Returns the points won.
     */
    static int catchAt(int cell) {
        int points = cellKind[cell] == 1 ? 10 : cellKind[cell] == 2 ? 30 : 0;
        cellKind[cell] = 0;
        worldScore += points;
        return points;
    }

    /**
     * One step of the round. Every 800 ms a random hole, if empty, shows a fish, or one time in
     * four a bear, for 1500 ms. When the 60 s are used up the round ends (state 13).
     */
    public static void updateWorld(int ms) {
        if (worldState == 13) {
            spawnTimer += ms;
            eventPanel.update(ms);
            return;
        }
        for (int i = 0; fieldSprites != null && i < 3; i++) {
            fieldSprites[i].update(ms);
        }
        for (int i = 0; i < cellKind.length; i++) {
            cellTime[i] -= ms;
            if (cellTime[i] <= 0) {
                cellKind[i] = 0;
            }
        }
        spawnTimer += ms;
        if (spawnTimer >= 800) {
            spawnTimer -= 800;
            int cell = randomInt(cellKind.length);
            if (cellKind[cell] == 0) {
                cellKind[cell] = randomInt(4) == 0 ? 2 : 1;
                cellTime[cell] = 1500;
            }
        }
        timeLeft -= ms;
        if (timeLeft <= 0) {
            endRound();
        }
    }

    /**
     * Ends the round: state 13, the best score kept for this session, and the result page (string
     * 231 with the score and the best) opened with soft keys 202 play again and 13 leave.
     */
    static void endRound() {
        timeLeft = 0;
        spawnTimer = 0;
        worldState = 13;
        bestScore = Math.max(bestScore, worldScore);
        eventPanel = DCTuxedo.buildPanel(GameScreen.getString(230), GameScreen.formatString(GameScreen.getString(231),
                new String[]{String.valueOf(worldScore), String.valueOf(bestScore)}));
        eventPanel.setSoftKey(202, 0);
        eventPanel.setSoftKey(13, 1);
        GameScreen.clearSoftKeys();
        eventPanel.open();
    }

    /**
     * Sky, hills, the 4 by 4 holes with what shows in them, the cursor (a white frame and the
     * start-up cursor sprite), score and time on top, and in state 13 the result page in a box
     * that opens over 1 s.
     */
    public static void drawWorld(Graphics g) {
        int w = DCTuxedo.screenWidth;
        int h = DCTuxedo.screenHeight;
        Menu.drawGradient(g, 0, 0, w, h, skyColors[0], skyColors[1], 8);
        for (int x = 0; bgSprites[0] != null && x < w; x += bgSprites[0].getWidth()) {
            bgSprites[0].draw(g, x, h);
        }
        // A 240x320 screen gives 60-pixel cells from y 30.
        int pitch = Math.min(w, h - 60) / FIELD_SIZE;
        int left = (w - pitch * FIELD_SIZE) / 2;
        int top = 30;
        for (int i = 0; i < cellKind.length; i++) {
            int x = left + i % FIELD_SIZE * pitch + pitch / 2;
            int y = top + i / FIELD_SIZE * pitch + pitch / 2;
            fieldSprites[0].draw(g, x, y + 8);
            if (cellKind[i] != 0) {
                fieldSprites[cellKind[i]].draw(g, x, y - 4);
            }
        }
        int cx = left + cursorColumn * pitch;
        int cy = top + cursorRow * pitch;
        g.setColor(0xffffff);
        g.drawRect(cx + 2, cy + 2, pitch - 5, pitch - 5);
        if (cursorSprite != null) {
            cursorSprite.draw(g, cx + pitch - 8, cy + 8);
        }
        g.setFont(DCTuxedo.fonts[1]);
        g.setColor(0);
        g.fillRect(0, 0, w, 22);
        g.setColor(0xffffff);
        g.drawString(GameScreen.formatString(GameScreen.getString(232), new String[]{String.valueOf(worldScore)}), 4, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(GameScreen.formatString(GameScreen.getString(233), new String[]{String.valueOf((timeLeft + 999) / 1000)}), w - 4, 4, Graphics.TOP | Graphics.RIGHT);
        if (worldState == 13) {
            drawPanelOverlay(g, eventPanel, spawnTimer);
        }
    }
}
