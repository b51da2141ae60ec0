import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Mission stage 1002, the march: after the dive (1001) of a kind-2 or kind-3 level, penguin squads
 * cross a field three screens wide from its foot to the goal line at its top. Left and right pick
 * one of six routes (the camera follows), confirm sends a squad up it. Bears patrol across the
 * field: a squad that meets one knocks a hit point off it and is lost; a bear out of hit points is
 * beaten. Squads pick up the fish on their route. The stage is won once needed(level) squads
 * reach the goal; it is lost when the time runs out or too few squads are left to make it. Fish
 * and bears beaten earn the coins (World.getFishAndBears).
 */
public class ProgressScreen {
    static final int ROUTES = 6;
    /** The goal line's y; squads start START_GAP above the bottom. */
    static final int GOAL_Y = 40;
    static final int START_GAP = 40;
    static final int HOLD_MS = 1500;

    /** 0 play, 1 lost, 2 won, 3 goal page (World.pageMenu), 4 info page (World.infoMenu), 5 pan to the goal. */
    public static int state;
    /** Ms spent in the lost and won states 1 and 2; 0 when they, or the pan, begin. */
    public static int stateTime;
    /** The hits of the 1001 stage, carried over; 10 points each in the level score. */
    public static int diveHits;
    /** Confirm held: starts play on a page, sends a squad in play. Used up once acted on. */
    public static boolean fireHeld;
    /** The selected route, 0..5 from the left. */
    public static int route;
    /** Ms left to play, and to the next squad that may be sent. */
    public static int timeLeft;
    static int sendWait;
    /** Per bear: x in 16.16, row y, speed in pixels a second (the sign is the way), patrol ends, kind, hit points. */
    static int[] bearX, bearY, bearSpeed, bearMin, bearMax, bearKind, bearHp;
    /** Per route: y of its fish, -1 once taken. */
    static int[] fishY = new int[ROUTES];
    static Sprite unitSprite;
    static Sprite fishSprite;
    static Sprite[] bearSprites = new Sprite[3];
    static int lastFlags;

    public static int fieldWidth() {
        return DCTuxedo.screenWidth * 3;
    }

    /** Route r runs up the middle of the r-th sixth of the field: routeX(0) is 60 on a 720 field. */
    public static int routeX(int r) {
        return fieldWidth() * (2 * r + 1) / (2 * ROUTES);
    }

    /** Squads that must reach the goal: 3, one more every two chapters (chapter 4 needs 5). */
    public static int needed(int level) {
        return 3 + World.levelData[level][5] / 2;
    }

    /** Squads to send: needed plus 3 spare, plus one for each reinforcement upgrade (bits 16, 64). */
    public static int squads(int level, int mask) {
        return needed(level) + 3 + (testBit(mask, 16) ? 1 : 0) + (testBit(mask, 64) ? 1 : 0);
    }

    /**
     * Time limit in ms of both missions: the level's seconds, 10 more with upgrade bit 1 and 15
     * more with bit 128, so 60 s with both gives 85000.
     */
    public static int timeLimit(int seconds, int mask) {
        return (seconds + (testBit(mask, 1) ? 10 : 0) + (testBit(mask, 128) ? 15 : 0)) * 1000;
    }

    /** A squad climbs 24 pixels a second, 32 with the forced march upgrade (bit 256). */
    public static int squadSpeed(int mask) {
        return testBit(mask, 256) ? 32 : 24;
    }

    /**
     * Loader steps 0..11: 0 lays out the field, 1 the sprites, 2 the briefing pages (state 3).
     * Level l, chapter c: 2 + c bears in rows spread over the field, bear i of kind (l + i) % 3
     * with kind + 1 hit points patrolling three routes around route (5l + 4i) % 6; one fish per route.
     */
    public static void load(int step) {
        int level = DCTuxedo.currentLevel;
        int bottom = DCTuxedo.screenHeight - START_GAP;
        if (step == 0) {
            World.squadBits = new short[32];
            for (int i = 0; i < squads(level, DCTuxedo.upgradeMask); i++)
                World.squadBits[i] = 1;
            World.collected = World.bonusA = World.bonusB = World.bonusC = 0;
            int count = 2 + World.levelData[level][5];
            bearX = new int[count];
            bearY = new int[count];
            bearSpeed = new int[count];
            bearMin = new int[count];
            bearMax = new int[count];
            bearKind = new int[count];
            bearHp = new int[count];
            for (int i = 0; i < count; i++) {
                int centre = routeX((5 * level + 4 * i) % ROUTES);
                bearMin[i] = Math.max(20, centre - 3 * fieldWidth() / (2 * ROUTES));
                bearMax[i] = Math.min(fieldWidth() - 20, centre + 3 * fieldWidth() / (2 * ROUTES));
                bearX[i] = centre << 16;
                bearY[i] = GOAL_Y + (i + 1) * (bottom - GOAL_Y) / (count + 1);
                bearKind[i] = (level + i) % 3;
                bearHp[i] = bearKind[i] + 1;
                bearSpeed[i] = (i % 2 == 0 ? 1 : -1) * (40 - 8 * bearKind[i]);
            }
            for (int r = 0; r < ROUTES; r++)
                fishY[r] = GOAL_Y + 20 + (67 * r + 29 * level) % (bottom - GOAL_Y - 40);
            route = 0;
            World.cameraX = 0;
            World.panTime = 0;
            timeLeft = timeLimit(DCTuxedo.getTimeLimit(), DCTuxedo.upgradeMask);
            sendWait = 0;
            stateTime = 0;
            fireHeld = false;
        } else if (step == 1) {
            unitSprite = new Sprite(DCTuxedo.spriteFrames[2]);
            fishSprite = new Sprite(DCTuxedo.spriteFrames[21]);
            for (int k = 0; k < 3; k++)
                bearSprites[k] = new Sprite(DCTuxedo.spriteFrames[3 + k]);
            World.focusTarget = new Sprite(DCTuxedo.spriteFrames[28]);
            World.focusTarget.focusX = fieldWidth() / 2;
            World.focusTarget.focusY = GOAL_Y / 2;
        } else if (step == 2) {
            World.pageMenu = page(GameScreen.formatString(GameScreen.getString(211), new String[]{
                    "" + needed(level), "" + squads(level, DCTuxedo.upgradeMask), "" + timeLeft / 1000}), 200);
            World.infoMenu = page(GameScreen.getString(86), 5);
            state = 3;
        }
    }

