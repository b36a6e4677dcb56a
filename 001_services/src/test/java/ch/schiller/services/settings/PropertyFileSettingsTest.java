/*
 * Covers BootstrapSettings and PropertyFileSettings on properties files in a JUnit temporary
 * folder. It checks loading, typed reads, listeners for all keys and for one key, clearing a value
 * to null, the round trip through persist, and the level rules. The bootstrap store rejects
 * user-level keys, and neither store elevates.
 */
package ch.schiller.services.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.schiller.settings.model.ESettingLevel;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyFileSettingsTest {

    /** Declares the keys, as the application's settings providers do. */
    static final class BootProvider extends AbstractSettingsProvider {
    }

    /**
     * Bootstrap-level port with default 80 and range 1 to 65535.
     */
    private final IntegerSettingsProperty port =
            AbstractSettingsProvider.intSetting(ESettingLevel.BOOTSTRAP, BootProvider.class, "server.port", false, 80, 1, 65535);
    private final BooleanSettingsProperty secure =
            AbstractSettingsProvider.booleanSetting(ESettingLevel.BOOTSTRAP, BootProvider.class, "server.secure", false, false);
    /**
     * A user-level key, used only to show that the bootstrap store rejects it.
     */
    private final StringSettingsProperty language =
            AbstractSettingsProvider.stringSetting(ESettingLevel.USER, BootProvider.class, "language", false, 5);

    @TempDir
    Path folder;

    @AfterEach
    void unbind() {
        // Destroyed so each test declares the keys afresh.
        List.of(port, secure, language).forEach(SettingsPropertyBase::destroy);
    }

    @Test
    void bootstrapSettingsLoadSetNotifyAndSave() throws IOException {
        final Path file = folder.resolve("bootstrap.properties");
        // Only the port is in the file; secure starts at its default false.
        Files.writeString(file, "server.port=8080\n");
        final BootstrapSettings settings = new BootstrapSettings(file);
        assertEquals(8080, settings.getSetting(port));

        final List<String> changes = new ArrayList<>();
        settings.addSettingChangeListener((key, oldValue, newValue) -> changes.add(key.getKeyName() + " " + oldValue + "->" + newValue));
        settings.setSetting(port, 9090);
        settings.setSetting(secure, true);
        // Setting the same 9090 again fires nothing, which is why only two changes are recorded.
        settings.setSetting(port, 9090);
        assertEquals(List.of("server.port 8080->9090", "server.secure false->true"), changes);

        settings.persist();
        final Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            saved.load(reader);
        }
        assertEquals("9090", saved.getProperty("server.port"));
        // A new store on the saved file reads true, so the secure flag was written too.
        assertEquals(true, new BootstrapSettings(file).getSetting(secure));
    }

    @Test
    void keyListenersClearingAndLevelRules() throws IOException {
        final Path file = folder.resolve("missing.properties");
        // The file doesn't exist, so the store starts empty and the port reads null rather than
        // its default 80.
        final PropertyFileSettings settings = new PropertyFileSettings(file);
        assertNull(settings.getSetting(port));

        final List<String> portChanges = new ArrayList<>();
        final ISettingChangeListener<Integer> listener = (key, oldValue, newValue) -> portChanges.add(oldValue + "->" + newValue);
        settings.addSettingChangeListener(port, listener);
        // Only port changes reach this listener, so the secure change adds nothing.
        settings.setSetting(secure, true);
        settings.setSetting(port, 1);
        settings.setSetting(port, null);
        settings.removeSettingChangeListener(port, listener);
        settings.setSetting(port, 2);
        // An absent value is reported as the default: 80->1 on the first set, and 1->80 when
        // cleared to null. The set to 2 after removal records nothing.
        assertEquals(List.of("80->1", "1->80"), portChanges);

        // Cleared before persist, so the saved file has no port and the reloaded store reads null.
        settings.setSetting(port, null);
        settings.persist();
        final BootstrapSettings bootstrap = new BootstrapSettings(file);
        assertNull(bootstrap.getSetting(port));
        assertEquals(true, bootstrap.getSetting(secure));
        assertThrows(IllegalArgumentException.class, () -> bootstrap.setSetting(language, "de"));
        assertThrows(IllegalArgumentException.class, () -> bootstrap.getSetting(language));
        assertThrows(UnsupportedOperationException.class, () -> bootstrap.elevate(port));
        assertThrows(UnsupportedOperationException.class, () -> settings.elevate(port));
    }
}
