package ch.schiller.services.embedded;

/**
 * Key/value store kept by the bootloader; the setters report failure as false, the getter returns
 * null for an absent key and throws an UncheckedIOException when the store cannot be read.
 */
public interface IBootloaderEnvironment {
    
    boolean setProperty(String key, String value);
    
    String getProperty(String key);
    
    boolean clearProperty(String key);
}