    /** A text page of the stage: OK on the left, command right (200 info, 5 back) on the right. */
    static Menu page(String text, int right) {
        Menu menu = DCTuxedo.buildPanel(GameScreen.getString(210), text);
        menu.setSoftKey(right, 1);
        return menu;
    }

    public static void update(int ms) {
        moveCamera(ms);
        if (state == 3 || state == 4) {
            (state == 3 ? World.pageMenu : World.infoMenu).update(ms);
            if (fireHeld) {
                fireHeld = false;
                lastFlags = DCTuxedo.inputFlags;
                GameScreen.clearSoftKeys();
                GameScreen.setSoftKeyLabel(9, 0);
                state = 0;
            }
        } else if (state == 0) {
            play(ms);
        } else if (state == 5) {
            if (World.panTime == 0) {
                state = 2;
                stateTime = 0;
            }
        } else {
            stateTime += ms;
            if (stateTime >= HOLD_MS && stateTime - ms < HOLD_MS) {
                if (state == 2) {
                    win();
                } else {
                    // Lost: nothing is paid and the level keeps its state; the stage's slots are
                    // dropped (the cheat's ending builds won ones), and the map opens again.
                    World.squadBits = null;
                    DCTuxedo.startLoading(13);
                }
            }
        }
    }

    /**
     * Ends a won stage. A kind-3 level's first completion raises playerRank by one (at most 6) and
     * queues the map's cutscene before finishLevel(2) marks it state 5; kind 2 ends in finishLevel(1).
     */
    static void win() {
        int level = DCTuxedo.currentLevel;
        if (World.levelData[level][4] == 3) {
            if (DCTuxedo.levelStates[level] < 2) {
                if (DCTuxedo.playerRank < 6)
                    DCTuxedo.playerRank++;
                World.pendingCutscene = true;
            }
            DCTuxedo.finishLevel(2);
        } else {
            DCTuxedo.finishLevel(1);
        }
    }

    /** Pans by scrollTo while a pan runs, else eases toward the selected route, then sets goalOffScreen. */
    static void moveCamera(int ms) {
        if (World.panTime > 0) {
            int step = Math.min(ms, World.panTime);
            World.cameraX += World.panVelocity * step;
            World.panTime -= step;
        } else if (state == 0) {
            int target = Math.max(0, Math.min(routeX(route) - DCTuxedo.screenWidth / 2,
                    fieldWidth() - DCTuxedo.screenWidth)) << 16;
            int most = ms * 26214; // 0.4 pixels a ms in 16.16
            World.cameraX += Math.max(-most, Math.min(most, target - World.cameraX));
        }
        int goal = World.focusTarget.focusX - (World.cameraX >> 16);
        DCTuxedo.goalOffScreen = goal < 0 || goal > DCTuxedo.screenWidth;
    }

    /** One play step: keys, bears, squads, then the end checks. */
    static void play(int ms) {
        int flags = DCTuxedo.inputFlags;
        int pressed = flags & ~lastFlags;
        lastFlags = flags;
        if ((pressed & 1) != 0 && route > 0)
            route--;
        if ((pressed & 2) != 0 && route < ROUTES - 1)
            route++;
        sendWait -= ms;
        if (fireHeld && sendWait <= 0 && World.countSlots(1) > 0) {
            fireHeld = false;
            World.spawnUnit(3, 1);
            sendWait = 600;
        }
        for (int i = 0; i < bearX.length; i++) {
            bearX[i] += (bearSpeed[i] << 16) / 1000 * ms;
            if (bearX[i] >> 16 < bearMin[i] || bearX[i] >> 16 > bearMax[i]) {
                bearSpeed[i] = -bearSpeed[i];
                bearX[i] = Math.max(bearMin[i], Math.min(bearMax[i], bearX[i] >> 16)) << 16;
            }
        }
        int climb = (squadSpeed(DCTuxedo.upgradeMask) << 16) / 1000 * ms;
        for (int i = 0; i < 32; i++) {
            if (World.squadBits[i] == 3)
                march(i, climb);
        }
        timeLeft -= ms;
        int there = World.countSlots(7);
        if (World.getSquadsLeft() == 0) {
            stateTime = 0;
            if (DCTuxedo.goalOffScreen) {
                state = 5;
                World.scrollTo(World.focusTarget.focusX - DCTuxedo.screenWidth / 2, 0, 1500);
            } else {
                state = 2;
            }
        } else if (timeLeft <= 0 || there + World.countSlots(1) + World.countSlots(3) < needed(DCTuxedo.currentLevel)) {
            stateTime = 0;
            state = 1;
        }
    }

