package ch.schiller.services.embedded;

/**
 * Key/value store kept by the bootloader; the setters report failure as false.
 */
public interface IBootloaderEnvironment {
    
    boolean setProperty(String key, String value);
    
    String getProperty(String key);
    
    boolean clearProperty(String key);
}
