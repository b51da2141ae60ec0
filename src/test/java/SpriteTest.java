import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sprite timing and sequences, which the intro slides, the loading spinner and the walking penguin
 * rest on.
 */
public class SpriteTest {
    private static Frame[] frames(int count, int duration) {
        Frame[] frames = new Frame[count];
        for (int i = 0; i < count; i++)
            frames[i] = new Frame(null, 0, 0, duration);
        return frames;
    }

    @Test
    public void playedOnceItStopsOnTheLastFrameAndFinishes() {
        Sprite sprite = new Sprite(frames(3, 100), false);
        sprite.update(250);
        assertFalse(sprite.isFinished());
        sprite.update(49);
        assertFalse(sprite.isFinished());
        sprite.update(1);
        assertTrue(sprite.isFinished());
        sprite.update(1000);
        assertTrue(sprite.isFinished());
    }

    @Test
    public void loopingItStartsOverAndNeverFinishes() {
        Sprite sprite = new Sprite(frames(3, 100));
        sprite.update(10000);
        assertFalse(sprite.isFinished());
        // A held frame (duration 0) finishes at once only when played once.
        Sprite held = new Sprite(frames(1, 0), false);
        held.update(1);
        assertTrue(held.isFinished());
    }

    @Test
    public void aSequenceShowsItsOwnFrameForItsLoops() {
        Frame[] walk = frames(8, 100);
        Sprite sprite = new Sprite(walk, true);
        sprite.setSequence(3, 1, false);
        sprite.update(99);
        assertFalse(sprite.isFinished());
        sprite.update(1);
        assertTrue(sprite.isFinished());
        sprite.setSequence(2, -1, false);
        sprite.update(5000);
        assertFalse(sprite.isFinished());
        // Sequences past the last frame are clamped to it.
        sprite.setSequence(20, 2, false);
        sprite.update(200);
        assertTrue(sprite.isFinished());
    }
}
