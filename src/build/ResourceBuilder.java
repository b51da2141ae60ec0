/*
 * ResourceBuilder: turns the readable sources in res/ into the game's binary resources.
 * Run as `java src/build/ResourceBuilder.java res target/classes`. It reads res/resources.txt
 * (the entry table, syntax in its header), res/strings.txt and res/map.txt, and writes l0_0, r1,
 * r2, r3, r9 and the listed plain files (last.png) into the output folder. All art is flat
 * colour placeholders; tunes are a few notes.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class ResourceBuilder {
    /** Frame set number n (1..146) written as "sN" is stored at resource id SET_BASE + n. */
    static final int SET_BASE = 131264;
    /** World.loadMap is called with 69 levels. */
    static final int LEVELS = 69;
    static File resDir;
    static File outDir;
    /** Entries of each file "r<N>" by index; a null entry is written empty. */
    static Map<Integer, List<byte[]>> files = new TreeMap<Integer, List<byte[]>>();
    /** Frame images already put in r3, by "w h colour", so equal frames share one entry. */
    static Map<String, Integer> frameImages = new HashMap<String, Integer>();
    /** setIds[n] is the frame set id that r9 entry 126 gives for set n. */
    static int[] setIds = new int[147];

    public static void main(String[] args) throws Exception {
        resDir = new File(args[0]);
        outDir = new File(args[1]);
        outDir.mkdirs();
        for (String[] t : table("resources.txt")) {
            String kind = t[0];
            if (kind.equals("r9")) {
                setIds[num(t[1])] = num(t[2]);
            } else if (kind.equals("file")) {
                write(t[1], png(num(t[2]), num(t[3]), color(t[4], 0)));
            } else {
                for (int id : ids(t[1])) {
                    if (kind.equals("img")) {
                        put(id, png(num(t[2]), num(t[3]), color(t[4], id)));
                    } else if (kind.equals("set")) {
                        put(id, frameSet(t, id));
                    } else if (kind.equals("midi")) {
                        put(id, midi(t));
                    } else if (kind.equals("map")) {
                        put(id, map(t[2]));
                    } else {
                        throw new IllegalArgumentException("unknown kind " + kind);
                    }
                }
            }
        }
        // r9 entry 126: the frame set ids of sets 1..146, big-endian ints.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int n = 1; n <= 146; n++) {
            if (setIds[n] == 0)
                throw new IllegalStateException("frame set " + n + " missing");
            out.writeInt(setIds[n]);
        }
        put(589950, bytes.toByteArray());
        for (Map.Entry<Integer, List<byte[]>> file : files.entrySet())
            write("r" + file.getKey(), pack(file.getValue()));
        write("l0_0", pack(strings()));
    }

    /** Lines of a res/ file split on blanks, without "#" comments and blank lines. */
    static List<String[]> table(String name) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(resDir, name).toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            line = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (line.length() > 0)
                rows.add(line.split("\\s+"));
        }
        return rows;
    }

    /**
     * Id list "131075", "131075,131077", "s13-17" or "s2,s5": "sN" is frame set N, stored at
     * SET_BASE + N and recorded for r9.
     */
    static List<Integer> ids(String text) {
        List<Integer> list = new ArrayList<Integer>();
        for (String part : text.split(",")) {
            boolean set = part.startsWith("s");
            String[] range = (set ? part.substring(1) : part).split("-");
            int last = num(range[range.length - 1]);
            for (int i = num(range[0]); i <= last; i++) {
                if (set)
                    setIds[i] = SET_BASE + i;
                list.add(set ? SET_BASE + i : i);
            }
        }
        return list;
    }

    static int num(String text) {
        return Integer.parseInt(text);
    }

    /** "RRGGBB" in hex, or "*" for a colour picked from the id (a hue step per id). */
    static int color(String text, int id) {
        if (text.equals("*"))
            return Color.HSBtoRGB((id * 0.38f) % 1f, 0.6f, 0.9f) & 0xFFFFFF;
        return Integer.parseInt(text, 16);
    }

    /** Each channel scaled to percent, so shade(0x804020, 50) is 0x402010. */
    static int shade(int rgb, int percent) {
        int r = ((rgb >> 16) & 255) * percent / 100;
        int g = ((rgb >> 8) & 255) * percent / 100;
        int b = (rgb & 255) * percent / 100;
        return (Math.min(r, 255) << 16) | (Math.min(g, 255) << 8) | Math.min(b, 255);
    }

    /** A flat-colour PNG with a darker 1px border when both sides are at least 4 pixels. */
    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        if (w >= 4 && h >= 4) {
            g.setColor(new Color(shade(rgb, 60)));
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * "set ID W H COLOUR FRAMES MS [AX AY]": short frameCount, then per frame int imageId,
     * short anchorX, short anchorY, short durationMs. Frame k is 100 - 20k percent bright
     * (at least 20) and its PNG goes in r3. The anchor defaults to the centre.
     */
    static byte[] frameSet(String[] t, int id) throws Exception {
        int w = num(t[2]);
        int h = num(t[3]);
        int rgb = color(t[4], id);
        int count = num(t[5]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(count);
        for (int k = 0; k < count; k++) {
            int frameRgb = shade(rgb, Math.max(20, 100 - 20 * k));
            String key = w + " " + h + " " + frameRgb;
            Integer image = frameImages.get(key);
            if (image == null) {
                image = (3 << 16) | entries(3).size();
                put(image.intValue(), png(w, h, frameRgb));
                frameImages.put(key, image);
            }
            out.writeInt(image.intValue());
            out.writeShort(t.length > 7 ? num(t[7]) : w / 2);
            out.writeShort(t.length > 8 ? num(t[8]) : h / 2);
            out.writeShort(num(t[6]));
        }
        return bytes.toByteArray();
    }

    /**
     * "midi ID TICKS NOTE...": a format-0 MIDI file at 96 ticks per quarter (120 bpm), piano,
     * each note TICKS long one after another; note 0 is a rest.
     */
    static byte[] midi(String[] t) throws Exception {
        int ticks = num(t[2]);
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] {0, (byte)0xC0, 0});
        for (int i = 3; i < t.length; i++) {
            int note = num(t[i]);
            track.write(new byte[] {0, (byte)0x90, (byte)note, (byte)(note == 0 ? 0 : 100)});
            delta(track, ticks);
            track.write(new byte[] {(byte)0x80, (byte)note, 0});
        }
        track.write(new byte[] {0, (byte)0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return bytes.toByteArray();
    }

    /** MIDI variable-length number: 7 bits a byte, high bit set on all but the last. */
    static void delta(ByteArrayOutputStream out, int value) {
        for (int shift = 21; shift > 0; shift -= 7)
            if (value >> shift != 0)
                out.write(0x80 | ((value >> shift) & 127));
        out.write(value & 127);
    }

    /**
     * Map entry read by World.loadMap: short width, height, minCameraY, levelCount; per level a
     * present byte and, if 1, 10 shorts (x, y, time limits, kind, chapter, up, right, down,
     * left); then short sparkCount and per spark byte type, short x, short y.
     */
    static byte[] map(String name) throws Exception {
        short[][] levels = new short[LEVELS][];
        List<String[]> sparks = new ArrayList<String[]>();
        String[] size = null;
        for (String[] t : table(name)) {
            if (t[0].equals("size")) {
                size = t;
            } else if (t[0].equals("spark")) {
                sparks.add(t);
            } else if (t[0].equals("level")) {
                short[] row = new short[10];
                for (int i = 0; i < 10; i++)
                    row[i] = (short)num(t[i + 2]);
                levels[num(t[1])] = row;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 1; i <= 3; i++)
            out.writeShort(num(size[i]));
        out.writeShort(LEVELS);
        for (short[] row : levels) {
            out.writeByte(row == null ? 0 : 1);
            for (int i = 0; row != null && i < 10; i++)
                out.writeShort(row[i]);
        }
        out.writeShort(sparks.size());
        for (String[] t : sparks) {
            out.writeByte(num(t[1]));
            out.writeShort(num(t[2]));
            out.writeShort(num(t[3]));
        }
        return bytes.toByteArray();
    }

    /** strings.txt lines "id<TAB>text" become entry id = writeUTF(text); gaps are "". */
    static List<byte[]> strings() throws Exception {
        List<byte[]> list = new ArrayList<byte[]>();
        for (String line : Files.readAllLines(new File(resDir, "strings.txt").toPath(), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            if (line.startsWith("#") || tab < 0)
                continue;
            int id = num(line.substring(0, tab).trim());
            while (list.size() <= id)
                list.add(utf(""));
            list.set(id, utf(line.substring(tab + 1)));
        }
        return list;
    }

    static byte[] utf(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    static List<byte[]> entries(int file) {
        List<byte[]> list = files.get(file);
        if (list == null) {
            list = new ArrayList<byte[]>();
            files.put(file, list);
        }
        return list;
    }

    /** Puts bytes at resource id (file << 16) | index, padding earlier indexes with empties. */
    static void put(int id, byte[] data) {
        List<byte[]> list = entries(id >>> 16);
        while (list.size() <= (id & 0xFFFF))
            list.add(null);
        list.set(id & 0xFFFF, data);
    }

    /**
     * Resource file: int total length, int entry count, one absolute offset per entry, then the
     * entries back to back. Two entries of 3 and 5 bytes give offsets 16, 19 and length 24.
     */
    static byte[] pack(List<byte[]> list) throws Exception {
        int offset = 8 + 4 * list.size();
        int total = offset;
        for (byte[] data : list)
            total += data == null ? 0 : data.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(total);
        out.writeInt(list.size());
        for (byte[] data : list) {
            out.writeInt(offset);
            offset += data == null ? 0 : data.length;
        }
        for (byte[] data : list)
            if (data != null)
                out.write(data);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(outDir, name));
        out.write(data);
        out.close();
    }
}
