/**
 * Stand-in for the carrier platform's sound setting, which cannot be had here: sound is allowed,
 * so start-up picks music mode 3.
 */
public class Settings {
    public static boolean enabled = true;
}
