/**
 * The settings store of this device: settings are kept in record "s2" by DCTuxedo itself.
 */
public class DefaultSettingsStore implements SettingsStore {
}
