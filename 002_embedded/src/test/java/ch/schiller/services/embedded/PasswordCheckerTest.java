/*
 * Tests that PasswordChecker accepts the default password only while a reset file sits on the
 * medium. The file's name must be the application id, its content the SHA-256 digest of
 * "applicationId,hardwareId", and it must lie at most one folder deep. A proxy IDeviceInfo
 * registered in ServiceLookup before each test supplies the two ids.
 */
package ch.schiller.services.embedded;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PasswordCheckerTest {

    /**
     * A new temporary folder per test acts as the medium's root.
     */
    @TempDir
    Path medium;

    /** Application "CARDIO" on hardware "HW-7". */
    private final IDeviceInfo deviceInfo = (IDeviceInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IDeviceInfo.class}, (proxy, method, arguments) -> switch (method.getName()) {
                case "getApplicationId" -> "CARDIO";
                case "getHardwareDeviceId" -> "HW-7";
                // equals and hashCode are answered by identity, as for a plain object; every other
                // method of the proxy returns null.
                case "equals" -> proxy == arguments[0];
                case "hashCode" -> System.identityHashCode(proxy);
                default -> null;
            });

    @BeforeEach
    void register() {
        ServiceLookup.add(deviceInfo);
    }

    @AfterEach
    void unregister() {
        ServiceLookup.remove(deviceInfo);
    }

    /**
     * Builds the file content the checker expects, e.g. the digest of "CARDIO,HW-7", the proxy's
     * application id and hardware id joined by a comma.
     */
    private static byte[] resetContent(final String content) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    void defaultPasswordCountsOnlyWhileTheResetFileIsOnTheMedium() throws Exception {
        final PasswordChecker checker = new PasswordChecker(medium);
        // The arguments are the entered password, the stored password and the default password;
        // without a reset file, only the stored one matches.
        assertTrue(checker.isValid("secret", "secret", "default"));
        assertFalse(checker.isValid("default", "secret", "default"));

        Files.createDirectories(medium.resolve("usb"));
        // A file named CARDIO.reset_auth inside the usb folder, one level below the medium root.
        Files.write(medium.resolve("usb/CARDIO.reset_auth"), resetContent("CARDIO,HW-7"));
        assertTrue(checker.isValid("default", "secret", "default"));
        assertTrue(checker.isValid("secret", "secret", "default"));
        // The reset file adds the default password; any other input is still refused.
        assertFalse(checker.isValid("other", "secret", "default"));
    }

    @Test
    void resetFileNeedsTheNameTheContentAndAtMostOneFolderLevel() throws Exception {
        final PasswordChecker checker = new PasswordChecker(medium);
        // The content is right but the name is not the application id.
        Files.write(medium.resolve("OTHER.reset_auth"), resetContent("CARDIO,HW-7"));
        assertFalse(checker.isResetAuthenticationFilePresent());
        Files.delete(medium.resolve("OTHER.reset_auth"));
        // The name is right but the digest was built from another hardware id.
        Files.write(medium.resolve("CARDIO.reset_auth"), resetContent("CARDIO,HW-8"));
        assertFalse(checker.isResetAuthenticationFilePresent());

        Files.delete(medium.resolve("CARDIO.reset_auth"));
        Files.createDirectories(medium.resolve("usb/deep"));
        Files.write(medium.resolve("usb/deep/CARDIO.reset_auth"), resetContent("CARDIO,HW-7"));
        assertFalse(checker.isResetAuthenticationFilePresent());
        // A medium folder that does not exist gives false rather than an exception.
        assertFalse(new PasswordChecker(medium.resolve("unmounted")).isResetAuthenticationFilePresent());
    }
}
