/*
 * Checks a password against the expected one and, as a fallback, against a default password that
 * is accepted only while a reset file is present below the mount base. The reset file must be
 * named after the device's application id and hold the SHA-256 digest of the application id and
 * hardware id, both read from the IDeviceInfo service.
 */
package ch.schiller.services.embedded;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PasswordChecker {
    
    private static final Logger LOG = LoggerFactory.getLogger(PasswordChecker.class);
    private final Path mountBase;
    
    public PasswordChecker(Path mountBase) {
        this.mountBase = mountBase;
    }
    
    public boolean isValid(String password, String expectedPassword, String defaultPassword) {
        // Short-circuits: the file search only runs when the password differs from the expected
        // one, and two nulls count as equal.
        return Objects.equals(password, expectedPassword) || (isResetAuthenticationFilePresent() && Objects.equals(password, defaultPassword));
    }
    
    public boolean isResetAuthenticationFilePresent() {
        final String expectedFileName = getExpectedResetAuthenticationFileName();
        
        // Depth 2 covers the mount base, its entries and their entries; only the first matching
        // file found is checked, and a walk error gives false.
        try (Stream<Path> resetFileWalker = Files.walk(mountBase, 2)) {
            return resetFileWalker.filter(file -> Objects.equals(expectedFileName, file.getFileName().toString()))
                                  .findAny()
                                  .map(this::checkFileContent)
                                  .orElse(Boolean.FALSE);
        } catch (final IOException ex) {
            LOG.warn("Error while looking for reset authentication file in {}", mountBase, ex);
            return false;
        }
    }
    
    private String getExpectedResetAuthenticationFileName() {
        final IDeviceInfo deviceInfo = ServiceLookup.lookup(IDeviceInfo.class);
        return String.format("%s.reset_auth", deviceInfo.getApplicationId());
    }
    
    private boolean checkFileContent(final Path resetFile) {
        try {
            final byte[] fileContent = Files.readAllBytes(resetFile);
            final byte[] expectedContent = getExpectedFileContent();
            
            final boolean equal = Arrays.equals(fileContent, expectedContent);
            
            LOG.info("Auth reset file {} valid: {}", resetFile, equal);
            return equal;
        } catch (final Exception ex) {
            LOG.error("Error while verifying auth file content", ex);
            return false;
        }
    }
    
    private byte[] getExpectedFileContent() throws NoSuchAlgorithmException {
        final IDeviceInfo deviceInfo = ServiceLookup.lookup(IDeviceInfo.class);
        final String applId = deviceInfo.getApplicationId();
        final String deviceHwId = deviceInfo.getHardwareDeviceId();
        
        // With application id APP and hardware id HW the hashed text is "APP,HW"; the file must
        // hold exactly the 32 raw digest bytes, so hex text or a trailing newline does not match.
        final String contentToHash = String.format("%s,%s", applId, deviceHwId);
        
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(contentToHash.getBytes(StandardCharsets.US_ASCII));
    }
}
