/*
 * Checks DiagnosticSettingsService over a local in-memory copy and the data server. Stores go to
 * the server, not to the local copy. Loads come from the server while it answers, and their
 * results reach the local copy later, so the test waits for them. Once the server stops, loads
 * come from the local copy and stores throw PersistenceException.
 */
package ch.schiller.services.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.schiller.persistence.semaserver.SemaServerSettingsService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.ServerTestSupport;
import ch.schiller.services.settings.CachedSettingsTest.DeviceProvider;
import ch.schiller.services.settings.CachedSettingsTest.MemorySettingsService;
import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.SettingsMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Settings are kept on the data server; while it is unreachable they are loaded from the local copy. */
class DiagnosticSettingsServiceTest {

    private final DataServer server = new DataServer();
    private final MemorySettingsService local = new MemorySettingsService();
    /**
     * The local copy is passed first, the server-backed service second.
     */
    private final DiagnosticSettingsService service = new DiagnosticSettingsService(local, new SemaServerSettingsService());
    private final IntegerSettingsProperty volume =
            AbstractSettingsProvider.intSetting(ESettingLevel.DEVICE, DeviceProvider.class, "volume", false, 5, 0, 10);

    @BeforeEach
    void setUp() throws Exception {
        ServerConnectionUtil.createOrUpdateConnection(ServerTestSupport.config(server.start(), null, null));
    }

    @AfterEach
    void tearDown() {
        ServerConnectionUtil.clearServerConnections();
        server.stop();
        volume.destroy();
    }

    @Test
    void storesOnTheServerAndLoadsFromItWhileReachableElseFromTheLocalCopy() throws Exception {
        final SettingsMap settings = new SettingsMap();
        settings.setSetting(volume, "7");
        service.storeDeviceSettings(settings, "device-1");
        service.storeUserSettings(settings, "alice");
        service.storeGlobalSettings(settings);
        assertEquals("7", server.getSettings(ESettingLevel.DEVICE, "device-1").getSetting(volume));
        // The store reached the server but not the local copy.
        assertNull(local.stored("device device-1").getSetting(volume));

        assertEquals("7", service.loadDeviceSettings("device-1").getSetting(volume));
        assertEquals("7", service.loadUserSettings("alice").getSetting(volume));
        assertEquals("7", service.loadGlobalSettings().getSetting(volume));
        // Polls because the local copy is filled after the loads, not necessarily by the time they
        // return.
        FxToolkit.await(() -> "7".equals(local.stored("device device-1").getSetting(volume))
                && "7".equals(local.stored("user alice").getSetting(volume))
                && "7".equals(local.stored("global").getSetting(volume)));

        server.stop();
        // Emptying alice's local map proves that the following loads come from the local copy: the
        // device value is still "7", alice's is gone.
        local.storeUserSettings(new SettingsMap(), "alice");
        assertEquals("7", service.loadDeviceSettings("device-1").getSetting(volume));
        assertNull(service.loadUserSettings("alice").getSetting(volume));
        // Without the server a store fails instead of going to the local copy.
        assertThrows(PersistenceException.class, () -> service.storeGlobalSettings(settings));
    }
}
