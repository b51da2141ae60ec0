/*
 * Full-screen MIDP canvas that serves as the game's input, drawing, resource, audio and
 * record-store layer. All of it runs through static state bound to one lazily created instance.
 * Key events are remapped, tracked in a held-key list and forwarded to the app object as press,
 * release, repeat or soft-key events, unless an exit, more-games or channel prompt takes them
 * first. Strings, images and sounds are read from packed archive files, one archive held at a
 * time, and the results are cached in hashtables. setMidlet must run before anything touches
 * instance, and initStrings before the caches, config values or soft keys are used; music goes
 * through a single player that is rebuilt on each tune change.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Registered as listener on every player built by createPlayer; playerUpdate ignores all events,
 * so loop ends and errors are not observed here.
 */
public final class GameScreen extends GameCanvas implements PlayerListener {
    private static GameCanvas2 midlet;
    /**
     * Set by setMidletActive(false) so that hideNotify does not pause the app a second time.
     */
    private static boolean suspended;
    /**
     * Set on reactivation so that the next showNotify is consumed without calling startApp.
     */
    private static boolean resumePending;
    /**
     * Registered id shown on the left soft key, or -1 when the key is empty; rightKeyIndex works
     * the same way for the right key.
     */
    private static int leftKeyIndex;
    private static String leftLabel;
    private static Image leftImage;
    private static int leftPriority;
    private static int rightKeyIndex;
    private static String rightLabel;
    private static Image rightImage;
    private static int rightPriority;
    private static Hashtable softKeyTable;
    private static Font font;
    /**
     * True only while repaintNow is inside serviceRepaints, and paint draws the game only then.
     */
    private static boolean repainting;
    static GameScreen instance;
    /**
     * Mapped codes of keys currently down, in press order; keyHistoryCount is the index of the
     * last entry, with -1 meaning none.
     */
    private static int[] keyHistory;
    private static int keyHistoryCount;
    private static int[] heldKeys;
    private static int leftKeyCode;
    private static int[] keyStates;
    private static int rightKeyCode;
    private static int[] keyRepeatCounts;
    private static int softKeyCode;
    public static boolean sessionFlag = false;
    public static boolean musicEnabled = false;
    public static boolean effectsEnabled = false;
    /**
     * Font height plus padding, set in initStrings; 0 until then.
     */
    private static int lineHeight;
    private static final String[] MIME_TYPES = {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
    private static final String[] FILE_EXTENSIONS = {".mid", ".wav", ".amr", ".mp3"};
    private static Player soundPlayer;
    private static Player musicPlayer;
    /**
     * Id of the tune last started by playMusic, reused by restartMusic; -1 after resetMusic.
     */
    private static int currentMusicId;
    private static int playState;
    /**
     * 0 means music off: playMusic and restartMusic do nothing, and setMusicMode(0) closes the
     * player.
     */
    private static int musicMode;
    private static int musicLoops;
    private static RateControl rateControl;
    private static MIDIControl midiControl;
    /**
     * Per-channel MIDI volume, -1 meaning not set, so applyPlayerSettings only reapplies channels
     * that were changed.
     */
    private static int[] channelVolumes;
    /**
     * Holds either a step (10 after a reset) or a rate written back by setMusicTempo.
     */
    private static int tempo;
    private static int volumeLevel;
    private static boolean tempoSupported = false;
    private static boolean volumeSupported = false;
    private static boolean channelVolumeSupported = false;
    /**
     * Selects the archive reader in loadResource, where only 0 is handled.
     */
    private static int resourceFormat;
    /**
     * Name of the one archive in resourceData; null whenever nothing valid is loaded.
     */
    private static String currentResourceName;
    private static byte[] resourceData;
    /**
     * Holds decoded Images from getImage and raw byte arrays from getResourceData, both keyed by
     * resource id.
     */
    private static Hashtable imageCache;
    private static Hashtable stringCache;
    private static int languageIndex;
    private static String[] languageNames;
    /**
     * 25 slots filled in initStrings, addressed 1-based through getConfigValue.
     */
    private static String[] configValues;
    private static final char[] minusSigns = {35, '\u2212', 45};
    public static String resourcePrefix = "";
    /**
     * When true, saveRecord skips writing and saveRecordIfAllowed skips unless its mode is 1.
     */
    private static boolean recordWritesBlocked;
    private static AudioManager audioManager;
    private static SettingsStore settingsStore;
    private static int frameDelay = 1000;
    /**
     * Sets up full-screen mode and the key arrays; a keyHistoryCount of -1 starts the held-key
     * list empty.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        keyHistory = new int[5];
        heldKeys = new int[5];
        keyStates = new int[5];
        keyRepeatCounts = new int[5];
        keyHistoryCount = -1;
        leftKeyCode = -1;
        rightKeyCode = -1;
        softKeyCode = -1;
    }

    /**
     * Big-endian 32-bit read from resourceData; bytes 00 00 01 02 at index give 258. The caller
     * must keep index+3 inside the array.
     */
    private static int readIntAt(int index) {
        return ((resourceData[index] & 0xFF) << 24) | ((resourceData[index + 1] & 0xFF) << 16) | ((resourceData[index + 2] & 0xFF) << 8) | (resourceData[index + 3] & 0xFF);
    }

    public static void stopCurrentMusic() {
        if (musicPlayer != null)
            closePlayer(musicPlayer);
    }

    /**
     * Every exception is swallowed, so the result may be null when createPlayer failed, or a
     * player that never started. The level is fixed at 50 here, and setMusicVolume later scales
     * against the same ceiling.
     */
    private static Player createAndStartPlayer(int id, int loops, int mode) {
        Player player = null;
        try {
            player = createPlayer(id);
            if (player.getState() != Player.PREFETCHED)
                player.prefetch();
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            if (control != null)
                control.setLevel(50);
            player.start();
        } catch (Exception exception) {}
        return player;
    }

    /**
     * Pauses the app when the canvas is hidden, unless setMidletActive(false) has already marked
     * it suspended; errors from pauseApp are ignored.
     */
    protected void hideNotify() {
        try {
            if (!suspended)
                midlet.pauseApp();
        } catch (Throwable throwable) {}
    }

    /**
     * Holds a single archive: asking for the loaded name again returns true with no I/O. Otherwise
     * the old archive is dropped first, so a failed read leaves nothing loaded and returns false.
     * The archive starts with a 4-byte total length that counts those 4 bytes. The array is sized
     * to it and filled from offset 4, so bytes 0-3 stay zero and offsets stored in the archive
     * index the array directly.
     */
    public static boolean loadResource(String name) {
        boolean loaded = false;
        if (name.equals(currentResourceName)) {
            loaded = true;
        } else {
            GameCanvas2.prepare();
            currentResourceName = null;
            resourceData = null;
            try {
                switch (resourceFormat) {
                case 0:
                    resourceData = new byte[4];
                    InputStream resourceAsStream = instance.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(name).toString());
                    if (resourceAsStream != null) {
                        resourceAsStream.read(resourceData, 0, 4);
                        int length = readIntAt(0);
                        int offset = 4;
                        resourceData = new byte[length];
                        // A single read may return fewer bytes than asked, so reading repeats
                        // until the whole length is filled.
                        for (; offset < length; offset += resourceAsStream.read(resourceData, offset, length - offset));
                        resourceAsStream.close();
                        currentResourceName = name;
                        loaded = true;
                    }
                    break;
                }
            } catch (Exception exception) {}
        }
        return loaded;
    }

