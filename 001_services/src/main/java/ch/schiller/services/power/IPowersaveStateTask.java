/*
 * A power-save state that is entered on inactivity and left on recovery.
 */
package ch.schiller.services.power;

public interface IPowersaveStateTask {

    boolean isActive();

    void enter();

    void recover();
}
