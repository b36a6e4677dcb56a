/*
 * State task that only tracks its active flag, for a power-save level with no side effect.
 */
package ch.schiller.services.power;

public final class NoopPowersaveStateTask implements IPowersaveStateTask {

    private boolean active;

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void enter() {
        active = true;
    }

    @Override
    public void recover() {
        active = false;
    }
}