    /**
     * true clears suspended and arms resumePending so the showNotify that follows does not call
     * startApp again; false only sets suspended.
     */
    public static void setMidletActive(boolean active) {
        if (active) {
            suspended = false;
            resumePending = true;
            GameCanvas2.attach(instance);
        } else {
            suspended = true;
        }
    }

    /**
     * Needs registerSoftKey to have run for this id, or the priority unboxing fails. Side 1 always
     * takes the right key and any value other than 0 and 1 the left. Side 0 chooses by priority
     * against the current holders.
     */
    public static void setSoftKeyLabel(int id, int side) {
        // Reads the entries stored by registerSoftKey under the tags 0x01, 0x02 and 0x03; the
        // image is null when none was registered, and the key is then drawn as text.
        String label = (String)softKeyTable.get(new Integer(0x1000000 | id));
        Image image = (Image)softKeyTable.get(new Integer(0x2000000 | id));
        int priority = ((Integer)softKeyTable.get(new Integer(0x3000000 | id))).intValue();
        int useLeft = 1;
        int target = -1;
        // Example: the left key holds id 7 with priority 1, and id 9 arrives with priority 0.
        // Since 0 < 1, 7 becomes the target and moves to the right key, and 9 takes the left. With
        // priority 1 against 1, id 9 goes to the right key and nothing moves.
        if (side == 0) {
            if (priority == 0 || priority == 1) {
                if (leftKeyIndex != -1)
                    if (priority < leftPriority) {
                        target = leftKeyIndex;
                    } else {
                        useLeft = 0;
                    }
            } else if (rightKeyIndex == -1) {
                useLeft = 0;
            } else if (priority > rightPriority) {
                target = rightKeyIndex;
                useLeft = 0;
            }
            if (target != -1) {
                // Both keys are emptied before the displaced entry is placed again, on the side the
                // new key does not take.
                clearSoftKeys();
                if (useLeft != 0) {
                    setSoftKeyLabel(target, 1);
                } else {
                    setSoftKeyLabel(target, 3);
                }
            }
        } else if (side == 1) {
            useLeft = 0;
        }
        if (useLeft != 0) {
            leftKeyIndex = id;
            leftImage = image;
            leftLabel = label;
            leftPriority = priority;
        } else {
            rightKeyIndex = id;
            rightImage = image;
            rightLabel = label;
            rightPriority = priority;
        }
    }

    /**
     * Fetched again on each use because musicPlayer is replaced on every tune change; null when
     * there is no player or it has no rate control.
     */
    private static void updateRateControl() {
        if (musicPlayer != null) {
            rateControl = (RateControl)musicPlayer.getControl("RateControl");
        } else {
            rateControl = null;
        }
    }

    /**
     * Ids of -1 give null. A miss decodes the archive bytes, and getResourceData first stores
     * those bytes under the same key, which the put below then replaces with the Image.
     */
    public static Image getImage(int id) {
        Image image = null;
        if (id != -1) {
            image = (Image)imageCache.get(new Integer(id));
            if (image == null) {
                byte[] bytes = getResourceData(id);
                image = Image.createImage(bytes, 0, bytes.length);
                imageCache.put(new Integer(id), image);
            }
        }
        return image;
    }

    /**
     * Closes the current effect player, if any, and forgets it.
     */
    public static void stopSoundEffect() {
        closePlayer(soundPlayer);
        soundPlayer = null;
    }

