import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation over a frame list. Frames advance by their own durations; a looping sprite starts
 * over after the last frame, and one that does not loop stops on it and is then finished.
 */
public class Sprite {
    private Frame[] frames;
    private boolean loop;
    /**
     * Frames of the running sequence: first to last inclusive.
     */
    private int first;
    private int last;
    private int current;
    private int elapsed;
    /**
     * Plays left in a sequence; -1 is forever.
     */
    private int loopsLeft;
    private boolean finished;
    /**
     * Position and velocity in 16.16 fixed point, and time to live in ms, kept for the caller.
     */
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int lifeTime;
    /**
     * The pixel point a camera centres on when this sprite is its target.
     */
    public int focusX;
    public int focusY;

    public Sprite(Frame[] frames, boolean loop) {
        this.frames = frames;
        this.loop = loop;
        setSequence(-1, loop ? -1 : 1, false);
    }

    public Sprite(Frame[] frames) {
        this(frames, true);
    }

    /**
     * Sequence s shows frame s alone, clamped to the last frame; -1 plays every frame. loops -1
     * repeats forever and n plays n times, so setSequence(3, 1, false) shows frame 3 once for its
     * duration and then isFinished(). The last argument is unused.
     */
    public void setSequence(int sequence, int loops, boolean unused) {
        if (sequence < 0) {
            first = 0;
            last = frames.length - 1;
        } else {
            first = Math.min(sequence, frames.length - 1);
            last = first;
        }
        current = first;
        elapsed = 0;
        loopsLeft = loops;
        finished = false;
    }

    /**
     * Advances by ms. A frame of duration 0 holds, and on a sprite that plays once it finishes at
     * once. Frames of 100 ms played once over 3 frames finish after 300 ms.
     */
    public void update(int ms) {
        if (finished)
            return;
        elapsed += ms;
        while (!finished) {
            int duration = frames[current].duration;
            if (duration == 0) {
                if (loopsLeft != -1 && current == last)
                    finished = true;
                return;
            }
            if (elapsed < duration)
                return;
            elapsed -= duration;
            if (current < last) {
                current++;
            } else if (loopsLeft == -1 || --loopsLeft > 0) {
                current = first;
            } else {
                finished = true;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFrame(int index) {
        current = index;
        elapsed = 0;
    }

    public int frameCount() {
        return frames.length;
    }

    public Frame getFrame(int index) {
        return frames[index];
    }

    public int getWidth() {
        return frames[current].getWidth();
    }

    public int getHeight() {
        return frames[current].getHeight();
    }

    public int getAnchorX() {
        return frames[current].anchorX;
    }

    public int getAnchorY() {
        return frames[current].anchorY;
    }

    /**
     * Draws the current frame with its anchor at (x, y): a 20x10 frame anchored at 10, 10 covers
     * x - 10 to x + 10 and y - 10 to y.
     */
    public void draw(Graphics graphics, int x, int y) {
        Frame frame = frames[current];
        graphics.drawImage(frame.image, x - frame.anchorX, y - frame.anchorY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A frame-set entry: a short frame count, then per frame an int image id, short anchor x and y
     * and a short duration in ms.
     */
    public static Frame[] loadFrames(int resourceId) {
        DataInputStream stream = GameScreen.openResource(resourceId);
        Frame[] frames = null;
        try {
            frames = new Frame[stream.readShort()];
            int[] ids = new int[frames.length * 4];
            for (int i = 0; i < ids.length; i++)
                ids[i] = (i % 4 == 0) ? stream.readInt() : stream.readShort();
            stream.close();
            // The images are read after the entry, since each read may load another file.
            for (int i = 0; i < frames.length; i++)
                frames[i] = new Frame(GameScreen.getImage(ids[i * 4]), ids[i * 4 + 1], ids[i * 4 + 2], ids[i * 4 + 3]);
        } catch (IOException e) {
        }
        return frames;
    }

    /**
     * One held frame per image entry, anchored at the image centre.
     */
    public static Frame[] loadFrameSet(int[] ids) {
        Frame[] frames = new Frame[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Image image = GameScreen.getImage(ids[i]);
            frames[i] = new Frame(image, image.getWidth() >> 1, image.getHeight() >> 1, 0);
        }
        return frames;
    }

    /**
     * The columns x to x + width of an image entry, cut at its right edge: (0, 1024) gives the
     * whole of any narrower image.
     */
    public static Image loadImageRegion(int id, int x, int width) {
        Image image = GameScreen.getImage(id);
        return Image.createImage(image, x, 0, Math.min(width, image.getWidth() - x), image.getHeight(), 0);
    }
}
