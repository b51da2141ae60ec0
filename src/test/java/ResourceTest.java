/*
 * Checks that the generated resources resolve through GameScreen's lookups, so that a missing or
 * empty entry fails here rather than in play. Game.start runs once before both tests, because
 * every lookup below needs the game's resources to be loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The generated resources, read back through GameScreen's own lookup: every string id and image id
 * the game reads, and every frame set of r9.
 */
public class ResourceTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void everyStringTheCodeReadsIsThere() {
        // The ranges are inclusive and the inner loop walks each one from its first id to its
        // last, so {3, 10} checks eight strings.
        int[][] ranges = {{1, 1}, {3, 10}, {14, 21}, {32, 32}, {38, 39}, {42, 42}, {44, 44}, {49, 49},
                {51, 57}, {60, 80}, {82, 84}, {86, 92}, {96, 98}, {107, 107}, {111, 111}, {136, 140}};
        for (int r = 0; r < ranges.length; r++)
            for (int id = ranges[r][0]; id <= ranges[r][1]; id++) {
                String text = GameScreen.getString(id);
                assertTrue("string " + id, text != null && text.length() > 0);
            }
        // Beyond being non-empty, string 98 must still hold the %U placeholder.
        assertTrue(GameScreen.getString(98).indexOf("%U") >= 0);
    }

    @Test
    public void imagesAndFrameSetsResolve() throws Exception {
        int[] images = {65537, 65538, 65539, 65540, 65541, 131077, 131127, 131075, 131112, 131126,
                131097, 131141, 131150, 131241, 131249};
        for (int i = 0; i < images.length; i++)
            assertNotNull("image " + images[i], GameScreen.getImage(images[i]));
        // r9 entry 126 lists the resource id of frame sets 1..146.
        DataInputStream table = GameScreen.openResource(589950);
        // The table is read in sequence, one int per set, so the 146 reads must stay in order;
        // only the first frame of each set is checked for a width.
        for (int set = 1; set < 147; set++) {
            Frame[] frames = Sprite.loadFrames(table.readInt());
            assertTrue("set " + set, frames.length > 0 && frames[0].getWidth() > 0);
        }
        assertEquals(4, Sprite.loadFrames(131264).length);
    }
}