    /**
     * Splits text on the separator "!.!" and lets app property DCHOC-GMG-k replace part k when it
     * is non-empty. A property equal to config value 25 turns that part into "none". Returns null
     * when every part is "none" or text is null, and otherwise joins the parts back with the
     * separator.
     */
    private static String resolveProperties(String text) {
        String result = null;
        if (text != null) {
            String tag = configValues[24];
            int allNone = 1;
            int count = 0;
            int end;
            // Counts the parts: "a!.!b" gives 2. A trailing separator adds no part, so "a!.!"
            // gives 1, and an empty string gives 0, which leads to a null result.
            for (int scan = 0; scan < text.length(); scan = end + "!.!".length()) {
                count++;
                end = text.indexOf("!.!", scan);
                if (end == -1)
                    end = text.length();
            }
            String[] parts = new String[count];
            int pos = 0;
            for (int k = 0; k < parts.length; k++) {
                int sep = text.indexOf("!.!", pos);
                if (sep == -1)
                    sep = text.length();
                String part = text.substring(pos, sep);
                String prop = getAppProperty(new StringBuffer().append("DCHOC-GMG-").append(k).toString());
                if (prop != null && !prop.equals("")) {
                    if (prop.equals(tag)) {
                        prop = "none";
                    }
                    part = prop;
                }
                if (!part.equals("none") && allNone != 0)
                    allNone = 0;
                parts[k] = part;
                pos = sep + "!.!".length();
            }
            if (allNone == 0) {
                result = parts[0];
                for (int k = 1; k < parts.length; k++)
                    result = new StringBuffer().append(result).append("!.!").append(parts[k]).toString();
            }
        }
        return result;
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    /**
     * Reads config resource "p" as pairs of a key byte (1 to 25) and a UTF string, stored at
     * key-1. Matching app properties DCHOC-1 to DCHOC-25 then override those values. Next come the
     * caches, the language name (string 1 of bundle 0), the empty soft keys and the label font. A
     * missing or broken "p" file is ignored, and its slots stay null.
     */
    public static void initStrings() {
        GameCanvas2.prepare();
        configValues = new String[25];
        try {
            InputStream resourceAsStream = instance.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append("p").toString());
            if (resourceAsStream != null) {
                DataInputStream stream = new DataInputStream(resourceAsStream);
                try {
                    // There is no count in the file; the loop ends only at EOFException, and a key
                    // outside 1 to 25 throws an exception that the outer catch swallows, leaving
                    // later pairs unread.
                    while (true) {
                        byte key = stream.readByte();
                        configValues[key - 1] = stream.readUTF();
                    }
                } catch (EOFException eOFException) {
                    stream.close();
                }
            }
        } catch (Exception exception) {}
        for (int index = 1; index <= 25; index++) {
            String appProperty = GameCanvas2.getInstance().getAppProperty(new StringBuffer().append("DCHOC-").append(index).toString());
            if (appProperty != null)
                configValues[index - 1] = appProperty;
        }
        imageCache = new Hashtable();
        stringCache = new Hashtable();
        languageNames = new String[1];
        languageNames[0] = getString(1);
        softKeyTable = new Hashtable();
        leftKeyIndex = -1;
        rightKeyIndex = -1;
        // Each line adds 6 pixels of padding to the font height.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 2 + 2 + 2;
    }

    /**
     * Maps letter character codes onto the phone keypad, in rows: r t y give 1 2 3, f g h give 4 5
     * 6, v b n give 7 8 9, m gives 0, u gives * and j gives #. Any other code passes through
     * unchanged.
     */
    public int mapKeyCode(int code) {
        switch (code) {
        case 98:
            return 56;

        case 102:
            return 52;

        case 103:
            return 53;

        case 104:
            return 54;

        case 110:
            return 57;

        case 114:
            return 49;

        case 116:
            return 50;

        case 118:
            return 55;

        case 121:
            return 51;

        case 109:
            return 48;

        case 106:
            return 35;

        case 117:
            return 42;
        }
        return code;
    }