    /**
     * Moves squad i up by climb (16.16): it takes the fish of its route when passing it, meets the
     * first live bear within 18 pixels across and 10 up or down (that bear loses a hit point, the
     * squad is lost: bits 11), and arrives (bits 7) at GOAL_Y.
     */
    static void march(int i, int climb) {
        World.unitY[i] -= climb;
        int x = World.unitX[i];
        int y = World.unitY[i] >> 16;
        int r = x * ROUTES / fieldWidth();
        if (fishY[r] >= y && fishY[r] != -1) {
            fishY[r] = -1;
            World.collected++;
        }
        for (int b = 0; b < bearX.length; b++) {
            if (bearHp[b] > 0 && Math.abs((bearX[b] >> 16) - x) < 18 && Math.abs(bearY[b] - y) < 10) {
                World.squadBits[i] = 11;
                if (--bearHp[b] == 0) {
                    if (bearKind[b] == 0)
                        World.bonusA++;
                    else if (bearKind[b] == 1)
                        World.bonusB++;
                    else
                        World.bonusC++;
                }
                return;
            }
        }
        if (y <= GOAL_Y)
            World.squadBits[i] = 7;
    }

    public static void draw(Graphics g) {
        int w = DCTuxedo.screenWidth;
        int h = DCTuxedo.screenHeight;
        int left = World.cameraX >> 16;
        int bottom = h - START_GAP;
        g.setColor(0xdcecf8);
        g.fillRect(0, 0, w, h);
        g.setColor(0x90b0d8);
        g.fillRect(0, 0, w, GOAL_Y);
        for (int r = 0; r < ROUTES; r++) {
            int x = routeX(r) - left;
            g.setColor(r == route ? 0x3070c0 : 0xb0c4dc);
            g.drawLine(x, GOAL_Y, x, bottom);
            if (fishY[r] != -1)
                fishSprite.draw(g, x, fishY[r]);
        }
        g.setColor(0x3070c0);
        g.fillTriangle(routeX(route) - left, bottom, routeX(route) - left - 8, bottom + 12, routeX(route) - left + 8, bottom + 12);
        World.focusTarget.draw(g, World.focusTarget.focusX - left, World.focusTarget.focusY);
        for (int b = 0; b < bearX.length; b++)
            if (bearHp[b] > 0)
                bearSprites[bearKind[b]].draw(g, (bearX[b] >> 16) - left, bearY[b]);
        // Marching squads (bits 3) and those at the goal (7).
        for (int i = 0; i < 32; i++)
            if (World.squadBits != null && (World.squadBits[i] | 4) == 7)
                unitSprite.draw(g, World.unitX[i] - left, World.unitY[i] >> 16);
        Font font = DCTuxedo.fonts[1];
        g.setFont(font);
        g.setColor(0x102040);
        g.drawString(GameScreen.formatString(GameScreen.getString(214), new String[]{"" + Math.max(0, timeLeft + 999) / 1000}), 4, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(GameScreen.formatString(GameScreen.getString(215), new String[]{"" + World.countSlots(1)}), w / 2, 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString(World.countSlots(7) + "/" + needed(DCTuxedo.currentLevel), w - 4, 2, Graphics.TOP | Graphics.RIGHT);
        g.drawString(GameScreen.formatString(GameScreen.getString(216), new String[]{"" + World.getFishAndBears()}), 4, 4 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
        if (state == 1 || state == 2) {
            g.setColor(0xffffff);
            g.fillRect(0, h / 2 - 20, w, 40);
            g.setColor(state == 2 ? 0x206020 : 0x802020);
            g.drawString(GameScreen.getString(state == 2 ? 212 : 213), w / 2, h / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (state == 3 || state == 4) {
            (state == 3 ? World.pageMenu : World.infoMenu).draw(g);
        }
    }

    /**
     * mask with bits added: setBit(4, 1) is 5 (the shop's upgradeMask).
     */
    public static int setBit(int mask, int bits) {
        return mask | bits;
    }

    /**
     * Whether all of bits are set in mask: testBit(5, 4) is true, testBit(5, 6) is false.
     */
    public static boolean testBit(int mask, int bits) {
        return (mask & bits) == bits;
    }
}
