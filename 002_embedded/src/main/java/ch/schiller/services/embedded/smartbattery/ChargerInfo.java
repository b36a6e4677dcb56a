/*
 * Holds one reading of a charger's status and health strings and its present and online flags. The
 * setters are package-private, so code outside this package can read a ChargerInfo but cannot fill
 * or change one.
 */
package ch.schiller.services.embedded.smartbattery;

public final class ChargerInfo {

    private String status;
    private boolean present;
    private boolean online;
    private String health;


    public String getStatus() {
        return status;
    }

    public boolean isPresent() {
        return present;
    }

    public boolean isOnline() {
        return online;
    }

    public String getHealth() {
        return health;
    }

    void setStatus(final String status) {
        this.status = status;
    }

    void setPresent(final boolean present) {
        this.present = present;
    }

    void setOnline(final boolean online) {
        this.online = online;
    }

    void setHealth(final String health) {
        this.health = health;
    }

}