    /**
     * The three prompts are checked in order, and while one is active it consumes the key: nothing
     * reaches the game and nothing enters the held-key list. -6 and -7 are the left and right soft
     * keys in every branch.
     */
    protected void keyPressed(int code) {
        int mapped = mapKeyCode(code);
        if (DCTuxedo.pendingExit) {
            // Left on the exit prompt moves on to the more-games screen; right only dismisses the
            // prompt.
            if (mapped == -6) {
                DCTuxedo.pendingExit = false;
                DCTuxedo.moreGamesShown = true;
            }
            if (mapped == -7) {
                DCTuxedo.pendingExit = false;
            }
            return;
        }
        if (DCTuxedo.moreGamesShown) {
            // Either soft key sets redirected, and left also opens the channel page through the
            // platform first; any other key is ignored.
            if (mapped == -6) {
                System.out.println("left");
                try {
                    GameCanvas2.app.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                GameCanvas2.getInstance().redirected = true;
            }
            if (mapped == -7) {
                System.out.println("right");
                GameCanvas2.getInstance().redirected = true;
            }
            return;
        }
        // Any key dismisses the channel prompt; left also opens the page, and right drops the
        // cached image so it is loaded again next time.
        if (DCTuxedo.channelPromptShown) {
            if (mapped == -6) {
                try {
                    GameCanvas2.app.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                GameCanvas2.getInstance().redirected = true;
            }
            if (mapped == -7)
                DCTuxedo.channelImage = null;
            DCTuxedo.channelPromptShown = false;
            return;
        }
        releaseKeys(3);
        // The list grows by one slot whenever it is full, so any number of keys held at once fits.
        keyHistoryCount++;
        if (keyHistoryCount >= keyHistory.length) {
            int[] old = keyHistory;
            keyHistory = new int[old.length + 1];
            System.arraycopy(old, 0, keyHistory, 0, old.length);
        }
        keyHistory[keyHistoryCount] = mapped;
        // Soft keys send the registered id with event 3, and only while a key is registered on
        // that side. Other keys send their mapped code with event 0; keyReleased sends 1 and
        // keyRepeated sends 2.
        if (mapped == -6) {
            if (leftKeyIndex != -1)
                midlet.sendKey(leftKeyIndex, 3);
        } else if (mapped == -7) {
            if (rightKeyIndex != -1)
                midlet.sendKey(rightKeyIndex, 3);
        } else {
            midlet.sendKey(mapped, 0);
        }
    }

    /**
     * Ignored when music is off or id is -1. Otherwise the saved channel, volume and tempo
     * settings are reset, the effect and the old tune are closed, and the new player's settings
     * are applied after it starts.
     */
    public static void playMusic(int id, int loops) {
        if (musicMode != 0 && id != -1) {
            resetPlayerState();
            stopSoundEffect();
            resetMusic();
            musicLoops = loops;
            musicPlayer = createAndStartPlayer(id, loops, musicMode);
            applyPlayerSettings();
            currentMusicId = id;
        }
    }

    /**
     * With one value, the first "%U" is replaced; with more, the first "%0U", "%1U" and so on.
     * "Score %0U of %1U" with {"3","5"} gives "Score 3 of 5". Only the first occurrence of each
     * marker changes, and an exception returns the text as replaced so far.
     */
    public static String formatString(String text, String[] strings) {
        try {
            if (strings.length == 1) {
                text = replaceSubstring(text, "%U", strings[0]);
            } else {
                for (int i = 0; i < strings.length; i++)
                    text = replaceSubstring(text, new StringBuffer().append("%").append(i).append("U").toString(), strings[i]);
            }
        } catch (Exception exception) {}
        return text;
    }

    /**
     * A few ids return fixed text before the cache is checked. -1 gives null and -2 an empty
     * string. The other ids are read from the string archives and cached, and failed reads return
     * null without being cached.
     */
    public static String getString(int id) {
        if (id == 45)
            return "\u91CD\u8BD5";
        if (id == 85)
            return " \u4F7F\u7528\u786E\u8BA4\u547D\u4EE4\u4F01\u9E45\u6562\u6B7B\u961F\u5411\u4E0B\u4FEF\u51B2.\u4E0D\u8981\u7740\u6025,\u6162\u6162\u6765.\u4F01\u9E45\u7A7F\u8FC7\u5C4F\u5E55\u540E\u4F60\u5E76\u4E0D\u4F1A\u5931\u53BB\u5B83.\u4F60\u9700\u8981\u51FB\u4E2D,\u53CA\u5DF2\u7ECF\u51FB\u4E2D\u7684\u574F\u718A\u519B\u56E2\u7684\u6570\u91CF\u4F1A\u5728\u5C4F\u5E55\u7684\u53F3\u4E0A\u89D2\u663E\u793A.";
        if (id == 81)
            return "\u4F60\u9700\u8981\u6309\u987A\u5E8F\u5B8C\u6210\u6240\u6709\u4EFB\u52A1.\u4F7F\u7528 \u5BFC\u822A\u952E\u4E0A\u65B9\u5411\u952E\u3001\u5BFC\u822A\u952E\u4E0B\u65B9\u5411\u952E\u3001\u5BFC\u822A\u952E\u5DE6\u65B9\u5411\u952E\u3001\u5BFC\u822A\u952E\u53F3\u65B9\u5411\u952E\u3001\u5728\u6240\u6709\u53EF\u63A5\u4EFB\u52A1\u4E0A\u884C\u8D70,\u4F7F\u7528 \u786E\u8BA4\u952E \u5728\u4F01\u9E45\u6240\u5728\u7684\u5730\u70B9\u5F00\u59CB\u4EFB\u52A1. \u4F60\u53EF\u4EE5\u91CD\u73A9\u4E4B\u524D\u5DF2\u7ECF\u5B8C\u6210\u7684\u4EFB\u52A1\u6765\u63D0\u9AD8\u661F\u661F\u6570\u76EE\u548C\u6700\u9AD8\u5206\u6570.\u4F60\u53EF\u4EE5\u4F7F\u7528\u53F3\u8F6F\u952E\u6765\u6682\u505C\u6E38\u620F.\u4E3B\u83DC\u5355\u6765\u7535\u540E\u6309\u4EFB\u610F\u952E\u6062\u590D\u58F0\u97F3.";
        // About text shown in the menu
        if (id == 25)
            return "\\n\u6E38\u620F\u540D\u79F0\uFF1ADC-\u529F\u592B\u4F01\u9E452-\u52A0\u5F3A\u7248\\n\u53D1\u884C\u5546\uFF1A\\n\u793A\u4F8B\u53D1\u884C\u5546\\n\u63D0\u4F9B\u5546\uFF1A\\n\u793A\u4F8B\u5F00\u53D1\u5546\\n\u5BA2\u670D\u7535\u8BDD\uFF1A\\n000-00000000\\n\u5BA2\u670D\u4FE1\u7BB1\uFF1A\\nhelp@support.example\\n\u516C\u53F8\u7F51\u7AD9\uFF1A\\nwww.publisher.example";

        if (id == -1)
            return null;
        if (id == -2)
            return "";
        String value = (String)stringCache.get(new Integer(id));
        if (value == null) {
            try {
                // The high 16 bits pick the bundle and the low 16 the entry: id 0x20005 reads
                // entry 5 of archive "l0_2" when languageIndex is 0. Loading it replaces whatever
                // archive was held before.
                int bundle = id >>> 16;
                int index = id & 0xFFFF;
                loadResource(String.valueOf(String.valueOf((new StringBuffer()).append("l").append(languageIndex).append("_").append(bundle))));
                byte[] bytes = getResourceBytes(index);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
                value = stream.readUTF();
                stream.close();
            } catch (Exception exception) {}
            if (value != null)
                stringCache.put(new Integer(id), value);
        }
        return value;
    }

    public void playerUpdate(Player player, String event, Object eventData) {}

    /**
     * Table layout: entry count at byte 4, then one 4-byte start offset per entry from byte 8.
     * Each entry ends where the next begins, and the last ends at the end of the archive. Example:
     * entry 2 starts at the int stored at byte 16 and ends at the int stored at byte 20.
     */
    private static byte[] getResourceBytes(int index) {
        int length = resourceData.length;
        int count = readIntAt(4);
        int offset = readIntAt(8 + (index * 4));
        int size;
        if (index == count - 1) {
            size = length - offset;
        } else {
            size = readIntAt(8 + (index * 4) + 4) - offset;
        }
        byte[] bytes = new byte[size];
        System.arraycopy(resourceData, offset, bytes, 0, size);
        return bytes;
    }

    /**
     * Scales 0 to 100 onto 0 to 50, matching the fixed 50 in createAndStartPlayer: 80 gives 40.
     * Nothing is stored when there is no player or volume control.
     */
    public static void setMusicVolume(int volume) {
        if (musicPlayer != null) {
            VolumeControl control = (VolumeControl)musicPlayer.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(50 * volume / 100);
                volumeLevel = volume;
            }
        }
    }

    /**
     * Height of one label line, which is the soft-key bar's height.
     */
    public static int getLineHeight() {
        return lineHeight;
    }

    /**
     * Creates the single canvas on first call only; later calls just rebind the app object.
     */
    public static void setMidlet(GameCanvas2 app) {
        if (instance == null)
            instance = new GameScreen();
        midlet = app;
    }

    /**
     * Entry lo of archive "r" plus hi: id 0x10003 reads entry 3 of "r1". The bytes are cached
     * under the full id, so later calls avoid reloading the archive.
     */
    public static byte[] getResourceData(int id) {
        byte[] bytes = null;
        if (id != -1) {
            bytes = (byte[])imageCache.get(new Integer(id));
            if (bytes == null) {
                int hi = id >>> 16;
                int lo = id & 0xFFFF;
                loadResource(new StringBuffer().append("r").append(hi).toString());
                bytes = getResourceBytes(lo);
                imageCache.put(new Integer(id), bytes);
            }
        }
        return bytes;
    }

    /**
     * Builds the player from the cached resource bytes; every failure, including a missing
     * resource, gives null.
     */
    private static Player createPlayer(int id) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(getResourceData(id)), MIME_TYPES[getPlayerType(id)]);
            player.addPlayerListener(instance);
            return player;
        } catch (Exception exception) {
            return null;
        }
    }

    public static void evictImage(int id) {
        imageCache.remove(new Integer(id));
    }

    public static String getAppProperty(String key) {
        return GameCanvas2.getInstance().getAppProperty(key);
    }

    /**
     * Returns 100000 (normal speed in RateControl units) when there is no player or rate control;
     * getMaxRate does the same.
     */
    public static int getMinRate() {
        if (musicPlayer != null) {
            updateRateControl();
            if (rateControl != null)
                return rateControl.getMinRate();
        }
        return 100000;
    }

    /**
     * Row id (0 to 2) picks a menu entry and config value 22, parsed as an int, picks the column.
     * -1 yields null and -2 an empty string, both returned as "". A one-character label is also
     * treated as empty. A non-numeric config value throws NumberFormatException here.
     */
    public static String getMenuLabel(int id) {
        String label = null;
        int[][] table = {
            {
                -1, -2, -2, -2, -2
            }, {
                -1, -2, -2, -2, -1
            }, {
                -1, 143, -2, 144, 145
            }
        };
        String raw = getConfigValue(22);
        if (raw != null) {
            int choice = Integer.parseInt(raw);
            label = getString(table[id][choice]);
            if (label != null && label.length() == 1)
                label = null;
        }
        return (label != null) ? label : "";
    }

    /**
     * Replaces the store as a whole: the old store is deleted, then a new one is created holding
     * the data as its only record. Null data just deletes. Failures are ignored.
     */
    public static void saveRecord(String name, byte[] data) {
        GameCanvas2.prepare();
        if (recordWritesBlocked)
            return;
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception exception) {}
        if (data != null)
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                try {
                    store.addRecord(data, 0, data.length);
                } finally {
                    store.closeRecordStore();
                }
            } catch (Exception exception) {}
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    /**
     * Wraps the resource bytes for sequential reading; -1 gives null.
     */
    public static DataInputStream openResource(int id) {
        if (id != -1)
            return new DataInputStream(new ByteArrayInputStream(getResourceData(id)));
        return null;
    }

    /**
     * Step 10 is normal speed 100000. Steps 1 to 9 scale linearly from the floor (the minimum
     * rate, at least 10000) up to normal, and steps above 10 scale up toward the maximum rate
     * capped at 1000000. With floor 50000, step 5 gives 50000*4/9+50000 = 72222. With maximum
     * 200000, step 55 gives 150000.
     */
    public static void setMusicTempo(int step) {
        if (musicPlayer != null) {
            updateRateControl();
            if (rateControl != null) {
                if (step < 10) {
                    int floor = Math.max(getMinRate(), 10000);
                    tempo = (100000 - floor) * (step - 1) / 9 + floor;
                } else if (step > 10) {
                    tempo = (Math.min(getMaxRate(), 1000000) - 100000) * (step - 10) / 90 + 100000;
                } else {
                    tempo = 100000;
                }
                rateControl.setRate(tempo);
            }
        }
    }

    public static String getLanguageName() {
        return languageNames[languageIndex];
    }

    /**
     * Stops, deallocates and closes in that order; exceptions, such as on a player already closed,
     * are swallowed.
     */
    private static void closePlayer(Player player) {
        if (player != null)
            try {
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception exception) {}
    }

    /**
     * Reapplies saved channel volumes, volume and tempo to the newly started player; each part
     * runs only when its support flag is set.
     */
    private static void applyPlayerSettings() {
        if (channelVolumeSupported && midiControl != null)
            for (int i = 0; i < channelVolumes.length; i++) {
                if (channelVolumes[i] != -1)
                    setChannelVolume(i, channelVolumes[i]);
            }
        if (volumeSupported && volumeLevel != 100)
            setMusicVolume(volumeLevel);
        if (tempoSupported)
            setMusicTempo(tempo);
    }

    /**
     * Digit, * and # codes pass unchanged. Other codes go through their game action onto digit
     * keys: fire 5, up 2, down 8, left 4, right 6. Codes with no action, or that getGameAction
     * rejects, give 0.
     */
    public static int mapGameAction(int code) {
        if ((code >= 48 && code <= 57) || code == 42 || code == 35)
            return code;
        int action = 0;
        try {
            action = instance.getGameAction(code);
        } catch (Exception exception) {}
        if (action != 0) {
            int mapped;
            if (action == FIRE) {
                mapped = 53;
            } else if (action == UP) {
                mapped = 50;
            } else if (action == DOWN) {
                mapped = 56;
            } else if (action == LEFT) {
                mapped = 52;
            } else if (action == RIGHT) {
                mapped = 54;
            } else {
                mapped = 0;
            }
            return mapped;
        }
        return 0;
    }

    /**
     * Only mode 0 acts: it sends a release event for every held key in press order and empties the
     * list.
     */
    public static void releaseKeys(int mode) {
        if (mode == 0) {
            for (int i = 0; i <= keyHistoryCount; i++)
                midlet.sendKey(keyHistory[i], 1);
            keyHistoryCount = -1;
        }
    }

    /**
     * Puts the saved settings back to their defaults for a new tune; after this,
     * applyPlayerSettings passes 127 to setMusicVolume, which sets level 63.
     */
    private static void resetPlayerState() {
        if (channelVolumeSupported) {
            channelVolumes = new int[16];
            for (int i = 0; i < 16; i++)
                channelVolumes[i] = -1;
        }
        if (volumeSupported)
            volumeLevel = 127;
        if (tempoSupported)
            tempo = 10;
    }

    /**
     * State 0 also stops any playing sound effect.
     */
    public static void setPlayState(int state) {
        playState = state;
        if (playState == 0)
            stopSoundEffect();
    }

    /**
     * The tempo returns to step 10, which setMusicTempo maps to the normal rate.
     */
    public static void resetMusic() {
        closePlayer(musicPlayer);
        currentMusicId = -1;
        musicPlayer = null;
        tempo = 10;
    }

    /**
     * Keys share one table, told apart by the top byte: 0x00 value, 0x01 label text, 0x02 image,
     * 0x03 priority. The value is labelId, a string id whose text becomes the label.
     */
    public static void registerSoftKey(int id, int labelId, Image image, int priority) {
        softKeyTable.put(new Integer(0x0 | id), new Integer(labelId));
        softKeyTable.put(new Integer(0x1000000 | id), getString(labelId));
        if (image != null)
            softKeyTable.put(new Integer(0x2000000 | id), image);
        softKeyTable.put(new Integer(0x3000000 | id), new Integer(priority));
    }

    /**
     * Image keys are drawn as they are. Text is outlined by drawing it in black at four one-pixel
     * offsets, then in white on top.
     */
    private void paintSoftKeys(Graphics graphics) {
        // Both keys sit on a baseline 2 pixels above the screen bottom. Images are placed by their
        // own height and, on the right, by their width, and the clip is reset to the full screen
        // first.
        int width = getScreenWidth();
        int height = getScreenHeight();
        graphics.setClip(0, 0, width, height);
        int baseY = height - 2;
        graphics.setFont(font);
        if (leftKeyIndex != -1)
            if (leftImage != null) {
                graphics.drawImage(leftImage, 2, baseY - leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                int x = 3;
                int y = baseY - 1;
                graphics.setColor(0);
                graphics.drawString(leftLabel, x - 1, y, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, x, y - 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, x + 1, y, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, x, y + 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString(leftLabel, x, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        if (rightKeyIndex != -1)
            if (rightImage != null) {
                graphics.drawImage(rightImage, width - 2 - rightImage.getWidth(), baseY - rightImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                int x = width - 2;
                int y = baseY - 1;
                graphics.setColor(0);
                graphics.drawString(rightLabel, x - 1, y, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, x, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, x + 1, y, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, x, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(16777215);
                graphics.drawString(rightLabel, x, y, Graphics.BOTTOM | Graphics.RIGHT);
            }
    }

    /**
     * Priorities are left as they were, and setSoftKeyLabel compares against them only while a
     * side is occupied.
     */
    public static void clearSoftKeys() {
        leftKeyIndex = -1;
        leftImage = null;
        leftLabel = null;
        rightKeyIndex = -1;
        rightImage = null;
        rightLabel = null;
    }

    /**
     * Drops every cached image, byte array and string, and the loaded archive, so the next access
     * reads from resources again.
     */
    public static void clearCaches() {
        imageCache.clear();
        stringCache.clear();
        currentResourceName = null;
        resourceData = null;
    }

    /**
     * serviceRepaints makes paint run before it returns, so the game is drawn synchronously and
     * only inside this call.
     */
    public static void repaintNow() {
        repainting = true;
        instance.repaint();
        instance.serviceRepaints();
        repainting = false;
    }

    public static int getMusicMode() {
        return musicMode;
    }

    /**
     * Replaces only the first occurrence of target; text without target comes back unchanged.
     */
    private static String replaceSubstring(String text, String target, String replacement) {
        int index = text.indexOf(target);
        return (index >= 0) ? new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + target.length())).toString() : text;
    }

    /**
     * Soft keys send no repeat events; other keys send their mapped code with event 2.
     */
    protected void keyRepeated(int code) {
        if (code != -6 && code != -7)
            midlet.sendKey(mapKeyCode(code), 2);
    }

    public static void setRecordWriteBlocked(boolean blocked) {
        recordWritesBlocked = blocked;
    }

    /**
     * Turning music on from any mode closes the current player and rebuilds it with the stored
     * tune and loop count.
     */
    public static void setMusicMode(int mode) {
        musicMode = mode;
        if (musicMode == 0) {
            resetMusic();
        } else {
            closePlayer(musicPlayer);
            restartMusic();
        }
    }

    /**
     * Needs a musicPlayer reference, which may already be closed, plus the stored id and loop
     * count; after resetMusic nothing happens.
     */
    public static void restartMusic() {
        if (musicMode != 0 && musicPlayer != null)
            musicPlayer = createAndStartPlayer(currentMusicId, musicLoops, musicMode);
    }

    /**
     * Bit 1 clears strings, bit 2 clears images and raw bytes, and bit 4 drops the loaded archive;
     * mask 7 matches clearCaches.
     */
    public static void clearCachesByMask(int mask) {
        if ((mask & 0x2) != 0)
            imageCache.clear();
        if ((mask & 0x1) != 0)
            stringCache.clear();
        if ((mask & 0x4) != 0) {
            currentResourceName = null;
            resourceData = null;
        }
    }

    /**
     * index is 1-based (1 to 25); value 5 is returned after resolveProperties, so it can be null
     * even when configured.
     */
    public static String getConfigValue(int index) {
        String value = configValues[index - 1];
        if (index == 5)
            value = resolveProperties(value);
        return value;
    }

    public static void handleNoop(int code) {}

    /**
     * The more-games and channel screens replace all game drawing while their flags are set.
     * Otherwise the game is drawn only during repaintNow, and the exit prompt, when pending, is
     * painted over it.
     */
    public void paint(Graphics graphics) {
        if (DCTuxedo.moreGamesShown) {
            int centerY = getScreenHeight() / 2 - 20;
            int centerX = getScreenWidth() / 2;
            int gap = 20;

            graphics.setColor(0);
            graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            graphics.setColor(16777215);

            // The image is loaded on first paint and kept in the shared field; a load error leaves
            // it null, so loading is tried again on every paint.
            if (DCTuxedo.moreGamesImage == null) {

                try {

                    DCTuxedo.moreGamesImage = Image.createImage("/last.png");

                } catch (IOException e) {

                    e.printStackTrace();

                }

            }



            if (DCTuxedo.moreGamesImage != null) {

                graphics.drawImage(DCTuxedo.moreGamesImage,

                        (instance.getWidth() - DCTuxedo.moreGamesImage.getWidth()) / 2,

                        (instance.getHeight() - DCTuxedo.moreGamesImage.getHeight()) / 2,

                        0);

            }

            graphics.drawString("更多精彩游戏", centerX, centerY - 10, Graphics.TOP | Graphics.HCENTER);

            graphics.drawString("尽在游戏频道", centerX, centerY + gap * 1, Graphics.TOP | Graphics.HCENTER);

            graphics.drawString("wap.portal.example", centerX, centerY + gap * 2 + 5, Graphics.TOP | Graphics.HCENTER);

            graphics.drawString("确定", 0, getScreenHeight(), Graphics.LEFT | Graphics.BOTTOM);

            graphics.drawString("退出", getScreenWidth(), getScreenHeight(), Graphics.RIGHT | Graphics.BOTTOM);



        } else if (DCTuxedo.channelPromptShown) {

            int centerY = getScreenHeight() / 2 - 20;

            int centerX = getScreenWidth() / 2;

            int gap = 20;

            graphics.setColor(0);

            graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());

            if (DCTuxedo.channelImage == null) {

                try {

                    DCTuxedo.channelImage = Image.createImage("/last.png");

                } catch (IOException e) {

                    e.printStackTrace();

                }

            }



            if (DCTuxedo.channelImage != null) {

                graphics.drawImage(DCTuxedo.channelImage, getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

            }



            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            graphics.setColor(16777215);

            graphics.drawString("你确定访问游戏频道", centerX, centerY, Graphics.TOP | Graphics.HCENTER);

            graphics.drawString("并退出游戏吗？", centerX, centerY + gap * 1, Graphics.TOP | Graphics.HCENTER);

            graphics.drawString("确定", 0, getScreenHeight(), Graphics.LEFT | Graphics.BOTTOM);

            graphics.drawString("返回", getScreenWidth(), getScreenHeight(), Graphics.RIGHT | Graphics.BOTTOM);

        } else {

        // Repaints the system starts on its own skip the game layers; within repaintNow the soft
        // keys are drawn between the game screen and its overlay.
        if (repainting) {

            midlet.paintScreen(graphics);

            paintSoftKeys(graphics);

            midlet.paintOverlay(graphics);

        }



        System.out.println("----- " + DCTuxedo.pendingExit);

        // Drawn after the game layers so that the black screen covers them whenever an exit is
        // pending.
        if (DCTuxedo.pendingExit) {



            graphics.setColor(0x000000);



            graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());

            graphics.setColor(255, 255, 255);



            graphics.drawString("确定退出", getScreenWidth() / 2 - 25, getScreenHeight() / 2,

                    Graphics.LEFT | Graphics.TOP);



            graphics.drawString("是", 0, getScreenHeight(), Graphics.LEFT | Graphics.BOTTOM);

            graphics.drawString("否", getScreenWidth(), getScreenHeight(), Graphics.RIGHT

                    | Graphics.BOTTOM);

        }

    }

    }

    /**
     * Consumes one pending resume from setMidletActive(true); every other time the canvas is
     * shown, startApp is called. Errors are ignored.
     */
    protected void showNotify() {
        try {
            if (resumePending) {
                resumePending = false;
            } else {
                midlet.startApp();
            }
        } catch (Throwable throwable) {}
    }

    /**
     * Reads record 1, the first record added to a new store, which is where the save methods put
     * the data. A missing store or any error gives null.
     */
    public static byte[] readRecord(String name) {
        GameCanvas2.prepare();
        byte[] bytes = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            bytes = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception exception) {}
        return bytes;
    }

    /**
     * Drops entries equal to the released code, mapped as keyPressed maps it, and lowers the count
     * by the matches found. Soft keys send no release event.
     */
    protected void keyReleased(int code) {
        code = mapKeyCode(code);
        int removed = 0;
        // Compacts in place. Example: history [5,4,5] and release 5. At k=0 there is a match and 4
        // is shifted down. At k=1 the 5 is pulled in, and at k=2 the second match is counted,
        // leaving [4] with count 0.
        for (int k = 0; k <= keyHistoryCount; k++) {
            if (keyHistory[k] == code)
                removed++;
            if (k + removed <= keyHistoryCount)
                keyHistory[k] = keyHistory[k + removed];
        }
        keyHistoryCount -= removed;
        if (code != -6 && code != -7)
            midlet.sendKey(code, 1);
    }

    /**
     * Same delete-then-write as saveRecord, except that mode 1 writes even while writes are
     * blocked.
     */
    public static void saveRecordIfAllowed(String name, byte[] data, int mode) {
        GameCanvas2.prepare();
        if (recordWritesBlocked && mode != 1)
            return;
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception exception) {}
        if (data != null)
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                try {
                    store.addRecord(data, 0, data.length);
                } finally {
                    store.closeRecordStore();
                }
            } catch (Exception exception) {}
    }

    /**
     * Stores the value only when a player and MIDI control exist, so that applyPlayerSettings can
     * replay it on the next tune.
     */
    public static void setChannelVolume(int channel, int volume) {
        if (musicPlayer != null && midiControl != null) {
            midiControl.setChannelVolume(channel, volume);
            channelVolumes[channel] = volume;
        }
    }

    public static int getMaxRate() {
        if (musicPlayer != null) {
            updateRateControl();
            if (rateControl != null)
                return rateControl.getMaxRate();
        }
        return 100000;
    }

    private static int getPlayerType(int id) {
        // Always MIME index 0 (audio/midi)
        return 0;
    }

    /**
     * Created on first call and then shared; getSettingsStore follows the same pattern.
     */
    public static AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = new DefaultAudioManager();
        }
        return audioManager;
    }

    public static SettingsStore getSettingsStore() {
        if (settingsStore == null) {
            settingsStore = new DefaultSettingsStore();
        }
        return settingsStore;
    }

    /** Creates a new Renderer on each call. */
    public static Renderer createRenderer() {
        return new DefaultRenderer();
    }

    /**
     * Builds and prefetches a player for the tune once, so its first real start does not stall on
     * the sound system; the player is then closed. Failures are swallowed.
     */
    public static void preloadSound(int id) {
        Player player = createPlayer(id);
        try {
            if (player != null)
                player.prefetch();
        } catch (Exception exception) {}
        closePlayer(player);
    }

    /**
     * 6 for an emulator (the platform property names MicroEmulator), else 0.
     */
    public static int getPlatform() {
        String platform = System.getProperty("microedition.platform");
        return (platform != null && platform.indexOf("MicroEmulator") >= 0) ? 6 : 0;
    }
}
