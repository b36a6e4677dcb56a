package ch.schiller.services.spi.net;

/**
 * Wireless security modes.
 *
 */
public enum EWifiSecurity {

    /**
     * Open network; WifiConfig treats only this mode as needing no passphrase.
     */
    NONE,
    /**
     * WEP security.
     */
    WEP,
    /**
     * WPA/WPA2 Personal using a pre-shared key.
     */
    WPA_WPA2_Personal,
    /**
     * WPA2 with 802.1x authentication for enterprise WLAN.
     */
    WPA2_Enterprise;
}
