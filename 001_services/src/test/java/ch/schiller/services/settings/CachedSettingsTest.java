/*
 * Exercises CachedSettings over an in-memory settings service: how device, user and global
 * properties read defaults, load stored values, notify listeners, persist, fall back to the global
 * value and get elevated. The properties are created through AbstractSettingsProvider with
 * DeviceProvider as owner. They reach CachedSettings and the current user through ServiceLookup,
 * where register adds both. unregister removes them and any SecurityAdapter listeners, then
 * destroys each property so the next test's properties start fresh. Within a test the order
 * matters, because setService loads the stored maps and reports the loaded values to listeners.
 */
package ch.schiller.services.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.persistence.spi.ISettingsService;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.security.simple.SecurityAdapter;
import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.SettingsMap;
import ch.schiller.standin.Bodies;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CachedSettingsTest {

    /**
     * Serves only as the owner class of the keys below.
     */
    static final class DeviceProvider extends AbstractSettingsProvider {
    }

    /** Keeps serialized copies of the stored maps, as the data server behind the settings service does. */
    static final class MemorySettingsService implements ISettingsService {
        final Map<String, SettingsMap> maps = new HashMap<>();

        /**
         * The serialization round trip means a stored or loaded map shares no state with the
         * caller's map, so later edits on either side stay apart.
         */
        static SettingsMap copy(SettingsMap settings) {
            return (SettingsMap) Bodies.deserialize(Bodies.serialize(settings));
        }

        SettingsMap stored(String name) {
            // A name never stored gives a new empty map, so loading an unused level yields no
            // settings.
            return maps.getOrDefault(name, new SettingsMap());
        }

        @Override
        public void storeGlobalSettings(SettingsMap settings) {
            maps.put("global", copy(settings));
        }

        @Override
        public void storeDeviceSettings(SettingsMap settings, String hostName) {
            // Device maps are kept under "device " plus the host name, which the tests use when
            // reading back.
            maps.put("device " + hostName, copy(settings));
        }

        @Override
        public void storeUserSettings(SettingsMap settings, String userName) {
            maps.put("user " + userName, copy(settings));
        }

        @Override
        public SettingsMap loadGlobalSettings() {
            return copy(stored("global"));
        }

        @Override
        public SettingsMap loadDeviceSettings(String hostName) {
            return copy(stored("device " + hostName));
        }

        @Override
        public SettingsMap loadUserSettings(String userName) {
            return copy(stored("user " + userName));
        }
    }

    /**
     * Device-level integer, default 5, range 0 to 10.
     */
    private final IntegerSettingsProperty volume =
            AbstractSettingsProvider.intSetting(ESettingLevel.DEVICE, DeviceProvider.class, "volume", false, 5, 0, 10);
    /**
     * User-level text with default "en", reloaded when a user logs in.
     */
    private final StringSettingsProperty language =
            AbstractSettingsProvider.stringSetting(ESettingLevel.USER, DeviceProvider.class, "language", false, "en", 5);
    /**
     * Global-level flag with default false.
     */
    private final BooleanSettingsProperty demo =
            AbstractSettingsProvider.booleanSetting(ESettingLevel.GLOBAL, DeviceProvider.class, "demo", false, false);

    private final MemorySettingsService service = new MemorySettingsService();
    private final CachedSettings settings = new CachedSettings();
    /**
     * The answer to isAuthenticated; false until the login step of the first test.
     */
    private boolean loggedIn;
    /** The user "alice": answers what CachedSettings asks, whatever else the subject offers. */
    private final ISecuritySubject user = (ISecuritySubject) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ISecuritySubject.class}, (proxy, method, arguments) -> switch (method.getName()) {
                // isAuthenticated follows loggedIn, equals and hashCode go by identity so the
                // lookup can add and remove the proxy, and every other call answers "alice".
                case "isAuthenticated" -> loggedIn;
                case "equals" -> proxy == arguments[0];
                case "hashCode" -> System.identityHashCode(proxy);
                default -> "alice";
            });

    @BeforeEach
    void register() {
        ServiceLookup.add(user);
        ServiceLookup.add(settings);
        // With this device ID the device map is stored as "device device-1".
        settings.setDeviceIdProperty(new SimpleObjectProperty<>("device-1"));
    }

    @AfterEach
    void unregister() {
        ServiceLookup.remove(settings);
        ServiceLookup.remove(user);
        // Removes login listeners left in the lookup, so they don't react in a later test.
        ServiceLookup.lookupAll(SecurityAdapter.class).forEach(ServiceLookup::remove);
        // Destroyed so the next test can declare the same keys afresh.
        List.of(volume, language, demo).forEach(SettingsPropertyBase::destroy);
    }

    @Test
    void changeReachesListenersAndTheServiceStoresIt() throws IOException {
        // Nothing is stored yet, so volume reads its default 5.
        settings.setService(service);
        assertEquals(5, volume.get());
        final List<String> changes = new ArrayList<>();
        volume.addListener((observable, oldValue, newValue) -> changes.add(oldValue + "->" + newValue));
        volume.set(7);
        assertEquals(List.of("5->7"), changes);
        // persist writes the device map, where the value is kept as the text "7".
        settings.persist();
        assertEquals("7", service.stored("device device-1").getSetting(volume));

        // a login reloads the user level through the security listeners in the lookup
        final SettingsMap aliceSettings = new SettingsMap();
        aliceSettings.setSetting(language, "de");
        // Stored before the login so the reload finds "de".
        service.storeUserSettings(aliceSettings, "alice");
        final List<Map.Entry<?, ?>> loaded = new ArrayList<>();
        // One listener for the key and one for all keys; both fire, which gives the two equal
        // entries checked below.
        settings.addSettingChangeListener(language, (key, oldValue, newValue) -> loaded.add(Map.entry(key, newValue)));
        settings.addSettingChangeListener((key, oldValue, newValue) -> loaded.add(Map.entry(key, newValue)));
        // Set first, so the user counts as authenticated when the listeners reload the user level.
        loggedIn = true;
        ServiceLookup.lookupAll(SecurityAdapter.class).forEach(listener -> listener.onSuccess(null));
        assertEquals("de", language.get());
        assertEquals(List.of(Map.entry(language, "de"), Map.entry(language, "de")), loaded);
    }

    @Test
    void levelsDefaultsAndElevation() throws IOException {
        final SettingsMap global = new SettingsMap();
        // Stored before setService, so loading reports 3 to both listeners and volume reads 3.
        global.setSetting(volume, "3");
        service.storeGlobalSettings(global);
        final List<Map.Entry<?, ?>> loaded = new ArrayList<>();
        settings.addSettingChangeListener(volume, (key, oldValue, newValue) -> loaded.add(Map.entry(key, newValue)));
        settings.addSettingChangeListener((key, oldValue, newValue) -> loaded.add(Map.entry(key, newValue)));
        settings.setService(service);
        assertEquals(3, volume.get());
        assertEquals(List.of(Map.entry(volume, 3), Map.entry(volume, 3)), loaded);
        // The value comes only from the global map, with no device entry.
        assertTrue(settings.isGlobal(volume));
        volume.set(8);
        // Setting 8 creates a device entry that overrides the global value.
        assertFalse(settings.isGlobal(volume));
        // back to the global value: the device entry goes
        volume.set(3);
        assertTrue(settings.isGlobal(volume));

        volume.set(9);
        // Moves the device value 9 to the global level; after persist the global map holds "9" and
        // the device map is empty.
        settings.elevate(volume);
        demo.set(true);
        // Back at its default false, demo leaves no entry in the stored global map.
        demo.set(false);
        settings.persist();
        assertEquals("9", service.stored("global").getSetting(volume));
        assertFalse(service.stored("global").getSettingKeys().contains(demo));
        assertTrue(service.stored("device device-1").getSettingKeys().isEmpty());
        // demo is already global, so elevating it throws.
        assertThrows(UnsupportedOperationException.class, () -> settings.elevate(demo));
    }

    @Test
    void noOpServiceKeepsNothingAndMisuseFails() throws IOException {
        settings.setService(service);
        volume.set(7);
        settings.persist();
        final List<String> changes = new ArrayList<>();
        volume.addListener((observable, oldValue, newValue) -> changes.add(oldValue + "->" + newValue));
        // The new service holds nothing, so the listener sees the stored 7 fall back to the
        // default 5.
        settings.setService(new NoOpSettingsService());
        assertEquals(List.of("7->5"), changes);
        volume.set(6);
        settings.persist();
        // A second no-op service again yields the default, so the 6 persisted before was not kept.
        settings.setService(new NoOpSettingsService());
        assertEquals(5, volume.get());

        language.set("fr");
        // With loggedIn still false here, persisting a changed user-level value throws.
        assertThrows(IllegalStateException.class, settings::persist);
        final IntegerSettingsProperty bootPort = new IntegerSettingsProperty(ESettingLevel.BOOTSTRAP, DeviceProvider.class, "port", false, 80);
        // Bootstrap-level keys are rejected both for reading and writing.
        assertThrows(IllegalArgumentException.class, () -> settings.getSetting(bootPort));
        assertThrows(IllegalArgumentException.class, () -> settings.setSetting(bootPort, 81));
        // A fresh CachedSettings, with no device ID property set, refuses setService.
        assertThrows(IllegalStateException.class, () -> new CachedSettings().setService(service));
    }
}
