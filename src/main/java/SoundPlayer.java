/**
 * Starts the game's tunes through GameScreen's music player. One tune plays at a time.
 */
public class SoundPlayer {
    /**
     * The tune last started, or -1 after a stop.
     */
    private static int playing = -1;

    /**
     * Returns whether the tune is playing after the call. Asking again for the tune already playing
     * keeps a looping one going; with music mode 0 (off) nothing starts and false lets the caller ask again
     * next tick. The last argument is unused.
     */
    public static boolean playSound(int id, int loops, boolean unused) {
        if (GameScreen.getMusicMode() == 0) {
            playing = -1;
            return false;
        }
        if (id != playing || loops != -1) {
            GameScreen.playMusic(id, loops);
            playing = id;
        }
        return true;
    }

    /**
     * false stops the tune, as loading screens and option panels do; true leaves it playing.
     */
    public static void setMusicActive(boolean active) {
        if (!active) {
            GameScreen.resetMusic();
            playing = -1;
        }
    }
}
