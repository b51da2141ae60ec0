/**
 * The settings store GameScreen.getSettingsStore hands out. No member of it is called.
 */
public interface SettingsStore {
}
