/*
 * Round-trips every typed property kind of AbstractSettingsProvider through a PropertyFileSettings
 * store registered in ServiceLookup. Values are set, persisted and read back through a fresh store
 * on the same file. Text that doesn't parse gives the default or null, and file and folder
 * settings check what kind of path they get. useStore swaps the registered store. The FX toolkit
 * is started once for the image and color settings. unregister removes the store and destroys
 * every property.
 */
package ch.schiller.services.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.FxToolkit;
import ch.schiller.settings.model.ESettingLevel;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;

import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser.ExtensionFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TypedSettingsPropertiesTest {

    static final class TypedProvider extends AbstractSettingsProvider {
    }

    enum Mode { AUTO, MANUAL, OFF }

    private static final ESettingLevel DEVICE = ESettingLevel.DEVICE;
    private static final Class<TypedProvider> PROVIDER = TypedProvider.class;

    private final BooleanSettingsProperty enabled = AbstractSettingsProvider.booleanSetting(DEVICE, PROVIDER, "enabled", false, true);
    /**
     * Default 5, range 1 to 10; "count=12a" reads back as 5.
     */
    private final IntegerSettingsProperty count = AbstractSettingsProvider.intSetting(DEVICE, PROVIDER, "count", false, 5, 1, 10);
    private final StringSettingsProperty name = AbstractSettingsProvider.stringSetting(DEVICE, PROVIDER, "name", false, "none", 20);
    private final StringListSettingsProperty text = AbstractSettingsProvider.textSetting(DEVICE, PROVIDER, "text", false, 100, 20);
    /**
     * Default AUTO followed by the allowed AUTO and MANUAL; "mode=OFF" in the invalid test reads
     * back as AUTO.
     */
    private final EnumSettingsProperty<Mode> mode =
            AbstractSettingsProvider.enumSetting(DEVICE, PROVIDER, "mode", false, Mode.class, Mode.AUTO, Mode.AUTO, Mode.MANUAL);
    private final XMLSettingsProperty<EnumListSetting<Mode>> modes =
            AbstractSettingsProvider.xmlSetting(DEVICE, PROVIDER, "modes", false, new EnumListSetting<>(List.of(Mode.AUTO)), EnumListSetting.class);
    private final CharsetSettingsProperty charset =
            AbstractSettingsProvider.charsetSetting(DEVICE, PROVIDER, "charset", false, StandardCharsets.UTF_8);
    private final ColorSettingsProperty color = AbstractSettingsProvider.colorSetting(DEVICE, PROVIDER, "color", false, Color.BLACK);
    /**
     * No default, so unparseable text reads as null.
     */
    private final ImageSettingsProperty logo = AbstractSettingsProvider.imageSetting(DEVICE, PROVIDER, "logo", false, null);
    private final IPv4AddressSettingsProperty server = AbstractSettingsProvider.ipv4Setting(DEVICE, PROVIDER, "server", false);
    private final LocalTimeSettingsProperty backup =
            AbstractSettingsProvider.localTimeSetting(DEVICE, PROVIDER, "backup", false, LocalTime.MIDNIGHT);
    private final FileSettingsProperty exportFolder = AbstractSettingsProvider.directorySetting(DEVICE, PROVIDER, "export", false, null);
    private final FileSettingsProperty logFile = AbstractSettingsProvider.fileSetting(DEVICE, PROVIDER, "log", false, null,
            new ExtensionFilter("Log", "*.log"));
    /**
     * Every property of the test, so unregister can destroy them all.
     */
    private final List<SettingsPropertyBase<?>> all =
            List.of(enabled, count, name, text, mode, modes, charset, color, logo, server, backup, exportFolder, logFile);

    @TempDir
    Path folder;
    private ISettings store;

    @BeforeAll
    static void startToolkit() {
        FxToolkit.start();
    }

    @AfterEach
    void unregister() {
        ServiceLookup.remove(store);
        all.forEach(SettingsPropertyBase::destroy);
    }

    /** Makes the properties file the settings store of the application, as it was written. */
    private void useStore(final Path file) throws IOException {
        // The earlier store is removed first, so only one store is registered at a time.
        if (store != null) {
            ServiceLookup.remove(store);
        }
        // A new store reads the file afresh, so read-back values come from the saved text.
        store = new PropertyFileSettings(file);
        ServiceLookup.add(store);
    }

    @Test
    void valuesWriteAsTextAndReadBack() throws Exception {
        final Path file = folder.resolve("settings.properties");
        useStore(file);
        final WritableImage image = new WritableImage(2, 1);
        // Opaque red and half-transparent blue pixels, checked after the reload to show the alpha
        // is kept.
        image.getPixelWriter().setArgb(0, 0, 0xffff0000);
        image.getPixelWriter().setArgb(1, 0, 0x800000ff);
        // A real folder and file are created, because a file setting naming a missing file reads
        // null.
        final Path exportDir = Files.createDirectory(folder.resolve("export"));
        final Path log = Files.createFile(folder.resolve("device.log"));

        enabled.set(false);
        count.set(7);
        name.set("ward 3");
        // CRLF line breaks and a blank line: the items read back as "first" and " second", without
        // the blank line and with the leading space kept.
        text.set("first\r\n\r\n second");
        mode.set(Mode.MANUAL);
        modes.set(new EnumListSetting<>(List.of(Mode.OFF, Mode.MANUAL)));
        charset.set(StandardCharsets.ISO_8859_1);
        // A color with alpha 0x80, to show transparency survives the text form.
        color.set(Color.web("#0a141e80"));
        logo.set(image);
        server.set((Inet4Address) InetAddress.getByName("10.1.2.3"));
        backup.set(LocalTime.of(7, 5));
        exportFolder.setFile(exportDir.toFile());
        logFile.setFile(log.toFile());
        store.persist();

        // The saved text serves as the assertion message, to show what was written if the
        // comparison fails.
        final String stored = Files.readString(file);
        useStore(file);
        assertEquals(List.of(false, 7, "ward 3", Mode.MANUAL, List.of(Mode.OFF, Mode.MANUAL), StandardCharsets.ISO_8859_1,
                        Color.web("#0a141e80"), "10.1.2.3", LocalTime.of(7, 5), exportDir.toFile(), log.toFile()),
                List.of(enabled.get(), count.get(), name.get(), mode.get(), modes.get().getValues(Mode.class), charset.get(),
                        color.get(), server.get().getHostAddress(), backup.get(), exportFolder.getAsFile(), logFile.getAsFile()),
                stored);
        assertEquals(List.of("first", " second"), text.getItemsProperty());
        assertEquals(0xffff0000, logo.get().getPixelReader().getArgb(0, 0));
        assertEquals(0x800000ff, logo.get().getPixelReader().getArgb(1, 0));
        assertEquals(List.of(1, 10), List.of(count.getMinValue(), count.getMaxValue()));
    }

    @Test
    void invalidTextGivesTheDefaults() throws IOException {
        final Path file = folder.resolve("broken.properties");
        // Each entry fails to parse for its type. "enabled=yes" reads false, not the default true;
        // the IPv6 "::1" and the missing log file read as null.
        Files.writeString(file, String.join("\n", "enabled=yes", "count=12a", "mode=OFF", "modes=<enumlist>",
                "charset=x-no-such-charset", "color=no color", "logo=%%%", "server=::1", "backup=07\\:05", "log=" + folder.resolve("gone.log")));
        useStore(file);
        assertEquals(List.of(false, 5, Mode.AUTO, List.of(Mode.AUTO), StandardCharsets.UTF_8, Color.BLACK, LocalTime.MIDNIGHT),
                List.of(enabled.get(), count.get(), mode.get(), modes.get().getValues(Mode.class), charset.get(), color.get(),
                        backup.get()));
        assertNull(logo.get());
        assertNull(server.get());
        assertNull(logFile.getAsFile());
        // a file setting takes no folder, a folder setting no plain file
        assertThrows(IllegalStateException.class, () -> logFile.setFile(folder.toFile()));
        final File plainFile = Files.createFile(folder.resolve("plain.txt")).toFile();
        assertThrows(IllegalStateException.class, () -> exportFolder.setFile(plainFile));
    }
}
