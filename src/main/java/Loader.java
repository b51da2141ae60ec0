/**
 * Stand-in for the carrier platform's start-up loader, which cannot be had here: there is nothing
 * to load.
 */
public class Loader {
    public static void load() {}
}
