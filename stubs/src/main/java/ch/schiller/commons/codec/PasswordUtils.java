// Stand-in for the maker's commons library (ch.schiller.commons.codec.PasswordUtils): salted password hashes
// (PBKDF2 with HMAC-SHA256 of the JDK), stored as "salt:hash" in Base64.
package ch.schiller.commons.codec;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PasswordUtils {

    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordUtils() {
    }

    /** The password's hash with a new random salt, as a user store keeps it. */
    public static String hashPassword(final String password) {
        final byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        final Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(salt) + ":" + encoder.encodeToString(hash(password, salt));
    }

    /** Whether the password gives the stored hash; false for a missing password or hash. */
    public static boolean checkPassword(final String password, final String storedHash) {
        if (password == null || storedHash == null || storedHash.indexOf(':') < 0) {
            return false;
        }
        final String[] parts = storedHash.split(":", 2);
        final Base64.Decoder decoder = Base64.getDecoder();
        return MessageDigest.isEqual(decoder.decode(parts[1]), hash(password, decoder.decode(parts[0])));
    }

    private static byte[] hash(final String password, final byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS)).getEncoded();
        } catch (final GeneralSecurityException ex) {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", ex);
        }
    }
}
