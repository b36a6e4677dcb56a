/*
 * Lists the two Wi-Fi encryption ciphers, AES and TKIP, as constants.
 */
package ch.schiller.services.spi.net;

/**
 * Encryption types
 *
 */
public enum EWifiEncryption {
    AES, TKIP;
}
